// Stand-in for Forge 47's InputEvent: Key is posted on the Forge bus for each key press, release or repeat.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    public static class Key extends InputEvent {
    }
}
