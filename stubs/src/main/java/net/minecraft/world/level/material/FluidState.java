// Stand-in for the game class net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid in a block: none, or water (the stand-in's only fluid, from waterlogged blocks). */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState WATER = new FluidState(true);
    private final boolean water;

    private FluidState(boolean water) {
        this.water = water;
    }

    public boolean isEmpty() {
        return !water;
    }

    /** The block this fluid stands for on its own: water, or air when there is none. */
    public BlockState createLegacyBlock() {
        return (water ? Blocks.WATER : Blocks.AIR).defaultBlockState();
    }
}
