/*
 * Applies renderModel head hooks to the BlockRenderer under the net/caffeinemc/sodium package
 * path: a cached chain check that can skip the whole block, and a model swap when the state
 * qualifies. @Pseudo keeps loading from failing when the class is absent.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
    targets = "net/caffeinemc/sodium/client/render/chunk/compile/pipeline/BlockRenderer",
    remap = false
)
public class SodiumModernBlockRendererMixin {
    /**
     * Only the cached check is used, since it needs nothing but the position and state; cancelling
     * at HEAD skips every quad of the model.
     */
    @Inject(
        method = "renderModel",
        at = @At("HEAD"),
        cancellable = true
    )
    private void swinginglanterns$skipStaticAndChain(
        BlockStateModel model,
        BlockState state,
        BlockPos pos,
        BlockPos origin,
        CallbackInfo ci
    ) {
        if (ClientLanternChainHelper.shouldHideChainCached(pos, state)) {
            ci.cancel();
        }
    }

    /**
     * argsOnly with ordinal 0 picks the first BlockStateModel parameter, and the returned value
     * replaces it for the rest of the method; a state that does not qualify gets the original
     * model back.
     */
    @ModifyVariable(
        method = "renderModel",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private BlockStateModel swinginglanterns$renderStaticLanternMicroscopically(
        BlockStateModel original,
        BlockStateModel model,
        BlockState state,
        BlockPos pos,
        BlockPos origin
    ) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            return original;
        }

        return ClientLanternRenderHelper.wrapMicroscopic(original);
    }
}
