package dev.ixdevan.swinginglanterns.client.util;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-chunk registry of free chain columns. The WORKING map is the mutable
 * record (lowest cell -> links above it); every change republishes an
 * immutable copy of that chunk into PUBLISHED, which is what {@link #role}
 * reads.
 */
public final class FreeChainColumns {

    /** The most links a column may have above its lowest piece; caps the upward walk. */
    public static final int MAX_LINKS = 32;

    /** How far {@link #lowestOfRun} walks downward. */
    public static final int SEARCH_DEPTH = 34;

    /** No recorded role. */
    public static final int NONE = 0;
    /** Chain piece above a recorded LOWEST cell. */
    public static final int LINK = 1;
    /** Recorded lowest cell of a column. */
    public static final int LOWEST = 2;

    /** Immutable per-chunk copies, read by {@link #role}. */
    private static final Map<Long, Chunk> PUBLISHED = new ConcurrentHashMap<>();
    /** Mutable record (chunk -> key -> links). */
    private static final Long2ObjectOpenHashMap<Long2IntOpenHashMap> WORKING = new Long2ObjectOpenHashMap<>();
    /** Short-circuit when nothing is published. */
    private static volatile boolean anyPublished;

    /**
     * Counts the upright chain pieces above {@code lowestY}, up to
     * {@link #MAX_LINKS}. Returns {@code -1} unless {@code lowestY} is an
     * upright chain with air below it and the run ends in something other
     * than air.
     */
    public static int linksAbove(View view, int lowestY) {
        if (!view.isUprightChain(lowestY) || !view.isAir(lowestY - 1)) {
            return -1;
        }
        int links = 0;
        // The walk is capped at 32. A longer run reports 32, as long as the cell above the 32nd
        // link is not air.
        while (links < MAX_LINKS && view.isUprightChain(lowestY + links + 1)) {
            links++;
        }
        // A run that ends in air hangs from nothing.
        if (!view.isAir(lowestY + links + 1)) {
            return links;
        }
        return -1;
    }

    /**
     * The lowest Y of the upright chain run containing {@code y}, walking at
     * most {@link #SEARCH_DEPTH} down, or {@link Integer#MIN_VALUE} when
     * {@code y} is not an upright chain.
     */
    public static int lowestOfRun(View view, int y) {
        if (!view.isUprightChain(y)) {
            return Integer.MIN_VALUE;
        }
        int lowest = y;
        // At most 34 steps down. If the run is longer, the returned Y still has chain below it, so
        // linksAbove then returns -1 for it.
        for (int i = 0; i < SEARCH_DEPTH && view.isUprightChain(lowest - 1); i++, lowest--);
        return lowest;
    }

    /** The published role of cell (x, y, z): NONE, LINK or LOWEST. */
    public static int role(int x, int y, int z) {
        // role() reads only PUBLISHED and this volatile flag, never the plain WORKING maps.
        if (!anyPublished) {
            return NONE;
        }
        Chunk chunk = PUBLISHED.get(chunkKey(x >> 4, z >> 4));
        return chunk == null ? NONE : chunk.role(key(x, y, z));
    }

    /**
     * The links recorded for a column at (x, lowestY, z), or -1 when nothing
     * is recorded.
     */
    public static int recordedLinks(int x, int lowestY, int z) {
        Long2IntOpenHashMap columns = WORKING.get(chunkKey(x >> 4, z >> 4));
        return columns == null ? -1 : columns.getOrDefault(key(x, lowestY, z), -1);
    }

    public static void record(int x, int lowestY, int z, int links) {
        long chunkKey = chunkKey(x >> 4, z >> 4);
        Long2IntOpenHashMap columns = WORKING.get(chunkKey);
        if (columns == null) {
            columns = new Long2IntOpenHashMap();
            // The -1 default makes remove() in forget() return -1 for an unrecorded column.
            columns.defaultReturnValue(-1);
            WORKING.put(chunkKey, columns);
        }
        // Recording an existing key replaces its link count. Each call rebuilds the whole chunk's
        // published copy.
        columns.put(key(x, lowestY, z), links);
        publish(chunkKey, columns);
    }

    public static int forget(int x, int lowestY, int z) {
        long chunkKey = chunkKey(x >> 4, z >> 4);
        Long2IntOpenHashMap columns = WORKING.get(chunkKey);
        if (columns == null) {
            return -1;
        }
        int links = columns.remove(key(x, lowestY, z));
        // An emptied chunk is dropped from WORKING; publish() then removes its published copy as
        // well.
        if (columns.isEmpty()) {
            WORKING.remove(chunkKey);
        }
        publish(chunkKey, columns);
        return links;
    }

    /**
     * Lowest-cell Y of every recorded column at (x, z) whose span
     * {@code [lowest - 1, lowest + links + 1]} intersects
     * {@code [fromY, toY]}. Returns a fresh array.
     */
    public static int[] recordedTouching(int x, int z, int fromY, int toY) {
        Long2IntOpenHashMap columns = WORKING.get(chunkKey(x >> 4, z >> 4));
        if (columns == null || columns.isEmpty()) {
            return new int[0];
        }
        int[] found = new int[4];
        int count = 0;
        for (Long2IntMap.Entry entry : columns.long2IntEntrySet()) {
            long key = entry.getLongKey();
            // Every column in the chunk is scanned, and those at other (x, z) are filtered out.
            if (keyX(key) != x || keyZ(key) != z) {
                continue;
            }
            int lowest = keyY(key);
            int spanBottom = lowest - 1;
            // The span covers the air cell below and the cell above the top link: lowest 60 with 2
            // links spans 59 to 63.
            int spanTop = lowest + entry.getIntValue() + 1;
            if (spanTop < fromY || spanBottom > toY) {
                continue;
            }
            if (count == found.length) {
                found = Arrays.copyOf(found, count * 2);
            }
            found[count++] = lowest;
        }
        return Arrays.copyOf(found, count);
    }

    /**
     * Forget every column recorded in chunk (chunkX, chunkZ), returning the
     * forgotten columns packed x/y/z/links per column.
     */
    public static int[] forgetChunk(int chunkX, int chunkZ) {
        long chunkKey = chunkKey(chunkX, chunkZ);
        Long2IntOpenHashMap columns = WORKING.remove(chunkKey);
        if (columns == null) {
            return new int[0];
        }
        // Publishing null removes the chunk's published copy and recomputes anyPublished.
        publish(chunkKey, null);
        return flatten(columns);
    }

    /** All recorded columns, packed x/y/z/links per entry. */
    public static int[] recordedColumns() {
        int total = 0;
        for (Long2IntOpenHashMap columns : WORKING.values()) {
            total += columns.size();
        }
        // Four ints per column: x, lowest Y, z, links.
        int[] all = new int[total * 4];
        int at = 0;
        for (Long2IntOpenHashMap columns : WORKING.values()) {
            int[] part = flatten(columns);
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    /** The recorded chunk keys. */
    public static long[] recordedChunks() {
        return WORKING.keySet().toLongArray();
    }

    /** Forget everything. */
    public static void clear() {
        WORKING.clear();
        PUBLISHED.clear();
        anyPublished = false;
    }

    /** Chunk-column key: x in the low word, z in the high word - decodable. */
    public static long chunkKey(int chunkX, int chunkZ) {
        // Masking stops a negative chunkX from sign-extending into the Z word. For example, (-1,
        // 0) gives 0x0000_0000_FFFF_FFFF, and chunkKeyX then returns -1.
        return (chunkX & 0xFFFF_FFFFL) | ((chunkZ & 0xFFFF_FFFFL) << 32);
    }

    public static int chunkKeyX(long chunkKey) {
        return (int) chunkKey;
    }

    public static int chunkKeyZ(long chunkKey) {
        return (int) (chunkKey >>> 32);
    }

    /** Block key: x and z in 26 bits each, y in the low 12 bits. */
    static long key(int x, int y, int z) {
        // Coordinates wrap outside their ranges: X and Z hold -33,554,432 to 33,554,431, and Y
        // holds -2048 to 2047.
        return ((long) (x & 0x3FF_FFFF) << 38) | ((long) (z & 0x3FF_FFFF) << 12) | (y & 0xFFF);
    }

    static int keyX(long key) {
        return (int) (key >> 38);
    }

    static int keyY(long key) {
        // Shifting left and then arithmetically right sign-extends the 12-bit Y, e.g. Y -64 is
        // stored as 0xFC0 and decodes back to -64.
        return (int) (key << 52 >> 52);
    }

    static int keyZ(long key) {
        // Shifting left by 26 drops X, and the arithmetic shift right by 38 sign-extends the
        // 26-bit Z.
        return (int) (key << 26 >> 38);
    }

    private static int[] flatten(Long2IntOpenHashMap columns) {
        int[] out = new int[columns.size() * 4];
        int at = 0;
        for (Long2IntMap.Entry entry : columns.long2IntEntrySet()) {
            long key = entry.getLongKey();
            out[at++] = keyX(key);
            out[at++] = keyY(key);
            out[at++] = keyZ(key);
            out[at++] = entry.getIntValue();
        }
        return out;
    }

    private static void publish(long chunkKey, Long2IntOpenHashMap columns) {
        if (columns == null || columns.isEmpty()) {
            PUBLISHED.remove(chunkKey);
        } else {
            PUBLISHED.put(chunkKey, Chunk.of(columns));
        }
        // The flag is recomputed after every publish, so it turns false once the last chunk is
        // unpublished.
        anyPublished = !PUBLISHED.isEmpty();
    }

    /** Block-state probe along one column, by absolute Y. */
    public interface View {
        boolean isUprightChain(int y);

        boolean isAir(int y);
    }

    /** One chunk's published roles: recorded lowest cells and the links above them. */
    private static final class Chunk {
        private final LongOpenHashSet lowest;
        private final LongOpenHashSet links;

        private Chunk(LongOpenHashSet lowest, LongOpenHashSet links) {
            this.lowest = lowest;
            this.links = links;
        }

        static Chunk of(Long2IntOpenHashMap columns) {
            LongOpenHashSet lowest = new LongOpenHashSet(columns.size());
            LongOpenHashSet links = new LongOpenHashSet();
            for (Long2IntMap.Entry entry : columns.long2IntEntrySet()) {
                long key = entry.getLongKey();
                lowest.add(key);
                int x = keyX(key);
                int y = keyY(key);
                int z = keyZ(key);
                // Link cells are lowest+1 up to lowest+links; a column with 0 links adds only its
                // lowest cell.
                for (int i = 1; i <= entry.getIntValue(); i++) {
                    links.add(key(x, y + i, z));
                }
            }
            return new Chunk(lowest, links);
        }

        int role(long key) {
            // LINK is checked first, so a cell that is both another column's link and a recorded
            // lowest reports LINK.
            if (links.contains(key)) {
                return LINK;
            }
            return lowest.contains(key) ? LOWEST : NONE;
        }
    }
}
