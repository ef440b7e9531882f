package dev.ixdevan.swinginglanterns.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server packet: an addon action id, the packed block position of the lantern it
 * targets, and one extra {@code VAR_INT} of action data.
 */
public record AddonActionPayload(String action, long blockPos, int data) implements CustomPacketPayload {

    public static final Identifier CHANNEL_ID =
            Identifier.fromNamespaceAndPath("swinginglanterns", "addon_action");
    public static final Type<AddonActionPayload> ID = new Type<>(CHANNEL_ID);
    /**
     * Field order here is the wire order, so both sides must use the same codec. An action id
     * longer than 64 characters cannot be encoded or decoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddonActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(64), AddonActionPayload::action,
                    ByteBufCodecs.VAR_LONG, AddonActionPayload::blockPos,
                    ByteBufCodecs.VAR_INT, AddonActionPayload::data,
                    AddonActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // The type returned here must be the same ID the codec was registered under.
        return ID;
    }
}
