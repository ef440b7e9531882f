package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.network.AddonActionPayload;
import dev.ixdevan.swinginglanterns.registry.AddonActions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * NeoForge client glue for the shared addon-action channel.
 *
 * <p>The installed sender wraps the vanilla {@code ClientPacketListener} send call.
 */
public final class NeoForgeAddonActionsClient {

    private NeoForgeAddonActionsClient() {}

    /** Installs the addon-action sender and clears the server offer on logout. */
    public static void init(IEventBus gameBus) {
        // Clearing on logout keeps the previous server's offer from carrying into the next
        // connection.
        gameBus.addListener(NeoForgeAddonActionsClient::onLoggingOut);
        AddonActions.installSender((action, blockPos, data) -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // Callers get false and can react, rather than the packet being lost silently.
            if (connection == null) {
                return false; // no connection yet: report the send as failed
            }
            // Sent as a vanilla custom-payload packet on the current connection, not through
            // PacketDistributor.
            connection.send(new ServerboundCustomPayloadPacket(new AddonActionPayload(action, blockPos, data)));
            return true;
        });
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        AddonActions.clearServerOffer();
    }
}
