// Stand-in for the game class net.minecraft.world.level.block.state.properties.BlockStateProperties.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    /**
     * Ordered north, south, west, east; the game orders north, east, south, west.
     */
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));

    private BlockStateProperties() {}
}
