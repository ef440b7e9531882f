// Stand-in for the game class net.minecraftforge.eventbus.api.bus.EventBus.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Listeners of one event type, called in the order they were added. */
public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public static <T> EventBus<T> create() {
        return new EventBus<>();
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public T post(T event) {
        for (Consumer<T> l : listeners) l.accept(event);
        return event;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }
}
