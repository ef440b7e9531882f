package dev.ixdevan.swinginglanterns.client.ui.core;

/// Collects consecutive solid-rect fills and hands them to the backend in one
/// [Target#fillRun] call. A run of a single rect goes to [Target#fillOne]
/// instead.
public final class FillRun {
    /// Five ints per fill: x0, y0, x1, y1, argb.
    public static final int INTS = 5;

    /**
     * Room for 64 rects to start. add() doubles it, so the length stays a multiple of INTS.
     */
    private int[] rects = new int[INTS * 64];
    private int count;

    public boolean isEmpty() {
        return count == 0;
    }

    public int count() {
        return count;
    }

    public void add(int x0, int y0, int x1, int y1, int argb) {
        int at = count * INTS;
        // One add needs one more rect, so a single doubling is always enough room.
        if (at + INTS > rects.length) rects = java.util.Arrays.copyOf(rects, rects.length * 2);
        rects[at] = x0;
        rects[at + 1] = y0;
        rects[at + 2] = x1;
        rects[at + 3] = y1;
        rects[at + 4] = argb;
        count++;
    }

    /// Hands the accumulated run to the backend and empties the buffer. A run of
    /// one is sent as a single fill.
    public void flush(Target target) {
        int n = count;
        if (n == 0) return;
        // The count is zeroed before the target runs. A target that throws leaves an empty buffer,
        // so the run is not sent twice.
        count = 0;
        if (n == 1) target.fillOne(rects[0], rects[1], rects[2], rects[3], rects[4]);
        else target.fillRun(java.util.Arrays.copyOf(rects, n * INTS), n);
    }

    /**
     * Drops pending fills without sending them. The grown array is kept.
     */
    public void clear() {
        count = 0;
    }

    /// Receives flushed fills.
    public interface Target {
        /// One solid rect.
        void fillOne(int x0, int y0, int x1, int y1, int argb);

        /// [count] rects packed [INTS] to a rect in [rects], laid out as
        /// x0, y0, x1, y1, argb.
        void fillRun(int[] rects, int count);
    }

    /// A backend's quad emitter.
    public interface Vertices {
        void vertex(float x, float y, int argb);
    }

    /// Emits [count] rects as four vertices each. The corners are ordered so the
    /// first vertex is the larger x and y.
    public static void vertices(int[] rects, int count, Vertices out) {
        for (int i = 0; i < count; i++) {
            int at = i * INTS;
            int x0 = rects[at], y0 = rects[at + 1], x1 = rects[at + 2], y1 = rects[at + 3];
            int argb = rects[at + 4];
            // Sorts each axis so x0 >= x1 and y0 >= y1. For example, (2,3)-(10,8) gives the
            // vertices (10,8), (10,3), (2,3), (2,8).
            if (x0 < x1) { int t = x0; x0 = x1; x1 = t; }
            if (y0 < y1) { int t = y0; y0 = y1; y1 = t; }
            out.vertex(x0, y0, argb);
            out.vertex(x0, y1, argb);
            out.vertex(x1, y1, argb);
            out.vertex(x1, y0, argb);
        }
    }
}
