package dev.ixdevan.swinginglanterns.client.ui.anim;

/**
 * Session-scoped quality decision for the decorative performance guard.
 *
 * Watch a rolling 2-second mean of raw frame dt; if it exceeds
 * {@value #THRESHOLD_MS} ms, disable decorative extras for the rest of
 * the client session. The decision is sticky across screens and only
 * cleared by {@link #resetSession()}.
 *
 * Frames of {@link #IGNORE_FRAMES_FROM_MS} ms or longer are skipped so
 * isolated stalls do not count as sustained perf loss.
 */
public final class AutoQuality {

    public static final float THRESHOLD_MS = 40f;
    public static final float WINDOW_MS = 2000f;
    public static final float IGNORE_FRAMES_FROM_MS = 90f;

    /** Single source of truth across every screen in the session. */
    private static volatile boolean sessionDegraded = false;

    private float windowSum;
    private int windowFrames;

    /**
     * Submit one frame's RAW delta time. Returns {@code true} when the
     * pipeline should keep going (still within budget), {@code false}
     * when the guard has tripped and the caller must flip its decorative
     * extras off.
     */
    public boolean frame(float rawDtMs) {
        // Once any instance trips the static flag, every instance returns false here and stops
        // feeding its window, so the trip holds for all screens.
        if (sessionDegraded) return false;
        if (rawDtMs <= 0f || rawDtMs >= IGNORE_FRAMES_FROM_MS) {
            return true; // skip pathological frames; keep the window clean
        }
        windowSum += rawDtMs;
        windowFrames += 1;
        // The window closes on summed time, not frame count. At a steady 50 ms per frame it closes
        // after 40 frames with an average of 50, which trips the guard.
        if (windowSum >= WINDOW_MS) {
            float avg = windowSum / windowFrames;
            // The window is cleared before the check, so a passing window simply starts a fresh
            // one and only whole windows are ever judged.
            windowSum = 0f;
            windowFrames = 0;
            if (avg > THRESHOLD_MS) {
                sessionDegraded = true;
                return false;
            }
        }
        return true;
    }

    public boolean extrasEnabled() {
        return !sessionDegraded;
    }

    public static boolean degradedThisSession() { return sessionDegraded; }

    /** Force-degrade for the session. */
    public static void degradeForSession() { sessionDegraded = true; }

    /** Reset the session guard. */
    public static void resetSession() {
        sessionDegraded = false;
    }
}
