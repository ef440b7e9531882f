package dev.ixdevan.swinginglanterns.physics;

/**
 * Short-lived queue of hand hits on lanterns, waiting to be picked up by the seat driver. Each
 * entry keeps the hit's block position, hit point, source position, knockback level and time stamp.
 * Pending entries expire after {@link #WINDOW_MS}; duplicates of an already queued hit are dropped.
 */
public final class LanternHandHitQueue {

    /** How long a parked hit waits to be picked up. */
    public static final long WINDOW_MS = 250L;

    /**
     * At most this many hits are held at once.
     */
    private static final int CAPACITY = 8;

    private static final BoundedRecentEventQueue<PendingHandHit> PENDING = new BoundedRecentEventQueue<>(
            CAPACITY, PendingHandHit::stampMs);

    /**
     * The flag is volatile so mayHavePending can read it without taking the lock. Every
     * synchronized mutator refreshes it after changing the queue.
     */
    private static volatile boolean pending;

    private LanternHandHitQueue() {
    }

    /**
     * Cheap read flag. When false, no hit is parked, so callers can skip {@link #take}.
     */
    public static boolean mayHavePending() {
        return pending;
    }

    public record PendingHandHit(
            int posX, int posY, int posZ,
            double hitX, double hitY, double hitZ,
            double sourceX, double sourceEyeY, double sourceZ,
            int knockbackLevel,
            long stampMs,
            boolean local) {
    }

    public static void offer(
            int posX, int posY, int posZ,
            double hitX, double hitY, double hitZ,
            double sourceX, double sourceEyeY, double sourceZ,
            int knockbackLevel,
            long nowMs) {
        // Hits offered through this overload are always marked non-local.
        offer(
                posX, posY, posZ,
                hitX, hitY, hitZ,
                sourceX, sourceEyeY, sourceZ,
                knockbackLevel,
                nowMs,
                false);
    }

    public static synchronized void offer(
            int posX, int posY, int posZ,
            double hitX, double hitY, double hitZ,
            double sourceX, double sourceEyeY, double sourceZ,
            int knockbackLevel,
            long nowMs,
            boolean local) {
        PendingHandHit hit = new PendingHandHit(
                posX, posY, posZ,
                hitX, hitY, hitZ,
                sourceX, sourceEyeY, sourceZ,
                knockbackLevel,
                nowMs,
                local);
        // Duplicates are judged by stamp, block and source position only. A repeat report that
        // differs just in hit point, knockback or locality is still dropped.
        PENDING.offerIfNotDuplicate(
                hit,
                (a, b) -> a.stampMs() == b.stampMs()
                        && a.posX() == b.posX()
                        && a.posY() == b.posY()
                        && a.posZ() == b.posZ()
                        && a.sourceX() == b.sourceX()
                        && a.sourceEyeY() == b.sourceEyeY()
                        && a.sourceZ() == b.sourceZ());
        // Pruning uses the caller's clock after the insert. With nowMs 1300, an entry stamped at
        // 1000 is older than 250 ms and is gone.
        PENDING.prune(nowMs, WINDOW_MS);

        pending = !PENDING.isEmpty();
    }

    /**
     * Take the newest pending hit in this lantern's column whose block Y maps to a link of a chain of
     * {@code chainCount} links. Entries older than {@link #WINDOW_MS} are not taken.
     */
    public static synchronized PendingHandHit take(int posX, int posY, int posZ, int chainCount, long nowMs) {
        // X and Z must match exactly, but Y only has to map to some link of the chain hanging from
        // posY. NO_ASSEMBLY_TARGET means no link matches.
        PendingHandHit hit = PENDING.isEmpty()
                ? null
                : PENDING.takeNewestMatching(
                        nowMs,
                        WINDOW_MS,
                        candidate -> candidate.posX() == posX
                                && candidate.posZ() == posZ
                                && LanternAssemblyMapping.linkForTargetBlockY(posY, chainCount, candidate.posY()) != LanternAssemblyMapping.NO_ASSEMBLY_TARGET);
        // The take may have emptied the queue, so the flag is refreshed before returning.
        pending = !PENDING.isEmpty();
        return hit;
    }

    public static synchronized void clear() {
        PENDING.clear();
        pending = false;
    }
}
