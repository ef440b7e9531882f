package dev.ixdevan.swinginglanterns.client.ui.anim;

/**
 * The easing family used by the interaction system. {@link #OUT_BACK} is the
 * only curve that overshoots.
 */
public enum Easing {
    LINEAR,
    IN_QUAD,
    OUT_QUAD,
    IN_CUBIC,
    OUT_CUBIC,
    IN_OUT_CUBIC,
    IN_OUT_SINE,
    OUT_BACK;

    // OUT_BACK constants (the classic back-out).
    private static final float BACK_C1 = 1.70158f;
    /**
     * BACK_C3 is BACK_C1 + 1, so OUT_BACK gives exactly 0 at t=0 (1 - 2.70158 + 1.70158) and 1 at
     * t=1, while rising above 1 in between.
     */
    private static final float BACK_C3 = 2.70158f;

    /** Evaluate the curve at normalized time {@code t} (clamped to [0,1]). */
    public float apply(float t) {
        // Clamping first means every curve returns its exact endpoints for out-of-range t.
        t = clamp01(t);
        switch (this) {
            case LINEAR:
                return t;
            case IN_QUAD:
                return t * t;
            case OUT_QUAD:
                return 1f - (1f - t) * (1f - t);
            case IN_CUBIC:
                return t * t * t;
            case OUT_CUBIC: {
                float u = 1f - t;
                return 1f - u * u * u;
            }
            case IN_OUT_CUBIC: {
                // Both halves meet at t=0.5: 4·0.125 = 0.5 and, with u=1, 1 - 1/2 = 0.5.
                if (t < 0.5f) {
                    return 4f * t * t * t;
                }
                float u = -2f * t + 2f;
                return 1f - u * u * u / 2f;
            }
            case IN_OUT_SINE:
                return (float) (-(Math.cos(Math.PI * t) - 1.0) / 2.0);
            case OUT_BACK: {
                float u = t - 1f;
                return 1f + BACK_C3 * u * u * u + BACK_C1 * u * u;
            }
            default:
                // Only reached by a constant added without its own case.
                throw new AssertionError(this);
        }
    }

    public static float clamp01(float t) {
        return t <= 0f ? 0f : (t >= 1f ? 1f : t);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Frame-rate independent approach-to: the fraction to advance from
     * {@code current} toward {@code target} over {@code dtMs}, given a time
     * constant {@code tauMs}. Returns a value in [0,1]; multiply the delta.
     * Settles asymptotically — never overshoots.
     */
    public static float approachFactor(float dtMs, float tauMs) {
        if (tauMs <= 0f) return 1f;
        // A negative dt counts as 0 and gives factor 0. With dt equal to tau the factor is 1 -
        // e^-1 ≈ 0.632. Two 8 ms steps compound to the same result as one 16 ms step.
        return (float) (1.0 - Math.exp(-Math.max(dtMs, 0f) / tauMs));
    }

    /**
     * One smoothing step: move {@code current} toward {@code target} by an
     * exponential factor for {@code dtMs}. Snaps exactly to target when close.
     */
    public static float approach(float current, float target, float dtMs, float tauMs) {
        float f = approachFactor(dtMs, tauMs);
        float next = current + (target - current) * f;
        // The tolerance is absolute in value units, so the exponential tail ends instead of
        // creeping forever.
        if (Math.abs(target - next) < 1e-3f) return target;
        return next;
    }

    /**
     * Continuous 0→1→0 cosine wave over a period. Smooth at both ends,
     * suitable to drive a property via {@link #lerp}.
     */
    public static float wave01(long nowMs, float periodMs) {
        if (periodMs <= 0f) return 0f;
        // Double division keeps the phase precise for large nowMs.
        double phase = (nowMs / (double) periodMs);
        phase -= Math.floor(phase); // [0,1)
        // raised cosine: 0 at phase 0, 1 at phase 0.5
        return (float) (0.5 - 0.5 * Math.cos(phase * 2.0 * Math.PI));
    }

    /**
     * Low-amplitude idle pulse: a smooth oscillation between {@code lo} and
     * {@code hi} at {@code hz} cycles/sec. Returns {@code hi} for a
     * non-positive frequency.
     */
    public static float pulse(long nowMs, float hz, float lo, float hi) {
        if (hz <= 0f) return hi;
        // For example, 0.5 hz gives a 2000 ms period that reads lo at every whole multiple of the
        // period.
        float periodMs = 1000f / hz;
        return lerp(lo, hi, wave01(nowMs, periodMs));
    }
}
