// Stand-in for the game class net.minecraft.world.level.block.ChainBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Extends Block directly here, where the game's chain extends RotatedPillarBlock and is
 * waterloggable.
 */
public class ChainBlock extends Block {
    public ChainBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.AXIS, Direction.Axis.Y)
                .setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.AXIS, BlockStateProperties.WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        double lo = 6.5 / 16.0, hi = 9.5 / 16.0;
        return switch (state.getValue(BlockStateProperties.AXIS)) {
            case X -> Shapes.box(0, lo, lo, 1, hi, hi);
            case Y -> Shapes.box(lo, 0, lo, hi, 1, hi);
            case Z -> Shapes.box(lo, lo, 0, hi, hi, 1);
        };
    }

    @Override
    protected SoundType getSoundType(BlockState state) {
        return SoundType.CHAIN;
    }
}
