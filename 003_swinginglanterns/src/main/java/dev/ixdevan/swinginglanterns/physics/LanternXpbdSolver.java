/*
 * Simulates a lantern hanging from a fixed anchor at the origin by a chain of unit-length segments
 * plus one final suspension segment. Point nodes are moved freely and then projected back onto
 * length and bend limits. Each step is split in two: beginStep integrates gravity, a clamped
 * anchor acceleration and optional rotating-frame terms, predicts positions and runs the
 * constraint passes. The caller may then add node or segment contacts, which push nodes out and
 * record normals, before endStep re-solves the constraints, derives velocities from the net
 * displacement, applies bounce and friction, and turns the pose into chain and lantern angles.
 * Impulse methods add to the stored velocities, and node state lives in arrays sized for 33 nodes,
 * of which only the first nodeCount are active.
 */
package dev.ixdevan.swinginglanterns.physics;

/**
 * Compliance-zero extended position based dynamics solver for a lantern hanging from a chain of
 * fixed-length segments.
 *
 * <p>An instance is not thread safe.
 */
public final class LanternXpbdSolver {

    /**
     * Caps the chain count accepted by reset and ensureTopology; larger requests are clamped, so
     * the array sizes never change.
     */
    public static final int MAX_CHAIN_SEGMENTS = 32;
    /**
     * One node per chain segment plus one for the lantern; node i is the lower end of segment i,
     * whose upper end is node i-1 or, for segment 0, the fixed anchor at the origin.
     */
    public static final int MAX_DYNAMIC_NODES = MAX_CHAIN_SEGMENTS + 1;

    /**
     * Passes run in beginStep right after prediction, before the caller adds contacts.
     */
    private static final int DISTANCE_ITERATIONS = 8;
    /**
     * Single passes run in endStep after contacts have moved nodes.
     */
    private static final int CONTACT_RECOVERY_ITERATIONS = 3;
    /**
     * Rest length of every chain segment; the last segment uses lanternSuspensionLength instead,
     * so chainCount 3 with the default suspension hangs 3.5 long.
     */
    private static final double CHAIN_SEGMENT_LENGTH = 1.0D;
    private static final double LANTERN_SUSPENSION_LENGTH = 0.5D;
    private static final double MIN_LANTERN_SUSPENSION_LENGTH = 0.05D;
    private static final double MAX_LANTERN_SUSPENSION_LENGTH = 2.0D;
    /**
     * Pendulum length up to which damping is not reduced; longer strings get sqrt(3.5 / length) of
     * the tuned rate.
     */
    private static final double DAMPING_REFERENCE_LENGTH = 3.5D;
    /**
     * Inverse masses come from these: chain nodes get 1/0.18 ≈ 5.56 and the lantern 1.0, so a
     * constraint between a chain node and the lantern moves the chain node about 85% of the
     * correction.
     */
    private static final double CHAIN_NODE_MASS = 0.18D;
    private static final double LANTERN_MASS = 1.0D;
    /**
     * Largest angle between consecutive segment directions; the bend pass turns it into a minimum
     * end-to-end distance with the law of cosines.
     */
    private static final double MAX_BEND_RADIANS = Math.toRadians(62.0D);
    private static final double COS_MAX_BEND = Math.cos(MAX_BEND_RADIANS);
    /**
     * Below this a length counts as zero, a vector has no usable direction, or a changed
     * suspension length counts as unchanged.
     */
    private static final double POSITION_EPSILON = 1.0e-9D;
    private static final double VELOCITY_EPSILON = 1.0e-8D;
    /**
     * Cap on a node's speed relative to the co-rotating air, enforced by limitVelocity.
     */
    private static final double MAX_NODE_SPEED = 3.25D;
    // Co-rotation speed range over which the still-air co-rotation fades out.
    private static final double STILL_AIR_FADE_START = 1.7875D;
    private static final double STILL_AIR_FADE_END = 4.2250000000000005D;
    /**
     * Per-axis bound on anchor acceleration; non-finite components become zero.
     */
    private static final double MAX_EXTERNAL_ACCELERATION = 0.3D;
    /**
     * Cap on the peak estimate spinSquared times string length; a larger centrifugal field is
     * scaled uniformly for every node.
     */
    private static final double MAX_ROTATING_FRAME_ACCELERATION = 0.3D;
    /**
     * Penetrations at or below the slop are ignored and the slop is subtracted from deeper ones;
     * CONTACT_CORRECTION is the share of the rest removed per call, and segment-0 contacts at t up
     * to the dead zone are dropped.
     */
    private static final double CONTACT_SLOP = 0.0001D;
    private static final double CONTACT_CORRECTION = 0.82D;
    private static final double ATTACHMENT_CONTACT_DEAD_ZONE = 0.08D;

    /**
     * Current positions of active nodes, relative to the anchor; slots at nodeCount and above stay
     * zero after reset.
     */
    private final double[] x = new double[MAX_DYNAMIC_NODES];
    private final double[] y = new double[MAX_DYNAMIC_NODES];
    private final double[] z = new double[MAX_DYNAMIC_NODES];
    /**
     * Positions at the start of the most recent step, read through the previousNode getters.
     */
    private final double[] previousX = new double[MAX_DYNAMIC_NODES];
    private final double[] previousY = new double[MAX_DYNAMIC_NODES];
    private final double[] previousZ = new double[MAX_DYNAMIC_NODES];
    /**
     * Positions before integration; endStep divides the displacement from these by stepDt to get
     * velocity.
     */
    private final double[] stepStartX = new double[MAX_DYNAMIC_NODES];
    private final double[] stepStartY = new double[MAX_DYNAMIC_NODES];
    private final double[] stepStartZ = new double[MAX_DYNAMIC_NODES];
    /**
     * Between steps these hold the velocities derived by endStep plus any impulses; inside
     * beginStep they first hold the integrated, damped prediction.
     */
    private final double[] velocityX = new double[MAX_DYNAMIC_NODES];
    private final double[] velocityY = new double[MAX_DYNAMIC_NODES];
    private final double[] velocityZ = new double[MAX_DYNAMIC_NODES];
    /**
     * Zero for unused slots; the anchor is never stored, and every solver routine treats it as
     * inverse mass 0.
     */
    private final double[] inverseMass = new double[MAX_DYNAMIC_NODES];
    /**
     * Per-step contact accumulators: summed weighted normals, total weight, and the largest
     * restitution and friction seen; cleared per node in beginStep and read in endStep.
     */
    private final double[] contactNormalX = new double[MAX_DYNAMIC_NODES];
    private final double[] contactNormalY = new double[MAX_DYNAMIC_NODES];
    private final double[] contactNormalZ = new double[MAX_DYNAMIC_NODES];
    private final double[] contactWeight = new double[MAX_DYNAMIC_NODES];
    private final double[] contactRestitution = new double[MAX_DYNAMIC_NODES];
    private final double[] contactFriction = new double[MAX_DYNAMIC_NODES];

    private int chainCount;
    /**
     * Always chainCount + 1 after reset, since the lantern is the last node.
     */
    private int nodeCount;
    /**
     * False only until the constructor's reset; ensureTopology resets whenever it is false.
     */
    private boolean initialized;
    /**
     * Rest length of the final segment, from the last chain node (or the anchor when chainCount is
     * 0) to the lantern.
     */
    private double lanternSuspensionLength = LANTERN_SUSPENSION_LENGTH;

