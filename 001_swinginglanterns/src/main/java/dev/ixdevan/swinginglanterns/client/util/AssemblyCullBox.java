package dev.ixdevan.swinginglanterns.client.util;

/**
 * Geometry for culling a lantern's whole hanging assembly.
 *
 * <p>Extent arrays are {@code [minX, minY, minZ, maxX, maxY, maxZ]}; create one with {@link #newExtent()}.
 * Box arrays use the same layout as offsets around the block-entity origin.
 */
public final class AssemblyCullBox {

    /** Extra slack added past the farthest measured point. */
    public static final double MARGIN = 0.5;

    // Offset of the lantern part's frame.
    public static final double PART_OFFSET_X = -0.5;
    /**
     * Subtracting these measures from (0.5, 1, 0.5) of the part's frame, the middle of the cell's
     * top face. The frame's origin corner is then about 1.22 away.
     */
    public static final double PART_OFFSET_Y = -1.0;
    public static final double PART_OFFSET_Z = -0.5;

    /** [minX, minY, minZ, maxX, maxY, maxZ]. */
    public static final int MIN_X = 0, MIN_Y = 1, MIN_Z = 2, MAX_X = 3, MAX_Y = 4, MAX_Z = 5;
    public static final int EXTENT_SIZE = 6;

    // View bobbing amounts for viewPad.
    /** Turn, in radians. */
    public static final double BOB_TURN = 0.014;
    /** Shift, in blocks. */
    public static final double BOB_SHIFT = 0.12;

    private AssemblyCullBox() {}

    /** A new, empty extent. */
    public static float[] newExtent() {
        float[] extent = new float[EXTENT_SIZE];
        clear(extent);
        return extent;
    }

    /** Reset to the empty extent. */
    public static void clear(float[] extent) {
        // Infinite bounds make the first include() set both min and max to that point, and keep
        // isUsable() false until a point is included.
        extent[MIN_X] = Float.POSITIVE_INFINITY;
        extent[MIN_Y] = Float.POSITIVE_INFINITY;
        extent[MIN_Z] = Float.POSITIVE_INFINITY;
        extent[MAX_X] = Float.NEGATIVE_INFINITY;
        extent[MAX_Y] = Float.NEGATIVE_INFINITY;
        extent[MAX_Z] = Float.NEGATIVE_INFINITY;
    }

    public static void include(float[] extent, float x, float y, float z) {
        extent[MIN_X] = Math.min(extent[MIN_X], x);
        extent[MIN_Y] = Math.min(extent[MIN_Y], y);
        extent[MIN_Z] = Math.min(extent[MIN_Z], z);
        extent[MAX_X] = Math.max(extent[MAX_X], x);
        extent[MAX_Y] = Math.max(extent[MAX_Y], y);
        extent[MAX_Z] = Math.max(extent[MAX_Z], z);
    }

    /**
     * Rejects an empty extent and any NaN or infinite bound.
     */
    public static boolean isUsable(float[] extent) {
        for (int i = 0; i < EXTENT_SIZE; i++) {
            if (!Float.isFinite(extent[i])) {
                return false;
            }
        }
        return extent[MIN_X] <= extent[MAX_X] && extent[MIN_Y] <= extent[MAX_Y] && extent[MIN_Z] <= extent[MAX_Z];
    }

    /** Corner {@code corner}'s coordinate on {@code axis} (0=x, 1=y, 2=z), bit set = the max face. */
    public static float corner(float[] extent, int corner, int axis) {
        // For example, corner 5 (binary 101) takes max x, min y and max z.
        return ((corner >> axis) & 1) == 0 ? extent[axis] : extent[axis + 3];
    }

    /** Distance from the origin to the farthest corner of an extent shifted by an offset. */
    public static double farthestCorner(float[] extent, double offX, double offY, double offZ) {
        // Squared distances are compared, with one square root at the end. A NaN coordinate can
        // carry through to the result; assemblyBox rejects that.
        double farthest = 0.0;
        for (int c = 0; c < 8; c++) {
            double dx = corner(extent, c, 0) + offX;
            double dy = corner(extent, c, 1) + offY;
            double dz = corner(extent, c, 2) + offZ;
            farthest = Math.max(farthest, dx * dx + dy * dy + dz * dz);
        }
        return Math.sqrt(farthest);
    }

    /** Reach of a link part's extent from its hanging point. */
    public static double linkRadius(float[] extent) {
        return farthestCorner(extent, PART_OFFSET_X, PART_OFFSET_Y, PART_OFFSET_Z);
    }

    /** Reach of a hung body's extent from its hanging point, with the body raised by {@code bodyLift}. */
    public static double hungBodyRadius(float[] extent, double bodyLift) {
        return farthestCorner(extent, PART_OFFSET_X, PART_OFFSET_Y + bodyLift, PART_OFFSET_Z);
    }

