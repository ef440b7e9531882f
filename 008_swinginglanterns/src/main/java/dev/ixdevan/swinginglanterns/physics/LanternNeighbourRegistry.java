package dev.ixdevan.swinginglanterns.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rebuilt-each-frame registry of every nearby lantern chain's collision capsules, binned into a
 * uniform spatial grid by each chain's centroid.
 *
 * Double-buffered so the per-frame rebuild allocates nothing once warm: entries are pooled and
 * reused, the published grid is read untouched while the next frame fills the other grid.
 */
public final class LanternNeighbourRegistry
{
    public static final double MAX_INTERACTION_RADIUS = 4.0;

    private static final int CELL_SIZE = 8;

    /**
     * Capsules beyond this count are silently dropped by Entry.add.
     */
    public static final int MAX_CAPSULES = 34;

    /**
     * Capsule arrays are meaningful only below capsuleCount. Slots past it keep stale values from
     * earlier frames.
     */
    public static final class Entry
    {
        public long id;

        // Structure-of-arrays capsules.
        public int capsuleCount;
        public final double[] startX = new double[MAX_CAPSULES];
        public final double[] startY = new double[MAX_CAPSULES];
        public final double[] startZ = new double[MAX_CAPSULES];
        public final double[] endX = new double[MAX_CAPSULES];
        public final double[] endY = new double[MAX_CAPSULES];
        public final double[] endZ = new double[MAX_CAPSULES];
        public final double[] radius = new double[MAX_CAPSULES];

        /** Capsule end-point centroid and the farthest capsule reach, derived once when the entry is
         *  closed so a query can cull a whole chain with one test. */
        public double centreX;
        public double centreY;
        public double centreZ;
        public double extent;

        /** Pooled records are reset in place to avoid allocating a list of capsule objects per chain. */
        void reset(long newId)
        {
            // Arrays are not cleared here; capsuleCount alone marks which slots are live.
            id = newId;
            capsuleCount = 0;
            centreX = centreY = centreZ = 0.0;
            extent = 0.0;
        }

        void add(double sx, double sy, double sz, double ex, double ey, double ez, double capsuleRadius)
        {
            // Past MAX_CAPSULES the entry covers only the first 34 capsules of the chain.
            if (capsuleCount >= MAX_CAPSULES) return;
            int index = capsuleCount++;
            startX[index] = sx;
            startY[index] = sy;
            startZ[index] = sz;
            endX[index] = ex;
            endY[index] = ey;
            endZ[index] = ez;
            radius[index] = capsuleRadius;
        }

        void finish()
        {
            if (capsuleCount == 0) return;

            double sumX = 0.0;
            double sumY = 0.0;
            double sumZ = 0.0;

            for (int index = 0; index < capsuleCount; index++)
            {
                // Both endpoints of every capsule count, so the centroid averages 2 * capsuleCount
                // points. One capsule from (0,0,0) to (2,0,0) gives centre (1,0,0).
                sumX += startX[index] + endX[index];
                sumY += startY[index] + endY[index];
                sumZ += startZ[index] + endZ[index];
            }

            double sampleCount = capsuleCount * 2.0;
            centreX = sumX / sampleCount;
            centreY = sumY / sampleCount;
            centreZ = sumZ / sampleCount;

            double furthest = 0.0;

            for (int index = 0; index < capsuleCount; index++)
            {
                // The farthest endpoint plus its radius bounds every capsule. The capsule above
                // with radius 0.5 gives extent 1.5.
                furthest = Math.max(furthest, distanceTo(startX[index], startY[index], startZ[index])
                    + radius[index]);
                furthest = Math.max(furthest, distanceTo(endX[index], endY[index], endZ[index])
                    + radius[index]);
            }

            extent = furthest;
        }

