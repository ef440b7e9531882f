/*
 * Drives scripted game runs through StandInRun and checks how the lantern pose the renderer
 * submits responds to time, weather, attacks, snowballs, explosions, another player's swing,
 * walking, a neighbouring lantern, the model overrides and particle following. Each test writes
 * JSON into config/swinginglanterns, builds a script of block and action lines with hanging and
 * sample, runs it, and turns the poses output into one map per poses action with PoseLines. Most
 * tests first write CALM, so wind sway is zero and any tilt or offset comes from the event under
 * test. Assertions compare the pose's x (index 0) and z (index 2) between frames, or the largest
 * tilt over a range of frames.
 */
package dev.ixdevan.swinginglanterns.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Swinging through the stand-in game: the pose the renderer submits reacts to the world. */
class SwingingRunTest {
    /** No wind sway at all, so any tilt comes from the action under test. */
    private static final String CALM = "{\"schemaVersion\": 26, \"amplitudeX\": 0, \"amplitudeZ\": 0, "
            + "\"yawAmplitude\": 0, \"spinAmplitude\": 0, \"windDirectionalLean\": 0}";

    /**
     * JUnit gives each test a new directory, which is also the run directory, so config written
     * here is what that test's run reads.
     */
    @TempDir
    Path dir;

    private void config(String file, String json) throws IOException {
        // createDirectories makes the whole path and does nothing if it already exists, so config
        // can be called more than once per test.
        Files.createDirectories(dir.resolve("config/swinginglanterns"));
        Files.writeString(dir.resolve("config/swinginglanterns").resolve(file), json);
    }

    /** A lantern under {@code links} chains hanging from stone, lantern block at (x, y, z). */
    private static List<String> hanging(int x, int y, int z, int links, String lantern) {
        List<String> lines = new ArrayList<>();
        // The stone sits links + 1 above the lantern; hanging(0, 68, 0, 1, ...) gives stone at y
        // 70, a chain at 69 and the lantern at 68, while links 0 puts the stone directly above the
        // lantern.
        lines.add("block " + x + " " + (y + links + 1) + " " + z + " minecraft:stone");
        for (int i = 1; i <= links; i++) lines.add("block " + x + " " + (y + i) + " " + z + " minecraft:iron_chain");
        lines.add("block " + x + " " + y + " " + z + " " + lantern + " hanging=true");
        return lines;
    }

    private List<String> run(List<String> script) throws Exception {
        // The list is copied into an array to fill StandInRun.run's trailing string arguments.
        return StandInRun.run("forge", dir, script.toArray(String[]::new));
    }

    /**
     * Appends polls pairs of tick and poses lines, so PoseLines.read yields exactly polls frames
     * per call, ticksApart ticks apart.
     */
    private static void sample(List<String> script, int polls, int ticksApart) {
        for (int i = 0; i < polls; i++) {
            script.add("tick " + ticksApart);
            script.add("poses");
        }
    }

    @Test
    void swayGrowsAtNightWhenTheConfigSaysSoAndMoreInThunder() throws Exception {
        // Only the night boost switch is written; wind sway is left on because this test measures
        // it.
        config("swinginglanterns.json", "{\"schemaVersion\": 26, \"windNightBoost\": true}");
        List<String> script = hanging(0, 68, 0, 1, "minecraft:lantern");
        script.add("join");
        // Sixty ticks pass before each sampling window so the sway can respond to the change just
        // made.
        script.add("tick 60");
        sample(script, 32, 4);
        script.add("time 18000");
        script.add("tick 60");
        sample(script, 32, 4);
        script.add("weather thunder");
        script.add("tick 60");
        sample(script, 32, 4);
        List<Map<String, double[]>> poses = PoseLines.read(run(script));
        // Each sample call adds 32 frames, so frames 0 to 31 are day, 32 to 63 night and 64 to 95
        // thunder.
        double day = PoseLines.maxTilt(poses.subList(0, 32), "0 68 0");
        double night = PoseLines.maxTilt(poses.subList(32, 64), "0 68 0");
        double storm = PoseLines.maxTilt(poses.subList(64, 96), "0 68 0");
        assertTrue(day > 2.0, "day sway " + day);
        // Night must beat day by more than 8 percent, and thunder must beat night by more than 20
        // percent.
        assertTrue(night > day * 1.08, "night " + night + " vs day " + day);
        assertTrue(storm > night * 1.2, "thunder " + storm + " vs night " + night);
    }

