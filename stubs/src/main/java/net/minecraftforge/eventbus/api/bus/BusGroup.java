// Stand-in for the game class net.minecraftforge.eventbus.api.bus.BusGroup.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A mod's own buses, one per event type, and the registrations that run at registry time. */
public final class BusGroup {
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();
    private final List<Runnable> registrations = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> EventBus<T> bus(Class<T> type) {
        return (EventBus<T>) buses.computeIfAbsent(type, t -> EventBus.create());
    }

    public void onRegistration(Runnable registration) {
        registrations.add(registration);
    }

    /** Runs the registrations in the order they were attached. */
    public void fireRegistrations() {
        for (Runnable r : registrations) r.run();
    }
}
