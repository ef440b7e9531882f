package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdevan.swinginglanterns.StandInRun;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Create contraptions, with a stand-in of Create's contraption and its client copy: the stand-in
 * mod assembles a hanging lantern under a chain into a contraption on the first client tick and
 * prints what the contraption renders.
 */
class CreateCompatTest {
    private static final String MOD = """
            package com.simibubi.create;

            import com.simibubi.create.content.contraptions.Contraption;
            import com.simibubi.create.content.contraptions.render.ClientContraption;
            import net.minecraft.client.Minecraft;
            import net.minecraft.core.BlockPos;
            import net.minecraft.core.registries.BuiltInRegistries;
            import net.minecraft.world.level.block.Blocks;
            import net.minecraft.world.level.block.LanternBlock;
            import net.minecraftforge.event.TickEvent;
            import net.minecraftforge.fml.common.Mod;
            import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

            @Mod("create")
            public final class CreateStandIn {
                private static boolean assembled;

                public CreateStandIn(FMLJavaModLoadingContext context) {
                    TickEvent.ClientTickEvent.Post.BUS.addListener(event -> {
                        if (assembled || Minecraft.getInstance().level == null) return;
                        assembled = true;
                        Contraption contraption = new Contraption(Minecraft.getInstance().level);
                        contraption.blocks.put(new BlockPos(0, 2, 0), Blocks.STONE.defaultBlockState());
                        contraption.blocks.put(new BlockPos(0, 1, 0), Blocks.IRON_CHAIN.defaultBlockState());
                        contraption.blocks.put(BlockPos.ZERO, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
                        ClientContraption shown = new ClientContraption(contraption);
                        shown.renderedBlockEntities.forEach(be -> System.out.println("[create] block entity "
                                + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()) + " at " + be.getBlockPos().getY()));
                        ClientContraption.RenderedBlocks blocks = shown.getRenderedBlocks();
                        for (BlockPos pos : blocks.positions()) {
                            System.out.println("[create] renders y " + pos.getY() + " as " + blocks.lookup().apply(pos));
                        }
                    });
                }
            }
            """;
    private static final String CONTRAPTION = """
            package com.simibubi.create.content.contraptions;

            import java.util.LinkedHashMap;
            import java.util.List;
            import java.util.Map;
            import java.util.Optional;
            import net.minecraft.core.BlockPos;
            import net.minecraft.world.entity.Entity;
            import net.minecraft.world.level.Level;
            import net.minecraft.world.level.block.state.BlockState;
            import net.minecraft.world.phys.AABB;

            public class Contraption {
                public final Entity entity;
                public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
                private Optional<List<AABB>> simplifiedEntityColliders = Optional.empty();

                public Contraption(Level level) {
                    entity = new Entity(level) {
                    };
                }

                public Optional<List<AABB>> getSimplifiedEntityColliders() {
                    return simplifiedEntityColliders;
                }

                private void gatherBBsOffThread() {
                }
            }
            """;
    private static final String CLIENT = """
            package com.simibubi.create.content.contraptions.render;

            import com.simibubi.create.content.contraptions.Contraption;
            import java.util.ArrayList;
            import java.util.BitSet;
            import java.util.HashMap;
            import java.util.List;
            import java.util.Map;
            import java.util.function.Function;
            import net.minecraft.core.BlockPos;
            import net.minecraft.world.level.Level;
            import net.minecraft.world.level.block.entity.BlockEntity;
            import net.minecraft.world.level.block.state.BlockState;

            public class ClientContraption {
                private final Contraption contraption;
                private final RenderLevel renderLevel = new RenderLevel();
                public final List<BlockEntity> renderedBlockEntities = new ArrayList<>();
                public final BitSet shouldRenderBlockEntities = new BitSet();

                public ClientContraption(Contraption contraption) {
                    this.contraption = contraption;
                    contraption.blocks.forEach((pos, state) -> renderLevel.getChunkAt(pos).getSections()[(pos.getY() + 64) >> 4]
                            .setBlockState(pos.getX(), pos.getY(), pos.getZ(), state));
                }

                public Level getRenderLevel() {
                    return renderLevel;
                }

                public Contraption getContraption() {
                    return contraption;
                }

                public RenderedBlocks getRenderedBlocks() {
                    return new RenderedBlocks(contraption.blocks::get, contraption.blocks.keySet());
                }

                public record RenderedBlocks(Function<BlockPos, BlockState> lookup, Iterable<BlockPos> positions) {
                }

                /** The level the contraption's blocks are drawn from; it keeps its block entities itself. */
                public static final class RenderLevel extends Level {
                    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

                    RenderLevel() {
                        super(true);
                    }

                    @Override
                    public BlockEntity getBlockEntity(BlockPos pos) {
                        return blockEntities.get(pos);
                    }

                    public void setBlockEntity(BlockEntity blockEntity) {
                        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
                    }
                }
            }
            """;

    @TempDir
    Path dir;

    @Test
    void lanternOnAContraptionGetsItsBlockEntityAndItsStaticCopyIsFiltered() throws Exception {
        Path create = StandInMods.build(dir.resolve("create"), Map.of(
                "com.simibubi.create.CreateStandIn", MOD,
                "com.simibubi.create.content.contraptions.Contraption", CONTRAPTION,
                "com.simibubi.create.content.contraptions.render.ClientContraption", CLIENT), StandInMods.modsToml("create"));
        List<String> out = StandInRun.runWith("forge", dir.resolve("game"), create, "join", "tick 1");
        String all = String.join("\n", out);
        assertTrue(out.contains("[create] block entity swinginglanterns:lantern at 0"), all);
        assertTrue(out.contains("[create] renders y 0 as Block{minecraft:air}"), all);
        assertTrue(out.contains("[create] renders y 1 as Block{minecraft:air}"), all);
        assertTrue(out.contains("[create] renders y 2 as Block{minecraft:stone}"), all);
    }
}
