package dev.ixdevan.swinginglanterns.physics;

/**
 * Turns a tick-based time source into a bounded number of fixed steps per update, plus an
 * interpolation alpha for the remaining fraction of a step.
 */
public final class LanternSimulationClock
{
    public static final float FIXED_STEP_TICKS = 0.2f;
    public static final int MAX_STEPS_PER_UPDATE = 12;

    /**
     * Accumulation uses the exact double, since 0.2f is not exactly 0.2.
     */
    private static final double FIXED_STEP_TICKS_EXACT = 0.2;
    /**
     * 0.2 * 12 = 2.4 ticks of backlog at most. Anything older is dropped rather than replayed.
     */
    private static final double MAX_ACCUMULATED_TICKS =
        FIXED_STEP_TICKS_EXACT * MAX_STEPS_PER_UPDATE;
    private static final double STEP_EPSILON = 1.0e-8;

    private double lastTimeTicks = Double.NaN;
    private double accumulatorTicks;
    private float interpolationAlpha;

    /**
     * Folds a clock delta into any number of fixed updates.
     *
     * The first finite sample only initialises time, so joining or entering range does not
     * create a phantom catch-up. Non-finite values and negative deltas indicate a time-source
     * discontinuity, so the accumulator is cleared. A very large finite gap is bounded to
     * {@link #MAX_STEPS_PER_UPDATE} steps.
     */
    public int advance(double timeTicks)
    {
        if (!Double.isFinite(timeTicks))
        {
            reset();
            return 0;
        }

        if (!Double.isFinite(lastTimeTicks))
        {
            lastTimeTicks = timeTicks;
            accumulatorTicks = 0.0;
            interpolationAlpha = 0.0f;
            return 0;
        }

        double elapsedTicks = timeTicks - lastTimeTicks;
        lastTimeTicks = timeTicks;

        if (!Double.isFinite(elapsedTicks) || elapsedTicks < 0.0)
        {
            accumulatorTicks = 0.0;
            interpolationAlpha = 0.0f;
            return 0;
        }

        accumulatorTicks = Math.min(
            MAX_ACCUMULATED_TICKS,
            accumulatorTicks + elapsedTicks);

        // The epsilon lets three 0.2 increments that sum to just under 0.6 still yield 3 steps,
        // not 2.
        int steps = Math.min(MAX_STEPS_PER_UPDATE,
            (int) Math.floor((accumulatorTicks + STEP_EPSILON) / FIXED_STEP_TICKS_EXACT));

        accumulatorTicks -= steps * FIXED_STEP_TICKS_EXACT;

        if (accumulatorTicks < 0.0)
        {
            accumulatorTicks = 0.0;
        }
        else if (accumulatorTicks >= FIXED_STEP_TICKS_EXACT)
        {
            // keep only the fractional phase of a step
            accumulatorTicks %= FIXED_STEP_TICKS_EXACT;
        }

        // Example: a leftover of 0.1 ticks gives alpha 0.5.
        interpolationAlpha = (float) Math.max(
            0.0,
            Math.min(1.0, accumulatorTicks / FIXED_STEP_TICKS_EXACT));
        return steps;
    }

    /** Restarts timing from the given time without producing any steps. */
    public void synchronize(double timeTicks)
    {
        lastTimeTicks = Double.isFinite(timeTicks) ? timeTicks : Double.NaN;
        accumulatorTicks = 0.0;
        interpolationAlpha = 0.0f;
    }

    public float interpolationAlpha()
    {
        return interpolationAlpha;
    }

    public float interpolate(float previous, float current)
    {
        return previous + (current - previous) * interpolationAlpha;
    }

    public float interpolateAngle(float previous, float current)
    {
        // The result is not rewrapped. From 350 to 10 at alpha 0.5 it moves +10 through 0 and
        // returns 360.
        return previous + shortestAngle(current - previous) * interpolationAlpha;
    }

    private static float shortestAngle(float degrees)
    {
        // Java's % keeps the dividend's sign, so both corrections below are needed.
        float wrapped = degrees % 360.0f;

        if (wrapped > 180.0f) wrapped -= 360.0f;
        if (wrapped < -180.0f) wrapped += 360.0f;
        return wrapped;
    }

    public void reset()
    {
        lastTimeTicks = Double.NaN;
        accumulatorTicks = 0.0;
        interpolationAlpha = 0.0f;
    }
}
