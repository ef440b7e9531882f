/*
 * Hides chain blocks from chunk meshing: each time a render section region looks up a block state,
 * ClientLanternChainHelper may swap the result for air.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderSectionRegion.class)
public class ChunkRendererRegionMixin {

    /**
     * Shadowed level backing the region; the helper receives it together with the position and the
     * looked-up state.
     */
    @Shadow
    @Final
    private ClientLevel level;

    /**
     * Runs at RETURN so the looked-up state can be inspected; only what this region reports
     * changes, while the level's own getBlockState still returns the chain.
     */
    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChain(
            BlockPos pos,
            CallbackInfoReturnable<BlockState> cir
    ) {
        BlockState state = cir.getReturnValue();
        if (ClientLanternChainHelper.shouldHideChain(
                level,
                pos,
                state
        )) cir.setReturnValue(
                Blocks.AIR.defaultBlockState()
        );
    }
}
