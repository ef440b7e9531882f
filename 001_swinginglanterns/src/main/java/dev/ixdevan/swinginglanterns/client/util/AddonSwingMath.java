package dev.ixdevan.swinginglanterns.client.util;

/**
 * Lantern swing computations shared by the optional add-on integrations.
 */
public final class AddonSwingMath {

    private AddonSwingMath() {}

    /**
     * One unit hang direction {@code [x, y, z]} from two tilts in degrees, written into {@code out}.
     *
     * <p>A non-zero hinge swings about that single axis; a zero hinge combines both tilts.
     *
     * <p>{@code maxAngleRadians} clamps the swing away from hanging straight down. Pass zero or negative for no clamp.
     */
    public static void windDirection(
            float tiltXDegrees,
            float tiltZDegrees,
            double hingeX,
            double hingeZ,
            double maxAngleRadians,
            float[] out
    ) {
        double a = Math.toRadians(tiltXDegrees);
        double b = Math.toRadians(tiltZDegrees);
        if (hingeX == 0.0 && hingeZ == 0.0) {
            // Rz(b) Rx(a) (0,-1,0).
            double dx = Math.cos(a) * Math.sin(b);
            double dy = -Math.cos(a) * Math.cos(b);
            double dz = -Math.sin(a);
            // -dy is the cosine of the angle from straight down, so the clamp fires only past the
            // limit. It keeps the horizontal heading and sets the tilt to exactly the limit. With
            // a 30° limit and a 60° tilt, the horizontal part goes from about 0.866 to 0.5 and dy
            // becomes about -0.866.
            if (maxAngleRadians > 0.0 && -dy < Math.cos(maxAngleRadians)) {
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // A near-zero horizontal part here means the direction points almost straight up
                // and has no heading to keep, so it is left unclamped.
                if (horizontal > 1e-9) {
                    double s = Math.sin(maxAngleRadians) / horizontal;
                    dx *= s;
                    dz *= s;
                    dy = -Math.cos(maxAngleRadians);
                }
            }
            out[0] = (float) dx;
            out[1] = (float) dy;
            out[2] = (float) dz;
        } else {
            // The hinge weights the tilts: a hinge of (1, 0) uses only the x tilt. The clamp is
            // symmetric about hanging straight down.
            double angle = a * hingeX + b * hingeZ;
            if (maxAngleRadians > 0.0) {
                angle = Math.max(-maxAngleRadians, Math.min(maxAngleRadians, angle));
            }
            double s = Math.sin(angle);
            // The result is perpendicular to the hinge, so the swing stays in the plane across it.
            // It is unit length only when the hinge is. A hinge of (1, 0) gives (0, -cos a, -sin
            // a), which matches the zero-hinge result with no z tilt.
            out[0] = (float) (hingeZ * s);
            out[1] = (float) -Math.cos(angle);
            out[2] = (float) (-hingeX * s);
        }
    }

    /**
     * The hinge's horizontal normal, signed toward {@code (towardX, towardZ)}; when that direction lies nearly along the
     * hinge, the sign follows its component along the hinge instead. Written into {@code out[0..1]}.
     */
    public static void hingedServerPush(int towardX, int towardZ, double hingeX, double hingeZ, double[] out) {
        // The hinge is used as given, not normalized, so the 0.5 test compares raw dot products.
        // Only with a unit hinge and a unit offset does it mean within 30° of the hinge line.
        double nx = -hingeZ;
        double nz = hingeX;
        double across = towardX * nx + towardZ * nz;
        double side = Math.abs(across) < 0.5 ? ((towardX * hingeX + towardZ * hingeZ) >= 0.0 ? 1.0 : -1.0) : Math.signum(across);
        out[0] = nx * side;
        out[1] = nz * side;
    }

    /**
     * A push expressed across a hinge: the hinge's horizontal unit normal, signed by the push.
     *
     * @param out the result in the first two slots: (0, 0) for no push, and the push's own unit vector for a zero hinge.
     */
    public static void acrossHinge(double pushX, double pushZ, double hingeX, double hingeZ, double[] out) {
        double pushLength = Math.sqrt(pushX * pushX + pushZ * pushZ);
        double hingeLength = Math.sqrt(hingeX * hingeX + hingeZ * hingeZ);
        // A zero, NaN or infinite push gives no direction.
        if (pushLength <= 1e-9 || !Double.isFinite(pushLength)) {
            out[0] = 0.0;
            out[1] = 0.0;
            return;
        }
        if (hingeLength <= 1e-9 || !Double.isFinite(hingeLength)) {
            out[0] = pushX / pushLength;
            out[1] = pushZ / pushLength;
            return;
        }
        double hx = hingeX / hingeLength;
        double hz = hingeZ / hingeLength;
        double nx = -hz;
        double nz = hx;
        // across is the sine of the angle between the push and the hinge. Below 0.5 the push lies
        // within 30° of the hinge line, so the side comes from the along-hinge component; a push
        // exactly along the hinge still picks a side.
        double across = (pushX * nx + pushZ * nz) / pushLength;
        double side = Math.abs(across) < 0.5 ? ((pushX * hx + pushZ * hz) / pushLength >= 0.0 ? 1.0 : -1.0) : Math.signum(across);
        out[0] = nx * side;
        out[1] = nz * side;
    }
}
