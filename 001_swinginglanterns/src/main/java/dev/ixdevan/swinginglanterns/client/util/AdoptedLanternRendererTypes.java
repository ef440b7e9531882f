/*
 * Holds a concurrent set of block entity types marked as adopted; adopt ignores null and repeats,
 * and isAdopted is false for null or unmarked types.
 */
package dev.ixdevan.swinginglanterns.client.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks block entity types whose lantern renderer was adopted.
 */
public final class AdoptedLanternRendererTypes {
    /**
     * A concurrent key set lets adopt and isAdopted run on different threads without locking.
     */
    private static final Set<Object> ADOPTED = ConcurrentHashMap.newKeySet();

    private AdoptedLanternRendererTypes() {}

    public static void adopt(Object blockEntityType) {
        if (blockEntityType != null) {
            ADOPTED.add(blockEntityType);
        }
    }

    public static boolean isAdopted(Object blockEntityType) {
        return blockEntityType != null && ADOPTED.contains(blockEntityType);
    }
}
