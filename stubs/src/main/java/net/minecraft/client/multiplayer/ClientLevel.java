// Stand-in for the game class net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    /** Advances the client's copy of the world clock by one tick. */
    public void tick() {
        gameTime++;
        dayTime++;
    }
}
