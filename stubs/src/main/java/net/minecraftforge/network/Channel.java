// Stand-in for the game class net.minecraftforge.network.Channel.
package net.minecraftforge.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import standin.Wire;

public final class Channel<T extends CustomPacketPayload> {
    private final Identifier name;

    Channel(Identifier name) {
        this.name = name;
    }

    public Identifier getName() {
        return name;
    }

    /** Whether the other end of the connection has this channel: the mod is on both ends here. */
    public boolean isRemotePresent(Connection connection) {
        return Wire.hasChannel(name);
    }

    public void send(T payload, PacketDistributor.PacketTarget target) {
        Wire.send(target.toClient() ? Wire.Dir.TO_CLIENT : Wire.Dir.TO_SERVER, payload, target.player());
    }
}
