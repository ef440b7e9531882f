/*
 * Intercepts block state lookups made during terrain meshing and may substitute another state for
 * chain-related blocks. A free-chain replacement computed from the raw coordinates takes
 * precedence. Otherwise a chain that should be hidden, judged against the client level, is swapped
 * for its hidden terrain state.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps chain block states seen by terrain meshing for free or hidden variants.
 */
@Mixin(RenderSectionRegion.class)
public class ChunkRendererRegionMixin {

    @Shadow
    @Final
    private ClientLevel level;

    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState current = cir.getReturnValue();
        // An early exit keeps vanilla's result for states that can never change.
        if (!ClientLanternChainHelper.mayChangeInTerrain(current)) return;
        BlockState free = ClientLanternChainHelper.freeChainTerrainState(
                pos.getX(), pos.getY(), pos.getZ(), current);
        // A null here means there is no free-chain replacement, and only then is hiding
        // considered.
        if (free != null) {
            cir.setReturnValue(free);
            return;
        }
        if (ClientLanternChainHelper.shouldHideChain(level, pos, current)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(current));
        }
    }
}
