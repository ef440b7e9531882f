/*
 * Turns a LanternConfig into an immutable set of physics tuning values by clamping each config
 * field into a fixed range. fromConfig builds the record, and matches runs the same clamps to test
 * whether an existing record still reflects a config. A caller can therefore keep one instance and
 * rebuild it only when matches returns false. Both methods share the two clamp helpers, so a
 * clamped value compares equal to the value that was stored.
 */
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
        // A null config is rejected with IllegalArgumentException before any field is read,
        // whereas matches simply returns false for null.
        if (config == null) throw new IllegalArgumentException("config must not be null");

        // Arguments must follow the record component order. The first eight are all floats, so
        // swapping two of them would still compile and silently mix up the settings.
        return new LanternPhysicsTuning(
            clamp(config.physicsBlockHitImpulse,
                LanternConfig.MIN_PHYSICS_BLOCK_HIT_IMPULSE, LanternConfig.MAX_PHYSICS_BLOCK_HIT_IMPULSE),
            clamp(config.physicsPendulumGravity,
                LanternConfig.MIN_PHYSICS_PENDULUM_GRAVITY, LanternConfig.MAX_PHYSICS_PENDULUM_GRAVITY),
            clamp(config.physicsPendulumDamping,
                LanternConfig.MIN_PHYSICS_PENDULUM_DAMPING, LanternConfig.MAX_PHYSICS_PENDULUM_DAMPING),
            clamp(config.physicsChainVelocityToRelativeLag,
                LanternConfig.MIN_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG,
                LanternConfig.MAX_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG),
            clamp(config.physicsLanternRelativeDampingMultiplier,
                LanternConfig.MIN_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER,
                LanternConfig.MAX_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER),
            clamp(config.physicsHandHitOscillationDecayPerTick,
                LanternConfig.MIN_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK,
                LanternConfig.MAX_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK),
            clamp(config.physicsHandHitDampingMinScale,
                LanternConfig.MIN_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE,
                LanternConfig.MAX_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE),
            clamp(config.physicsHandHitRelativeDampingMinScale,
                LanternConfig.MIN_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE,
                LanternConfig.MAX_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE),
            clamp(config.physicsWakeTicks,
                LanternConfig.MIN_PHYSICS_WAKE_TICKS, LanternConfig.MAX_PHYSICS_WAKE_TICKS));
    }

    /**
     * The bounds here must match fromConfig exactly. Otherwise a freshly built tuning never
     * matches its own config and the cache rebuilds on every call.
     */
    public boolean matches(LanternConfig config)
    {
        // The && chain stops at the first differing component. wakeTicks, the only int, is
        // compared with plain ==, while every float goes through sameFloat.
        return config != null
            && sameFloat(blockHitImpulse, clamp(config.physicsBlockHitImpulse,
                LanternConfig.MIN_PHYSICS_BLOCK_HIT_IMPULSE, LanternConfig.MAX_PHYSICS_BLOCK_HIT_IMPULSE))
            && sameFloat(pendulumGravity, clamp(config.physicsPendulumGravity,
                LanternConfig.MIN_PHYSICS_PENDULUM_GRAVITY, LanternConfig.MAX_PHYSICS_PENDULUM_GRAVITY))
            && sameFloat(pendulumDamping, clamp(config.physicsPendulumDamping,
                LanternConfig.MIN_PHYSICS_PENDULUM_DAMPING, LanternConfig.MAX_PHYSICS_PENDULUM_DAMPING))
            && sameFloat(
                chainVelocityToRelativeLag,
                clamp(config.physicsChainVelocityToRelativeLag,
                    LanternConfig.MIN_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG,
                    LanternConfig.MAX_PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG))
            && sameFloat(
                lanternRelativeDampingMultiplier,
                clamp(config.physicsLanternRelativeDampingMultiplier,
                    LanternConfig.MIN_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER,
                    LanternConfig.MAX_PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER))
            && sameFloat(
                handHitOscillationDecayPerTick,
                clamp(config.physicsHandHitOscillationDecayPerTick,
                    LanternConfig.MIN_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK,
                    LanternConfig.MAX_PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK))
            && sameFloat(
                handHitDampingMinScale,
                clamp(config.physicsHandHitDampingMinScale,
                    LanternConfig.MIN_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE,
                    LanternConfig.MAX_PHYSICS_HAND_HIT_DAMPING_MIN_SCALE))
            && sameFloat(
                handHitRelativeDampingMinScale,
                clamp(config.physicsHandHitRelativeDampingMinScale,
                    LanternConfig.MIN_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE,
                    LanternConfig.MAX_PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE))
            && wakeTicks == clamp(config.physicsWakeTicks,
                LanternConfig.MIN_PHYSICS_WAKE_TICKS, LanternConfig.MAX_PHYSICS_WAKE_TICKS);
    }

    /**
     * Used by matches for each of the eight float components.
     */
    private static boolean sameFloat(float first, float second)
    {
        // Bitwise comparison makes NaN equal to NaN and separates 0.0 from -0.0. Unlike ==, a NaN
        // field still matches its own config.
        return Float.floatToIntBits(first) == Float.floatToIntBits(second);
    }

    private static float clamp(float value, float min, float max)
    {
        // A NaN value passes through unchanged: NaN < min is false, and Math.min returns NaN when
        // either argument is NaN. This is what lets sameFloat match a NaN field against its own
        // config. For example, with a range of 0 to 2, an input of 5 gives min(5, 2) = 2, and an
        // input of -1 gives 0.
        return value < min ? min : Math.min(value, max);
    }

    private static int clamp(int value, int min, int max)
    {
        // Inner min caps the value, then outer max lifts it to the floor. For example, with a
        // range of 1 to 200, an input of 300 gives max(1, 200) = 200, and an input of 0 gives
        // max(1, 0) = 1.
        return Math.max(min, Math.min(value, max));
    }
}
