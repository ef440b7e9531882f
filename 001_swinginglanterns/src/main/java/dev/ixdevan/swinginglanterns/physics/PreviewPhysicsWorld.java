/*
 * Keeps one XPBD solver, simulation clock, body profile, link count, wind tilt and wind
 * suppression per slot, held in parallel arrays indexed by slot. setBody configures a slot's
 * solver from its profile. advance lets each occupied slot's clock decide how many fixed substeps
 * it owes and steps that solver with wind-tilted acceleration. segment then reads back node
 * positions blended between the last two steps for drawing. hit, gust and blast push impulses into
 * a slot's lantern; hit and blast also raise the slot's wind suppression, which advance decays.
 * Physics tuning is cached and rebuilt only when the config stops matching it.
 */
package dev.ixdevan.swinginglanterns.physics;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewDynamics;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewWind;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.config.LanternConfig;

/**
 * Independent lantern bodies hanging in the inventory preview.
 *
 * <p>Each of the six slots owns its own solver and its own clock, so the
 * slots advance, swing and reset independently of each other.
 *
 * <p>Hits, gusts and explosions are applied to a slot directly through
 * {@link #hit}, {@link #gust} and {@link #blast}.
 */
public final class PreviewPhysicsWorld implements PreviewDynamics {
    /** Extra scale applied to a hit in the preview. */
    static final double HERO_PUNCH_MATCH = 1.65;

    /**
     * One degree in radians times 0.62 times HERO_PUNCH_MATCH, about 0.01785; hit multiplies the
     * tuning's block-hit impulse by it.
     */
    public static final double K_PREVIEW =
            Math.toRadians(1.0)
                    * 0.62
                    * HERO_PUNCH_MATCH;

    /**
     * The hanger's node mass as a fraction of the body's mass in the preview
     * slots. Only used when the body has a hanger.
     */
    static final double HANGER_NODE_MASS_PER_BODY_MASS = 0.5;

    /** Wind suppression a slot gets from a hit; it decays afterwards. */
    static final float WIND_SUPPRESSION_FROM_HIT = 0.98F;

    /** Wind suppression a slot gets from a blast; it decays afterwards. */
    static final float WIND_SUPPRESSION_FROM_BLAST = 0.72F;

    /**
     * advance subtracts this times the fixed substep length per substep, so a hit's 0.98 reaches
     * zero after 49 ticks of simulated time and a blast's 0.72 after 36.
     */
    static final float WIND_SUPPRESSION_DECAY_PER_TICK = 0.02F;

    /**
     * Scales the blast impulse cap; at 1.0 the cap is exactly MAX_IMPACT_IMPULSE.
     */
    private static final double BLAST_FORCE_MULTIPLIER = 1.0;

    /** The kinetic energy below which the lantern counts as at rest. */
    private static final double REST_ENERGY = 1.0e-6;

    private final LanternXpbdSolver[] solvers = new LanternXpbdSolver[MAX_BODIES];
    private final LanternSimulationClock[] clocks = new LanternSimulationClock[MAX_BODIES];
    /**
     * A slot counts as occupied exactly when its profile is non-null; every other per-slot method
     * checks this first.
     */
    private final LanternBodyProfile[] profiles = new LanternBodyProfile[MAX_BODIES];
    /**
     * Always clamped to 0..7 by setBody, and left untouched by clearBody.
     */
    private final int[] links = new int[MAX_BODIES];
    /**
     * Both tilts are clamped or zeroed on entry; advance feeds the Z tilt into X acceleration and
     * the X tilt into Z acceleration.
     */
    private final float[] windTiltX = new float[MAX_BODIES];
    private final float[] windTiltZ = new float[MAX_BODIES];
    /**
     * Only read back through windSuppression; hit and blast raise it and advance decays it toward
     * zero.
     */
    private final float[] suppression = new float[MAX_BODIES];

    private LanternPhysicsTuning tuning;
    /**
     * The largest substep count any slot owed in the latest advance.
     */
    private int lastSubsteps;

    /**
     * Solvers and clocks exist for every slot from the start, so clearBody and reset can call them
     * without null checks; profiles stay null, so all slots start empty.
     */
    public PreviewPhysicsWorld() {
        for (int i = 0; i < solvers.length; i++) {
            solvers[i] = new LanternXpbdSolver();
            clocks[i] = new LanternSimulationClock();
        }
    }