    @Test
    void attackSwingsTheLanternAwayFromThePlayerHarderWithKnockback() throws Exception {
        config("swinginglanterns.json", CALM);
        // The player stands at (0.5, 64, -7.5); both lanterns are within reach.
        List<String> script = hanging(1, 66, -4, 1, "minecraft:lantern");
        // Two lanterns one block either side of x 0 at the same height and z; the second attack
        // adds knockback=3 to compare against the plain hit.
        script.addAll(hanging(-1, 66, -4, 1, "minecraft:lantern"));
        script.addAll(List.of("join", "tick 5", "poses", "attack 1 66 -4", "tick 8", "poses",
                "attack -1 66 -4 knockback=3", "tick 8", "poses"));
        List<String> out = run(script);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("player attacks 1 66 -4") && l.endsWith("crosshair on minecraft:lantern at 1 66 -4")),
                String.join("\n", out));
        List<Map<String, double[]>> poses = PoseLines.read(out);
        double[] rest = poses.get(0).get("1 66 -4");
        double[] plain = poses.get(1).get("1 66 -4");
        double[] knocked = poses.get(2).get("-1 66 -4");
        // Under CALM the lantern has no tilt before it is attacked.
        assertEquals(0.0, PoseLines.maxTilt(poses.subList(0, 1), "1 66 -4"), 0.01);
        // Pushed south, away from the player.
        double plainPush = plain[2] - rest[2];
        // Each lantern's push is measured from its own rest pose in frame 0, and the knockback
        // push must be more than 1.3 times the plain one.
        double knockedPush = knocked[2] - poses.get(0).get("-1 66 -4")[2];
        assertTrue(plainPush > 0.05, "pushed " + plainPush);
        assertTrue(knockedPush > plainPush * 1.3, "knockback " + knockedPush + " vs " + plainPush);
    }

    @Test
    void snowballFlyingIntoTheLanternPushesItAlong() throws Exception {
        config("swinginglanterns.json", CALM);
        List<String> script = hanging(0, 68, 0, 1, "minecraft:lantern");
        // The snowball line starts at z -4 on the lantern's column and ends at its centre (0.5,
        // 68.4, 0.5); frames are taken 2 and 8 ticks after the throw.
        script.addAll(List.of("join", "tick 5", "poses", "snowball 0.5 68.4 -4 0.5 68.4 0.5", "tick 2", "poses", "tick 6", "poses"));
        List<String> out = run(script);
        // The hit must be reported with the (client) ending, tying the push to the client side.
        assertTrue(out.stream().anyMatch(l -> l.contains("snowball") && l.contains("hit Block{minecraft:lantern}") && l.endsWith("(client)")),
                String.join("\n", out));
        List<Map<String, double[]>> poses = PoseLines.read(out);
        // Still in flight two ticks after the throw: nothing moved yet.
        assertEquals(poses.get(0).get("0 68 0")[2], poses.get(1).get("0 68 0")[2], 0.001);
        // After eight ticks the lantern must have moved more than 0.05 toward +z, the way the
        // snowball flew.
        assertTrue(poses.get(2).get("0 68 0")[2] - poses.get(0).get("0 68 0")[2] > 0.05, String.join("\n", out));
    }

    @Test
    void explosionPushesEveryLanternAroundItAwayFromItsCentre() throws Exception {
        config("swinginglanterns.json", CALM);
        List<String> script = hanging(0, 68, 0, 1, "minecraft:lantern");
        // The lanterns at 3 69 0 and 0 69 3 hang straight from stone with no chain, and the second
        // is a soul lantern, so both lantern kinds are covered.
        script.addAll(hanging(3, 69, 0, 0, "minecraft:lantern"));
        script.addAll(hanging(0, 69, 3, 0, "minecraft:soul_lantern"));
        // This lantern is 10.5 blocks from the blast centre in x, chosen to fall outside the
        // blast.
        script.addAll(hanging(12, 69, 0, 0, "minecraft:lantern"));
        // The blast is centred at (1.5, 67, 1.5) with a last argument of 4; one frame is taken
        // four ticks later.
        script.addAll(List.of("join", "tick 5", "poses", "explode 1.5 67 1.5 4", "tick 4", "poses"));
        List<Map<String, double[]>> poses = PoseLines.read(run(script));
        for (String at : List.of("0 68 0", "3 69 0", "0 69 3")) {
            double[] before = poses.get(0).get(at);
            double[] after = poses.get(1).get(at);
            // Dot product of the horizontal move with the vector from the blast centre to the
            // starting pose, so positive means away; a before pose at x 3.5, z 0.5 gives (2, -1),
            // and a move of +0.1 in x with none in z scores 0.2.
            double away = (after[0] - before[0]) * (before[0] - 1.5) + (after[2] - before[2]) * (before[2] - 1.5);
            assertTrue(away > 0.01, at + " moved " + (after[0] - before[0]) + ", " + (after[2] - before[2]));
        }
        // Beyond the blast radius nothing moves.
        assertEquals(0.0, PoseLines.maxTilt(poses, "12 69 0"), 0.01);
    }

    @Test
    void anotherPlayersSwingPushesTheLanternItFaces() throws Exception {
        config("swinginglanterns.json", CALM);
        List<String> script = hanging(0, 68, 0, 1, "minecraft:lantern");
        // The other player stands east of the lantern at (3.5, 67, 0.5); the output must show them
        // facing 0 68 0 before the push is checked.
        script.addAll(List.of("join", "tick 5", "poses", "remote_swing 3.5 67 0.5", "tick 5", "poses"));
        List<String> out = run(script);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("player Other") && l.endsWith("facing 0 68 0")), String.join("\n", out));
        List<Map<String, double[]>> poses = PoseLines.read(out);
        // Pushed west, away from the other player.
        assertTrue(poses.get(0).get("0 68 0")[0] - poses.get(1).get("0 68 0")[0] > 0.05, String.join("\n", out));
    }

    @Test
    void walkingThroughALanternSwingsItAndLeavesTheOneAheadAsItWas() throws Exception {
        config("swinginglanterns.json", CALM);
        // The player walks south from (0.5, 64, -7.5) through the lantern at z -4 and stops short of the one at z 2.
        List<String> script = hanging(0, 65, -4, 1, "minecraft:lantern");
        script.addAll(hanging(0, 65, 2, 1, "minecraft:lantern"));
        // The player walks south to z -2.5, past the lantern at z -4 and short of the one at z 2,
        // then 22 ticks pass before the single poses frame.
        script.addAll(List.of("join", "tick 5", "walk 0.5 64 -2.5 20", "tick 22", "poses"));
        List<String> walked = run(script);
        // Removing the walk line (List.remove drops the first equal element) leaves the same
        // script, so the second run is the standing baseline for the same world.
        script.remove("walk 0.5 64 -2.5 20");
        Map<String, double[]> stood = PoseLines.read(run(script)).get(0);
        assertTrue(walked.contains("player walked to (0.50, 64.00, -2.50)"), String.join("\n", walked));
        Map<String, double[]> after = PoseLines.read(walked).get(0);
        // Pushed south, the way the player walked.
        assertTrue(after.get("0 65 -4")[2] - stood.get("0 65 -4")[2] > 0.2, String.join("\n", walked));
        // The lantern the player never reached must match the baseline exactly, within 0.001 on
        // every component.
        assertArrayEquals(stood.get("0 65 2"), after.get("0 65 2"), 0.001);
    }

    @Test
    void aStruckLanternIsStoppedByItsNeighbour() throws Exception {
        config("swinginglanterns.json", CALM);
        // Two neighbours at x 0 and 1, and a lone twin of the first at z 8, both struck alike from the west.
        List<String> script = hanging(0, 67, 0, 2, "minecraft:lantern");
        script.addAll(hanging(1, 67, 0, 2, "minecraft:lantern"));
        script.addAll(hanging(0, 67, 8, 2, "minecraft:lantern"));
        // Both snowballs start at x -5 and fly east along their own row at y 67.4 toward the
        // centre of the x 0 lantern.
        script.addAll(List.of("join", "tick 20", "snowball -5 67.4 0.5 0.5 67.4 0.5", "snowball -5 67.4 8.5 0.5 67.4 8.5"));
        // Sixteen frames one tick apart capture the peak of the swing.
        sample(script, 16, 1);
        List<Map<String, double[]>> poses = PoseLines.read(run(script));
        double beside = 0;
        double lone = 0;
        for (Map<String, double[]> frame : poses) {
            // Only the greatest x each lantern reaches over all frames is kept.
            beside = Math.max(beside, frame.get("0 67 0")[0]);
            lone = Math.max(lone, frame.get("0 67 8")[0]);
        }
        assertTrue(lone > 1.3, "lone lantern swung to x " + lone);
        // The lantern beside a neighbour must peak at least 0.25 short of the lone one, which must
        // itself reach x above 1.3.
        assertTrue(beside < lone - 0.25, "beside its neighbour " + beside + " vs lone " + lone);
    }

    @Test
    void staticLanternModelIsShrunkOrHiddenAsTheOverridesSay() throws Exception {
        // No config is written, so the run starts from the files it creates itself; the later read
        // of lantern_overrides.json depends on this first run having created it.
        List<String> script = hanging(0, 68, 0, 1, "minecraft:lantern");
        // A lantern at 3 64 0 without hanging=true is the standing case, and terrain lines are
        // printed for the chain, the hanging lantern and the standing one.
        script.addAll(List.of("block 3 64 0 minecraft:lantern", "join", "terrain 0 69 0", "terrain 0 68 0", "terrain 3 64 0"));
        List<String> micro = run(script);
        // With the default overrides the hanging lantern's terrain model is size 0, the standing
        // one keeps size 1 and the chain meshes nothing.
        assertTrue(micro.stream().anyMatch(l -> l.startsWith("terrain at 0 68 0") && l.endsWith("size 0.000")), String.join("\n", micro));
        assertTrue(micro.stream().anyMatch(l -> l.startsWith("terrain at 3 64 0") && l.endsWith("size 1.000")));
        assertTrue(micro.stream().anyMatch(l -> l.startsWith("terrain at 0 69 0") && l.endsWith("nothing meshed")));

        Path overrides = dir.resolve("config/swinginglanterns/lantern_overrides.json");
        // Rewrites the generated overrides so MICRO_MODEL becomes INVISIBLE, then reruns the same
        // script in the same directory; the standing lantern must keep its full size.
        Files.writeString(overrides, Files.readString(overrides).replace("\"MICRO_MODEL\"", "\"INVISIBLE\""));
        List<String> hidden = run(script);
        assertTrue(hidden.stream().anyMatch(l -> l.startsWith("terrain at 0 68 0") && l.endsWith("render shape INVISIBLE, nothing meshed")),
                String.join("\n", hidden));
        assertTrue(hidden.stream().anyMatch(l -> l.startsWith("terrain at 3 64 0") && l.endsWith("size 1.000")));
    }

    @Test
    void particlesOfASwungLanternFollowItsBodyUnlessSwitchedOff() throws Exception {
        // Forcing the torch on lets a torch hung under two chains swing like a lantern.
        config("lantern_overrides.json", "{\"schemaVersion\": 2, \"forceEnable\": [\"minecraft:torch\"]}");
        List<String> script = List.of("block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:iron_chain",
                "block 0 68 0 minecraft:iron_chain", "block 0 67 0 minecraft:torch", "join", "tick 100", "particles",
                "explode 2 67 0 4", "tick 20", "particles", "tick 800");
        List<String> out = run(script);
        String text = String.join("\n", out);
        // A still torch's flame rises from (0.5, 67.7, 0.5); swung away from the blast, the flame goes with it.
        assertTrue(farthestFlame(out) > 0.5, text);
        assertFalse(text.contains("Lantern particle follow inactive"), text);

        // The kill switch, given on the game's start command, leaves the flames on the still block.
        out = StandInRun.runSwitched("forge", dir, List.of("-Dswinginglanterns.disableParticleFollow=true"), script.toArray(String[]::new));
        assertTrue(farthestFlame(out) < 0.2, String.join("\n", out));
    }

    /** How far from the torch block's centre line (x = 0.5) a flame went after the explosion. */
    private static double farthestFlame(List<String> out) {
        // Only lines after the explode echo count; substring(22, ...) skips the 22-character
        // prefix "  minecraft:flame at (", so a flame at x 1.2 scores 0.7, and no flame lines give
        // 0.
        return out.subList(out.indexOf("> explode 2 67 0 4"), out.size()).stream()
                .filter(l -> l.startsWith("  minecraft:flame at ("))
                .mapToDouble(l -> Math.abs(Double.parseDouble(l.substring(22, l.indexOf(','))) - 0.5)).max().orElse(0);
    }
}
