/*
 * Defines a payload with no fields that is recognized only by its channel identifier, so the
 * arrival of the packet is the whole message. The codec built from the shared instance writes
 * nothing, and type() returns the ID built from that channel.
 */
package dev.ixdevan.swinginglanterns.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Empty payload telling the client that players may pass through ceiling
 * chandeliers.
 */
public record PlayerPassThroughChandeliersPayload() implements CustomPacketPayload {
    public static final PlayerPassThroughChandeliersPayload INSTANCE = new PlayerPassThroughChandeliersPayload();
    public static final Identifier CHANNEL_ID = Identifier.fromNamespaceAndPath("swinginglanterns", "player_pass_through_chandeliers");
    public static final Type<PlayerPassThroughChandeliersPayload> ID = new Type<>(CHANNEL_ID);
    /**
     * StreamCodec.unit decodes every incoming payload to INSTANCE and writes no bytes when
     * encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPassThroughChandeliersPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
