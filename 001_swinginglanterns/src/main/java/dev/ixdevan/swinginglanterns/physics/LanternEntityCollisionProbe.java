/*
 * Computes the recoil impulses that nearby entity boxes give a hanging lantern and its chain, and
 * sweeps projectile capsules against the same shapes. A reset method arms the probe first: `reset`
 * reads a live solver whose nodes are relative to a pivot, while the other resets fill a list of
 * world-space capsules that later queries use instead. Each `consider` call tests one entity box,
 * keeps only that entity's strongest contact as a candidate, and folds it into one entry per
 * segment slot. Callers read results through the indexed getters or the strongest-impulse getters,
 * and use the broad-phase bounds to choose which entities to test. All queries share mutable
 * scratch fields and results, so calls on one instance must run one after another.
 */
package dev.ixdevan.swinginglanterns.physics;

/**
 * Recoil query for one lantern against nearby entity boxes. Each entity reports its strongest hit
 * on the chain or lantern body; hits on the same lantern segment are then summed (opposing ones
 * cancel) and capped, with the contact position averaged by contact weight.
 */
public final class LanternEntityCollisionProbe {
    /**
     * Added to every side of the tracked bounds by the `broad*` getters. Example: a tracked `minX`
     * of 4.0 gives a `broadMinX` of 3.45.
     */
    public static final double BROAD_PHASE_PADDING = 0.55;

    /**
     * Sizes every per-capsule and per-impulse array. It also limits how many transformed capsules
     * can be stored and how many accumulated entries can exist.
     */
    private static final int MAX_IMPULSES = LanternXpbdSolver.MAX_DYNAMIC_NODES;
    /**
     * A per-entity candidate at or below this squared magnitude is never accumulated. A merged
     * entry at or below it is removed.
     */
    private static final double MIN_IMPULSE_SQ = 1.0e-10;
    /**
     * A normal closing speed below this is not a strike. Such a contact is dropped unless it is a
     * horizontal-lean contact.
     */
    private static final double MIN_CLOSING_SPEED = 0.004;
    // Closing speed injected for pressing contacts that are otherwise too slow to register.
    private static final double PRESS_CLOSING_SPEED = 0.05;
    /**
     * Fraction of the normal cap allowed for lean contacts. Example: the chain cap of 0.10 becomes
     * 0.035.
     */
    private static final double PRESS_MAX_IMPULSE_RATIO = 0.35;
    /**
     * Rest layout used only by the static resets: each chain link spans one unit downward, and the
     * lantern centre hangs a suspension length below the last link.
     */
    private static final double REST_CHAIN_SEGMENT_LENGTH = 1.0;
    private static final double REST_LANTERN_SUSPENSION_LENGTH = 0.5;
    /**
     * Capsule radii and half length used for contact tests. The lantern values are defaults that
     * `setLanternBody` can replace.
     */
    private static final double CHAIN_RADIUS = 0.055;
    private static final double LANTERN_RADIUS = 0.215;
    private static final double LANTERN_HALF_LENGTH = 0.255;
    /**
     * Multiplies closing speed times clamped entity volume times force multiplier to give the
     * normal impulse, before capping.
     */
    private static final double CHAIN_IMPULSE_SCALE = 0.24;
    private static final double LANTERN_IMPULSE_SCALE = 0.85;
    /**
     * Tangential impulse is tangential speed times volume times this friction factor, and is then
     * limited to this ratio of the normal impulse.
     */
    private static final double TANGENT_FRICTION = 0.18;
    private static final double MAX_TANGENT_RATIO = 0.32;
    /**
     * Caps applied twice: per contact, where the cap is scaled by a force multiplier above one,
     * and again on each accumulated entry, where it is never scaled.
     */
    private static final double MAX_CHAIN_IMPULSE = 0.10;
    private static final double MAX_LANTERN_IMPULSE = 0.24;

    /**
     * Shared scratch that each `LanternCollisionMath` call overwrites. Its fields must be read
     * before the next test runs.
     */
    private final LanternCollisionMath.Contact contact = new LanternCollisionMath.Contact();
    /**
     * Lantern body shape. Live queries read these fields on every call, while the static resets
     * read them only while building capsules.
     */
    private double restSuspensionLength = REST_LANTERN_SUSPENSION_LENGTH;
    private double lanternHalfLength = LANTERN_HALF_LENGTH;
    private double lanternRadius = LANTERN_RADIUS;
    /**
     * Non-null only after `reset` or `resetSolvedCollidersTransformed` and before the next
     * `resetTransformed`. When `transformedMode` is true, the capsule arrays are the targets
     * instead of the solver.
     */
    private LanternXpbdSolver solver;
    private int chainCount;
    private boolean transformedMode;
    private double pivotX;
    private double pivotY;
    private double pivotZ;
    private double forceMultiplier;
    /**
     * World-space box around the tracked geometry. In live mode it covers the pivot and the solver
     * nodes. In transformed mode it covers each stored capsule grown by its radius.
     */
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;
    /**
     * Parallel arrays holding valid data for indices below `transformedCapsuleCount`. Each capsule
     * stores an owning segment (-1 for the lantern body) and a velocity at each end, interpolated
     * at the contact point.
     */
    private final int[] transformedSegment = new int[MAX_IMPULSES];
    private final double[] transformedStartX = new double[MAX_IMPULSES];
    private final double[] transformedStartY = new double[MAX_IMPULSES];
    private final double[] transformedStartZ = new double[MAX_IMPULSES];
    private final double[] transformedEndX = new double[MAX_IMPULSES];
    private final double[] transformedEndY = new double[MAX_IMPULSES];
    private final double[] transformedEndZ = new double[MAX_IMPULSES];
    private final double[] transformedStartVelocityX = new double[MAX_IMPULSES];
    private final double[] transformedStartVelocityY = new double[MAX_IMPULSES];
    private final double[] transformedStartVelocityZ = new double[MAX_IMPULSES];
    private final double[] transformedEndVelocityX = new double[MAX_IMPULSES];
    private final double[] transformedEndVelocityY = new double[MAX_IMPULSES];
    private final double[] transformedEndVelocityZ = new double[MAX_IMPULSES];
    private final double[] transformedRadius = new double[MAX_IMPULSES];
    private int transformedCapsuleCount;

