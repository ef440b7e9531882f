/*
 * Lets Sodium's chunk block renderer skip lantern chains and draw static lanterns through a model
 * wrapped by wrapMicroscopic. The level passed to prepare is stored per renderer and cleared at
 * release, so the chain check inside renderModel can look at surrounding blocks during a build.
 * renderModel is wrapped whole: a hidden chain returns without calling the original, and otherwise
 * the possibly replaced model is passed on.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public class SodiumBlockRendererMixin {
    /**
     * Set only between prepare and release; null outside that window or when prepare's level is
     * not a BlockGetter.
     */
    @Unique
    private BlockGetter swinginglanterns$level;

    @Inject(method = "prepare", at = @At("TAIL"), require = 0)
    private void swinginglanterns$captureLevel(@Coerce Object buffers,
                                               @Coerce Object level,
                                               @Coerce Object collector,
                                               CallbackInfo ci) {
        // @Coerce lets the handler take Sodium's own parameter types as Object; a non-BlockGetter
        // level stores null, which shouldHideChain then receives.
        this.swinginglanterns$level = level instanceof BlockGetter blockGetter ? blockGetter : null;
    }

    @Inject(method = "release", at = @At("HEAD"), require = 0)
    private void swinginglanterns$releaseLevel(CallbackInfo ci) {
        // Cleared at HEAD so the renderer does not keep a level after release.
        this.swinginglanterns$level = null;
    }

    /**
     * require = 1 makes this wrap mandatory, unlike the optional prepare and release hooks.
     */
    @WrapMethod(method = "renderModel", remap = false, require = 1)
    private void swinginglanterns$renderStaticLanternAndChain(BlockStateModel model,
                                                              BlockState state,
                                                              BlockPos pos,
                                                              BlockPos origin,
                                                              Operation<Void> original) {
        // The cached check runs first and, when true, skips the level-based check; the level-based
        // one runs only on a cached miss.
        if (ClientLanternChainHelper.shouldHideChainCached(pos, state)
                || ClientLanternChainHelper.shouldHideChain(this.swinginglanterns$level, pos, state)) {
            // Returning without calling original draws nothing for this block.
            return;
        }

        if (ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            model = ClientLanternRenderHelper.wrapMicroscopic(model);
        }

        // Forwards the original positions with the model that may have been swapped above.
        original.call(model, state, pos, origin);
    }
}
