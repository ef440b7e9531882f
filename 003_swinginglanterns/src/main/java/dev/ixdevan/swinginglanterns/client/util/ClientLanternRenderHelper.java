package dev.ixdevan.swinginglanterns.client.util;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Client-only render helpers for microscopic block-model scaling and static lantern render policy.
 */
public final class ClientLanternRenderHelper {
    /** Microscopic vertex scale used for statically placed hanging lanterns. */
    public static final float STATIC_LANTERN_MICRO_SCALE = 0.0001F;
    /**
     * Center of the unit block-model space; the micro scale shrinks vertices toward this point.
     */
    private static final float MODEL_CENTER = 0.5F;

    private ClientLanternRenderHelper() {
    }

    /**
     * Returns whether a static world cell containing a supported hanging lantern should render the
     * baked block model microscopically.
     */
    public static boolean shouldRenderStaticLanternMicroscopically(BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }

    /** View-aware overload; full-size moving render states are never scaled. */
    public static boolean shouldRenderStaticLanternMicroscopically(Object view, BlockState state) {
        // The full-size marker overrides the block check, so a marked moving state always renders
        // at normal size.
        if (view instanceof MovingBlockRenderState && isFullSizeMovingBlockRenderState(view)) return false;
        return shouldRenderStaticLanternMicroscopically(state);
    }

    /** Detects moving render states marked as full-size. */
    public static boolean isFullSizeMovingBlockRenderState(Object view) {
        return view instanceof FullSizeMovingBlockRenderState;
    }

    public static boolean shouldRenderStaticLanternMicroscopically(
            BlockAndTintGetter view, BlockPos pos, BlockState state) {
        // A null view or position never triggers micro scaling.
        return view != null
                && pos != null
                && shouldRenderStaticLanternMicroscopically(view, state);
    }

    /**
     * Pushes a pose that the caller must pop. Translate, scale, translate scales about the block
     * center: a vertex at 1.0 ends at 0.5 + 0.5 * 0.0001 = 0.50005.
     */
    public static void pushStaticLanternMicroScale(PoseStack matrices) {
        matrices.pushPose();
        matrices.translate(MODEL_CENTER, MODEL_CENTER, MODEL_CENTER);
        matrices.scale(STATIC_LANTERN_MICRO_SCALE, STATIC_LANTERN_MICRO_SCALE, STATIC_LANTERN_MICRO_SCALE);
        matrices.translate(-MODEL_CENTER, -MODEL_CENTER, -MODEL_CENTER);
    }

    /** Wraps a model so its parts are scaled microscopically; already wrapped models are returned as is. */
    public static BlockStateModel wrapMicroscopic(BlockStateModel model) {
        // Returning an existing wrapper as is keeps the scale from compounding to 1e-8.
        if (model == null || model instanceof MicroscopicBlockStateModel) return model;
        return new MicroscopicBlockStateModel(model);
    }

    /** Strips any microscopic wrappers and returns the underlying model. */
    public static BlockStateModel unwrapMicroscopic(BlockStateModel model) {
        while (model instanceof MicroscopicBlockStateModel microscopic) model = microscopic.delegate;
        return model;
    }

    /**
     * Submits the full-size lantern model through the normal block-model path. A missing model or
     * position produces nothing.
     */
    public static void submitFullSizeModel(
            MovingBlockRenderState moving, int light,
            PoseStack matrices, SubmitNodeCollector commands) {
        // A missing state or position submits nothing.
        if (moving == null || moving.blockState == null || moving.blockPos == null) return;

        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        BlockState state = moving.blockState;
        // The cached model may carry the microscopic wrapper; render the unscaled delegate.
        BlockStateModel model = unwrapMicroscopic(
                client.getModelManager().getBlockStateModelSet().get(state));
        if (model == null) return;

        // Seeds from randomSeedPos when it is set, so the chosen parts stay stable for a given
        // position.
        BlockPos seedPos = moving.randomSeedPos != null ? moving.randomSeedPos : moving.blockPos;
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(state.getSeed(seedPos)), parts);
        // An empty part list submits nothing.
        if (parts.isEmpty()) return;

