// Stand-in for the Fabric loader class net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import standin.Wire;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        Wire.handler(Wire.Dir.TO_CLIENT, type, (payload, sender) -> handler.receive(payload, () -> Minecraft.getInstance().player));
        // Always true here, whereas Fabric API returns false when a receiver for this type is
        // already registered.
        return true;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance().getConnection() != null && Wire.hasHandler(Wire.Dir.TO_SERVER, type.id());
    }

    public static void send(CustomPacketPayload payload) {
        Wire.send(Wire.Dir.TO_SERVER, payload, null);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        LocalPlayer player();
    }
}