    // Scratch so the per-step centrifugal field does not allocate.
    private final double[] centrifugalScratch = new double[3];

    /**
     * Frame spin and still-air factor of the last beginStep; limitVelocity reads them even for
     * impulses applied between steps, and neither endStep nor reset clears them.
     */
    private double stepSpinX;
    private double stepSpinY;
    private double stepSpinZ;
    private double stepStillAir;
    /**
     * True between beginStep and endStep; contacts and endStep require it, and stepDt is the
     * divisor endStep uses.
     */
    private boolean stepOpen;
    private double stepDt;

    /**
     * Angles in degrees; the previous values are copied in beginStep, and angular velocities are
     * wrapped differences divided by the step's dt.
     */
    private float previousChainAngleX;
    private float previousChainAngleZ;
    private float previousLanternAngleX;
    private float previousLanternAngleZ;
    private float chainAngleX;
    private float chainAngleZ;
    private float lanternAngleX;
    private float lanternAngleZ;
    private float chainAngularVelocityX;
    private float chainAngularVelocityZ;
    private float lanternAngularVelocityX;
    private float lanternAngularVelocityZ;

    /**
     * Starts as a straight hanging lantern with no chain segments.
     */
    public LanternXpbdSolver() {
        reset(0);
    }

    /**
     * Lays nodes straight down from the anchor at their rest lengths, zeroes all velocities,
     * contacts and angles, and closes any open step. A request of 2 with suspension 0.5 puts nodes
     * at y = -1, -2 and -2.5.
     */
    public void reset(final int requestedChainCount) {
        this.chainCount = clampChainCount(requestedChainCount);
        this.nodeCount = this.chainCount + 1;

        double anchorY = 0.0D;
        for (int node = 0; node < this.nodeCount; ++node) {
            final double length = this.segmentLength(node);
            // Each node sits one rest length below its parent, so y accumulates downward.
            anchorY -= length;
            this.x[node] = 0.0D;
            this.y[node] = anchorY;
            this.z[node] = 0.0D;
            this.previousX[node] = this.x[node];
            this.previousY[node] = this.y[node];
            this.previousZ[node] = this.z[node];
            this.stepStartX[node] = this.x[node];
            this.stepStartY[node] = this.y[node];
            this.stepStartZ[node] = this.z[node];
            this.velocityX[node] = 0.0D;
            this.velocityY[node] = 0.0D;
            this.velocityZ[node] = 0.0D;
            // Only the last node is the lantern; every other active node gets the chain inverse
            // mass.
            this.inverseMass[node] = node == this.nodeCount - 1 ? 1.0D / LANTERN_MASS
                    : 1.0D / CHAIN_NODE_MASS;
            this.clearContact(node);
        }
        // Inactive slots are zeroed, so getters checked against MAX_DYNAMIC_NODES read zeros
        // there.
        for (int node = this.nodeCount; node < MAX_DYNAMIC_NODES; ++node) {
            this.x[node] = this.y[node] = this.z[node] = 0.0D;
            this.previousX[node] = this.previousY[node] = this.previousZ[node] = 0.0D;
            this.stepStartX[node] = this.stepStartY[node] = this.stepStartZ[node] = 0.0D;
            this.velocityX[node] = this.velocityY[node] = this.velocityZ[node] = 0.0D;
            this.inverseMass[node] = 0.0D;
            this.clearContact(node);
        }

        this.lanternAngleX = this.lanternAngleZ = 0.0F;
        this.chainAngleX = this.chainAngleZ = 0.0F;
        this.previousLanternAngleX = this.previousLanternAngleZ = 0.0F;
        this.previousChainAngleX = this.previousChainAngleZ = 0.0F;
        this.lanternAngularVelocityX = this.lanternAngularVelocityZ = 0.0F;
        this.chainAngularVelocityX = this.chainAngularVelocityZ = 0.0F;
        // Closing the step here means any reset, including the one endStep makes after non-finite
        // results, leaves the solver ready for a new beginStep.
        this.initialized = true;
        this.stepOpen = false;
        this.stepDt = 0.0D;
    }

