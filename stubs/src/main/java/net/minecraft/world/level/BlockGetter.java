// Stand-in for the game class net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

import net.fabricmc.fabric.api.blockgetter.v2.RenderDataBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    /** Fabric API's FabricBlockView addition: the render data of the block entity there, if it offers any. */
    default Object getBlockEntityRenderData(BlockPos pos) {
        return getBlockEntity(pos) instanceof RenderDataBlockEntity data ? data.getRenderData() : null;
    }
}
