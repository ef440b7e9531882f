/*
 * Exposes three private fields of the feature render dispatcher: its submit queue, its block
 * render dispatcher and its buffer source. The crumbling pass in RenderDispatcherMixin reads all
 * three once the dispatcher has rendered.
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

    @Accessor("vertexConsumers")
    MultiBufferSource.BufferSource swinginglanterns$getVertexConsumers();
}
