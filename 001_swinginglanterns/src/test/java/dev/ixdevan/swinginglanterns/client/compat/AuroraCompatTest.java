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

/** Aurora's Lanterns wall lanterns, with a stand-in of that mod's wall lantern and its own renderer. */
class AuroraCompatTest {
    private static final String MOD = """
            package dev.lambdaurora.auroraslanterns;

            import dev.lambdaurora.auroraslanterns.block.WallLanternBlock;
            import java.util.Set;
            import net.minecraft.core.Registry;
            import net.minecraft.core.registries.BuiltInRegistries;
            import net.minecraft.resources.Identifier;
            import net.minecraft.world.level.block.entity.BlockEntityType;
            import net.minecraft.world.level.block.state.BlockBehaviour;
            import net.minecraftforge.client.event.EntityRenderersEvent;
            import net.minecraftforge.fml.common.Mod;
            import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

            @Mod("auroraslanterns")
            public final class AuroraStandIn {
                public AuroraStandIn(FMLJavaModLoadingContext context) {
                    Identifier id = Identifier.fromNamespaceAndPath("auroraslanterns", "wall_lantern");
                    WallLanternBlock block = Registry.register(BuiltInRegistries.BLOCK, id, new WallLanternBlock(BlockBehaviour.Properties.of()));
                    WallLanternBlock.TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                            new BlockEntityType<>(WallLanternBlock.Entity::new, Set.of(block)));
                    EntityRenderersEvent.RegisterRenderers.BUS.addListener(event ->
                            event.registerBlockEntityRenderer(WallLanternBlock.TYPE, ctx -> new WallLanternBlock.OwnRenderer()));
                }
            }
            """;
    private static final String BLOCK = """
            package dev.lambdaurora.auroraslanterns.block;

            import com.mojang.blaze3d.vertex.PoseStack;
            import net.minecraft.client.renderer.SubmitNodeCollector;
            import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
            import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
            import net.minecraft.client.renderer.state.level.CameraRenderState;
            import net.minecraft.core.BlockPos;
            import net.minecraft.core.Direction;
            import net.minecraft.util.StringRepresentable;
            import net.minecraft.world.level.block.Block;
            import net.minecraft.world.level.block.Blocks;
            import net.minecraft.world.level.block.EntityBlock;
            import net.minecraft.world.level.block.HorizontalDirectionalBlock;
            import net.minecraft.world.level.block.entity.BlockEntity;
            import net.minecraft.world.level.block.entity.BlockEntityType;
            import net.minecraft.world.level.block.state.BlockState;
            import net.minecraft.world.level.block.state.StateDefinition;
            import net.minecraft.world.level.block.state.properties.EnumProperty;

            public class WallLanternBlock extends HorizontalDirectionalBlock implements EntityBlock {
                public static final EnumProperty<Extension> EXTENSION = EnumProperty.create("extension", Extension.class);
                public static BlockEntityType<Entity> TYPE;

                public WallLanternBlock(Properties properties) {
                    super(properties);
                    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(EXTENSION, Extension.WALL));
                }

                @Override
                protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                    builder.add(FACING, EXTENSION);
                }

                public BlockState getLanternState(BlockState state) {
                    return Blocks.LANTERN.defaultBlockState();
                }

                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return new Entity(pos, state);
                }

                public enum Extension implements StringRepresentable {
                    NONE, WALL;

                    @Override
                    public String getSerializedName() {
                        return name().toLowerCase();
                    }
                }

                public static final class Entity extends BlockEntity {
                    public Entity(BlockPos pos, BlockState state) {
                        super(TYPE, pos, state);
                    }
                }

                /** Aurora's own renderer: it draws nothing the stand-in game records. */
                public static final class OwnRenderer implements BlockEntityRenderer<Entity, BlockEntityRenderState> {
                    @Override
                    public BlockEntityRenderState createRenderState() {
                        return new BlockEntityRenderState();
                    }

                    @Override
                    public void submit(BlockEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
                    }
                }
            }
            """;
    private static final String CALM = "{\"schemaVersion\": 26, \"amplitudeX\": 0, \"amplitudeZ\": 0, "
            + "\"yawAmplitude\": 0, \"spinAmplitude\": 0, \"windDirectionalLean\": 0%s}";

    @TempDir
    Path dir;

    private List<String> run(String config, String... script) throws Exception {
        Path mod = StandInMods.build(dir.resolve("aurora"), Map.of(
                "dev.lambdaurora.auroraslanterns.AuroraStandIn", MOD,
                "dev.lambdaurora.auroraslanterns.block.WallLanternBlock", BLOCK), StandInMods.modsToml("auroraslanterns"));
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config/swinginglanterns"));
        Files.writeString(game.resolve("config/swinginglanterns/swinginglanterns.json"), String.format(CALM, config));
        return StandInRun.runWith("forge", game, mod, script);
    }

    @Test
    void wallLanternIsTakenOverAndAServerBlockEventSwingsIt() throws Exception {
        List<String> out = run("", "block 0 66 -3 minecraft:stone", "block 0 66 -4 auroraslanterns:wall_lantern",
                "join", "tick 5", "poses", "block_event 0 66 -4 1 2", "tick 6", "poses");
        List<Map<String, double[]>> poses = PoseLines.read(out);
        double[] still = poses.get(0).get("0 66 -4");
        double[] swung = poses.get(1).get("0 66 -4");
        assertTrue(still != null && swung != null, String.join("\n", out));
        assertEquals(0.0, PoseLines.maxTilt(poses.subList(0, 1), "0 66 -4"), 0.01);
        // Data 2 swings it south.
        assertTrue(swung[2] - still[2] > 0.01, String.join("\n", out));
    }

    @Test
    void withTheOptionOffAuroraKeepsItsOwnRenderer() throws Exception {
        List<String> out = run(", \"physicsAuroraWallLanterns\": false",
                "block 0 66 -4 auroraslanterns:wall_lantern", "join", "tick 2", "poses");
        assertTrue(out.contains("at 0 66 -4: 0 submissions"), String.join("\n", out));
    }
}
