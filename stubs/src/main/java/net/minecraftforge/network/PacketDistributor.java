// Stand-in for the game class net.minecraftforge.network.PacketDistributor.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(true);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(false);
    private final boolean toClient;

    private PacketDistributor(boolean toClient) {
        this.toClient = toClient;
    }

    public PacketTarget with(T target) {
        return new PacketTarget(toClient, (ServerPlayer) target);
    }

    public PacketTarget noArg() {
        return new PacketTarget(toClient, null);
    }

    /** Where a payload goes: to a player's client, or to the server. */
    public record PacketTarget(boolean toClient, ServerPlayer player) {
    }
}
