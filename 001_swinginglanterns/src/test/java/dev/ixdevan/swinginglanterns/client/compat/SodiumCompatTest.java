package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sodium's terrain meshing, with its stand-in jar (its level slice, the view it meshes sections from, and its block renderer). */
class SodiumCompatTest {
    @TempDir
    Path dir;

    @Test
    void sodiumsSliceHidesTheChainAndItsBlockRendererShrinksTheSwingingLantern() throws Exception {
        List<String> out = StandInRun.runWith("forge", dir.resolve("game"), StandInRun.standInMod("sodium"),
                "block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:iron_chain", "block 0 68 0 minecraft:lantern hanging=true",
                "block 3 69 0 minecraft:iron_chain", "join", "terrain 0 69 0", "terrain 3 69 0", "terrain 0 68 0", "tick 201");
        String text = String.join("\n", out);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("terrain at 0 68 0 (LevelSlice)") && l.endsWith("size 0.000")), text);
        // The audit sees the block renderer's hook; the meshing task's hook is one no file holds.
        assertTrue(out.stream().anyMatch(l -> l.contains("suppression hooks applied") && l.contains("SodiumBlockRendererMixin")), text);
        assertTrue(text.contains("Terrain backend Sodium 0.6 or newer (net.caffeinemc.mods) is installed but only partly covered:"
                + " SodiumChunkBuilderMeshingTaskMixin did not apply"), text);
        assertTrue(out.contains("terrain at 0 69 0 (LevelSlice): Block{minecraft:iron_chain}[axis=y,waterlogged=false]"
                + " (the mesher sees Block{minecraft:air}) has render shape INVISIBLE, nothing meshed"), String.join("\n", out));
        // A chain with no lantern below stays.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("terrain at 3 69 0 (LevelSlice)") && l.endsWith("size 1.000")));
    }
}