    @Override
    public void setBody(int slot, LanternBodyProfile body, int links, boolean lantern) {
        if (body == null) {
            clearBody(slot);
            return;
        }

        // Out-of-range counts are pinned, e.g. 9 becomes 7 and -2 becomes 0.
        int clampedLinks = Math.max(0, Math.min(7, links));

        // True for a slot that was empty, including one emptied by clearBody.
        boolean revived = profiles[slot] == null;
        // An equal profile with the same link count returns early, so repeated calls do not
        // disturb a lantern that is already swinging.
        if (!revived
                && body.equals(profiles[slot])
                && clampedLinks == this.links[slot]) {
            return;
        }
        LanternXpbdSolver solver = solvers[slot];

        profiles[slot] = body;
        this.links[slot] = clampedLinks;

        solver.setLanternSuspensionLength(body.suspensionLength());
        solver.setHinge(body.hingeX(), body.hingeZ());
        solver.setMaxSwingAngle(body.maxAngleRadians());
        // The body's own impulse scale is multiplied by a chain-length factor, so hits on the same
        // body react differently depending on the link count.
        solver.setImpulseScale(
                body.impulseScale() * PreviewWind.chainSwingScale(clampedLinks));
        solver.setHangerLength(body.hangerLength());
        solver.setLanternMass(body.mass());
        // With a hanger the node weighs half the body, e.g. mass 2.0 gives 1.0; without a hanger
        // it weighs nothing.
        solver.setHangerNodeMass(
                body.hangerLength() > 0.0
                        ? body.mass() * HANGER_NODE_MASS_PER_BODY_MASS
                        : 0.0);

        // A newly filled slot starts from rest with a fresh clock and no suppression; an occupied
        // slot keeps its motion and only adapts its topology to the new link count.
        if (revived) {
            solver.reset(clampedLinks);
            clocks[slot].reset();
            suppression[slot] = 0.0F;
        } else {
            solver.ensureTopology(clampedLinks);
        }
    }

    @Override
    public void clearBody(int slot) {
        // The solver keeps its state here; it is reset only when setBody fills the slot again.
        profiles[slot] = null;
        windTiltX[slot] = 0.0F;
        windTiltZ[slot] = 0.0F;
        suppression[slot] = 0.0F;
        clocks[slot].reset();
    }

    @Override
    public boolean hasBody(int slot) {
        return profiles[slot] != null;
    }

    @Override
    public void setWind(int slot, float tiltX, float tiltZ) {
        // Non-finite tilts fall back to zero instead of being clamped.
        windTiltX[slot] = Float.isFinite(tiltX) ? LanternWindForce.clampTilt(tiltX) : 0.0F;
        windTiltZ[slot] = Float.isFinite(tiltZ) ? LanternWindForce.clampTilt(tiltZ) : 0.0F;
    }

    @Override
    public int advance(double frameTicks, LanternConfig config) {
        LanternPhysicsTuning tuning = tuningFor(config);
        // The tuning's pendulum gravity is converted from degrees to radians before it enters the
        // wind acceleration.
        double gravity = Math.toRadians(tuning.pendulumGravity());
        float substepDt = LanternSimulationClock.FIXED_STEP_TICKS;

        int substeps = 0;
        for (int slot = 0; slot < profiles.length; slot++) {
            LanternBodyProfile body = profiles[slot];
            if (body == null) {
                continue;
            }
            int owed = clocks[slot].advance(frameTicks);
            substeps = Math.max(substeps, owed);
            if (owed <= 0) {
                continue;
            }

            double accelX = LanternWindForce.accelX(gravity, windTiltZ[slot]);
            double accelZ = LanternWindForce.accelZ(gravity, windTiltX[slot]);
            double timeScale = body.timeScale();
            // The body's time scale shortens or stretches each step but not the number of steps,
            // e.g. 0.5 halves every step's dt; an exact 1.0 uses the fixed step unchanged.
            float stepDt = timeScale == 1.0 ? substepDt : (float) (substepDt * timeScale);

            LanternXpbdSolver solver = solvers[slot];
            for (int step = 0; step < owed; step++) {
                // The second triple carries the wind accelerations computed above; the link count
                // decides how many nodes the solver steps.
                solver.beginStep(
                        links[slot],
                        stepDt,
                        tuning,
                        0.0,
                        -1.0,
                        0.0,
                        accelX,
                        0.0,
                        accelZ);
                solver.endStep();
                // Decay uses the unscaled substep length, so a body's time scale does not slow its
                // suppression recovery; the floor keeps it from going negative.
                suppression[slot] = Math.max(
                        0.0F, suppression[slot] - WIND_SUPPRESSION_DECAY_PER_TICK * substepDt);
            }
        }
        lastSubsteps = substeps;
        return substeps;
    }

