package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Tween;

/**
 * The preview's orthographic orbit camera.
 *
 * <h2>Orbit and drift</h2>
 *
 * View yaw = user yaw + drift. Drag sets the user yaw; the drift is a sine
 * of elapsed idle time. Reset folds the drift into the user yaw, moves the
 * stored yaw to the representative nearest the canonical yaw and eases it
 * back from there.
 *
 * <h2>Fit</h2>
 *
 * {@link #setFitBox} receives a box in rig-local units. Its projected extent
 * is taken as the worst case over the yaw band [20 degrees, 40 degrees] at the
 * default pitch, and the fill fractions turn it into a scale:
 * {@code min(fillX * width / fitWidth, fillY * height / fitHeight)}.
 *
 * <h2>Focus</h2>
 *
 * A 0..1 eased weight that moves the look point onto a chosen position and
 * zooms in slightly.
 */
public final class PreviewCamera {
    /** Canonical orbit yaw. */
    public static final float DEFAULT_YAW = 30f;
    /** Canonical pitch. */
    public static final float DEFAULT_PITCH = 15f;
    /**
     * Drag pitch is clamped to plus or minus this many degrees.
     */
    public static final float PITCH_LIMIT = 35f;
    /** Degrees of yaw per dragged pixel. */
    public static final float YAW_PER_PX = 0.6f;
    /**
     * Degrees of pitch per dragged pixel; a positive vertical drag raises the pitch.
     */
    public static final float PITCH_PER_PX = 0.4f;
    /**
     * Scroll zoom keeps the zoom target inside [MIN_ZOOM, MAX_ZOOM].
     */
    public static final float MIN_ZOOM = 0.6f;
    public static final float MAX_ZOOM = 1.8f;
    /** Multiplier per scroll notch. */
    public static final float ZOOM_PER_NOTCH = 1.1f;
    /** Vertical fill fraction of the viewport the fitted rig may take. */
    public static final float FIT_FILL = 0.85f;
    /** Horizontal fill fraction of the viewport the fitted rig may take. */
    public static final float FIT_FILL_ACROSS = 0.92f;
    /**
     * Ease time when a later fit box moves the centre or extents.
     */
    public static final float REFRAME_MS = 300f;
    public static final float RESET_MS = 300f;
    public static final float FOCUS_MS = 300f;
    /**
     * Extra scale at full focus: scale = fit * zoom * lerp(1, FOCUS_ZOOM, focus weight).
     */
    public static final float FOCUS_ZOOM = 1.35f;
    /** Idle before the ambient drift starts. */
    public static final long IDLE_DELAY_MS = 5_000L;
    /** One full ambient oscillation. */
    public static final float IDLE_PERIOD_MS = 20_000f;
    /**
     * Drift amplitude, so the drift stays within plus or minus 10 degrees.
     */
    public static final float IDLE_DRIFT_DEGREES = 10f;
    /** Yaw band, in degrees, the fit covers. */
    static final float FIT_YAW_MIN = 20f, FIT_YAW_MAX = 40f;
    /**
     * Passed to Easing.approach when the shown zoom follows the zoom target outside a reset.
     */
    private static final float ZOOM_TAU_MS = 55f;
    private static final float DEFAULT_COS_PITCH =
            (float) Math.cos(Math.toRadians(DEFAULT_PITCH));
    private static final float DEFAULT_SIN_PITCH =
            (float) Math.sin(Math.toRadians(DEFAULT_PITCH));
    private static final double FIT_YAW_MIN_RADIANS = Math.toRadians(FIT_YAW_MIN);
    private static final double FIT_YAW_MAX_RADIANS = Math.toRadians(FIT_YAW_MAX);
    private static final float COS_FIT_YAW_MIN =
            (float) Math.abs(Math.cos(FIT_YAW_MIN_RADIANS));
    private static final float SIN_FIT_YAW_MIN =
            (float) Math.abs(Math.sin(FIT_YAW_MIN_RADIANS));
    private static final float COS_FIT_YAW_MAX =
            (float) Math.abs(Math.cos(FIT_YAW_MAX_RADIANS));
    private static final float SIN_FIT_YAW_MAX =
            (float) Math.abs(Math.sin(FIT_YAW_MAX_RADIANS));

