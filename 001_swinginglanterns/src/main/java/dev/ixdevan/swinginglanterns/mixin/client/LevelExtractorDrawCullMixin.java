/*
 * Wraps each call of extractVisibleBlockEntities in a begin and end call on LanternDrawCull, so
 * the cull's pass is opened before the frame's block entities are extracted and closed after.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.LanternDrawCull;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Scopes the draw cull's pass to the frame's block-entity extraction, with the frame's camera. */
@Mixin(LevelExtractor.class)
public class LevelExtractorDrawCullMixin {

    /**
     * With require = 1, the mixin fails to apply when this injection finds no target, rather than
     * leaving the cull with no pass.
     */
    @Inject(method = "extractVisibleBlockEntities", at = @At("HEAD"), require = 1)
    private void swinginglanterns$beginDrawCull(Camera camera, LevelRenderState renderState, CallbackInfo ci) {
        LanternDrawCull.beginPass(camera);
    }

    /**
     * RETURN hooks each normal return of the method, so endPass runs on every path that returns.
     */
    @Inject(method = "extractVisibleBlockEntities", at = @At("RETURN"), require = 1)
    private void swinginglanterns$endDrawCull(Camera camera, LevelRenderState renderState, CallbackInfo ci) {
        LanternDrawCull.endPass();
    }
}
