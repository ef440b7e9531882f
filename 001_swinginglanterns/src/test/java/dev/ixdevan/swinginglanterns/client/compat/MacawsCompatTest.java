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

/** Macaw's Lights wall lanterns, with its stand-in jar (its wall lantern block). */
class MacawsCompatTest {
    private static final String CALM = ", \"amplitudeX\": 0, \"amplitudeZ\": 0, \"yawAmplitude\": 0, \"spinAmplitude\": 0, "
            + "\"windDirectionalLean\": 0";

    @TempDir
    Path dir;

    private List<String> run(String config, String... script) throws Exception {
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config/swinginglanterns"));
        Files.writeString(game.resolve("config/swinginglanterns/swinginglanterns.json"), "{\"schemaVersion\": 26" + config + "}");
        return StandInRun.runWith("forge", game, StandInRun.standInMod("macaws"), script);
    }

    /**
     * Its model has a bracket part and a lantern part (two sprites), which the mod splits: drawn by
     * the mod's own block entity, the bracket stays on the wall and the lantern swings when hit.
     */
    @Test
    void wallLanternsBracketStaysAndItsLanternSwings() throws Exception {
        List<String> out = run(CALM, "block 0 66 -3 minecraft:stone", "block 0 66 -4 mcwlights:iron_wall_lantern",
                "join", "tick 2", "poses", "attack 0 66 -4", "tick 4", "poses", "terrain 0 66 -4");
        String text = String.join("\n", out);
        List<Map<String, double[]>> poses = PoseLines.read(out);
        assertTrue(out.contains("at 0 66 -4: 2 submissions"), text);
        assertEquals(2, out.stream().filter(l -> l.equals("  block_model cutout_block_item_sheet [part[mcwlights:block/iron_bracket]]"
                + " pos=(0.000, 66.000, -4.000) rot=(0.00, 0.00, 0.00)")).count(), text);
        assertEquals(0.0, PoseLines.maxTilt(poses.subList(0, 1), "0 66 -4"), 0.01);
        assertTrue(PoseLines.maxTilt(poses.subList(1, 2), "0 66 -4") > 1, text);
        // The terrain gets the moving block in its place, which it does not mesh.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("terrain at 0 66 -4") && l.endsWith("render shape INVISIBLE, nothing meshed")), text);
    }

    @Test
    void withTheOptionOffItStaysPlainDecor() throws Exception {
        List<String> out = run(", \"physicsMacawsWallLanterns\": false",
                "block 0 66 -4 mcwlights:iron_wall_lantern", "join", "tick 2", "poses");
        assertTrue(out.contains("no block entity was rendered"), String.join("\n", out));
    }
}
