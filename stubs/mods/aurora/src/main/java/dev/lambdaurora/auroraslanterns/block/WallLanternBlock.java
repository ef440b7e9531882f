// Stands in for Aurora's Lanterns' WallLanternBlock: a lantern hung from a wall, with its block entity and renderer.
package dev.lambdaurora.auroraslanterns.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class WallLanternBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final EnumProperty<Extension> EXTENSION = EnumProperty.create("extension", Extension.class);
    public static BlockEntityType<Entity> TYPE;

    public WallLanternBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(EXTENSION, Extension.WALL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EXTENSION);
    }

    public BlockState getLanternState(BlockState state) {
        return Blocks.LANTERN.defaultBlockState();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    public enum Extension implements StringRepresentable {
        NONE, WALL;

        @Override
        public String getSerializedName() {
            return name().toLowerCase();
        }
    }

    public static final class Entity extends BlockEntity {
        public Entity(BlockPos pos, BlockState state) {
            super(TYPE, pos, state);
        }
    }

    /** Aurora's own renderer: it draws nothing the stand-in game records. */
    public static final class OwnRenderer implements BlockEntityRenderer<Entity, BlockEntityRenderState> {
        @Override
        public BlockEntityRenderState createRenderState() {
            return new BlockEntityRenderState();
        }

        @Override
        public void submit(BlockEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        }
    }
}
