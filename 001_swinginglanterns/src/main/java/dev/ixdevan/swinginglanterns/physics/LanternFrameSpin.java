package dev.ixdevan.swinginglanterns.physics;

/**
 * Converts one tick of a lantern frame's rotation into a spin vector and computes the
 * rotating-frame centrifugal term for that spin.
 */
public final class LanternFrameSpin {
    /** Largest rotation per tick that is accepted. */
    private static final double MAX_ANGLE_PER_TICK = Math.toRadians(150.0);
    /** Largest spin magnitude accepted, in radians per tick. */
    private static final double MAX_SPIN_PER_TICK = 1.4;
    /**
     * Allowed error on column lengths (1) and pairwise column dot products (0).
     */
    private static final double RIGIDITY_TOLERANCE = 0.02;

    private LanternFrameSpin() {}

    /**
     * @param columnX/columnY/columnZ columns of the rotation delta (rotation minus identity)
     * @param out model-local spin delta in radians/tick
     */
    public static boolean deltaRotationToSpin(double[] columnX, double[] columnY,
                                              double[] columnZ, double[] out) {
        if (columnX == null || columnY == null || columnZ == null
            || out == null || columnX.length < 3 || columnY.length < 3
            || columnZ.length < 3 || out.length < 3) return false;
        for (int axis = 0; axis < 3; axis++) {
            if (!isFinite(columnX[axis]) || !isFinite(columnY[axis])
                || !isFinite(columnZ[axis])) return false;
        }

        // Adding the identity turns the delta columns into the rotation matrix.
        double m00 = 1.0 + columnX[0], m01 = columnY[0], m02 = columnZ[0];
        double m10 = columnX[1], m11 = 1.0 + columnY[1], m12 = columnZ[1];
        double m20 = columnX[2], m21 = columnY[2], m22 = 1.0 + columnZ[2];
        if (!isRotation(m00, m01, m02, m10, m11, m12, m20, m21, m22)) return false;

        // The antisymmetric part of a rotation matrix is the axis scaled by sin(angle).
        double sx = 0.5 * (m21 - m12);
        double sy = 0.5 * (m02 - m20);
        double sz = 0.5 * (m10 - m01);
        double sine = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // The trace of a rotation equals 1 + 2cos(angle).
        double cosine = 0.5 * (m00 + m11 + m22 - 1.0);
        // atan2 stays accurate near 0 where asin and acos lose precision. Near 180° the
        // antisymmetric part vanishes and the axis cannot be recovered this way, which the 150°
        // cap stays clear of.
        double angle = Math.atan2(sine, cosine);
        if (!isFinite(angle) || Math.abs(angle) > MAX_ANGLE_PER_TICK) return false;
        // A rotation this close to identity yields zero spin.
        if (sine <= 1.0e-12) {
            out[0] = 0.0;
            out[1] = 0.0;
            out[2] = 0.0;
            return true;
        }

        // Rescales sin(angle) * axis to angle * axis. For example, 90° about Z gives sz=1, sine=1
        // and spin (0,0,π/2).
        double scale = angle / sine;
        double spinX = sx * scale;
        double spinY = sy * scale;
        double spinZ = sz * scale;
        double spin = Math.sqrt(spinX * spinX + spinY * spinY + spinZ * spinZ);
        // The spin magnitude equals the angle, so this caps the rotation at 1.4 rad (about 80°)
        // per tick. The 90° example above is rejected here.
        if (!isFinite(spin) || spin > MAX_SPIN_PER_TICK) return false;
        out[0] = spinX;
        out[1] = spinY;
        out[2] = spinZ;
        return true;
    }

    /**
     * Rigid rotating-frame apparent force, per unit mass: -omega x (omega x r),
     * written as r*(omega.omega) - omega*(omega.r).
     */
    public static void centrifugalAt(double omegaX, double omegaY, double omegaZ,
                                     double pointX, double pointY, double pointZ,
                                     double[] out) {
        // Example: omega (0,1,0) at point (2,3,0) gives (2,0,0), pointing outward from the axis
        // with magnitude omega² times the distance from the axis. out must hold at least 3 values.
        double omegaSquared = omegaX * omegaX + omegaY * omegaY + omegaZ * omegaZ;
        double dot = omegaX * pointX + omegaY * pointY + omegaZ * pointZ;
        out[0] = omegaSquared * pointX - dot * omegaX;
        out[1] = omegaSquared * pointY - dot * omegaY;
        out[2] = omegaSquared * pointZ - dot * omegaZ;
    }

    /**
     * Tests that the columns have unit length and are mutually orthogonal, within
     * RIGIDITY_TOLERANCE.
     */
    private static boolean isRotation(double m00, double m01, double m02,
                                      double m10, double m11, double m12,
                                      double m20, double m21, double m22) {
        if (offBy(m00 * m00 + m10 * m10 + m20 * m20, 1.0)
            || offBy(m01 * m01 + m11 * m11 + m21 * m21, 1.0)
            || offBy(m02 * m02 + m12 * m12 + m22 * m22, 1.0)) return false;
        return !offBy(m00 * m01 + m10 * m11 + m20 * m21, 0.0)
            && !offBy(m00 * m02 + m10 * m12 + m20 * m22, 0.0)
            && !offBy(m01 * m02 + m11 * m12 + m21 * m22, 0.0);
    }

    private static boolean offBy(double value, double expected) {
        return Math.abs(value - expected) > RIGIDITY_TOLERANCE;
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
