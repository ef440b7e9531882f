/*
 * Simulates a chain of up to 32 links and a lantern node hanging from a fixed pivot at the origin,
 * using position-based dynamics on per-node arrays. Each tick is split in two. beginStep
 * integrates velocities from gravity, a clamped external acceleration, damping and optional
 * rotating-frame terms, predicts positions and projects the distance, bend, hinge and swing
 * constraints. Callers may then add contacts, which push positions at once. endStep re-projects,
 * turns the step's displacement into velocity, applies restitution, friction and the speed cap,
 * and derives chain and lantern angles in degrees. Changing chain count, suspension, hanger length
 * or hinge rebuilds every node straight down.
 */
package dev.ixdevan.swinginglanterns.physics;

/** Dangling chain with a stiff end-only hanger and a free lantern node. */
public final class LanternXpbdSolver {
    /**
     * Upper bound for chain links. clampChainCount limits every request to 0..32, and every
     * per-node array is sized from it.
     */
    public static final int MAX_CHAIN_SEGMENTS = 32;
    /**
     * One node per chain link plus the lantern node. The pivot itself is never stored; it is fixed
     * at the origin and acts as an infinitely heavy endpoint.
     */
    public static final int MAX_DYNAMIC_NODES = MAX_CHAIN_SEGMENTS + 1;

    /**
     * Number of full distance, bend and motion-limit passes that beginStep runs right after
     * predicting positions.
     */
    private static final int DISTANCE_ITERATIONS = 8;
    /**
     * endStep runs this many single-iteration structural passes after contacts have moved nodes,
     * before velocities are derived.
     */
    private static final int CONTACT_RECOVERY_ITERATIONS = 3;
    private static final double CHAIN_SEGMENT_LENGTH = 1.0;
    /**
     * Default length of the last segment, the one ending at the lantern node;
     * setLanternSuspensionLength keeps it within the two bounds below.
     */
    private static final double LANTERN_SUSPENSION_LENGTH = 0.5;
    private static final double MIN_LANTERN_SUSPENSION_LENGTH = 0.05;
    private static final double MAX_LANTERN_SUSPENSION_LENGTH = 2.0;
    /** Assemblies longer than this get proportionally weaker damping. */
    private static final double DAMPING_REFERENCE_LENGTH = 3.5;
    /**
     * Mass of every chain node except the last one, which uses hangerNodeMass. It is also the
     * lower bound for hangerNodeMass.
     */
    private static final double CHAIN_NODE_MASS = 0.18;
    private static final double LANTERN_MASS = 1.0;
    /**
     * Range for setLanternMass; a non-finite mass falls back to LANTERN_MASS instead.
     */
    private static final double MIN_LANTERN_MASS = 0.18;
    private static final double MAX_LANTERN_MASS = 8.0;

    /**
     * Caps setHangerLength, so the last chain segment is at most twice the nominal segment length.
     */
    private static final double MAX_HANGER_LENGTH = CHAIN_SEGMENT_LENGTH;
    /** Maximum allowed bend between two adjacent segments. */
    private static final double MAX_BEND_RADIANS = Math.toRadians(62.0);
    /**
     * The bend constraint uses this cosine to derive the minimum spacing of nodes two apart.
     */
    private static final double COS_MAX_BEND = Math.cos(MAX_BEND_RADIANS);
    /**
     * Threshold for near-zero lengths, weights and setting changes; values at or below it are
     * treated as zero.
     */
    private static final double POSITION_EPSILON = 1.0E-9;
    private static final double VELOCITY_EPSILON = 1.0E-8;
    /** Node speed cap, measured relative to the still-air co-rotation. */
    private static final double MAX_NODE_SPEED = 3.25;
    /**
     * Co-rotation speed (|spin| times assembly length) above which the still-air factor starts to
     * fall linearly. It reaches zero at STILL_AIR_FADE_END.
     */
    private static final double STILL_AIR_FADE_START = 1.7875;
    private static final double STILL_AIR_FADE_END = 4.2250000000000005;
    /** Per-axis clamp for the external acceleration. */
    private static final double MAX_EXTERNAL_ACCELERATION = 0.3;
    /** Imposed rotation creates a centrifugal field linear in radius; cap its peak over the whole reach. */
    private static final double MAX_ROTATING_FRAME_ACCELERATION = 0.3;
    /**
     * Contacts this shallow or shallower are ignored, and this depth is subtracted from deeper
     * ones before correcting.
     */
    private static final double CONTACT_SLOP = 1.0E-4;
    /**
     * Fraction of the remaining penetration that a single contact call removes from the contact
     * point.
     */
    private static final double CONTACT_CORRECTION = 0.82;
    /** Contacts on the first segment this close to the pivot are ignored. */
    private static final double ATTACHMENT_CONTACT_DEAD_ZONE = 0.08;

    /**
     * Node positions relative to the pivot. Only indices below nodeCount are simulated; reset
     * keeps the rest at zero, so the accessors read zero there.
     */
    private final double[] x = new double[MAX_DYNAMIC_NODES];
    private final double[] y = new double[MAX_DYNAMIC_NODES];
    private final double[] z = new double[MAX_DYNAMIC_NODES];

    /**
     * Positions at the start of the latest step, exposed through the previousNode accessors.
     */
    private final double[] previousX = new double[MAX_DYNAMIC_NODES];
    private final double[] previousY = new double[MAX_DYNAMIC_NODES];
    private final double[] previousZ = new double[MAX_DYNAMIC_NODES];
    /**
     * Same snapshot as previousX/Y/Z. endStep divides the displacement from it by stepDt to get
     * each node's velocity.
     */
    private final double[] stepStartX = new double[MAX_DYNAMIC_NODES];
    private final double[] stepStartY = new double[MAX_DYNAMIC_NODES];
    private final double[] stepStartZ = new double[MAX_DYNAMIC_NODES];

    /**
     * Velocities in units per tick. Between steps, impulses may change them, and the next
     * beginStep starts from them.
     */
    private final double[] velocityX = new double[MAX_DYNAMIC_NODES];
    private final double[] velocityY = new double[MAX_DYNAMIC_NODES];
    private final double[] velocityZ = new double[MAX_DYNAMIC_NODES];
    /**
     * Per-node inverse masses: lantern, hanger node, then chain nodes. Unused slots hold zero.
     */
    private final double[] inverseMass = new double[MAX_DYNAMIC_NODES];

    /**
     * Contact sums for the current step. They hold normals weighted by barycentric weight, the
     * weight total, and the largest restitution and friction seen. beginStep clears them for each
     * active node.
     */
    private final double[] contactNormalX = new double[MAX_DYNAMIC_NODES];
    private final double[] contactNormalY = new double[MAX_DYNAMIC_NODES];
    private final double[] contactNormalZ = new double[MAX_DYNAMIC_NODES];
    private final double[] contactWeight = new double[MAX_DYNAMIC_NODES];
    private final double[] contactRestitution = new double[MAX_DYNAMIC_NODES];
    private final double[] contactFriction = new double[MAX_DYNAMIC_NODES];

