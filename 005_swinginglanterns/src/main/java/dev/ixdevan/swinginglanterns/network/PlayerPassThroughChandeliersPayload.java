/*
 * Defines a custom network payload with no fields, identified by the
 * swinginglanterns:player_pass_through_chandeliers channel. The codec writes no bytes and decodes
 * to the shared INSTANCE, so the arrival of the packet is all it carries.
 */
package dev.ixdevan.swinginglanterns.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerPassThroughChandeliersPayload() implements CustomPacketPayload {
    public static final PlayerPassThroughChandeliersPayload INSTANCE =
        new PlayerPassThroughChandeliersPayload();

    public static final ResourceLocation CHANNEL_ID =
        ResourceLocation.fromNamespaceAndPath(
            "swinginglanterns",
            "player_pass_through_chandeliers");

    public static final Type<PlayerPassThroughChandeliersPayload> ID =
        new Type<>(CHANNEL_ID);

    /**
     * Every decoded packet is this same INSTANCE object, so the record holds no data to read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPassThroughChandeliersPayload> CODEC =
        StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
