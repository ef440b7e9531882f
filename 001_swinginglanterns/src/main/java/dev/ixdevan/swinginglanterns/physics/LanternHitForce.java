package dev.ixdevan.swinginglanterns.physics;

/**
 * Force scaling for attack knockback.
 */
public final class LanternHitForce
{
    /** Upper bound on the knockback level used for scaling. */
    public static final int MAX_KNOCKBACK_LEVEL = 5;

    private LanternHitForce() {}

    public static float knockbackScale(int knockbackLevel, float attackerScale)
    {
        if (!Float.isFinite(attackerScale) || attackerScale <= 0.0f || knockbackLevel <= 0)
        {
            return 1.0f;
        }

        int level = Math.min(knockbackLevel, MAX_KNOCKBACK_LEVEL);
        // Example: level 3 at attackerScale 0.5 gives 1 + 0.5 * 3 = 2.5. Levels above 5 scale as
        // 5.
        return 1.0f + attackerScale * level;
    }
}
