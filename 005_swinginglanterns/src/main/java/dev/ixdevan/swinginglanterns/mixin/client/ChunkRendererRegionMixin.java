/*
 * Makes chunk meshing see air where a lantern chain should be hidden. Each block state read
 * through the region is passed to the chain helper, along with the region's level and the
 * position. A chain the helper hides is replaced by the default air state, so callers of the
 * region treat that position as empty.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderChunkRegion.class)
public class ChunkRendererRegionMixin {
    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$hideChain(
            BlockPos pos,
            CallbackInfoReturnable<BlockState> cir
    ) {
        BlockState state = cir.getReturnValue();
        Level world = ((ChunkRendererRegionAccessor) (Object) this).swinginglanterns$getWorld();

        // The check runs on every state lookup through the region, so any read of that position
        // sees air, not only the block's own render.
        if (ClientLanternChainHelper.shouldHideChain(world, pos, state)) {
            // Applied at RETURN, after the real lookup, so the helper inspects the original state
            // before it is replaced.
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }
}