    /**
     * Returns true when it reset the pose, which drops all motion; an unchanged clamped count
     * keeps the state, so requests of 40 and 32 both map to 32 and do not reset each other.
     */
    public boolean ensureTopology(final int requestedChainCount) {
        final int clamped = clampChainCount(requestedChainCount);
        if (!this.initialized || clamped != this.chainCount) {
            this.reset(clamped);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the clamped length differs from the current one by at least
     * POSITION_EPSILON, and then resets the pose straight because rest lengths changed. A request
     * of 3.0 becomes 2.0; NaN or infinity is refused.
     */
    public boolean setLanternSuspensionLength(final double requestedLength) {
        if (!Double.isFinite(requestedLength)) {
            return false;
        }
        final double clamped = clamp(
                requestedLength,
                MIN_LANTERN_SUSPENSION_LENGTH,
                MAX_LANTERN_SUSPENSION_LENGTH
        );
        if (Math.abs(clamped - this.lanternSuspensionLength) < POSITION_EPSILON) {
            return false;
        }
        this.lanternSuspensionLength = clamped;
        this.reset(this.chainCount);
        return true;
    }

    public double lanternSuspensionLength() {
        return this.lanternSuspensionLength;
    }

    /**
     * Starts a step in a non-rotating frame; see the overload below.
     */
    public void beginStep(
            final int requestedChainCount,
            final double dtTicks,
            final LanternPhysicsTuning tuning,
            final double gravityX,
            final double gravityY,
            final double gravityZ,
            final double anchorAccelerationX,
            final double anchorAccelerationY,
            final double anchorAccelerationZ
    ) {
        this.beginStep(requestedChainCount, dtTicks, tuning, gravityX, gravityY, gravityZ,
                anchorAccelerationX, anchorAccelerationY, anchorAccelerationZ, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Integrates and predicts one step and runs the constraint passes; contacts may follow before
     * endStep. frameSpin is the angular velocity of the frame the positions are expressed in; zero
     * or non-finite spin turns off every rotating-frame term.
     */
    public void beginStep(
            final int requestedChainCount,
            final double dtTicks,
            final LanternPhysicsTuning tuning,
            final double gravityX,
            final double gravityY,
            final double gravityZ,
            final double anchorAccelerationX,
            final double anchorAccelerationY,
            final double anchorAccelerationZ,
            final double frameSpinX,
            final double frameSpinY,
            final double frameSpinZ
    ) {
        if (tuning == null) {
            throw new IllegalArgumentException("tuning must not be null");
        }
        if (!Double.isFinite(dtTicks) || dtTicks <= 0.0D) {
            throw new IllegalArgumentException("dtTicks must be finite and positive");
        }
        // Because this runs before the open-step check, a changed chain count resets the solver
        // and clears stepOpen, so the check below throws only when the count is unchanged.
        this.ensureTopology(requestedChainCount);
        if (this.stepOpen) {
            throw new IllegalStateException("endStep must be called before beginStep");
        }

        this.stepOpen = true;
        this.stepDt = dtTicks;
        this.stepSpinX = frameSpinX;
        this.stepSpinY = frameSpinY;
        this.stepSpinZ = frameSpinZ;
        // Angles from the last endStep become this step's previous angles, the base for its
        // angular velocities.
        this.previousChainAngleX = this.chainAngleX;
        this.previousChainAngleZ = this.chainAngleZ;
        this.previousLanternAngleX = this.lanternAngleX;
        this.previousLanternAngleZ = this.lanternAngleZ;

        final double gravityLength = length(gravityX, gravityY, gravityZ);
        double directionX;
        double directionY;
        double directionZ;
        // Zero or non-finite gravity falls back to straight down, since only the direction of the
        // gravity vector is used.
        if (!Double.isFinite(gravityLength) || gravityLength <= POSITION_EPSILON) {
            directionX = 0.0D;
            directionY = -1.0D;
            directionZ = 0.0D;
        } else {
            directionX = gravityX / gravityLength;
            directionY = gravityY / gravityLength;
            directionZ = gravityZ / gravityLength;
        }

        final double boundedAnchorAccelerationX = finiteClamped(anchorAccelerationX,
                MAX_EXTERNAL_ACCELERATION);
        final double boundedAnchorAccelerationY = finiteClamped(anchorAccelerationY,
                MAX_EXTERNAL_ACCELERATION);
        final double boundedAnchorAccelerationZ = finiteClamped(anchorAccelerationZ,
                MAX_EXTERNAL_ACCELERATION);
        // The gravity magnitude comes only from the tuning value passed through Math.toRadians; a
        // value of 20 gives about 0.349.
        final double gravityAcceleration = Math.toRadians(tuning.pendulumGravity());
        // Gravity and anchor acceleration are combined once and shared by every node.
        final double accelerationX = directionX * gravityAcceleration + boundedAnchorAccelerationX;
        final double accelerationY = directionY * gravityAcceleration + boundedAnchorAccelerationY;
        final double accelerationZ = directionZ * gravityAcceleration + boundedAnchorAccelerationZ;

        final double pendulumLength = this.chainCount * CHAIN_SEGMENT_LENGTH + this.lanternSuspensionLength;
        // Example: chainCount 13 with suspension 0.5 gives length 13.5 and compensation sqrt(3.5 /
        // 13.5) ≈ 0.509; with damping 0.1 and dt 1 the factor is exp(-0.0509) ≈ 0.950. Strings of
        // 3.5 or shorter keep compensation 1.
        final double lengthCompensation = Math.sqrt(
                DAMPING_REFERENCE_LENGTH / Math.max(DAMPING_REFERENCE_LENGTH, pendulumLength)
        );
        final double linearDamping = Math.exp(
                -Math.max(0.0D, tuning.pendulumDamping())
                        * lengthCompensation
                        * dtTicks
        );

        final double spinSquared = frameSpinX * frameSpinX + frameSpinY * frameSpinY
                + frameSpinZ * frameSpinZ;
        // A NaN or infinite spin fails isFinite and is treated like no spin.
        final boolean spin = Double.isFinite(spinSquared) && spinSquared > 0.0D;
        // The still-air co-rotation fades out with the speed of the string's end, and the
        // centrifugal field is scaled down when its peak would exceed the cap.
        double stillAir = 1.0D;
        double fieldScale = 1.0D;
        if (spin) {
            final double stringLength = this.chainCount * CHAIN_SEGMENT_LENGTH + this.lanternSuspensionLength;
            // Example: spin 1.0 and length 3.0 give point speed 3.0, inside the fade range, so
            // stillAir = (4.225 - 3.0) / 2.4375 ≈ 0.50.
            final double pointSpeed = Math.sqrt(spinSquared) * stringLength;
            if (pointSpeed > STILL_AIR_FADE_START) {
                stillAir = pointSpeed >= STILL_AIR_FADE_END ? 0.0D
                        : (STILL_AIR_FADE_END - pointSpeed)
                                / (STILL_AIR_FADE_END - STILL_AIR_FADE_START);
            }
            // Example: spin 0.5 and length 3.5 give peak 0.875, so fieldScale = 0.3 / 0.875 ≈
            // 0.343.
            final double peak = spinSquared * stringLength;
            if (peak > MAX_ROTATING_FRAME_ACCELERATION) {
                fieldScale = MAX_ROTATING_FRAME_ACCELERATION / peak;
            }
        }
        // Stored so limitVelocity measures speed against the same faded air velocity that damping
        // uses.
        this.stepStillAir = stillAir;

        // Coriolis: the velocity is rotated about the spin axis by twice the spin's angle for this
        // step, against the spin, using Rodrigues' formula.
        double correctionX = 0.0D;
        double correctionY = 0.0D;
        double correctionZ = 0.0D;
        double correctionC = 1.0D;
        double correctionS = 0.0D;
        if (spin) {
            final double frameSpeed = Math.sqrt(spinSquared);
            correctionX = frameSpinX / frameSpeed;
            correctionY = frameSpinY / frameSpeed;
            correctionZ = frameSpinZ / frameSpeed;
            // The angle scales with dt; spin 0.1 with dt 1 rotates the velocity by -0.2 radians.
            final double angle = -2.0D * frameSpeed * dtTicks;
            correctionC = Math.cos(angle);
            correctionS = Math.sin(angle);
        }
        for (int node = 0; node < this.nodeCount; ++node) {
            double nodeAccelerationX = accelerationX;
            double nodeAccelerationY = accelerationY;
            double nodeAccelerationZ = accelerationZ;

            if (spin) {
                // A non-finite field is turned to zero rather than to NaN.
                LanternFrameSpin.centrifugalAt(frameSpinX, frameSpinY, frameSpinZ,
                        this.x[node], this.y[node], this.z[node], this.centrifugalScratch);
                double centrifugalX = this.centrifugalScratch[0] * fieldScale;
                double centrifugalY = this.centrifugalScratch[1] * fieldScale;
                double centrifugalZ = this.centrifugalScratch[2] * fieldScale;
                final double centrifugal = length(centrifugalX, centrifugalY, centrifugalZ);
                // The magnitude is recorded before the non-finite check, so a non-finite value
                // still reaches the debug record.
                LanternPhysicsDebug.recordCentrifugal(centrifugal, fieldScale < 1.0D);
                if (!Double.isFinite(centrifugal)) {
                    centrifugalX = 0.0D;
                    centrifugalY = 0.0D;
                    centrifugalZ = 0.0D;
                }
                nodeAccelerationX += centrifugalX;
                nodeAccelerationY += centrifugalY;
                nodeAccelerationZ += centrifugalZ;
            }

            // Both copies capture the pre-integration position; stepStart is what endStep
            // differences against.
            this.previousX[node] = this.x[node];
            this.previousY[node] = this.y[node];
            this.previousZ[node] = this.z[node];
            this.stepStartX[node] = this.x[node];
            this.stepStartY[node] = this.y[node];
            this.stepStartZ[node] = this.z[node];

            // Velocity is updated first and the new velocity then moves the node, the
            // semi-implicit Euler order.
            final double nextX = this.velocityX[node] + nodeAccelerationX * dtTicks;
            final double nextY = this.velocityY[node] + nodeAccelerationY * dtTicks;
            final double nextZ = this.velocityZ[node] + nodeAccelerationZ * dtTicks;

            if (spin) {
                // Damp relative to the co-rotating air rather than to the world.
                final double rigidX = (frameSpinY * this.z[node] - frameSpinZ * this.y[node]) * stillAir;
                final double rigidY = (frameSpinZ * this.x[node] - frameSpinX * this.z[node]) * stillAir;
                final double rigidZ = (frameSpinX * this.y[node] - frameSpinY * this.x[node]) * stillAir;
                this.velocityX[node] = (nextX + rigidX) * linearDamping - rigidX;
                this.velocityY[node] = (nextY + rigidY) * linearDamping - rigidY;
                this.velocityZ[node] = (nextZ + rigidZ) * linearDamping - rigidZ;
            } else {
                this.velocityX[node] = nextX * linearDamping;
                this.velocityY[node] = nextY * linearDamping;
                this.velocityZ[node] = nextZ * linearDamping;
            }
            if (spin) {
                final double vx = this.velocityX[node];
                final double vy = this.velocityY[node];
                final double vz = this.velocityZ[node];
                // Rodrigues terms: dot is the part along the unit axis, (axi, atj, atk) is axis
                // cross velocity, and crossWeight is 1 - cos; the rotation keeps speed unchanged.
                final double dot = correctionX * vx + correctionY * vy + correctionZ * vz;
                final double axi = correctionY * vz - correctionZ * vy;
                final double atj = correctionZ * vx - correctionX * vz;
                final double atk = correctionX * vy - correctionY * vx;
                final double crossWeight = 1.0D - correctionC;
                this.velocityX[node] = vx * correctionC + axi * correctionS
                        + correctionX * dot * crossWeight;
                this.velocityY[node] = vy * correctionC + atj * correctionS
                        + correctionY * dot * crossWeight;
                this.velocityZ[node] = vz * correctionC + atk * correctionS
                        + correctionZ * dot * crossWeight;
            }
            // Capped before moving, so one large prediction cannot carry a node far past its
            // constraints.
            this.limitVelocity(node);
            this.x[node] += this.velocityX[node] * dtTicks;
            this.y[node] += this.velocityY[node] * dtTicks;
            this.z[node] += this.velocityZ[node] * dtTicks;
            // Clearing after prediction means only contacts added between this beginStep and
            // endStep shape the velocity response.
            this.clearContact(node);
        }

        // Projection runs on the predicted positions before the caller tests contacts, so contact
        // queries see a chain close to its rest lengths.
        this.solveStructuralConstraints(DISTANCE_ITERATIONS);
    }

    /** Still frame; see the overload above. */
    public void step(
            final int requestedChainCount,
            final double dtTicks,
            final LanternPhysicsTuning tuning,
            final double gravityX,
            final double gravityY,
            final double gravityZ,
            final double anchorAccelerationX,
            final double anchorAccelerationY,
            final double anchorAccelerationZ
    ) {
        // Runs both halves with no contacts in between; the nine-argument beginStep passes zero
        // spin.
        this.beginStep(requestedChainCount, dtTicks, tuning, gravityX, gravityY, gravityZ,
                anchorAccelerationX, anchorAccelerationY, anchorAccelerationZ);
        this.endStep();
    }

    /**
     * Pushes a segment point out along the contact normal, split over both endpoint nodes at a
     * clamped segment parameter, and records the contact on them.
     */
    public void addSegmentContact(
            final int segmentIndex,
            final double t,
            final double normalX,
            final double normalY,
            final double normalZ,
            final double penetration,
            final double restitution,
            final double friction
    ) {
        // Throws outside an open step; the index, penetration and normal checks below return
        // silently instead.
        this.requireOpenStep();
        if (segmentIndex < 0 || segmentIndex >= this.nodeCount) {
            return;
        }
        if (!Double.isFinite(penetration) || penetration <= CONTACT_SLOP) {
            return;
        }
        final double normalLength = length(normalX, normalY, normalZ);
        if (!Double.isFinite(normalLength) || normalLength <= POSITION_EPSILON) {
            return;
        }
        final double unitNormalX = normalX / normalLength;
        final double unitNormalY = normalY / normalLength;
        final double unitNormalZ = normalZ / normalLength;
        final double clampedT = clamp(t, 0.0D, 1.0D);
        if (segmentIndex == 0 && clampedT <= ATTACHMENT_CONTACT_DEAD_ZONE) {
            // Contacts right next to the fixed anchor are ignored.
            return;
        }
        // The contact point is (1 - t) of node first plus t of node second; first is -1 for
        // segment 0, meaning the immovable anchor.
        final int first = segmentIndex - 1;
        final int second = segmentIndex;
        final double firstWeight = 1.0D - clampedT;
        final double secondWeight = clampedT;
        final double firstInverseMass = first >= 0 ? this.inverseMass[first] : 0.0D;
        final double secondInverseMass = this.inverseMass[second];
        // Generalized inverse mass of the point: with the per-node shares below, the point itself
        // moves by correction times this, which is exactly 0.82 of (penetration - slop).
        final double weightedInverseMass = firstWeight * firstWeight * firstInverseMass
                + secondWeight * secondWeight * secondInverseMass;
        if (weightedInverseMass <= POSITION_EPSILON) {
            return;
        }
        // Example: segment 2 at t = 0.5 between two chain nodes gives weighted mass 0.25·5.56·2 ≈
        // 2.78; penetration 0.1 gives correction ≈ 0.0295, and each node moves ≈ 0.082, which is
        // 0.82·0.0999.
        final double correction = Math.max(0.0D, penetration - CONTACT_SLOP)
                * CONTACT_CORRECTION / weightedInverseMass;
        // The anchor end is skipped, so for segment 0 the whole push lands on node 0.
        if (first >= 0) {
            this.applyPositionCorrection(first, unitNormalX, unitNormalY, unitNormalZ,
                    correction * firstWeight * firstInverseMass);
            this.accumulateContact(first, unitNormalX, unitNormalY, unitNormalZ,
                    firstWeight, restitution, friction);
        }
        this.applyPositionCorrection(second, unitNormalX, unitNormalY, unitNormalZ,
                correction * secondWeight * secondInverseMass);
        // Each node records the contact with its own t-weight, so the nearer node dominates the
        // averaged normal in endStep.
        this.accumulateContact(second, unitNormalX, unitNormalY, unitNormalZ,
                secondWeight, restitution, friction);
    }

    public void addNodeContact(
            final int nodeIndex,
            final double normalX,
            final double normalY,
            final double normalZ,
            final double penetration,
            final double restitution,
            final double friction
    ) {
        // An out-of-range index returns here before addSegmentContact's open-step check; a valid
        // one becomes the end (t = 1) of segment nodeIndex, so the whole push goes to that node.
        if (nodeIndex < 0 || nodeIndex >= this.nodeCount) {
            return;
        }
        this.addSegmentContact(nodeIndex, 1.0D, normalX, normalY, normalZ,
                penetration, restitution, friction);
    }

    /** Solves the remaining constraints, derives node velocities and updates the angular pose. */
    public void endStep() {
        this.requireOpenStep();
        // Three single passes, the same as solveStructuralConstraints(3), restore lengths and bend
        // limits after contacts displaced nodes; contact pushes are not re-applied afterward.
        for (int iteration = 0; iteration < CONTACT_RECOVERY_ITERATIONS; ++iteration) {
            this.solveStructuralConstraints(1);
        }

        for (int node = 0; node < this.nodeCount; ++node) {
            // Velocity is the net displacement over the whole step, so constraint and contact
            // corrections become motion; a move of 0.3 with dt 0.5 gives 0.6.
            this.velocityX[node] = (this.x[node] - this.stepStartX[node]) / this.stepDt;
            this.velocityY[node] = (this.y[node] - this.stepStartY[node]) / this.stepDt;
            this.velocityZ[node] = (this.z[node] - this.stepStartZ[node]) / this.stepDt;
            // Bounce and friction act on the derived velocity before the speed cap.
            this.applyContactVelocityResponse(node);
            this.limitVelocity(node);
        }

        // Angles are computed before the finite check; a non-finite state resets to a straight
        // hang, which also clears stepOpen.
        this.updateAngularPose(this.stepDt);
        if (!this.isFinite()) {
            this.reset(this.chainCount);
            return;
        }
        this.stepOpen = false;
        this.stepDt = 0.0D;
    }

    /** Applies an impulse to the two nodes that share a visible chain segment. */
    public void applyImpulseToSegment(
            final int segmentIndex,
            final double t,
            final double impulseX,
            final double impulseY,
            final double impulseZ
    ) {
        // Out-of-range segments and non-finite impulses are ignored; there is no open-step check,
        // so this can run at any time.
        if (segmentIndex < 0 || segmentIndex >= this.nodeCount) {
            return;
        }
        if (!finite3(impulseX, impulseY, impulseZ)) {
            return;
        }
        final double clampedT = clamp(t, 0.0D, 1.0D);
        final int first = segmentIndex - 1;
        final int second = segmentIndex;
        if (first >= 0) {
            // Each node gets its t-weight share times its inverse mass, and the anchor's share for
            // segment 0 is dropped. Impulse 1 at t = 0.25 between two chain nodes adds 0.75·5.56 ≈
            // 4.17 and 0.25·5.56 ≈ 1.39.
            final double firstScale = (1.0D - clampedT) * this.inverseMass[first];
            this.velocityX[first] += impulseX * firstScale;
            this.velocityY[first] += impulseY * firstScale;
            this.velocityZ[first] += impulseZ * firstScale;
            this.limitVelocity(first);
        }
        final double secondScale = clampedT * this.inverseMass[second];
        this.velocityX[second] += impulseX * secondScale;
        this.velocityY[second] += impulseY * secondScale;
        this.velocityZ[second] += impulseZ * secondScale;
        this.limitVelocity(second);
    }

    /**
     * Distributes only the missing normal speed of a contact impulse. Velocity the point already
     * has along the impulse direction is not added again.
     */
    public void applyContactImpulseToSegment(
            final int segmentIndex,
            final double t,
            final double impulseX,
            final double impulseY,
            final double impulseZ
    ) {
        if (segmentIndex < 0 || segmentIndex >= this.nodeCount) {
            return;
        }
        if (!finite3(impulseX, impulseY, impulseZ)) {
            return;
        }
        // A zero-length impulse has no direction and is dropped.
        final double impulseLength = length(impulseX, impulseY, impulseZ);
        if (impulseLength <= VELOCITY_EPSILON) {
            return;
        }
        final double clampedT = clamp(t, 0.0D, 1.0D);
        final int first = segmentIndex - 1;
        final double firstMass = first >= 0
                ? (1.0D - clampedT) * (1.0D - clampedT) * this.inverseMass[first]
                : 0.0D;
        final double secondMass = clampedT * clampedT * this.inverseMass[segmentIndex];
        // This is the point's velocity change along the impulse if the full impulse were applied,
        // using the same t-squared weighting as addSegmentContact.
        final double separatingVelocityNeeded = impulseLength * (firstMass + secondMass);
        if (separatingVelocityNeeded <= VELOCITY_EPSILON) {
            return;
        }
        final double normalX = impulseX / impulseLength;
        final double normalY = impulseY / impulseLength;
        final double normalZ = impulseZ / impulseLength;
        final double existingNormalVelocity =
                this.pointVelocityX(segmentIndex, clampedT) * normalX
                        + this.pointVelocityY(segmentIndex, clampedT) * normalY
                        + this.pointVelocityZ(segmentIndex, clampedT) * normalZ;
        // Example: needed 0.5 and existing 0.2 leave 0.3, so scale is 0.6; a point moving against
        // the normal gets scale 1, and one already at 0.5 or more gets nothing.
        final double missingVelocity = separatingVelocityNeeded - existingNormalVelocity;
        if (missingVelocity <= 0.0D) {
            return;
        }
        // Apply only the missing share, never more than the full impulse.
        final double scale = Math.min(1.0D, missingVelocity / separatingVelocityNeeded);
        this.applyImpulseToSegment(segmentIndex, clampedT,
                impulseX * scale, impulseY * scale, impulseZ * scale);
    }

    /** Applies a contact impulse to the lantern end of the chain. */
    public void applyContactImpulseToLantern(
            final double impulseX,
            final double impulseY,
            final double impulseZ
    ) {
        // The lantern end is t = 1 of the last segment, so only the lantern node's velocity
        // changes.
        this.applyContactImpulseToSegment(this.nodeCount - 1, 1.0D,
                impulseX, impulseY, impulseZ);
    }

    /** Applies an impulse to the lantern end of the chain. */
    public void applyImpulseToLantern(
            final double impulseX,
            final double impulseY,
            final double impulseZ
    ) {
        // With t = 1 the upper node's share is zero, so the whole impulse times the lantern's
        // inverse mass goes to the lantern.
        this.applyImpulseToSegment(this.nodeCount - 1, 1.0D, impulseX, impulseY, impulseZ);
    }

    /**
     * Linear blend of the segment's end velocities at clamped t; segment 0 starts at the anchor,
     * whose velocity is taken as zero. Throws for segments outside the active range.
     */
    public double pointVelocityX(final int segmentIndex, final double t) {
        return this.interpolateSegmentComponent(segmentIndex, t, this.velocityX);
    }

    public double pointVelocityY(final int segmentIndex, final double t) {
        return this.interpolateSegmentComponent(segmentIndex, t, this.velocityY);
    }

    public double pointVelocityZ(final int segmentIndex, final double t) {
        return this.interpolateSegmentComponent(segmentIndex, t, this.velocityZ);
    }

    public int chainCount() {
        return this.chainCount;
    }

    public int nodeCount() {
        return this.nodeCount;
    }

    /**
     * Segments equal nodes because segment i ends at node i; the last one is the lantern
     * suspension.
     */
    public int segmentCount() {
        return this.nodeCount;
    }

    /**
     * Lantern node and lantern segment share the index nodeCount - 1.
     */
    public int lanternNodeIndex() {
        return this.nodeCount - 1;
    }

    public int lanternSegmentIndex() {
        return this.nodeCount - 1;
    }

    /**
     * Bounds are checked against array capacity, not nodeCount, so indices from nodeCount to 32
     * return the zeros reset stored.
     */
    public double nodeX(final int nodeIndex) {
        return checked(this.x, nodeIndex);
    }

    public double nodeY(final int nodeIndex) {
        return checked(this.y, nodeIndex);
    }

    public double nodeZ(final int nodeIndex) {
        return checked(this.z, nodeIndex);
    }

    /**
     * Position captured at the start of the last beginStep, before integration.
     */
    public double previousNodeX(final int nodeIndex) {
        return checked(this.previousX, nodeIndex);
    }

    public double previousNodeY(final int nodeIndex) {
        return checked(this.previousY, nodeIndex);
    }

    public double previousNodeZ(final int nodeIndex) {
        return checked(this.previousZ, nodeIndex);
    }

    /**
     * Segment 0 starts at the anchor, which sits at the origin.
     */
    public double segmentStartX(final int segmentIndex) {
        this.checkSegment(segmentIndex);
        return segmentIndex == 0 ? 0.0D : this.x[segmentIndex - 1];
    }

    public double segmentStartY(final int segmentIndex) {
        this.checkSegment(segmentIndex);
        return segmentIndex == 0 ? 0.0D : this.y[segmentIndex - 1];
    }

    public double segmentStartZ(final int segmentIndex) {
        this.checkSegment(segmentIndex);
        return segmentIndex == 0 ? 0.0D : this.z[segmentIndex - 1];
    }

    public double segmentEndX(final int segmentIndex) {
        this.checkSegment(segmentIndex);
        return this.x[segmentIndex];
    }

    public double segmentEndY(final int segmentIndex) {
        this.checkSegment(segmentIndex);
        return this.y[segmentIndex];
    }

    public double segmentEndZ(final int segmentIndex) {
        this.checkSegment(segmentIndex);
        return this.z[segmentIndex];
    }

    /**
     * Degrees; the chain angle is the direction from the anchor to the last chain node, not to any
     * single segment.
     */
    public float chainAngleX() {
        return this.chainAngleX;
    }

    public float chainAngleZ() {
        return this.chainAngleZ;
    }

    /**
     * Relative to the chain angle and wrapped to [-180, 180]; the total getters add the parts back
     * without wrapping, so a total can leave that range.
     */
    public float lanternAngleX() {
        return this.lanternAngleX;
    }

    public float lanternAngleZ() {
        return this.lanternAngleZ;
    }

    public float totalLanternAngleX() {
        return this.chainAngleX + this.lanternAngleX;
    }

    public float totalLanternAngleZ() {
        return this.chainAngleZ + this.lanternAngleZ;
    }

    /**
     * The angles as they were when the last beginStep ran.
     */
    public float previousChainAngleX() {
        return this.previousChainAngleX;
    }

    public float previousChainAngleZ() {
        return this.previousChainAngleZ;
    }

    public float previousLanternAngleX() {
        return this.previousLanternAngleX;
    }

    public float previousLanternAngleZ() {
        return this.previousLanternAngleZ;
    }

    /**
     * Degrees per unit of dt, from the wrapped angle change over the last completed step.
     */
    public float chainAngularVelocityX() {
        return this.chainAngularVelocityX;
    }

    public float chainAngularVelocityZ() {
        return this.chainAngularVelocityZ;
    }

    public float lanternAngularVelocityX() {
        return this.lanternAngularVelocityX;
    }

    public float lanternAngularVelocityZ() {
        return this.lanternAngularVelocityZ;
    }

    /**
     * Masses 0.18 per chain node and 1.0 for the lantern are recovered from the inverse masses;
     * the velocities are those stored now, including impulses added since endStep.
     */
    public double kineticEnergy() {
        double energy = 0.0D;
        for (int node = 0; node < this.nodeCount; ++node) {
            final double mass = 1.0D / this.inverseMass[node];
            energy += 0.5D * mass * (this.velocityX[node] * this.velocityX[node]
                    + this.velocityY[node] * this.velocityY[node]
                    + this.velocityZ[node] * this.velocityZ[node]);
        }
        return energy;
    }

    /**
     * Sum of actual segment lengths from the anchor down; compare with nominalSegmentLength to see
     * net stretch.
     */
    public double totalSegmentLength() {
        double total = 0.0D;
        for (int segment = 0; segment < this.nodeCount; ++segment) {
            final double startX = segment == 0 ? 0.0D : this.x[segment - 1];
            final double startY = segment == 0 ? 0.0D : this.y[segment - 1];
            final double startZ = segment == 0 ? 0.0D : this.z[segment - 1];
            total += length(this.x[segment] - startX, this.y[segment] - startY,
                    this.z[segment] - startZ);
        }
        return total;
    }

    public double nominalSegmentLength() {
        return this.chainCount * CHAIN_SEGMENT_LENGTH + this.lanternSuspensionLength;
    }

    /**
     * Largest absolute deviation of any segment from its rest length; 0 on a freshly reset chain.
     */
    public double maxConstraintError() {
        double maximum = 0.0D;
        for (int segment = 0; segment < this.nodeCount; ++segment) {
            final double startX = segment == 0 ? 0.0D : this.x[segment - 1];
            final double startY = segment == 0 ? 0.0D : this.y[segment - 1];
            final double startZ = segment == 0 ? 0.0D : this.z[segment - 1];
            final double actual = length(this.x[segment] - startX, this.y[segment] - startY,
                    this.z[segment] - startZ);
            maximum = Math.max(maximum, Math.abs(actual - this.segmentLength(segment)));
        }
        return maximum;
    }

    /**
     * Only active nodes are checked; endStep resets when this is false.
     */
    public boolean isFinite() {
        for (int node = 0; node < this.nodeCount; ++node) {
            if (!finite3(this.x[node], this.y[node], this.z[node])
                    || !finite3(this.velocityX[node], this.velocityY[node], this.velocityZ[node])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each iteration runs the distance constraints from the anchor down and then the bend
     * constraints from the top, each correction applied immediately so later ones see it.
     */
    private void solveStructuralConstraints(final int iterations) {
        for (int iteration = 0; iteration < iterations; ++iteration) {
            for (int segment = 0; segment < this.nodeCount; ++segment) {
                this.solveDistanceConstraint(segment);
            }
            for (int middle = 0; middle < this.nodeCount - 1; ++middle) {
                this.solveMaximumBendConstraint(middle);
            }
        }
    }

    private void solveDistanceConstraint(final int segmentIndex) {
        final int first = segmentIndex - 1;
        final int second = segmentIndex;
        // The anchor is the origin with inverse mass 0, so segment 0 moves only node 0.
        final double firstX = first < 0 ? 0.0D : this.x[first];
        final double firstY = first < 0 ? 0.0D : this.y[first];
        final double firstZ = first < 0 ? 0.0D : this.z[first];
        double directionX = this.x[second] - firstX;
        double directionY = this.y[second] - firstY;
        double directionZ = this.z[second] - firstZ;
        double distance = length(directionX, directionY, directionZ);
        // Coincident endpoints substitute a downward unit direction and unit distance, so the
        // division below stays finite.
        if (distance <= POSITION_EPSILON) {
            directionX = 0.0D;
            directionY = -1.0D;
            directionZ = 0.0D;
            distance = 1.0D;
        }

        final double firstInverseMass = first < 0 ? 0.0D : this.inverseMass[first];
        final double secondInverseMass = this.inverseMass[second];
        final double inverseMassSum = firstInverseMass + secondInverseMass;
        if (inverseMassSum <= POSITION_EPSILON) {
            return;
        }
        // Example: node 0 at distance 1.2 from the anchor gives correction 0.2 / (1.2·5.56), so
        // node 0 moves 0.2 toward the anchor and the length becomes exact; between two equal chain
        // nodes each moves half the error.
        final double correction = (distance - this.segmentLength(segmentIndex))
                / (distance * inverseMassSum);
        if (first >= 0) {
            this.x[first] += directionX * correction * firstInverseMass;
            this.y[first] += directionY * correction * firstInverseMass;
            this.z[first] += directionZ * correction * firstInverseMass;
        }
        this.x[second] -= directionX * correction * secondInverseMass;
        this.y[second] -= directionY * correction * secondInverseMass;
        this.z[second] -= directionZ * correction * secondInverseMass;
    }

    /**
     * Pushes middleNode's two neighbours apart when they are closer than they would be at the
     * maximum bend; it never pulls them together and never moves middleNode itself.
     */
    private void solveMaximumBendConstraint(final int middleNode) {
        final int first = middleNode - 1;
        final int last = middleNode + 1;
        final double firstX = first < 0 ? 0.0D : this.x[first];
        final double firstY = first < 0 ? 0.0D : this.y[first];
        final double firstZ = first < 0 ? 0.0D : this.z[first];

        final double a = this.segmentLength(middleNode);
        final double b = this.segmentLength(middleNode + 1);
        // Law of cosines with the bend as the angle between segment directions: two unit segments
        // give sqrt(2 + 2·cos 62°) ≈ 1.714, and a unit segment with suspension 0.5 gives ≈ 1.311.
        final double limitLength = Math.sqrt(a * a + b * b + 2.0D * a * b * COS_MAX_BEND);
        final double directionX = this.x[last] - firstX;
        final double directionY = this.y[last] - firstY;
        final double directionZ = this.z[last] - firstZ;
        final double distance = length(directionX, directionY, directionZ);
        // Nothing to do when the ends are already far enough apart, or when they coincide and give
        // no direction to push along.
        if (distance >= limitLength || distance <= POSITION_EPSILON) {
            return;
        }
        final double firstInverseMass = first < 0 ? 0.0D : this.inverseMass[first];
        final double lastInverseMass = this.inverseMass[last];
        final double inverseMassSum = firstInverseMass + lastInverseMass;
        if (inverseMassSum <= POSITION_EPSILON) {
            return;
        }
        // The correction is shared by inverse mass so the end-to-end distance reaches limitLength
        // exactly; for middle node 0 only node 1 moves.
        final double correction = (limitLength - distance) / (distance * inverseMassSum);
        if (first >= 0) {
            this.x[first] -= directionX * correction * firstInverseMass;
            this.y[first] -= directionY * correction * firstInverseMass;
            this.z[first] -= directionZ * correction * firstInverseMass;
        }
        this.x[last] += directionX * correction * lastInverseMass;
        this.y[last] += directionY * correction * lastInverseMass;
        this.z[last] += directionZ * correction * lastInverseMass;
    }

    /**
     * Runs once per node in endStep on the derived velocity, using the step's weight-averaged
     * contact normal.
     */
    private void applyContactVelocityResponse(final int node) {
        if (this.contactWeight[node] <= POSITION_EPSILON) {
            return;
        }
        // Dividing by the weight and then normalising gives the average direction; opposing
        // normals can cancel and skip the response.
        double normalX = this.contactNormalX[node] / this.contactWeight[node];
        double normalY = this.contactNormalY[node] / this.contactWeight[node];
        double normalZ = this.contactNormalZ[node] / this.contactWeight[node];
        final double normalLength = length(normalX, normalY, normalZ);
        if (normalLength <= POSITION_EPSILON) {
            return;
        }
        normalX /= normalLength;
        normalY /= normalLength;
        normalZ /= normalLength;
        final double normalVelocity = this.velocityX[node] * normalX
                + this.velocityY[node] * normalY
                + this.velocityZ[node] * normalZ;
        // Only approaching motion is reflected: normal velocity -1 with restitution 0.3 becomes
        // +0.3, and restitution is clamped to [0, 0.45].
        if (normalVelocity < 0.0D) {
            final double restitution = clamp(this.contactRestitution[node], 0.0D, 0.45D);
            final double reflectionImpulse = -(1.0D + restitution) * normalVelocity;
            this.velocityX[node] += normalX * reflectionImpulse;
            this.velocityY[node] += normalY * reflectionImpulse;
            this.velocityZ[node] += normalZ * reflectionImpulse;
        }
        final double afterNormal = this.velocityX[node] * normalX
                + this.velocityY[node] * normalY
                + this.velocityZ[node] * normalZ;
        // Friction removes a fixed share of the tangential velocity, clamped to [0, 0.75], even
        // when the node is separating; 0.5 halves the sliding speed.
        final double tangentX = this.velocityX[node] - normalX * afterNormal;
        final double tangentY = this.velocityY[node] - normalY * afterNormal;
        final double tangentZ = this.velocityZ[node] - normalZ * afterNormal;
        final double frictionCoefficient = clamp(this.contactFriction[node], 0.0D, 0.75D);
        this.velocityX[node] -= tangentX * frictionCoefficient;
        this.velocityY[node] -= tangentY * frictionCoefficient;
        this.velocityZ[node] -= tangentZ * frictionCoefficient;
    }

    /**
     * With no chain the chain angles are 0 and the lantern's parent is the anchor.
     */
    private void updateAngularPose(final double dtTicks) {
        final float nextChainX;
        final float nextChainZ;
        if (this.chainCount <= 0) {
            nextChainX = 0.0F;
            nextChainZ = 0.0F;
        } else {
            final int lastChain = this.chainCount - 1;
            nextChainX = angleX(this.x[lastChain], this.y[lastChain], this.z[lastChain]);
            nextChainZ = angleZ(this.x[lastChain], this.y[lastChain], this.z[lastChain]);
        }
        final int lantern = this.nodeCount - 1;
        final double parentX = lantern == 0 ? 0.0D : this.x[lantern - 1];
        final double parentY = lantern == 0 ? 0.0D : this.y[lantern - 1];
        final double parentZ = lantern == 0 ? 0.0D : this.z[lantern - 1];
        // The total lantern angle is the direction of the suspension segment alone.
        final float totalLanternX = angleX(this.x[lantern] - parentX,
                this.y[lantern] - parentY, this.z[lantern] - parentZ);
        final float totalLanternZ = angleZ(this.x[lantern] - parentX,
                this.y[lantern] - parentY, this.z[lantern] - parentZ);

        this.chainAngleX = nextChainX;
        this.chainAngleZ = nextChainZ;
        // The lantern angles are stored relative to the chain.
        this.lanternAngleX = shortestAngle(totalLanternX - nextChainX);
        this.lanternAngleZ = shortestAngle(totalLanternZ - nextChainZ);
        // Differences are wrapped before dividing, so a change from 179 to -179 counts as 2
        // degrees, not -358.
        this.chainAngularVelocityX = shortestAngle(this.chainAngleX - this.previousChainAngleX)
                / (float) dtTicks;
        this.chainAngularVelocityZ = shortestAngle(this.chainAngleZ - this.previousChainAngleZ)
                / (float) dtTicks;
        this.lanternAngularVelocityX = shortestAngle(
                this.lanternAngleX - this.previousLanternAngleX) / (float) dtTicks;
        this.lanternAngularVelocityZ = shortestAngle(
                this.lanternAngleZ - this.previousLanternAngleZ) / (float) dtTicks;
    }

    private void accumulateContact(
            final int node,
            final double normalX,
            final double normalY,
            final double normalZ,
            final double weight,
            final double restitution,
            final double friction
    ) {
        // Weights are floored at 1e-9; a node touched only at zero weight, such as the upper node
        // of a t = 1 contact, ends at exactly 1e-9 and applyContactVelocityResponse skips it.
        final double safeWeight = Math.max(POSITION_EPSILON, weight);
        this.contactNormalX[node] += normalX * safeWeight;
        this.contactNormalY[node] += normalY * safeWeight;
        this.contactNormalZ[node] += normalZ * safeWeight;
        this.contactWeight[node] += safeWeight;
        // Restitution and friction keep the largest value among this step's contacts on the node,
        // not an average.
        this.contactRestitution[node] = Math.max(this.contactRestitution[node], restitution);
        this.contactFriction[node] = Math.max(this.contactFriction[node], friction);
    }

    private void clearContact(final int node) {
        this.contactNormalX[node] = 0.0D;
        this.contactNormalY[node] = 0.0D;
        this.contactNormalZ[node] = 0.0D;
        this.contactWeight[node] = 0.0D;
        this.contactRestitution[node] = 0.0D;
        this.contactFriction[node] = 0.0D;
    }

    private void applyPositionCorrection(
            final int node,
            final double normalX,
            final double normalY,
            final double normalZ,
            final double magnitude
    ) {
        this.x[node] += normalX * magnitude;
        this.y[node] += normalY * magnitude;
        this.z[node] += normalZ * magnitude;
    }

    /**
     * Caps a node's speed relative to the step's co-rotating air, so the frame's own rotation is
     * kept and only the relative part is scaled down. Non-finite velocities are zeroed.
     */
    private void limitVelocity(final int node) {
        // Spin cross position times stillAir, the same term beginStep damps against; adding it
        // gives the velocity relative to the air.
        final double coRotationX = (this.stepSpinY * this.z[node] - this.stepSpinZ * this.y[node]) * this.stepStillAir;
        final double coRotationY = (this.stepSpinZ * this.x[node] - this.stepSpinX * this.z[node]) * this.stepStillAir;
        final double coRotationZ = (this.stepSpinX * this.y[node] - this.stepSpinY * this.x[node]) * this.stepStillAir;
        final double relativeX = this.velocityX[node] + coRotationX;
        final double relativeY = this.velocityY[node] + coRotationY;
        final double relativeZ = this.velocityZ[node] + coRotationZ;
        final double speedSquared = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
        if (!Double.isFinite(speedSquared)) {
            this.velocityX[node] = this.velocityY[node] = this.velocityZ[node] = 0.0D;
            return;
        }
        // Example without spin: velocity (3, 4, 0) has speed 5, so scale is 0.65 and it becomes
        // (1.95, 2.6, 0).
        if (speedSquared <= MAX_NODE_SPEED * MAX_NODE_SPEED) {
            return;
        }
        final double scale = MAX_NODE_SPEED / Math.sqrt(speedSquared);
        this.velocityX[node] = relativeX * scale - coRotationX;
        this.velocityY[node] = relativeY * scale - coRotationY;
        this.velocityZ[node] = relativeZ * scale - coRotationZ;
    }

    private double interpolateSegmentComponent(
            final int segmentIndex,
            final double t,
            final double[] component
    ) {
        this.checkSegment(segmentIndex);
        final double start = segmentIndex == 0 ? 0.0D : component[segmentIndex - 1];
        final double end = component[segmentIndex];
        return start + (end - start) * clamp(t, 0.0D, 1.0D);
    }

    /**
     * Segment chainCount is the suspension; every lower index is a chain segment.
     */
    private double segmentLength(final int segmentIndex) {
        return segmentIndex == this.chainCount ? this.lanternSuspensionLength
                : CHAIN_SEGMENT_LENGTH;
    }

    /**
     * Degrees, ignoring x; a point straight below its parent gives 0, and (0, -1, -1) gives 45.
     */
    private static float angleX(final double x, final double y, final double z) {
        return (float) Math.toDegrees(Math.atan2(-z, -y));
    }

    /**
     * Sideways tilt as the asin of the normalised x component, clamped against rounding; (1, -1,
     * 0) gives 45 degrees and a zero vector gives 0.
     */
    private static float angleZ(final double x, final double y, final double z) {
        final double magnitude = length(x, y, z);
        if (magnitude <= POSITION_EPSILON) {
            return 0.0F;
        }
        return (float) Math.toDegrees(Math.asin(clamp(x / magnitude, -1.0D, 1.0D)));
    }

    /**
     * The float remainder keeps the sign, so the two adjustments map the result into [-180, 180]:
     * 350 gives -10 and -270 gives 90.
     */
    private static float shortestAngle(float value) {
        value %= 360.0F;
        if (value > 180.0F) {
            value -= 360.0F;
        }
        if (value < -180.0F) {
            value += 360.0F;
        }
        return value;
    }

    /**
     * Example: -4 becomes 0 and 40 becomes 32.
     */
    private static int clampChainCount(final int requestedChainCount) {
        return Math.max(0, Math.min(MAX_CHAIN_SEGMENTS, requestedChainCount));
    }

    /**
     * NaN or infinity become 0; 0.5 with magnitude 0.3 becomes 0.3.
     */
    private static double finiteClamped(final double value, final double magnitude) {
        return Double.isFinite(value) ? clamp(value, -magnitude, magnitude) : 0.0D;
    }

    /**
     * Throws IndexOutOfBoundsException for indices outside 0 to 32.
     */
    private static double checked(final double[] array, final int index) {
        if (index < 0 || index >= MAX_DYNAMIC_NODES) {
            throw new IndexOutOfBoundsException("node index " + index);
        }
        return array[index];
    }

    /**
     * Segment indices must be active, from 0 to nodeCount - 1.
     */
    private void checkSegment(final int segmentIndex) {
        if (segmentIndex < 0 || segmentIndex >= this.nodeCount) {
            throw new IndexOutOfBoundsException("segment index " + segmentIndex);
        }
    }

    private void requireOpenStep() {
        if (!this.stepOpen) {
            throw new IllegalStateException(
                    "beginStep must be called before adding contacts or ending a step"
            );
        }
    }

    private static double length(final double x, final double y, final double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * NaN passes through unchanged, since the comparison is false and Math.min returns NaN.
     */
    private static double clamp(final double value, final double minimum, final double maximum) {
        return value < minimum ? minimum : Math.min(value, maximum);
    }

    private static boolean finite3(final double x, final double y, final double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

}
