// Stands in for Aurora's Lanterns' BakedChandelierModel: the chandelier's baked model with its candles.
package dev.lambdaurora.auroraslanterns.client.model;

public abstract class BakedChandelierModel implements net.minecraft.client.renderer.block.dispatch.BlockStateModel {
    private java.util.Map<Object, Object> candles;
}