    /**
     * nodeCount is always chainCount + 1, and index nodeCount - 1 is the lantern node.
     */
    private int chainCount;
    private int nodeCount;
    /**
     * Set by reset. ensureTopology and the mass setters read it, so they behave correctly while
     * the constructor's first reset is still running.
     */
    private boolean initialized;
    private double lanternSuspensionLength = LANTERN_SUSPENSION_LENGTH;
    private double hangerLength;
    private double lanternMass = LANTERN_MASS;
    private double hangerNodeMass = CHAIN_NODE_MASS;
    /**
     * Unit hinge axis in the X-Z plane, or both zero for a free spherical pivot. Only setHinge
     * writes it.
     */
    private double hingeAxisX;
    private double hingeAxisZ;
    /**
     * Zero disables the swing cone. The cosine and sine are cached so applyMotionLimits can
     * rebuild a clamped position without trigonometry.
     */
    private double maxSwingRadians;
    private double cosMaxSwing = 1.0;
    private double sinMaxSwing;
    private double impulseScale = 1.0;
    /**
     * Normalized gravity direction from the latest beginStep. The swing cone is measured from it,
     * not from -Y.
     */
    private double stepDownX;
    private double stepDownY = -1.0;
    private double stepDownZ;
    /**
     * Filled with one node's centrifugal vector per loop iteration in beginStep, avoiding an
     * allocation per node.
     */
    private final double[] centrifugalScratch = new double[3];
    /**
     * Spin of the current step. limitVelocity reads it together with stepStillAir, including for
     * impulses applied between steps.
     */
    private double stepSpinX;
    private double stepSpinY;
    private double stepSpinZ;
    /** Still-air co-rotation factor frozen for the current step. */
    private double stepStillAir;
    /**
     * True between beginStep and endStep. Contacts and endStep require it, and beginStep refuses
     * to start a second step while it is set.
     */
    private boolean stepOpen;
    private double stepDt;

    /**
     * Angles from the end of the previous step, copied in beginStep so endStep can compute angular
     * velocities.
     */
    private float previousChainAngleX;
    private float previousChainAngleZ;
    private float previousLanternAngleX;
    private float previousLanternAngleZ;
    /**
     * Angles in degrees. The chain angle is the direction from the pivot to the last chain node;
     * the lantern angle is its own segment's direction minus the chain angle.
     */
    private float chainAngleX;
    private float chainAngleZ;
    private float lanternAngleX;
    private float lanternAngleZ;
    /**
     * Angular velocities in degrees per tick, taken from wrapped angle differences divided by the
     * step length.
     */
    private float chainAngularVelocityX;
    private float chainAngularVelocityZ;
    private float lanternAngularVelocityX;
    private float lanternAngularVelocityZ;

    /**
     * Starts with no chain links: a single lantern node hanging LANTERN_SUSPENSION_LENGTH below
     * the pivot.
     */
    public LanternXpbdSolver() {
        reset(0);
    }

    /**
     * Rebuilds the assembly at rest, straight down along -Y. It clears velocities, contacts,
     * angles and any open step.
     */
    public void reset(int requestedChainCount) {
        chainCount = clampChainCount(requestedChainCount);
        nodeCount = chainCount + 1;

        // Positions accumulate segment lengths. For example, two links, no hanger and a 0.5
        // suspension put the nodes at y = -1, -2 and -2.5.
        double cumulative = 0.0;
        for (int i = 0; i < nodeCount; i++) {
            cumulative -= segmentLength(i);
            x[i] = 0.0;
            y[i] = cumulative;
            z[i] = 0.0;
            previousX[i] = x[i];
            previousY[i] = y[i];
            previousZ[i] = z[i];
            stepStartX[i] = x[i];
            stepStartY[i] = y[i];
            stepStartZ[i] = z[i];
            velocityX[i] = 0.0;
            velocityY[i] = 0.0;
            velocityZ[i] = 0.0;
            // With no chain, node 0 is the lantern and no node receives hangerNodeMass. Otherwise
            // the last chain node is the hanger node.
            inverseMass[i] = i == nodeCount - 1
                ? 1.0 / lanternMass
                : (i == nodeCount - 2
                    ? 1.0 / hangerNodeMass
                    : 1.0 / CHAIN_NODE_MASS);
            clearContact(i);
        }
        // Unused slots are zeroed so the accessors, which accept any index in the arrays, report
        // zeros rather than stale data.
        for (int i = nodeCount; i < MAX_DYNAMIC_NODES; i++) {
            x[i] = y[i] = z[i] = 0.0;
            previousX[i] = previousY[i] = previousZ[i] = 0.0;
            stepStartX[i] = stepStartY[i] = stepStartZ[i] = 0.0;
            velocityX[i] = velocityY[i] = velocityZ[i] = 0.0;
            inverseMass[i] = 0.0;
            clearContact(i);
        }

        lanternAngleZ = 0.0F;
        lanternAngleX = 0.0F;
        chainAngleZ = 0.0F;
        chainAngleX = 0.0F;
        previousLanternAngleZ = 0.0F;
        previousLanternAngleX = 0.0F;
        previousChainAngleZ = 0.0F;
        previousChainAngleX = 0.0F;
        lanternAngularVelocityZ = 0.0F;
        lanternAngularVelocityX = 0.0F;
        chainAngularVelocityZ = 0.0F;
        chainAngularVelocityX = 0.0F;
        initialized = true;
        // Any step in progress is abandoned, so beginStep can follow a reset without endStep.
        stepOpen = false;
        stepDt = 0.0;
    }

    /** Returns true if the topology changed and the state had to be reset. */
    public boolean ensureTopology(int requestedChainCount) {
        // Returns false without touching the state when the clamped count is unchanged, so calling
        // this every tick keeps the motion going.
        int clamped = clampChainCount(requestedChainCount);
        if (initialized && clamped == chainCount) {
            return false;
        }
        reset(clamped);
        return true;
    }

    /** Physical gap/cable length between the last chain link and the real lantern body. */
    public boolean setLanternSuspensionLength(double length) {
        // Non-finite input is rejected outright and keeps the current length.
        if (!Double.isFinite(length)) {
            return false;
        }
        double clamped = clamp(
            length,
            MIN_LANTERN_SUSPENSION_LENGTH,
            MAX_LANTERN_SUSPENSION_LENGTH
        );
        // A change within POSITION_EPSILON counts as none, so repeating the current value does not
        // reset the motion.
        if (Math.abs(clamped - lanternSuspensionLength) < POSITION_EPSILON) {
            return false;
        }
        lanternSuspensionLength = clamped;
        // Segment lengths changed, so the assembly is rebuilt straight down instead of being left
        // in violation of its constraints.
        reset(chainCount);
        return true;
    }

    public double lanternSuspensionLength() {
        return lanternSuspensionLength;
    }

    /** Extra length added to the last chain segment. */
    public boolean setHangerLength(double length) {
        // Non-finite input becomes zero, i.e. no hanger extension, rather than being ignored.
        double clamped = Double.isFinite(length)
            ? clamp(length, 0.0, MAX_HANGER_LENGTH)
            : 0.0;
        if (Math.abs(clamped - hangerLength) < POSITION_EPSILON) {
            return false;
        }
        hangerLength = clamped;
        reset(chainCount);
        return true;
    }

    public double hangerLength() {
        return hangerLength;
    }

    /**
     * Takes effect at once by rewriting the lantern's inverse mass. Positions and velocities are
     * kept, with no reset.
     */
    public void setLanternMass(double mass) {
        lanternMass = Double.isFinite(mass)
            ? clamp(mass, MIN_LANTERN_MASS, MAX_LANTERN_MASS)
            : LANTERN_MASS;
        if (initialized) {
            inverseMass[nodeCount - 1] = 1.0 / lanternMass;
        }
    }

    public double lanternMass() {
        return lanternMass;
    }

    public void setHangerNodeMass(double mass) {
        // The lower bound is the chain node mass, so the hanger node is never lighter than an
        // ordinary link. Non-finite input restores that mass.
        hangerNodeMass = Double.isFinite(mass)
            ? clamp(mass, CHAIN_NODE_MASS, 32.0)
            : CHAIN_NODE_MASS;
        // With no chain, nodeCount - 2 would be -1, and there is no hanger node to update.
        if (initialized && nodeCount >= 2) {
            inverseMass[nodeCount - 2] = 1.0 / hangerNodeMass;
        }
    }

    public double hangerNodeMass() {
        return hangerNodeMass;
    }

    /** Nominal distance from the pivot to the lantern node along the assembly. */
    public double maxReachFromPivot() {
        return assemblyLength();
    }

    /**
     * Sum of nominal segment lengths. For example, three links, a 0.5 suspension and a 0.25 hanger
     * give 3.75.
     */
    private double assemblyLength() {
        double length = chainCount * CHAIN_SEGMENT_LENGTH
            + lanternSuspensionLength;
        // The hanger length only applies when there is a chain.
        return chainCount > 0 ? length + hangerLength : length;
    }