    /**
     * Maps a slot (0 for the lantern body, segment+1 for a chain segment) to its index in the
     * impulse arrays, or -1 when that slot has no entry.
     */
    private final int[] entryBySlot = new int[MAX_IMPULSES];
    /**
     * Accumulated entries, kept dense in indices 0 to `impulseCount`-1. Removal swaps the last
     * entry into the gap, so the order of entries is not stable.
     */
    private final int[] impulseSegment = new int[MAX_IMPULSES];
    private final double[] impulseSegmentT = new double[MAX_IMPULSES];
    private final double[] impulseX = new double[MAX_IMPULSES];
    private final double[] impulseY = new double[MAX_IMPULSES];
    private final double[] impulseZ = new double[MAX_IMPULSES];
    private final double[] impulseContactWeight = new double[MAX_IMPULSES];
    private final boolean[] impulseFromPlayer = new boolean[MAX_IMPULSES];
    private int impulseCount;
    /**
     * Index of the entry with the largest squared magnitude, or -1 when there are no entries.
     * `recomputeStrongest` rebuilds it after every accumulation.
     */
    private int strongestImpulse = -1;
    private double strongestMagnitudeSq;
    private boolean anyPlayer;
    /**
     * Best contact found so far for the entity being tested. `beginCandidate` clears it, and
     * `candidateSegment` = -2 means no contact was kept.
     */
    private double candidateMagnitudeSq;
    private boolean candidateFromLean;
    /** Whether any accumulated impulse since the last reset came from a pressing (lean) contact. */
    private boolean leanApplied;
    /**
     * Segment of the current candidate: -1 for the lantern body, a chain index, or -2 for none.
     */
    private int candidateSegment;
    private double candidateSegmentT;
    private double candidateImpulseX;
    private double candidateImpulseY;
    private double candidateImpulseZ;

    /** Overrides the lantern body dimensions; non-finite or negative values keep the previous ones. */
    public void setLanternBody(double suspensionLength, double halfLength, double radius) {
        // Zero is accepted for each value. A zero radius turns the body into a bare segment for
        // contact tests.
        if (isUsableLength(suspensionLength)) restSuspensionLength = suspensionLength;
        if (isUsableLength(halfLength)) lanternHalfLength = halfLength;
        if (isUsableLength(radius)) lanternRadius = radius;
    }

    private static boolean isUsableLength(double value) {
        return Double.isFinite(value) && value >= 0.0;
    }

