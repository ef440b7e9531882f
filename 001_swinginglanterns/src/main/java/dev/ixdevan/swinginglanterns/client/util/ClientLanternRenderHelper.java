/*
 * Shrinks static hanging lanterns to a near-invisible speck and draws full-size block models for
 * lanterns and related blocks while they are animated. Microscopic wrappers scale each quad's
 * corner positions toward the block center. The submit methods unwrap those wrappers so the
 * geometry stays full size. They collect model parts with a seed derived from a position, pick a
 * translucent or cutout sheet, resolve tints and pass everything to a SubmitNodeCollector.
 * ModelPartsCache keeps collected parts per call-site slot for reuse across frames, and the
 * caching overloads fall back to the plain paths when no cache is given.
 */
package dev.ixdevan.swinginglanterns.client.util;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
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

public final class ClientLanternRenderHelper {
    /**
     * The scale pivots on the block center, so a corner at 0 maps to 0.5 + (0 - 0.5) * 0.0001 =
     * 0.49995 and a whole block collapses to a speck 0.0001 wide.
     */
    public static final float STATIC_LANTERN_MICRO_SCALE = 0.0001F;
    private static final float MODEL_CENTER = 0.5F;
    /** Refresh period (ticks) for cached model parts; 40 ticks = 2 seconds. */
    private static final long PARTS_REFRESH_TICKS = 40;
    /**
     * A shared empty array that marks a state with no tint sources, so cached slots can skip
     * calling blockTints on every submission.
     */
    private static final int[] NO_TINTS = new int[0];

    private ClientLanternRenderHelper() {
    }

    public static boolean shouldRenderStaticLanternMicroscopically(final BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }

    /**
     * A full-size moving render state is exempt, so a lantern drawn through such a state keeps its
     * normal size; any other view falls through to the state check alone.
     */
    public static boolean shouldRenderStaticLanternMicroscopically(final Object view, final BlockState state) {
        if (view instanceof MovingBlockRenderState && isFullSizeMovingBlockRenderState(view))
            return false;
        return shouldRenderStaticLanternMicroscopically(state);
    }

    /**
     * Marker interface: a MovingBlockRenderState implementing it is treated as drawing at full
     * size. Both the lantern check here and ClientLanternChainHelper's chain checks test for it.
     */
    public interface FullSizeMovingBlockRenderState {
    }

    public static boolean isFullSizeMovingBlockRenderState(final Object view) {
        return view instanceof FullSizeMovingBlockRenderState;
    }

    public static boolean shouldRenderStaticLanternMicroscopically(
            final BlockAndTintGetter view,
            final BlockPos pos,
            final BlockState state
    ) {
        // A null view or position means no shrinking, even for a supported lantern.
        return view != null && pos != null && shouldRenderStaticLanternMicroscopically(view, state);
    }

    /**
     * Pushes a pose that the caller must pop. Translating to the center, scaling and translating
     * back makes the scale pivot on (0.5, 0.5, 0.5) rather than the block's corner.
     */
    public static void pushStaticLanternMicroScale(final PoseStack matrices) {
        matrices.pushPose();
        matrices.translate(MODEL_CENTER, MODEL_CENTER, MODEL_CENTER);
        matrices.scale(STATIC_LANTERN_MICRO_SCALE, STATIC_LANTERN_MICRO_SCALE, STATIC_LANTERN_MICRO_SCALE);
        matrices.translate(-MODEL_CENTER, -MODEL_CENTER, -MODEL_CENTER);
    }

    /**
     * Null passes through, and an already wrapped model is returned unchanged, so wrapping never
     * nests.
     */
    public static BlockStateModel wrapMicroscopic(final BlockStateModel model) {
        if (model == null || model instanceof MicroscopicBlockStateModel)
            return model;
        return new MicroscopicBlockStateModel(model);
    }

    /**
     * Peels off any number of microscopic layers, so callers always get the model with its real
     * geometry.
     */
    public static BlockStateModel unwrapMicroscopic(BlockStateModel model) {
        while (model instanceof MicroscopicBlockStateModel microscopic) model = microscopic.delegate;
        return model;
    }

