/*
 * Keeps recent projectile hits on lanterns for each level and packed block position, so a renderer
 * can pick each hit up once. recordImpact checks and normalizes the input, prunes entries older
 * than 20 ticks across the whole level, and adds the hit to a small per-position queue unless it
 * duplicates one already there. It then evicts old hits until the level's total is back within
 * 1024. consumeImpacts drains recent hits and drops queues and level entries that become empty.
 * Every queue change also updates WorldImpacts.impactCount, which must stay equal to the summed
 * queue sizes, and the synchronized methods keep these updates under one lock.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.physics.BoundedRecentEventQueue;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Client-side cache of recent projectile impacts against lanterns, kept per level and lantern position.
 */
public final class ProjectileImpactTracker {
    /**
     * Cap on impacts summed over every position of one level; going over it makes recordImpact
     * call evictOldest until the total is back within it.
     */
    private static final int MAX_STORED_IMPACTS = 1024;
    private static final int MAX_IMPACTS_PER_LANTERN = 16;
    /**
     * Passed to each queue's prune on every record, so any impact older than this many ticks is
     * dropped from the whole level.
     */
    private static final long STALE_IMPACT_TTL_TICKS = 20L;
    /**
     * Squared distance, so hit points within sqrt(1.0E-8) = 1.0E-4 blocks of each other count as
     * the same point.
     */
    private static final double HIT_POINT_DEDUP_EPSILON_SQ = 1.0E-8;

    /**
     * Weak keys let a level's entry be collected once nothing else references that level, even if
     * clear is never called.
     */
    private static final Map<Level, WorldImpacts> RECENT_IMPACTS = new WeakHashMap<>();

    private ProjectileImpactTracker() {}

    public static synchronized void recordImpact(Level level, BlockPos pos, double velocityX, double velocityY, double velocityZ, float directionX, float directionZ, double hitX, double hitY, double hitZ, int targetOffsetX, int targetOffsetY, int targetOffsetZ, int linkIndex, int sourceEntityId, long tick) {
        // Any non-finite velocity or direction component makes the call return silently, with
        // nothing stored.
        if (level == null || pos == null || !Double.isFinite(velocityX) || !Double.isFinite(velocityY) || !Double.isFinite(velocityZ)
                || !Float.isFinite(directionX) || !Float.isFinite(directionZ)) {
            return;
        }
        if (!Double.isFinite(hitX) || !Double.isFinite(hitY) || !Double.isFinite(hitZ)) {
            return;
        }

        // Example: direction (3, 4) has length squared 25 and inverse length 0.2, giving (0.6,
        // 0.8); a near-zero vector becomes (0, 0) so it is never divided by a tiny length.
        float directionLengthSquared = directionX * directionX + directionZ * directionZ;
        if (directionLengthSquared > 1.0E-8F) {
            float invLength = (float) (1.0D / Math.sqrt(directionLengthSquared));
            directionX *= invLength;
            directionZ *= invLength;
        } else {
            directionX = 0.0F;
            directionZ = 0.0F;
        }

        Impact impact = new Impact(tick, velocityX, velocityY, velocityZ, directionX, directionZ, hitX, hitY, hitZ, targetOffsetX, targetOffsetY, targetOffsetZ, linkIndex, sourceEntityId);
        WorldImpacts worldImpacts = getOrCreateWorldImpacts(level);
        // Pruning before the insert means stale hits elsewhere in the level cannot push the total
        // over the cap and force eviction of fresh ones.
        pruneStale(worldImpacts, tick);

        long key = pos.asLong();
        BoundedRecentEventQueue<Impact> queue = worldImpacts.impacts.get(key);
        if (queue == null) {
            queue = new BoundedRecentEventQueue<>(MAX_IMPACTS_PER_LANTERN, Impact::tick);
            worldImpacts.impacts.put(key, queue);
        }

        // Adding the size change instead of 1 keeps impactCount equal to the stored total even if
        // the queue discards an entry to stay within its capacity.
        int beforeSize = queue.size();
        // A rejected duplicate leaves both the queue and impactCount untouched.
        if (!queue.offerIfNotDuplicate(impact, ProjectileImpactTracker::isDuplicateCallback)) {
            return;
        }
        worldImpacts.impactCount += (queue.size() - beforeSize);
        // evictOldest removes at most one impact per call, so it loops until the total fits.
        while (worldImpacts.impactCount > MAX_STORED_IMPACTS) {
            evictOldest(worldImpacts);
        }
    }

