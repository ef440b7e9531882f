// Stands in for Create's ContraptionWorld: the contraption's blocks as a level, in the contraption's own coordinates.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ContraptionWorld extends Level {
    private final Contraption contraption;

    public ContraptionWorld(Level world, Contraption contraption) {
        super(world.isClientSide());
        this.contraption = contraption;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return contraption.blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }
}
