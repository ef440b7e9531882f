/*
 * Makes chain blocks that ClientLanternChainHelper marks as hidden read as air from a chunk render
 * section region's getBlockState. The check uses the region's own client level.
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

/** Nasconde la catena decorativa nella regione di rendering dei chunk. */
@Mixin(RenderSectionRegion.class)
public class ChunkRendererRegionMixin {

    /**
     * Shadow of the region's level field, the same field that ChunkRendererRegionAccessor exposes.
     */
    @Shadow @Final
    private ClientLevel level;

    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        // The vanilla result is read at return, so the hiding check sees the state the region
        // actually stores.
        BlockState state = cir.getReturnValue();
        if (ClientLanternChainHelper.shouldHideChain(level, pos, state)) {
            // Any code reading this region, including neighbour lookups while meshing, sees the
            // default air state at this position instead of the chain.
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }
}
