/*
 * Reports both loader flags as enabled, and offers a terrain reload that asks the level renderer
 * to rebuild every chunk, doing nothing unless a client, level and level renderer exist.
 */
package dev.ixdevan.swinginglanterns.client.compat.aurora;

import net.minecraft.client.Minecraft;

public final class AuroraChandelierVersion {
    private AuroraChandelierVersion() {
    }

    public static boolean fabricEnabled() {
        return true;
    }

    public static boolean neoForgeEnabled() {
        return true;
    }

    public static void reloadTerrain() {
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.level != null && client.levelRenderer != null) {
            client.levelRenderer.allChanged();
        }
    }
}
