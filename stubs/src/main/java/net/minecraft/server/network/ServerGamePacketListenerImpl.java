// Stand-in for the game class net.minecraft.server.network.ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import standin.Wire;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(ServerPlayer player, Connection connection) {
        this.player = player;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Whether the player's client can receive payloads of this type. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        // Reads one global handler table, not this connection: every player gets the same answer.
        return Wire.hasHandler(Wire.Dir.TO_CLIENT, type.id());
    }
}
