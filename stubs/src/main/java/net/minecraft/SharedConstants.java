// Stand-in for the game class net.minecraft.SharedConstants.
package net.minecraft;

/** Constants of the running game. */
public final class SharedConstants {
    private static final WorldVersion CURRENT = () -> "26.1";

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
