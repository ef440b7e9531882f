package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.mixin.client.CullFrustumAccessor;
import dev.ixdevan.swinginglanterns.mixin.client.ItemLayerRenderStateAccessor;
import dev.ixdevan.swinginglanterns.mixin.client.ItemStackRenderStateAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Pass-scoped skipping of swinging-lantern draws outside the camera's culling
 * frustum. A box that misses the frustum is tested again grown by
 * {@link AssemblyCullBox#viewPad}, which accounts for view bobbing.
 *
 * <p>The cull stays off while a shader pack is in use, while the shader mod
 * cannot say whether one is, while the debug view's frustum is captured, and
 * while the camera entity is hurt, dying or wobbling.
 *
 * <p>With {@code -Dswinginglanterns.cullAssert=true} drawn parts are checked
 * against their boxes and violations are logged.
 */
public final class LanternDrawCull {
    /** Whether drawn parts are checked against their boxes. */
    public static final boolean ASSERT = Boolean.getBoolean("swinginglanterns.cullAssert");

    private static final String IRIS_API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";
    /* Shader mod classes whose presence without a readable API leaves the
     * shader pack state unknown. */
    private static final String[] SHADER_MOD_CLASSES = {
        "net.irisshaders.iris.Iris",
        "net.coderbot.iris.Iris",
    };

    private static final int ON = 0;
    private static final int OFF_SHADER_PACK = 1;
    private static final int OFF_SHADER_UNKNOWN = 2;
    private static final int OFF_DEBUG_FRUSTUM = 3;

    /**
     * Indexed by the state constants above; the order must match ON through OFF_DEBUG_FRUSTUM.
     */
    private static final String[] REPORTS = {
        "on: swinging lanterns outside the view are not drawn",
        "off while a shader pack is in use",
        "off: the shader mod cannot say whether a shader pack is in use",
        "off while the debug view's frustum is captured",
    };

    /**
     * Volatile, so an enable() made on another thread is seen by the render thread.
     */
    private static volatile boolean enabled;

    /* Pass state; the frustum is set only while culling applies to the pass. */
    private static Frustum frustum;
    private static FrustumIntersection planes;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static int renderDistanceChunks;
    private static double viewTurn;
    private static double viewShift;

    /**
     * -1 matches no state, so the first pass always logs.
     */
    private static int reported = -1;

    private static boolean shaderModLookedUp;
    private static MethodHandle shaderPackInUse;
    private static boolean shaderModUnreadable;

    /* Scratch state, used on the render thread only. */
    private static final Vector3f CORNER = new Vector3f();

    /* Copy of the extent measureItem reads before it resets it. */
    private static final float[] QUAD_EXTENT = new float[6];

    /* Assert state. */
    private static final long ASSERT_REPORT_MS = 10_000L;
    private static final Matrix4f ASSERT_PART = new Matrix4f();
    private static long assertChecked;
    private static long assertOutside;
    private static long assertLastReportMs;
    private static long assertLastViolationLogMs;

    private LanternDrawCull() {
    }

    public static void enable() {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Captures the pass's culling frustum when the cull is enabled and
     * applies; otherwise leaves the pass without a frustum so nothing is
     * culled.
     */
    public static void beginPass(Camera camera) {
        // Cleared first, so every early return below leaves the pass without culling.
        frustum = null;
        if (!enabled || camera == null) {
            return;
        }
        Frustum cull = camera.getCullFrustum();
        /* A captured debug frustum turns the cull off; otherwise the shader
         * pack state decides. */
        int state = camera.getCapturedFrustum() != null ? OFF_DEBUG_FRUSTUM : shaderPackState();
        // Logged before the other bail-outs, and only when the state changes.
        report(state);
        Minecraft client = Minecraft.getInstance();
        if (state != ON || cull == null || client == null || client.options == null) {
            return;
        }
        FrustumIntersection intersection = ((CullFrustumAccessor) cull).swinginglanterns$getIntersection();
        if (intersection == null) {
            return;
        }
        /* No culling while the view shakes. */
        Entity cameraEntity = client.getCameraEntity();
        // Damage tilt and death animation move the view beyond the pad.
        if (cameraEntity instanceof LivingEntity living && (living.hurtTime > 0 || living.isDeadOrDying())) {
            return;
        }
        if (client.player != null && isWobbling(client.player)) {
            return;
        }
        boolean bob = client.options.bobView().get();
        // Both pads are zero when view bobbing is off.
        viewTurn = bob ? AssemblyCullBox.BOB_TURN : 0.0;
        viewShift = bob ? AssemblyCullBox.BOB_SHIFT : 0.0;
        // Camera position is taken from the cull frustum, so boxes are made relative to the same
        // origin as its planes.
        cameraX = cull.getCamX();
        cameraY = cull.getCamY();
        cameraZ = cull.getCamZ();
        renderDistanceChunks = client.options.getEffectiveRenderDistance();
        // Set last: isActive() and isOutside() see nothing from a pass that returned early.
        planes = intersection;
        frustum = cull;
    }

    private static boolean isWobbling(LocalPlayer player) {
        return player.portalEffectIntensity > 0.0f
            || player.oPortalEffectIntensity > 0.0f
            || player.hasEffect(MobEffects.NAUSEA);
    }

    /** Drops the frustum at the pass's end. */
    public static void endPass() {
        frustum = null;
        planes = null;
    }

    /** Drops the pass state. */
    public static void clear() {
        endPass();
    }

    public static boolean isActive() {
        return frustum != null;
    }

    /** Whether the block's centre, relative to the camera, is within the drawn distance. */
    public static boolean isDrawnWhereItStands(BlockPos pos) {
        return AssemblyCullBox.isDrawnWhereItStands(
            pos.getX() + 0.5 - cameraX,
            pos.getZ() + 0.5 - cameraZ,
            renderDistanceChunks);
    }

    /**
     * Whether the block-relative box lies outside the frustum, even when grown
     * by the view pad. Without a frustum nothing is outside.
     */
    public static boolean isOutside(BlockPos pos, double[] box) {
        // Local copy, then a frustum check; either one null means no culling.
        FrustumIntersection view = planes;
        if (view == null || frustum == null) {
            return false;
        }
        double x = pos.getX();
        double y = pos.getY();
        double z = pos.getZ();
        // The box holds min x, y, z and then max x, y, z, relative to the block origin.
        double minX = x + box[AssemblyCullBox.MIN_X] - cameraX;
        double minY = y + box[AssemblyCullBox.MIN_Y] - cameraY;
        double minZ = z + box[AssemblyCullBox.MIN_Z] - cameraZ;
        double maxX = x + box[AssemblyCullBox.MAX_X] - cameraX;
        double maxY = y + box[AssemblyCullBox.MAX_Y] - cameraY;
        double maxZ = z + box[AssemblyCullBox.MAX_Z] - cameraZ;
        // Cheap unpadded test first; the pad is computed only for a box that misses.
        if (view.testAab((float) minX, (float) minY, (float) minZ, (float) (maxX ), (float) (maxY), (float) (maxZ))) {
            return false;
        }
        double pad = AssemblyCullBox.viewPad(minX, minY, minZ, maxX, maxY, maxZ, viewTurn, viewShift);
        // With no pad, the unpadded miss is final.
        return pad == 0.0 || !view.testAab(
            (float) (minX - pad), (float) (minY - pad), (float) (minZ - pad),
            (float) (maxX + pad), (float) (maxY + pad), (float) (maxZ + pad));
    }

    /**
     * Replaces the item's quad extent by the box of its corners transformed
     * through the item's plain layer transform, shifted by half a block.
     * Returns whether the result is usable.
     */
    public static boolean measureItem(ItemStackRenderState item, float[] extent) {
        if (item == null || item.isEmpty() || !AssemblyCullBox.isUsable(extent)) {
            return false;
        }
        Matrix4f local = plainLayerTransform(item);
        if (local == null) {
            return false;
        }
        // The extent is both input and output, so the corners are read from the copy after clear
        // wipes it.
        System.arraycopy(extent, 0, QUAD_EXTENT, 0, AssemblyCullBox.EXTENT_SIZE);
        AssemblyCullBox.clear(extent);
        for (int i = 0; i < 8; i++) {
            local.transformPosition(
                AssemblyCullBox.corner(QUAD_EXTENT, i, 0),
                AssemblyCullBox.corner(QUAD_EXTENT, i, 1),
                AssemblyCullBox.corner(QUAD_EXTENT, i, 2),
                CORNER);
            AssemblyCullBox.include(extent, CORNER.x + 0.5F, CORNER.y + 0.5F, CORNER.z + 0.5F);
        }
        return AssemblyCullBox.isUsable(extent);
    }

    /**
     * The first layer's local transform when no active layer has a special
     * renderer or an item transform, else null.
     */
    private static Matrix4f plainLayerTransform(ItemStackRenderState item) {
        ItemStackRenderStateAccessor state = (ItemStackRenderStateAccessor) item;
        int layerCount = state.swinginglanterns$getActiveLayerCount();
        ItemStackRenderState.LayerRenderState[] layers = state.swinginglanterns$getLayers();
        // The layer array may be longer than the active count. A shorter one is treated as
        // unusable.
        if (layerCount <= 0 || layers == null || layers.length < layerCount) {
            return null;
        }
        for (int i = 0; i < layerCount; i++) {
            ItemLayerRenderStateAccessor layer = (ItemLayerRenderStateAccessor) layers[i];
            // A special renderer or an item transform on any active layer moves geometry that this
            // measure does not follow.
            if (layer.swinginglanterns$getSpecialRenderer() != null
                || layer.swinginglanterns$getItemTransform() != ItemTransform.NO_TRANSFORM) {
                return null;
            }
        }
        // The first layer's local transform stands for every layer.
        return ((ItemLayerRenderStateAccessor) layers[0]).swinginglanterns$getLocalTransform();
    }

    /**
     * Assert mode: transforms the part's quad extent corners into block space
     * and measures how far they reach outside {@code box}. Violations are
     * logged at most once a second, with a summary every ten seconds.
     */
    public static void checkDrawnPart(
        double[] box,
        Matrix4fc entryInverse,
        Matrix4fc partPose,
        ItemStackRenderState item,
        float[] quadExtent,
        BlockPos pos,
        String part) {
        Matrix4f local = plainLayerTransform(item);
        if (box == null || local == null || !AssemblyCullBox.isUsable(quadExtent)) {
            return;
        }
        // Scratch matrix, render thread only. The product maps item-local corners into the block
        // space of the box.
        Matrix4f toBlock = ASSERT_PART.set(entryInverse).mul(partPose).mul(local);
        double worst = 0.0;
        for (int i = 0; i < 8; i++) {
            toBlock.transformPosition(
                AssemblyCullBox.corner(quadExtent, i, 0),
                AssemblyCullBox.corner(quadExtent, i, 1),
                AssemblyCullBox.corner(quadExtent, i, 2),
                CORNER);
            worst = Math.max(worst, outsideBy(box, CORNER.x, CORNER.y, CORNER.z));
        }
        assertChecked++;
        long now = Util.getMillis();
        // A tolerance of 0.001 blocks, so float rounding at the faces is not counted.
        if (worst > 1.0E-3) {
            assertOutside++;
            if (now - assertLastViolationLogMs >= 1_000L) {
                assertLastViolationLogMs = now;
                SwingingLanterns.LOGGER.warn(
                    "[cull-assert] {} of the lantern at {} is drawn {} outside its box [{} {} {} .. {} {} {}]",
                    part,
                    pos,
                    String.format(Locale.ROOT, "%.4f", worst),
                    box[0], box[1], box[2], box[3], box[4], box[5]);
            }
        }
        if (now - assertLastReportMs >= ASSERT_REPORT_MS) {
            assertLastReportMs = now;
            SwingingLanterns.LOGGER.info(
                "[cull-assert] {} drawn parts checked, {} outside their box",
                assertChecked,
                assertOutside);
        }
    }

    /**
     * Zero inside the box, else the largest overshoot past any face. Example: box 0..1 and x = 1.2
     * give 0.2.
     */
    private static double outsideBy(double[] box, double x, double y, double z) {
        double worst = 0.0;
        worst = Math.max(worst, box[AssemblyCullBox.MIN_X] - x);
        worst = Math.max(worst, x - box[AssemblyCullBox.MAX_X]);
        worst = Math.max(worst, box[AssemblyCullBox.MIN_Y] - y);
        worst = Math.max(worst, y - box[AssemblyCullBox.MAX_Y]);
        worst = Math.max(worst, box[AssemblyCullBox.MIN_Z] - z);
        worst = Math.max(worst, z - box[AssemblyCullBox.MAX_Z]);
        return worst;
    }

    private static void report(int state) {
        if (state == reported) {
            return;
        }
        reported = state;
        SwingingLanterns.LOGGER.info("Swinging Lanterns off-screen draw cull {}", REPORTS[state]);
    }

    /**
     * Looks up Iris's API once and binds its shader pack query. A known shader
     * mod without a readable query leaves the state unknown.
     */
    private static int shaderPackState() {
        // Looked up only once. A failed or absent lookup is cached, so a shader mod loaded
        // afterwards is never seen.
        if (!shaderModLookedUp) {
            shaderModLookedUp = true;
            Class<?> api = loadClass(IRIS_API_CLASS);
            if (api != null) {
                try {
                    // Any failure while binding, including a missing method, leaves the state
                    // unknown rather than on.
                    Object instance = api.getMethod("getInstance").invoke(null);
                    shaderPackInUse = MethodHandles.publicLookup()
                        .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                        .bindTo(instance);
                } catch (Throwable t) {
                    shaderPackInUse = null;
                    shaderModUnreadable = true;
                }
            } else {
                // Either class present without the API means a shader mod whose pack state cannot
                // be read.
                for (String candidate : SHADER_MOD_CLASSES) {
                    if (loadClass(candidate) != null) {
                        shaderModUnreadable = true;
                    }
                }
            }
        }
        if (shaderPackInUse == null) {
            return shaderModUnreadable ? OFF_SHADER_UNKNOWN : ON;
        }
        try {
            // invokeExact needs the call site type ()boolean. The (boolean) cast provides it;
            // without it the call throws and reports unknown.
            return (boolean) shaderPackInUse.invokeExact() ? OFF_SHADER_PACK : ON;
        } catch (Throwable unreadable) {
            return OFF_SHADER_UNKNOWN;
        }
    }

    /** Loads a class without initializing it, from this class's loader or else the context loader. */
    private static Class<?> loadClass(String name) {
        ClassLoader own = LanternDrawCull.class.getClassLoader();
        try {
            // initialize = false, so no static initializer of the probed class runs.
            return Class.forName(name, false, own);
        } catch (Throwable missing) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            // Retrying with the same loader cannot find anything new.
            if (context == null || context == own) {
                return null;
            }
            try {
                return Class.forName(name, false, context);
            } catch (Throwable stillMissing) {
                return null;
            }
        }
    }
}
