package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fabric's Indigo renderer. Terrain sections reach it with the chain already swapped by the section
 * region, so a stand-in Fabric mod also draws blocks through Indigo straight from the level, as
 * anything drawing a block outside a section would; it prints how many quads Indigo emitted.
 */
class IndigoCompatTest {
    private static final String MOD = """
            package indigouser;

            import net.fabricmc.api.ClientModInitializer;
            import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
            import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
            import net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl;
            import net.minecraft.client.Minecraft;
            import net.minecraft.client.resources.model.geometry.BakedQuad;
            import net.minecraft.core.BlockPos;
            import net.minecraft.world.level.block.state.BlockState;

            public final class IndigoUser implements ClientModInitializer {
                private static boolean drawn;
                private int quads;

                @Override
                public void onInitializeClient() {
                    ClientTickEvents.END_CLIENT_TICK.register(client -> {
                        if (drawn || client.level == null) return;
                        drawn = true;
                        for (BlockPos pos : new BlockPos[] {new BlockPos(0, 69, 0), new BlockPos(3, 69, 0)}) {
                            BlockState state = client.level.getBlockState(pos);
                            quads = 0;
                            new AltModelBlockRendererImpl().tesselateBlock(new QuadEmitter() {
                                public QuadEmitter fromBakedQuad(BakedQuad quad) { return this; }
                                public QuadEmitter emit() { quads++; return this; }
                            }, 1, 1, 1, client.level, pos, state,
                                    Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state), 0L);
                            System.out.println("[indigo] chain at " + pos.getX() + ": " + quads + " quads");
                        }
                    });
                }
            }
            """;

    @TempDir
    Path dir;

    @Test
    void indigoHidesTheChainOfASwingingLanternAndKeepsALoneChain() throws Exception {
        Path mod = StandInMods.build(dir.resolve("indigouser"), Map.of("indigouser.IndigoUser", MOD), Map.of("fabric.mod.json",
                "{\"schemaVersion\": 1, \"id\": \"indigouser\", \"entrypoints\": {\"client\": [\"indigouser.IndigoUser\"]}}"));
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
