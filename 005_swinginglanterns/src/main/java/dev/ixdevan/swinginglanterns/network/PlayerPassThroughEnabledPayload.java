/*
 * Defines a field-less custom network payload on the swinginglanterns:player_pass_through_enabled
 * channel, whose arrival alone is the signal.
 */
package dev.ixdevan.swinginglanterns.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerPassThroughEnabledPayload() implements CustomPacketPayload {
    public static final PlayerPassThroughEnabledPayload INSTANCE = new PlayerPassThroughEnabledPayload();

    public static final ResourceLocation CHANNEL_ID =
        ResourceLocation.fromNamespaceAndPath("swinginglanterns",
            "player_pass_through_enabled");

    public static final Type<PlayerPassThroughEnabledPayload> ID = new Type<>(CHANNEL_ID);

    /**
     * StreamCodec.unit writes nothing when encoding and always yields INSTANCE when decoding, so
     * the packet body is empty.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPassThroughEnabledPayload> CODEC =
        StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared ID, so every instance reports the same channel type.
        return ID;
    }
}