    private float yaw = DEFAULT_YAW;
    private float pitch = DEFAULT_PITCH;
    /**
     * The shown zoom; input changes only zoomTarget, and update moves this value toward it.
     */
    private float zoom = 1f;
    private float zoomTarget = 1f;
    /** Reset animation state. */
    private boolean resetting;
    /**
     * The reset interpolates from these start values to the defaults over RESET_MS.
     */
    private long resetStartMs;
    private float resetFromYaw, resetFromPitch, resetFromZoom;

    private final Tween centreX = new Tween(0f);
    private final Tween centreY = new Tween(0f);
    private final Tween centreZ = new Tween(0f);
    /** Fitted horizontal extent, in rig-local units. */
    private final Tween fitWidth = new Tween(1f);
    /** Fitted vertical extent, in rig-local units. */
    private final Tween fitHeight = new Tween(1f);
    /** Half of the fit box's X extent. */
    private float fitBoxHalfX = 0.25f;
    /**
     * False until the first setFitBox, which always snaps.
     */
    private boolean fitted;
    private final Tween focus = new Tween(0f);
    private float focusX, focusY, focusZ;

    /**
     * Sentinel that update replaces with the first frame time, so the idle delay counts from then
     * and nowMs - lastInputMs cannot overflow.
     */
    private long lastInputMs = Long.MIN_VALUE;
    /**
     * Kept in [0, IDLE_PERIOD_MS) by the modulo in update.
     */
    private float driftPhaseMs;
    /** Current ambient yaw offset, in degrees. */
    private float drift;

    /**
     * Rebuilt in place each update; view() hands out this array, so holders see the next frame's
     * values.
     */
    private final float[] view = new float[16];
    /**
     * Never below 1 once update has run.
     */
    private float scale = 1f;
    private float originX, originY;
    private float lookX, lookY, lookZ;
    /**
     * These hold the view yaw, drift included, from the last update; before the first update they
     * describe yaw 0, not DEFAULT_YAW.
     */
    private float cosYaw = 1f;
    private float sinYaw;

    /**
     * Sets the box the camera frames. The first call, or an instant one, snaps;
     * later calls ease the centre and extents to the new values.
     */
    public void setFitBox(float minX, float minY, float minZ,
                          float maxX, float maxY, float maxZ, long nowMs, boolean instant) {
        // Centre and half extents do not depend on which corner is min, since the extents use abs.
        float centreX_ = (minX + maxX) * 0.5f;
        float centreY_ = (minY + maxY) * 0.5f;
        float centreZ_ = (minZ + maxZ) * 0.5f;
        float dx = Math.abs(maxX - minX) * 0.5f;
        float hy = Math.abs(maxY - minY) * 0.5f;
        float dz = Math.abs(maxZ - minZ) * 0.5f;
        // Half width is dx*cos(yaw) + dz*sin(yaw), maximised over the band. With dx = dz = 0.5, 20
        // degrees gives 0.641 and 40 gives 0.704, so the width is 1.41. The 0.5 floor keeps a flat
        // box from giving a huge scale.
        float width = Math.max(0.5f, 2f * mostOverDrift(dx, dz));
        // The vertical half extent tilted by the pitch, plus the depth (dz*cos + dx*sin) times
        // sin(pitch).
        float height = Math.max(0.5f,
                2f * (hy * DEFAULT_COS_PITCH + mostOverDrift(dz, dx) * DEFAULT_SIN_PITCH));
        // Applied at once, not eased; spareAlongX reads it.
        fitBoxHalfX = dx;
        if (fitted && !instant) {
            retarget(centreX, centreX_, nowMs);
            retarget(centreY, centreY_, nowMs);
            retarget(centreZ, centreZ_, nowMs);
            retarget(fitWidth, width, nowMs);
            retarget(fitHeight, height, nowMs);
        } else {
            fitted = true;
            centreX.snap(centreX_);
            centreY.snap(centreY_);
            centreZ.snap(centreZ_);
            fitWidth.snap(width);
            fitHeight.snap(height);
        }
    }

