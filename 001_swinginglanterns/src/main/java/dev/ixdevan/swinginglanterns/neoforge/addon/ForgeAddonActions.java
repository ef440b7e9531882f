package dev.ixdevan.swinginglanterns.neoforge.addon;

import dev.ixdevan.swinginglanterns.network.AddonActionPayload;
import dev.ixdevan.swinginglanterns.network.AddonActionServer;
import dev.ixdevan.swinginglanterns.network.AddonActionsPayload;
import dev.ixdevan.swinginglanterns.registry.AddonActions;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;

/**
 * Forge wiring for the add-on framework. Owns the {@link #CHANNEL} that
 * both sides share:
 *
 * <ul>
 *   <li>Serverbound {@link AddonActionPayload} — client tells the server "run
 *       action X on BE at pos P with data D"; server dispatches through
 *       {@link AddonActionServer}.</li>
 *   <li>Clientbound {@link AddonActionsPayload} — server sends the list of
 *       actions it offers to the client.</li>
 * </ul>
 *
 * <p>{@link #register()} is a no-op whose call makes sure the class, and with it
 * the channel, is initialized.
 */
public final class ForgeAddonActions {

    /**
     * Static holder only; never instantiated.
     */
    private ForgeAddonActions() {}

    // --- Channel ---

    private static final Channel<CustomPacketPayload> CHANNEL = ChannelBuilder.named(AddonActionPayload.CHANNEL_ID)
            .optional()
            .payloadChannel()
            .play()
            .serverbound()
            .add(AddonActionPayload.ID, AddonActionPayload.CODEC, ForgeAddonActions::onAction)
            .clientbound()
            .add(AddonActionsPayload.ID, AddonActionsPayload.CODEC, ForgeAddonActions::onOffer)
            .build();

    /**
     * Forces the static initializer to run so {@link #CHANNEL} is built.
     * Called from the mod entrypoint's constructor.
     */
    public static void register() {
        // no-op — side effect is triggering static init of CHANNEL
    }

    // --- Packet handlers ---

    private static void onAction(final AddonActionPayload payload, final CustomPayloadEvent.Context context) {
        // Read before queuing so the lambda keeps the sender of this packet.
        ServerPlayer player = context.getSender();
        // Dispatch on enqueueWork so actions mutate world state on the
        // server thread rather than the network thread.
        context.enqueueWork(() -> AddonActionServer.handle(player,
                payload.action(), payload.blockPos(), payload.data()));
        // Marked handled right away; the action itself runs later on the server thread.
        context.setPacketHandled(true);
    }

    private static void onOffer(final AddonActionsPayload payload, final CustomPayloadEvent.Context context) {
        // Applied on the client thread, not the network thread.
        context.enqueueWork(() -> AddonActions.onServerOffer(payload.actions()));
        context.setPacketHandled(true);
    }

    /**
     * Called from the mod entrypoint's
     * {@link net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent}
     * handler. Sends the offer if non-null and if the player's client has
     * our channel.
     */
    public static void onPlayerJoin(final ServerPlayer player) {
        // A null offer means nothing is sent. An empty list is still sent.
        List<String> offer = AddonActionServer.offer();
        if (offer == null) return;
        // Clients that lack the optional channel get no offer.
        if (!CHANNEL.isRemotePresent(player.connection.getConnection())) return;
        CHANNEL.send(new AddonActionsPayload(offer), PacketDistributor.PLAYER.with(player));
    }

    /** Sends an add-on action to the server over the channel. */
    public static boolean sendToServer(final String action, final long blockPos, final int data) {
        // Always reports true; delivery is not confirmed.
        CHANNEL.send(new AddonActionPayload(action, blockPos, data), PacketDistributor.SERVER.noArg());
        return true;
    }

}
