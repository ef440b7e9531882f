/*
 * Rewrites the block states that chunk-section meshing reads, so lantern chains can be drawn freed
 * or hidden. After the region resolves a state, a cheap filter lets most states pass untouched. A
 * free-chain replacement is tried next. Only when none applies does the hook read the region's
 * level and decide whether to swap in a hidden-chain state.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderSectionRegion.class)
public class ChunkRendererRegionMixin {
    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        if (!ClientLanternChainHelper.mayChangeInTerrain(state)) {
            return;
        }

        // A non-null free state wins outright, and the hide check is then skipped for this
        // position.
        BlockState free = ClientLanternChainHelper.freeChainTerrainState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (free != null) {
            cir.setReturnValue(free);
            return;
        }

        Level world = ((ChunkRendererRegionAccessor) this).swinginglanterns$getWorld();
        if (ClientLanternChainHelper.shouldHideChain(world, pos, state)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }
}
