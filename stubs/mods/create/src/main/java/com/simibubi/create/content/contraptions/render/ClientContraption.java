// Stands in for Create's ClientContraption: the client's copy of a contraption, the level its blocks are drawn from.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.Contraption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientContraption {
    private final Contraption contraption;
    private final RenderLevel renderLevel = new RenderLevel();
    public final List<BlockEntity> renderedBlockEntities = new ArrayList<>();
    public final BitSet shouldRenderBlockEntities = new BitSet();

    public ClientContraption(Contraption contraption) {
        this.contraption = contraption;
        contraption.blocks.forEach((pos, state) -> renderLevel.getChunkAt(pos).getSections()[(pos.getY() - LevelChunk.MIN_Y) >> 4]
                .setBlockState(pos.getX(), pos.getY(), pos.getZ(), state));
    }

    public Level getRenderLevel() {
        return renderLevel;
    }

    public Contraption getContraption() {
        return contraption;
    }

    public RenderedBlocks getRenderedBlocks() {
        return new RenderedBlocks(contraption.blocks::get, contraption.blocks.keySet());
    }

    public record RenderedBlocks(Function<BlockPos, BlockState> lookup, Iterable<BlockPos> positions) {
    }

    /** The level the contraption's blocks are drawn from; it keeps its block entities itself. */
    public static final class RenderLevel extends Level {
        private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

        RenderLevel() {
            super(true);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return blockEntities.get(pos);
        }

        public void setBlockEntity(BlockEntity blockEntity) {
            blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        }
    }
}