    /**
     * Restrict swing to the plane perpendicular to the given X-Z hinge axis; pass zero for a free
     * spherical pivot. The axis is normalized.
     */
    public boolean setHinge(double axisX, double axisZ) {
        // The Y component is ignored, since the hinge axis always lies in the X-Z plane.
        double length = Math.sqrt(axisX * axisX + axisZ * axisZ);
        double nextX = 0.0;
        double nextZ = 0.0;
        // A non-finite or near-zero axis clears the hinge, returning to a free spherical pivot.
        if (Double.isFinite(length) && length > POSITION_EPSILON) {
            nextX = axisX / length;
            nextZ = axisZ / length;
        }
        if (Math.abs(nextX - hingeAxisX) < POSITION_EPSILON
            && Math.abs(nextZ - hingeAxisZ) < POSITION_EPSILON) {
            return false;
        }
        hingeAxisX = nextX;
        hingeAxisZ = nextZ;
        // After the reset every node lies on the Y axis, which is inside every vertical hinge
        // plane, so the new constraint starts satisfied.
        reset(chainCount);
        return true;
    }

    /** Maximum angle from the local down axis; zero means no limit. */
    public void setMaxSwingAngle(double radians) {
        // Clamped to 0..90 degrees, and non-finite input means no limit. There is no reset; the
        // next structural pass pulls nodes into the new cone.
        double clamped = Double.isFinite(radians) ? clamp(radians, 0.0, Math.PI / 2.0) : 0.0;
        maxSwingRadians = clamped;
        cosMaxSwing = Math.cos(clamped);
        sinMaxSwing = Math.sin(clamped);
    }

    /** Scale applied to every imported impulse; 1 leaves impulses unchanged. */
    public void setImpulseScale(double scale) {
        // Negative scales become zero, which turns scaled impulses into no-ops. Non-finite input
        // restores the neutral scale of 1.
        impulseScale = Double.isFinite(scale) ? Math.max(0.0, scale) : 1.0;
    }

    public double impulseScale() {
        return impulseScale;
    }

    /**
     * Overload with zero spin, so none of the rotating-frame terms apply.
     */
    public void beginStep(
        int requestedChainCount,
        double dtTicks,
        LanternPhysicsTuning tuning,
        double gravityDirectionX,
        double gravityDirectionY,
        double gravityDirectionZ,
        double externalAccelerationX,
        double externalAccelerationY,
        double externalAccelerationZ
    ) {
        beginStep(
            requestedChainCount,
            dtTicks,
            tuning,
            gravityDirectionX,
            gravityDirectionY,
            gravityDirectionZ,
            externalAccelerationX,
            externalAccelerationY,
            externalAccelerationZ,
            0.0,
            0.0,
            0.0
        );
    }

