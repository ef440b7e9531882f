/*
 * Adds the vanilla copper lantern block family to a caller's list, used when building the lantern
 * block array.
 */
package dev.ixdevan.swinginglanterns.registry;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Appends all copper-lantern variants. */
public final class CopperLanternCompat {

    private CopperLanternCompat() {}

    public static void collect(List<Block> blocks) {
        // Entries already in the list stay first, and the copper blocks are appended after them.
        blocks.addAll(Blocks.COPPER_LANTERN.asList());
    }
}
