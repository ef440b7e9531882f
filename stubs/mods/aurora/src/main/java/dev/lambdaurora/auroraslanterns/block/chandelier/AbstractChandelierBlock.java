// Stands in for Aurora's Lanterns' AbstractChandelierBlock: a chandelier whose block entity holds its candles.
package dev.lambdaurora.auroraslanterns.block.chandelier;

import dev.lambdaurora.auroraslanterns.block.entity.ChandelierBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractChandelierBlock extends Block implements EntityBlock {
    protected AbstractChandelierBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChandelierBlockEntity(pos, state);
    }
}
