/*
 * A mixin accessor on RenderSectionRegion that lets client code reach the world a chunk render
 * region draws from, typed as Level.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSectionRegion.class)
public interface ChunkRendererRegionAccessor {
    /**
     * Exposes the region's level field as a Level.
     */
    @Accessor("level")
    Level swinginglanterns$getWorld();
}
