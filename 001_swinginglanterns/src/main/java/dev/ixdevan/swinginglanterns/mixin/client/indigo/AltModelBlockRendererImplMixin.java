/*
 * Cancels Fabric Indigo's block tessellation for any block the chain helper says to hide, so that
 * block emits no quads through this renderer. The target is named as a string with remapping off,
 * and require = 1 makes mixin loading fail if this HEAD injection cannot be applied.
 */
package dev.ixdevan.swinginglanterns.mixin.client.indigo;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/fabricmc/fabric/impl/client/indigo/renderer/render/AltModelBlockRendererImpl", remap = false)
public abstract class AltModelBlockRendererImplMixin {
    @Inject(
        method = "tesselateBlock",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void swinginglanterns$hideStaticChainInIndigo(
        QuadEmitter emitter,
        float red,
        float green,
        float blue,
        BlockAndTintGetter blockView,
        BlockPos pos,
        BlockState state,
        BlockStateModel model,
        long seed,
        CallbackInfo ci
    ) {
        // Runs before any quad is emitted, so cancelling here drops the whole model for this
        // block, not just part of it.
        if (ClientLanternChainHelper.shouldHideChain(blockView, pos, state)) {
            ci.cancel();
        }
    }
}
