package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fabric's Indigo renderer. Terrain sections reach it with the chain already swapped by the section
 * region, so a test Fabric mod ({@code indigouser.IndigoUser}) also draws blocks through Indigo
 * straight from the level, as anything drawing a block outside a section would; it prints how many
 * quads Indigo emitted.
 */
class IndigoCompatTest {
    @TempDir
    Path dir;

    @Test
    void indigoHidesTheChainOfASwingingLanternAndKeepsALoneChain() throws Exception {
        Path mod = StandInRun.testMod(dir.resolve("indigouser"), indigouser.IndigoUser.class, "fabric.mod.json",
                "{\"schemaVersion\": 1, \"id\": \"indigouser\", \"entrypoints\": {\"client\": [\"indigouser.IndigoUser\"]}}");
        List<String> out = StandInRun.runWith("fabric", dir.resolve("game"), mod,
                "block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:iron_chain", "block 0 68 0 minecraft:lantern hanging=true",
                "block 3 69 0 minecraft:iron_chain", "join", "tick 1", "terrain 3 69 0");
        String text = String.join("\n", out);
        assertTrue(out.contains("[indigo] chain at 0: 0 quads"), text);
        assertTrue(out.contains("[indigo] chain at 3: 6 quads"), text);
        // Fabric's terrain meshing goes through Indigo too.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("terrain at 3 69 0 (Indigo)") && l.endsWith("size 1.000")), text);
    }
}
