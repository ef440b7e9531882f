// Stand-in for the game class net.minecraft.server.level.BlockDestructionProgress.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/** One breaker's mining progress (0..9) on a block; ordered by progress, then breaker id. */
public class BlockDestructionProgress implements Comparable<BlockDestructionProgress> {
    /**
     * Unlike the game's class, equality here is identity: the stub defines no equals or hashCode
     * by id.
     */
    private final int id;
    private final BlockPos pos;
    private int progress;
    private int updatedRenderTick;

    public BlockDestructionProgress(int id, BlockPos pos) {
        this.id = id;
        this.pos = pos;
    }

    public int getId() {
        return id;
    }

    public BlockPos getPos() {
        return pos;
    }

    public void setProgress(int progress) {
        this.progress = Math.min(progress, 10);
    }

    public int getProgress() {
        return progress;
    }

    public void updateTick(int tick) {
        this.updatedRenderTick = tick;
    }

    public int getUpdatedRenderTick() {
        return updatedRenderTick;
    }

    @Override
    public int compareTo(BlockDestructionProgress other) {
        return progress != other.progress ? Integer.compare(progress, other.progress) : Integer.compare(id, other.id);
    }
}
