// Stand-in for the game class net.minecraft.client.player.RemotePlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

/** Another player on the server, as this client sees them. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
