package dev.ixdevan.swinginglanterns.physics;

/**
 * Records the last attack click. It can be claimed once within a short window after
 * it was recorded.
 */
public final class LanternAttackClick {
    private static final long CLAIM_WINDOW_MS = 300L;
    public static final double MAX_REACH = 5.0;

    /**
     * Long.MIN_VALUE means no click. pending() must test it explicitly, because now() -
     * Long.MIN_VALUE overflows to a negative age that would pass the window check.
     */
    private static long clickMs = Long.MIN_VALUE;
    private static int knockbackLevel = 0;
    private static boolean claimed = false;

    private LanternAttackClick() {}

    /**
     * Derived from nanoTime, so it is monotonic and unaffected by wall-clock changes.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public static synchronized void record(int attackerKnockbackLevel) {
        clickMs = now();
        // Negative levels are stored as 0.
        knockbackLevel = Math.max(0, attackerKnockbackLevel);
        claimed = false;
    }

    public static synchronized boolean pending() {
        return !claimed
            && clickMs != Long.MIN_VALUE
            && (now() - clickMs) <= CLAIM_WINDOW_MS;
    }

    public static synchronized int knockbackLevel() {
        return knockbackLevel;
    }

    /** Consume the pending click for at most one hit. */
    public static synchronized boolean claim() {
        // The window check and the claim share one lock, so two callers can never both claim the
        // same click.
        if (!pending()) return false;
        claimed = true;
        return true;
    }

    public static synchronized void reset() {
        clickMs = Long.MIN_VALUE;
        knockbackLevel = 0;
        claimed = false;
    }
}
