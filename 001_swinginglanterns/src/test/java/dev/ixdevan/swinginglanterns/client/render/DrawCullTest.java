package dev.ixdevan.swinginglanterns.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The draw cull on Fabric, whose level renderer hands it every lantern, in view or not; NeoForge's cull by the renderer's box. */
class DrawCullTest {
    private static final String[] SCRIPT = {
        "block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:lantern hanging=true",
        "block 0 70 -14 minecraft:stone", "block 0 69 -14 minecraft:lantern hanging=true",
        "join", "tick 5", "poses"};

    @TempDir
    Path dir;

    @Test
    void aLanternBehindThePlayerIsNotDrawnUnlessIrisHasAShaderPackInUse() throws Exception {
        List<String> out = StandInRun.run("fabric", dir.resolve("plain"), SCRIPT);
        String all = String.join("\n", out);
        assertTrue(all.contains("off-screen draw cull on: swinging lanterns outside the view are not drawn"), all);
        assertTrue(out.contains("at 0 69 -14: 0 submissions"), all);
        assertTrue(out.contains("at 0 69 0: 1 submissions"), all);

        Path shaders = dir.resolve("shaders");
        Files.createDirectories(shaders.resolve("shaderpacks/Pack"));
        Files.createDirectories(shaders.resolve("config"));
        Files.writeString(shaders.resolve("config/iris.properties"), "enableShaders=true\nshaderPack=Pack\n");
        out = StandInRun.runWith("fabric", shaders, StandInRun.standInMod("iris"), SCRIPT);
        all = String.join("\n", out);
        assertTrue(all.contains("off-screen draw cull off while a shader pack is in use"), all);
        assertTrue(out.contains("at 0 69 -14: 1 submissions"), all);
    }

    /** NeoForge culls by the box the renderer gives, the whole assembly: a lantern whose own block alone is out of view is drawn. */
    @Test
    void onNeoForgeALanternIsCulledByItsRenderersAssemblyBox() throws Exception {
        List<String> out = StandInRun.run("neoforge", dir.resolve("neoforge"), "block -3 66 -7 minecraft:stone",
                "block -3 65 -7 minecraft:lantern hanging=true", "join", "tick 5", "poses");
        assertTrue(out.contains("at -3 65 -7: 1 submissions"), String.join("\n", out));
    }
}
