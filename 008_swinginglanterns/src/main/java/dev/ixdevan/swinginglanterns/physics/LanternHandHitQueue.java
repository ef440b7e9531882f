/*
 * Holds recent hand hits, up to eight, in a shared queue ordered by timestamp, and every method
 * synchronizes on the class. Each hit carries its block, hit point, source eye position and
 * knockback level. offer skips a hit that repeats one already queued, then prunes against the 250
 * ms window. A chain's update calls take to get the newest in-window hit in its column that maps
 * to one of its links.
 */
package dev.ixdevan.swinginglanterns.physics;

/**
 * Short-lived queue of hand hits on lanterns, held until the matching chain's simulation update
 * takes them.
 */
public final class LanternHandHitQueue
{
    public static final long WINDOW_MS = 250L;

    private static final int CAPACITY = 8;

    private static final BoundedRecentEventQueue<PendingHandHit> PENDING =
        new BoundedRecentEventQueue<>(CAPACITY, PendingHandHit::stampMs);

    private LanternHandHitQueue() {}

    public record PendingHandHit(
        int posX, int posY, int posZ,
        double hitX, double hitY, double hitZ,
        double sourceX, double sourceEyeY, double sourceZ,
        int knockbackLevel,
        long stampMs
    )
    {}

    public static synchronized void offer(
        int posX,
        int posY,
        int posZ,
        double hitX,
        double hitY,
        double hitZ,
        double sourceX,
        double sourceEyeY,
        double sourceZ,
        int knockbackLevel,
        long nowMs)
    {
        PendingHandHit hit = new PendingHandHit(
            posX, posY, posZ, hitX, hitY, hitZ, sourceX, sourceEyeY, sourceZ, knockbackLevel, nowMs);

        // Hit point and knockback are left out of the comparison, so two reports that share stamp,
        // block and source count as one hit.
        PENDING.offerIfNotDuplicate(hit, (existing, candidate) ->
            existing.stampMs() == candidate.stampMs()
                && existing.posX() == candidate.posX()
                && existing.posY() == candidate.posY()
                && existing.posZ() == candidate.posZ()
                && existing.sourceX() == candidate.sourceX()
                && existing.sourceEyeY() == candidate.sourceEyeY()
                && existing.sourceZ() == candidate.sourceZ());
        PENDING.prune(nowMs, WINDOW_MS);
    }

    /** Takes the newest recent hit whose block lies in the same column and maps to one of this chain's links. */
    public static synchronized PendingHandHit take(int posX, int posY, int posZ, int chainCount, long nowMs)
    {
        // Returns early so that no match predicate is built when nothing is pending.
        if (PENDING.isEmpty()) return null;

        return PENDING.takeNewestMatching(nowMs, WINDOW_MS, hit ->
            hit.posX() == posX
                && hit.posZ() == posZ
                && LanternAssemblyMapping.linkForTargetBlockY(posY, chainCount, hit.posY())
                != Integer.MIN_VALUE);
    }

    public static synchronized void clear()
    {
        PENDING.clear();
    }
}
