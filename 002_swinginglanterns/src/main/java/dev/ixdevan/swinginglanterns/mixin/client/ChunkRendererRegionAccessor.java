/*
 * Mixin accessor that reads the private ClientLevel field of a RenderSectionRegion through
 * swinginglanterns$getWorld.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the level backing a render section region.
 */
@Mixin(RenderSectionRegion.class)
public interface ChunkRendererRegionAccessor {
    @Accessor("level")
    ClientLevel swinginglanterns$getWorld();
}
