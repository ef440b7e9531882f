package dev.ixdevan.swinginglanterns.registry;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.SwingEvent;
import dev.ixdevan.swinginglanterns.api.SwingListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands {@link SwingEvent}s to add-on listeners.
 *
 * <p>A listener that throws is logged once per listener class; later failures of the same class are not
 * logged again. An impulse whose length is not finite is not reported at all.
 */
public final class AddonSwingEvents {

    /** The listener classes already reported once: one log line each, and then not again. */
    private static final Set<Class<?>> FAILED = ConcurrentHashMap.newKeySet();

    private AddonSwingEvents() {}

    /**
     * Tell a listener that a block swung, with the impulse split into its speed and unit direction.
     *
     * @param listener the add-on's listener
     * @param blockPos the swinging block
     * @param cause why it moved just now
     * @param dx the x part of the impulse
     * @param dy the y part of the impulse
     * @param dz the z part of the impulse
     * @param serverAuthored whether the swing came from the server
     * @param localPlayer whether the local player caused it
     */
    public static void fire(SwingListener listener, long blockPos, SwingEvent.Cause cause,
            double dx, double dy, double dz, boolean serverAuthored, boolean localPlayer) {
        // NONE means there is no listener, so no event is built.
        if (listener == null || listener == SwingListener.NONE) return;
        // Speed is the impulse's length. For example, (3, 0, 4) gives 5.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A NaN or infinite component, or components so large their squares overflow, such as
        // 1e200, make the speed non-finite, and nothing is reported.
        if (!Double.isFinite(speed)) return;
        // Below 1e-9 the direction is left as zero rather than dividing by almost nothing. For (3,
        // 0, 4), u is 0.2 and the direction is (0.6, 0, 0.8).
        double u = speed > 1.0E-9 ? 1.0D / speed : 0.0D;
        try {
            listener.onSwing(new SwingEvent(blockPos, cause, speed,
                    dx * u, dy * u, dz * u, serverAuthored, localPlayer));
        } catch (RuntimeException | LinkageError e) {
            // Failures are recorded per class, so a second instance of the same class failing is
            // not logged either.
            if (FAILED.add(listener.getClass())) {
                SwingingLanterns.LOGGER.error(
                        "An add-on's swing listener {} failed; it is not reported again",
                        listener.getClass().getName(), e);
            }
        }
    }
}