    /**
     * Velocity is speed times the given direction before that direction is normalized, so speed 1
     * with direction (3, 4) gives velocity (3, 0, 4). Negative speed is clamped to 0. The hit
     * point is the block centre and sourceEntityId is -1, so these hits are never treated as
     * duplicates, and linkIndex -1 makes hitChain false.
     */
    public static void recordImpact(Level level, BlockPos pos, float speed, float directionX, float directionZ, long tick) {
        float clampedSpeed = Math.max(0.0F, speed);
        recordImpact(level, pos, directionX * clampedSpeed, 0.0D, directionZ * clampedSpeed, directionX, directionZ,
                pos == null ? 0.0D : pos.getX() + 0.5D, pos == null ? 0.0D : pos.getY() + 0.5D, pos == null ? 0.0D : pos.getZ() + 0.5D,
                0, 0, 0, -1, -1, tick);
    }

    /**
     * Uses the per-lantern capacity as the limit, so it can return every recent hit the queue
     * holds.
     */
    public static List<Impact> consumeImpacts(Level level, BlockPos pos, long currentTick, int maxAgeTicks) {
        return consumeImpacts(level, pos, currentTick, maxAgeTicks, MAX_IMPACTS_PER_LANTERN);
    }

    /**
     * Missing level, position or queue, or a non-positive age or limit, yields an immutable empty
     * list. impactCount is reduced by however many entries the drain took out of the queue.
     */
    public static synchronized List<Impact> consumeImpacts(Level level, BlockPos pos, long currentTick, int maxAgeTicks, int maxImpacts) {
        if (level == null || pos == null || maxAgeTicks <= 0 || maxImpacts <= 0) {
            return List.of();
        }

        WorldImpacts worldImpacts = RECENT_IMPACTS.get(level);
        if (worldImpacts == null) {
            return List.of();
        }

        long key = pos.asLong();
        BoundedRecentEventQueue<Impact> queue = worldImpacts.impacts.get(key);
        if (queue == null) {
            return List.of();
        }

        int beforeSize = queue.size();
        List<Impact> impacts = queue.drainRecent(currentTick, maxAgeTicks, maxImpacts);
        worldImpacts.impactCount -= (beforeSize - queue.size());
        // Unlike pruning and eviction, this path also removes the level entry once its last queue
        // is gone.
        removeEmptyQueue(level, worldImpacts, key, queue);
        return impacts;
    }

    public static Impact consumeImpact(Level level, BlockPos pos, long currentTick, int maxAgeTicks) {
        List<Impact> impacts = consumeImpacts(level, pos, currentTick, maxAgeTicks, 1);
        // Null means no hit within maxAgeTicks.
        return impacts.isEmpty() ? null : impacts.get(0);
    }

    public static synchronized void clear(Level level) {
        if (level != null) {
            RECENT_IMPACTS.remove(level);
        }
    }

    public static synchronized void clear() {
        RECENT_IMPACTS.clear();
    }

    private static WorldImpacts getOrCreateWorldImpacts(Level level) {
        WorldImpacts worldImpacts = RECENT_IMPACTS.get(level);
        if (worldImpacts == null) {
            worldImpacts = new WorldImpacts();
            RECENT_IMPACTS.put(level, worldImpacts);
        }
        return worldImpacts;
    }

