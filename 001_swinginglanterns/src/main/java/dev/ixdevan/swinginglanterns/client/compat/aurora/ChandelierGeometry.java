package dev.ixdevan.swinginglanterns.client.compat.aurora;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The draw-time geometry used when replacing Aurora's Lanterns' chandelier draw.
 * {@link ReflectiveChandelierGeometry} is the implementation bound to Aurora by reflection.
 */
public interface ChandelierGeometry {
    /**
     * Reads the candle data of a chandelier block entity, or {@code null} when the block
     * entity is not one.
     */
    Object captureRenderData(BlockEntity blockEntity);

    /**
     * Submits the chandelier model together with its candles; returns whether it was drawn.
     */
    boolean submit(BlockStateModel model, MovingBlockRenderState moving, Object renderData,
                   int light, PoseStack matrices, SubmitNodeCollector commands);

    /**
     * No-op for backends that cache nothing. AuroraChandelierDraw.clearCaches() calls it.
     */
    default void clearCaches() {}
}
