package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Macaw's Lights wall lanterns, with a stand-in of that mod's wall lantern block. */
class MacawsCompatTest {
    private static final String MOD = """
            package net.kikoz.mcwlights;

            import net.kikoz.mcwlights.objects.WallLantern;
            import net.minecraft.core.Registry;
            import net.minecraft.core.registries.BuiltInRegistries;
            import net.minecraft.resources.Identifier;
            import net.minecraft.world.level.block.state.BlockBehaviour;
            import net.minecraftforge.fml.common.Mod;
            import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

            @Mod("mcwlights")
            public final class McwLightsStandIn {
                public McwLightsStandIn(FMLJavaModLoadingContext context) {
                    Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("mcwlights", "iron_wall_lantern"),
                            new WallLantern(BlockBehaviour.Properties.of().noCollision()));
                }
            }
            """;
    private static final String BLOCK = """
            package net.kikoz.mcwlights.objects;

            import net.minecraft.core.Direction;
            import net.minecraft.world.level.block.Block;
            import net.minecraft.world.level.block.HorizontalDirectionalBlock;
            import net.minecraft.world.level.block.state.BlockState;
            import net.minecraft.world.level.block.state.StateDefinition;

            public class WallLantern extends HorizontalDirectionalBlock {
                public WallLantern(Properties properties) {
                    super(properties);
                    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
                }

                @Override
                protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                    builder.add(FACING);
                }
            }
            """;

    @TempDir
    Path dir;

    private List<String> run(String config, String... script) throws Exception {
        Path mod = StandInMods.build(dir.resolve("mcwlights"), Map.of(
                "net.kikoz.mcwlights.McwLightsStandIn", MOD,
                "net.kikoz.mcwlights.objects.WallLantern", BLOCK), StandInMods.modsToml("mcwlights"));
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config/swinginglanterns"));
        Files.writeString(game.resolve("config/swinginglanterns/swinginglanterns.json"), "{\"schemaVersion\": 26" + config + "}");
        return StandInRun.runWith("forge", game, mod, script);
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
