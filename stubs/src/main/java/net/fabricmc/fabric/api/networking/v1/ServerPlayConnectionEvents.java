// Stand-in for the Fabric loader class net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Join callbacks; the invoker calls each registered handler in turn.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(handlers -> (handler, sender, server) -> {
        for (Join h : handlers) h.onPlayReady(handler, sender, server);
    });

    private ServerPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }
}
