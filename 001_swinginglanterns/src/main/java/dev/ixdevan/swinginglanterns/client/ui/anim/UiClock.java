package dev.ixdevan.swinginglanterns.client.ui.anim;

/**
 * Frame clock for the animation pass, ticked once per frame with the
 * platform millisecond clock.
 *
 * <p>{@link #dtMs()} is clamped to {@link #MAX_DT_MS} so a long stall
 * doesn't make animations jump in one frame.
 */
public final class UiClock {

    /** Delta is clamped to this so a stall never teleports. */
    public static final float MAX_DT_MS = 50f;

    private long lastMillis;
    private boolean started;
    private float dtMs;
    private float rawDtMs;
    /**
     * Accumulated virtual time, integrated from the CLAMPED {@link #dtMs}.
     * A stall contributes at most {@link #MAX_DT_MS} to this, so a
     * time-based animation that keys off {@link #nowMs()} sails through a
     * stall instead of snapping.
     */
    private double timeMs;
    private long frames;

    /**
     * Advance the clock to the current platform millisecond. Call once per
     * frame.
     */
    public void beginFrame(long platformMillis) {
        if (!started) {
            started = true;
            // There is no previous timestamp, so the first frame gets dt 0.
            rawDtMs = 0f;
        } else {
            // A clock that steps backward yields 0 rather than a negative dt.
            rawDtMs = Math.max(0f, (float) (platformMillis - lastMillis));
        }
        lastMillis = platformMillis;
        // For example, a 300 ms stall gives raw 300 and clamped 50.
        this.dtMs = Math.min(rawDtMs, MAX_DT_MS);
        this.timeMs += this.dtMs;
        this.frames++;
    }

    /** Clamped frame delta, ms. Drive every animation with this. */
    public float dtMs() {
        return dtMs;
    }

    /** Unclamped frame delta, ms — for detecting real stalls/pauses. */
    public float rawDtMs() {
        return rawDtMs;
    }

    /**
     * Current virtual animation time, ms. Advances by the CLAMPED delta,
     * so it never jumps on a long stall.
     */
    public long nowMs() {
        // Truncated to whole ms. The double accumulator keeps the fractional part across frames.
        return (long) timeMs;
    }

    public long frameCount() {
        return frames;
    }

    /** Reset so the next first frame doesn't get a giant dt. */
    public void reset() {
        // lastMillis is kept, but with started false the next frame ignores it.
        started = false;
        dtMs = 0f;
        rawDtMs = 0f;
        timeMs = 0d;
        frames = 0L;
    }
}
