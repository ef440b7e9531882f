package dev.ixdevan.swinginglanterns.client.ui.platform;

import net.minecraft.client.Minecraft;

/**
 * Null-tolerant wrapper around {@code LevelRenderer.allChanged()} for
 * invalidating rendered chunks.
 */
public final class ChunkRebuild {
    private ChunkRebuild() {
    }

    /** Rebuild visible chunks when a level and level renderer are present. */
    public static void rebuild(final Minecraft minecraft) {
        // Does nothing when there is no client, no level (as on the title screen) or no level
        // renderer.
        if (minecraft != null && minecraft.level != null && minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }
}
