package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.config.LanternConfig;

/**
 * The simulation surface behind the preview.
 *
 * <p>Every operation takes a {@code body} in {@code [0, MAX_BODIES)}.
 */
public interface PreviewDynamics {
    /** Bodies behind one session. */
    int MAX_BODIES = 6;
    /** Render segment capacity. */
    int MAX_SEGMENTS = 8;

    /** Point a body at a profile. */
    void setBody(int body, LanternBodyProfile profile, int attachSegments, boolean revision6);

    /** Stop simulating a body. */
    void clearBody(int body);

    /**
     * Takes a body in [0, MAX_BODIES) like the other per-body operations.
     */
    boolean hasBody(int body);

    // ---------------------------------------------------------------------- wind

    void setWind(int body, float steadyNorthSouth, float steadyEastWest);

    // ----------------------------------------------------------------------- tick

    /**
     * Advance one frame.
     *
     * @return steps consumed this frame.
     */
    int advance(double advanceMs, LanternConfig config);

    // --------------------------------------------------------------------- reads

    /** Render segments for a body. */
    int segmentCount(int body);

    /** Writes one segment's state into {@code out}. */
    void segment(int body, int segment, float[] out);

    /**
     * Takes no body; it answers for the whole surface, unlike the per-body reads.
     */
    boolean simulates();

    // -------------------------------------------------------------------- events

    /** Impact at a point. */
    boolean hit(int body, double px, double py, double pz, LanternConfig config);

    /** Whole-body gust. */
    boolean gust(int body, double dx, double dy, double dz);

    /** Explosion impulse. */
    boolean blast(int body, double ox, double oy, double oz, double strength, double radius);

    /**
     * Per body, with a body in [0, MAX_BODIES).
     */
    float windSuppression(int body);

    /**
     * Per body, with a body in [0, MAX_BODIES).
     */
    boolean resting(int body);

    /** Snap to the rest pose. */
    void reset();
}
