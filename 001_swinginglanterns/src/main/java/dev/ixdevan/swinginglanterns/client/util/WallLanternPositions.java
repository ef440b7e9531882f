package dev.ixdevan.swinginglanterns.client.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side set of wall lantern positions, each packed into a long: x and z
 * in 26 bits each, y in the low 12 bits, all sign-extended on unpacking.
 */
public final class WallLanternPositions {
    private static final Set<Long> POSITIONS = ConcurrentHashMap.newKeySet();

    private WallLanternPositions() {
    }

    public static long pack(int x, int y, int z) {
        // x sits in bits 38 to 63, z in 12 to 37 and y in 0 to 11, so y must lie in -2048..2047.
        // Example: pack(1, -1, 2) gives (1 << 38) | (2 << 12) | 0xFFF.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    public static int unpackX(long packed) {
        return (int) (packed >> 38);
    }

    public static int unpackY(long packed) {
        // Shifting left then arithmetic right sign-extends the 12 bits, so 0xFFF reads back as -1.
        return (int) (packed << 52 >> 52);
    }

    public static int unpackZ(long packed) {
        // Moves z's field to the top, then sign-extends its 26 bits.
        return (int) (packed << 26 >> 38);
    }

    public static boolean contains(int x, int y, int z) {
        /* Skips packing and hashing while nothing is tracked. */
        return !POSITIONS.isEmpty() && POSITIONS.contains(pack(x, y, z));
    }

    public static void add(int x, int y, int z) {
        POSITIONS.add(pack(x, y, z));
    }

    public static boolean remove(int x, int y, int z) {
        return POSITIONS.remove(pack(x, y, z));
    }

    /** Removes every tracked position inside one chunk and returns the removed ones. */
    public static List<Long> forgetChunk(int chunkX, int chunkZ) {
        List<Long> removed = new ArrayList<>();
        // Iterating the concurrent key set while removing from it is allowed; positions added
        // meanwhile may or may not be seen.
        for (Long packed : POSITIONS) {
            // An arithmetic shift floors, so x = -1 falls in chunk -1. Removing inside the
            // condition adds only positions this call removed, even if another thread removes them
            // concurrently.
            if ((unpackX(packed) >> 4) == chunkX && (unpackZ(packed) >> 4) == chunkZ && POSITIONS.remove(packed)) {
                removed.add(packed);
            }
        }
        return removed;
    }

    /** Snapshot of all current positions. */
    public static List<Long> all() {
        return new ArrayList<>(POSITIONS);
    }

    public static void clear() {
        POSITIONS.clear();
    }
}
