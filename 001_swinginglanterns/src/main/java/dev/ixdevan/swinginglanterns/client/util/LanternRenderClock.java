package dev.ixdevan.swinginglanterns.client.util;

/**
 * A render-time tick count driven by wall-clock milliseconds, with the time spent paused taken
 * back out.
 */
public final class LanternRenderClock {
    private static final Object LOCK = new Object();

    private static long lastSampleMs = Long.MIN_VALUE;
    private static long pausedMs = 0L;

    private LanternRenderClock() {
    }

    /**
     * The tick count at {@code nowMs}, at 50 ms per tick, leaving out every interval that ended in
     * a paused sample. A clock going backwards counts as no elapsed time.
     *
     * @param paused true when the time since the previous sample should not count.
     * @param nowMs  a wall clock in milliseconds.
     */
    public static double ticks(boolean paused, long nowMs) {
        synchronized (LOCK) {
            // The first sample after a reset contributes zero elapsed time.
            if (lastSampleMs == Long.MIN_VALUE) {
                lastSampleMs = nowMs;
            }
            long delta = nowMs - lastSampleMs;
            if (delta < 0L) {
                delta = 0L;
            }
            if (paused) {
                // The pause flag applies to the interval ending at this sample, not the one
                // starting here.
                pausedMs += delta;
            }
            lastSampleMs = nowMs;
            // Counts from nowMs itself, not from the first sample. With nowMs 10,000 and 1,000
            // paused, the result is 180.0 ticks.
            return (nowMs - pausedMs) / 50.0;
        }
    }

    /**
     * The wall-clock moment of the last sample.
     */
    public static long frameStamp() {
        synchronized (LOCK) {
            return lastSampleMs;
        }
    }

    /**
     * Forgets the last sample and the accumulated paused time.
     */
    public static void reset() {
        synchronized (LOCK) {
            lastSampleMs = Long.MIN_VALUE;
            pausedMs = 0L;
        }
    }
}
