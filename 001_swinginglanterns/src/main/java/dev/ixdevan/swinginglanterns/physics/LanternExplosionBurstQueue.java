/*
 * Keeps a static, synchronized list of at most eight recent explosion bursts, each stamped with a
 * rising sequence number. record drops bursts outside the age window, evicts the oldest when the
 * list is full, and appends the new burst. since prunes by the caller's tick and returns only
 * bursts newer than the caller's sequence cursor, so each reader keeps its own cursor. speedAt and
 * impactImpulseScale are stateless helpers that turn a burst into a push.
 */
package dev.ixdevan.swinginglanterns.physics;

import java.util.ArrayList;
import java.util.List;

/**
 * Brief ledger of explosion bursts. Callers read the bursts newer than the last sequence
 * number they have seen.
 */
public final class LanternExplosionBurstQueue {
    /**
     * A burst older than 4 ticks, or stamped with a later tick than the one given, is removed on
     * the next record or since call.
     */
    public static final long MAX_AGE_TICKS = 4L;
    public static final double MAX_IMPACT_IMPULSE = 0.32;
    private static final int CAPACITY = 8;
    private static final List<Burst> BURSTS = new ArrayList<>(CAPACITY);
    private static long sequence = 0L;

    private LanternExplosionBurstQueue() {}

    public record Burst(double x, double y, double z, double radius, double speed, long tick,
                        long sequence) {}

    public static synchronized long record(double x, double y, double z, double radius, double speed,
                                           long tick) {
        // An invalid burst is ignored, and the unchanged sequence is returned, so readers' cursors
        // are not affected.
        if (radius <= 0.0 || speed <= 0.0 || !Double.isFinite(x) || !Double.isFinite(y)
            || !Double.isFinite(z)) return sequence;
        pruneOlderThan(tick);
        // When the list is full, the oldest burst is evicted first, even if it has not yet been
        // read.
        if (BURSTS.size() >= CAPACITY) BURSTS.remove(0);
        BURSTS.add(new Burst(x, y, z, radius, speed, tick, ++sequence));
        return sequence;
    }

    public static synchronized List<Burst> since(long lastConsumedSequence, long currentTick) {
        // With the list empty, this returns at once without pruning.
        if (BURSTS.isEmpty()) return List.of();
        pruneOlderThan(currentTick);
        List<Burst> recent = null;
        int count = BURSTS.size();
        for (int i = 0; i < count; i++) {
            Burst burst = BURSTS.get(i);
            if (burst.sequence() <= lastConsumedSequence) continue;
            if (recent == null) recent = new ArrayList<>(count);
            recent.add(burst);
        }
        return recent == null ? List.of() : recent;
    }

    public static synchronized long currentSequence() {
        return sequence;
    }

    /**
     * The sequence counter is not reset here, so numbers stay increasing and earlier cursors
     * remain comparable.
     */
    public static synchronized void clear() {
        BURSTS.clear();
    }

    public static double speedAt(double distance, double radius, double speed) {
        if (radius <= 0.0 || distance > radius || !Double.isFinite(distance)) return 0.0;
        // For example, radius 4, speed 0.8 and distance 1 give 0.8 × 0.75 = 0.6.
        double sphericalFalloff = speed * (1.0 - distance / radius);
        // Linear falloff; negligible speeds count as none.
        return sphericalFalloff > 1.0e-4 ? sphericalFalloff : 0.0;
    }

    /**
     * Impulse scale for a burst: a speed-dependent mass clamped to [0.045, 0.16], times the
     * force multiplier (at least 0.15).
     */
    public static double impactImpulseScale(double normalizedLocalSpeed,
                                            double forceMultiplier) {
        // For example, a normalized speed of 2 gives mass 0.045 + 0.044 = 0.089. The mass reaches
        // the 0.16 cap at a speed of about 5.2.
        double mass = Math.max(0.045, Math.min(0.16,
            0.045 + normalizedLocalSpeed * 0.022));
        return mass * Math.max(0.15, forceMultiplier);
    }

    private static void pruneOlderThan(long currentTick) {
        BURSTS.removeIf(burst -> {
            long age = currentTick - burst.tick();
            return age > MAX_AGE_TICKS || age < 0L;
        });
    }
}
