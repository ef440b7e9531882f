/*
 * Intercepts the block-state model lookup. When ClientLanternRenderHelper decides a state should
 * render as a microscopic static lantern, callers receive the wrapped model instead of the
 * original.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockStateModelSet.class)
public class BlockStateModelSetMixin {

    /**
     * require = 1 makes mixin application fail outright if the get method cannot be matched,
     * instead of dropping the change silently.
     */
    @ModifyReturnValue(method = "get", at = @At("RETURN"), require = 1)
    private BlockStateModel swinginglanterns$microscopicStaticLantern(
            BlockStateModel originalModel,
            BlockState state
    ) {
        // States that fail this check keep the vanilla model untouched.
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
            return originalModel;
        }
        return ClientLanternRenderHelper.wrapMicroscopic(originalModel);
    }
}
