package dev.ixdevan.swinginglanterns.fabric.addon;

import dev.ixdevan.swinginglanterns.network.AddonActionPayload;
import dev.ixdevan.swinginglanterns.network.AddonActionServer;
import dev.ixdevan.swinginglanterns.network.AddonActionsPayload;
import dev.ixdevan.swinginglanterns.registry.AddonActions;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/**
 * Fabric wiring for the add-on action channel, split in two halves:
 * <ul>
 *     <li>{@link #registerCommon()} — both payload directions, the server receiver, and the join
 *         offer.</li>
 *     <li>{@link #registerClient()} — the client receiver, the disconnect reset and the action
 *         sender.</li>
 * </ul>
 */
public final class FabricAddonActions {
    private FabricAddonActions() {
    }

    /** Called from the shared mod initializer. */
    public static void registerCommon() {
        // Both directions are registered in common init because the client and the server each
        // need the codec for what they send and what they receive.
        PayloadTypeRegistry.serverboundPlay().register(AddonActionPayload.ID, AddonActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AddonActionsPayload.ID, AddonActionsPayload.CODEC);

        // The action is handled on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(AddonActionPayload.ID,
                (payload, context) -> context.server().execute(() -> AddonActionServer.handle(
                        context.player(), payload.action(), payload.blockPos(), payload.data())));

        ServerPlayConnectionEvents.JOIN.register((handler, packetSender, server) -> {
            // A null offer means there is nothing to advertise. The canSend check skips clients
            // that never registered the channel, so they are sent nothing.
            List<String> offer = AddonActionServer.offer();
            if (offer != null && ServerPlayNetworking.canSend(handler.getPlayer(),
                    AddonActionsPayload.ID)) {
                ServerPlayNetworking.send(handler.getPlayer(), new AddonActionsPayload(offer));
            }
        });
    }

    /** Called from {@code onInitializeClient()} only. */
    public static void registerClient() {
        ClientPlayNetworking.registerGlobalReceiver(AddonActionsPayload.ID,
                (payload, context) -> AddonActions.onServerOffer(payload.actions()));
        // Dropping the offer on disconnect keeps one server's actions from carrying into the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> AddonActions.clearServerOffer());

        // The sender returns false when nothing was sent and true once the payload has been handed
        // to networking.
        AddonActions.installSender((name, blockPos, data) -> {
            // A server without the channel cannot receive the payload, so nothing is sent.
            if (!ClientPlayNetworking.canSend(AddonActionPayload.ID)) {
                return false;
            }
            ClientPlayNetworking.send(new AddonActionPayload(name, blockPos, data));
            return true;
        });
    }
}
