// Stand-in for the Fabric loader class net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Wire;

public final class ServerPlayNetworking {
    private static final MinecraftServer SERVER = new MinecraftServer();

    private ServerPlayNetworking() {}

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Wire.send(Wire.Dir.TO_CLIENT, payload, player);
    }

    /**
     * The player is ignored here; Fabric API checks what that player's client declared it can
     * receive.
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return Wire.hasHandler(Wire.Dir.TO_CLIENT, type.id());
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        Wire.handler(Wire.Dir.TO_SERVER, type, (payload, sender) -> handler.receive(payload, new Context() {
            @Override
            public MinecraftServer server() {
                // One shared instance, unlike Fabric API, which gives the player's own server.
                return SERVER;
            }

            @Override
            public ServerPlayer player() {
                return sender;
            }
        }));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
