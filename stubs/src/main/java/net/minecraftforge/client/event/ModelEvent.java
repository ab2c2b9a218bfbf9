// Stand-in for Forge 47's ModelEvent: RegisterAdditional is posted on the mod buses while the client loads its models.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent {
    }
}
