// Stands in for Aurora's Lanterns' BakedChandelierModel: the chandelier's body, and per candle the model of it in each holder.
package dev.lambdaurora.auroraslanterns.client.model;

import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

public class BakedChandelierModel implements BlockStateModel {
    private final BlockStateModel body;
    /** Per candle, its model in each holder slot. */
    private final Map<Object, BlockStateModel[]> candles;

    public BakedChandelierModel(BlockStateModel body, Map<Object, BlockStateModel[]> candles) {
        this.body = body;
        this.candles = candles;
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        body.collectParts(random, parts);
    }

    @Override
    public Material.Baked particleMaterial() {
        return body.particleMaterial();
    }

    @Override
    public int materialFlags() {
        return body.materialFlags();
    }
}
