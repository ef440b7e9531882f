// Stand-in for the game class net.minecraft.network.Connection.
package net.minecraft.network;

/** One end of a player's connection. */
public class Connection {
}
