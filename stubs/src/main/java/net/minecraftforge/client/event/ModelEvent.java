// Stand-in for Forge 47's ModelEvent: RegisterAdditional is posted on the mod buses while the client loads its models.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ModelEvent extends Event implements IModBusEvent {
    public static class RegisterAdditional extends ModelEvent {
    }
}