    /**
     * Visits every tracked position of the level on each record; removing through the iterator
     * avoids changing the map while it is being iterated.
     */
    private static void pruneStale(WorldImpacts worldImpacts, long currentTick) {
        var iter = worldImpacts.impacts.long2ObjectEntrySet().iterator();
        while (iter.hasNext()) {
            BoundedRecentEventQueue<Impact> queue = iter.next().getValue();
            worldImpacts.impactCount -= queue.prune(currentTick, STALE_IMPACT_TTL_TICKS);
            if (queue.isEmpty()) {
                iter.remove();
            }
        }
    }

    /**
     * Finds the queue whose oldest timestamp is smallest (ties keep the first one found) and pops
     * one entry from it. Example: queues whose oldest ticks are 12 and 9 lose their tick-9 entry.
     */
    private static void evictOldest(WorldImpacts worldImpacts) {
        long oldestKey = 0L;
        long oldestTick = Long.MAX_VALUE;
        boolean found = false;
        var iter = worldImpacts.impacts.long2ObjectEntrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            long tick = entry.getValue().oldestTimestamp();
            if (!found || tick < oldestTick) {
                oldestKey = entry.getLongKey();
                oldestTick = tick;
                found = true;
            }
        }
        // With no queues left, a positive count cannot match any stored entry, so it is reset,
        // which also ends the caller's loop.
        if (!found) {
            worldImpacts.impactCount = 0;
            return;
        }
        BoundedRecentEventQueue<Impact> oldestQueue = worldImpacts.impacts.get(oldestKey);
        if (oldestQueue != null && oldestQueue.pollOldest() != null) {
            worldImpacts.impactCount--;
        }
        if (oldestQueue != null && oldestQueue.isEmpty()) {
            worldImpacts.impacts.remove(oldestKey);
        }
    }

    private static void removeEmptyQueue(Level level, WorldImpacts worldImpacts, long key, BoundedRecentEventQueue<Impact> queue) {
        if (!queue.isEmpty()) {
            return;
        }
        worldImpacts.impacts.remove(key);
        if (worldImpacts.impacts.isEmpty()) {
            RECENT_IMPACTS.remove(level);
        }
    }

    /**
     * Two hits are duplicates only when both have a non-negative, equal source entity id, the same
     * tick, target offset and link index, and hit points within 1.0E-4 blocks. A negative id on
     * either side disables matching.
     */
    private static boolean isDuplicateCallback(Impact existing, Impact incoming) {
        if (existing.sourceEntityId() < 0 || incoming.sourceEntityId() < 0 || existing.sourceEntityId() != incoming.sourceEntityId()
                || existing.tick() != incoming.tick() || existing.targetOffsetX() != incoming.targetOffsetX()
                || existing.targetOffsetY() != incoming.targetOffsetY() || existing.targetOffsetZ() != incoming.targetOffsetZ()
                || existing.linkIndex() != incoming.linkIndex()) {
            return false;
        }

        double dx = existing.hitX() - incoming.hitX();
        double dy = existing.hitY() - incoming.hitY();
        double dz = existing.hitZ() - incoming.hitZ();
        return dx * dx + dy * dy + dz * dz <= HIT_POINT_DEDUP_EPSILON_SQ;
    }

    private static final class WorldImpacts {
        /**
         * Maps BlockPos.asLong keys to queues holding at most MAX_IMPACTS_PER_LANTERN hits each.
         */
        private final Long2ObjectOpenHashMap<BoundedRecentEventQueue<Impact>> impacts = new Long2ObjectOpenHashMap<>();
        private int impactCount;
    }

    public record Impact(long tick, double velocityX, double velocityY, double velocityZ, float directionX, float directionZ,
            double hitX, double hitY, double hitZ, int targetOffsetX, int targetOffsetY, int targetOffsetZ, int linkIndex, int sourceEntityId) {
        /**
         * Uses only X and Z, so a purely vertical hit has horizontal speed 0.
         */
        public float horizontalSpeed() {
            return (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        }

        public double speed() {
            return Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
        }

        /**
         * Any non-negative link index marks a hit on a chain link instead of the lantern.
         */
        public boolean hitChain() {
            return linkIndex >= 0;
        }
    }
}