    public int lastSubsteps() {
        return lastSubsteps;
    }

    /**
     * A null config builds a default tuning once and keeps whatever is cached after that; a real
     * config rebuilds only when the cached tuning no longer matches it.
     */
    private LanternPhysicsTuning tuningFor(LanternConfig config) {
        LanternPhysicsTuning current = tuning;
        if (config == null) {
            if (current == null) {
                current = LanternPhysicsTuning.fromConfig(new LanternConfig());
                tuning = current;
            }
            return current;
        }
        if (current == null || !current.matches(config)) {
            current = LanternPhysicsTuning.fromConfig(config);
            tuning = current;
        }
        return current;
    }

    @Override
    public int segmentCount(int slot) {
        return profiles[slot] != null ? solvers[slot].segmentCount() : 0;
    }

    @Override
    public void segment(int slot, int index, float[] out) {
        // out receives six floats: the segment's start point, then its unit direction. An empty
        // slot or an out-of-range index yields the origin pointing straight down.
        LanternXpbdSolver solver = solvers[slot];
        if (profiles[slot] == null || index < 0 || index >= solver.segmentCount()) {
            out[0] = 0.0F;
            out[1] = 0.0F;
            out[2] = 0.0F;
            out[3] = 0.0F;
            out[4] = -1.0F;
            out[5] = 0.0F;
            return;
        }

        // Blending previous and current node positions by the clock's alpha keeps drawing smooth
        // between fixed steps.
        float alpha = clocks[slot].interpolationAlpha();
        // Segment 0 starts at the origin; segment i runs from node i-1 to node i.
        float fromX = index == 0 ? 0.0F : node(solver, index - 1, 0, alpha);
        float fromY = index == 0 ? 0.0F : node(solver, index - 1, 1, alpha);
        float fromZ = index == 0 ? 0.0F : node(solver, index - 1, 2, alpha);
        float toX = node(solver, index, 0, alpha);
        float toY = node(solver, index, 1, alpha);
        float toZ = node(solver, index, 2, alpha);

        float dx = toX - fromX;
        float dy = toY - fromY;
        float dz = toZ - fromZ;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        out[0] = fromX;
        out[1] = fromY;
        out[2] = fromZ;
        // Zero or non-finite lengths fall back to straight down rather than dividing by them; e.g.
        // from (0,0,0) to (0,-0.5,0) gives length 0.5 and direction (0,-1,0).
        if (length > 1e-06F && Float.isFinite(length)) {
            out[3] = dx / length;
            out[4] = dy / length;
            out[5] = dz / length;
        } else {
            out[3] = 0.0F;
            out[4] = -1.0F;
            out[5] = 0.0F;
        }
    }

    /**
     * Axis 0 is X, 1 is Y and any other value is Z; e.g. previous 1.0, current 2.0 and alpha 0.25
     * give 1.25.
     */
    private static float node(LanternXpbdSolver solver, int node, int axis, float alpha) {
        double previous;
        double current;
        if (axis == 0) {
            previous = solver.previousNodeX(node);
            current = solver.nodeX(node);
        } else if (axis == 1) {
            previous = solver.previousNodeY(node);
            current = solver.nodeY(node);
        } else {
            previous = solver.previousNodeZ(node);
            current = solver.nodeZ(node);
        }
        return (float) (previous + (current - previous) * alpha);
    }

    @Override
    public boolean simulates() {
        return true;
    }

    @Override
    public boolean hit(
            int slot, double dirX, double dirY, double dirZ, LanternConfig config) {
        // The direction only needs to be finite and non-zero, not unit length, so a longer vector
        // pushes harder.
        if (profiles[slot] == null || !finiteUnit(dirX, dirY, dirZ)) {
            return false;
        }

        // The config multiplier is clamped to between zero and its maximum; a null config uses the
        // default.
        float configScale = config != null
                ? Math.max(0.0F, Math.min(LanternConfig.MAX_HIT_SWING_FORCE_MULTIPLIER, config.hitSwingForceMultiplier))
                : LanternConfig.DEFAULT_HIT_SWING_FORCE_MULTIPLIER;
        // Written as a negated comparison so NaN, which passes through both clamps, is rejected
        // along with zero.
        if (!(configScale > 0.0F)) {
            return false;
        }

        // For example, a block-hit impulse of 10 at scale 1 gives about 0.179.
        double impulse = K_PREVIEW * tuningFor(config).blockHitImpulse() * configScale;
        solvers[slot].applyImpulseToLantern(dirX * impulse, dirY * impulse, dirZ * impulse);
        // Suppression is only ever raised here, never lowered by a weaker hit.
        suppression[slot] = Math.max(suppression[slot], WIND_SUPPRESSION_FROM_HIT);
        return true;
    }

