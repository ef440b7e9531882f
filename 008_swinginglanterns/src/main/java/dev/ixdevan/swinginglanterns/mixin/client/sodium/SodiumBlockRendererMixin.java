/*
 * Wraps renderModel in the net/caffeinemc Sodium block renderer so a block can be skipped or drawn
 * with a swapped model. The world passed to prepare is kept in a per-renderer field and cleared at
 * the head of release, so the uncached chain check can consult it during renderModel calls made
 * between those two points. Outside that window the field is null.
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
@Mixin(
    targets = "net/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer",
    remap = false
)
public class SodiumBlockRendererMixin {
    @Unique
    private BlockGetter swinginglanterns$level;

    @Inject(method = "prepare", at = @At("TAIL"), require = 0)
    private void swinginglanterns$captureLevel(
        @Coerce Object buffers,
        @Coerce Object level,
        @Coerce Object collector,
        CallbackInfo ci
    ) {
        // A level that is not a BlockGetter, or null, is stored as null rather than cast.
        this.swinginglanterns$level = level instanceof BlockGetter blockGetter
            ? blockGetter
            : null;
    }

    @Inject(method = "release", at = @At("HEAD"), require = 0)
    private void swinginglanterns$releaseLevel(CallbackInfo ci) {
        this.swinginglanterns$level = null;
    }

    @WrapMethod(
        method = "renderModel",
        remap = false,
        require = 1
    )
    private void swinginglanterns$renderStaticLanternAndChain(
        BlockStateModel model,
        BlockState state,
        BlockPos pos,
        BlockPos origin,
        Operation<Void> original
    ) {
        // The cached check runs first and, through ||, short-circuits the level-based one; the
        // level-based check may receive null when prepare captured no BlockGetter.
        if (ClientLanternChainHelper.shouldHideChainCached(pos, state)
            || ClientLanternChainHelper.shouldHideChain(this.swinginglanterns$level, pos, state)) {
            return;
        }

        if (ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            model = ClientLanternRenderHelper.wrapMicroscopic(model);
        }

        // Calling the original with the possibly replaced model is what draws the block; the early
        // return above skips drawing entirely.
        original.call(model, state, pos, origin);
    }
}
