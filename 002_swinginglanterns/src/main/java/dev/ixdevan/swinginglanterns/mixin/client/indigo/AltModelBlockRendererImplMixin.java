/*
 * Hooks Fabric's Indigo renderer at the start of each quad transform. When
 * ClientLanternRenderHelper reports that the block being rendered should be drawn microscopically,
 * the quad's four vertex positions are rewritten through scaleStaticLanternCoordinate. The
 * renderer's own transform then continues. The shadowed fields supply the current block state,
 * level and position for that check.
 */
package dev.ixdevan.swinginglanterns.mixin.client.indigo;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net/fabricmc/fabric/impl/client/indigo/renderer/render/AltModelBlockRendererImpl", remap = false)
public abstract class AltModelBlockRendererImplMixin {

    /**
     * These fields must match the target's field names and types so the renderer's current block
     * context can be read.
     */
    @Shadow
    private BlockState blockState;

    @Shadow
    private BlockAndTintGetter level;

    @Shadow
    private BlockPos pos;

    @Inject(method = "transform", at = @At("HEAD"), require = 0)
    private void swinginglanterns$microScaleStaticLanternInIndigo(MutableQuadView quad, CallbackInfoReturnable<Boolean> cir) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(this.level, this.pos, this.blockState)) {
            return;
        }

        // Each coordinate is scaled on its own; the callback's return value is never set, so the
        // original transform still runs.
        for (int vertex = 0; vertex < 4; vertex++) {
            quad.pos(
                    vertex,
                    ClientLanternRenderHelper.scaleStaticLanternCoordinate(quad.x(vertex)),
                    ClientLanternRenderHelper.scaleStaticLanternCoordinate(quad.y(vertex)),
                    ClientLanternRenderHelper.scaleStaticLanternCoordinate(quad.z(vertex)));
        }
    }
}
