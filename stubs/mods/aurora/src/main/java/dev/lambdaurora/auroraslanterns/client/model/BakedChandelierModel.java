// Stands in for Aurora's Lanterns' BakedChandelierModel: the chandelier's body, and per candle the model of it in each holder.
package dev.lambdaurora.auroraslanterns.client.model;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BakedChandelierModel implements BlockStateModel, FabricBlockStateModel {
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

    /** On Fabric: the body's quads, then those of the candle in each holder, as the block entity's render data says. */
    @Override
    public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
            RandomSource random, Predicate<Direction> cullTest) {
        emit(body, emitter, random);
        if (!(blockView.getBlockEntityRenderData(pos) instanceof Object[] slots)) return;
        for (int slot = 0; slot < slots.length; slot++) {
            BlockStateModel[] holders = slots[slot] == null ? null : candles.get(slots[slot]);
            if (holders != null) emit(holders[slot], emitter, random);
        }
    }

    private static void emit(BlockStateModel model, QuadEmitter emitter, RandomSource random) {
        for (BlockStateModelPart part : model.collectParts(random)) {
            part.getQuads(null).forEach(quad -> emitter.fromBakedQuad(quad).emit());
            for (Direction side : Direction.values()) part.getQuads(side).forEach(quad -> emitter.fromBakedQuad(quad).emit());
        }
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