    public static void submitFullSizeModel(
            MovingBlockRenderState moving,
            int light,
            PoseStack matrices,
            SubmitNodeCollector commands
    ) {
        if (moving == null || moving.blockState == null || moving.blockPos == null)
            return;
        final Minecraft client = Minecraft.getInstance();
        if (client == null)
            return;
        final BlockState state = moving.blockState;
        // The model set may hand back a microscopic wrapper, so it is unwrapped here to draw at
        // full size.
        BlockStateModel model = unwrapMicroscopic(client.getModelManager().getBlockStateModelSet().get(state));
        if (model == null)
            return;
        // A set randomSeedPos takes priority over blockPos. The same state and seed position
        // always yield the same random variant parts.
        final BlockPos seedPos = moving.randomSeedPos != null ? moving.randomSeedPos : moving.blockPos;
        final List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(state.getSeed(seedPos)), parts);
        if (parts.isEmpty())
            return;
        // A model with material flag 1 goes to the translucent block-item sheet; any other model
        // goes to the cutout sheet.
        final RenderType renderType = model.hasMaterialFlag(1) ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet();
        // Tints are resolved with the moving render state itself as the tint view.
        commands.submitBlockModel(
                matrices,
                renderType,
                parts,
                blockTints(state, moving, moving.blockPos),
                light,
                OverlayTexture.NO_OVERLAY,
                0
        );
    }

    public static void submitBlockModel(
            BlockState state,
            BlockPos seedPos,
            int light,
            PoseStack matrices,
            SubmitNodeCollector commands
    ) {
        final Minecraft client = Minecraft.getInstance();
        // A loaded level is required, because tints are resolved against client.level at the seed
        // position.
        if (state == null || seedPos == null || client == null || client.level == null)
            return;
        BlockStateModel model = unwrapMicroscopic(client.getModelManager().getBlockStateModelSet().get(state));
        if (model == null)
            return;
        final List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(state.getSeed(seedPos)), parts);
        if (parts.isEmpty())
            return;
        final RenderType renderType = model.hasMaterialFlag(1) ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet();
        commands.submitBlockModel(
                matrices,
                renderType,
                parts,
                blockTints(state, client.level, seedPos),
                light,
                OverlayTexture.NO_OVERLAY,
                0
        );
    }

    /** Cache of collected model parts, indexed by call-site slot. Entries are
     * dropped when the model set changes and re-collected once they are older than
     * PARTS_REFRESH_TICKS or their state or seed position differs. */
    public static final class ModelPartsCache {
        /** The scene's full-size static lantern. */
        public static final int FULL_SIZE_LANTERN = 0;
        /** The swinging body of the block-model body mode. */
        public static final int BODY_MODEL = 1;
        /** The wall plate. */
        public static final int FRAME = 2;
        /**
         * Slots 0 to 2 have fixed roles, and chain link n lives at slot FIRST_LINK + n.
         */
        private static final int FIRST_LINK = 3;

        private static final class Slot {
            private BlockState state;
            private long seedPos;
            /** Game time at which the parts were collected. */
            private long preparedTick;
            private ArrayList<BlockStateModelPart> parts;
            private int partCount;
            private RenderType renderType;
            /** Empty when the state has no tint sources; null when tints must be
             * resolved per submission. */
            private int[] tints;
        }

        /**
         * Starts with room for the fixed slots only and grows on demand inside resolve.
         */
        private Slot[] slots = new Slot[FIRST_LINK];
        /** The model set the slots were collected against. */
        private BlockStateModelSet modelSet;

        /**
         * Maps a zero-based link index past the fixed slots: link(0) is 3 and link(2) is 5.
         */
        public static int link(final int index) {
            return FIRST_LINK + index;
        }

        private void keepFor(final BlockStateModelSet current) {
            // Compared by identity. When the model set object changes, every slot is cleared,
            // because its parts came from the old set; the array keeps its length.
            if (modelSet != current) {
                Arrays.fill(slots, null);
                modelSet = current;
            }
        }

        /** Collects (or reuses) the parts of one model at the given slot; null when
         * the state has no model or the model has no parts. */
        private Slot resolve(
                final int index,
                final BlockState state,
                final BlockPos seedPos,
                final BlockStateModelSet current,
                final long gameTime
        ) {
            // Must run before any slot is read, so that parts from a replaced model set are never
            // returned.
            keepFor(current);
            if (index >= slots.length)
                slots = Arrays.copyOf(slots, Math.max(index + 1, slots.length * 2));
            final Slot slot = slots[index];
            final long seed = seedPos.asLong();
            // Reuse needs the same state instance, the same packed seed position and an unchanged
            // list size. The age must also fall in [0, 40) ticks. Parts collected at tick 100 are
            // reused up to tick 139 and re-collected at tick 140, or whenever game time goes
            // backwards.
            if (slot != null && slot.state == state && slot.seedPos == seed
                    && slot.parts.size() == slot.partCount
                    && gameTime >= slot.preparedTick && gameTime - slot.preparedTick < PARTS_REFRESH_TICKS)
                return slot;

            // Cleared before re-collecting, so a null return below leaves no stale slot behind.
            slots[index] = null;
            final BlockStateModel model = unwrapMicroscopic(current.get(state));
            if (model == null)
                return null;
            final ArrayList<BlockStateModelPart> parts = new ArrayList<>();
            model.collectParts(RandomSource.create(state.getSeed(seedPos)), parts);
            if (parts.isEmpty())
                return null;
            // The existing Slot object is reused when there is one, and every field is overwritten
            // below.
            final Slot fresh = slot != null ? slot : new Slot();
            fresh.parts = parts;
            fresh.partCount = parts.size();
            fresh.renderType = model.hasMaterialFlag(1) ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet();
            // Null when the state has tint sources, so each submission computes tints for its own
            // view and position; otherwise the empty array is stored once.
            fresh.tints = !Minecraft.getInstance().getBlockColors().getTintSources(state).isEmpty() ? null : NO_TINTS;
            fresh.state = state;
            fresh.seedPos = seed;
            fresh.preparedTick = gameTime;
            slots[index] = fresh;
            return fresh;
        }
    }

    /** Submits a full-size lantern model reusing cached parts. Falls back to the
     * plain path when no cache is given. */
    public static void submitFullSizeModel(
            MovingBlockRenderState moving,
            int light,
            PoseStack matrices,
            SubmitNodeCollector commands,
            final ModelPartsCache cache,
            final int slot,
            final long gameTime
    ) {
        // With no cache, this behaves exactly like the four-argument overload.
        if (cache == null) {
            submitFullSizeModel(moving, light, matrices, commands);
            return;
        }
        if (moving == null || moving.blockState == null || moving.blockPos == null)
            return;
        final Minecraft client = Minecraft.getInstance();
        if (client == null)
            return;
        final BlockState state = moving.blockState;
        final BlockPos seedPos = moving.randomSeedPos != null ? moving.randomSeedPos : moving.blockPos;
        // The slot index picks which cached entry is used. The caller must keep one index per
        // distinct model use, or entries will keep evicting each other.
        final ModelPartsCache.Slot parts = cache.resolve(
                slot, state, seedPos, client.getModelManager().getBlockStateModelSet(), gameTime);
        if (parts == null)
            return;
        // Tints are computed per call only when the slot marked them as position dependent.
        final int[] tints = parts.tints != null ? parts.tints : blockTints(state, moving, moving.blockPos);
        commands.submitBlockModel(
                matrices, parts.renderType, parts.parts, tints,
                light, OverlayTexture.NO_OVERLAY, 0);
    }

    /** World-state variant of {@link #submitBlockModel}, submitting through the
     * shared model-parts cache. */
    public static void submitBlockModel(
            final BlockState state,
            final BlockPos seedPos,
            final int light,
            final PoseStack matrices,
            final SubmitNodeCollector commands,
            final ModelPartsCache cache,
            final int slot,
            final long gameTime
    ) {
        // With no cache, this behaves exactly like the five-argument overload.
        if (cache == null) {
            submitBlockModel(state, seedPos, light, matrices, commands);
            return;
        }
        final Minecraft client = Minecraft.getInstance();
        if (state == null || seedPos == null || client == null || client.level == null)
            return;
        final ModelPartsCache.Slot parts = cache.resolve(
                slot, state, seedPos, client.getModelManager().getBlockStateModelSet(), gameTime);
        if (parts == null)
            return;
        final int[] tints = parts.tints != null ? parts.tints : blockTints(state, client.level, seedPos);
        commands.submitBlockModel(
                matrices, parts.renderType, parts.parts, tints,
                light, OverlayTexture.NO_OVERLAY, 0);
    }

    /**
     * Returns one color per tint source, in source order. A null source yields -1 at its index,
     * and a state with no sources yields an empty array.
     */
    public static int[] blockTints(
            final BlockState state,
            final BlockAndTintGetter view,
            final BlockPos pos
    ) {
        final List<BlockTintSource> sources =
                Minecraft.getInstance().getBlockColors().getTintSources(state);
        final int[] tints = new int[sources.size()];
        for (int index = 0; index < tints.length; index++) {
            final BlockTintSource source = sources.get(index);
            tints[index] = source == null ? -1 : source.colorInWorld(state, view, pos);
        }
        return tints;
    }

    /** Replaces every part not yet wrapped with one whose quads are scaled down
     * microscopically. */
    public static void wrapPartsMicroscopically(final List<BlockStateModelPart> parts) {
        // Works in place and skips parts already wrapped, so calling it twice on the same list
        // adds no second layer.
        for (int i = 0; i < parts.size(); i++) {
            final BlockStateModelPart part = parts.get(i);
            if (!(part instanceof MicroscopicBlockStateModelPart))
                parts.set(i, new MicroscopicBlockStateModelPart(part));
        }
    }

    private static float scaleCoordinate(final float value) {
        // Moves a coordinate toward the center by the scale factor: 1.0 becomes 0.5 + 0.5 * 0.0001
        // = 0.50005.
        return MODEL_CENTER + (value - MODEL_CENTER) * STATIC_LANTERN_MICRO_SCALE;
    }

    public static float scaleStaticLanternCoordinate(final float value) {
        return scaleCoordinate(value);
    }

    private static Vector3fc scalePosition(final Vector3fc position) {
        return new Vector3f(
                scaleCoordinate(position.x()),
                scaleCoordinate(position.y()),
                scaleCoordinate(position.z())
        );
    }

    private static BakedQuad scaleQuad(final BakedQuad quad) {
        // Only the four corner positions change. UVs, face direction and material info are copied,
        // so texturing and culling direction stay as in the source quad.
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
                quad.materialInfo()
        );
    }

    public static BakedQuad scaleQuadMicroscopically(final BakedQuad quad) {
        return quad == null ? null : scaleQuad(quad);
    }

    /**
     * Delegates everything to the wrapped model except part collection, where each newly added
     * part is replaced by a scaling wrapper.
     */
    private static final class MicroscopicBlockStateModel implements BlockStateModel {
        private final BlockStateModel delegate;

        private MicroscopicBlockStateModel(final BlockStateModel delegate) {
            this.delegate = delegate;
        }

        @Override
        public void collectParts(final RandomSource random, final List<BlockStateModelPart> parts) {
            // Records the list size first, so parts already in the list from earlier collection
            // stay untouched.
            final int start = parts.size();
            this.delegate.collectParts(random, parts);
            wrapAddedParts(parts, start);
        }

        public void collectParts(
                final BlockAndTintGetter view,
                final BlockPos pos,
                final BlockState state,
                final RandomSource random,
                final List<BlockStateModelPart> parts
        ) {
            // Same start-index rule as the plain overload. This overload carries no @Override and
            // serves context-aware collection through NeoForgeBlockStateModelCompat.
            final int start = parts.size();
            // Forward to the delegate's context-aware collectParts when available,
            // otherwise fall back to the plain one.
            if (!NeoForgeBlockStateModelCompat.collectParts(this.delegate, view, pos, state, random, parts))
                this.delegate.collectParts(random, parts);
            wrapAddedParts(parts, start);
        }

        private static void wrapAddedParts(final List<BlockStateModelPart> parts, final int start) {
            // The instanceof check keeps a part that is already microscopic from being wrapped a
            // second time.
            for (int i = start; i < parts.size(); i++) {
                final BlockStateModelPart part = parts.get(i);
                if (!(part instanceof MicroscopicBlockStateModelPart))
                    parts.set(i, new MicroscopicBlockStateModelPart(part));
            }
        }

        @Override
        public Material.Baked particleMaterial() {
            return this.delegate.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return this.delegate.materialFlags();
        }
    }

    private static final class MicroscopicBlockStateModelPart implements BlockStateModelPart {
        private final BlockStateModelPart delegate;
        /**
         * Scaled quad lists are built lazily once per direction and then reused for the life of
         * this part.
         */
        private final Map<Direction, List<BakedQuad>> directionalCache = new EnumMap<>(Direction.class);
        private List<BakedQuad> unculledCache;

        private MicroscopicBlockStateModelPart(final BlockStateModelPart delegate) {
            this.delegate = delegate;
        }

        @Override
        public List<BakedQuad> getQuads(final Direction direction) {
            // A null direction asks for unculled quads. These are cached in their own field
            // because the EnumMap cannot hold a null key.
            if (direction == null) {
                if (this.unculledCache == null)
                    this.unculledCache = scaleQuads(this.delegate.getQuads(null));
                return this.unculledCache;
            }
            return this.directionalCache.computeIfAbsent(direction, key -> scaleQuads(this.delegate.getQuads(key)));
        }

        @Override
        public boolean useAmbientOcclusion() {
            return this.delegate.useAmbientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return this.delegate.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return this.delegate.materialFlags();
        }

        private static List<BakedQuad> scaleQuads(final List<BakedQuad> quads) {
            // An empty list is returned as is, with no new allocation.
            if (quads.isEmpty())
                return quads;
            final List<BakedQuad> scaled = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads)
                scaled.add(scaleQuad(quad));
            return scaled;
        }
    }
}
