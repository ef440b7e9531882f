/*
 * Defines a packet payload with no fields, so its arrival alone is the signal. Each decoded packet
 * is the shared INSTANCE, and type() ties it to the swinginglanterns:player_pass_through_enabled
 * channel.
 */
package dev.ixdevan.swinginglanterns.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Empty payload signalling that player pass-through is enabled. */
public record PlayerPassThroughEnabledPayload() implements CustomPacketPayload {
    public static final PlayerPassThroughEnabledPayload INSTANCE =
        new PlayerPassThroughEnabledPayload();

    public static final Identifier CHANNEL_ID = Identifier.fromNamespaceAndPath(
        "swinginglanterns", "player_pass_through_enabled");

    public static final CustomPacketPayload.Type<PlayerPassThroughEnabledPayload> ID =
        new CustomPacketPayload.Type<>(CHANNEL_ID);

    /**
     * The unit codec carries no data in the packet body and always decodes to INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPassThroughEnabledPayload>
        CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