    /**
     * Room left along rig-local X, beyond the fit box's half width, at the
     * target fit, over the whole fit yaw band.
     *
     * @param halfDepth depth extent that also has to fit
     * @param stopPx screen margin, in pixels, kept free at the viewport edge
     */
    public float spareAlongX(int width, int height, float halfDepth, float stopPx) {
        // Uses the eased targets, so the answer is for the fit being moved to.
        float boxW = fitWidth.target();
        float boxH = fitHeight.target();
        // The update fit scale without zoom or focus; viewport sizes are floored at 1.
        float k = Math.min(FIT_FILL_ACROSS * Math.max(1, width) / boxW,
                FIT_FILL * Math.max(1, height) / boxH);
        // No usable scale: nothing to spare.
        if (k <= 0 || !Float.isFinite(k)) {
            return 0f;
        }
        // Half the viewport width in rig units, less the margin. Width 400, k = 100, stopPx 20
        // gives 1.8.
        float worstX = Math.max(1, width) / k * 0.5f - stopPx / k;
        float depth = Math.abs(halfDepth);
        float least = Math.min(reachAt(worstX, depth, COS_FIT_YAW_MIN, SIN_FIT_YAW_MIN),
                reachAt(worstX, depth, COS_FIT_YAW_MAX, SIN_FIT_YAW_MAX));
        // The yaw where the reach is smallest, if it lies inside the band.
        if (worstX > depth && depth > 0f) {
            // The reach (worstX - depth*sin)/cos has its minimum where sin = depth/worstX. worstX
            // > depth keeps that ratio below 1, so asin is defined and the cosine stays positive.
            double unstableYaw = Math.asin(depth / worstX);
            if (within(unstableYaw) || within(-unstableYaw)) {
                float sin = depth / worstX;
                least = Math.min(least, reachAt(worstX, depth, (float) Math.sqrt(1f - sin * sin), sin));
            }
        }
        // Negative when the box already needs more room than the viewport gives.
        return least - fitBoxHalfX;
    }

    /** X reach that still fits the room at the given yaw. */
    private static float reachAt(float worstX, float depth, float cosYaw, float sinYaw) {
        // The largest x with x*cos + depth*sin <= worstX; the 1e-4 floor avoids dividing by zero.
        return (worstX - depth * sinYaw) / Math.max(1.0E-4f, cosYaw);
    }

    /** Largest projected half extent of (a, b) over the fit yaw band. */
    private static float mostOverDrift(float a, float b) {
        // a*cos + b*sin peaks at atan2(b, a) at sqrt(a^2 + b^2). For a = 1, b = 0.5 the peak is
        // 26.6 degrees, inside the band, so the result is 1.118.
        float most = Math.max(a * COS_FIT_YAW_MIN + b * SIN_FIT_YAW_MIN,
                a * COS_FIT_YAW_MAX + b * SIN_FIT_YAW_MAX);
        // The maximum over all yaws, if it falls inside the band.
        double unstableYaw = Math.atan2(b, a);
        if (within(unstableYaw) || within(-unstableYaw)) {
            most = Math.max(most, (float) Math.sqrt(a * a + b * b));
        }
        return most;
    }

    /**
     * Both band ends are included.
     */
    private static boolean within(double yawRadians) {
        return yawRadians >= FIT_YAW_MIN_RADIANS && yawRadians <= FIT_YAW_MAX_RADIANS;
    }

    private static void retarget(Tween tween, float value, long nowMs) {
        // Tiny changes are skipped, so setting the same box again does not restart the ease.
        if (Math.abs(tween.target() - value) > 1e-4f) {
            tween.retarget(value, nowMs, REFRAME_MS, Easing.OUT_CUBIC);
        }
    }

    // ---- focus ---------------------------------------------------------------------

    /**
     * Ease the look point onto a rig-local 3-D position.
     * {@code instant} covers reduced-motion.
     */
    public void focusOn(float localX, float localY, float localZ, long nowMs, boolean instant) {
        // Only the weight is eased; a new position while the weight is already 1 moves the look
        // point at once.
        focusX = localX;
        focusY = localY;
        focusZ = localZ;
        if (instant) {
            focus.snap(1f);
        } else {
            focus.retarget(1f, nowMs, FOCUS_MS, Easing.OUT_CUBIC);
        }
    }

