package dev.ixdevan.swinginglanterns.client.ui.anim;

/**
 * A critically-damped (default) one-dimensional spring, integrated
 * analytically so it is sub-pixel smooth AND frame-rate independent.
 *
 * <p>Settles asymptotically and does not oscillate for {@code zeta >= 1}
 * (critically or over damped). Underdamped springs ({@code zeta < 1})
 * overshoot and oscillate with decaying amplitude.
 *
 * <p>Tune {@code omega} (natural frequency, rad/sec) for stiffness —
 * higher = faster/snappier. Pure data, no Minecraft imports.
 */
public final class Spring {

    public static final float DEFAULT_OMEGA = 30f;
    public static final float DEFAULT_ZETA = 1f;

    /** Below this positional error AND velocity the spring snaps and idles. */
    public static final float DEFAULT_EPSILON = 0.01f;

    private final float omega;
    private final float zeta;
    private float epsilon = DEFAULT_EPSILON;

    private float value;
    private float velocity;
    private float target;

    /** True once the spring has settled; cleared when the target moves. */
    private boolean settled = true;

    public Spring() {
        this(DEFAULT_OMEGA, DEFAULT_ZETA);
    }

    /**
     * @param omega natural frequency (rad/sec) — stiffness.
     * @param zeta  damping ratio; {@code >= 1} does not oscillate.
     */
    public Spring(float omega, float zeta) {
        // The negated form also rejects NaN.
        if (!(omega > 0f && zeta > 0f)) {
            throw new IllegalArgumentException("omega and zeta must be positive: " + omega + ", " + zeta);
        }
        this.omega = omega;
        this.zeta = zeta;
    }

    /** Convenience for a critically damped spring at a given stiffness. */
    public static Spring critical(float omega) {
        return new Spring(omega, 1f);
    }

    /** Set the settle epsilon (snap-to-target tolerance). */
    public Spring epsilon(float epsilon) {
        // A positive floor keeps settling reachable, because the strict < test could never pass
        // with an epsilon of 0.
        this.epsilon = Math.max(epsilon, 1e-6f);
        return this;
    }

    public float value() {
        return value;
    }

    public float velocity() {
        return velocity;
    }

    public float target() {
        return target;
    }

    /** True once the spring has settled (value == target, idle). */
    public boolean settled() {
        return settled;
    }

    /** Set a new target; un-settles the spring so the next {@link #step} moves. */
    public void setTarget(float target) {
        // An unchanged target leaves a settled spring idle.
        if (target != this.target) {
            this.target = target;
            this.settled = false;
        }
    }

    /** Snap instantly to a value with zero velocity and mark settled. */
    public void snap(float value) {
        this.value = value;
        this.target = value;
        this.velocity = 0f;
        this.settled = true;
    }

    /**
     * Add velocity to the spring. Un-settles it.
     * @param velocity signed velocity in units/sec.
     */
    public void kick(float velocity) {
        this.velocity += velocity;
        this.settled = false;
    }

    /**
     * Advance the spring {@code dtMs} milliseconds toward its target using
     * the closed-form damped solution. No-op once settled.
     *
     * @return {@code true} while the spring is still moving/unsettled.
     */
    public boolean step(float dtMs) {
        if (settled) return false;
        // A zero or negative dt skips integration but still runs the settle check below.
        if (dtMs > 0f) {
            advance(dtMs / 1000.0);
        }
        // Velocity gets ten times the positional tolerance. With the default that means |error| <
        // 0.01 and |velocity| < 0.1 units/sec.
        if (Math.abs(value - target) < epsilon && Math.abs(velocity) < epsilon * 10f) {
            value = target;
            velocity = 0f;
            settled = true;
            return false;
        }
        return true;
    }

    /**
     * Closed-form damped spring about {@code target}. Solves x'' + 2·z·w·x' +
     * w²·x = 0 analytically for the current displacement {@code x0 = value -
     * target} and current velocity {@code v0}, then advances by {@code t}
     * seconds. Handles all three damping regimes (over, critical, under).
     *
     * <p>Expressed on the displacement {@code u = value - target}: both {@code
     * value} and {@code velocity} decay TOWARD 0 (= target). At zero
     * displacement and velocity the update is a fixed point, so the spring
     * sits still.
     */
    private void advance(double t) {
        // Working in double keeps the exponentials accurate. The solution is relative to the
        // current target, so a moved target just changes u0.
        double u0 = this.value - this.target; // signed displacement to target
        double v0 = this.velocity;
        double u, v;
        double w = omega;
        double z = zeta;

        // Near zeta = 1, the under- and overdamped formulas divide by wd or r1 - r2, which both
        // approach 0. The critical form is used there instead.
        if (z >= 0.999999 && z <= 1.000001) {
            // Critically damped: u = (C0 + C1·t)·e^(-wt).
            double e = Math.exp(-w * t);
            double c0 = u0;
            // c1 makes u'(0) = c1 - w·c0 equal v0.
            double c1 = v0 + w * u0;
            u = (c0 + c1 * t) * e;
            v = (v0 - w * c1 * t) * e;
        } else if (z < 1.0) {
            // Underdamped: oscillates with decaying amplitude.
            double wd = w * Math.sqrt(1.0 - z * z);
            double e = Math.exp(-z * w * t);
            double a = u0;
            // b comes from u'(0) = -z·w·a + wd·b = v0.
            double b = (v0 + z * w * u0) / wd;
            double cosT = Math.cos(wd * t);
            double sinT = Math.sin(wd * t);
            u = e * (a * cosT + b * sinT);
            v = e * (v0 * cosT - (z * w * v0 + w * w * u0) / wd * sinT);
        } else {
            // Overdamped: two real decaying exponentials.
            double s = Math.sqrt(z * z - 1.0);
            double r1 = -w * (z - s);
            double r2 = -w * (z + s);
            // Solves u(0) = c1 + c2 = u0 and u'(0) = r1·c1 + r2·c2 = v0. Both roots are negative,
            // so both terms decay.
            double c1 = (v0 - r2 * u0) / (r1 - r2);
            double c2 = u0 - c1;
            double e1 = Math.exp(r1 * t);
            double e2 = Math.exp(r2 * t);
            u = c1 * e1 + c2 * e2;
            v = c1 * r1 * e1 + c2 * r2 * e2;
        }

        this.value = (float) (this.target + u);
        this.velocity = (float) v;
    }
}
