// Stand-in for Forge's event bus (Forge 47): the bus interface.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    void unregister(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    /** Dispatches the event to every listener of its type or a supertype; true if it ended canceled. */
    boolean post(Event event);
}
