package dev.ixdevan.swinginglanterns.api;

/**
 * A swinging type's physics geometry and tuning, as immutable data. Build one with {@link #builder()}.
 */
public final class SwingBody {

    private final double pivotX, pivotY, pivotZ;
    private final double suspension;
    private final double capsuleRadius, capsuleHalfLength;
    private final double hingeX, hingeZ;
    private final double maxAngleDegrees;
    private final Solidity solidity;
    private final double windResponse;
    private final double serverSwingImpulse;
    private final boolean hangsFromChains;
    private final double mass;
    private final double swingSpeed;
    private final double twist;
    private final boolean swingsBlockModel;
    private final double pushScale;

    /**
     * Copies the builder's already-clamped values. Later changes to the builder never reach a
     * built body.
     */
    private SwingBody(Builder builder) {
        this.pivotX = builder.pivotX;
        this.pivotY = builder.pivotY;
        this.pivotZ = builder.pivotZ;
        this.suspension = builder.suspension;
        this.capsuleRadius = builder.capsuleRadius;
        this.capsuleHalfLength = builder.capsuleHalfLength;
        this.hingeX = builder.hingeX;
        this.hingeZ = builder.hingeZ;
        this.maxAngleDegrees = builder.maxAngleDegrees;
        this.solidity = builder.solidity;
        this.windResponse = builder.windResponse;
        this.serverSwingImpulse = builder.serverSwingImpulse;
        this.hangsFromChains = builder.hangsFromChains;
        this.mass = builder.mass;
        this.swingSpeed = builder.swingSpeed;
        this.twist = builder.twist;
        this.swingsBlockModel = builder.swingsBlockModel;
        this.pushScale = builder.pushScale;
    }

    /**
     * Each call returns a new builder holding the defaults.
     */
    public static Builder builder() {
        return new Builder();
    }

    /** Pivot x coordinate, in blocks. */
    public double pivotX() {
        return pivotX;
    }

    /** Pivot y coordinate, in blocks. */
    public double pivotY() {
        return pivotY;
    }

    /** Pivot z coordinate, in blocks. */
    public double pivotZ() {
        return pivotZ;
    }

    /** Suspension length, in blocks. */
    public double suspension() {
        return suspension;
    }

    /** Hitbox capsule radius, in blocks. */
    public double capsuleRadius() {
        return capsuleRadius;
    }

    /** Hitbox capsule half length, in blocks. */
    public double capsuleHalfLength() {
        return capsuleHalfLength;
    }

    /** Whether a hinge axis is set; when false the body swings on all axes. */
    public boolean hinged() {
        // The builder's hinge() stores either both components as 0 or a unit vector, so any
        // nonzero component means a hinge.
        return hingeX != 0.0 || hingeZ != 0.0;
    }

    /** Hinge axis x component (0 for all-axis). */
    public double hingeX() {
        return hingeX;
    }

    /** Hinge axis z component (0 for all-axis). */
    public double hingeZ() {
        return hingeZ;
    }

    /** Max swing angle, in degrees. */
    public double maxAngleDegrees() {
        return maxAngleDegrees;
    }

    /**
     * Never null, because the builder maps a null solidity to SOLID.
     */
    public Solidity solidity() {
        return solidity;
    }

    /** Wind response scale; 0 = immune. */
    public double windResponse() {
        return windResponse;
    }

    /** Server swing impulse strength. */
    public double serverSwingImpulse() {
        return serverSwingImpulse;
    }

    /** Whether the body hangs from chains. */
    public boolean hangsFromChains() {
        return hangsFromChains;
    }

    /** Mass factor. */
    public double mass() {
        return mass;
    }

    /** Swing speed multiplier (1.0 = standard). */
    public double swingSpeed() {
        return swingSpeed;
    }

    /** Twist factor. */
    public double twist() {
        return twist;
    }

    public boolean swingsBlockModel() {
        return swingsBlockModel;
    }

