package dev.ixdevan.swinginglanterns.client.util;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Render-frame capture: records the entry pose a lantern is drawn with, then publishes the body's
 * pose relative to that entry into {@link LanternParticlePoses} as a 4x3 affine matrix.
 */
public final class LanternParticlePosePublisher {
    /**
     * Shared scratch state holds one pending capture at a time; a new captureEntry overwrites it.
     */
    private static final Matrix4f ENTRY = new Matrix4f();
    private static final Matrix4f INVERSE = new Matrix4f();
    private static final Matrix4f LOCAL = new Matrix4f();
    private static final float[] AFFINE = new float[12];
    private static boolean captured;
    private static long capturedPos;
    private static long capturedGameTime;
    private static Object capturedBlock;

    /** Per-axis block distance from the player within which animate ticks are considered. */
    public static final int ANIMATE_TICK_REACH = 32;

    private LanternParticlePosePublisher() {}

    public static boolean withinAnimateTickReach(int blockX, int blockY, int blockZ,
            int frameBlockX, int frameBlockY, int frameBlockZ) {
        // Per-axis (box) test, inclusive: a difference of exactly 32 on every axis still counts.
        return Math.abs(blockX - frameBlockX) <= ANIMATE_TICK_REACH
                && Math.abs(blockY - frameBlockY) <= ANIMATE_TICK_REACH
                && Math.abs(blockZ - frameBlockZ) <= ANIMATE_TICK_REACH;
    }

    /**
     * Records the entry matrix for the lantern at {@code pos}; a later publish call turns it into a
     * local pose.
     */
    public static void captureEntry(
            Object level, long pos, Object block, long gameTime,
            Matrix4fc entryPose) {
        // Cancels any pending capture so a stale entry is not published later.
        if (LanternParticleFollow.DISABLED) {
            cancelEntry();
            return;
        }
        LanternParticlePoses.bindLevel(level);
        ENTRY.set(entryPose);
        capturedPos = pos;
        capturedBlock = block;
        capturedGameTime = gameTime;
        captured = true;
    }

    /** Drops a pending capture. */
    public static void cancelEntry() {
        captured = false;
        capturedBlock = null;
    }

    /** Publishes entry^-1 * body for the pending capture. */
    public static void publishBody(Matrix4fc bodyPose) {
        if (!captured) return;
        // The capture is consumed before any early return, so each capture publishes at most once,
        // even when inversion fails.
        captured = false;
        Object block = capturedBlock;
        capturedBlock = null;
        if (!invertEntry()) return;
        // INVERSE * bodyPose gives the body pose relative to the entry pose.
        INVERSE.mul(bodyPose, LOCAL);
        store(capturedPos, block, capturedGameTime, LOCAL);
    }

    /** Like {@link #publishBody}, then translates back by the pivot. */
    public static void publishBodyAboutPivot(
            Matrix4fc bodyPose, float pivotX, float pivotY, float pivotZ) {
        if (!captured) return;
        captured = false;
        Object block = capturedBlock;
        capturedBlock = null;
        if (!invertEntry()) return;
        INVERSE.mul(bodyPose, LOCAL);
        // translate multiplies on the right, so the pivot shift is applied to points before the
        // body transform.
        LOCAL.translate(-pivotX, -pivotY, -pivotZ);
        store(capturedPos, block, capturedGameTime, LOCAL);
    }

    private static boolean invertEntry() {
        float det = ENTRY.determinant3x3();
        // Written as a negated comparison so a NaN determinant is rejected as well as a near-zero
        // one.
        if (!(Math.abs(det) > 1.0E-12F)) return false;
        ENTRY.invertAffine(INVERSE);
        return true;
    }

    private static void store(long pos, Object block, long gameTime, Matrix4fc local) {
        // The layout matches LanternParticleFollow.arm: linear part in 0..8, translation m30..m32
        // in 9..11.
        AFFINE[0] = local.m00(); AFFINE[1] = local.m01(); AFFINE[2] = local.m02();
        AFFINE[3] = local.m10(); AFFINE[4] = local.m11(); AFFINE[5] = local.m12();
        AFFINE[6] = local.m20(); AFFINE[7] = local.m21(); AFFINE[8] = local.m22();
        AFFINE[9] = local.m30(); AFFINE[10] = local.m31(); AFFINE[11] = local.m32();
        // Any non-finite component drops the whole pose, and nothing is stored.
        for (float component : AFFINE) {
            if (!Float.isFinite(component)) return;
        }
        LanternParticlePoses.put(pos, block, gameTime, AFFINE);
    }
}
