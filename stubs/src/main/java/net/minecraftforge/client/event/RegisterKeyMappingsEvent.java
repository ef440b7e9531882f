// Stand-in for the game class net.minecraftforge.client.event.RegisterKeyMappingsEvent.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create();
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping key) {
        // Only listed; Forge adds it to the game options.
        registered.add(key);
    }

    public List<KeyMapping> registered() {
        return registered;
    }
}
