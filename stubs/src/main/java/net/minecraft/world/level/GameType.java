// Stand-in for the game class net.minecraft.world.level.GameType.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    /** Adventure and spectator players may not place or break blocks freely. */
    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }
}
