/*
 * Lets Aurora's Lanterns chandeliers be drawn through Fabric API's mesh renderer. register()
 * continues only when the Fabric flag is on and the mod is loaded. It then checks by reflection
 * that the needed Fabric API methods exist, and only then hands a FrapiGeometry to
 * AuroraChandelierDraw. At draw time, FrapiGeometry emits the model's quads into a mesh, reading
 * the candle render data through a CandleRenderView. It keeps each mesh in a bounded
 * least-recently-used cache and submits it to a Fabric ordered collector. clearCaches empties that
 * cache.
 */
package dev.ixdevan.swinginglanterns.fabric.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraChandelierDraw;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraChandelierVersion;
import dev.ixdevan.swinginglanterns.client.compat.aurora.ChandelierGeometry;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.blockgetter.v2.RenderDataBlockEntity;
import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.client.renderer.v1.render.FabricOrderedSubmitNodeCollector;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers the Fabric {@link ChandelierGeometry} for Aurora's Lanterns' static chandeliers, capturing the
 * chandelier model through Fabric API's mesh renderer.
 */
public final class AuroraChandelierCompat {

    /** Whether the concrete collector overrides the mesh submit instead of inheriting the interface's. */
    private static final ClassValue<Boolean> DRAWS_MESHES = new ClassValue<>() {
        // ClassValue runs this check once per collector class and reuses the answer on later
        // submits.
        @Override protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod also finds inherited interface defaults, so a declaring class that is
                // an interface means the collector does not override the method itself.
                return !meshSubmit(type).getDeclaringClass().isInterface();
            } catch (NoSuchMethodException missing) {
                return false; // no mesh submit at all
            }
        }
    };

    private AuroraChandelierCompat() {}

    public static void register() {
        if (!AuroraChandelierVersion.fabricEnabled()) return;
        if (!FabricLoader.getInstance().isModLoaded("auroraslanterns")) return;
        // LinkageError is caught as well, so a missing Fabric class logs a warning instead of
        // crashing the init.
        try {
            // check that the Fabric API methods used below exist before registering
            meshSubmit(FabricOrderedSubmitNodeCollector.class);
            FabricBlockStateModel.class.getMethod("emitQuads",
                QuadEmitter.class, BlockAndTintGetter.class, BlockPos.class,
                BlockState.class, RandomSource.class, Predicate.class);
            RenderDataBlockEntity.class.getMethod("getRenderData");
        } catch (NoSuchMethodException | LinkageError mismatch) {
            SwingingLanterns.LOGGER.warn(
                "Aurora's Lanterns chandeliers stay static: Fabric API's renderer is not "
                + "the expected shape ({})", mismatch.toString());
            return;
        }
        // Reached only when the flag, the mod and all three method lookups pass.
        AuroraChandelierDraw.register(new FrapiGeometry(), "Fabric API's renderer");
    }

    private static Method meshSubmit(Class<?> owner) throws NoSuchMethodException {
        // The exact parameter list must match, or the lookup throws NoSuchMethodException.
        return owner.getMethod("submitBlockModel", PoseStack.class, Function.class,
            boolean.class, List.class, Mesh.class, int[].class, int.class, int.class, int.class);
    }

    // item-sheet render type for a chunk layer
    private static RenderType itemSheet(ChunkSectionLayer layer) {
        // Only the translucent layer gets the translucent sheet; every other layer falls back to
        // cutout.
        return layer == ChunkSectionLayer.TRANSLUCENT
            ? Sheets.translucentBlockItemSheet()
            : Sheets.cutoutBlockItemSheet();
    }

    /** Captures the chandelier by emitting its quads into a mesh, cached per (model, state, seed, candle set). */
    private static final class FrapiGeometry implements ChandelierGeometry {

        private static final int MAX_MESHES = 256;

        /**
         * The third constructor argument makes the map access-ordered, so get moves an entry to
         * the end. After the 257th put, removeEldestEntry drops the least recently used entry,
         * bringing the size back to 256.
         */
        private final Map<MeshKey, Mesh> meshes = new LinkedHashMap<>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<MeshKey, Mesh> eldest) {
                return size() > MAX_MESHES;
            }
        };

        @Override public Object captureRenderData(BlockEntity blockEntity) {
            // Block entities that do not supply render data give null, which submit treats as an
            // empty candle list.
            return blockEntity instanceof RenderDataBlockEntity renderData ? renderData.getRenderData() : null;
        }

        @Override public boolean submit(BlockStateModel model, MovingBlockRenderState moving, Object renderData,
                                        int light, PoseStack matrices, SubmitNodeCollector commands) {
            BlockState state = moving.blockState;
            BlockPos pos = moving.blockPos;
            // Returns false so the caller knows nothing was drawn when the state, position or
            // model is missing.
            if (model == null || state == null || pos == null) return false;
            // Fails loudly, because the inherited default would discard the mesh without drawing
            // it.
            if (!DRAWS_MESHES.get(commands.getClass())) {
                throw new IllegalStateException(commands.getClass().getName()
                    + " inherits Fabric API's mesh submit, which drops the mesh");
            }

            // The candle render data changes the emitted quads, so it is part of the cache key.
            long seed = state.getSeed(moving.randomSeedPos != null ? moving.randomSeedPos : pos);
            // Cloning keeps the cached key stable if the caller later changes its array, and
            // Arrays.asList compares by element. Any render data that is not an array shares the
            // empty key.
            List<Object> candles = renderData instanceof Object[] slots ? Arrays.asList(slots.clone()) : List.of();
            MeshKey key = new MeshKey(model, state, seed, candles);
            Mesh mesh = meshes.get(key);
            if (mesh == null) {
                // The cull predicate always answers false, so no face is culled while the quads
                // are emitted.
                MutableMesh mutable = Renderer.get().mutableMesh();
                ((FabricBlockStateModel) model).emitQuads(mutable.emitter(),
                    new CandleRenderView(moving, renderData), pos, state,
                    RandomSource.create(seed), direction -> false);
                // An immutable copy is cached, so cached meshes do not share the builder's buffer.
                mesh = mutable.immutableCopy();
                meshes.put(key, mesh);
            }
            // An empty mesh is also cached, so every later submit for that key throws again.
            if (mesh.size() == 0) {
                throw new IllegalStateException("the chandelier model emitted no quads");
            }
            ((FabricOrderedSubmitNodeCollector) commands).submitBlockModel(matrices,
                AuroraChandelierCompat::itemSheet, model.hasMaterialFlag(1), List.of(),
                mesh, ClientLanternRenderHelper.blockTints(state, moving, pos), light, OverlayTexture.NO_OVERLAY, 0);
            // Reached only after the mesh was handed to the ordered collector.
            return true;
        }

        @Override public void clearCaches() {
            meshes.clear();
        }
    }

    /**
     * Record equality covers model, state, seed and candle contents, so any change to one of them
     * builds a new mesh.
     */
    private record MeshKey(BlockStateModel model, BlockState state, long seed, List<Object> candles) {}

    /** A captured view that returns the chandelier's render data at its own position. */
    private static final class CandleRenderView extends MovingBlockRenderState
            implements ClientLanternRenderHelper.FullSizeMovingBlockRenderState {

        private final Object renderData;

        /**
         * Copies the position, seed position, biome and lighting fields so the emitted quads see
         * the same context as the source state.
         */
        private CandleRenderView(MovingBlockRenderState source, Object renderData) {
            this.blockState = source.blockState;
            this.blockPos = source.blockPos;
            this.randomSeedPos = source.randomSeedPos;
            this.biome = source.biome;
            this.cardinalLighting = source.cardinalLighting;
            this.lightEngine = source.lightEngine;
            this.renderData = renderData;
        }

        public Object getBlockEntityRenderData(BlockPos pos) {
            // Lookups at any other position return null, so only the chandelier itself receives
            // the candle data.
            return pos != null && pos.equals(this.blockPos) ? renderData : null;
        }
    }
}
