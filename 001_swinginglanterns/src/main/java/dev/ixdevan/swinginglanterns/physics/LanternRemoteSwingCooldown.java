/*
 * Keeps a ring of sixteen recent entity-and-block swings with their timestamps, all behind
 * synchronized static methods. allow looks for the same entity at the same position. It refuses if
 * that stamp is under 250 ms old, and otherwise refreshes the stamp. A pair it has not seen is
 * written into the next slot in round-robin order.
 */
package dev.ixdevan.swinginglanterns.physics;

/**
 * Rejects repeated swings by the same entity at the same block within the cooldown window.
 */
public final class LanternRemoteSwingCooldown
{
    public static final long COOLDOWN_MS = 250L;

    private static final int CAPACITY = 16;
    private static final int[] ENTITY_IDS = new int[CAPACITY];
    private static final int[] POS_X = new int[CAPACITY];
    private static final int[] POS_Y = new int[CAPACITY];
    private static final int[] POS_Z = new int[CAPACITY];
    private static final long[] STAMPS = new long[CAPACITY];
    private static int nextSlot;

    static
    {
        clear();
    }

    private LanternRemoteSwingCooldown() {}

    public static synchronized boolean allow(int entityId, int posX, int posY, int posZ, long nowMs)
    {
        for (int slot = 0; slot < CAPACITY; slot++)
        {
            // Long.MIN_VALUE marks an empty slot, and the static initializer sets every slot to
            // it.
            if (STAMPS[slot] == Long.MIN_VALUE
                || ENTITY_IDS[slot] != entityId
                || POS_X[slot] != posX
                || POS_Y[slot] != posY
                || POS_Z[slot] != posZ) continue;

            long age = nowMs - STAMPS[slot];

            // With a stamp of 1000, a time of 1200 is refused and a time of 1300 is allowed and
            // restamped. A negative age, from a clock that went backwards, is also allowed.
            if (age >= 0L && age < COOLDOWN_MS) return false;

            STAMPS[slot] = nowMs;
            return true;
        }

        record(entityId, posX, posY, posZ, nowMs);
        return true;
    }

    public static synchronized void clear()
    {
        for (int slot = 0; slot < CAPACITY; slot++)
        {
            STAMPS[slot] = Long.MIN_VALUE;
            ENTITY_IDS[slot] = 0;
            POS_X[slot] = 0;
            POS_Y[slot] = 0;
            POS_Z[slot] = 0;
        }

        nextSlot = 0;
    }

    private static void record(int entityId, int posX, int posY, int posZ, long nowMs)
    {
        int slot = nextSlot;
        // The next slot is overwritten whatever its age, so a seventeenth distinct pair replaces
        // the first one recorded.
        nextSlot = (nextSlot + 1) % CAPACITY;
        ENTITY_IDS[slot] = entityId;
        POS_X[slot] = posX;
        POS_Y[slot] = posY;
        POS_Z[slot] = posZ;
        STAMPS[slot] = nowMs;
    }
}
