// Stands in for Aurora's Lanterns' ChandelierBlockEntity: the candle in each holder, which its model draws from the render data.
package dev.lambdaurora.auroraslanterns.block.entity;

import net.fabricmc.fabric.api.blockgetter.v2.RenderDataBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ChandelierBlockEntity extends BlockEntity implements RenderDataBlockEntity {
    public static BlockEntityType<ChandelierBlockEntity> TYPE;
    /** The candle in each of the four holders (null for none); a new chandelier holds a plain candle in each. */
    private final Object[] candles = {"candle", "candle", "candle", "candle"};

    public ChandelierBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public Object getRenderData() {
        return candles.clone();
    }
}