    /** Ease back to the fit box centre. */
    public void clearFocus(long nowMs, boolean instant) {
        if (instant) {
            focus.snap(0f);
        } else {
            focus.retarget(0f, nowMs, FOCUS_MS, Easing.OUT_CUBIC);
        }
    }

    // ---- input ---------------------------------------------------------------------

    /** Drag delta in screen pixels. Cancels any reset, restarts idle. */
    public void orbit(double dxPx, double dyPx, long nowMs) {
        // Drift is not cleared; it keeps its last value while input keeps the idle timer fresh.
        noteInput(nowMs);
        // Without this, the next update would overwrite the drag with the reset interpolation.
        resetting = false;
        yaw += (float) (dxPx * YAW_PER_PX);
        // Keep the stored yaw bounded.
        if (yaw > 360f || yaw < -360f) {
            // Keeps the sign: 370 becomes 10 and -370 becomes -10.
            yaw %= 360f;
        }
        pitch = clamp(pitch + (float) (dyPx * PITCH_PER_PX), -PITCH_LIMIT, PITCH_LIMIT);
    }

    /** Scroll zoom by notches. Cancels any reset, restarts idle. */
    public void zoomBy(double notches, long nowMs) {
        noteInput(nowMs);
        resetting = false;
        // Ignored input still counts as input and still cancels a reset.
        if (!Double.isFinite(notches) || notches == 0.0) {
            return;
        }
        // Multiplicative: two notches from 1 give 1.21, and one notch back gives 0.909.
        zoomTarget = clamp((float) (zoomTarget * Math.pow(ZOOM_PER_NOTCH, notches)),
                MIN_ZOOM, MAX_ZOOM);
    }

    /** {@code instant} covers reduced-motion. */
    public void resetView(long nowMs, boolean instant) {
        noteInput(nowMs);
        // Fold the current drift into the user yaw and end it.
        yaw += drift;
        drift = 0f;
        driftPhaseMs = 0f;
        if (instant) {
            resetting = false;
            yaw = DEFAULT_YAW;
            pitch = DEFAULT_PITCH;
            zoomTarget = 1f;
            zoom = 1f;
        } else {
            // Start from the yaw representative nearest the canonical yaw.
            yaw -= 360f * Math.round((yaw - DEFAULT_YAW) / 360f);
            resetting = true;
            resetStartMs = nowMs;
            resetFromYaw = yaw;
            resetFromPitch = pitch;
            // The animated zoom, not the target, so the reset starts from what is shown.
            resetFromZoom = zoom;
        }
    }

    /** Restarts the idle timer. */
    public void noteInput(long nowMs) {
        lastInputMs = nowMs;
    }

    /** The ambient drift in degrees. */
    public float drift() {
        return drift;
    }

    /** The user orbit yaw, excluding the ambient drift. */
    public float userYaw() {
        return yaw;
    }

    /** True while resetting or once yaw, pitch or zoom differ from the defaults. */
    public boolean moved() {
        return resetting
                || Math.abs(yaw - DEFAULT_YAW) > 0.01f
                || Math.abs(pitch - DEFAULT_PITCH) > 0.01f
                || Math.abs(zoomTarget - 1f) > 0.001f;
    }

    // ---- per-frame -----------------------------------------------------------------