    /** Arms the probe against a live solver whose nodes are relative to the given pivot. */
    public void reset(LanternXpbdSolver solver, int chainCount, double pivotX, double pivotY, double pivotZ, double forceMultiplier) {
        // Unlike the transformed resets, live mode reads solver positions on every query, so it
        // cannot proceed without one.
        if (solver == null) throw new IllegalArgumentException("solver must not be null");
        this.solver = solver;
        this.transformedMode = false;
        this.transformedCapsuleCount = 0;
        // Limited to the solver's own chain count, and a negative request becomes zero. With zero
        // links, only the lantern body is tested.
        this.chainCount = Math.max(0, Math.min(chainCount, solver.chainCount()));
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        // A non-finite or negative multiplier becomes 0. With 0, every normal and tangent impulse
        // is 0, so no candidate beats the starting magnitude of 0 and nothing accumulates.
        this.forceMultiplier = Math.max(0.0, finite(forceMultiplier));
        // The bounds are seeded at the pivot, so the box always contains the pivot. Node
        // coordinates are pivot-relative and are shifted into world space before they widen the
        // box.
        minX = maxX = pivotX;
        minY = maxY = pivotY;
        minZ = maxZ = pivotZ;
        for (int node = 0; node < solver.nodeCount(); node++) {
            double x = pivotX + solver.nodeX(node);
            double y = pivotY + solver.nodeY(node);
            double z = pivotZ + solver.nodeZ(node);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        // Drops impulses from the previous arming, so results never mix two resets.
        clearAccumulatedImpulses();
    }

    /** Arms the probe for capsules supplied through {@link #addTransformedCapsule}. */
    public void resetTransformed(int chainCount, double forceMultiplier) {
        // Clearing the solver makes the live `consider` return at once. `sweepProjectile` goes to
        // the capsule list because `transformedMode` is checked first.
        this.solver = null;
        // Limited by the solver's segment maximum because no solver is present to supply its own
        // count.
        this.chainCount = Math.max(0, Math.min(chainCount, LanternXpbdSolver.MAX_CHAIN_SEGMENTS));
        this.forceMultiplier = Math.max(0.0, finite(forceMultiplier));
        this.transformedMode = true;
        this.transformedCapsuleCount = 0;
        // Infinite seeds let the first capsule set the bounds. If no capsule is ever added,
        // `finiteBound` reads them as 0, giving a padded box from -0.55 to 0.55 around the origin.
        minX = minY = minZ = Double.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
        clearAccumulatedImpulses();
    }

    /** Arms the probe with a straight, resting chain hanging below the pivot. */
    public void resetStaticColliders(int chainCount, double pivotX, double pivotY, double pivotZ, double forceMultiplier) {
        resetTransformed(chainCount, forceMultiplier);
        int links = this.chainCount;
        // The return value of each add is ignored here. A capsule that fails validation is simply
        // missing from the list.
        for (int i = 0; i < links; i++) {
            addTransformedCapsule(i, pivotX, pivotY - i * REST_CHAIN_SEGMENT_LENGTH, pivotZ,
                    pivotX, pivotY - (i + 1) * REST_CHAIN_SEGMENT_LENGTH, pivotZ,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, CHAIN_RADIUS);
        }
        // Example: pivotY 10 with two links gives segments 10→9 and 9→8 and a lantern centre at
        // 10-2-0.5 = 7.5. The body then spans 7.755 to 7.245 with the default half length.
        double lanternY = pivotY - links * REST_CHAIN_SEGMENT_LENGTH - restSuspensionLength;
        // All end velocities are zero, so the relative velocity in later queries is just the
        // negated entity velocity.
        addTransformedCapsule(-1, pivotX, lanternY + lanternHalfLength, pivotZ,
                pivotX, lanternY - lanternHalfLength, pivotZ,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, lanternRadius);
    }

    /**
     * Like {@link #resetStaticColliders}, but passes every capsule end through the transform.
     * Returns whether any capsule was added.
     */
    public boolean resetStaticCollidersTransformed(int chainCount, double pivotX, double pivotY, double pivotZ,
            double forceMultiplier, PointTransform transform) {
        resetTransformed(chainCount, forceMultiplier);
        int links = this.chainCount;
        // The `|=` makes the result true if at least one capsule was accepted. Capsules whose
        // transformed ends are null or invalid are skipped and do not affect it.
        boolean ready = false;
        for (int i = 0; i < links; i++) {
            ready |= addCapsuleVia(transform, i,
                    pivotX, pivotY - i * REST_CHAIN_SEGMENT_LENGTH, pivotZ,
                    pivotX, pivotY - (i + 1) * REST_CHAIN_SEGMENT_LENGTH, pivotZ,
                    CHAIN_RADIUS);
        }
        // Same rest layout as `resetStaticColliders`, computed before the transform is applied.
        double lanternY = pivotY - links * REST_CHAIN_SEGMENT_LENGTH - restSuspensionLength;
        ready |= addCapsuleVia(transform, -1, pivotX, lanternY + lanternHalfLength, pivotZ,
                pivotX, lanternY - lanternHalfLength, pivotZ, lanternRadius);
        return ready;
    }

    /**
     * Copies the solver's current chain segments and lantern body through the transform as static
     * capsules. Returns whether any capsule was added.
     */
    public boolean resetSolvedCollidersTransformed(LanternXpbdSolver solver, int chainCount,
            double pivotX, double pivotY, double pivotZ, double forceMultiplier, PointTransform transform) {
        if (solver == null) throw new IllegalArgumentException("solver must not be null");
        resetTransformed(chainCount, forceMultiplier);
        // Limited again by the solver's count, because `resetTransformed` only bounded the request
        // by the solver-wide maximum.
        int links = Math.min(this.chainCount, solver.chainCount());
        boolean ready = false;
        for (int i = 0; i < links; i++) {
            ready |= addCapsuleVia(transform, i,
                    pivotX + solver.segmentStartX(i), pivotY + solver.segmentStartY(i), pivotZ + solver.segmentStartZ(i),
                    pivotX + solver.segmentEndX(i), pivotY + solver.segmentEndY(i), pivotZ + solver.segmentEndZ(i),
                    CHAIN_RADIUS);
        }

        // The body axis follows the lantern segment's direction. A segment shorter than 1e-8 falls
        // back to straight down, which avoids dividing by a near-zero length.
        int lanternSegment = solver.lanternSegmentIndex();
        double directionX = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double directionY = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double directionZ = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double norm = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        if (norm < 1.0e-8) {
            directionX = 0.0;
            directionY = -1.0;
            directionZ = 0.0;
        } else {
            directionX /= norm;
            directionY /= norm;
            directionZ /= norm;
        }
        // The body capsule is centred on the lantern node and extends one half length each way
        // along the axis.
        int lanternNode = solver.lanternNodeIndex();
        double centerX = pivotX + solver.nodeX(lanternNode);
        double centerY = pivotY + solver.nodeY(lanternNode);
        double centerZ = pivotZ + solver.nodeZ(lanternNode);
        ready |= addCapsuleVia(transform, -1,
                centerX - directionX * lanternHalfLength, centerY - directionY * lanternHalfLength,
                centerZ - directionZ * lanternHalfLength, centerX + directionX * lanternHalfLength,
                centerY + directionY * lanternHalfLength, centerZ + directionZ * lanternHalfLength,
                lanternRadius);
        return ready;
    }

    /**
     * Each end is mapped separately. A null result for either end skips the capsule and returns
     * false, and only indices 0 to 2 of the returned array are read.
     */
    private boolean addCapsuleVia(PointTransform transform, int segment,
            double startX, double startY, double startZ, double endX, double endY, double endZ, double radius) {
        double[] start = transform.apply(startX, startY, startZ);
        double[] end = transform.apply(endX, endY, endZ);
        return start != null && end != null && addTransformedCapsule(segment,
                start[0], start[1], start[2], end[0], end[1], end[2],
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, radius);
    }

    /** Add one world-space target primitive; segment -1 is the lantern body, -2 is not allowed. */
    public boolean addTransformedCapsule(int segment,
            double startX, double startY, double startZ, double endX, double endY, double endZ,
            double velocityStartX, double velocityStartY, double velocityStartZ,
            double velocityEndX, double velocityEndY, double velocityEndZ, double radius) {
        // Rejects adds outside transformed mode, beyond capacity, for segments outside -1 to
        // `chainCount`-1, or with non-finite values or a negative radius. Segment -2 stays free
        // because it is the "no candidate" marker.
        if (!transformedMode || transformedCapsuleCount >= MAX_IMPULSES
                || segment < -1 || segment >= chainCount || !finite3(startX, startY, startZ)
                || !finite3(endX, endY, endZ) || !finite3(velocityStartX, velocityStartY, velocityStartZ)
                || !finite3(velocityEndX, velocityEndY, velocityEndZ)
                || !Double.isFinite(radius) || radius < 0.0) return false;
        // Capsules are only appended. Nothing removes one until the next reset sets the count back
        // to zero.
        int i = transformedCapsuleCount++;
        transformedSegment[i] = segment;
        transformedStartX[i] = startX;
        transformedStartY[i] = startY;
        transformedStartZ[i] = startZ;
        transformedEndX[i] = endX;
        transformedEndY[i] = endY;
        transformedEndZ[i] = endZ;
        transformedStartVelocityX[i] = velocityStartX;
        transformedStartVelocityY[i] = velocityStartY;
        transformedStartVelocityZ[i] = velocityStartZ;
        transformedEndVelocityX[i] = velocityEndX;
        transformedEndVelocityY[i] = velocityEndY;
        transformedEndVelocityZ[i] = velocityEndZ;
        transformedRadius[i] = radius;
        // Bounds grow by the radius on each axis, so the box encloses the whole capsule.
        minX = Math.min(minX, Math.min(startX, endX) - radius);
        minY = Math.min(minY, Math.min(startY, endY) - radius);
        minZ = Math.min(minZ, Math.min(startZ, endZ) - radius);
        maxX = Math.max(maxX, Math.max(startX, endX) + radius);
        maxY = Math.max(maxY, Math.max(startY, endY) + radius);
        maxZ = Math.max(maxZ, Math.max(startZ, endZ) + radius);
        return true;
    }

    /** Non-pressing overload of the transformed-capsule query. */
    @Deprecated
    public void considerTransformedEntity(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double entityVx, double entityVy, double entityVz, double entityVolume, boolean fromPlayer) {
        // Passes `horizontalLean` as false, so slow contacts are never injected through this path.
        considerTransformedEntity(minX, minY, minZ, maxX, maxY, maxZ,
                entityVx, entityVy, entityVz, entityVolume, fromPlayer, false);
    }

    /** Tests an entity box against the transformed capsules and keeps its strongest hit. */
    public void considerTransformedEntity(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double entityVx, double entityVy, double entityVz, double entityVolume, boolean fromPlayer, boolean horizontalLean) {
        // Only the velocity is checked for finiteness here; the box coordinates go straight to the
        // contact test.
        if (!transformedMode || !finite3(entityVx, entityVy, entityVz)) return;
        beginCandidate();
        // Non-finite volumes clamp to 0.6, including positive infinity. Example: a volume of 5
        // becomes 2.6.
        double scale = clamp(entityVolume, 0.6, 2.6);
        for (int i = 0; i < transformedCapsuleCount; i++) {
            if (LanternCollisionMath.capsuleAabb(transformedStartX[i], transformedStartY[i], transformedStartZ[i],
                    transformedEndX[i], transformedEndY[i], transformedEndZ[i], transformedRadius[i],
                    minX, minY, minZ, maxX, maxY, maxZ, contact)) {
                // `firstT` is the contact parameter along the capsule. It picks the capsule's
                // interpolated velocity at that point, and the entity velocity is subtracted to
                // form the relative velocity.
                double t = contact.firstT;
                int segment = transformedSegment[i];
                double vx = lerp(transformedStartVelocityX[i], transformedEndVelocityX[i], t);
                double vy = lerp(transformedStartVelocityY[i], transformedEndVelocityY[i], t);
                double vz = lerp(transformedStartVelocityZ[i], transformedEndVelocityZ[i], t);
                // Contacts on the lantern body use the lantern scale and cap, while chain contacts
                // use the chain ones.
                considerRelativeContact(segment, t, contact.normalX, contact.normalY, contact.normalZ,
                        vx - entityVx, vy - entityVy, vz - entityVz, scale,
                        segment < 0 ? LANTERN_IMPULSE_SCALE : CHAIN_IMPULSE_SCALE,
                        segment < 0 ? MAX_LANTERN_IMPULSE : MAX_CHAIN_IMPULSE, horizontalLean);
            }
        }
        // Only the single strongest contact per entity is accumulated. An entity touching three
        // links therefore adds one impulse, not three.
        if (candidateSegment != -2 && candidateMagnitudeSq > MIN_IMPULSE_SQ) accumulateCandidate(fromPlayer);
    }

    /** Non-pressing overload of the solver query. */
    public void consider(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double entityVx, double entityVy, double entityVz, double entityVolume, boolean fromPlayer) {
        consider(minX, minY, minZ, maxX, maxY, maxZ, entityVx, entityVy, entityVz,
                entityVolume, fromPlayer, false);
    }

    /** Tests an entity box against the solver's chain and lantern body and keeps its strongest hit. */
    public void consider(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double entityVx, double entityVy, double entityVz, double entityVolume, boolean fromPlayer,
            boolean horizontalLean) {
        // Live mode needs a solver; the entity box goes to the contact tests without a finiteness
        // check.
        if (solver == null || !finite3(entityVx, entityVy, entityVz)) return;
        beginCandidate();
        double scale = clamp(entityVolume, 0.6, 2.6);

        // Chain segments are tested before the body. Because candidates replace each other only
        // when strictly stronger, a chain hit keeps a tie against the body.
        for (int i = 0; i < chainCount; i++) {
            if (LanternCollisionMath.capsuleAabb(
                    pivotX + solver.segmentStartX(i), pivotY + solver.segmentStartY(i), pivotZ + solver.segmentStartZ(i),
                    pivotX + solver.segmentEndX(i), pivotY + solver.segmentEndY(i), pivotZ + solver.segmentEndZ(i),
                    CHAIN_RADIUS, minX, minY, minZ, maxX, maxY, maxZ, contact)) {
                considerContact(i, contact.firstT, contact.normalX, contact.normalY, contact.normalZ,
                        entityVx, entityVy, entityVz, scale, CHAIN_IMPULSE_SCALE, MAX_CHAIN_IMPULSE, fromPlayer,
                        horizontalLean);
            }
        }

        int lanternSegment = solver.lanternSegmentIndex();
        int lanternNode = solver.lanternNodeIndex();
        double lx = pivotX + solver.nodeX(lanternNode);
        double ly = pivotY + solver.nodeY(lanternNode);
        double lz = pivotZ + solver.nodeZ(lanternNode);
        // Same axis construction as `resetSolvedCollidersTransformed`, with the same straight-down
        // fallback.
        double ux = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double uy = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double uz = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double length = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (length < 1.0e-8) { ux = 0.0; uy = -1.0; uz = 0.0; }
        else { ux /= length; uy /= length; uz /= length; }
        if (LanternCollisionMath.capsuleAabb(
                lx - ux * lanternHalfLength, ly - uy * lanternHalfLength, lz - uz * lanternHalfLength,
                lx + ux * lanternHalfLength, ly + uy * lanternHalfLength, lz + uz * lanternHalfLength,
                lanternRadius, minX, minY, minZ, maxX, maxY, maxZ, contact)) {
            // Body hits are recorded at t = 1.0 wherever on the body they land. This matches the
            // end of the lantern segment, where `considerContact` samples the body's velocity.
            considerContact(-1, 1.0, contact.normalX, contact.normalY, contact.normalZ,
                    entityVx, entityVy, entityVz, scale, LANTERN_IMPULSE_SCALE, MAX_LANTERN_IMPULSE, fromPlayer,
                    horizontalLean);
        }
        if (candidateSegment != -2 && candidateMagnitudeSq > MIN_IMPULSE_SQ) accumulateCandidate(fromPlayer);
    }

    private void considerContact(int segment, double contactT, double nX, double nY, double nZ,
            double entityVx, double entityVy, double entityVz, double scale,
            double impulseScale, double maxImpulseCap, boolean fromPlayer, boolean horizontalLean) {
        // Body hits take their velocity from the end of the lantern segment. Chain hits take it at
        // the contact parameter on their own segment.
        int pointSegment = segment < 0 ? solver.lanternSegmentIndex() : segment;
        double pointT = segment < 0 ? 1.0 : contactT;
        double rvx = solver.pointVelocityX(pointSegment, pointT) - entityVx;
        double rvy = solver.pointVelocityY(pointSegment, pointT) - entityVy;
        double rvz = solver.pointVelocityZ(pointSegment, pointT) - entityVz;
        considerRelativeContact(segment, contactT, nX, nY, nZ, rvx, rvy, rvz, scale,
                impulseScale, maxImpulseCap, horizontalLean);
    }

    private void considerRelativeContact(int segment, double contactT, double nX, double nY, double nZ,
            double rvx, double rvy, double rvz, double scale, double impulseScale, double maxImpulseCap) {
        considerRelativeContact(segment, contactT, nX, nY, nZ, rvx, rvy, rvz, scale,
                impulseScale, maxImpulseCap, false);
    }

    private void considerRelativeContact(int segment, double contactT, double nX, double nY, double nZ,
            double rvx, double rvy, double rvz, double scale, double impulseScale, double maxImpulseCap,
            boolean horizontalLean) {
        // `approach` is the relative velocity along the contact normal, and `closing` is its
        // negation floored at zero. Example: relative velocity (-0.2,0,0) against normal (1,0,0)
        // gives `approach` -0.2 and `closing` 0.2.
        double approach = rvx * nX + rvy * nY + rvz * nZ;
        double closing = Math.max(0.0, -approach);
        boolean singleFrameLean = false;
        if (closing < MIN_CLOSING_SPEED) {
            // Too slow to count as a strike; only pressing contacts continue, with an injected
            // closing speed reduced by any speed at which the pair already separates.
            if (!horizontalLean) return;
            // Example: a lean contact already receding at 0.01 gets a `closing` of 0.05-0.01 =
            // 0.04. A contact receding at 0.05 or faster yields nothing.
            double receding = Math.max(0.0, approach);
            closing = PRESS_CLOSING_SPEED - receding;
            if (closing <= 0.0) return;
            singleFrameLean = true;
        }
        // Lean contacts get a reduced ceiling; the ceiling grows with force multipliers above one.
        double cap = (singleFrameLean ? maxImpulseCap * PRESS_MAX_IMPULSE_RATIO : maxImpulseCap) * Math.max(1.0, forceMultiplier);
        // Example for a chain hit with `closing` 0.2, volume 1 and multiplier 1: 0.2×1×0.24×1 =
        // 0.048, which is under the 0.10 cap. The lean example above gives min(0.035, 0.04×0.24) =
        // 0.0096.
        double normal = Math.min(cap, closing * scale * impulseScale * forceMultiplier);
        // Subtracting the normal part of the relative velocity leaves the tangential part that
        // drives friction.
        double tx = rvx - approach * nX;
        double ty = rvy - approach * nY;
        double tz = rvz - approach * nZ;
        double tLen = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // Example: `normal` 0.048 limits the tangent to 0.048×0.32 = 0.01536. Tangential speed 0.5
        // at volume 1 asks for 0.09, so 0.01536 is used.
        double tangent = Math.min(normal * MAX_TANGENT_RATIO, tLen * scale * TANGENT_FRICTION * forceMultiplier);
        double candidateX = nX * normal;
        double candidateY = nY * normal;
        double candidateZ = nZ * normal;
        // The tangent impulse points against the tangential relative velocity. With no measurable
        // sliding, the candidate is purely normal.
        if (tLen > 1.0e-8) {
            candidateX -= tx / tLen * tangent;
            candidateY -= ty / tLen * tangent;
            candidateZ -= tz / tLen * tangent;
        }
        double magSq = candidateX * candidateX + candidateY * candidateY + candidateZ * candidateZ;
        // A strictly greater test means ties keep the contact found earlier, so the testing order
        // decides which one survives.
        if (magSq <= candidateMagnitudeSq) return;
        candidateMagnitudeSq = magSq;
        candidateSegment = segment;
        // Stored t is forced into [0,1] so the weighted averages in `accumulateCandidate` stay on
        // the segment.
        candidateSegmentT = clamp(contactT, 0.0, 1.0);
        candidateImpulseX = candidateX;
        candidateImpulseY = candidateY;
        candidateImpulseZ = candidateZ;
        candidateFromLean = singleFrameLean;
    }

    private void beginCandidate() {
        // -2 marks "no contact yet", and the zero magnitude lets any positive contact win.
        candidateSegment = -2;
        candidateSegmentT = 1.0;
        candidateImpulseX = candidateImpulseY = candidateImpulseZ = 0.0;
        candidateMagnitudeSq = 0.0;
        candidateFromLean = false;
    }

    private void clearAccumulatedImpulses() {
        // Clears the whole slot map, not only the used entries, since stale slots could otherwise
        // point at reused indices.
        for (int i = 0; i < MAX_IMPULSES; i++) entryBySlot[i] = -1;
        impulseCount = 0;
        strongestImpulse = -1;
        strongestMagnitudeSq = 0.0;
        anyPlayer = false;
        leanApplied = false;
    }

    private void accumulateCandidate(boolean fromPlayer) {
        // `leanApplied` stays set until the next reset, even if the lean entry is later cancelled
        // and removed.
        if (candidateFromLean) leanApplied = true;
        // Example: chain segment 3 uses slot 4 and the lantern body uses slot 0, so each segment
        // has at most one entry.
        int slot = candidateSegment < 0 ? 0 : candidateSegment + 1;
        int existing = entryBySlot[slot];
        // The contact weight is the candidate's magnitude, so stronger hits pull the averaged
        // position harder.
        double contactWeight = Math.sqrt(candidateMagnitudeSq);
        if (existing < 0) {
            existing = impulseCount++;
            entryBySlot[slot] = existing;
            impulseSegment[existing] = candidateSegment;
            impulseSegmentT[existing] = candidateSegmentT;
            impulseX[existing] = candidateImpulseX;
            impulseY[existing] = candidateImpulseY;
            impulseZ[existing] = candidateImpulseZ;
            impulseContactWeight[existing] = contactWeight;
            impulseFromPlayer[existing] = fromPlayer;
        } else {
            // Impulses on the same segment add up, so opposing ones cancel; the contact position
            // is averaged by contact weight.
            double total = impulseContactWeight[existing] + contactWeight;
            if (total > 1.0e-12) {
                // Example: an entry at t 0.2 with weight 0.06 merged with a hit at t 0.8 with
                // weight 0.02 gives (0.012+0.016)/0.08 = 0.35.
                impulseSegmentT[existing] = (impulseSegmentT[existing] * impulseContactWeight[existing]
                        + candidateSegmentT * contactWeight) / total;
            }
            // The weight keeps growing even when the impulse vectors cancel, so later averages
            // still count the earlier hits.
            impulseContactWeight[existing] = total;
            impulseX[existing] += candidateImpulseX;
            impulseY[existing] += candidateImpulseY;
            impulseZ[existing] += candidateImpulseZ;
            impulseFromPlayer[existing] |= fromPlayer;
        }
        // The entry cap ignores the force multiplier. Example: chain hits of 0.08 and 0.06 in the
        // same direction sum to 0.14 and are scaled back to 0.10 while keeping their direction.
        double maxImpulse = candidateSegment < 0 ? MAX_LANTERN_IMPULSE : MAX_CHAIN_IMPULSE;
        double magSq = magnitudeSq(existing);
        if (magSq > maxImpulse * maxImpulse) {
            double scale = maxImpulse / Math.sqrt(magSq);
            impulseX[existing] *= scale;
            impulseY[existing] *= scale;
            impulseZ[existing] *= scale;
            magSq = maxImpulse * maxImpulse;
        }
        // Only a merged entry can land here. A fresh entry is above the threshold and the cap
        // never takes it below it. Example: hits of +0.05 and -0.05 cancel, and the entry and its
        // slot are freed.
        if (magSq <= MIN_IMPULSE_SQ) removeImpulse(existing);
        recomputeStrongest();
    }

    /**
     * Removal moves the last entry into the freed index and repoints that entry's slot, which
     * keeps the arrays dense with no gaps.
     */
    private void removeImpulse(int empty) {
        int slot = impulseSegment[empty] < 0 ? 0 : impulseSegment[empty] + 1;
        int last = --impulseCount;
        // The removed entry's slot is cleared before the move, so a slot can never point at the
        // index that was just vacated.
        entryBySlot[slot] = -1;
        if (empty != last) {
            impulseSegment[empty] = impulseSegment[last];
            impulseSegmentT[empty] = impulseSegmentT[last];
            impulseX[empty] = impulseX[last];
            impulseY[empty] = impulseY[last];
            impulseZ[empty] = impulseZ[last];
            impulseContactWeight[empty] = impulseContactWeight[last];
            impulseFromPlayer[empty] = impulseFromPlayer[last];
            int movedSlot = impulseSegment[empty] < 0 ? 0 : impulseSegment[empty] + 1;
            entryBySlot[movedSlot] = empty;
        }
    }

    private void recomputeStrongest() {
        // Rebuilt from scratch so that a removed entry can no longer be the strongest or count as
        // coming from a player.
        strongestImpulse = -1;
        strongestMagnitudeSq = 0.0;
        anyPlayer = false;
        for (int i = 0; i < impulseCount; i++) {
            anyPlayer |= impulseFromPlayer[i];
            double magSq = magnitudeSq(i);
            // Strict comparison keeps the lowest index among equal magnitudes.
            if (magSq > strongestMagnitudeSq) {
                strongestMagnitudeSq = magSq;
                strongestImpulse = i;
            }
        }
    }

    private double magnitudeSq(int i) {
        return impulseX[i] * impulseX[i] + impulseY[i] * impulseY[i] + impulseZ[i] * impulseZ[i];
    }

    /**
     * Non-finite bounds read as 0 before padding, which covers the infinite seeds in a transformed
     * arming that has no capsules.
     */
    public double broadMinX() { return finiteBound(minX) - BROAD_PHASE_PADDING; }
    public double broadMinY() { return finiteBound(minY) - BROAD_PHASE_PADDING; }
    public double broadMinZ() { return finiteBound(minZ) - BROAD_PHASE_PADDING; }
    public double broadMaxX() { return finiteBound(maxX) + BROAD_PHASE_PADDING; }
    public double broadMaxY() { return finiteBound(maxY) + BROAD_PHASE_PADDING; }
    public double broadMaxZ() { return finiteBound(maxZ) + BROAD_PHASE_PADDING; }
    public boolean hasImpulse() { return impulseCount > 0; }
    /**
     * Reports whether any accumulated impulse since the last reset came from a pressing (lean)
     * contact.
     */
    public boolean leanApplied() { return leanApplied; }

    /**
     * Result of the last sweep: the hit segment (-1 for the lantern body, -2 for none) plus the
     * contact parameter and point.
     */
    private int sweptSegment = -2;
    private double sweptT;
    private double sweptPointX;
    private double sweptPointY;
    private double sweptPointZ;

    /**
     * Sweeps a projectile capsule against the lantern. The earliest capsule wins; on exact ties the
     * lantern body takes precedence. The result is kept until the next sweep.
     */
    public boolean sweepProjectile(double startX, double startY, double startZ, double endX, double endY, double endZ, double radius) {
        // Only the segment is cleared at the start. After a miss, the parameter and point still
        // hold values from an earlier hit.
        sweptSegment = -2;
        if (transformedMode) return sweepTransformedCapsules(startX, startY, startZ, endX, endY, endZ, radius);
        if (solver == null || !finite3(startX, startY, startZ) || !finite3(endX, endY, endZ)
                || !Double.isFinite(radius) || radius < 0.0) return false;
        // `best` is the earliest time along the projectile. Chain hits must be strictly earlier,
        // so the lowest segment index wins ties among links.
        double best = Double.MAX_VALUE;
        for (int i = 0; i < chainCount; i++) {
            if (LanternCollisionMath.capsuleCapsule(startX, startY, startZ, endX, endY, endZ, radius,
                    pivotX + solver.segmentStartX(i), pivotY + solver.segmentStartY(i), pivotZ + solver.segmentStartZ(i),
                    pivotX + solver.segmentEndX(i), pivotY + solver.segmentEndY(i), pivotZ + solver.segmentEndZ(i), CHAIN_RADIUS, contact)
                    && contact.firstT < best) {
                best = contact.firstT;
                sweptSegment = i;
                // `secondT` is the parameter along the chain segment, giving where on the link the
                // projectile hit.
                sweptT = contact.secondT;
                sweptPointX = contact.pointX;
                sweptPointY = contact.pointY;
                sweptPointZ = contact.pointZ;
            }
        }
        int lanternSegment = solver.lanternSegmentIndex();
        int lanternNode = solver.lanternNodeIndex();
        double lx = pivotX + solver.nodeX(lanternNode);
        double ly = pivotY + solver.nodeY(lanternNode);
        double lz = pivotZ + solver.nodeZ(lanternNode);
        double ux = solver.segmentEndX(lanternSegment) - solver.segmentStartX(lanternSegment);
        double uy = solver.segmentEndY(lanternSegment) - solver.segmentStartY(lanternSegment);
        double uz = solver.segmentEndZ(lanternSegment) - solver.segmentStartZ(lanternSegment);
        double length = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (length < 1.0e-8) { ux = 0.0; uy = -1.0; uz = 0.0; }
        else { ux /= length; uy /= length; uz /= length; }
        if (LanternCollisionMath.capsuleCapsule(startX, startY, startZ, endX, endY, endZ, radius,
                lx - ux * lanternHalfLength, ly - uy * lanternHalfLength, lz - uz * lanternHalfLength,
                lx + ux * lanternHalfLength, ly + uy * lanternHalfLength, lz + uz * lanternHalfLength, lanternRadius, contact)
                && contact.firstT <= best) {
            sweptSegment = -1;
            // Body hits report t = 1.0, matching how body contacts are recorded by `consider`.
            sweptT = 1.0;
            sweptPointX = contact.pointX;
            sweptPointY = contact.pointY;
            sweptPointZ = contact.pointZ;
        }
        return sweptSegment != -2;
    }

    private boolean sweepTransformedCapsules(double startX, double startY, double startZ, double endX, double endY, double endZ, double radius) {
        // The bounds check is repeated here because transformed mode bypasses the live-mode check.
        if (!finite3(startX, startY, startZ) || !finite3(endX, endY, endZ) || !Double.isFinite(radius) || radius < 0) return false;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < transformedCapsuleCount; i++) {
            if (LanternCollisionMath.capsuleCapsule(startX, startY, startZ, endX, endY, endZ, radius,
                    transformedStartX[i], transformedStartY[i], transformedStartZ[i], transformedEndX[i], transformedEndY[i], transformedEndZ[i], transformedRadius[i], contact)) {
                boolean rigid = transformedSegment[i] < 0;
                // `&&` binds tighter than `||`, so a capsule is taken if it is strictly earlier,
                // or if it belongs to the body and is equally early. Among several body capsules
                // at one time, the last one added wins.
                if (contact.firstT < best || rigid && contact.firstT <= best) {
                    best = contact.firstT;
                    sweptSegment = transformedSegment[i];
                    // Chain capsules report their own parameter, while the body reports 1.0 as in
                    // live mode.
                    sweptT = rigid ? 1.0 : contact.secondT;
                    sweptPointX = contact.pointX;
                    sweptPointY = contact.pointY;
                    sweptPointZ = contact.pointZ;
                }
            }
        }
        return sweptSegment != -2;
    }

