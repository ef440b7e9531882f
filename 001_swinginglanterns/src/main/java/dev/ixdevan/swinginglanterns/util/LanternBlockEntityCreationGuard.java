package dev.ixdevan.swinginglanterns.util;

/**
 * Marks, per thread, that a lantern block entity is being created and registered, so the lookups
 * and factories that registration runs into do not create a second one.
 */
public final class LanternBlockEntityCreationGuard {
    private static final ThreadLocal<boolean[]> CREATING = ThreadLocal.withInitial(() -> new boolean[1]);

    private LanternBlockEntityCreationGuard() {
    }

    public static boolean isCreating() {
        return CREATING.get()[0];
    }

    /**
     * Opens the guard on this thread.
     *
     * @return whether this call opened it; false when an outer call already holds it
     */
    public static boolean enter() {
        boolean[] creating = CREATING.get();
        if (creating[0]) return false;
        creating[0] = true;
        return true;
    }

    /** Closes the guard, only when {@code opened} is what {@link #enter} returned to its opener. */
    public static void exit(boolean opened) {
        if (opened) CREATING.get()[0] = false;
    }
}