    /**
     * Integrates velocities, predicts positions and projects the structural constraints.
     * Contacts may then be added until {@link #endStep()}.
     * {@code spinX/Y/Z} is the imposed frame rotation per tick; it adds a centrifugal
     * acceleration and a Coriolis rotation of the velocities.
     */
    public void beginStep(
        int requestedChainCount,
        double dtTicks,
        LanternPhysicsTuning tuning,
        double gravityDirectionX,
        double gravityDirectionY,
        double gravityDirectionZ,
        double externalAccelerationX,
        double externalAccelerationY,
        double externalAccelerationZ,
        double spinX,
        double spinY,
        double spinZ
    ) {
        // Both arguments are checked before ensureTopology, so bad input never triggers a reset.
        if (tuning == null) {
            throw new IllegalArgumentException("tuning must not be null");
        }
        if (!Double.isFinite(dtTicks) || dtTicks <= 0.0) {
            throw new IllegalArgumentException("dtTicks must be finite and positive");
        }
        // A changed chain count resets the assembly before integration, so this step starts from
        // rest.
        ensureTopology(requestedChainCount);
        if (stepOpen) {
            throw new IllegalStateException("endStep must be called before beginStep");
        }

        stepOpen = true;
        // Kept for endStep, which divides each node's displacement by it.
        stepDt = dtTicks;
        // Frozen for the whole step; velocity limiting measures speed relative to this spin.
        stepSpinX = spinX;
        stepSpinY = spinY;
        stepSpinZ = spinZ;
        previousChainAngleX = chainAngleX;
        previousChainAngleZ = chainAngleZ;
        previousLanternAngleX = lanternAngleX;
        previousLanternAngleZ = lanternAngleZ;

        // A zero or non-finite gravity vector falls back to straight down. Otherwise only its
        // direction is used, and pendulumGravity sets the magnitude.
        double gravityLength = length(gravityDirectionX, gravityDirectionY, gravityDirectionZ);
        if (!Double.isFinite(gravityLength) || gravityLength <= POSITION_EPSILON) {
            gravityDirectionX = 0.0;
            gravityDirectionY = -1.0;
            gravityDirectionZ = 0.0;
        } else {
            gravityDirectionX /= gravityLength;
            gravityDirectionY /= gravityLength;
            gravityDirectionZ /= gravityLength;
        }
        stepDownX = gravityDirectionX;
        stepDownY = gravityDirectionY;
        stepDownZ = gravityDirectionZ;
        // Each axis is clamped to ±0.3 on its own, and non-finite components become zero.
        externalAccelerationX = finiteClamped(
            externalAccelerationX,
            MAX_EXTERNAL_ACCELERATION
        );
        externalAccelerationY = finiteClamped(
            externalAccelerationY,
            MAX_EXTERNAL_ACCELERATION
        );
        externalAccelerationZ = finiteClamped(
            externalAccelerationZ,
            MAX_EXTERNAL_ACCELERATION
        );
        // The tuning value goes through toRadians. For example, 20 gives about 0.349 per tick
        // squared along the gravity direction.
        double gravityAcceleration = Math.toRadians(tuning.pendulumGravity());
        double accelerationX =
            gravityDirectionX * gravityAcceleration + externalAccelerationX;
        double accelerationY =
            gravityDirectionY * gravityAcceleration + externalAccelerationY;
        double accelerationZ =
            gravityDirectionZ * gravityAcceleration + externalAccelerationZ;

        double assemblyLength = assemblyLength();
        // Long assemblies get weaker damping. A length of 14 gives sqrt(3.5 / 14) = 0.5, while
        // anything up to 3.5 gives 1.
        double dampingFactor = Math.sqrt(
            DAMPING_REFERENCE_LENGTH / Math.max(DAMPING_REFERENCE_LENGTH, assemblyLength)
        );
        // Per-step velocity multiplier. Damping 0.1, factor 0.5 and dt 1 give exp(-0.05), about
        // 0.951. Negative damping is treated as zero.
        double velocityDamping =
            Math.exp(-Math.max(0.0, tuning.pendulumDamping()) * dampingFactor * dtTicks);
        // A zero or non-finite spin disables every rotating-frame term below: centrifugal,
        // co-rotation and Coriolis.
        boolean hasImportedFrame =
            Double.isFinite(spinX * spinX + spinY * spinY + spinZ * spinZ)
                && spinX * spinX + spinY * spinY + spinZ * spinZ > 0.0;
        double stillAir = 1.0;
        double centrifugalScale = 1.0;
        if (hasImportedFrame) {
            double spinNorm2 = spinX * spinX + spinY * spinY + spinZ * spinZ;
            double radius = assemblyLength();
            // Only the rigid co-rotation field fades with speed; the Coriolis rotation stays exact.
            double coRotationSp = Math.sqrt(spinNorm2) * radius;
            if (coRotationSp > STILL_AIR_FADE_START) {
                stillAir = coRotationSp >= STILL_AIR_FADE_END ? 0.0
                    : (STILL_AIR_FADE_END - coRotationSp)
                    / (STILL_AIR_FADE_END - STILL_AIR_FADE_START);
            }
            // Centrifugal size at the full reach. With |spin| 0.5 and reach 6 this is 1.5, so
            // every node's centrifugal term is scaled by 0.3 / 1.5 = 0.2.
            double peakCentrifugal = spinNorm2 * radius;
            if (peakCentrifugal > MAX_ROTATING_FRAME_ACCELERATION) {
                // Scale the whole field so its peak over the assembly's reach stays within the cap.
                centrifugalScale = MAX_ROTATING_FRAME_ACCELERATION / peakCentrifugal;
            }
        }
        // Stored so that limitVelocity, called from here, endStep and the impulse methods,
        // measures speed against the same co-rotation.
        stepStillAir = stillAir;
        double rotationCos = 0.0;
        double rotationSin = 0.0;
        double axisX = 0.0;
        double axisY = 0.0;
        double axisZ = 0.0;
        if (hasImportedFrame) {
            double spinLength = Math.sqrt(spinX * spinX + spinY * spinY + spinZ * spinZ);
            axisX = spinX / spinLength;
            axisY = spinY / spinLength;
            axisZ = spinZ / spinLength;
            // Coriolis turn: the velocity is rotated about the spin axis by −2·|spin|·dtTicks
            // radians. rotationCos and rotationSin hold the cosine and sine of that angle.
            // Example: |spin| = 0.05 per tick and dt = 1 turn it by −0.1 rad.
            double angleFromSpin = -2.0 * spinLength * dtTicks;
            rotationCos = Math.cos(angleFromSpin);
            rotationSin = Math.sin(angleFromSpin);
        }

        // For each node, in order: accumulate forces at its pre-step position, snapshot it, update
        // the velocity, damp, rotate, cap, then move.
        for (int i = 0; i < nodeCount; i++) {
            double nodeAx = accelerationX;
            double nodeAy = accelerationY;
            double nodeAz = accelerationZ;
            if (hasImportedFrame) {
                // The call fills centrifugalScratch for this node's current position. That vector
                // is then scaled by the peak cap computed above.
                LanternFrameSpin.centrifugalAt(
                    spinX,
                    spinY,
                    spinZ,
                    x[i],
                    y[i],
                    z[i],
                    centrifugalScratch
                );
                double centrifugalX = centrifugalScratch[0] * centrifugalScale;
                double centrifugalY = centrifugalScratch[1] * centrifugalScale;
                double centrifugalZ = centrifugalScratch[2] * centrifugalScale;
                double magnitude = length(centrifugalX, centrifugalY, centrifugalZ);
                LanternPhysicsDebug.recordCentrifugal(
                    magnitude,
                    centrifugalScale < 1.0
                );
                // A non-finite centrifugal vector is dropped for this node instead of poisoning
                // its velocity.
                if (!Double.isFinite(magnitude)) {
                    centrifugalX = centrifugalY = centrifugalZ = 0.0;
                }
                nodeAx += centrifugalX;
                nodeAy += centrifugalY;
                nodeAz += centrifugalZ;
            }
            // Snapshots are taken before the position moves, so endStep's velocity covers the
            // whole step, including constraint and contact corrections.
            previousX[i] = x[i];
            previousY[i] = y[i];
            previousZ[i] = z[i];
            stepStartX[i] = x[i];
            stepStartY[i] = y[i];
            stepStartZ[i] = z[i];
            // Semi-implicit Euler: the velocity is updated first, and the position then advances
            // with the new velocity.
            double predictedVelocityX = velocityX[i] + nodeAx * dtTicks;
            double predictedVelocityY = velocityY[i] + nodeAy * dtTicks;
            double predictedVelocityZ = velocityZ[i] + nodeAz * dtTicks;
            if (hasImportedFrame) {
                // The co-rotation is spin × position, scaled by stillAir. Damping acts on velocity
                // plus this term, so velocities decay toward minus the co-rotation. With stillAir
                // 0 this is plain damping.
                double coRotationX =
                    (spinY * z[i] - spinZ * y[i]) * stillAir;
                double coRotationY =
                    (spinZ * x[i] - spinX * z[i]) * stillAir;
                double coRotationZ =
                    (spinX * y[i] - spinY * x[i]) * stillAir;
                velocityX[i] =
                    (predictedVelocityX + coRotationX) * velocityDamping - coRotationX;
                velocityY[i] =
                    (predictedVelocityY + coRotationY) * velocityDamping - coRotationY;
                velocityZ[i] =
                    (predictedVelocityZ + coRotationZ) * velocityDamping - coRotationZ;
            } else {
                velocityX[i] = predictedVelocityX * velocityDamping;
                velocityY[i] = predictedVelocityY * velocityDamping;
                velocityZ[i] = predictedVelocityZ * velocityDamping;
            }
            if (hasImportedFrame) {
                // Rotating the whole velocity field is antisymmetric and therefore energy-neutral.
                double oldVelocityX = velocityX[i];
                double dot = axisX * oldVelocityX + axisY * velocityY[i] + axisZ * velocityZ[i];
                double crossX = axisY * velocityZ[i] - axisZ * velocityY[i];
                double crossY = axisZ * oldVelocityX - axisX * velocityZ[i];
                double crossZ = axisX * velocityY[i] - axisY * oldVelocityX;
                double parallelWeight = 1.0 - rotationCos;
                velocityX[i] = oldVelocityX * rotationCos
                    + crossX * rotationSin
                    + axisX * dot * parallelWeight;
                velocityY[i] = velocityY[i] * rotationCos
                    + crossY * rotationSin
                    + axisY * dot * parallelWeight;
                velocityZ[i] = velocityZ[i] * rotationCos
                    + crossZ * rotationSin
                    + axisZ * dot * parallelWeight;
            }
            // The predicted move uses the capped velocity, which bounds how far a node can jump
            // before constraints act.
            limitVelocity(i);
            x[i] += velocityX[i] * dtTicks;
            y[i] += velocityY[i] * dtTicks;
            z[i] += velocityZ[i] * dtTicks;
            // Contacts from the previous step are discarded; only those added before this step's
            // endStep count.
            clearContact(i);
        }

        // Projection runs before contacts are accepted, so contact depths are measured against a
        // shape that already satisfies its constraints.
        solveStructuralConstraints(DISTANCE_ITERATIONS);
    }

    /** Begins and immediately ends a step without contacts. */
    public void step(
        int requestedChainCount,
        double dtTicks,
        LanternPhysicsTuning tuning,
        double gravityDirectionX,
        double gravityDirectionY,
        double gravityDirectionZ,
        double externalAccelerationX,
        double externalAccelerationY,
        double externalAccelerationZ
    ) {
        // Convenience path with no spin and no contacts; the step is closed before returning.
        beginStep(
            requestedChainCount,
            dtTicks,
            tuning,
            gravityDirectionX,
            gravityDirectionY,
            gravityDirectionZ,
            externalAccelerationX,
            externalAccelerationY,
            externalAccelerationZ
        );
        endStep();
    }

