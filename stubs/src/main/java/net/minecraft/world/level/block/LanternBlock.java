// Stand-in for the game class net.minecraft.world.level.block.LanternBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Each shape here is one box spanning the lantern's full height; the game joins a body box
     * with a narrower cap box on top.
     */
    private static final VoxelShape STANDING = Shapes.box(5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 9 / 16.0, 11 / 16.0);
    private static final VoxelShape HANGING_SHAPE = Shapes.box(5 / 16.0, 1 / 16.0, 5 / 16.0, 11 / 16.0, 10 / 16.0, 11 / 16.0);

    public LanternBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HANGING, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HANGING, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(HANGING) ? HANGING_SHAPE : STANDING;
    }

    @Override
    protected SoundType getSoundType(BlockState state) {
        return SoundType.LANTERN;
    }
}
