/*
 * Carries the list of action ids the server advertises, in one payload whose type is bound to its
 * own channel and whose codec reads and writes just that list.
 */
package dev.ixdevan.swinginglanterns.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client list of the action ids the server has registered handlers for. */
public record AddonActionsPayload(List<String> actions) implements CustomPacketPayload {

    /**
     * Differs from the addon_action channel of AddonActionPayload by one letter, so each payload
     * keeps its own codec.
     */
    public static final Identifier CHANNEL_ID =
            Identifier.fromNamespaceAndPath("swinginglanterns", "addon_actions");
    public static final Type<AddonActionsPayload> ID = new Type<>(CHANNEL_ID);
    /**
     * Each id is limited to 64 characters and the list to 64 ids.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddonActionsPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(64)),
                    AddonActionsPayload::actions,
                    AddonActionsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
