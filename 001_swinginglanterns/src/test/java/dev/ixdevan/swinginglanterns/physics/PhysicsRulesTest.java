/*
 * Unit-checks the physics pieces directly, with no game run: the XPBD solver with its impulse,
 * damping and wind lean, the simulation clock, the hand-hit queue, the remote swing cooldown, and
 * the ray-capsule hit. The solver tuning is built from a default LanternConfig, so the expected
 * motion follows the config defaults. The hit queue and the cooldown hold static state, so each is
 * cleared before it is used.
 */
package dev.ixdevan.swinginglanterns.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.config.LanternConfig;

import org.junit.jupiter.api.Test;

/** The rules the lantern physics rests on: the solver, the wind lean, its clock, the hit queues and the aim ray. */
class PhysicsRulesTest {
    /**
     * Built once from a default config and shared by every solver step in this class.
     */
    private static final LanternPhysicsTuning TUNING = LanternPhysicsTuning.fromConfig(new LanternConfig());

    private static double gravity() {
        // Converts the tuning's pendulumGravity with Math.toRadians before it is handed to
        // LanternWindForce.accelX.
        return Math.toRadians(TUNING.pendulumGravity());
    }

    @Test
    void solverSwingsFromAnImpulseKeepsItsLinksAndLeansIntoTheWind() {
        LanternXpbdSolver solver = new LanternXpbdSolver();
        solver.reset(2);
        // Measured before any motion; each later step must keep this total within 1e-3, which
        // shows the link constraints hold while swinging.
        double length = solver.totalSegmentLength();
        int lantern = solver.lanternNodeIndex();
        double restX = solver.nodeX(lantern);
        // The push is along x only, so any swing shows up as lantern x moving away from restX.
        solver.applyImpulseToLantern(0.05, 0.0, 0.0);
        double farthest = 0;
        for (int i = 0; i < 400; i++) {
            // Every step call here uses the same arguments, except that windX is passed in place
            // of the first 0 after the 1 in the wind phase below.
            solver.step(2, 0.2, TUNING, 0, -1, 0, 0, 0, 0);
            farthest = Math.max(farthest, solver.nodeX(lantern) - restX);
            assertEquals(length, solver.totalSegmentLength(), 1e-3, "links stretched at step " + i);
        }
        assertTrue(farthest > 0.05, "swung out " + farthest);
        // 3000 more windless steps let the damping bring the lantern back to within 1e-3 of its
        // starting x.
        for (int i = 0; i < 3000; i++) solver.step(2, 0.2, TUNING, 0, -1, 0, 0, 0, 0);
        assertEquals(restX, solver.nodeX(lantern), 1e-3, "damped back to rest");

        // A steady wind of a 10 degree tilt leans the whole assembly by that angle.
        double windX = LanternWindForce.accelX(gravity(), 10.0F);
        for (int i = 0; i < 6000; i++) solver.step(2, 0.2, TUNING, 0, -1, 0, windX, 0, 0);
        // atan2(x, -y) is the angle from straight down, since y is negative below the anchor; a
        // lantern at x 0 gives 0 degrees.
        double lean = Math.toDegrees(Math.atan2(solver.nodeX(lantern), -solver.nodeY(lantern)));
        assertEquals(10.0, lean, 0.5);
    }

    @Test
    void simulationClockStepsInFifthsOfATickAndDropsLongGaps() {
        LanternSimulationClock clock = new LanternSimulationClock();
        // With no earlier time stored, the first sample only records 100.0 and yields no steps.
        assertEquals(0, clock.advance(100.0), "the first sample only sets the time");
        // 101.0 minus 100.0 is one tick, which gives five fifth-of-a-tick steps.
        assertEquals(5, clock.advance(101.0));
        // 0.1 tick is less than one 0.2 step, so no step, but the 0.1 is kept.
        assertEquals(0, clock.advance(101.1));
        // The kept 0.1 plus the new 0.1 makes 0.2, exactly one step.
        assertEquals(1, clock.advance(101.2), "the leftover tenth counts toward the next step");
        int caughtUp = clock.advance(1000.0);
        // A gap of 898.8 ticks would be 4494 steps; the clock instead returns between 1 and 12.
        assertTrue(caughtUp > 0 && caughtUp <= 12, "a long gap is bounded, got " + caughtUp);
        // A sample earlier than the last one yields zero steps rather than a negative count.
        assertEquals(0, clock.advance(999.0), "time going back gives no steps");
    }

    @Test
    void handHitsWaitBrieflyForTheirColumnAndRemoteSwingsCoolDown() {
        // The queue is static, so hits left by other tests are dropped first.
        LanternHandHitQueue.clear();
        // A hit on the chain block one above a lantern at y 64.
        LanternHandHitQueue.offer(0, 65, 0, 0.5, 65.5, 0.2, 0.5, 66.6, -3.0, 0, 1000L);
        assertTrue(LanternHandHitQueue.mayHavePending());
        // Per the messages, the same column with 0 as the fourth argument does not reach the hit
        // at y 65, while 1 does.
        assertNull(LanternHandHitQueue.take(0, 64, 0, 0, 1100L), "no link reaches y 65 without a chain");
        assertNull(LanternHandHitQueue.take(1, 64, 0, 1, 1100L), "another column");
        assertNotNull(LanternHandHitQueue.take(0, 64, 0, 1, 1100L));
        // A successful take removes the hit, so the same call right after returns null.
        assertNull(LanternHandHitQueue.take(0, 64, 0, 1, 1100L), "taken once");
        LanternHandHitQueue.offer(0, 64, 0, 0.5, 64.5, 0.2, 0.5, 66.6, -3.0, 0, 2000L);
        // Taken 1 ms after the window has passed, the hit is gone, and mayHavePending then reports
        // nothing queued, so expired hits are removed, not just skipped.
        assertNull(LanternHandHitQueue.take(0, 64, 0, 1, 2000L + LanternHandHitQueue.WINDOW_MS + 1), "expired");
        assertFalse(LanternHandHitQueue.mayHavePending());

        LanternRemoteSwingCooldown.clear();
        // The cooldown is kept apart by player id and block position: a second swing by player 7
        // on 0,64,0 after 200 ms is refused, while another player or another block is allowed.
        assertTrue(LanternRemoteSwingCooldown.allow(7, 0, 64, 0, 1000L));
        assertFalse(LanternRemoteSwingCooldown.allow(7, 0, 64, 0, 1200L));
        assertTrue(LanternRemoteSwingCooldown.allow(8, 0, 64, 0, 1200L), "another player");
        assertTrue(LanternRemoteSwingCooldown.allow(7, 1, 64, 0, 1200L), "another block");
        // At exactly 1000 plus COOLDOWN_MS the swing is allowed again, so the cooldown ends at
        // that instant.
        assertTrue(LanternRemoteSwingCooldown.allow(7, 0, 64, 0, 1000L + LanternRemoteSwingCooldown.COOLDOWN_MS));
    }

    @Test
    void aimRayStartingInsideTheCapsuleEndHitsIt() {
        // A link from y 0 to y 1, radius 0.2; the eye sits inside the upper cap and looks up, away
        // from the link.
        double[] hit = LanternCollisionMath.rayCapsule(0.1, 1.1, 0.0, 0.0, 1.0, 0.0, 4.0,
                0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.2);
        assertNotNull(hit);
        assertEquals(0.0, hit[0], 1e-9);
        assertEquals(1.0, hit[1], 1e-9);
    }
}
