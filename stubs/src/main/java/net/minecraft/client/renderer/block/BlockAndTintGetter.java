// Stand-in for the game class net.minecraft.client.renderer.block.BlockAndTintGetter.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

/** A view of blocks that block tints and lighting can be resolved against. */
public interface BlockAndTintGetter extends BlockGetter {
}
