// Stand-in for the NeoForge loader class net.neoforged.bus.api.IEventBus.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type its parameter names. */
    <T> void addListener(Consumer<T> listener);

    <T> T post(T event);
}
