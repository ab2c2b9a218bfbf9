// Stand-in for FML's IModBusEvent: marks the events that are posted on the mod buses only.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
