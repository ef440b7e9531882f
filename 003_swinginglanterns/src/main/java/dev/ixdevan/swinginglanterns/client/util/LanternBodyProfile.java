/*
 * A record describing the swing body of one lantern: its pivot offset inside the supporting block,
 * its suspension length, a capsule (half-length and radius) and two flags. Profiles come from the
 * fixed HANGING constant, from ceilingHung fitted to model bounds, or from wallMounted using the
 * wall direction and hook projection. The pivot methods turn block coordinates into a world pivot,
 * and the static wall helpers give the model drop and yaw.
 */
package dev.ixdevan.swinginglanterns.client.util;

/**
 * The visual-body profile of one supported lantern. Offsets are relative to
 * the supporting block's origin.
 */
public record LanternBodyProfile(
        double pivotOffsetX,
        double pivotOffsetY,
        double pivotOffsetZ,
        double suspensionLength,
        double capsuleHalfLength,
        double capsuleRadius,
        boolean alwaysSolid,
        boolean serverAuthoredSwings) {
    public static final LanternBodyProfile HANGING = new LanternBodyProfile(
            0.5D, 1.0D, 0.5D,
            0.5D,
            0.255D,
            0.215D, false, false);

    /** Added to the measured horizontal reach to get the capsule radius. */
    private static final double CONTACT_MARGIN = 0.027499999999999997D;
    private static final double WALL_HOOK_GAP = 0.0625D;
    private static final double WALL_PIVOT_HEIGHT = 0.75D;
    private static final double WALL_CAPSULE_RADIUS = 0.215D;
    private static final double MIN_MEASURED_SUSPENSION = 0.1D;
    private static final double MAX_MEASURED_SUSPENSION = 1.5D;

    public double pivotX(int blockX) { return blockX + pivotOffsetX; }
    public double pivotY(int blockY, int chainSegments) {
        // Each chain segment raises the pivot by one block; for HANGING, blockY 64 with 2 segments
        // gives 67.0.
        return blockY + chainSegments + pivotOffsetY;
    }
    public double pivotZ(int blockZ) { return blockZ + pivotOffsetZ; }

    /**
     * Profile for a wall-mounted lantern whose pivot is shifted away from the
     * wall by the hook projection.
     */
    public static LanternBodyProfile wallMounted(int boardX, int boardZ,
            int hookProjectionPixels, double modelMinY, double modelMaxY) {
        double hookProjection = hookProjectionPixels / 16.0D;
        double modelHeight = modelMaxY - modelMinY;
        double pivotDrop = WALL_HOOK_GAP + modelHeight;
        // Example: model Y from 0 to 0.5 gives a drop of 0.5625 and a suspension of 0.5625 - 0.25
        // = 0.3125.
        double suspension = clampMeasuredSuspension(pivotDrop - (modelMinY + modelMaxY) / 2.0D);
        return new LanternBodyProfile(
                0.5D - boardX * hookProjection,
                WALL_PIVOT_HEIGHT,
                0.5D - boardZ * hookProjection,
                suspension,
                Math.max(0.0D, modelHeight / 2.0D - WALL_CAPSULE_RADIUS),
                WALL_CAPSULE_RADIUS,
                true,
                true);
    }

    /**
     * Fit a ceiling-hung body to the given model bounds plus the contact
     * margin; non-finite bounds fall back to {@link #HANGING}.
     */
    public static LanternBodyProfile ceilingHung(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)) {
            return HANGING;
        }
        // The widest horizontal extent from the block center; X from 0.3125 to 0.6875 gives a
        // reach of 0.1875 and a radius of 0.215.
        double reach = Math.max(Math.max(0.5D - minX, maxX - 0.5D),
                Math.max(0.5D - minZ, maxZ - 0.5D));
        double radius = reach + CONTACT_MARGIN;
        // Distance from the pivot down to the model's vertical midpoint; Y from 0 to 0.5625 gives
        // 1.0 - 0.28125 = 0.71875.
        double suspension = clampMeasuredSuspension(
                HANGING.pivotOffsetY() - (minY + maxY) / 2.0D);
        // The capsule half-length is the half-height minus the radius, floored at 0, so a squat
        // model becomes a sphere.
        return new LanternBodyProfile(HANGING.pivotOffsetX(), HANGING.pivotOffsetY(),
                HANGING.pivotOffsetZ(), suspension, Math.max(0.0D, (maxY - minY) / 2.0D - radius),
                radius, false, false);
    }

    public LanternBodyProfile keptSolid() {
        return new LanternBodyProfile(pivotOffsetX, pivotOffsetY, pivotOffsetZ,
                suspensionLength, capsuleHalfLength, capsuleRadius, true, serverAuthoredSwings);
    }

    private static double clampMeasuredSuspension(double measured) {
        // Keeps measured suspension within 0.1 to 1.5 blocks, so flat or oversized models still
        // yield a usable length.
        return Math.max(MIN_MEASURED_SUSPENSION, Math.min(MAX_MEASURED_SUSPENSION, measured));
    }

    public static float wallModelDrop(
            double modelMinY, double modelMaxY) {
        return (float) (WALL_HOOK_GAP + (modelMaxY - modelMinY));
    }

    public static float wallModelYawDegrees(int boardX, int boardZ) {
        // boardZ is checked first, so a nonzero boardZ decides the yaw even when boardX is also
        // set.
        if (boardZ < 0) return 90.0F;   // north
        if (boardX > 0) return 180.0F; // east
        return boardZ > 0 ? 270.0F : 0.0F; // south : west
    }
}