    @Override
    public boolean gust(int slot, double dirX, double dirZ, double impulse) {
        // The impulse must be strictly positive, which also rejects NaN; the direction is
        // horizontal only.
        if (profiles[slot] == null || !(impulse > 0.0) || !finiteUnit(dirX, 0.0, dirZ)) {
            return false;
        }
        LanternXpbdSolver solver = solvers[slot];
        // The solver's impulse scale is set to 1.0 for this push and restored afterwards, so the
        // chain and body scaling from setBody do not apply to gusts; momentum grows with lantern
        // mass.
        double scale = solver.impulseScale();
        double momentum = impulse * solver.lanternMass();
        solver.setImpulseScale(1.0);
        solver.applyImpulseToLantern(dirX * momentum, 0.0, dirZ * momentum);
        solver.setImpulseScale(scale);
        return true;
    }

    @Override
    public boolean blast(
            int slot,
            double offX,
            double offY,
            double offZ,
            double radius,
            double shockwaveSpeed) {
        if (profiles[slot] == null) {
            return false;
        }
        double distance = Math.sqrt(offX * offX + offY * offY + offZ * offZ);
        // A non-positive speed means the shockwave does not reach this distance.
        double speed = LanternExplosionBurstQueue.speedAt(distance, radius, shockwaveSpeed);
        if (speed <= 0.0) {
            return false;
        }

        double dx = 1.0;
        double dy = 0.0;
        double dz = 0.0;
        // Within 1e-4 of the centre the direction defaults to +X instead of dividing by a
        // near-zero distance.
        if (distance > 1.0e-4) {
            dx = offX / distance;
            dy = offY / distance;
            dz = offZ / distance;
        }

        double scale = LanternExplosionBurstQueue.impactImpulseScale(speed, 1.0);
        double impulseX = dx * speed * scale;
        double impulseY = dy * speed * scale;
        double impulseZ = dz * speed * scale;

        double magnitude = Math.sqrt(
                impulseX * impulseX + impulseY * impulseY + impulseZ * impulseZ);
        double limit = LanternExplosionBurstQueue.MAX_IMPACT_IMPULSE * BLAST_FORCE_MULTIPLIER;
        // Over the cap the vector is shrunk and keeps its direction; e.g. a magnitude of twice the
        // limit is scaled by 0.5.
        if (magnitude > limit) {
            double shrink = limit / magnitude;
            impulseX *= shrink;
            impulseY *= shrink;
            impulseZ *= shrink;
        }

        solvers[slot].applyImpulseToLantern(impulseX, impulseY, impulseZ);
        suppression[slot] = Math.max(suppression[slot], WIND_SUPPRESSION_FROM_BLAST);
        return true;
    }

    @Override
    public float windSuppression(int slot) {
        return suppression[slot];
    }

    @Override
    public boolean resting(int slot) {
        // An empty slot counts as resting.
        return profiles[slot] == null
                || solvers[slot].kineticEnergy() < REST_ENERGY;
    }

    public double kineticEnergy(int slot) {
        return profiles[slot] == null
                ? 0.0
                : solvers[slot].kineticEnergy();
    }

    @Override
    public void reset() {
        // Occupied slots restart from rest with their current link count; clocks and suppression
        // reset for every slot, while profiles and wind stay.
        for (int slot = 0; slot < profiles.length; slot++) {
            if (profiles[slot] != null) {
                solvers[slot].reset(links[slot]);
            }
            clocks[slot].reset();
            suppression[slot] = 0.0F;
        }
    }

    /**
     * Accepts any finite vector longer than 1e-6 (squared 1e-12); overflowing components make the
     * sum infinite and are rejected.
     */
    private static boolean finiteUnit(double x, double y, double z) {
        double magnitudeSq = x * x + y * y + z * z;
        return Double.isFinite(magnitudeSq) && magnitudeSq > 1.0e-12;
    }
}
