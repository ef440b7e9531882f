// Stands in for Aurora's Lanterns' ChandelierBlockEntity: the chandelier's block entity and its render data.
package dev.lambdaurora.auroraslanterns.block.entity;

public abstract class ChandelierBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    protected ChandelierBlockEntity() {
        super(null, net.minecraft.core.BlockPos.ZERO, null);
    }

    public Object getRenderData() {
        return null;
    }
}
