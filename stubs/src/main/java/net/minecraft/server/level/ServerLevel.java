// Stand-in for the game class net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    /** Advances the world clock by one tick. */
    public void tick() {
        gameTime++;
        dayTime++;
        tickEntities();
    }
}
