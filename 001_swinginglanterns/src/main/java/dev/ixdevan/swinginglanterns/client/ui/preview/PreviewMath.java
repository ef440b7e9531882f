package dev.ixdevan.swinginglanterns.client.ui.preview;

/**
 * Matrix-stack maths for the preview. A column-major 4x4 held in a
 * {@code float[16]} at an offset, transforming column vectors as
 * {@code v' = M * v}; translate, scale and the rotations post-multiply
 * like {@code PoseStack.translate/scale/mulPose}.
 */
public final class PreviewMath {
    /**
     * Direction length at or under which {@link #rotateDownTo} treats its
     * input as no direction at all and leaves the matrix unchanged.
     */
    private static final float EPSILON = 1.0e-7f;

    private PreviewMath() {}

    /** Writes the identity into {@code m} at {@code o}. */
    public static void identity(float[] m, int o) {
        // Every entry is cleared first, so nothing left in the slot leaks into the off-diagonal
        // terms.
        for (int i = 0; i < 16; i++) m[o + i] = 0f;
        m[o] = 1f;
        m[o + 5] = 1f;
        m[o + 10] = 1f;
        m[o + 15] = 1f;
    }

    /** Copies the 16 floats at {@code so} into {@code dst} at {@code d}. */
    public static void copy(float[] src, int so, float[] dst, int d) {
        System.arraycopy(src, so, dst, d, 16);
    }

    /** {@code out = a * b}, all three at their offsets (out may alias neither). */
    public static void mul(float[] a, int ao, float[] b, int bo, float[] out, int oo) {
        // All of a is read into locals before any write, and each column of b is read before the
        // same column of out is written.
        float a00 = a[ao],       a10 = a[ao + 1], a20 = a[ao + 2],  a30 = a[ao + 3];
        float a01 = a[ao + 4],   a11 = a[ao + 5], a21 = a[ao + 6],  a31 = a[ao + 7];
        float a02 = a[ao + 8],   a12 = a[ao + 9], a22 = a[ao + 10], a32 = a[ao + 11];
        float a03 = a[ao + 12],  a13 = a[ao + 13], a23 = a[ao + 14], a33 = a[ao + 15];
        for (int c = 0; c < 4; c++) {
            float b0 = b[bo + c * 4], b1 = b[bo + c * 4 + 1], b2 = b[bo + c * 4 + 2], b3 = b[bo + c * 4 + 3];
            out[oo + c * 4]     = a00 * b0 + a01 * b1 + a02 * b2 + a03 * b3;
            out[oo + c * 4 + 1] = a10 * b0 + a11 * b1 + a12 * b2 + a13 * b3;
            out[oo + c * 4 + 2] = a20 * b0 + a21 * b1 + a22 * b2 + a23 * b3;
            out[oo + c * 4 + 3] = a30 * b0 + a31 * b1 + a32 * b2 + a33 * b3;
        }
    }

    /** In-place {@code pose.translate(x, y, z)}: post-multiply a translation. */
    public static void translate(float[] m, int o, float x, float y, float z) {
        // The translation column becomes M * (x, y, z, 1). For example, translate(1, 2, 3) on the
        // identity leaves entries 12..14 at 1, 2, 3. Row 3 is updated too, so a matrix with a
        // non-trivial bottom row stays consistent.
        m[o + 12] += m[o] * x + m[o + 4] * y + m[o + 8] * z;
        m[o + 13] += m[o + 1] * x + m[o + 5] * y + m[o + 9] * z;
        m[o + 14] += m[o + 2] * x + m[o + 6] * y + m[o + 10] * z;
        m[o + 15] += m[o + 3] * x + m[o + 7] * y + m[o + 11] * z;
    }

    /** In-place {@code pose.scale(x, y, z)}: scale each column. */
    public static void scale(float[] m, int o, float x, float y, float z) {
        // Only the three basis columns are scaled; the translation column (entries 12..15) is left
        // as it is.
        for (int r = 0; r < 4; r++) {
            m[o + r] *= x;
            m[o + 4 + r] *= y;
            m[o + 8 + r] *= z;
        }
    }

    /** In-place {@code pose.rotateX(radians)}: post-multiply R_x. */
    public static void rotateX(float[] m, int o, float radians) {
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        for (int r = 0; r < 4; r++) {
            // Only columns 1 and 2 mix. For example, a turn of PI/2 on the identity leaves column
            // 1 as (0, 0, 1, 0), so local Y ends up along +Z.
            float y = m[o + 4 + r];
            float z = m[o + 8 + r];
            m[o + 4 + r] = y * c + z * s;
            m[o + 8 + r] = z * c - y * s;
        }
    }

