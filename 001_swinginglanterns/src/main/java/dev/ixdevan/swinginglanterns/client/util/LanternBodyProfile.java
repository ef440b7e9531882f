package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.api.SwingBody;

/**
 * The geometry of one lantern body: where it hangs, how far it swings, and the
 * capsule used for its contacts. Offsets are in block units, relative to the
 * origin of the block the lantern hangs from; the caller adds that position.
 * The vanilla chain hung lantern is the {@link #HANGING} default; custom
 * lantern blocks describe their profile through
 * {@link dev.ixdevan.swinginglanterns.api.SwingBody}.
 */
public record LanternBodyProfile(
        /* Suspension pivot relative to the block origin, blocks. */
        double pivotOffsetX,
        double pivotOffsetY,
        double pivotOffsetZ,
        /* Distance from the pivot down to the capsule centre. */
        double suspensionLength,
        /* The contact capsule: half of its straight length and its radius. */
        double capsuleHalfLength,
        double capsuleRadius,
        boolean alwaysSolid,
        /* True when the server swings this body. */
        boolean serverAuthoredSwings,
        /* Hinge axis; (0, 0) leaves the body free to swing in any direction. */
        double hingeX,
        double hingeZ,
        /* Deflection cap from vertical, radians. */
        double maxAngleRadians,
        /* Multipliers on wind response and twist. */
        double windResponse,
        double twist,
        /* Strength of server-authored swings, never negative. */
        double serverSwingScale,
        boolean alwaysPassable,
        /* Multiplier on push impulses. */
        double impulseScale,
        /* Whether contacts with neighbouring bodies are resolved. */
        boolean neighbourContacts,
        /* Part of the pivot height taken by a hanger above the body's own
         * pivot, see ownPivotOffsetY(). */
        double hangerLength,
        double mass,
        /* Scales the speed of the swing. */
        double timeScale) {
    /** A chain hung lantern with the vanilla capsule. */
    public static final LanternBodyProfile HANGING = new LanternBodyProfile(
            0.5, 1.0, 0.5,
            0.500, 0.255,
            0.215,
            false, false);

    /** Clearance added around a measured shape's horizontal reach. */
    private static final double CONTACT_MARGIN = 0.027499999999999997;

    /* Measurements of the standing wall lantern model. */
    private static final double WALL_HOOK_GAP = 1.0 / 16.0;
    private static final double WALL_PIVOT_HEIGHT = 0.75;
    private static final double WALL_CAPSULE_RADIUS = 0.215;
    /* Bounds for a suspension measured from a model's shape. */
    private static final double MIN_MEASURED_SUSPENSION = 0.1;
    private static final double MAX_MEASURED_SUSPENSION = 24.0 / 16.0;

    /** A body with the default hinge, tuning, mass and speed. */
    public LanternBodyProfile(double pivotOffsetX, double pivotOffsetY, double pivotOffsetZ, double suspensionLength,
            double capsuleHalfLength, double capsuleRadius, boolean alwaysSolid, boolean serverAuthoredSwings) {
        // Defaults: free hinge (0, 0), angle cap 0, unit wind, twist, server swing, impulse, mass
        // and time scales, not passable, neighbour contacts on and no hanger.
        this(pivotOffsetX, pivotOffsetY, pivotOffsetZ, suspensionLength, capsuleHalfLength, capsuleRadius, alwaysSolid,
                serverAuthoredSwings, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0, false, 1.0, true, 0.0, 1.0, 1.0);
    }

    /**
     * A profile taken from a custom block's SwingBody declaration: a passable
     * body is walked through, and a positive server swing impulse marks the
     * swings as server-authored.
     */
    public static LanternBodyProfile fromSwingBody(SwingBody body) {
        // Derived once so that exactly one of alwaysSolid and alwaysPassable is set.
        boolean passable = body.solidity() == SwingBody.Solidity.PASSABLE;
        return new LanternBodyProfile(
                body.pivotX(), body.pivotY(), body.pivotZ(),
                body.suspension(), body.capsuleHalfLength(),
                body.capsuleRadius(), !passable,
                body.serverSwingImpulse() > 0.0D,
                body.hingeX(), body.hingeZ(), Math.toRadians(body.maxAngleDegrees()),
                body.windResponse(), body.twist(), Math.max(0.0D, body.serverSwingImpulse()), passable,
                body.pushScale(), false,
                0.0D, body.mass(), body.swingSpeed());
    }

    /**
     * A SwingBody declaration hung from the chain hung pivot: the pivot sits
     * at the block's top centre, the declared pivot height becomes the hanger
     * length, and the hinge and angle cap are dropped.
     */
    public static LanternBodyProfile chainHungFrom(SwingBody body) {
        boolean passable = body.solidity() == SwingBody.Solidity.PASSABLE;
        // The hanger is the part of the 1.0 pivot height above the declared pivot, clamped to [0,
        // 1]. Example: pivotY 0.75 gives a hanger of 0.25, so ownPivotOffsetY() returns 0.75
        // again. A pivotY above 1 gives 0, and one below 0 gives 1.
        double hanger = Math.max(0.0, Math.min(1.0, 1.0 - body.pivotY()));
        return new LanternBodyProfile(
                0.5, 1.0, 0.5, body.suspension(), body.capsuleHalfLength(),
                body.capsuleRadius(), !passable,
                body.serverSwingImpulse() > 0.0,
                0.0, 0.0, 0.0, body.windResponse(), body.twist(), Math.max(0.0, body.serverSwingImpulse()), passable,
                body.pushScale(), false,
                hanger, body.mass(), body.swingSpeed());
    }

    /** The pivot height without the hanger above it. */
    public double ownPivotOffsetY() {
        return pivotOffsetY - hangerLength;
    }

    /**
     * Applies the player's wind and push scales; a non-finite scale counts as
     * 1 and a negative one as 0.
     */
    public LanternBodyProfile withPlayerScales(double windScale, double pushScale) {
        // NaN and infinities count as 1, and negatives as 0. The scales multiply the current wind
        // response and impulse scale, so applying them twice compounds.
        double wind = !Double.isFinite(windScale) ? 1.0 : Math.max(0.0, windScale);
        double push = !Double.isFinite(pushScale) ? 1.0 : Math.max(0.0, pushScale);
        return new LanternBodyProfile(
                pivotOffsetX, pivotOffsetY, pivotOffsetZ,
                suspensionLength, capsuleHalfLength,
                capsuleRadius, alwaysSolid,
                serverAuthoredSwings,
                hingeX, hingeZ, maxAngleRadians,
                windResponse * wind, twist, serverSwingScale, alwaysPassable,
                impulseScale * push, neighbourContacts,
                hangerLength, mass, timeScale);
    }

    /** True when the profile carries a hinge axis. */
    public boolean hinged() {
        // Exact comparison: any non-zero component, however small, makes the body hinged.
        return hingeX != 0.0D || hingeZ != 0.0D;
    }

    /* World pivot coordinates for a body hung from the given block, with
     * chainCount blocks of chain above it. */
    public double pivotX(int blockX) {
        return blockX + pivotOffsetX;
    }

    public double pivotY(int blockY, int chainCount) {
        // Each chain block above the lantern raises the pivot by one block.
        return blockY + chainCount + pivotOffsetY;
    }

    public double pivotZ(int blockZ) {
        return blockZ + pivotOffsetZ;
    }

    /**
     * A standing wall lantern: the pivot sits on the hook, moved away from the
     * wall by the extension, and the capsule follows the model's height.
     */
    public static LanternBodyProfile wallMounted(
            int stepX, int stepZ, int extensionPixels, double minY, double maxY) {
        // Pixels to blocks. The pivot moves against the step: an extension of 2 gives 0.125, so
        // stepX = 1 puts the pivot at x 0.375.
        double extension = extensionPixels / 16.0;
        double height = maxY - minY;
        double drop = WALL_HOOK_GAP + height;
        // Suspension runs from the pivot down to the model's centre, then is clamped. Example:
        // minY 0, maxY 0.5 gives a drop of 0.5625, a centre of 0.25 and a suspension of 0.3125.
        double suspension = clampMeasuredSuspension(drop - (minY + maxY) / 2.0);
        return new LanternBodyProfile(
                0.5 - stepX * extension, WALL_PIVOT_HEIGHT, 0.5 - stepZ * extension,
                suspension, Math.max(0.0, height / 2.0 - WALL_CAPSULE_RADIUS),
                WALL_CAPSULE_RADIUS, true, true);
    }

    /**
     * A lantern hung from a hook at the given pivot: the suspension runs from
     * the hook down to the centre of the model's height. A body that is not
     * solid is walked through.
     */
    public static LanternBodyProfile wallHookHung(
            double pivotOffsetX,
            double hookHeight,
            double pivotOffsetZ,
            double minY,
            double maxY,
            boolean solid) {
        double modelHeight = maxY - minY;
        double modelCentreY = (minY + maxY) / 2;
        // The hook height becomes the pivot height. Example: a hook at 0.75 with the model between
        // 0.1 and 0.6 gives a drop of 0.4.
        double drop = clampMeasuredSuspension(hookHeight - modelCentreY);
        LanternBodyProfile profile = new LanternBodyProfile(
                pivotOffsetX, hookHeight, pivotOffsetZ,
                drop, Math.max(0.0, (modelHeight / 2 ) - WALL_CAPSULE_RADIUS),
                WALL_CAPSULE_RADIUS, solid,
                false);
        // A solid body keeps alwaysSolid. Otherwise both flags are flipped, so it is never solid
        // and passable at once.
        return solid ? profile : profile.walkedThrough();
    }

    /**
     * A custom ceiling hung lantern measured from its shape's bounds: the
     * pivot is HANGING's, the capsule radius covers the shape's horizontal
     * reach from the block centre plus the contact margin.
     */
    public static LanternBodyProfile ceilingHung(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ) {
        // NaN or infinite bounds would give a NaN capsule, so HANGING is returned instead.
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)) {
            /* Malformed bounds fall back to the stock hanging profile. */
            return HANGING;
        }

        // Largest distance from the block centre along x or z alone, not along the diagonal.
        // Example: x from 0.3125 to 0.6875 gives a reach of 0.1875, so the radius is 0.215, the
        // same as HANGING's.
        double reach = Math.max(
                Math.max(0.5 - minX, maxX - 0.5),
                Math.max(0.5 - minZ, maxZ - 0.5));
        double beadRadius = reach + CONTACT_MARGIN;
        // Straight part of the capsule, so the two end caps together with it span the shape's
        // height. A shape no taller than 2 * radius gets 0.
        double boxHalfHeight = Math.max(0.0, (maxY - minY) / 2 - beadRadius);
        /* From the pivot down to the centre of the shape's height. */
        double suspension = clampMeasuredSuspension(HANGING.pivotOffsetY() - (minY + maxY) / 2);
        return new LanternBodyProfile(
                HANGING.pivotOffsetX(), HANGING.pivotOffsetY(), HANGING.pivotOffsetZ(),
                suspension,
                boxHalfHeight, beadRadius,
                false, false);
    }

    /** The same body, solid and never passable. */
    public LanternBodyProfile keptSolid() {
        // Sets the solid flag and clears the passable one, so the two never both hold.
        return new LanternBodyProfile(
                pivotOffsetX, pivotOffsetY,
                pivotOffsetZ, suspensionLength, capsuleHalfLength,
                capsuleRadius, true,
                serverAuthoredSwings, hingeX, hingeZ,
                maxAngleRadians, windResponse, twist, serverSwingScale, false,
                impulseScale, neighbourContacts,
                hangerLength, mass, timeScale);
    }

    /** Keeps the measured geometry but makes the body passable. */
    public LanternBodyProfile walkedThrough() {
        // Mirror of keptSolid: clears solid and sets passable.
        return new LanternBodyProfile(
                pivotOffsetX, pivotOffsetY,
                pivotOffsetZ, suspensionLength, capsuleHalfLength,
                capsuleRadius, false,
                serverAuthoredSwings, hingeX, hingeZ,
                maxAngleRadians, windResponse, twist, serverSwingScale, true,
                impulseScale, neighbourContacts,
                hangerLength, mass, timeScale);
    }

    /**
     * Clamps a suspension measured from a model's shape into [0.1, 1.5] blocks. A drop of 2.0
     * becomes 1.5, and one of 0.02 becomes 0.1.
     */
    private static double clampMeasuredSuspension(double suspension) {
        return Math.max(MIN_MEASURED_SUSPENSION, Math.min(MAX_MEASURED_SUSPENSION, suspension));
    }

    /** The hook gap plus the model's height: how far the standing wall model is dropped. */
    public static float wallModelDrop(double minY, double maxY) {
        // Same drop as wallMounted computes before subtracting the model's centre. Keep the two in
        // step, or the drawn model and its capsule part. Example: minY 0, maxY 0.5 gives 0.5625.
        return (float) (WALL_HOOK_GAP + (maxY - minY));
    }

    /** Yaw of the standing wall model for a wall step direction. */
    public static float wallModelYawDegrees(int stepX, int stepZ) {
        // Checks are taken in this order, so a diagonal step with stepZ < 0 yields 90. A step with
        // stepX < 0, or a zero step, falls through to 0.
        if (stepZ < 0) {
            return 90.0f;
        } else if(stepX > 0) {
            return 180.0f;
        } else if(stepZ > 0) {
            return 270.0f;
        } else {
            return 0.0f;
        }
    }
}