        private double distanceTo(double px, double py, double pz)
        {
            double dx = px - centreX;
            double dy = py - centreY;
            double dz = pz - centreZ;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    private Map<Long, List<Entry>> published = new HashMap<>();
    private Map<Long, List<Entry>> building = new HashMap<>();

    // Entry pool, double-buffered in step with the grids so the publish swap also swaps which pool
    // the next frame draws from.
    private List<Entry> readPool = new ArrayList<>();
    private List<Entry> writePool = new ArrayList<>();
    private int poolUsed;

    /** Starts a fresh frame: publish the grid built last frame and return the other for writing. */
    public void beginFrame()
    {
        // Entries handed out by collectNear before this call belong to the pool that open() now
        // reuses. References to them must not be kept across beginFrame.
        Map<Long, List<Entry>> swapGrid = published;

        published = building;
        building = swapGrid;
        building.clear();

        List<Entry> swapPool = readPool;

        readPool = writePool;
        writePool = swapPool;
        poolUsed = 0;
    }

    /** Opens an entry to be filled capsule by capsule. Pooled, not allocated. */
    public Entry open(long id)
    {
        Entry entry;

        // Pooled entries are used first. A new one is allocated only when a frame needs more
        // entries than this pool has ever held.
        if (poolUsed < writePool.size())
        {
            entry = writePool.get(poolUsed);
        }
        else
        {
            entry = new Entry();
            writePool.add(entry);
        }

        poolUsed++;
        entry.reset(id);
        return entry;
    }

    /** Appends one capsule to an open entry. */
    public void addCapsule(Entry entry, double sx, double sy, double sz, double ex, double ey, double ez, double capsuleRadius)
    {
        if (entry != null) entry.add(sx, sy, sz, ex, ey, ez, capsuleRadius);
    }

    /** Closes an entry and bins it into the cell of its centroid; empty entries are not published. */
    public void close(Entry entry)
    {
        // Empty entries still use a pool slot but never reach the grid.
        if (entry == null || entry.capsuleCount == 0) return;

        entry.finish();
        building.computeIfAbsent(cellKey(entry.centreX, entry.centreY, entry.centreZ), ignored -> new ArrayList<>()).add(entry);
    }

    /**
     * Fills {@code out} with the published entries in the 3x3x3 cell neighbourhood of the point whose
     * reach plus the interaction radius covers it, skipping {@code excludeId}.
     */
    public void collectNear(double x, double y, double z, long excludeId, List<Entry> out)
    {
        // out is cleared first, so one list can be reused across queries.
        out.clear();

        // floorDiv rounds toward negative infinity. x = -0.5 floors to -1 and lands in cell -1,
        // while x = 7.9 lands in cell 0.
        int centreCellX = Math.floorDiv((int) Math.floor(x), CELL_SIZE);
        int centreCellY = Math.floorDiv((int) Math.floor(y), CELL_SIZE);
        int centreCellZ = Math.floorDiv((int) Math.floor(z), CELL_SIZE);

        for (int cellX = -1; cellX <= 1; cellX++)
        {
            for (int cellY = -1; cellY <= 1; cellY++)
            {
                for (int cellZ = -1; cellZ <= 1; cellZ++)
                {
                    List<Entry> cell = published.get(packCell(
                        centreCellX + cellX,
                        centreCellY + cellY,
                        centreCellZ + cellZ));

                    if (cell == null) continue;

                    for (int entryIndex = 0; entryIndex < cell.size(); entryIndex++)
                    {
                        Entry entry = cell.get(entryIndex);
                        // Skips the caller's own chain.
                        if (entry.id == excludeId) continue;
                        double dx = entry.centreX - x;
                        double dy = entry.centreY - y;
                        double dz = entry.centreZ - z;
                        double reach = entry.extent + MAX_INTERACTION_RADIUS;
                        // Squared distances avoid a sqrt. With extent 1.5 the reach is 5.5, so a
                        // centroid up to 5.5 away is kept.
                        if (dx * dx + dy * dy + dz * dz > reach * reach) continue;

                        out.add(entry);
                    }
                }
            }
        }
    }

    public boolean isEmpty()
    {
        // Reflects only the published grid, not entries being built for the next frame.
        return published.isEmpty();
    }

    public void clear()
    {
        // Pools are emptied too, so the next frame allocates its entries again.
        published.clear();
        building.clear();
        readPool.clear();
        writePool.clear();
        poolUsed = 0;
    }

    private static long cellKey(double x, double y, double z)
    {
        int cellX = Math.floorDiv((int) Math.floor(x), CELL_SIZE);
        int cellY = Math.floorDiv((int) Math.floor(y), CELL_SIZE);
        int cellZ = Math.floorDiv((int) Math.floor(z), CELL_SIZE);

        return packCell(cellX, cellY, cellZ);
    }

    /**
     * Packs three 21-bit cell coordinates into one key. Each axis is masked so a span beyond ±1M cells
     * wraps instead of corrupting neighbouring axes. Takes the already-floored int coords.
     */
    private static long packCell(int cellX, int cellY, int cellZ)
    {
        // Example: cell (-1, 0, 1) packs to (0x1FFFFF << 42) | 1. Cells 2^21 apart on an axis
        // share a key.
        return ((cellX & 0x1FFFFFL) << 42) | ((cellY & 0x1FFFFFL) << 21) | (cellZ & 0x1FFFFFL);
    }
}
