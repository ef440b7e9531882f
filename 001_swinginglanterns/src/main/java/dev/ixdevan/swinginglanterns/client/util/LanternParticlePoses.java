package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;

/**
 * Poses of swinging-lantern particle emitters, keyed by a packed long.
 *
 * <p>Only the thread that first touches this class reads or writes it. The poses belong to one
 * level, held through a weak reference, and binding a different level drops them all.
 */
public final class LanternParticlePoses {
    /** How many ticks a pose stays fresh, measured from when it was last stored. */
    public static final long MAX_AGE_TICKS = 100L;

    /** Prune cadence. Stale entries are missed by a lookup too, so this bounds memory, not reads. */
    static final long PRUNE_INTERVAL_TICKS = 100L;

    /**
     * How long after the first stored pose the particle capture hook may stay unbound before a
     * warning is logged.
     */
    static final long CAPTURE_SELF_CHECK_TICKS = 600L;

    /**
     * Mutable entry reused for its key: put overwrites block, gameTime and the twelve matrix
     * floats in place rather than allocating a new Pose.
     */
    public static final class Pose {
        Object block;
        final float[] matrix = new float[12];
        long gameTime;

        public Object block() {
            return block;
        }

        public float[] matrix() {
            return matrix;
        }
    }

    /**
     * Shared sentinel whose get() is always null, so boundLevel is never null itself and every
     * comparison can call get() directly.
     */
    private static final WeakReference<Object> NO_LEVEL = new WeakReference<>(null);

    private static final Long2ObjectOpenHashMap<Pose> POSES = new Long2ObjectOpenHashMap<>();

    private static WeakReference<Object> boundLevel = NO_LEVEL;
    private static Thread owner;
    private static long lastPruneTick = Long.MIN_VALUE;
    private static long firstPutTick = Long.MIN_VALUE;
    private static boolean selfCheckReported;

    private LanternParticlePoses() {
    }

    /**
     * The first caller claims ownership. Calls from any other thread become no-ops or return null
     * until clear() releases it.
     */
    private static boolean onOwnerThread() {
        if (owner == null) {
            owner = Thread.currentThread();
            return true;
        }
        return owner == Thread.currentThread();
    }

    public static boolean isEmpty() {
        return POSES.isEmpty();
    }

    public static void bindLevel(Object level) {
        if (!onOwnerThread()) {
            return;
        }
        // Identity comparison. A level that has been collected reads as null, so binding any live
        // level afterwards clears the poses.
        if (level != boundLevel.get()) {
            POSES.clear();
            boundLevel = level == null ? NO_LEVEL : new WeakReference<>(level);
            lastPruneTick = Long.MIN_VALUE;
            firstPutTick = Long.MIN_VALUE;
        }
    }

    public static void put(long key, Object block, long gameTime, float[] affine) {
        if (!onOwnerThread()) {
            return;
        }
        Pose pose = POSES.get(key);
        if (pose == null) {
            pose = new Pose();
            POSES.put(key, pose);
        }
        pose.block = block;
        pose.gameTime = gameTime;
        // Copies exactly twelve floats, so the caller may reuse its array. An array shorter than
        // twelve throws here, after the entry was already created or updated.
        System.arraycopy(affine, 0, pose.matrix, 0, 12);

        // Set once per bind or clear, so the capture self-check window starts at the first pose
        // ever stored, not the latest one.
        if (firstPutTick == Long.MIN_VALUE) {
            firstPutTick = gameTime;
        }
        pruneIfDue(gameTime);
    }

    /**
     * The pose for {@code key} on {@code level}, or {@code null} when nothing is fresh for it or
     * {@code level} is not the bound one. A fresh entry is one within {@link #MAX_AGE_TICKS} of
     * {@code gameTime} on either side.
     */
    public static Pose find(Object level, long key, long gameTime) {
        // A null level is refused explicitly because boundLevel.get() is also null when unbound or
        // collected and would otherwise match.
        if (!onOwnerThread() || level == null || level != boundLevel.get()) {
            return null;
        }
        Pose pose = POSES.get(key);
        if (pose == null) {
            return null;
        }
        return isFresh(pose, gameTime) ? pose : null;
    }

    private static boolean isFresh(Pose pose, long gameTime) {
        // Two-sided, so a pose stamped ahead of the given time also counts. For a pose stored at
        // 1000, lookups from 900 to 1100 find it.
        return Math.abs(gameTime - pose.gameTime) <= MAX_AGE_TICKS;
    }

    public static void clear() {
        POSES.clear();
        boundLevel = NO_LEVEL;
        // clear() skips the owner check and releases ownership, so whichever thread calls next
        // becomes the owner.
        owner = null;
        lastPruneTick = Long.MIN_VALUE;
        firstPutTick = Long.MIN_VALUE;
        selfCheckReported = false;
    }

    /**
     * At most once per {@link #PRUNE_INTERVAL_TICKS}, drops stale entries, warns once if the
     * capture hook never bound, and logs stats when debugging.
     */
    static void pruneIfDue(long gameTime) {
        // The first call after a reset always prunes. abs() makes a backwards jump of 100 or more
        // ticks prune too.
        if (lastPruneTick != Long.MIN_VALUE && Math.abs(gameTime - lastPruneTick) < PRUNE_INTERVAL_TICKS) {
            return;
        }
        lastPruneTick = gameTime;
        POSES.values().removeIf(pose -> !isFresh(pose, gameTime));

        // Warns at most once until clear(). bindLevel does not reset the flag. With a first put at
        // tick 1000, the earliest warning comes at a prune after tick 1600.
        if (!selfCheckReported && !LanternParticleFollow.captureBound()
                && firstPutTick != Long.MIN_VALUE && gameTime - firstPutTick > CAPTURE_SELF_CHECK_TICKS) {
            SwingingLanterns.LOGGER.warn("Lantern particle follow inactive: the ClientLevel.doAnimateTick hook did not bind "
                    + "(another mod replaced the Block.animateTick call); lantern particles stay where the still lantern was");
            selfCheckReported = true;
        }
        if (LanternParticleFollow.DEBUG) {
            SwingingLanterns.LOGGER.info(LanternParticleFollow.statsLine(POSES.size()));
        }
    }
}
