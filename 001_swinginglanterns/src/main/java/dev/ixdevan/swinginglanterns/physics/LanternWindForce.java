package dev.ixdevan.swinginglanterns.physics;

/** Tilt-derived horizontal accelerations for the lantern wire. */
public final class LanternWindForce {

    private LanternWindForce() {}

    /** Bound applied by {@link #clampTilt}, in degrees. */
    public static final float MAX_TILT_DEGREES = 24.0f;

    /** Bound applied to the tilt before {@link #accelX} and {@link #accelZ} derive their force,
     *  in degrees. Looser than {@link #MAX_TILT_DEGREES}. */
    public static final float MAX_FORCE_TILT_DEGREES = 38.0f;

    /** X acceleration: {@code gravityForce * tan(tiltZ)}, with the tilt clamped to
     *  {@link #MAX_FORCE_TILT_DEGREES}. */
    public static double accelX(double gravityForce, float tiltZ) {
        // Positive tiltZ gives positive X acceleration. At the 38° cap, tan is about 0.78, so the
        // magnitude never exceeds about 0.78 × gravityForce.
        return gravityForce
                * Math.tan(Math.toRadians(clampForceTilt(tiltZ)));
    }

    /** Z acceleration: {@code -gravityForce * tan(tiltX)}, with the tilt clamped to
     *  {@link #MAX_FORCE_TILT_DEGREES}. It carries the opposite sign of {@link #accelX}. */
    public static double accelZ(double gravityForce, float tiltX) {
        // The negation makes positive tiltX push toward negative Z, unlike accelX.
        return -gravityForce
                * Math.tan(Math.toRadians(clampForceTilt(tiltX)));
    }

    /** Clamp a tilt angle (degrees) to {@code [-MAX_TILT_DEGREES, MAX_TILT_DEGREES]}. */
    public static float clampTilt(float degrees) {
        // This bound applies only to callers of clampTilt. The force methods use the looser 38°
        // bound instead.
        return Math.max(-MAX_TILT_DEGREES, Math.min(MAX_TILT_DEGREES, degrees));
    }

    /** Clamp a tilt angle (degrees) to {@code [-MAX_FORCE_TILT_DEGREES, MAX_FORCE_TILT_DEGREES]}. */
    private static float clampForceTilt(float degrees) {
        return Math.max(-MAX_FORCE_TILT_DEGREES, Math.min(MAX_FORCE_TILT_DEGREES, degrees));
    }
}
