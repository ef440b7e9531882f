package dev.ixdevan.swinginglanterns.physics;

/**
 * Pure mapping between server-side lantern-link blocks and client solver segments.
 */
public final class LanternAssemblyMapping {
    public static final int NO_ASSEMBLY_TARGET = Integer.MIN_VALUE;

    private LanternAssemblyMapping() {}

    /** Map a stored block from origin-up to rendered lantern-down segment order. */
    public static int solverSegmentForLink(int linkCount, int originLinkIndex) {
        if (linkCount <= 0 || originLinkIndex < 0 || originLinkIndex >= linkCount) {
            return -1;
        }
        return linkCount - 1 - originLinkIndex;
    }

    /**
     * Flips the position along the link, e.g. 0.25 becomes 0.75.
     */
    public static double solverTForLinkOffset(double originLinkOffset) {
        return 1.0 - clamp01(originLinkOffset);
    }

    /**
     * Result values:
     * <ul>
     *   <li>{@code -1}: target is the saved lantern block itself.</li>
     *   <li>{@code 0..count-1}: link above the lantern; 0 is the first link.</li>
     *   <li>{@link #NO_ASSEMBLY_TARGET}: target outside the assembly.</li>
     * </ul>
     */
    public static int linkForTargetBlockY(int lanternY, int linkCount, int targetY) {
        int deltaY = targetY - lanternY;
        if (deltaY == 0) return -1;
        // Rejects targets below the lantern and above the top link. With lanternY 64 and 3 links,
        // y 67 gives link 2 and y 68 gives NO_ASSEMBLY_TARGET.
        if (deltaY <= 0 || deltaY > linkCount) return NO_ASSEMBLY_TARGET;
        return deltaY - 1;
    }

    /**
     * Fraction of the hit height inside the block, e.g. hit 64.3 on block 64 gives 0.3.
     */
    public static double linkOffsetFromHitY(int targetY, double hitY) {
        return clamp01(hitY - targetY);
    }

    private static double clamp01(double value) {
        // Non-finite input maps to the midpoint instead of spreading NaN.
        if (!Double.isFinite(value)) return 0.5;
        return value < 0 ? 0 : Math.min(value, 1);
    }
}