    /** Adds one point contact before constraint projection; {@code segmentT=1} is the segment's end node. */
    public void addSegmentContact(
        int segmentIndex,
        double segmentT,
        double normalX,
        double normalY,
        double normalZ,
        double penetration,
        double restitution,
        double friction
    ) {
        // Throws outside beginStep/endStep, because corrections move the predicted positions of
        // the open step.
        requireOpenStep();
        // Out-of-range segments, non-finite depths and depths within CONTACT_SLOP are ignored
        // silently.
        if (
            segmentIndex < 0
                || segmentIndex >= nodeCount
                || !Double.isFinite(penetration)
                || penetration <= CONTACT_SLOP
        ) {
            return;
        }

        double normalLength = length(normalX, normalY, normalZ);
        if (!Double.isFinite(normalLength) || normalLength <= POSITION_EPSILON) {
            return;
        }
        normalX /= normalLength;
        normalY /= normalLength;
        normalZ /= normalLength;

        // At t = 0 the contact sits on the segment's start node, or on the pivot for segment 0.
        double t = clamp(segmentT, 0.0, 1.0);
        if (segmentIndex == 0 && t <= ATTACHMENT_CONTACT_DEAD_ZONE) {
            // Contacts right at the fixed attachment are ignored.
            return;
        }
        // Node a is the segment's start, with -1 meaning the pivot, which has zero inverse mass.
        // The weights are linear barycentric weights along the segment.
        int a = segmentIndex - 1;
        int b = segmentIndex;
        double wa = 1.0 - t;
        double wb = t;
        double ima = a >= 0 ? inverseMass[a] : 0.0;
        double imb = inverseMass[b];
        // Generalized inverse mass of the contact point. It is zero when the point lies on the
        // pivot, and then nothing can move.
        double effectiveMass = (wa * wa * ima) + (wb * wb * imb);
        if (effectiveMass <= POSITION_EPSILON) {
            return;
        }

        // Example: a mid-segment contact (t 0.5) between two 0.18-mass nodes with depth 0.1001
        // gives effective mass 2.778. Each node moves 0.082 along the normal, so the point moves
        // 82% of the 0.1 beyond the slop.
        double correction = Math.max(0.0, penetration - CONTACT_SLOP)
            * CONTACT_CORRECTION
            / effectiveMass;
        // Each moved node also records the contact so that endStep can apply restitution and
        // friction to its velocity.
        if (a >= 0) {
            applyPositionCorrection(a, normalX, normalY, normalZ, correction * wa * ima);
            accumulateContact(a, normalX, normalY, normalZ, wa, restitution, friction);
        }
        applyPositionCorrection(b, normalX, normalY, normalZ, correction * wb * imb);
        accumulateContact(b, normalX, normalY, normalZ, wb, restitution, friction);
    }

    public void addNodeContact(
        int nodeIndex,
        double normalX,
        double normalY,
        double normalZ,
        double penetration,
        double restitution,
        double friction
    ) {
        // A node contact is a contact at the end (t = 1) of the segment that ends at that node, so
        // the node takes the whole correction.
        if (nodeIndex < 0 || nodeIndex >= nodeCount) {
            return;
        }
        addSegmentContact(
            nodeIndex,
            1.0,
            normalX,
            normalY,
            normalZ,
            penetration,
            restitution,
            friction
        );
    }

    /** Re-projects the constraints after contacts and commits geometry-consistent velocities. */
    public void endStep() {
        requireOpenStep();
        // Three passes of one iteration each restore lengths, bends and limits after the contacts
        // moved nodes.
        for (int iteration = 0; iteration < CONTACT_RECOVERY_ITERATIONS; iteration++) {
            solveStructuralConstraints(1);
        }

        // Velocity comes from the total displacement of the step, so every position correction
        // becomes motion. This replaces any velocity change made while the step was open.
        for (int i = 0; i < nodeCount; i++) {
            velocityX[i] = (x[i] - stepStartX[i]) / stepDt;
            velocityY[i] = (y[i] - stepStartY[i]) / stepDt;
            velocityZ[i] = (z[i] - stepStartZ[i]) / stepDt;
            // The contact response comes before the cap, so a bounce can still be limited by
            // MAX_NODE_SPEED.
            applyContactVelocityResponse(i);
            limitVelocity(i);
        }

        updateAngularPose(stepDt);
        // A non-finite result rebuilds the assembly at rest; reset also closes the step.
        if (!isFinite()) {
            reset(chainCount);
            return;
        }
        stepOpen = false;
        stepDt = 0.0;
    }

    /**
     * Imports a velocity change at the scheduled point, even if the structural constraints
     * later redistribute some of that momentum along the chain.
     */
    public void applyImpulseToSegment(
        int segmentIndex,
        double segmentT,
        double impulseX,
        double impulseY,
        double impulseZ
    ) {
        // The scale applies to both the segment and the lantern variants. It is skipped at exactly
        // 1 to leave values bit-identical.
        if (impulseScale != 1.0) {
            impulseX *= impulseScale;
            impulseY *= impulseScale;
            impulseZ *= impulseScale;
        }
        addImpulse(segmentIndex, segmentT, impulseX, impulseY, impulseZ);
    }

    private void addImpulse(
        int segmentIndex,
        double segmentT,
        double impulseX,
        double impulseY,
        double impulseZ
    ) {
        // Invalid segments or non-finite impulses are ignored rather than thrown, unlike the
        // accessors.
        if (
            segmentIndex < 0
                || segmentIndex >= nodeCount
                || !finite3(impulseX, impulseY, impulseZ)
        ) {
            return;
        }
        // The impulse is split by weight and inverse mass. A lantern of mass 2 hit at t = 1 with
        // 0.1 gains 0.05 of velocity, and its start node gains none.
        double t = clamp(segmentT, 0.0, 1.0);
        int a = segmentIndex - 1;
        int b = segmentIndex;
        if (a >= 0) {
            double wa = (1.0 - t) * inverseMass[a];
            velocityX[a] += impulseX * wa;
            velocityY[a] += impulseY * wa;
            velocityZ[a] += impulseZ * wa;
            // Each touched node is capped right away against the frozen step spin.
            limitVelocity(a);
        }
        double wb = t * inverseMass[b];
        velocityX[b] += impulseX * wb;
        velocityY[b] += impulseY * wb;
        velocityZ[b] += impulseZ * wb;
        limitVelocity(b);
    }

    /**
     * Treats the impulse as a target velocity along its direction: only the part the point's
     * current velocity in that direction falls short of is applied.
     */
    public void applyContactImpulseToSegment(
        int segmentIndex,
        double segmentT,
        double impulseX,
        double impulseY,
        double impulseZ
    ) {
        if (
            segmentIndex < 0
                || segmentIndex >= nodeCount
                || !finite3(impulseX, impulseY, impulseZ)
        ) {
            return;
        }

        // Scaling happens before the target speed is derived, so the scale changes the target as
        // well as the push.
        if (impulseScale != 1.0) {
            impulseX *= impulseScale;
            impulseY *= impulseScale;
            impulseZ *= impulseScale;
        }

        double impulseLength = length(impulseX, impulseY, impulseZ);
        if (impulseLength <= VELOCITY_EPSILON) {
            return;
        }
        double t = clamp(segmentT, 0.0, 1.0);
        int a = segmentIndex - 1;
        // Same weighting as addImpulse. The contact point's velocity change from an impulse J is J
        // times the sum of these squared-weight terms.
        double wa = a >= 0 ? (1.0 - t) * (1.0 - t) * inverseMass[a] : 0.0;
        double wb = t * t * inverseMass[segmentIndex];
        double normalResponseMass = wa + wb;
        // Velocity the contact point would gain along the impulse direction if the whole impulse
        // were applied.
        double targetSpeed = impulseLength * normalResponseMass;
        if (targetSpeed <= VELOCITY_EPSILON) {
            return;
        }

        double normalX = impulseX / impulseLength;
        double normalY = impulseY / impulseLength;
        double normalZ = impulseZ / impulseLength;
        // The point's current velocity along that direction is linearly interpolated between the
        // segment's nodes.
        double currentSpeed = pointVelocityX(segmentIndex, t) * normalX
            + pointVelocityY(segmentIndex, t) * normalY
            + pointVelocityZ(segmentIndex, t) * normalZ;
        double shortfall = targetSpeed - currentSpeed;
        if (shortfall <= 0.0) {
            return;
        }
        // Example on a lantern of mass 1: impulse 0.2 gives target 0.2. A current speed of 0.05
        // leaves a shortfall of 0.15, so 75% of the impulse is applied. A point moving backwards
        // gets the whole impulse.
        double effectiveImpulseRatio = Math.min(1.0, shortfall / targetSpeed);

        addImpulse(
            segmentIndex,
            t,
            impulseX * effectiveImpulseRatio,
            impulseY * effectiveImpulseRatio,
            impulseZ * effectiveImpulseRatio
        );
    }

