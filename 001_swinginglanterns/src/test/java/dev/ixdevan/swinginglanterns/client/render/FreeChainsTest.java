/*
 * Builds a small add-on mod with StandInRun.testMod and runs the same world script with and
 * without it, to show that a column of chains with nothing hanging below only gets a block entity
 * and renderer submissions once the add-on is loaded. The first test compares the two runs:
 * without the add-on nothing is rendered, and with it the lowest link at 0 68 0 is drawn by the
 * renderer while the terrain meshes nothing there. The second test hangs chains after the player
 * joins, so they arrive as client block changes, and checks that the block entity moves down to
 * the new lowest link. Each run writes into its own subfolder of the temporary directory.
 */
package dev.ixdevan.swinginglanterns.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A chain that hangs free, with no lantern, swings once an add-on installs a chain type. */
class FreeChainsTest {
    @TempDir
    Path dir;

    private Path chainAddon() throws Exception {
        // Hands StandInRun.testMod the add-on's class and a minimal mods.toml (javafml loader, mod
        // id freechains, version 1.0), placed under dir/addon; the returned path is what runWith
        // loads.
        return StandInRun.testMod(dir.resolve("addon"), chains.ChainAddon.class, "META-INF/mods.toml",
                "modLoader = \"javafml\"\n[[mods]]\nmodId = \"freechains\"\nversion = \"1.0\"\n");
    }

    @Test
    void chainOnlyColumnIsDrawnByTheRendererOnceAChainTypeIsInstalled() throws Exception {
        Path addon = chainAddon();
        // Stone at y 70 holds two chain links at y 69 and 68 with nothing below them; after join
        // and five ticks the run prints the poses and the terrain mesh of the lowest link.
        String[] world = {"block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:iron_chain", "block 0 68 0 minecraft:iron_chain",
            "join", "tick 5", "poses", "terrain 0 68 0"};
        // Each run gets its own directory so the two runs never share files.
        List<String> without = StandInRun.run("forge", dir.resolve("without"), world);
        assertTrue(without.contains("no block entity was rendered"), String.join("\n", without));
        List<String> with = StandInRun.runWith("forge", dir.resolve("with"), addon, world);
        String text = String.join("\n", with);
        // The submission count matches the column's link count, as the one-link column at 3 69 0
        // in the next test shows with 1.
        assertTrue(with.contains("at 0 68 0: 2 submissions"), text);
        assertTrue(text.contains("minecraft:block/iron_chain pos=(0."), text);
        // The terrain leaves the lowest link to the renderer.
        assertTrue(with.stream().anyMatch(l -> l.startsWith("terrain at 0 68 0") && l.endsWith("render shape INVISIBLE, nothing meshed")), text);
    }

    @Test
    void chainHungAfterJoinIsTakenThroughTheClientBlockChange() throws Exception {
        // The second link at 0 68 0 and the whole column at x 3 are placed after join, so they
        // reach the client as block changes rather than as part of the joined world.
        List<String> out = StandInRun.runWith("forge", dir.resolve("late"), chainAddon(), "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:iron_chain", "join", "tick 5", "block 0 68 0 minecraft:iron_chain",
                "block 3 70 0 minecraft:stone", "block 3 69 0 minecraft:iron_chain", "tick 5", "poses");
        String text = String.join("\n", out);
        // The longer column swings from its new lowest link, the old one gave up its block entity.
        assertTrue(out.contains("at 0 68 0: 2 submissions"), text);
        assertTrue(out.contains("at 3 69 0: 1 submissions"), text);
        // No line for 0 69 0 means the old lowest link lost its block entity once a link was added
        // below it.
        assertFalse(text.contains("at 0 69 0:"), text);
    }
}
