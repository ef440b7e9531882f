package dev.ixdevan.swinginglanterns.client.util;

/**
 * Render-tick clock that stands still while the game is paused, so the lantern swing does not
 * jump ahead on return from a pause.
 */
public final class LanternRenderClock {
	private static final Object LOCK = new Object();

	/** Wall-clock moment of the previous sample, or {@link Long#MIN_VALUE} before the first. */
	private static long lastSampleMs = Long.MIN_VALUE;

	/** Wall-clock time spent paused since the last reset. */
	private static long pausedMs = 0L;

	private LanternRenderClock() {}

	/**
	 * Time in render ticks (50 ms each), measured against wall-clock with the time spent paused
	 * taken out.
	 */
	public static double ticks(boolean paused, long nowMs) {
		synchronized (LOCK) {
			// The first sample sets the baseline, so its elapsed time is zero.
			if (lastSampleMs == Long.MIN_VALUE)
				lastSampleMs = nowMs;
			long elapsed = nowMs - lastSampleMs;
			if (elapsed < 0L)
				elapsed = 0L; // clock stepped back; do not turn that into pause time
			// The whole interval since the previous sample counts as paused if the game is paused
			// at this sample.
			if (paused)
				pausedMs += elapsed;
			lastSampleMs = nowMs;
			// One tick is 50 ms. For example, 1000 ms with no pause gives 20 ticks.
			return (nowMs - pausedMs) / (1_000.0 / 20.0);
		}
	}

	/** Drop the sample and the accumulated pause time. */
	public static void reset() {
		synchronized (LOCK) {
			lastSampleMs = Long.MIN_VALUE;
			pausedMs = 0L;
		}
	}
}
