// Stand-in for the NeoForge loader class net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import standin.Wire;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Wire.send(Wire.Dir.TO_CLIENT, payload, player);
    }
}
