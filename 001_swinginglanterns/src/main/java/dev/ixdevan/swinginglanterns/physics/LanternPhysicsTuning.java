package dev.ixdevan.swinginglanterns.physics;

import dev.ixdevan.swinginglanterns.config.LanternConfig;

/**
 * Clamped physics settings derived from the config.
 */
public record LanternPhysicsTuning(
    float blockHitImpulse,
    float pendulumGravity,
    float pendulumDamping,
    float chainVelocityToRelativeLag,
    float lanternRelativeDampingMultiplier,
    float handHitOscillationDecayPerTick,
    float handHitDampingMinScale,
    float handHitRelativeDampingMinScale,
    int wakeTicks
)
{
    /**
     * Each field is pinned to its fixed range, so out-of-range config values take the nearest
     * bound.
     */
    public static LanternPhysicsTuning fromConfig(LanternConfig config)
    {
        if (config == null) throw new IllegalArgumentException("config must not be null");

        return new LanternPhysicsTuning(
            clamp(config.physicsBlockHitImpulse, 0.5f, 9.0f),
            clamp(config.physicsPendulumGravity, 0.3f, 3.0f),
            clamp(config.physicsPendulumDamping, 0.01f, 0.25f),
            clamp(config.physicsChainVelocityToRelativeLag, 0.0f, 0.15f),
            clamp(config.physicsLanternRelativeDampingMultiplier, 0.25f, 1.5f),
            clamp(config.physicsHandHitOscillationDecayPerTick, 0.001f, 0.04f),
            clamp(config.physicsHandHitDampingMinScale, 0.1f, 1.0f),
            clamp(config.physicsHandHitRelativeDampingMinScale, 0.1f, 1.0f),
            clamp(config.physicsWakeTicks, 20, 400));
    }

    /**
     * The bounds here must match fromConfig exactly. Otherwise a freshly built tuning never
     * matches its own config and the cache rebuilds on every call.
     */
    public boolean matches(LanternConfig config)
    {
        return config != null
            && sameFloat(blockHitImpulse, clamp(config.physicsBlockHitImpulse, 0.5f, 9.0f))
            && sameFloat(pendulumGravity, clamp(config.physicsPendulumGravity, 0.3f, 3.0f))
            && sameFloat(pendulumDamping, clamp(config.physicsPendulumDamping, 0.01f, 0.25f))
            && sameFloat(
                chainVelocityToRelativeLag,
                clamp(config.physicsChainVelocityToRelativeLag, 0.0f, 0.15f))
            && sameFloat(
                lanternRelativeDampingMultiplier,
                clamp(config.physicsLanternRelativeDampingMultiplier, 0.25f, 1.5f))
            && sameFloat(
                handHitOscillationDecayPerTick,
                clamp(config.physicsHandHitOscillationDecayPerTick, 0.001f, 0.04f))
            && sameFloat(
                handHitDampingMinScale,
                clamp(config.physicsHandHitDampingMinScale, 0.1f, 1.0f))
            && sameFloat(
                handHitRelativeDampingMinScale,
                clamp(config.physicsHandHitRelativeDampingMinScale, 0.1f, 1.0f))
            && wakeTicks == clamp(config.physicsWakeTicks, 20, 400);
    }

    private static boolean sameFloat(float first, float second)
    {
        // Bitwise comparison makes NaN equal to NaN and separates 0.0 from -0.0. Unlike ==, a NaN
        // field still matches its own config.
        return Float.floatToIntBits(first) == Float.floatToIntBits(second);
    }

    private static float clamp(float value, float min, float max)
    {
        return value < min ? min : Math.min(value, max);
    }

    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(value, max));
    }
}
