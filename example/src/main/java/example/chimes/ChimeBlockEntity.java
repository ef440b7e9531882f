/*
 * Block entity for the chime; its type comes from the static ExampleChimes.CHIME_ENTITY, which the
 * loader entry must set before any chime entity is built.
 */
package example.chimes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChimeBlockEntity extends BlockEntity {
    public ChimeBlockEntity(BlockPos pos, BlockState state) {
        super(ExampleChimes.CHIME_ENTITY, pos, state);
    }
}
