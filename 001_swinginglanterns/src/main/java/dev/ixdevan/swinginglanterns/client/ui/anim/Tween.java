package dev.ixdevan.swinginglanterns.client.ui.anim;

/**
 * A time-based value transition with an {@link Easing} curve.
 *
 * <p>Not for physics — see {@link Spring}.
 */
public final class Tween {

    private float from;
    private float to;
    private long startMs;
    private float durationMs;
    private Easing easing = Easing.OUT_CUBIC;
    private boolean running;

    public Tween(float value) {
        this.from = value;
        this.to = value;
    }

    /**
     * Begin a transition. {@code nowMs} is the moment the tween is
     * considered to start.
     */
    public void start(float from, float to, long nowMs, float durationMs, Easing easing) {
        startDelayed(from, to, nowMs, 0.0f, durationMs, easing);
    }

    /**
     * Begin a transition whose timeline is shifted later by {@code delayMs}.
     * The tween reads as {@code from} until the delay elapses, then eases to
     * {@code to} over {@code durationMs}.
     */
    public void startDelayed(float from, float to, long nowMs, float delayMs, float durationMs,
                             Easing easing) {
        this.from = from;
        this.to = to;
        // A null easing falls back to LINEAR.
        this.easing = easing == null ? Easing.LINEAR : easing;
        this.durationMs = durationMs;
        // A negative delay counts as zero, and fractional milliseconds are truncated.
        this.startMs = nowMs + (long) Math.max(0f, delayMs);
        // A non-positive duration or a no-change transition idles at once and reads to.
        this.running = durationMs > 0f && from != to;
        if (!this.running) this.from = to; // settled instantly
    }

    /**
     * Re-target mid-flight: keeps the current value as the new start, so
     * the transition stays continuous instead of snapping.
     */
    public void retarget(float to, long nowMs, float durationMs, Easing easing) {
        // The same target while running keeps the current timeline. While idle it restarts, which
        // settles instantly when the value already equals to.
        if (to == this.to && running) return;
        start(value(nowMs), to, nowMs, durationMs, easing);
    }

    /** Force the value, e.g. to seed a state without animating. */
    public void snap(float value) {
        this.from = value;
        this.to = value;
        this.running = false;
    }

    public float value(long nowMs) {
        if (!running) return to;
        long elapsed = nowMs - startMs;
        // Reads from until the delay has elapsed.
        if (elapsed <= 0) return from;
        // durationMs is always positive while running.
        float t = elapsed / durationMs;
        if (t >= 1f) {
            // Both value and running end the tween on completion, so either call can flip it idle.
            // progress does not.
            running = false;
            from = to;
            return to;
        }
        return Easing.lerp(from, to, easing.apply(t));
    }

    /** 0..1 progress of the running transition (1 if idle). */
    public float progress(long nowMs) {
        if (!running) return 1f;
        return Easing.clamp01((nowMs - startMs) / durationMs);
    }

    public boolean running(long nowMs) {
        if (running && nowMs - startMs >= durationMs) {
            running = false;
            from = to;
        }
        return running;
    }

    public float target() {
        return to;
    }
}
