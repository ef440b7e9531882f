package dev.ixdevan.swinginglanterns.client.compat.macaws;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientWallLanterns;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.util.MacawsLightsBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Render data for swung Macaw's wall lanterns: the model is split by sprite into the bracket and
 *  the lantern body where possible, so the two can be drawn separately. */
public final class MacawWallLanternDraw {

    /** Everything needed to render one wall lantern, computed per block state and model. */
    public record Info(
            LanternBodyProfile body,            // how the lantern body hangs from the wall hook
            List<BlockStateModelPart> bracket,  // split only: the quads that are not lantern faces
            List<BlockStateModelPart> lantern,  // split only: the lantern-face quads
            List<BlockStateModelPart> whole,    // every part of the model, unsplit
            boolean translucent,                // whether the model uses the translucent sheet
            Object source) {                    // the model this was computed from

        /** Whether {@link #bracket} and {@link #lantern} hold the parts to render. */
        public boolean split() { return bracket != null && lantern != null; }
    }

    /**
     * Each index here equals that direction's ordinal, which Part.getQuads relies on; index
     * SIDES.length is the slot for unculled quads.
     */
    private static final Direction[] SIDES = Direction.values();

    /** Keyed by block state; an entry is recomputed when the state's model changes. */
    private static final Map<BlockState, Info> INFO = new ConcurrentHashMap<>();

    private MacawWallLanternDraw() {}

    /** The render data for a wall lantern, or {@code null} when it is not swung. */
    public static Info info(BlockEntity block) {
        // States that are not swung never get a cache entry.
        if (!ClientWallLanterns.isSwung(block)) return null;
        BlockState state = block.getBlockState();
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(Minecraft.getInstance().getModelManager()
                .getBlockStateModelSet().get(state));
        Info info = INFO.get(state);
        // Compared by identity, so a reload that yields a new model instance forces a recompute.
        // Get and put are separate steps, so two threads may compute at once; the later put wins.
        if (info == null || info.source() != model) {
            info = compute(state, model);
            INFO.put(state, info);
        }
        return info;
    }

    /**
     * Drops every entry; the next info call for each state computes it afresh.
     */
    public static void clearCaches() {
        INFO.clear();
    }

    /** Submits the given parts of a wall lantern's model. Does nothing without parts or a level. */
    public static void submit(
            Info info,
            List<BlockStateModelPart> parts,
            BlockState state,
            BlockPos pos,
            int lightCoords,
            PoseStack matrices,
            SubmitNodeCollector commands
    ) {
        Minecraft client = Minecraft.getInstance();
        // Block tints are taken from the level, so nothing is submitted without one.
        if (info == null || parts == null || parts.isEmpty() || client == null || client.level == null) {
            return;
        }
        RenderType type = info.translucent() ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet();
        commands.submitBlockModel(
                matrices,
                type,
                parts,
                ClientLanternRenderHelper.blockTints(state, client.level, pos),
                lightCoords,
                OverlayTexture.NO_OVERLAY,
                0
        );
    }

    private static Info compute(BlockState state, BlockStateModel model) {
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        // Uses the state's own shape at the origin of an empty world, so neighbours never affect
        // it.
        boolean collides = !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        LanternBodyProfile body = LanternBodyProfile.wallHookHung(
                MacawsLightsBlocks.hookX(facing.getStepX()),
                MacawsLightsBlocks.HOOK_HEIGHT,
                MacawsLightsBlocks.hookZ(facing.getStepZ()),
                MacawsLightsBlocks.LANTERN_MIN_Y,
                MacawsLightsBlocks.LANTERN_MAX_Y,
                collides
        );

        BlockStateModel unwrapped = ClientLanternRenderHelper.unwrapMicroscopic(model);
        if (unwrapped == null) {
            // No model to draw or split
            return new Info(body, null, null, null, false, model);
        }
        boolean translucent = unwrapped.hasMaterialFlag(1);
        String particle = id(unwrapped.particleMaterial());
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed makes a model with random variants yield the same parts on every compute,
        // so the split stays stable across recomputes.
        unwrapped.collectParts(RandomSource.create(42L), parts);

        List<BlockStateModelPart> bracket = new ArrayList<>();
        List<BlockStateModelPart> lantern = new ArrayList<>();
        int bricks = 0;
        int glass = 0;
        for (BlockStateModelPart part : parts) {
            // Quads are dealt out per face; the last slot holds the unculled quads.
            List<List<BakedQuad>> brickFaces = emptyFaces();
            List<List<BakedQuad>> glassFaces = emptyFaces();
            // Runs SIDES.length + 1 times: once per direction, then with null for the unculled
            // quads.
            for (int i = 0; i <= SIDES.length; i++) {
                Direction side = i < SIDES.length ? SIDES[i] : null;
                for (BakedQuad quad : part.getQuads(side)) {
                    if (MacawsLightsBlocks.isLanternFace(id(quad.materialInfo().sprite()), particle)) {
                        // Split by sprite, not by position
                        glassFaces.get(i).add(quad);
                        glass++;
                    } else {
                        brickFaces.get(i).add(quad);
                        bricks++;
                    }
                }
            }
            // Every source part yields one bracket part and one lantern part, even when one of
            // them is empty, so both lists line up with parts index by index.
            bracket.add(new Part(brickFaces, part));
            lantern.add(new Part(glassFaces, part));
        }
        // Split needs both halves; otherwise only the whole model is kept.
        if (bricks == 0 || glass == 0) {
            // For example, a model whose quads all use lantern sprites ends with glass > 0 and
            // bricks == 0, so only whole is set and split() is false.
            return new Info(body, null, null, List.copyOf(parts), translucent, model);
        }
        return new Info(body, List.copyOf(bracket), List.copyOf(lantern), List.copyOf(parts), translucent, model);
    }

    private static List<List<BakedQuad>> emptyFaces() {
        // One list per direction plus one for the unculled quads, seven in all.
        List<List<BakedQuad>> faces = new ArrayList<>(SIDES.length + 1);
        for (int i = 0; i <= SIDES.length; i++) faces.add(new ArrayList<>());
        return faces;
    }

    private static String id(Material.Baked material) {
        return material == null ? null : id(material.sprite());
    }

    private static String id(TextureAtlasSprite sprite) {
        // The sprite's full name as text, which is compared with the particle sprite's name; null
        // when there is no sprite.
        return sprite == null ? null : sprite.contents().name().toString();
    }

    /** A part holding a subset of another part's quads; everything else delegates to {@code source}. */
    private record Part(List<List<BakedQuad>> faces, BlockStateModelPart source) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(Direction side) {
            // Same slot layout as compute: null maps to the last list, a direction to its ordinal.
            return faces.get(side == null ? SIDES.length : side.ordinal());
        }

        @Override
        public boolean useAmbientOcclusion() {
            // Everything but the quads comes from the source part, so both halves keep its ambient
            // occlusion and material flags.
            return source.useAmbientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return source.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return source.materialFlags();
        }
    }
}
