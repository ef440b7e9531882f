// Stand-in for the game class net.minecraft.client.renderer.state.level.BlockBreakingRenderState.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A crack overlay to draw: the block, its state and the mining stage (0..9). */
public record BlockBreakingRenderState(BlockPos blockPos, BlockState blockState, int progress) {
}
