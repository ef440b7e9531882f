// Stand-in for the game class net.minecraftforge.network.ChannelBuilder.
package net.minecraftforge.network;

import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

import standin.Wire;

/** Builds a payload channel; each added payload type is routed in the direction last chosen. */
public final class ChannelBuilder {
    private final Identifier name;
    private Wire.Dir direction = Wire.Dir.TO_CLIENT;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /**
     * Changes nothing here; Forge lets the channel accept a peer that lacks it.
     */
    public ChannelBuilder optional() {
        return this;
    }

    public ChannelBuilder payloadChannel() {
        return this;
    }

    public ChannelBuilder play() {
        return this;
    }

    public ChannelBuilder clientbound() {
        direction = Wire.Dir.TO_CLIENT;
        return this;
    }

    public ChannelBuilder serverbound() {
        direction = Wire.Dir.TO_SERVER;
        return this;
    }

    public <P extends CustomPacketPayload> ChannelBuilder add(CustomPacketPayload.Type<P> type,
            StreamCodec<RegistryFriendlyByteBuf, P> codec, BiConsumer<P, CustomPayloadEvent.Context> handler) {
        Wire.register(direction, name, type, codec,
                (payload, sender) -> handler.accept(payload, new CustomPayloadEvent.Context(sender)));
        return this;
    }

    public Channel<CustomPacketPayload> build() {
        return new Channel<>(name);
    }
}
