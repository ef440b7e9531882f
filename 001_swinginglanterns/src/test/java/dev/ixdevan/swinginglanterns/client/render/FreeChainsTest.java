package dev.ixdevan.swinginglanterns.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;
import dev.ixdevan.swinginglanterns.client.compat.StandInMods;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A chain that hangs free, with no lantern, swings once an add-on installs a chain type. */
class FreeChainsTest {
    @TempDir
    Path dir;

    private Path chainAddon() throws Exception {
        return StandInMods.build(dir.resolve("addon"), Map.of("chains.ChainAddon", """
                package chains;
                import dev.ixdevan.swinginglanterns.api.*;
                import net.minecraft.world.level.block.ChainBlock;
                import net.minecraft.world.level.block.state.BlockState;
                @net.minecraftforge.fml.common.Mod("freechains")
                public final class ChainAddon implements SwingingLanternsAddon {
                    public ChainAddon(net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext context) {
                        SwingingLanternsApi.registerAddon(this);
                    }
                    public String modId() { return "freechains"; }
                    public int requiredApiVersion() { return 1; }
                    public void registerClient(ClientRegistrar registrar) {
                        registrar.hangingChains(new SwingingType<BlockState>() {
                            public String id() { return "freechains:chain"; }
                            public boolean claims(BlockState state) { return state.getBlock() instanceof ChainBlock; }
                            public SwingBody body(BlockState state) {
                                return SwingBody.builder().pivot(0.5, 1.0, 0.5).suspension(0.5).capsule(0.1, 0.4).hangsFromChains(true).build();
                            }
                        });
                    }
                }
                """), StandInMods.modsToml("freechains"));
    }

    @Test
    void chainOnlyColumnIsDrawnByTheRendererOnceAChainTypeIsInstalled() throws Exception {
        Path addon = chainAddon();
        String[] world = {"block 0 70 0 minecraft:stone", "block 0 69 0 minecraft:iron_chain", "block 0 68 0 minecraft:iron_chain",
            "join", "tick 5", "poses"};
        List<String> without = StandInRun.run("forge", dir.resolve("without"), world);
        assertTrue(without.contains("no block entity was rendered"), String.join("\n", without));
        List<String> with = StandInRun.runWith("forge", dir.resolve("with"), addon, world);
        String text = String.join("\n", with);
        assertTrue(with.contains("at 0 68 0: 2 submissions"), text);
        assertTrue(text.contains("minecraft:block/iron_chain pos=(0."), text);
    }

    @Test
    void chainHungAfterJoinIsTakenThroughTheClientBlockChange() throws Exception {
        List<String> out = StandInRun.runWith("forge", dir.resolve("late"), chainAddon(), "block 0 70 0 minecraft:stone",
                "block 0 69 0 minecraft:iron_chain", "join", "tick 5", "block 0 68 0 minecraft:iron_chain",
                "block 3 70 0 minecraft:stone", "block 3 69 0 minecraft:iron_chain", "tick 5", "poses");
        String text = String.join("\n", out);
        // The longer column swings from its new lowest link, the old one gave up its block entity.
        assertTrue(out.contains("at 0 68 0: 2 submissions"), text);
        assertTrue(out.contains("at 3 69 0: 1 submissions"), text);
        assertFalse(text.contains("at 0 69 0:"), text);
    }
}
