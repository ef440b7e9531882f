/*
 * Plain getter for the level renderer's private captured-frustum field, with no matching setter.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface WorldRendererFrustumAccessor {
    @Accessor("capturedFrustum")
    Frustum swinginglanterns$getCapturedFrustum();
}
