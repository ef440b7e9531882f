/*
 * Called by lanternBlocks with its list; the body adds nothing to it.
 */
package dev.ixdevan.swinginglanterns.registry;

import java.util.List;

import net.minecraft.world.level.block.Block;

public final class CopperLanternCompat {
    private CopperLanternCompat() {
    }

    public static void collect(List<Block> blocks) {
    }
}
