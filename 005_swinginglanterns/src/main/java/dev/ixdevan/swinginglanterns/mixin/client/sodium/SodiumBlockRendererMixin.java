/*
 * Hooks a Sodium chunk-compile BlockRenderer so that picked lanterns are drawn through a wrapped
 * model and hidden chains are skipped. prepare stores the level it is given and release clears it,
 * so the chain check in renderModel sees the level of the job in progress. Calls outside a
 * prepare/release pair see null. Two model hooks share a group that needs at least one of them to
 * apply. Between them they cover renderModel signatures whose first model parameter is a
 * BakedModel or some other type.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public class SodiumBlockRendererMixin {

    /**
     * Per-renderer level from the latest prepare. It is null before prepare, after release, or
     * when the given level is not a BlockAndTintGetter.
     */
    @Unique
    private BlockAndTintGetter swinginglanterns$level;

    @Inject(method = "prepare", at = @At("TAIL"), require = 0)
    private void swinginglanterns$captureLevel(@Coerce Object buffers, @Coerce Object level, @Coerce Object collector, CallbackInfo ci) {
        this.swinginglanterns$level = level instanceof BlockAndTintGetter view ? view : null;
    }

    /**
     * Clearing at the start of release keeps a finished job's level from being used by a later
     * renderModel call.
     */
    @Inject(method = "release", at = @At("HEAD"), require = 0)
    private void swinginglanterns$releaseLevel(CallbackInfo ci) {
        this.swinginglanterns$level = null;
    }

    /**
     * Replaces the first BakedModel argument at the start of renderModel. The later parameters
     * capture the target's own arguments so that the state can be tested.
     */
    @ModifyVariable(method = "renderModel", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    @Group(name = "swinginglanterns$microScaleStaticLantern", min = 1)
    private BakedModel swinginglanterns$microScaleStaticLanternNew(
            BakedModel model,
            BakedModel modelArg,
            BlockState state,
            BlockPos pos,
            BlockPos origin
    ) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            return model;
        }

        return ClientLanternRenderHelper.wrapMicroscopic(model);
    }

    /**
     * Fallback for targets whose model parameter is not typed BakedModel. It hands the raw object
     * to wrapMicroscopicIfSupported rather than wrapMicroscopic.
     */
    @ModifyVariable(method = "renderModel", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    @Group(name = "swinginglanterns$microScaleStaticLantern", min = 1)
    private Object swinginglanterns$microScaleStaticLanternCoerceNew(
            @Coerce Object model,
            @Coerce Object modelArg,
            BlockState state,
            BlockPos pos,
            BlockPos origin
    ) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            return model;
        }

        return ClientLanternRenderHelper.wrapMicroscopicIfSupported(model);
    }

    @Inject(method = "renderModel", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$skipChain(
            @Coerce Object model,
            BlockState state,
            BlockPos pos,
            BlockPos origin,
            CallbackInfo ci
    ) {
        // The cached check runs first, and the stored level is consulted only when it answers
        // false. A true result from either check cancels renderModel, so nothing is emitted for
        // that block.
        if (ClientLanternChainHelper.shouldHideChainCached(pos, state)
                || ClientLanternChainHelper.shouldHideChain(this.swinginglanterns$level, pos, state)) {
            ci.cancel();
        }
    }
}
