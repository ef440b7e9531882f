package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.client.util.AddonSwingMath;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.config.LanternConfig;

/**
 * A dependency-free stand-in: every body simply bends to the requested tilt with no physics behind it. Never
 * simulates, so the preview stays calm and quiet.
 */
public final class KinematicDynamics implements PreviewDynamics {

    private static final double LINK_LENGTH = 1.0;

    private final LanternBodyProfile[] profiles = new LanternBodyProfile[MAX_BODIES];
    private final int[] links = new int[MAX_BODIES];
    private final boolean[] lantern = new boolean[MAX_BODIES];
    private final float[] tiltX = new float[MAX_BODIES];
    private final float[] tiltZ = new float[MAX_BODIES];

    /** Six bodies of up to eight segments, six floats each (position, direction), indexed by {@code body * 8 + segment}. */
    private final float[] segments = new float[MAX_BODIES * MAX_SEGMENTS * 6];

    private final float[] direction = new float[3];
    private boolean chainsSwing = true;

    @Override
    public void setBody(int index, LanternBodyProfile profile, int links, boolean lantern) {
        this.profiles[index] = profile;
        // Clamped to 0..7 so the links + 1 rings always fit the eight segment slots per body; 12
        // links become 7, which lays out 8 rings.
        this.links[index] = Math.max(0, Math.min(7, links));
        this.lantern[index] = lantern;
        layOut(index);
    }

    @Override
    public void clearBody(int index) {
        profiles[index] = null;
        tiltX[index] = 0f;
        tiltZ[index] = 0f;
    }

    @Override
    public boolean hasBody(int index) {
        return profiles[index] != null;
    }

    @Override
    public void setWind(int index, float tiltX, float tiltZ) {
        // Non-finite tilt falls back to 0 so NaN or infinity never reaches the segment positions.
        this.tiltX[index] = Float.isFinite(tiltX) ? tiltX : 0f;
        this.tiltZ[index] = Float.isFinite(tiltZ) ? tiltZ : 0f;
    }

    @Override
    public int advance(double timeTicks, LanternConfig config) {
        // A null config counts as chains swinging.
        this.chainsSwing = config == null || config.windSwingChains;
        for (int i = 0; i < MAX_BODIES; i++) {
            if (profiles[i] != null) layOut(i);
        }
        return 0;
    }

    /** Lays one body's segments from the anchor down, each leaning with the wind, the body itself last. */
    private void layOut(int body) {
        LanternBodyProfile profile = profiles[body];
        if (profile == null) return;
        int count = links[body];
        int rings = count + 1;
        float px = 0f, py = 0f, pz = 0f;
        // A lantern's chain hangs straight down when chains are set not to swing; other chains always lean.
        boolean trimmed = lantern[body] && !chainsSwing;
        for (int ring = 0; ring < rings; ring++) {
            boolean bottom = ring == count;
            if (bottom) {
                AddonSwingMath.windDirection(tiltX[body], tiltZ[body], profile.hingeX(), profile.hingeZ(), profile.maxAngleRadians(), direction);
            } else if (trimmed) {
                // Straight chain: every link points down.
                direction[0] = 0f; direction[1] = -1f; direction[2] = 0f;
            } else {
                // Limp chain: each link leans a little less than the one below it.
                float lean = (float) (ring + 1) / rings;
                AddonSwingMath.windDirection(tiltX[body] * lean, tiltZ[body] * lean, 0.0, 0.0, 0.0, direction);
            }
            // Slot layout matches the segments array: body 2, ring 3 starts at (2 * 8 + 3) * 6 =
            // 114.
            int base = (body * MAX_SEGMENTS + ring) * 6;
            segments[base] = px; segments[base + 1] = py; segments[base + 2] = pz;
            segments[base + 3] = direction[0]; segments[base + 4] = direction[1]; segments[base + 5] = direction[2];
            // The bottom ring spans the body's suspension, the last link also carries the hanger
            // (a negative hanger adds nothing), and every other link spans 1.0.
            double length = bottom ? suspension(profile)
                    : ring == count - 1 ? LINK_LENGTH + Math.max(0.0, profile.hangerLength()) : LINK_LENGTH;
            px += direction[0] * (float) length;
            py += direction[1] * (float) length;
            pz += direction[2] * (float) length;
        }
    }

    /** The body's suspension length, clamped to 0.05..2.0, or 0.5 when it is not finite. */
    private static double suspension(LanternBodyProfile profile) {
        double length = profile.suspensionLength();
        return Double.isFinite(length) ? Math.max(0.05, Math.min(2.0, length)) : 0.5;
    }

    @Override
    public int segmentCount(int index) {
        // Matches the links + 1 rings that layOut writes.
        return profiles[index] != null ? links[index] + 1 : 0;
    }

    @Override
    public void segment(int index, int segment, float[] out) {
        // Callers keep segment below segmentCount(index); other slots hold zeros or an earlier
        // layout.
        int base = (index * MAX_SEGMENTS + segment) * 6;
        System.arraycopy(segments, base, out, 0, 6);
    }

    @Override
    public boolean simulates() {
        return false;
    }

    @Override
    public boolean hit(int index, double dirX, double dirY, double dirZ, LanternConfig config) {
        return false;
    }

    @Override
    public boolean gust(int index, double dirX, double dirZ, double strength) {
        return false;
    }

    @Override
    public boolean blast(int index, double offsetX, double offsetY, double offsetZ, double reach, double speed) {
        return false;
    }

    @Override
    public float windSuppression(int index) {
        return 0f;
    }

    @Override
    public boolean resting(int index) {
        return true; // nothing ever moves on its own
    }

    @Override
    public void reset() {
        for (int i = 0; i < MAX_BODIES; i++) {
            tiltX[i] = 0f;
            tiltZ[i] = 0f;
            // Empty slots are skipped inside layOut.
            layOut(i);
        }
    }
}
