/*
 * A Mixin accessor giving read access to FeatureRenderDispatcher's submit queue, block render
 * dispatcher and buffer source. RenderDispatcherMixin casts itself to this interface to reach
 * them.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FeatureRenderDispatcher.class)
public interface RenderDispatcherAccessor {
    @Accessor("queue")
    SubmitNodeStorage swinginglanterns$getQueue();

    @Accessor("blockRenderManager")
    BlockRenderDispatcher swinginglanterns$getBlockRenderManager();

    /**
     * Callers null-check this before drawing with it.
     */
    @Accessor("vertexConsumers")
    MultiBufferSource.BufferSource swinginglanterns$getVertexConsumers();
}
