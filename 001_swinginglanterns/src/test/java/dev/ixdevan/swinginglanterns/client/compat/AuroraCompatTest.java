package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;
import dev.ixdevan.swinginglanterns.client.render.PoseLines;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Aurora's Lanterns wall lanterns, with its stand-in jar (its wall lantern and its own renderer). */
class AuroraCompatTest {
    /**
     * Format string whose %s slot takes extra JSON members, each starting with a comma, or an
     * empty string for none; for example ", \"physicsAuroraWallLanterns\": false" adds one member
     * after windDirectionalLean.
     */
    private static final String CALM = "{\"schemaVersion\": 26, \"amplitudeX\": 0, \"amplitudeZ\": 0, "
            + "\"yawAmplitude\": 0, \"spinAmplitude\": 0, \"windDirectionalLean\": 0%s}";

    @TempDir
    Path dir;

    /**
     * Writes the config file into the game dir before the game starts, so this run sees these
     * settings; the script is passed through unchanged.
     */
    private List<String> run(String config, String... script) throws Exception {
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config/swinginglanterns"));
        Files.writeString(game.resolve("config/swinginglanterns/swinginglanterns.json"), String.format(CALM, config));
        return StandInRun.runWith("forge", game, StandInRun.standInMod("aurora"), script);
    }

    @Test
    void wallLanternIsTakenOverAndAServerBlockEventSwingsIt() throws Exception {
        List<String> out = run("", "block 0 66 -3 minecraft:stone", "block 0 66 -4 auroraslanterns:wall_lantern",
                "join", "tick 5", "poses", "block_event 0 66 -4 1 2", "tick 6", "poses");
        List<Map<String, double[]>> poses = PoseLines.read(out);
        double[] still = poses.get(0).get("0 66 -4");
        double[] swung = poses.get(1).get("0 66 -4");
        assertTrue(still != null && swung != null, String.join("\n", out));
        // The first pose, taken before the block event, must show no tilt, because the calm config
        // leaves nothing else to move the lantern.
        assertEquals(0.0, PoseLines.maxTilt(poses.subList(0, 1), "0 66 -4"), 0.01);
        // Data 2 swings it south.
        assertTrue(swung[2] - still[2] > 0.01, String.join("\n", out));
    }

    @Test
    void withTheOptionOffAuroraKeepsItsOwnRenderer() throws Exception {
        List<String> out = run(", \"physicsAuroraWallLanterns\": false",
                "block 0 66 -4 auroraslanterns:wall_lantern", "join", "tick 2", "poses");
        // Zero submissions at the lantern means the mod drew nothing there and left the block to
        // Aurora's own renderer.
        assertTrue(out.contains("at 0 66 -4: 0 submissions"), String.join("\n", out));
    }
}
