// Stand-in for the game class net.minecraft.network.protocol.Packet.
package net.minecraft.network.protocol;

/** A packet of the play protocol. */
public interface Packet<T> {
}
