package dev.ixdevan.swinginglanterns.client.compat.aurora;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.model.BlockStateModel;

/**
 * A backend that draws an Aurora's Lanterns ceiling chandelier for {@link AuroraChandelierDraw}.
 */
@FunctionalInterface
public interface ChandelierGeometry {

    /**
     * @return {@code true} if the chandelier was drawn.
     */
    boolean submit(BlockStateModel model, MovingBlockRenderState moving, int light, PoseStack matrices,
                   SubmitNodeCollector commands);
}
