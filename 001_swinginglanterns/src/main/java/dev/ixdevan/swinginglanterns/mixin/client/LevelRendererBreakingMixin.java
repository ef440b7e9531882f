/*
 * Strips hanging-lantern entries from the block-breaking render states that LevelRenderer collects
 * each frame, so the usual crack overlay is not drawn on those blocks.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class LevelRendererBreakingMixin {
   /**
    * Runs at TAIL so every breaking state has already been added before filtering; require = 1
    * makes mixin loading fail if the target method cannot be found.
    */
   @Inject(method = "extractBlockDestroyAnimation", at = @At("TAIL"), require = 1)
   private void swinginglanterns$removeStaticLanternBreakingOverlay(Camera camera, LevelRenderState renderState, CallbackInfo ci) {
      // Entries are tested by their block state alone.
      renderState.blockBreakingRenderStates.removeIf((state) -> LanternChainHelper.isSupportedHangingLantern(state.blockState()));
   }
}
