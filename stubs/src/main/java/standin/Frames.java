// The stand-in game's frames: each block entity in view goes through its registered renderer, and what it submits is kept.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Renders a frame as the level renderer does: extract, then submit, per visible block entity. */
final class Frames {
    /** One game tick lasts this long; the stand-in runs ticks back to back, so its clock skips ahead by it per frame. */
    private static final long TICK_NANOS = 50_000_000L;
    /**
     * The game clock at the last frame, and the real clock when that frame ended. During a frame the
     * clock reads the frame's time; between frames it runs in real time.
     */
    private static long frameNanos = System.nanoTime();
    private static long realAtFrame = frameNanos;
    private static boolean inFrame;
    private static final String SODIUM_LEVEL_SLICE = "net.caffeinemc.mods.sodium.client.world.LevelSlice";
    private static final String SODIUM_BLOCK_RENDERER = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer";
    /** Sodium's block renderer when Sodium is installed, made with the first frame as its chunk builder makes it; else null. */
    private Object sodiumRenderer;
    private boolean sodiumLooked;
    private final Map<BlockPos, List<SubmitNodeStorage.Submission>> last = new LinkedHashMap<>();
    private Vec3 cameraPos = Vec3.ZERO;

    Frames() {
        // The game's clock reads as if each tick had taken its 50 ms.
        Util.timeSource = () -> inFrame ? frameNanos : frameNanos + (System.nanoTime() - realAtFrame);
    }

    void clear() {
        last.clear();
    }

    void render(Game game) {
        // A frame comes a tick after the last one, or later when more real time went by.
        frameNanos = Math.max(frameNanos + TICK_NANOS, Util.timeSource.getAsLong());
        inFrame = true;
        sodiumBlockRenderer();
        try {
            extractAndSubmit();
        } finally {
            inFrame = false;
            realAtFrame = System.nanoTime();
        }
    }