    /** Push scale. */
    public double pushScale() {
        return pushScale;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SwingBody that)) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // Double.hashCode, and unclamped fields like pivot can hold NaN.
        return Double.compare(pivotX, that.pivotX) == 0
                && Double.compare(pivotY, that.pivotY) == 0
                && Double.compare(pivotZ, that.pivotZ) == 0
                && Double.compare(suspension, that.suspension) == 0
                && Double.compare(capsuleRadius, that.capsuleRadius) == 0
                && Double.compare(capsuleHalfLength, that.capsuleHalfLength) == 0
                && Double.compare(hingeX, that.hingeX) == 0
                && Double.compare(hingeZ, that.hingeZ) == 0
                && Double.compare(maxAngleDegrees, that.maxAngleDegrees) == 0
                && solidity == that.solidity
                && Double.compare(windResponse, that.windResponse) == 0
                && Double.compare(serverSwingImpulse, that.serverSwingImpulse) == 0
                && hangsFromChains == that.hangsFromChains
                && Double.compare(mass, that.mass) == 0
                && Double.compare(swingSpeed, that.swingSpeed) == 0
                && Double.compare(twist, that.twist) == 0
                && swingsBlockModel == that.swingsBlockModel
                && Double.compare(pushScale, that.pushScale) == 0;
    }

    @Override
    public int hashCode() {
        // Mixes fields in the same order as equals. Equal bodies hash alike because
        // Double.hashCode agrees with Double.compare.
        int result = Double.hashCode(pivotX);
        result = 31 * result + Double.hashCode(pivotY);
        result = 31 * result + Double.hashCode(pivotZ);
        result = 31 * result + Double.hashCode(suspension);
        result = 31 * result + Double.hashCode(capsuleRadius);
        result = 31 * result + Double.hashCode(capsuleHalfLength);
        result = 31 * result + Double.hashCode(hingeX);
        result = 31 * result + Double.hashCode(hingeZ);
        result = 31 * result + Double.hashCode(maxAngleDegrees);
        // Safe to dereference, since solidity is never null.
        result = 31 * result + solidity.hashCode();
        result = 31 * result + Double.hashCode(windResponse);
        result = 31 * result + Double.hashCode(serverSwingImpulse);
        result = 31 * result + Boolean.hashCode(hangsFromChains);
        result = 31 * result + Double.hashCode(mass);
        result = 31 * result + Double.hashCode(swingSpeed);
        result = 31 * result + Double.hashCode(twist);
        result = 31 * result + Boolean.hashCode(swingsBlockModel);
        result = 31 * result + Double.hashCode(pushScale);
        return result;
    }

    @Override
    public String toString() {
        // Labels swingSpeed as "pace", and prints "none" for the hinge when all-axis.
        return "SwingBody[pivot=" + pivotX + "," + pivotY + "," + pivotZ
                + ", suspension=" + suspension
                + ", capsule=" + capsuleRadius + "/" + capsuleHalfLength
                + ", hinge=" + (hinged() ? hingeX + "," + hingeZ : "none")
                + ", maxAngle=" + maxAngleDegrees
                + ", " + solidity
                + ", wind=" + windResponse
                + ", serverImpulse=" + serverSwingImpulse
                + ", mass=" + mass + ", pace=" + swingSpeed + ", twist=" + twist + ", pushScale=" + pushScale
                + (hangsFromChains ? ", hangsFromChains" : "")
                + (swingsBlockModel ? ", swingsBlockModel" : "")
                + "]";
    }

    /** Whether the body is solid or passable. */
    public enum Solidity {
        SOLID, PASSABLE
    }

    /** Accumulates {@link SwingBody} fields over default values. */
    public static final class Builder {
        /**
         * Defaults apply to any setter left uncalled. Each one lies inside its setter's clamp
         * range, so an untouched builder yields a valid body.
         */
        private double pivotX = 0.5;
        private double pivotY = 1.0;
        private double pivotZ = 0.5;
        private double suspension = 0.5;
        private double capsuleRadius = 0.215;
        private double capsuleHalfLength = 0.255;
        private double hingeX = 0.0;
        private double hingeZ = 0.0;
        private double maxAngleDegrees = 0.0;
        private Solidity solidity = Solidity.SOLID;
        private double windResponse = 1.0;
        private double serverSwingImpulse = 0.0;
        private boolean hangsFromChains = false;
        private double mass = 1.0;
        private double swingSpeed = 1.0;
        private double twist = 0.0;
        private boolean swingsBlockModel = false;
        private double pushScale = 1.0;

        private Builder() {
        }

        /**
         * Not validated: any value, including NaN or infinity, is stored as given.
         */
        public Builder pivot(double x, double y, double z) {
            this.pivotX = x;
            this.pivotY = y;
            this.pivotZ = z;
            return this;
        }

        /** Suspension length, in blocks. */
        public Builder suspension(double length) {
            // Not clamped; negative or non-finite lengths are stored as given.
            this.suspension = length;
            return this;
        }

        /** Hitbox capsule: radius and half length. */
        public Builder capsule(double radius, double halfLength) {
            // Neither value is clamped or checked.
            this.capsuleRadius = radius;
            this.capsuleHalfLength = halfLength;
            return this;
        }

        /**
         * Hinge axis in the horizontal plane: {@code (axisX, 0, axisZ)}. Normalised here; a zero, tiny or
         * non-finite vector means all-axis swing.
         */
        public Builder hinge(double axisX, double axisZ) {
            // Example: hinge(3, 4) stores (0.6, 0.8). Components so large that squaring them
            // overflows give an infinite length and fall back to all-axis. A NaN component fails
            // the finite check the same way.
            final double length = Math.sqrt(axisX * axisX + axisZ * axisZ);
            if (length < 1.0e-9 || !Double.isFinite(length)) {
                this.hingeX = 0.0;
                this.hingeZ = 0.0;
            } else {
                this.hingeX = axisX / length;
                this.hingeZ = axisZ / length;
            }
            return this;
        }

        /** Max swing angle, in degrees. Clamped to 0–90; non-finite values give 0. */
        public Builder maxAngleDegrees(double degrees) {
            // Examples: 120 gives 90, -5 gives 0, NaN gives 0.
            this.maxAngleDegrees = Double.isFinite(degrees) ? Math.max(0.0, Math.min(90.0, degrees)) : 0.0;
            return this;
        }

        public Builder solidity(Solidity solidity) {
            // Keeps the field non-null so solidity() and hashCode never see null.
            this.solidity = solidity == null ? Solidity.SOLID : solidity;
            return this;
        }

        /** Wind response scale (1.0 standard, 0 immune). Negative values clamp to 0; non-finite values give 1. */
        public Builder windResponse(double factor) {
            // A non-finite value falls back to the standard 1, not to 0. So Infinity gives 1 and
            // -2 gives 0.
            this.windResponse = Double.isFinite(factor) ? Math.max(0.0, factor) : 1.0;
            return this;
        }

        /** Server swing impulse strength. Negative values clamp to 0; non-finite values give 0. */
        public Builder serverSwingImpulse(double strength) {
            // No upper bound. Infinity falls back to 0 rather than to a large strength.
            this.serverSwingImpulse = Double.isFinite(strength) ? Math.max(0.0, strength) : 0.0;
            return this;
        }

        /** Whether the body hangs from chains. */
        public Builder hangsFromChains(boolean hangs) {
            this.hangsFromChains = hangs;
            return this;
        }

        /** Mass factor. Clamped to [0.18, 8]; non-finite values give 1. */
        public Builder mass(double mass) {
            // Examples: 0.1 gives 0.18, 20 gives 8, NaN gives 1.
            this.mass = Double.isFinite(mass) ? Math.max(0.18, Math.min(8.0, mass)) : 1.0;
            return this;
        }

        /** Swing speed multiplier. Clamped to [0.25, 2]; non-finite values give 1. */
        public Builder swingSpeed(double speed) {
            // Examples: 0.1 gives 0.25, 3 gives 2.
            this.swingSpeed = Double.isFinite(speed) ? Math.max(0.25, Math.min(2.0, speed)) : 1.0;
            return this;
        }

        /** Twist factor. Clamped to [0, 8]; non-finite values give 0. */
        public Builder twist(double factor) {
            // Examples: -1 gives 0, 12 gives 8.
            this.twist = Double.isFinite(factor) ? Math.max(0.0, Math.min(8.0, factor)) : 0.0;
            return this;
        }

        /** Whether the block model itself swings. */
        public Builder swingsBlockModel(boolean swings) {
            this.swingsBlockModel = swings;
            return this;
        }

        /** Push scale. Clamped to [0, 4]; non-finite values give 1. */
        public Builder pushScale(double scale) {
            // Negative values give 0, 10 gives 4, and non-finite values fall back to 1.
            this.pushScale = Double.isFinite(scale) ? Math.max(0.0, Math.min(4.0, scale)) : 1.0;
            return this;
        }

        public SwingBody build() {
            // The builder stays usable afterwards; each call yields a separate immutable body.
            return new SwingBody(this);
        }
    }
}
