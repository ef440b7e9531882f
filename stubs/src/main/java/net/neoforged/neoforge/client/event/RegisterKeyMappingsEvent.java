// Stand-in for the NeoForge loader class net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class RegisterKeyMappingsEvent {
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping key) {
        // NeoForge adds the key straight to the game's Options.keyMappings.
        registered.add(key);
    }

    public List<KeyMapping> registered() {
        return registered;
    }
}
