package dev.ixdevan.swinginglanterns.client.render;

import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Crack overlay state for a lantern, convertible to the vanilla breaking render state.
 */
public record LanternBreakingRenderState(BlockPos blockPos, BlockState blockState, int progress) {
    /**
     * Copies all three fields across unchanged. Progress is not clamped or checked here.
     */
    public BlockBreakingRenderState toVanilla() {
        return new BlockBreakingRenderState(blockPos, blockState, progress);
    }
}
