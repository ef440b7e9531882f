package dev.ixdevan.swinginglanterns.client.util;

/**
 * Moves particle positions spawned near an armed lantern by that lantern's affine pose.
 */
public final class LanternParticleFollow {
    /** Kill switch: {@code -Dswinginglanterns.disableParticleFollow=true}. */
    public static final boolean DISABLED =
            Boolean.getBoolean("swinginglanterns.disableParticleFollow");

    static final boolean DEBUG =
            Boolean.getBoolean("swinginglanterns.debugParticleFollow");

    static final double REACH = 1.0D;

    /** Armed transform and the thread that armed it. */
    private static boolean armed;
    /**
     * One static slot for the whole process. isArmed only reports true on the thread that armed
     * it.
     */
    private static Thread owner;
    private static double originX, originY, originZ;
    /**
     * m[0..8] hold the linear part and m[9..11] hold the translation.
     */
    private static float m00, m01, m02, m10, m11, m12, m20, m21, m22, m30, m31, m32;

    /** Bit set of the components already served from the current transform evaluation. */
    private static int served;
    private static double outX, outY, outZ;

    // Diagnostics
    private static boolean captureBound;
    private static long armedCount;
    private static long movedCount;
    private static long outOfReachCount;

    private LanternParticleFollow() {}

    /** Arms the calling thread with the given 4x3 affine transform around a block origin. */
    public static void arm(float[] m, int pivotX, int pivotY, int pivotZ) {
        // When disabled, the call does nothing and the state stays unarmed.
        if (DISABLED) return;
        m00 = m[0]; m01 = m[1]; m02 = m[2];
        m10 = m[3]; m11 = m[4]; m12 = m[5];
        m20 = m[6]; m21 = m[7]; m22 = m[8];
        m30 = m[9]; m31 = m[10]; m32 = m[11];
        originX = pivotX; originY = pivotY; originZ = pivotZ;
        // Resets the shared evaluation, so the next query computes against the new transform.
        served = 0;
        owner = Thread.currentThread();
        armed = true;
        ++armedCount;
    }

    public static void disarm() {
        armed = false;
        served = 0;
    }

    /** Whether the calling thread is the one that armed the transform. */
    public static boolean isArmed() {
        return armed && Thread.currentThread() == owner;
    }

    public static void markCaptureBound() {
        captureBound = true;
    }

    public static boolean captureBound() {
        return captureBound;
    }

    /** Disarms and drops the owning thread. */
    public static void clear() {
        disarm();
        owner = null;
    }

    static String statsLine(int capturedPoses) {
        return String.format(
                "Particle follow: armed=%d moved=%d outOfReach=%d poses=%d captureBound=%b",
                armedCount, movedCount, outOfReachCount, capturedPoses, captureBound);
    }

    /**
     * Returns one transformed coordinate (0 = x, 1 = y, 2 = z). The three component queries of one
     * position share a single transform evaluation; a repeated component starts a new one.
     */
    public static double component(int index, double x, double y, double z) {
        // Querying x, y and z in turn computes once and reuses the result. After all three bits
        // are set (7), served resets. Asking for a component already served forces a fresh compute
        // with the new coordinates.
        int bit = 1 << index;
        if (served == 0 || (served & bit) != 0) {
            compute(x, y, z);
            served = 0;
        }
        served |= bit;
        double result = index == 0 ? outX : index == 1 ? outY : outZ;
        if (served == 7) served = 0;
        return result;
    }

    private static void compute(double x, double y, double z) {
        double lx = x - originX;
        double ly = y - originY;
        double lz = z - originZ;
        // Only points within one block around the armed cell are transformed.
        if (lx >= -1.0D && lx <= 2.0D && ly >= -1.0D && ly <= 2.0D && lz >= -1.0D && lz <= 2.0D) {
            // Row-vector product plus translation, done in cell-local space and then shifted back
            // to world coordinates.
            outX = originX + (m00 * lx + m10 * ly + m20 * lz + m30);
            outY = originY + (m01 * lx + m11 * ly + m21 * lz + m31);
            outZ = originZ + (m02 * lx + m12 * ly + m22 * lz + m32);
            ++movedCount;
            return;
        }
        // Points out of reach pass through unchanged.
        outX = x;
        outY = y;
        outZ = z;
        ++outOfReachCount;
    }

}
