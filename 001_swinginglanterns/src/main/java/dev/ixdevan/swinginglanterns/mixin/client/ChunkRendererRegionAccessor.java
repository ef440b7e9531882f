/*
 * Exposes the private client level field of a chunk render section region, so other code can read
 * the world the region was built from.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSectionRegion.class)
public interface ChunkRendererRegionAccessor {

    @Accessor("level")
    ClientLevel swinginglanterns$getWorld();
}
