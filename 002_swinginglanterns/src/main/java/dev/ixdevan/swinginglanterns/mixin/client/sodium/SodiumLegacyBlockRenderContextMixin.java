/*
 * After Sodium's block render context runs update for a block, swaps its stored model for a
 * microscopic wrapper when the helper says that block state should render as a static lantern, so
 * later rendering reads the wrapped model.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext", remap = false)
public abstract class SodiumLegacyBlockRenderContextMixin {
    @Shadow
    private class_2680 state;

    @Shadow
    private class_1087 model;

    /**
     * Runs at the end of update, so the shadowed state and model fields hold what update left.
     */
    @Inject(method = "update", at = @At("TAIL"))
    private void swinginglanterns$microScaleStaticLantern(
            class_2338 pos,
            class_2338 origin,
            class_2680 state,
            class_1087 model,
            long seed,
            CallbackInfo ci
    ) {
        // Checks the shadowed field, not the state parameter; other states keep their model
        // untouched.
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(this.state)) {
            return;
        }

        // Writing back to the field makes the wrapper replace the model.
        this.model = ClientLanternRenderHelper.wrapMicroscopic(this.model);
    }
}
