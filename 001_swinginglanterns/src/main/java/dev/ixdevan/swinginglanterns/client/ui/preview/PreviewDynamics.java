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

    /** Point a body at a profile hung on {@code links} chain links; {@code lantern} marks a lantern. */
    void setBody(int body, LanternBodyProfile profile, int links, boolean lantern);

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
     * Advance one frame, up to {@code timeTicks}, the preview's running time in ticks.
     *
     * @return steps consumed this frame.
     */
    int advance(double timeTicks, LanternConfig config);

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

    /** Impact along the normalised direction ({@code dirX}, {@code dirY}, {@code dirZ}). */
    boolean hit(int body, double dirX, double dirY, double dirZ, LanternConfig config);

    /** Whole-body gust: a push of {@code impulse} along the horizontal direction ({@code dirX}, {@code dirZ}). */
    boolean gust(int body, double dirX, double dirZ, double impulse);

    /**
     * Explosion impulse on a body at offset ({@code ox}, {@code oy}, {@code oz}) from the burst, which
     * reaches {@code radius} with a shockwave of {@code speed}.
     */
    boolean blast(int body, double ox, double oy, double oz, double radius, double speed);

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