    /**
     * Advance the camera one frame and build the view for this viewport.
     *
     * @param ambientIdle whether the ambient drift may advance.
     */
    public void update(long nowMs, float dtMs, int viewportWidth, int viewportHeight,
                       float originX, float originY, boolean ambientIdle) {
        // Counts idle from the first frame when there has been no input yet.
        if (lastInputMs == Long.MIN_VALUE) {
            lastInputMs = nowMs;
        }
        if (resetting) {
            float t = Easing.clamp01((nowMs - resetStartMs) / RESET_MS);
            float e = Easing.OUT_CUBIC.apply(t);
            yaw = resetFromYaw + (DEFAULT_YAW - resetFromYaw) * e;
            pitch = resetFromPitch + (DEFAULT_PITCH - resetFromPitch) * e;
            // The target follows, so scroll input during a reset continues from the shown zoom.
            zoom = zoomTarget = resetFromZoom + (1f - resetFromZoom) * e;
            if (t >= 1f) {
                resetting = false;
            }
        } else {
            zoom = Easing.approach(zoom, zoomTarget, dtMs, ZOOM_TAU_MS);
        }

        // Negative during the first IDLE_DELAY_MS after input.
        long idleFor = nowMs - lastInputMs - IDLE_DELAY_MS;
        if (ambientIdle && idleFor > 0 && !resetting) {
            // Advance the phase by no more than the time spent idle.
            driftPhaseMs = (driftPhaseMs + Math.min(Math.max(0f, dtMs), idleFor)) % IDLE_PERIOD_MS;
            // A phase of 5000 ms gives sin(pi/2) = 1, so the drift is 10 degrees. While not idle,
            // the drift holds its value.
            drift = IDLE_DRIFT_DEGREES * (float) Math.sin(2.0 * Math.PI * (driftPhaseMs / IDLE_PERIOD_MS));
        }

        float f = focus.value(nowMs);
        lookX = lerp(centreX.value(nowMs), focusX, f);
        lookY = lerp(centreY.value(nowMs), focusY, f);
        lookZ = lerp(centreZ.value(nowMs), focusZ, f);
        // Pixels per rig-local unit that fit the box; zoom and focus scale it, never below 1.
        float fit = Math.min(FIT_FILL_ACROSS * viewportWidth / fitWidth.value(nowMs),
                FIT_FILL * viewportHeight / fitHeight.value(nowMs));
        scale = Math.max(1f, fit * zoom * lerp(1f, FOCUS_ZOOM, f));
        this.originX = originX;
        this.originY = originY;

        float yawRadians = (float) Math.toRadians(yaw + drift);
        cosYaw = (float) Math.cos(yawRadians);
        sinYaw = (float) Math.sin(yawRadians);
        // Move the look point to the origin, yaw about Y, then pitch about X.
        PreviewMath.identity(view, 0);
        PreviewMath.rotateX(view, 0, (float) Math.toRadians(pitch));
        PreviewMath.rotateY(view, 0, yawRadians);
        PreviewMath.translate(view, 0, -lookX, -lookY, -lookZ);
    }

    /** The world-to-camera matrix for this frame. */
    public float[] view() {
        return view;
    }

    /** Pixels per rig-local unit. */
    public float scale() {
        return scale;
    }

    public float originX() {
        return originX;
    }

    public float originY() {
        return originY;
    }

    /** Rig-local position to screen X. */
    public float screenX(float localX, float localY, float localZ) {
        return originX + scale * PreviewMath.transformX(view, 0, localX, localY, localZ);
    }

    /** Rig-local position to screen Y; screen Y grows downward. */
    public float screenY(float localX, float localY, float localZ) {
        return originY - scale * PreviewMath.transformY(view, 0, localX, localY, localZ);
    }

    /** Camera-space depth of a rig-local position. */
    public float depth(float localX, float localY, float localZ) {
        return PreviewMath.transformZ(view, 0, localX, localY, localZ);
    }

    // ---- the camera's horizontal basis ---------------------------------------------

    /** Screen-right, world X and Z. */
    public float rightX() {
        // Read from the last update, drift included; forward (-sin, cos) is perpendicular to right
        // (cos, sin).
        return cosYaw;
    }

    public float rightZ() {
        return sinYaw;
    }

    /** Forward, horizontally. */
    public float forwardX() {
        return -sinYaw;
    }

    public float forwardZ() {
        return cosYaw;
    }

    // ---- read-out ------------------------------------------------------------------

    /** The view yaw including ambient drift. */
    public float yaw() {
        return yaw + drift;
    }

    public float pitch() {
        return pitch;
    }

    /**
     * Returns the target, so it reads the settled zoom while the shown zoom is still moving.
     */
    public float zoom() {
        return zoomTarget;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float clamp(float v, float lo, float hi) {
        // A NaN input comes back as NaN.
        return v < lo ? lo : Math.min(v, hi);
    }
}
