// Stand-in for the NeoForge loader class net.neoforged.neoforge.network.registration.PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import standin.Wire;

public final class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /**
     * Returns this unchanged, so nothing is marked optional, unlike NeoForge.
     */
    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Wire.register(Wire.Dir.TO_CLIENT, type.id(), type, codec,
                (payload, sender) -> handler.handle(payload, context(Minecraft.getInstance().player)));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Wire.register(Wire.Dir.TO_SERVER, type.id(), type, codec,
                (payload, sender) -> handler.handle(payload, context(sender)));
        return this;
    }

    private static IPayloadContext context(Player player) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public void enqueueWork(Runnable work) {
                // Runs at once on the caller's thread, where NeoForge queues it for the main
                // thread.
                work.run();
            }
        };
    }
}
