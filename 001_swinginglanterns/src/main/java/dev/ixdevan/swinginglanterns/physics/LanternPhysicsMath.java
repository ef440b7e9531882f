package dev.ixdevan.swinginglanterns.physics;

/**
 * Pure math helpers for the lantern physics.
 */
public final class LanternPhysicsMath
{
    private LanternPhysicsMath() {}

    /**
     * Sum of the squared components of two horizontal pairs:
     * {@code firstX² + firstZ² + secondX² + secondZ²}.
     */
    public static float modalEnergySq(float firstX, float firstZ, float secondX, float secondZ)
    {
        return firstX * firstX + firstZ * firstZ + secondX * secondX + secondZ * secondZ;
    }

    /**
     * Returns the scale that brings the horizontal vector's magnitude within {@code maxMagnitude}.
     */
    public static float magnitudeClampScale(float x, float z, float maxMagnitude)
    {
        if (!Float.isFinite(maxMagnitude) || maxMagnitude < 0.0f)
        {
            throw new IllegalArgumentException("maxMagnitude must be finite and non-negative");
        }

        // A zero limit always yields 0, even for a zero vector that would otherwise get 1.
        if (maxMagnitude == 0.0f)
        {
            return 0.0f;
        }

        // Squaring in double keeps large floats from overflowing to infinity before the
        // comparison.
        double squaredMagnitude = (double) x * x + (double) z * z;
        double squaredLimit = (double) maxMagnitude * maxMagnitude;

        if (squaredMagnitude <= squaredLimit)
        {
            return 1.0f;
        }

        // Example: (3, 4) with limit 2.5 gives 2.5 / 5 = 0.5.
        return (float) (maxMagnitude / Math.sqrt(squaredMagnitude));
    }
}
