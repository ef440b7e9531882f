/*
 * Exposes the level stored in a chunk render region, which the region mixin needs for its
 * chain-hiding check.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderChunkRegion.class)
public interface ChunkRendererRegionAccessor {
    /**
     * Reads the region's private field named world.
     */
    @Accessor("world")
    Level swinginglanterns$getWorld();
}