    /**
     * These hold meaningful values only after a sweep that returned true.
     */
    public int sweptSegmentIndex() { return sweptSegment; }
    public double sweptSegmentT() { return sweptT; }
    public double sweptPointX() { return sweptPointX; }
    public double sweptPointY() { return sweptPointY; }
    public double sweptPointZ() { return sweptPointZ; }

    public int impulseCount() { return impulseCount; }
    /**
     * Indexed access goes through `checkedImpulse`, which throws `IndexOutOfBoundsException`
     * outside 0 to `impulseCount`-1. Indices can shift after any accumulation, because removal
     * moves entries.
     */
    public int segmentIndex(int i) { return impulseSegment[checkedImpulse(i)]; }
    public double segmentT(int i) { return impulseSegmentT[checkedImpulse(i)]; }
    public double impulseX(int i) { return impulseX[checkedImpulse(i)]; }
    public double impulseY(int i) { return impulseY[checkedImpulse(i)]; }
    public double impulseZ(int i) { return impulseZ[checkedImpulse(i)]; }
    public boolean fromPlayer(int i) { return impulseFromPlayer[checkedImpulse(i)]; }
    public double magnitude(int i) { return Math.sqrt(magnitudeSq(checkedImpulse(i))); }

    /**
     * With no entries these return neutral values (-2, 1.0, zeros), and there is no exception.
     */
    public int segmentIndex() { return strongestImpulse < 0 ? -2 : impulseSegment[strongestImpulse]; }
    public double segmentT() { return strongestImpulse < 0 ? 1.0 : impulseSegmentT[strongestImpulse]; }
    public double impulseX() { return strongestImpulse < 0 ? 0.0 : impulseX[strongestImpulse]; }
    public double impulseY() { return strongestImpulse < 0 ? 0.0 : impulseY[strongestImpulse]; }
    public double impulseZ() { return strongestImpulse < 0 ? 0.0 : impulseZ[strongestImpulse]; }
    /**
     * True if any entry came from a player, not just the strongest entry.
     */
    public boolean fromPlayer() { return anyPlayer; }
    public double magnitude() { return Math.sqrt(strongestMagnitudeSq); }
    private int checkedImpulse(int i) {
        if (i < 0 || i >= impulseCount) throw new IndexOutOfBoundsException("impulse " + i + " of " + impulseCount);
        return i;
    }

    private static double finite(double value) { return Double.isFinite(value) ? value : 0.0; }
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    private static double finiteBound(double value) { return Double.isFinite(value) ? value : 0.0; }
    private static boolean finite3(double x, double y, double z) { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }
    private static double clamp(double value, double min, double max) {
        // Both NaN and positive infinity map to `min`, not `max`. Example: `clamp(+∞, 0.6, 2.6)`
        // returns 0.6.
        if (!Double.isFinite(value)) return min;
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Maps a world point for the transformed resets. It must return x, y and z at indices 0 to 2,
     * or null to skip the capsule that uses that point.
     */
    public interface PointTransform {
        double[] apply(double x, double y, double z);
    }
}
