package example.chimes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A wind chime hanging under a ceiling; its block entity carries the drawing. */
public class ChimeBlock extends Block implements EntityBlock {
    public ChimeBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChimeBlockEntity(pos, state);
    }
}
