// Stand-in for the game class net.minecraft.client.renderer.chunk.RenderSectionRegion.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The view of the level that meshes one section: reads go to the client level. */
public class RenderSectionRegion implements BlockAndTintGetter {
    private final ClientLevel level;

    public RenderSectionRegion(ClientLevel level) {
        this.level = level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }
}
