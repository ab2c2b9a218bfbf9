// Stand-in for Forge 47's RenderGuiEvent: posted around the HUD each frame; Pre is cancelable.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class RenderGuiEvent extends Event {
    @Cancelable
    public static class Pre extends RenderGuiEvent {
    }

    public static class Post extends RenderGuiEvent {
    }
}
