/*
 * Wires the addon-action channel into NeoForge networking in two directions. Clients send single
 * action payloads that reach AddonActionServer.handle, and the server sends a list of offered
 * actions that reaches AddonActions.onServerOffer on the client. registerPayloads has to run
 * during payload registration before onPlayerJoin can send the offer.
 */
package dev.ixdevan.swinginglanterns.neoforge.addon;

import dev.ixdevan.swinginglanterns.network.AddonActionPayload;
import dev.ixdevan.swinginglanterns.network.AddonActionServer;
import dev.ixdevan.swinginglanterns.network.AddonActionsPayload;
import dev.ixdevan.swinginglanterns.registry.AddonActions;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge networking for the shared addon-action channel.
 */
public final class NeoForgeAddonActions {

    private NeoForgeAddonActions() {}

    /** Registers both payload directions and their handlers. */
    public static void registerPayloads(PayloadRegistrar registrar) {
        registrar.playToServer(
                AddonActionPayload.ID, AddonActionPayload.CODEC,
                (AddonActionPayload payload, IPayloadContext context) -> {
                    // enqueueWork moves handling off the network thread onto the main game thread,
                    // where player and world state may be touched.
                    context.enqueueWork(() -> {
                        Player contextPlayer = context.player();
                        // The pattern check also skips a null player, so only a real server player
                        // ever reaches the handler.
                        if (contextPlayer instanceof ServerPlayer player) {
                            AddonActionServer.handle(player, payload.action(), payload.blockPos(), payload.data());
                        }
                    });
                });
        registrar.playToClient(
                AddonActionsPayload.ID, AddonActionsPayload.CODEC,
                (AddonActionsPayload payload, IPayloadContext context) -> {
                    context.enqueueWork(() -> AddonActions.onServerOffer(payload.actions()));
                });
    }

    /** Sends the server's addon-action offer to a joining player whose client has the channel. */
    public static void onPlayerJoin(ServerPlayer player) {
        List<String> offer = AddonActionServer.offer();
        // Nothing is sent when offer() returns null or when the client lacks the channel, so
        // clients without the mod never receive a packet they cannot decode.
        if (offer != null && player.connection.hasChannel(AddonActionsPayload.ID)) {
            PacketDistributor.sendToPlayer(player, new AddonActionsPayload(offer));
        }
    }
}
