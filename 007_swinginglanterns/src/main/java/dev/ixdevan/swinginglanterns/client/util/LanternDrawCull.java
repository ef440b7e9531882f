package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.mixin.client.CullFrustumAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Skips drawing swinging lanterns whose assembly box lies outside the camera's frustum.
 *
 * The cull is only on while nothing makes the view unreliable: it stays off while a shader
 * pack is in use (or a shader mod cannot say whether one is), while the debug view's frustum
 * is captured, and while Sable is loaded. A pass frustum is only kept once the terrain of the
 * same frame turns out to be culled with it ({@link #confirmTerrainFrustum}); otherwise the
 * pass ends and the lanterns are drawn unculled.
 */
public final class LanternDrawCull {

    /**
     * When set through the {@code swinginglanterns.cullAssert} JVM property, every drawn part is
     * checked against its lantern's cull box. Violations are logged at most once a second, and a
     * running count every ten seconds.
     */
    public static final boolean ASSERT =
        Boolean.getBoolean("swinginglanterns.cullAssert");

    /**
     * Interval between the running-count reports. Violation lines have their own one-second limit
     * below.
     */
    private static final long ASSERT_REPORT_MS = 10_000L;
    /** Reused scratch for the assertion's model-view product: one lantern part is drawn at
     * a time on the render thread, so one matrix serves every check. */
    private static final Matrix4f ASSERT_PART = new Matrix4f();
    /**
     * The assertion counters are only ever added to, so each report gives totals since start.
     */
    private static long assertChecked;
    private static long assertOutside;
    private static long assertLastReportMs;
    private static long assertLastViolationLogMs;

    private static final String IRIS_API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";
    private static final String[] SHADER_MOD_CLASSES = {
        "net.irisshaders.iris.Iris", "net.coderbot.iris.Iris",
    };

    // The reasons the cull is on or off; each indexes a line in REPORTS.
    private static final int ON = 0;
    /** A shader pack is in use. */
    private static final int OFF_SHADER_PACK = 1;
    /** A shader mod is here but will not say whether a pack is loaded, so it is treated as a pack. */
    private static final int OFF_SHADER_UNKNOWN = 2;
    /** The debug view's frustum is captured, so the pass frustum is not the camera's. */
    private static final int OFF_DEBUG_FRUSTUM = 3;
    /** Sable's sub-levels keep their blocks in the level while the model is drawn elsewhere:
     * the cull decides from where the block is, so it would drop lanterns on a ship. */
    private static final int OFF_SABLE = 4;
    /** Indexed by the reasons above, one line each, logged whenever the reason changes. */
    private static final String[] REPORTS = {
        "on: swinging lanterns outside the view are not drawn",
        "off while a shader pack is in use",
        "off: the shader mod cannot say whether a shader pack is in use",
        "off while the debug view's frustum is captured",
        "off while Sable is loaded: its sub-levels keep their blocks in the level, far from where they are drawn",
    };
    /**
     * Volatile, so a call to enable from any thread is seen by the render thread's next beginPass.
     */
    private static volatile boolean enabled;

    /**
     * A non-null frustum is what makes a pass active (isActive). The planes and camera fields are
     * only read while it is set.
     */
    private static Frustum frustum;
    private static FrustumIntersection planes;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static int renderDistanceChunks;

    // How much the view may turn and shift with view bobbing, used to pad boxes near an edge.
    private static double viewTurn;
    private static double viewShift;

    /** The frustum last marked as freshly made, waiting to be taken by {@link #beginFreshPass}. */
    private static Frustum freshFrustum;
    /**
     * The pass frustum taken by {@link #beginFreshPass}, held back until
     * {@link #confirmTerrainFrustum} sees the terrain culled with the same instance.
     */
    private static Frustum unconfirmedFrustum;
    /** Set once a terrain frustum turned up that is not the pass's one, so that is
     * reported once rather than every frame while it repeats. */
    private static boolean reportedTerrainMismatch;

    /** -1 until the first report, so the line is written when the cull first does something. */
    private static int reported = -1;

    private static boolean shaderModLookedUp;
    private static MethodHandle shaderPackInUse;
    private static boolean shaderModUnreadable;

    /** Scratch corner for the assertion, reused on the render thread. */
    private static final Vector3f CORNER = new Vector3f();

    private LanternDrawCull() {}

    /** Turns the cull on for the rest of this session. */
    public static void enable() {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts a pass culled against {@code pass}, unless the debug frustum is captured, Sable is
     * loaded, a shader pack may be in use, or the camera view is being shaken.
     */
    public static void beginPass(Frustum pass, boolean debugFrustumCaptured) {
        // The old pass ends first, so every early return below leaves no pass active. The previous
        // frame's frustum is never kept for a refused pass.
        endPass();
        if (!enabled || pass == null) {
            return;
        }
        // Only the first reason that applies is reported: the debug frustum, then Sable, then the
        // shader state.
        int why = debugFrustumCaptured ? OFF_DEBUG_FRUSTUM
            : SableCompatClientHelper.isAvailable() ? OFF_SABLE
            : shaderPackState();
        report(why);
        Minecraft mc = Minecraft.getInstance();
        if (why != ON || mc == null || mc.options == null) {
            return;
        }
        CullFrustumAccessor access = (CullFrustumAccessor) pass;
        FrustumIntersection clipPlanes = access.swinginglanterns$getIntersection();
        if (clipPlanes == null) {
            return;
        }
        // A hurt or dying camera entity, or a wobbling view, moves the camera in ways the
        // frustum does not account for, so nothing is culled then.
        Entity view = mc.getCameraEntity();
        if ((view instanceof LivingEntity alive) && (alive.hurtTime > 0 || alive.isDeadOrDying())) {
            return;
        }
        if (mc.player != null && CameraViewEffects.isWobbling(mc.player)) {
            return;
        }
        // The padding is zero when view bobbing is off. Only the unpadded test in isOutside then
        // decides.
        boolean swaying = mc.options.bobView().get();
        viewTurn = swaying ? 0.014 : 0.0;
        viewShift = swaying ? 0.12 : 0.0;
        // The camera position the frustum itself was built with.
        cameraX = access.swinginglanterns$getX();
        cameraY = access.swinginglanterns$getY();
        cameraZ = access.swinginglanterns$getZ();
        renderDistanceChunks = mc.options.getEffectiveRenderDistance();
        planes = clipPlanes;
        frustum = pass;
    }

    /** Records a freshly made frustum, to be taken by the next {@link #beginFreshPass}. */
    public static void markFresh(Frustum pass) {
        // While the cull is disabled nothing is held, so the next beginFreshPass begins no pass.
        freshFrustum = enabled ? pass : null;
    }

    /**
     * Begins a pass with the frustum last marked fresh, held back until
     * {@link #confirmTerrainFrustum} confirms the terrain is culled with it.
     */
    public static void beginFreshPass(boolean debugFrustumCaptured) {
        // The fresh frustum is taken only once. A second beginFreshPass without a new markFresh
        // gets null and begins no pass.
        Frustum fresh = freshFrustum;
        freshFrustum = null;
        beginPass(fresh, debugFrustumCaptured);
        // beginPass sets frustum only when every check passed. Moving it aside keeps isActive
        // false until the terrain confirms it. A refused pass leaves null here as well.
        unconfirmedFrustum = frustum;
        frustum = null;
    }

    /**
     * Activates the held-back pass frustum if the terrain is culled with the same instance;
     * a terrain frustum that differs from the pass's ends the pass.
     */
    public static void confirmTerrainFrustum(Frustum terrain) {
        Frustum fresh = unconfirmedFrustum;
        unconfirmedFrustum = null;
        // Identity, not equality: only the very instance the terrain was culled with is accepted.
        if (fresh != null && terrain == fresh) {
            frustum = fresh;
            return;
        }
        // With nothing held back, either no pass is running or the active one matches the terrain,
        // so the pass stands.
        if (fresh == null && (frustum == null || terrain == frustum)) {
            return;
        }
        // The lanterns of this frame are drawn unculled. The line below is written once per
        // session, because clear does not reset the flag.
        endPass();
        if (!reportedTerrainMismatch) {
            reportedTerrainMismatch = true;
            SwingingLanterns.LOGGER.info("Swinging Lanterns off-screen draw cull off for a frame whose terrain is culled"
                + " with another frustum");
        }
    }

    /** Ends the pass, so nothing is culled until the next one begins. */
    public static void endPass() {
        frustum = null;
        planes = null;
        // The held-back frustum is dropped too, so a later confirmTerrainFrustum cannot bring back
        // an ended pass.
        unconfirmedFrustum = null;
    }

    /** Tears down the whole snapshot, used on level change / disconnect. */
    public static void clear() {
        endPass();
        // Unlike endPass, this also drops the fresh mark, so a frustum from the old level is never
        // taken.
        freshFrustum = null;
    }

    public static boolean isActive() {
        return frustum != null;
    }

    /** Whether the lantern at {@code pos} is drawn where its block stands, relative to the camera. */
    public static boolean isDrawnWhereItStands(BlockPos pos) {
        // Only the horizontal offset from the block centre is passed. The height of the camera
        // plays no part.
        return AssemblyCullBox.isDrawnWhereItStands(pos.getX() + 0.5 - cameraX,
            pos.getZ() + 0.5 - cameraZ, renderDistanceChunks);
    }

    /**
     * Whether the assembly box, offset to {@code pos}, lies outside the pass frustum: first as it
     * stands, then padded for how far the view may rock.
     */
    public static boolean isOutside(BlockPos pos, double[] box) {
        FrustumIntersection view = planes;
        // Planes can be set while frustum is still null, waiting for confirmation. Both must be
        // set for a pass to cull.
        if (view == null || frustum == null) {
            return false; // nothing to test against, so keep drawing it
        }
        // The box relative to the camera.
        double ox = pos.getX();
        double oy = pos.getY();
        double oz = pos.getZ();
        // Example: block x 10, box[0] 0.25, camera x 10.5 gives minX -0.25. Camera-relative values
        // stay small, so the float casts below lose little.
        double minX = ox + box[0] - cameraX;
        double minY = oy + box[1] - cameraY;
        double minZ = oz + box[2] - cameraZ;
        double maxX = ox + box[3] - cameraX;
        double maxY = oy + box[4] - cameraY;
        double maxZ = oz + box[5] - cameraZ;
        // A box inside the view as it stands is always drawn. The padding only matters for boxes
        // that fail this test.
        if (view.testAab((float) minX, (float) minY, (float) minZ,
                (float) maxX, (float) maxY, (float) maxZ)) {
            return false;
        }
        double pixels = AssemblyCullBox.viewPad(minX, minY, minZ, maxX, maxY, maxZ, viewTurn, viewShift);
        // With zero padding the unpadded miss is final. Otherwise the box is culled only if it is
        // still outside after growing by the padding on every side.
        return pixels == 0.0 || !view.testAab((float) (minX - pixels), (float) (minY - pixels),
            (float) (minZ - pixels), (float) (maxX + pixels), (float) (maxY + pixels), (float) (maxZ + pixels));
    }

    /**
     * The assertion: transforms the eight corners of the part's quad extent into the block's frame
     * and logs how far the part is drawn outside the box.
     */
    public static void checkDrawnPart(double[] box, Matrix4fc entryInverse, Matrix4fc partPose,
                                      float[] quadExtent, BlockPos pos, String part) {
        if (box == null || !AssemblyCullBox.isUsable(quadExtent)) {
            return;
        }
        // The scratch matrix is overwritten on every call. The product is the part's pose in the
        // block's frame.
        Matrix4f model = ASSERT_PART.set(entryInverse).mul(partPose);
        double offset = 0.0;
        for (int index = 0; index < 8; index++) {
            model.transformPosition(AssemblyCullBox.corner(quadExtent, index, 0),
                AssemblyCullBox.corner(quadExtent, index, 1),
                AssemblyCullBox.corner(quadExtent, index, 2), CORNER);
            // The worst corner decides how far the part is drawn outside the box.
            offset = Math.max(offset, outsideBy(box, CORNER.x, CORNER.y, CORNER.z));
        }
        assertChecked++;
        long now = Util.getMillis();
        // A hair's worth of float slack: the box and the quads meet exactly at the faces
        // sometimes, and a rounding tie is not a violation.
        if (offset > 0.001) {
            assertOutside++;
            if (now - assertLastViolationLogMs >= 1_000L) {
                assertLastViolationLogMs = now;
                SwingingLanterns.LOGGER.warn(
                    "[cull-assert] {} of the lantern at {} is drawn {} outside its box [{} {} {} .. {} {} {}]",
                    part, pos, String.format(Locale.ROOT, "%.4f", offset),
                    box[0], box[1], box[2], box[3], box[4], box[5]);
            }
        }
        // This report does not depend on violations. It is written every ten seconds while parts
        // are being checked.
        if (now - assertLastReportMs >= ASSERT_REPORT_MS) {
            assertLastReportMs = now;
            SwingingLanterns.LOGGER.info("[cull-assert] {} drawn parts checked, {} outside their box",
                assertChecked, assertOutside);
        }
    }

    /** How much of the point sits outside the box - zero inside it. */
    private static double outsideBy(double[] box, double x, double y, double z) {
        double out = 0.0;
        // Example: box from 0 to 1 on x with x at 1.3 gives 0.3. A point inside gives 0 on every
        // axis.
        out = Math.max(out, box[0] - x);
        out = Math.max(out, x - box[3]);
        out = Math.max(out, box[1] - y);
        out = Math.max(out, y - box[4]);
        out = Math.max(out, box[2] - z);
        return Math.max(out, z - box[5]);
    }

    private static void report(int why) {
        // Logged only when the reason changes, so a reason repeated every frame is written once.
        // Reported starts at -1, so the first call always logs.
        if (why == reported) {
            return;
        }
        reported = why;
        SwingingLanterns.LOGGER.info("Swinging Lanterns off-screen draw cull {}", REPORTS[why]);
    }

    private static int shaderPackState() {
        // The lookup runs once. Its outcome, including being unreadable, is kept for the session.
        if (!shaderModLookedUp) {
            shaderModLookedUp = true;
            // Ask Iris's API whether a pack is in use; if it cannot be asked, note that.
            Class<?> api = loadClass(IRIS_API_CLASS);
            if (api != null) {
                try {
                    // getInstance is static, hence the null receiver.
                    Object iris = api.getMethod("getInstance").invoke(null);
                    // bindTo leaves a handle that takes no arguments and returns boolean, which is
                    // the type invokeExact below relies on.
                    shaderPackInUse = MethodHandles.publicLookup()
                        .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                        .bindTo(iris);
                } catch (Throwable t) {
                    shaderPackInUse = null;
                    shaderModUnreadable = true;
                }
            } else {
                // No API, but a shader mod present: it cannot say whether a pack is in use.
                for (String name : SHADER_MOD_CLASSES) {
                    if (loadClass(name) != null) {
                        // Any one of these classes being present is enough to treat the pack state
                        // as unknown.
                        shaderModUnreadable = true;
                    }
                }
            }
        }
        if (shaderPackInUse == null) {
            // Neither the API nor a shader mod class was found, so the cull stays on.
            return shaderModUnreadable ? OFF_SHADER_UNKNOWN : ON;
        }
        try {
            // invokeExact needs the call site to match ()boolean exactly. The (boolean) cast
            // provides the return type.
            return (boolean) shaderPackInUse.invokeExact() ? OFF_SHADER_PACK : ON;
        } catch (Throwable t) {
            // A failing query is read as unknown, which keeps the cull off.
            return OFF_SHADER_UNKNOWN;
        }
    }

    /** Looks the class up without initializing it, through our own loader first and then the
     * context loader; any failure, linkage errors included, reads as "not there". */
    private static Class<?> loadClass(String name) {
        ClassLoader own = LanternDrawCull.class.getClassLoader();
        try {
            // Not initializing means checking for a class runs none of its static code.
            return Class.forName(name, false, own);
        } catch (Throwable first) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context != null && context != own) {
                try {
                    return Class.forName(name, false, context);
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }
}