    /** In-place {@code pose.rotateY(radians)}: post-multiply R_y. */
    public static void rotateY(float[] m, int o, float radians) {
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        for (int r = 0; r < 4; r++) {
            float x = m[o + r];
            float z = m[o + 8 + r];
            m[o + r]     = x * c - z * s;
            m[o + 8 + r] = x * s + z * c;
        }
    }

    /** In-place {@code pose.rotateZ(radians)}: post-multiply R_z. */
    public static void rotateZ(float[] m, int o, float radians) {
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        for (int r = 0; r < 4; r++) {
            float x = m[o + r];
            float y = m[o + 4 + r];
            m[o + r]     = x * c + y * s;
            m[o + 4 + r] = y * c - x * s;
        }
    }

    /**
     * In-place rotation that turns the local down axis {@code (0, -1, 0)}
     * to point along {@code (x, y, z)}. A direction whose length is at or
     * under {@link #EPSILON}, or not finite, leaves {@code m} unchanged. A
     * direction straight down needs no turn; one straight up gets a
     * 180-degree turn about X.
     */
    public static void rotateDownTo(float[] m, int o, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // Written as !(len > EPSILON) so that a NaN length also returns early.
        if (!(len > EPSILON) || !Float.isFinite(len)) return;
        x /= len;
        y /= len;
        z /= len;
        // With d as the normalised target, cos is dot((0,-1,0), d) = -y and the axis is (0,-1,0) x
        // d = (-z, 0, x), whose length is sin. For example, d = (1, 0, 0) gives cos 0 and axis (0,
        // 0, 1): a quarter turn about Z.
        float cos = -y;
        float ax = -z;
        float az = x;
        float sin = (float) Math.sqrt(ax * ax + az * az);
        // Below this the axis is too short to normalise reliably.
        if (sin < 1.0e-6f) {
            // parallel or antiparallel; the antiparallel case still turns about X
            if (cos > 0f) return;
            PreviewMath.rotateX(m, o, (float) Math.PI);
            return;
        }
        // Dividing by sin makes the axis unit length, which applyAxisAngle requires.
        ax /= sin;
        az /= sin;
        applyAxisAngle(m, o, ax, 0f, az, cos, sin);
    }

    /** In-place rotation by {@code radians} about the unit axis {@code (ax, ay, az)}. */
    public static void rotate(float[] m, int o, float radians, float ax, float ay, float az) {
        // The axis must already be unit length; it is not normalised here.
        applyAxisAngle(m, o, ax, ay, az, (float) Math.cos(radians), (float) Math.sin(radians));
    }

    /**
     * Post-multiplies the axis-angle rotation built from c and s, which must be the cosine and
     * sine of one angle. Only the three basis columns change; the translation column is kept.
     */
    private static void applyAxisAngle(float[] m, int o,
                                       float ax, float ay, float az, float c, float s) {
        float t = 1f - c;
        float n00 = c + ax * ax * t,     n10 = ay * ax * t + az * s, n20 = az * ax * t - ay * s;
        float n01 = ax * ay * t - az * s, n11 = c + ay * ay * t,     n21 = az * ay * t + ax * s;
        float n02 = ax * az * t + ay * s, n12 = ay * az * t - ax * s, n22 = c + az * az * t;
        for (int r = 0; r < 4; r++) {
            float m0 = m[o + r], m1 = m[o + 4 + r], m2 = m[o + 8 + r];
            m[o + r]     = m0 * n00 + m1 * n10 + m2 * n20;
            m[o + 4 + r] = m0 * n01 + m1 * n11 + m2 * n21;
            m[o + 8 + r] = m0 * n02 + m1 * n12 + m2 * n22;
        }
    }

    /**
     * Maps the point (x, y, z, 1) by the matrix. There is no divide by w.
     */
    public static float transformX(float[] m, int o, float x, float y, float z) {
        return m[o] * x + m[o + 4] * y + m[o + 8] * z + m[o + 12];
    }

    public static float transformY(float[] m, int o, float x, float y, float z) {
        return m[o + 1] * x + m[o + 5] * y + m[o + 9] * z + m[o + 13];
    }

    public static float transformZ(float[] m, int o, float x, float y, float z) {
        return m[o + 2] * x + m[o + 6] * y + m[o + 10] * z + m[o + 14];
    }

    /** True iff every entry of the matrix is finite. */
    public static boolean isFinite(float[] m, int o) {
        for (int i = 0; i < 16; i++) {
            if (!Float.isFinite(m[o + i])) return false;
        }
        return true;
    }
}