    public void applyContactImpulseToLantern(
        double impulseX,
        double impulseY,
        double impulseZ
    ) {
        // t = 1 on the last segment, so the full target applies to the lantern node alone.
        applyContactImpulseToSegment(
            nodeCount - 1,
            1.0,
            impulseX,
            impulseY,
            impulseZ
        );
    }

    /** Applies an impulse to the lantern node; the resulting speed is still capped. */
    public void applyImpulseToLantern(double impulseX, double impulseY, double impulseZ) {
        // Goes through impulseScale and then the speed cap, exactly like a segment impulse at t =
        // 1.
        applyImpulseToSegment(nodeCount - 1, 1.0, impulseX, impulseY, impulseZ);
    }

    /** Velocity at a point along the segment, interpolated between its start and end nodes. */
    public double pointVelocityX(int segmentIndex, double segmentT) {
        // Segment 0 starts at the pivot, whose velocity is taken as zero.
        return interpolateSegmentComponent(segmentIndex, segmentT, velocityX);
    }

    public double pointVelocityY(int segmentIndex, double segmentT) {
        return interpolateSegmentComponent(segmentIndex, segmentT, velocityY);
    }

    public double pointVelocityZ(int segmentIndex, double segmentT) {
        return interpolateSegmentComponent(segmentIndex, segmentT, velocityZ);
    }

    public int chainCount() {
        return chainCount;
    }

    public int nodeCount() {
        return nodeCount;
    }

    /**
     * Equal to nodeCount, because segment 0 runs from the pivot to node 0.
     */
    public int segmentCount() {
        return nodeCount;
    }

    public int lanternNodeIndex() {
        return nodeCount - 1;
    }

    public int lanternSegmentIndex() {
        // Same as lanternNodeIndex, since every segment is indexed by its end node.
        return nodeCount - 1;
    }

    public double nodeX(int nodeIndex) {
        // Accepts any index within the arrays, not just active nodes; unused slots read as zero
        // after reset.
        return checked(x, nodeIndex);
    }

    public double nodeY(int nodeIndex) {
        return checked(y, nodeIndex);
    }

    public double nodeZ(int nodeIndex) {
        return checked(z, nodeIndex);
    }

    public double previousNodeX(int nodeIndex) {
        return checked(previousX, nodeIndex);
    }

    public double previousNodeY(int nodeIndex) {
        return checked(previousY, nodeIndex);
    }

    public double previousNodeZ(int nodeIndex) {
        return checked(previousZ, nodeIndex);
    }

    public double segmentStartX(int segmentIndex) {
        checkSegment(segmentIndex);
        // Segment 0 starts at the pivot at the origin.
        return segmentIndex == 0 ? 0.0 : x[segmentIndex - 1];
    }

    public double segmentStartY(int segmentIndex) {
        checkSegment(segmentIndex);
        return segmentIndex == 0 ? 0.0 : y[segmentIndex - 1];
    }

    public double segmentStartZ(int segmentIndex) {
        checkSegment(segmentIndex);
        return segmentIndex == 0 ? 0.0 : z[segmentIndex - 1];
    }

    public double segmentEndX(int segmentIndex) {
        checkSegment(segmentIndex);
        return x[segmentIndex];
    }

    public double segmentEndY(int segmentIndex) {
        checkSegment(segmentIndex);
        return y[segmentIndex];
    }

    public double segmentEndZ(int segmentIndex) {
        checkSegment(segmentIndex);
        return z[segmentIndex];
    }

    public float chainAngleX() {
        return chainAngleX;
    }

    public float chainAngleZ() {
        return chainAngleZ;
    }

    public float lanternAngleX() {
        return lanternAngleX;
    }

    public float lanternAngleZ() {
        return lanternAngleZ;
    }

    /** Chain angle plus the lantern's angle relative to the chain. */
    public float totalLanternAngleX() {
        // Sum of the stored angles. They were subtracted, wrapped, from the absolute lantern
        // angle, so the result can differ by a full turn.
        return chainAngleX + lanternAngleX;
    }

    /** Chain angle plus the lantern's angle relative to the chain. */
    public float totalLanternAngleZ() {
        return chainAngleZ + lanternAngleZ;
    }

    public float previousChainAngleX() {
        return previousChainAngleX;
    }

    public float previousChainAngleZ() {
        return previousChainAngleZ;
    }

    public float previousLanternAngleX() {
        return previousLanternAngleX;
    }

    public float previousLanternAngleZ() {
        return previousLanternAngleZ;
    }

    public float chainAngularVelocityX() {
        return chainAngularVelocityX;
    }

    public float chainAngularVelocityZ() {
        return chainAngularVelocityZ;
    }

    public float lanternAngularVelocityX() {
        return lanternAngularVelocityX;
    }

    public float lanternAngularVelocityZ() {
        return lanternAngularVelocityZ;
    }

    /** Translational kinetic energy summed over all nodes. */
    public double kineticEnergy() {
        // Each node's mass is the reciprocal of its inverse mass, which is finite for every active
        // node because all masses are clamped positive.
        double energy = 0.0;
        for (int i = 0; i < nodeCount; i++) {
            double mass = 1.0 / inverseMass[i];
            energy += 0.5
                * mass
                * (
                    velocityX[i] * velocityX[i]
                        + velocityY[i] * velocityY[i]
                        + velocityZ[i] * velocityZ[i]
                );
        }
        return energy;
    }

    /**
     * Sum of the actual segment lengths; comparing it with nominalSegmentLength shows the net
     * stretch.
     */
    public double totalSegmentLength() {
        double total = 0.0;
        for (int segment = 0; segment < nodeCount; segment++) {
            double ax = segment == 0 ? 0.0 : x[segment - 1];
            double ay = segment == 0 ? 0.0 : y[segment - 1];
            double az = segment == 0 ? 0.0 : z[segment - 1];
            total += length(x[segment] - ax, y[segment] - ay, z[segment] - az);
        }
        return total;
    }

    public double nominalSegmentLength() {
        return assemblyLength();
    }

    /**
     * Largest absolute gap between a segment's actual length and its nominal segmentLength.
     */
    public double maxConstraintError() {
        double maximum = 0.0;
        for (int segment = 0; segment < nodeCount; segment++) {
            double ax = segment == 0 ? 0.0 : x[segment - 1];
            double ay = segment == 0 ? 0.0 : y[segment - 1];
            double az = segment == 0 ? 0.0 : z[segment - 1];
            double actual = length(x[segment] - ax, y[segment] - ay, z[segment] - az);
            maximum = Math.max(maximum, Math.abs(actual - segmentLength(segment)));
        }
        return maximum;
    }

