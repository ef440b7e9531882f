// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = Event.create(handlers -> client -> {
        for (EndTick h : handlers) h.onEndTick(client);
    });

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
