/*
 * After the level extractor has gathered the block-destroy animation states, this removes each
 * entry whose block state is a supported hanging lantern, so those lanterns get no breaking
 * overlay.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public class LevelExtractorBreakingMixin {

    @Inject(method = "extractBlockDestroyAnimation", at = @At("TAIL"), require = 1)
    private void swinginglanterns$removeStaticLanternBreakingOverlay(
            Camera camera,
            LevelRenderState renderState,
            CallbackInfo ci
    ) {
        // removeIf edits the render state's list in place. Because this runs at TAIL, it sees the
        // list vanilla has fully built.
        renderState.blockBreakingRenderStates.removeIf(state ->
                LanternChainHelper.isSupportedHangingLantern(state.blockState()));
    }
}
