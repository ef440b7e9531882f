// Stand-in for the game class net.minecraft.world.level.chunk.LevelChunk.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of sections from y -64 to 319, with its block entities. */
public class LevelChunk extends ChunkAccess {
    public static final int MIN_Y = -64;
    public static final int SECTIONS = 24;
    private final Level level;
    private final LevelChunkSection[] sections = new LevelChunkSection[SECTIONS];
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
        for (int i = 0; i < SECTIONS; i++) sections[i] = new LevelChunkSection();
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }

    public Level getLevel() {
        return level;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return (MIN_Y >> 4) + index;
    }

    public BlockState getBlockState(BlockPos p) {
        int i = (p.getY() - MIN_Y) >> 4;
        if (i < 0 || i >= SECTIONS) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(p.getX(), p.getY(), p.getZ());
    }

    /** Sets the state; a block entity of a replaced block goes, and a new entity block gets its entity. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        int i = (p.getY() - MIN_Y) >> 4;
        if (i < 0 || i >= SECTIONS) return null;
        // Carries on and returns the old state even when it equals the new one; the game returns
        // null then without changes.
        BlockState old = sections[i].setBlockState(p.getX(), p.getY(), p.getZ(), state);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity gone = blockEntities.remove(p.immutable());
            if (gone != null) gone.setRemoved();
        }
        BlockEntity kept = blockEntities.get(p.immutable());
        if (kept != null) {
            kept.setBlockState(state);
        } else if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity made = entityBlock.newBlockEntity(p.immutable(), state);
            if (made != null) addAndRegisterBlockEntity(made);
        }
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos p) {
        return getBlockEntity(p, EntityCreationType.CHECK);
    }

    public BlockEntity getBlockEntity(BlockPos p, EntityCreationType creationType) {
        // Ignores the creation type; the game can create a missing block entity when asked for
        // IMMEDIATE.
        return blockEntities.get(p);
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        // Stores it unchecked; the game skips a block entity whose position holds no entity block
        // state.
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    /** The chunk's own map of block entities, as the game hands it out. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public void removeBlockEntity(BlockPos p) {
        BlockEntity gone = blockEntities.remove(p);
        if (gone != null) gone.setRemoved();
    }
}
