package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Macaw's Lights wall lanterns, with its stand-in jar (its wall lantern block). */
class MacawsCompatTest {
    @TempDir
    Path dir;

    private List<String> run(String config, String... script) throws Exception {
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config/swinginglanterns"));
        Files.writeString(game.resolve("config/swinginglanterns/swinginglanterns.json"), "{\"schemaVersion\": 26" + config + "}");
        return StandInRun.runWith("forge", game, StandInRun.standInMod("macaws"), script);
    }

    /**
     * The stand-in game's models are one-sprite cubes, which the mod cannot split into bracket and
     * lantern, so it draws the whole wall lantern unswung through its own block entity.
     */
    @Test
    void wallLanternGetsAClientBlockEntityDrawnByTheMod() throws Exception {
        List<String> out = run("", "block 0 66 -3 minecraft:stone", "block 0 66 -4 mcwlights:iron_wall_lantern",
                "join", "tick 2", "poses");
        assertTrue(out.contains("at 0 66 -4: 1 submissions"), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  block_model") && l.contains("mcwlights:block/iron_wall_lantern")));
    }

    @Test
    void withTheOptionOffItStaysPlainDecor() throws Exception {
        List<String> out = run(", \"physicsMacawsWallLanterns\": false",
                "block 0 66 -4 mcwlights:iron_wall_lantern", "join", "tick 2", "poses");
        assertTrue(out.contains("no block entity was rendered"), String.join("\n", out));
    }
}