    /** Reach of the body's extent from the pivot, with the body raised by {@code bodyLift}. */
    public static double pivotBodyRadius(float[] extent, double pivotX, double pivotY, double pivotZ, double bodyLift) {
        // Negating the pivot measures from the pivot instead of the origin.
        return farthestCorner(extent, -pivotX, -pivotY + bodyLift, -pivotZ);
    }

    /** A sphere's radius: the non-negative reach plus the part's radius and the margin. */
    public static double radius(double longestLink, double partRadius, double margin) {
        // Only the reach is floored at zero; the part radius and margin are added as given.
        return Math.max(0.0, longestLink) + partRadius + margin;
    }

    /** Box around the whole assembly, written into {@code out}; false if it would not be finite. */
    public static boolean assemblyBox(
            int linkCount,
            double longestLink,
            double linkRadius,
            float[] bodyExtent,
            double bodyLift,
            double pivotX,
            double pivotY,
            double pivotZ,
            double margin,
            double[] out
    ) {
        double radius;
        double cx, cy, cz;
        // Each link counts as at least one block of reach, so a longestLink below linkCount is
        // raised to it. The center sits at (0.5, 1 + linkCount, 0.5); with 2 links, y = 3.
        if (linkCount > 0) {
            // Hung from links: a sphere around the top of the links covering any swing.
            radius = radius(
                    Math.max(linkCount, longestLink),
                    Math.max(linkRadius, hungBodyRadius(bodyExtent, bodyLift)),
                    margin
            );
            cx = 0.5;
            cy = 1.0 + linkCount;
            cz = 0.5;

        } else {
            // No links: a sphere around the pivot.
            radius = radius(0.0, pivotBodyRadius(bodyExtent, pivotX, pivotY, pivotZ, bodyLift), margin);
            cx = pivotX;
            cy = pivotY;
            cz = pivotZ;
        }

        // Checked before bounds(), since min and max against NaN would write NaN into out. On
        // false, out is left untouched.
        if (!Double.isFinite(radius) || !Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz)) {
            return false;
        }

        bounds(cx, cy, cz, radius, out);
        return true;
    }

    /** Box around a sphere, always containing the unit block cell. */
    public static void bounds(double cx, double cy, double cz, double radius, double[] out) {
        // The box always covers the block's own cell: center y = 3 with radius 1.5 gives minY 0
        // rather than 1.5, and maxY 4.5.
        out[MIN_X] = Math.min(0.0, cx - radius);
        out[MIN_Y] = Math.min(0.0, cy - radius);
        out[MIN_Z] = Math.min(0.0, cz - radius);
        out[MAX_X] = Math.max(1.0, cx + radius);
        out[MAX_Y] = Math.max(1.0, cy + radius);
        out[MAX_Z] = Math.max(1.0, cz + radius);
    }

    /**
     * Padding for a box given a turn and a shift: the shift plus the turn times the distance to the
     * box's farthest corner. Zero when neither is positive.
     */
    public static double viewPad(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double bobTurn, double bobShift) {
        // Each amount is floored at zero separately. For a box from (-1, -2, -1) to (2, 4, 2) the
        // farthest corner is sqrt(24) ≈ 4.90 away, so the pad is 0.12 + 0.014 × 4.90 ≈ 0.189.
        if (bobTurn <= 0.0 && bobShift <= 0.0) {
            return 0.0;
        }

        double x = Math.max(Math.abs(minX), Math.abs(maxX));
        double y = Math.max(Math.abs(minY), Math.abs(maxY));
        double z = Math.max(Math.abs(minZ), Math.abs(maxZ));
        return Math.max(0.0, bobShift) + Math.max(0.0, bobTurn) * Math.sqrt(x * x + y * y + z * z);
    }

    /** Point containment against a {@code [minX, minY, minZ, maxX, maxY, maxZ]} box, widened by {@code margin}. */
    public static boolean contains(double[] box, double x, double y, double z, double margin) {
        // Points on the edges count as inside; a negative margin shrinks the box.
        return x >= box[MIN_X] - margin
            && x <= box[MAX_X] + margin
            && y >= box[MIN_Y] - margin
            && y <= box[MAX_Y] + margin
            && z >= box[MIN_Z] - margin
            && z <= box[MAX_Z] + margin;
    }

    /**
     * Whether a horizontal offset lies within the render distance plus one chunk.
     */
    public static boolean isDrawnWhereItStands(double dx, double dz, int renderDistanceChunks) {
        // A negative render distance counts as zero, giving one chunk of 16 blocks; at 12 chunks
        // the reach is 208. Squared distances avoid a square root.
        double reach = (Math.max(0, renderDistanceChunks) + 1) * 16.0;
        return dx * dx + dz * dz <= reach * reach;
    }

}
