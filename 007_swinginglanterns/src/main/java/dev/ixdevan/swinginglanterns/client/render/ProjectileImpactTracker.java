/*
 * Buffers projectile hits on lanterns per world, so that render code can later drain each
 * lantern's recent impacts and react to them. recordImpact validates and normalizes the input,
 * prunes stale entries across the whole world, appends the impact to a per-lantern bounded queue
 * keyed by the packed block position, and evicts globally oldest entries when the world total
 * exceeds its cap. consumeImpacts drains one lantern's queue and removes emptied queues and
 * worlds. Each WorldImpacts keeps impactCount equal to the sum of its queue sizes, so every path
 * that adds or removes entries adjusts it. Public entry points either are synchronized or delegate
 * to a synchronized overload.
 */
package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.physics.BoundedRecentEventQueue;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ProjectileImpactTracker {
    /**
     * Upper bound on impacts held across all lanterns of one world; recordImpact evicts down to
     * this.
     */
    private static final int MAX_STORED_IMPACTS = 1024;
    private static final int MAX_IMPACTS_PER_LANTERN = 16;
    /**
     * Age in ticks past which pruneStale discards entries; 20 ticks is one second at the standard
     * tick rate.
     */
    private static final long STALE_IMPACT_TTL_TICKS = 20L;
    /**
     * Squared distance, so two hit points within 1.0E-4 blocks of each other count as the same
     * point.
     */
    private static final double HIT_POINT_DEDUP_EPSILON_SQ = 1.0E-8D;
    /**
     * Weak keys let a world's impacts be collected once nothing else references that Level.
     */
    private static final Map<Level, WorldImpacts> RECENT_IMPACTS =
            new WeakHashMap<>();

    private ProjectileImpactTracker() {
    }

    public static synchronized void recordImpact(Level world, BlockPos lanternPos,
            double velocityX, double velocityY, double velocityZ,
            float fallbackDirectionX, float fallbackDirectionZ,
            double hitX, double hitY, double hitZ,
            int targetOffsetX, int targetOffsetY, int targetOffsetZ,
            int linkIndex, int sourceEntityId, long worldTime) {
        // Rejects NaN and infinite values up front, so stored impacts and the speeds derived from
        // them stay finite.
        if (world == null || lanternPos == null || !Double.isFinite(velocityX)
                || !Double.isFinite(velocityY) || !Double.isFinite(velocityZ)
                || !Float.isFinite(fallbackDirectionX)
                || !Float.isFinite(fallbackDirectionZ)
                || !Double.isFinite(hitX) || !Double.isFinite(hitY)
                || !Double.isFinite(hitZ)) {
            return;
        }
        float directionLengthSq = fallbackDirectionX * fallbackDirectionX
                + fallbackDirectionZ * fallbackDirectionZ;
        // Normalizes the fallback direction, for example (3, 4) has length 5 and becomes (0.6,
        // 0.8); near-zero vectors become (0, 0) instead of dividing by a tiny length.
        if (directionLengthSq > 1.0E-8F) {
            float inverseLength = (float) (1.0D / Math.sqrt(directionLengthSq));
            fallbackDirectionX *= inverseLength;
            fallbackDirectionZ *= inverseLength;
        } else {
            fallbackDirectionX = 0.0F;
            fallbackDirectionZ = 0.0F;
        }

        Impact impact = new Impact(worldTime, velocityX, velocityY, velocityZ,
                fallbackDirectionX, fallbackDirectionZ, hitX, hitY, hitZ,
                targetOffsetX, targetOffsetY, targetOffsetZ, linkIndex,
                sourceEntityId);
        WorldImpacts worldImpacts = getOrCreateWorldImpacts(world);
        // Pruning runs on every record and walks every lantern in the world, not just this one,
        // and this is the only place stale entries are dropped before they are consumed.
        pruneStale(worldImpacts, worldTime);

        long key = lanternPos.asLong();
        BoundedRecentEventQueue<Impact> queue =
                worldImpacts.impacts.get(key);
        if (queue == null) {
            queue = new BoundedRecentEventQueue<>(MAX_IMPACTS_PER_LANTERN,
                    Impact::tick);
            worldImpacts.impacts.put(key, queue);
        }
        // The count grows by the change in queue size rather than by one, so impactCount tracks
        // the stored total even if the queue drops an entry to make room.
        int sizeBefore = queue.size();
        if (!queue.offerIfNotDuplicate(impact,
                ProjectileImpactTracker::isDuplicateCallback)) {
            return;
        }
        worldImpacts.impactCount += queue.size() - sizeBefore;
        // Each pass removes one entry from the lantern holding the oldest impact, so the loop ends
        // once the world total is back at the cap.
        while (worldImpacts.impactCount > MAX_STORED_IMPACTS) {
            evictOldest(worldImpacts);
        }
    }

    public static void recordImpact(Level world, BlockPos pos,
            float horizontalSpeed, float directionX, float directionZ,
            long worldTime) {
        // Converts the older speed-and-direction form: negative speed is clamped to zero, velocity
        // is the direction scaled by speed with no vertical part, and the hit point is the block
        // centre. linkIndex and sourceEntityId of -1 mark a non-chain hit that is never
        // deduplicated.
        float clampedSpeed = Math.max(0.0F, horizontalSpeed);
        recordImpact(world, pos,
                directionX * clampedSpeed, 0.0D, directionZ * clampedSpeed,
                directionX, directionZ,
                pos == null ? 0.0D : (double) pos.getX() + 0.5D,
                pos == null ? 0.0D : (double) pos.getY() + 0.5D,
                pos == null ? 0.0D : (double) pos.getZ() + 0.5D,
                0, 0, 0, -1, -1, worldTime);
    }

    /**
     * Drain queued impacts for this lantern whose age is within {@code maxAgeTicks}.
     */
    public static List<Impact> consumeImpacts(Level world, BlockPos pos, long worldTime,
            int maxAgeTicks) {
        return consumeImpacts(world, pos, worldTime, maxAgeTicks,
                MAX_IMPACTS_PER_LANTERN);
    }

    public static synchronized List<Impact> consumeImpacts(Level world, BlockPos pos, long worldTime,
            int maxAgeTicks, int maxCount) {
        if (world == null || pos == null || maxAgeTicks <= 0 || maxCount <= 0) {
            return List.of();
        }
        WorldImpacts worldImpacts = RECENT_IMPACTS.get(world);
        if (worldImpacts == null) {
            return List.of();
        }
        long key = pos.asLong();
        BoundedRecentEventQueue<Impact> queue = worldImpacts.impacts.get(key);
        if (queue == null) {
            return List.of();
        }
        int sizeBefore = queue.size();
        List<Impact> drained = queue.drainRecent(worldTime, maxAgeTicks,
                maxCount);
        // The size difference is the number drained, and subtracting it keeps impactCount
        // consistent.
        worldImpacts.impactCount -= sizeBefore - queue.size();
        // Removes the queue once it is empty, and the whole world entry once it holds no lanterns.
        removeEmptyQueue(world, worldImpacts, key, queue);
        return drained;
    }

    /** Convenience for callers that want only one impact. */
    public static Impact consumeImpact(Level world, BlockPos pos, long worldTime,
            int maxAgeTicks) {
        List<Impact> impacts = consumeImpacts(world, pos, worldTime,
                maxAgeTicks, 1);
        // Returns null when nothing recent is queued.
        return impacts.isEmpty() ? null : impacts.get(0);
    }

    /** Drop all queued impacts for one world. */
    public static synchronized void clear(Level world) {
        if (world != null) {
            RECENT_IMPACTS.remove(world);
        }
    }

    /** Drop all queued impacts. */
    public static synchronized void clear() {
        RECENT_IMPACTS.clear();
    }

    private static WorldImpacts getOrCreateWorldImpacts(Level world) {
        WorldImpacts impacts = RECENT_IMPACTS.get(world);
        if (impacts == null) {
            impacts = new WorldImpacts();
            RECENT_IMPACTS.put(world, impacts);
        }
        return impacts;
    }

    private static void pruneStale(WorldImpacts worldImpacts, long worldTime) {
        ObjectIterator<Long2ObjectMap.Entry<BoundedRecentEventQueue<Impact>>> iterator =
                worldImpacts.impacts.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            BoundedRecentEventQueue<Impact> queue = iterator.next().getValue();
            worldImpacts.impactCount -= queue.prune(worldTime,
                    STALE_IMPACT_TTL_TICKS);
            if (queue.isEmpty()) {
                iterator.remove();
            }
        }
    }

    private static void evictOldest(WorldImpacts worldImpacts) {
        // The scan is linear in the number of lanterns and picks the queue whose oldest timestamp
        // is smallest; ties keep the first one iterated.
        long oldestKey = 0L;
        long oldestTick = Long.MAX_VALUE;
        boolean found = false;
        ObjectIterator<Long2ObjectMap.Entry<BoundedRecentEventQueue<Impact>>> iterator =
                worldImpacts.impacts.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<BoundedRecentEventQueue<Impact>> entry =
                    iterator.next();
            long tick = entry.getValue().oldestTimestamp();
            if (!found || tick < oldestTick) {
                oldestKey = entry.getLongKey();
                oldestTick = tick;
                found = true;
            }
        }
        // With no queues left the counter is forced to zero; otherwise the caller's eviction loop
        // could never get below the cap.
        if (!found) {
            worldImpacts.impactCount = 0;
            return;
        }
        BoundedRecentEventQueue<Impact> queue =
                worldImpacts.impacts.get(oldestKey);
        if (queue != null && queue.pollOldest() != null) {
            worldImpacts.impactCount--;
        }
        if (queue != null && queue.isEmpty()) {
            worldImpacts.impacts.remove(oldestKey);
        }
    }

    private static void removeEmptyQueue(Level world, WorldImpacts worldImpacts,
            long key, BoundedRecentEventQueue<Impact> queue) {
        if (!queue.isEmpty()) {
            return;
        }
        worldImpacts.impacts.remove(key);
        if (worldImpacts.impacts.isEmpty()) {
            RECENT_IMPACTS.remove(world);
        }
    }

    private static boolean isDuplicateCallback(Impact existing,
            Impact incoming) {
        // Only impacts from a known source entity (id zero or above) can be duplicates, and every
        // identifying field must match exactly before the hit points are compared.
        if (existing.sourceEntityId() < 0
                || incoming.sourceEntityId() < 0
                || existing.sourceEntityId() != incoming.sourceEntityId()
                || existing.tick() != incoming.tick()
                || existing.targetOffsetX() != incoming.targetOffsetX()
                || existing.targetOffsetY() != incoming.targetOffsetY()
                || existing.targetOffsetZ() != incoming.targetOffsetZ()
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
         * Keys are BlockPos.asLong values, so each lantern position maps to at most one queue.
         */
        private final Long2ObjectOpenHashMap<BoundedRecentEventQueue<Impact>> impacts =
                new Long2ObjectOpenHashMap<>();
        /**
         * Running total of entries across all queues in impacts.
         */
        private int impactCount;
    }

    public record Impact(long tick, double velocityX, double velocityY,
            double velocityZ, float directionX, float directionZ,
            double hitX, double hitY, double hitZ, int targetOffsetX,
            int targetOffsetY, int targetOffsetZ, int linkIndex,
            int sourceEntityId) {
        /**
         * Speed in the XZ plane only; for velocity (3, 10, 4) this gives 5.
         */
        public float horizontalSpeed() {
            return (float) Math.sqrt(
                    velocityX * velocityX + velocityZ * velocityZ);
        }

        public double speed() {
            return Math.sqrt(velocityX * velocityX
                    + velocityY * velocityY
                    + velocityZ * velocityZ);
        }

        /**
         * A link index of zero or above marks a hit on a chain segment, while -1 marks the lantern
         * itself.
         */
        public boolean hitChain() {
            return linkIndex >= 0;
        }
    }
}
