/*
 * Hooks the BlockRenderer under the caffeinemc.sodium package name in the same way as the other
 * Sodium renderer hooks. At the start of renderModel, the model argument is swapped for a wrapped
 * one when the lantern helper picks the block state. The call is cancelled outright when the
 * cached chain decision says to hide the block. The two model hooks form a group that requires at
 * least one to apply, so either parameter typing of renderModel is enough.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public class SodiumModernBlockRendererMixin {

    /**
     * Used when the target declares its first model parameter as BakedModel. States the helper
     * does not pick keep their original model.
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
     * Used when the model parameter has another type. The wrap is left to
     * wrapMicroscopicIfSupported, which receives the object as is.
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
        // Only the cached decision is checked, because this renderer keeps no level for a live
        // lookup.
        if (ClientLanternChainHelper.shouldHideChainCached(pos, state)) {
            ci.cancel();
        }
    }
}
