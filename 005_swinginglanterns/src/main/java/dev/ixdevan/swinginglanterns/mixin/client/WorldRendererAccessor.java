/*
 * Exposes two private fields of the level renderer: the block-breaking progress map keyed by a
 * long position, and the render buffers.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.SortedSet;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.server.level.BlockDestructionProgress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface WorldRendererAccessor {
    /**
     * Each entry holds a sorted set of destruction progress records for one block position.
     */
    @Accessor("blockBreakingProgressions")
    Long2ObjectMap<SortedSet<BlockDestructionProgress>> swinginglanterns$getBlockBreakingProgressions();

    /**
     * Returns the RenderBuffers instance the level renderer draws with.
     */
    @Accessor("bufferBuilders")
    RenderBuffers swinginglanterns$getBufferBuilders();
}
