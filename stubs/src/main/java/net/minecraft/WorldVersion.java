// Stand-in for the game class net.minecraft.WorldVersion.
package net.minecraft;

/** A game version. */
public interface WorldVersion {
    String name();
}
