package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fancy World Animations, with a stand-in of its animation disabler (which prints each block handed
 * over) and of its swinging-block helper (which on its own calls no lantern active), plus an add-on
 * with a chain type, so hanging chains are handed over too.
 */
class FancyWorldAnimationsCompatTest {
    private static final String DISABLER = """
            package fr.madu59.fwa.api.animations;

            import net.minecraft.resources.Identifier;

            public final class AnimationDisabler {
                public static void disableForBlock(Identifier block) {
                    System.out.println("[fwa] animation disabled for " + block);
                }
            }
            """;
    private static final String HELPER = """
            package fr.madu59.fwa.utils;

            import net.minecraft.world.level.block.state.BlockState;

            public final class SwingingBlockHelper {
                public static boolean isActiveHangingLantern(BlockState state) {
                    return false;
                }
            }
            """;
    private static final String MOD = """
            package fr.madu59.fwa;

            import fr.madu59.fwa.utils.SwingingBlockHelper;
            import net.minecraft.client.Minecraft;
            import net.minecraft.world.level.block.Blocks;
            import net.minecraft.world.level.block.LanternBlock;
            import net.minecraftforge.event.TickEvent;
            import net.minecraftforge.fml.common.Mod;
            import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

            @Mod("fwa")
            public final class FwaStandIn {
                private static boolean asked;

                public FwaStandIn(FMLJavaModLoadingContext context) {
                    TickEvent.ClientTickEvent.Post.BUS.addListener(event -> {
                        if (asked || Minecraft.getInstance().level == null) return;
                        asked = true;
                        System.out.println("[fwa] hanging lantern active: " + SwingingBlockHelper.isActiveHangingLantern(
                                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true)));
                        System.out.println("[fwa] standing lantern active: " + SwingingBlockHelper.isActiveHangingLantern(
                                Blocks.LANTERN.defaultBlockState()));
                    });
                }
            }
            """;
    private static final String ADDON = """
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
            """;

    @TempDir
    Path dir;

    @Test
    void lanternsAndAddonChainsAreHandedOverAndFwaSeesOurHangingLanternsAsActive() throws Exception {
        Path fwa = StandInMods.build(dir.resolve("fwa"), Map.of(
                "fr.madu59.fwa.api.animations.AnimationDisabler", DISABLER,
                "fr.madu59.fwa.utils.SwingingBlockHelper", HELPER,
                "fr.madu59.fwa.FwaStandIn", MOD,
                "chains.ChainAddon", ADDON), Map.of("META-INF/mods.toml", "modLoader = \"javafml\"\n"
                + "[[mods]]\nmodId = \"fwa\"\nversion = \"1.0\"\n[[mods]]\nmodId = \"freechains\"\nversion = \"1.0\"\n"));
        List<String> out = StandInRun.runWith("forge", dir.resolve("game"), fwa, "join", "tick 2");
        String text = String.join("\n", out);
        assertTrue(out.contains("[fwa] animation disabled for minecraft:soul_lantern"), text);
        assertTrue(out.contains("[fwa] animation disabled for minecraft:iron_chain"), text);
        assertTrue(out.contains("[fwa] hanging lantern active: true"), text);
        assertTrue(out.contains("[fwa] standing lantern active: false"), text);
        assertFalse(out.stream().anyMatch(l -> l.contains("minecraft:stone")), text);
    }
}