    private void extractAndSubmit() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Camera camera = new Camera();
        camera.setup(mc.player.getEyePosition(), mc.player.getYRot(), mc.player.getXRot(), 256.0F);
        cameraPos = camera.position();
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = cameraPos;
        cameraState.blockPos = BlockPos.containing(cameraPos.x, cameraPos.y, cameraPos.z);
        cameraState.initialized = true;
        BlockEntityRenderDispatcher dispatcher = mc.getBlockEntityRenderDispatcher();
        last.clear();
        LevelRenderState levelState = new LevelRenderState();
        new LevelExtractor(mc).extractVisibleBlockEntities(camera, levelState);
        for (BlockEntityRenderState state : levelState.blockEntityRenderStates) {
            BlockEntityRenderer<?, BlockEntityRenderState> renderer = dispatcher.getRenderer(state);
            SubmitNodeStorage storage = new SubmitNodeStorage();
            PoseStack pose = new PoseStack();
            BlockPos pos = state.blockPos;
            pose.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
            renderer.submit(state, pose, storage, cameraState);
            last.put(pos, new ArrayList<>(storage.submissions()));
        }
    }

    /**
     * Meshes the block at {@code pos} as the chunk compiler does for its section (the section
     * region's state, the render shape, the model set's model, the block tesselator) and prints what
     * went into the terrain mesh.
     */
    void printTerrain(ClientLevel level, BlockPos pos) {
        printTerrain(level, pos, false);
    }

    /** As {@link #printTerrain(ClientLevel, BlockPos)}; with {@code indigo} (Fabric) the block goes through Indigo's renderer, which takes over block meshing there. */
    void printTerrain(ClientLevel level, BlockPos pos, boolean indigo) {
        // Sodium takes over block meshing from Indigo too.
        boolean sodium = sodiumBlockRenderer() != null;
        indigo &= !sodium;
        BlockAndTintGetter region = sectionView(level);
        BlockState state = region.getBlockState(pos);
        BlockState placed = level.getBlockState(pos);
        String where = "terrain at " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                + (region instanceof RenderSectionRegion ? "" : " (" + region.getClass().getSimpleName() + ")")
                + (indigo ? " (Indigo)" : "") + ": " + placed
                + (placed == state ? "" : " (the mesher sees " + state + ")");
        RenderShape shape = state.getRenderShape();
        if (shape != RenderShape.MODEL) {
            Log.line(where + " has render shape " + shape + ", nothing meshed");
            return;
        }
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        List<BakedQuad> quads = new ArrayList<>();
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        java.util.function.Consumer<BakedQuad> mesh = quad -> {
            quads.add(quad);
            for (int i = 0; i < 4; i++) {
                Vector3fc v = quad.position(i);
                float[] p = {v.x(), v.y(), v.z()};
                for (int a = 0; a < 3; a++) {
                    box[a] = Math.min(box[a], p[a]);
                    box[a + 3] = Math.max(box[a + 3], p[a]);
                }
            }
        };
        if (sodium) {
            // Sodium meshes a section through its own block renderer, prepared with the section's level slice.
            BlockQuadOutput buffers = (x, y, z, quad) -> mesh.accept(quad);
            callSodium("prepare", buffers, region, null);
            callSodium("renderModel", model, state, pos, new BlockPos(pos.getX() & ~15, pos.getY() & ~15, pos.getZ() & ~15));
            callSodium("release");
        } else if (indigo) {
            new AltModelBlockRendererImpl().tesselateBlock(new QuadEmitter() {
                private BakedQuad current;

                @Override
                public QuadEmitter fromBakedQuad(BakedQuad quad) {
                    current = quad;
                    return this;
                }

                @Override
                public QuadEmitter emit() {
                    mesh.accept(current);
                    return this;
                }
            }, 1.0F, 1.0F, 1.0F, region, pos, state, model, state.getSeed(pos));
        } else {
            new ModelBlockRenderer().tesselateBlock((x, y, z, quad) -> mesh.accept(quad),
                    pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, region, pos, state, model, state.getSeed(pos));
        }
        if (quads.isEmpty()) {
            Log.line(where + " has render shape MODEL, nothing meshed");
            return;
        }
        Log.line(String.format(Locale.ROOT, "%s has render shape MODEL, %d quads within (%.3f, %.3f, %.3f)..(%.3f, %.3f, %.3f), size %.3f",
                where, quads.size(), box[0], box[1], box[2], box[3], box[4], box[5], Math.max(box[3] - box[0], Math.max(box[4] - box[1], box[5] - box[2]))));
    }

    /**
     * The view of the level a section is meshed from: the game's own, or Sodium's level slice when
     * Sodium is installed, as it takes over chunk meshing.
     */
    private static BlockAndTintGetter sectionView(ClientLevel level) {
        try {
            Class<?> slice = Class.forName(SODIUM_LEVEL_SLICE, true, Frames.class.getClassLoader());
            return (BlockAndTintGetter) slice.getConstructor(ClientLevel.class).newInstance(level);
        } catch (ClassNotFoundException absent) {
            return new RenderSectionRegion(level);
        } catch (ReflectiveOperationException broken) {
            throw new IllegalStateException("Sodium's level slice cannot be made", broken);
        }
    }

    private Object sodiumBlockRenderer() {
        if (!sodiumLooked) {
            sodiumLooked = true;
            try {
                sodiumRenderer = Class.forName(SODIUM_BLOCK_RENDERER, true, Frames.class.getClassLoader()).getConstructor().newInstance();
            } catch (ClassNotFoundException absent) {
                sodiumRenderer = null;
            } catch (ReflectiveOperationException broken) {
                throw new IllegalStateException("Sodium's block renderer cannot be made", broken);
            }
        }
        return sodiumRenderer;
    }

    private void callSodium(String name, Object... args) {
        for (Method method : sodiumRenderer.getClass().getMethods()) {
            if (!method.getName().equals(name)) continue;
            try {
                method.invoke(sodiumRenderer, args);
                return;
            } catch (ReflectiveOperationException broken) {
                throw new IllegalStateException("Sodium's block renderer failed in " + name, broken);
            }
        }
        throw new IllegalStateException("Sodium's block renderer has no " + name);
    }

    /** Per block entity, what its renderer submitted last: model, world position and rotation angles. */
    void printPoses() {
        if (last.isEmpty()) {
            Log.line("no block entity was rendered");
            return;
        }
        last.forEach((pos, submissions) -> {
            Log.line("at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + submissions.size() + " submissions");
            for (SubmitNodeStorage.Submission s : submissions) {
                Matrix4f m = s.pose();
                Vector3f t = m.getTranslation(new Vector3f());
                // From the normalized rotation, so a scaled pose still gives finite angles.
                Vector3f angles = m.getNormalizedRotation(new Quaternionf()).getEulerAnglesXYZ(new Vector3f());
                Log.line(String.format(Locale.ROOT, "  %s %s pos=(%.3f, %.3f, %.3f) rot=(%.2f, %.2f, %.2f)",
                        s.kind(), s.what(), t.x + cameraPos.x, t.y + cameraPos.y, t.z + cameraPos.z,
                        Math.toDegrees(angles.x), Math.toDegrees(angles.y), Math.toDegrees(angles.z)));
            }
        });
    }
}
