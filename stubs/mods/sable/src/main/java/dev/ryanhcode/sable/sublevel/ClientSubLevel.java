// Stands in for Sable's client sub-level: blocks that move as one body, backed by the level it sails in.
package dev.ryanhcode.sable.sublevel;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientSubLevel implements BlockAndTintGetter {
    private final Level level;
    public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    public ClientSubLevel(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }
}