        // Material flag 1 selects the translucent sheet.
        RenderType renderType = model.hasMaterialFlag(1)
                ? Sheets.translucentBlockItemSheet()
                : Sheets.cutoutBlockItemSheet();
        // Submits with overlay NO_OVERLAY and the tints evaluated at the moving state's own
        // position.
        commands.submitBlockModel(
                matrices,
                renderType,
                parts,
                blockTints(state, moving, moving.blockPos),
                light,
                OverlayTexture.NO_OVERLAY,
                0);
    }

    /**
     * Evaluates the block's {@link BlockTintSource}s at the given position; missing sources yield -1.
     */
    public static int[] blockTints(BlockState state, BlockAndTintGetter view, BlockPos pos) {
        List<BlockTintSource> sources = Minecraft.getInstance().getBlockColors().getTintSources(state);
        // One entry per tint source, in source order; a null source becomes -1.
        int[] tints = new int[sources.size()];
        for (int index = 0; index < tints.length; index++) {
            BlockTintSource source = sources.get(index);
            tints[index] = source == null ? -1 : source.colorInWorld(state, view, pos);
        }
        return tints;
    }

    /**
     * Replaces every part in the list with a microscopically scaled wrapper.
     */
    public static void wrapPartsMicroscopically(List<BlockStateModelPart> parts) {
        for (int i = 0; i < parts.size(); i++) {
            BlockStateModelPart part = parts.get(i);
            // Parts that are already wrapped are left alone, so calling this twice does not scale
            // twice.
            if (!(part instanceof MicroscopicBlockStateModelPart)) {
                parts.set(i, new MicroscopicBlockStateModelPart(part));
            }
        }
    }

    /**
     * Maps value v to 0.5 + (v - 0.5) * 0.0001. For example, 0.0 becomes 0.49995 and 1.0 becomes
     * 0.50005.
     */
    private static float scaleCoordinate(float value) {
        return MODEL_CENTER + (value - MODEL_CENTER) * STATIC_LANTERN_MICRO_SCALE;
    }

    public static float scaleStaticLanternCoordinate(float value) {
        return scaleCoordinate(value);
    }

    private static Vector3fc scalePosition(Vector3fc source) {
        return new Vector3f(
                scaleCoordinate(source.x()),
                scaleCoordinate(source.y()),
                scaleCoordinate(source.z()));
    }

    /**
     * Returns a copy of {@code quad}, scaled toward the model center.
     */
    private static BakedQuad scaleQuad(BakedQuad quad) {
        // Only the four positions change. UVs, face direction and material info are copied as they
        // are, so texturing and face culling stay the same.
        return new BakedQuad(
                scalePosition(quad.position0()),
                scalePosition(quad.position1()),
                scalePosition(quad.position2()),
                scalePosition(quad.position3()),
                quad.packedUV0(),
                quad.packedUV1(),
                quad.packedUV2(),
                quad.packedUV3(),
                quad.direction(),
                quad.materialInfo());
    }

    public static BakedQuad scaleQuadMicroscopically(BakedQuad quad) {
        return quad == null ? null : scaleQuad(quad);
    }

    /** Marker for moving render states that must be rendered at full size. */
    public interface FullSizeMovingBlockRenderState {}

    /**
     * Scales at the quad level by wrapping each collected part. It does not change the pose.
     */
    private static final class MicroscopicBlockStateModel implements BlockStateModel {
        private final BlockStateModel delegate;

        private MicroscopicBlockStateModel(BlockStateModel delegate) {
            this.delegate = delegate;
        }

        /** View-free variant for callers without a world position. */
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
            // Only the parts appended by the delegate get wrapped. Parts already in the list
            // belong to the caller and are left as they are.
            int start = parts.size();
            delegate.collectParts(random, parts);
            wrapAddedParts(parts, start);
        }

        /**
         * View-aware variant: collects through the loader compat hook when available, otherwise
         * falls back to the view-free path, then wraps only the appended parts.
         */
        public void collectParts(
                BlockAndTintGetter view, BlockPos pos, BlockState state, RandomSource random,
                List<BlockStateModelPart> parts) {
            int start = parts.size();
            // A false return means the compat hook did not collect, so the plain path runs
            // instead.
            if (!NeoForgeBlockStateModelCompat.collectParts(delegate, view, pos, state, random, parts)) {
                delegate.collectParts(random, parts);
            }
            wrapAddedParts(parts, start);
        }

        private static void wrapAddedParts(List<BlockStateModelPart> parts, int start) {
            for (int i = start; i < parts.size(); i++) {
                BlockStateModelPart part = parts.get(i);
                if (!(part instanceof MicroscopicBlockStateModelPart)) {
                    parts.set(i, new MicroscopicBlockStateModelPart(part));
                }
            }
        }

        @Override
        public Material.Baked particleMaterial() {
            return delegate.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return delegate.materialFlags();
        }

    }

    /**
     * Part wrapper that hands out cached, scaled copies of the delegate's quads.
     */
    private static final class MicroscopicBlockStateModelPart implements BlockStateModelPart {
        private final BlockStateModelPart delegate;
        /**
         * Each direction's scaled quads are built once and then reused. A null direction cannot be
         * an EnumMap key, so unculled quads use their own field.
         */
        private final Map<Direction, List<BakedQuad>> directionalCache = new EnumMap<>(Direction.class);
        private List<BakedQuad> unculledCache;

        private MicroscopicBlockStateModelPart(BlockStateModelPart delegate) {
            this.delegate = delegate;
        }

        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            if (direction == null) return unculledCache == null
                    ? unculledCache = scaleQuads(delegate.getQuads(null))
                    : unculledCache;
            return directionalCache.computeIfAbsent(
                    direction,
                    key -> scaleQuads(delegate.getQuads(key)));
        }

        @Override
        public boolean useAmbientOcclusion() {
            return delegate.useAmbientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return delegate.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return delegate.materialFlags();
        }

        private static List<BakedQuad> scaleQuads(List<BakedQuad> quads) {
            // An empty list is returned as is, without allocating.
            if (quads.isEmpty()) return quads;
            List<BakedQuad> scaled = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) scaled.add(scaleQuad(quad));
            return scaled;
        }
    }

}
