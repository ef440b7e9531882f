package dev.ixdevan.swinginglanterns.client.compat.macaws;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.client.util.ClientWallLanterns;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.util.MacawsLightsBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Splits a baked Macaw's wall lantern model into its bracket and its lantern: quads whose sprite
 * {@link MacawsLightsBlocks#isLanternFace} accepts form the lantern, everything else the bracket.
 */
public final class MacawWallLanternDraw {

    /**
     * A resolved split of a model. {@link #bracket()} and {@link #lantern()} are either both set or both
     * {@code null}; {@link #source()} is the model the entry was computed from, so a swapped model invalidates it.
     */
    public record Info(LanternBodyProfile body, BlockStateModel bracket, BlockStateModel lantern,
                       BlockStateModel whole, Object source) {

        /** {@code true} when the model was split into a bracket and a lantern. */
        public boolean split() {
            return bracket != null && lantern != null;
        }
    }

    private static final Direction[] SIDES = Direction.values();

    /**
     * Keyed by state, but each entry is also checked against the model it was split from.
     */
    private static final Map<BlockState, Info> INFO = new ConcurrentHashMap<>();

    private MacawWallLanternDraw() {
    }

    /**
     * @return the split for this block entity's current state while it is swung, or {@code null} when it is not.
     */
    public static Info info(BlockEntity blockEntity) {
        if (!ClientWallLanterns.isSwung(blockEntity)) {
            return null;
        }

        BlockState state = blockEntity.getBlockState();
        BlockStateModel source = ClientLanternRenderHelper.unwrapMicroscopic(
                Minecraft.getInstance().getBlockRenderer().getBlockModel(state));

        Info info = INFO.get(state);
        // Identity comparison: when the block renderer hands out a different model object for the
        // state, the cached split is redone.
        if (info == null || info.source() != source) {
            info = compute(state, source);
            INFO.put(state, info);
        }
        return info;
    }

    /**
     * Drops the cached splits.
     */
    public static void clearCaches() {
        INFO.clear();
    }

    private static Info compute(BlockState state, BlockStateModel source) {
        // States without a horizontal facing are treated as facing north.
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        // The body counts as solid whenever the state has any collision shape.
        boolean solid = !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        LanternBodyProfile body = LanternBodyProfile.wallHookHung(MacawsLightsBlocks.hookX(facing.getStepX()),
                0.8125, MacawsLightsBlocks.hookZ(facing.getStepZ()), 0.0,
                0.5625, solid);

        BlockStateModel whole = ClientLanternRenderHelper.unwrapMicroscopic(source);
        // If unwrapping leaves no model, the entry has no bracket, no lantern and no whole model.
        if (whole == null) {
            return new Info(body, null, null, null, source);
        }

        // Each quad's sprite id is judged together with the model's particle id.
        String particle = id(whole.particleIcon());
        List<BlockModelPart> bracketParts = new ArrayList<>();
        List<BlockModelPart> lanternParts = new ArrayList<>();
        int bracketQuads = 0;
        int lanternQuads = 0;
        // fixed seed so the collected parts are the same on every computation
        for (BlockModelPart part : whole.collectParts(RandomSource.create(42L))) {
            // Every source part yields one bracket part and one lantern part, so each keeps its
            // own ambient-occlusion flag and particle sprite.
            List<List<BakedQuad>> bracketFaces = emptyFaces();
            List<List<BakedQuad>> lanternFaces = emptyFaces();
            // the last index holds the unculled (null side) quads
            for (int i = 0; i <= SIDES.length; i++) {
                Direction side = i < SIDES.length ? SIDES[i] : null;
                for (BakedQuad quad : part.getQuads(side)) {
                    if (MacawsLightsBlocks.isLanternFace(id(quad.sprite()), particle)) {
                        lanternFaces.get(i).add(quad);
                        lanternQuads++;
                    } else {
                        bracketFaces.get(i).add(quad);
                        bracketQuads++;
                    }
                }
            }
            bracketParts.add(new Part(bracketFaces, part.useAmbientOcclusion(), part.particleIcon()));
            lanternParts.add(new Part(lanternFaces, part.useAmbientOcclusion(), part.particleIcon()));
        }

        // A split with nothing on one side would draw an empty model, so the whole model is used
        // instead.
        if (bracketQuads == 0 || lanternQuads == 0) {
            // one side of the split is empty, so the model is drawn whole
            return new Info(body, null, null, whole, source);
        }
        return new Info(body, new Parts(bracketParts, whole.particleIcon()),
                new Parts(lanternParts, whole.particleIcon()), whole, source);
    }

    private static List<List<BakedQuad>> emptyFaces() {
        // Seven slots: one per direction in ordinal order, then the unculled quads at index
        // SIDES.length.
        List<List<BakedQuad>> faces = new ArrayList<>(SIDES.length + 1);
        for (int i = 0; i <= SIDES.length; i++) {
            faces.add(new ArrayList<>());
        }
        return faces;
    }

    private static String id(TextureAtlasSprite sprite) {
        // A missing sprite gives a null id rather than throwing.
        return sprite == null ? null : sprite.contents().name().toString();
    }

    /**
     * A model part holding one side of the split, its quads stored per face.
     */
    private record Part(List<List<BakedQuad>> faces, boolean useAmbientOcclusion, TextureAtlasSprite particleSprite)
            implements BlockModelPart {

        @Override
        public List<BakedQuad> getQuads(Direction side) {
            // Matches the layout in emptyFaces, where null maps to the last slot.
            return faces.get(side == null ? SIDES.length : side.ordinal());
        }

        @Override
        public TextureAtlasSprite particleIcon() {
            return particleSprite;
        }
    }

    /**
     * A model over a fixed list of parts.
     */
    private record Parts(List<BlockModelPart> parts, TextureAtlasSprite particleSprite) implements BlockStateModel {

        @Override
        public void collectParts(RandomSource random, List<BlockModelPart> out) {
            // The random source is ignored, because the parts were fixed when the model was split
            // with a constant seed.
            out.addAll(parts);
        }

        @Override
        public TextureAtlasSprite particleIcon() {
            return particleSprite;
        }
    }
}