    /**
     * Checks only active nodes, both positions and velocities; endStep resets on failure.
     */
    public boolean isFinite() {
        for (int i = 0; i < nodeCount; i++) {
            if (!finite3(x[i], y[i], z[i]) || !finite3(velocityX[i], velocityY[i], velocityZ[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gauss-Seidel order per iteration: distances from the pivot outward, then bends, then hinge
     * and swing limits. The limits therefore hold exactly after each pass, while lengths may drift
     * slightly.
     */
    private void solveStructuralConstraints(int iterations) {
        boolean constrainMotion =
            hingeAxisX != 0.0 || hingeAxisZ != 0.0 || maxSwingRadians > 0.0;
        for (int iteration = 0; iteration < iterations; iteration++) {
            for (int segment = 0; segment < nodeCount; segment++) {
                solveDistanceConstraint(segment);
            }
            for (int middle = 0; middle < nodeCount - 1; middle++) {
                solveMaximumBendConstraint(middle);
            }
            if (constrainMotion) {
                applyMotionLimits();
            }
        }
    }

    /**
     * Each node's position vector from the pivot is limited, not each segment's direction.
     */
    private void applyMotionLimits() {
        boolean hinge = hingeAxisX != 0.0 || hingeAxisZ != 0.0;
        for (int i = 0; i < nodeCount; i++) {
            if (hinge) {
                // Removes the component along the hinge axis, keeping the node in the vertical
                // plane through the pivot perpendicular to that axis.
                double along = x[i] * hingeAxisX + z[i] * hingeAxisZ;
                x[i] -= along * hingeAxisX;
                z[i] -= along * hingeAxisZ;
            }
            if (maxSwingRadians <= 0.0) {
                continue;
            }
            double length = length(x[i], y[i], z[i]);
            if (length <= POSITION_EPSILON) {
                continue;
            }
            // Cosine of the angle between the node's direction from the pivot and the step's down
            // direction; inside the cone nothing changes.
            double cosine = (x[i] * stepDownX + y[i] * stepDownY + z[i] * stepDownZ) / length;
            if (cosine >= cosMaxSwing) {
                continue;
            }
            double orthogonalX = x[i] / length - cosine * stepDownX;
            double orthogonalY = y[i] / length - cosine * stepDownY;
            double orthogonalZ = z[i] / length - cosine * stepDownZ;
            double orthogonalLength = length(orthogonalX, orthogonalY, orthogonalZ);
            // A node pointing exactly opposite to down has no sideways direction, so it is placed
            // straight down at the same distance.
            if (orthogonalLength <= POSITION_EPSILON) {
                x[i] = stepDownX * length;
                y[i] = stepDownY * length;
                z[i] = stepDownZ * length;
                continue;
            }
            // Rebuilds the node on the cone boundary along its sideways direction, keeping its
            // distance from the pivot.
            double scale = sinMaxSwing / orthogonalLength;
            x[i] = (stepDownX * cosMaxSwing + orthogonalX * scale) * length;
            y[i] = (stepDownY * cosMaxSwing + orthogonalY * scale) * length;
            z[i] = (stepDownZ * cosMaxSwing + orthogonalZ * scale) * length;
        }
    }

    /**
     * Standard position-based distance projection: the length error is shared between the
     * endpoints in proportion to their inverse masses.
     */
    private void solveDistanceConstraint(int segmentIndex) {
        int a = segmentIndex - 1;
        int b = segmentIndex;
        double ax = a < 0 ? 0.0 : x[a];
        double ay = a < 0 ? 0.0 : y[a];
        double az = a < 0 ? 0.0 : z[a];

        double deltaX = x[b] - ax;
        double deltaY = y[b] - ay;
        double deltaZ = z[b] - az;
        double distance = length(deltaX, deltaY, deltaZ);
        // A collapsed segment gets a fixed straight-down direction and unit distance, so the
        // division below stays finite.
        if (distance <= POSITION_EPSILON) {
            deltaX = 0.0;
            deltaY = -1.0;
            deltaZ = 0.0;
            distance = 1.0;
        }

        double ima = a < 0 ? 0.0 : inverseMass[a];
        double imb = inverseMass[b];
        double wSum = ima + imb;
        if (wSum <= POSITION_EPSILON) {
            return;
        }

        // Example: a link node (inverse mass 5.556) and a lantern (1) stretched by 0.1 move about
        // 0.085 and 0.015 toward each other.
        double violation = distance - segmentLength(segmentIndex);
        double correction = violation / (distance * wSum);
        if (a >= 0) {
            x[a] += deltaX * correction * ima;
            y[a] += deltaY * correction * ima;
            z[a] += deltaZ * correction * ima;
        }
        x[b] -= deltaX * correction * imb;
        y[b] -= deltaY * correction * imb;
        z[b] -= deltaZ * correction * imb;
    }

    /**
     * Keeps the nodes on either side of {@code middle} far enough apart that the bend at
     * {@code middle} stays within {@link #MAX_BEND_RADIANS}.
     */
    private void solveMaximumBendConstraint(int middle) {
        // Only the nodes on either side of middle are moved; the middle node stays put. Index -1
        // is the pivot.
        int a = middle - 1;
        int c = middle + 1;
        double ax = a < 0 ? 0.0 : x[a];
        double ay = a < 0 ? 0.0 : y[a];
        double az = a < 0 ? 0.0 : z[a];
        double incoming = segmentLength(middle);
        double outgoing = segmentLength(middle + 1);
        // Law of cosines with the bend taken as the angle between segment directions. Two unit
        // segments give sqrt(2 + 2·cos 62°), about 1.714; a straight pair spans 2.
        double minimum = Math.sqrt(
            incoming * incoming
                + outgoing * outgoing
                + 2.0 * incoming * outgoing * COS_MAX_BEND
        );
        double deltaX = x[c] - ax;
        double deltaY = y[c] - ay;
        double deltaZ = z[c] - az;
        double distance = length(deltaX, deltaY, deltaZ);
        // One-sided constraint: only too-close pairs are pushed apart, and a coincident pair has
        // no direction to push along.
        if (distance >= minimum || distance <= POSITION_EPSILON) {
            return;
        }

        double ima = a < 0 ? 0.0 : inverseMass[a];
        double imb = inverseMass[c];
        double wSum = ima + imb;
        if (wSum <= POSITION_EPSILON) {
            return;
        }
        double correction = (minimum - distance) / (distance * wSum);
        if (a >= 0) {
            x[a] -= deltaX * correction * ima;
            y[a] -= deltaY * correction * ima;
            z[a] -= deltaZ * correction * ima;
        }
        x[c] += deltaX * correction * imb;
        y[c] += deltaY * correction * imb;
        z[c] += deltaZ * correction * imb;
    }

    /**
     * The averaged contact normal is renormalized; opposing normals that cancel leave no response.
     */
    private void applyContactVelocityResponse(int nodeIndex) {
        if (contactWeight[nodeIndex] <= POSITION_EPSILON) {
            return;
        }
        double nx = contactNormalX[nodeIndex] / contactWeight[nodeIndex];
        double ny = contactNormalY[nodeIndex] / contactWeight[nodeIndex];
        double nz = contactNormalZ[nodeIndex] / contactWeight[nodeIndex];
        double nLength = length(nx, ny, nz);
        if (nLength <= POSITION_EPSILON) {
            return;
        }
        nx /= nLength;
        ny /= nLength;
        nz /= nLength;

        double normalSpeed = velocityX[nodeIndex] * nx
            + velocityY[nodeIndex] * ny
            + velocityZ[nodeIndex] * nz;
        // Only approaching motion is reflected. A normal speed of -0.4 with restitution 0.25
        // receives 0.5 and leaves at +0.1. Restitution is capped at 0.45.
        if (normalSpeed < 0.0) {
            double restitution = clamp(contactRestitution[nodeIndex], 0.0, 0.45);
            double impulse = -(1.0 + restitution) * normalSpeed;
            velocityX[nodeIndex] += nx * impulse;
            velocityY[nodeIndex] += ny * impulse;
            velocityZ[nodeIndex] += nz * impulse;
        }

        // Friction uses the post-bounce velocity and removes up to 75% of the tangential part,
        // even when the node is separating.
        normalSpeed = velocityX[nodeIndex] * nx
            + velocityY[nodeIndex] * ny
            + velocityZ[nodeIndex] * nz;
        double tangentX = velocityX[nodeIndex] - nx * normalSpeed;
        double tangentY = velocityY[nodeIndex] - ny * normalSpeed;
        double tangentZ = velocityZ[nodeIndex] - nz * normalSpeed;
        double friction = clamp(contactFriction[nodeIndex], 0.0, 0.75);
        velocityX[nodeIndex] -= tangentX * friction;
        velocityY[nodeIndex] -= tangentY * friction;
        velocityZ[nodeIndex] -= tangentZ * friction;
    }

    /**
     * Converts the final node positions into the angles and angular velocities reported through
     * the float accessors.
     */
    private void updateAngularPose(double dtTicks) {
        float nextChainX;
        float nextChainZ;
        if (chainCount <= 0) {
            nextChainX = 0.0F;
            nextChainZ = 0.0F;
        } else {
            // The chain angle is the direction from the pivot to the last chain node. With no
            // chain it is zero, and the lantern's parent is the pivot.
            int lastChainNode = chainCount - 1;
            nextChainX = angleX(x[lastChainNode], y[lastChainNode], z[lastChainNode]);
            nextChainZ = angleZ(x[lastChainNode], y[lastChainNode], z[lastChainNode]);
        }
        int lantern = nodeCount - 1;
        double parentX = lantern == 0 ? 0.0 : x[lantern - 1];
        double parentY = lantern == 0 ? 0.0 : y[lantern - 1];
        double parentZ = lantern == 0 ? 0.0 : z[lantern - 1];
        float nextLanternX = angleX(
            x[lantern] - parentX,
            y[lantern] - parentY,
            z[lantern] - parentZ
        );
        float nextLanternZ = angleZ(
            x[lantern] - parentX,
            y[lantern] - parentY,
            z[lantern] - parentZ
        );

        chainAngleX = nextChainX;
        chainAngleZ = nextChainZ;
        // The lantern angles are stored relative to the chain, wrapped into -180..180 degrees.
        lanternAngleX = shortestAngle(nextLanternX - nextChainX);
        lanternAngleZ = shortestAngle(nextLanternZ - nextChainZ);
        // Differences are wrapped first, so crossing ±180 degrees does not produce a huge spike.
        chainAngularVelocityX = shortestAngle(chainAngleX - previousChainAngleX) / (float) dtTicks;
        chainAngularVelocityZ = shortestAngle(chainAngleZ - previousChainAngleZ) / (float) dtTicks;
        lanternAngularVelocityX = shortestAngle(lanternAngleX - previousLanternAngleX) / (float) dtTicks;
        lanternAngularVelocityZ = shortestAngle(lanternAngleZ - previousLanternAngleZ) / (float) dtTicks;
    }

    private void accumulateContact(
        int nodeIndex,
        double nx,
        double ny,
        double nz,
        double weight,
        double restitution,
        double friction
    ) {
        // Every contact counts with at least POSITION_EPSILON, though a lone record of that size
        // still falls below the response threshold.
        double clampedWeight = Math.max(POSITION_EPSILON, weight);
        contactNormalX[nodeIndex] += nx * clampedWeight;
        contactNormalY[nodeIndex] += ny * clampedWeight;
        contactNormalZ[nodeIndex] += nz * clampedWeight;
        contactWeight[nodeIndex] += clampedWeight;
        // The strongest restitution and friction among a node's contacts win; they are not
        // averaged.
        contactRestitution[nodeIndex] = Math.max(contactRestitution[nodeIndex], restitution);
        contactFriction[nodeIndex] = Math.max(contactFriction[nodeIndex], friction);
    }

    private void clearContact(int nodeIndex) {
        contactNormalX[nodeIndex] = 0.0;
        contactNormalY[nodeIndex] = 0.0;
        contactNormalZ[nodeIndex] = 0.0;
        contactWeight[nodeIndex] = 0.0;
        contactRestitution[nodeIndex] = 0.0;
        contactFriction[nodeIndex] = 0.0;
    }

    private void applyPositionCorrection(int nodeIndex, double nx, double ny, double nz, double magnitude) {
        x[nodeIndex] += nx * magnitude;
        y[nodeIndex] += ny * magnitude;
        z[nodeIndex] += nz * magnitude;
    }

    /**
     * Speed is capped relative to the co-rotation and that term is restored afterwards. A relative
     * speed of 6.5 is halved to 3.25.
     */
    private void limitVelocity(int nodeIndex) {
        // Speed is limited relative to the still-air co-rotation of the imposed frame.
        double coRotationX = (stepSpinY * z[nodeIndex] - stepSpinZ * y[nodeIndex])
            * stepStillAir;
        double coRotationY = (stepSpinZ * x[nodeIndex] - stepSpinX * z[nodeIndex])
            * stepStillAir;
        double coRotationZ = (stepSpinX * y[nodeIndex] - stepSpinY * x[nodeIndex])
            * stepStillAir;
        double relativeX = velocityX[nodeIndex] + coRotationX;
        double relativeY = velocityY[nodeIndex] + coRotationY;
        double relativeZ = velocityZ[nodeIndex] + coRotationZ;
        double speedSquared = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
        // Non-finite speed zeroes the node's velocity rather than scaling NaN or infinity.
        if (!Double.isFinite(speedSquared)) {
            velocityX[nodeIndex] = velocityY[nodeIndex] = velocityZ[nodeIndex] = 0.0;
            return;
        }
        if (speedSquared <= MAX_NODE_SPEED * MAX_NODE_SPEED) {
            return;
        }
        double scale = MAX_NODE_SPEED / Math.sqrt(speedSquared);
        velocityX[nodeIndex] = relativeX * scale - coRotationX;
        velocityY[nodeIndex] = relativeY * scale - coRotationY;
        velocityZ[nodeIndex] = relativeZ * scale - coRotationZ;
    }

    private double interpolateSegmentComponent(
        int segmentIndex,
        double segmentT,
        double[] components
    ) {
        checkSegment(segmentIndex);
        double a = segmentIndex == 0 ? 0.0 : components[segmentIndex - 1];
        double b = components[segmentIndex];
        // The parameter is clamped so callers cannot extrapolate beyond the segment's end nodes.
        return a + (b - a) * clamp(segmentT, 0.0, 1.0);
    }

    /**
     * Segment chainCount ends at the lantern; the one before it carries the hanger extension, and
     * all others are one unit long.
     */
    private double segmentLength(int segmentIndex) {
        if (segmentIndex == chainCount) {
            return lanternSuspensionLength;
        }
        return segmentIndex == chainCount - 1
            ? CHAIN_SEGMENT_LENGTH + hangerLength
            : CHAIN_SEGMENT_LENGTH;
    }

    private static float angleX(double vectorX, double vectorY, double vectorZ) {
        // Rotation about X in degrees from the Y-Z components alone. Straight down gives 0, and
        // (0, -1, -1) gives 45.
        return (float) Math.toDegrees(Math.atan2(-vectorZ, -vectorY));
    }

    private static float angleZ(double vectorX, double vectorY, double vectorZ) {
        // Tilt toward X in degrees, from the arcsine of the normalized X component. (0.5, -0.866,
        // 0) gives 30, and a zero vector gives 0.
        double vectorLength = length(vectorX, vectorY, vectorZ);
        if (vectorLength <= POSITION_EPSILON) {
            return 0.0F;
        }
        return (float) Math.toDegrees(Math.asin(clamp(vectorX / vectorLength, -1.0, 1.0)));
    }

    private static float shortestAngle(float degrees) {
        // Java's % keeps the sign, so both sides are folded: 350 becomes -10, and -370 becomes -10
        // via the remainder.
        float wrapped = degrees % 360.0F;
        if (wrapped > 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private static int clampChainCount(int value) {
        return Math.max(0, Math.min(MAX_CHAIN_SEGMENTS, value));
    }

    /**
     * Non-finite components become zero instead of taking the clamp bound.
     */
    private static double finiteClamped(double value, double maximumMagnitude) {
        return Double.isFinite(value) ? clamp(value, -maximumMagnitude, maximumMagnitude) : 0.0;
    }

    private static double checked(double[] components, int nodeIndex) {
        if (nodeIndex < 0 || nodeIndex >= MAX_DYNAMIC_NODES) {
            throw new IndexOutOfBoundsException("node index " + nodeIndex);
        }
        return components[nodeIndex];
    }

    private void checkSegment(int segmentIndex) {
        if (segmentIndex < 0 || segmentIndex >= nodeCount) {
            throw new IndexOutOfBoundsException("segment index " + segmentIndex);
        }
    }

    private void requireOpenStep() {
        if (!stepOpen) {
            throw new IllegalStateException("beginStep must be called before adding contacts or ending a step");
        }
    }

    private static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Returns the lower bound for values below it, and otherwise the smaller of value and
        // maximum.
        return value < minimum ? minimum : Math.min(value, maximum);
    }

    private static boolean finite3(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
