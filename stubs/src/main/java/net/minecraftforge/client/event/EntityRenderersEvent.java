// Stand-in for Forge 47's EntityRenderersEvent: RegisterRenderers is posted on the mod buses while the client loads.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
    }
}
