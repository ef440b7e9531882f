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
 * Sable sub-levels, with a stand-in of Sable's block tesselation (it prints the scale each block is
 * drawn at) and a stand-in Sable mod that draws a hanging lantern and a stone block of a sub-level
 * on the first client tick; then the suppression audit reports Sable 200 ticks after login.
 */
class SableCompatTest {
    private static final String PLATFORM = """
            package dev.ryanhcode.sable.neoforge.platform;

            import com.mojang.blaze3d.vertex.PoseStack;
            import com.mojang.blaze3d.vertex.VertexConsumer;
            import net.minecraft.client.renderer.block.BlockAndTintGetter;
            import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
            import net.minecraft.client.renderer.rendertype.RenderType;
            import net.minecraft.core.BlockPos;
            import net.minecraft.util.RandomSource;
            import net.minecraft.world.level.block.state.BlockState;
            import org.joml.Vector3f;

            public class SableSubLevelRenderPlatformImpl {
                public void tesselateBlock(BlockAndTintGetter level, BlockStateModel model, BlockState state, BlockPos pos,
                        PoseStack pose, VertexConsumer consumer, RandomSource random, long seed, int overlay, RenderType type) {
                    System.out.println("[sable] " + state.getBlock() + " drawn at scale "
                            + pose.last().pose().getScale(new Vector3f()).x);
                }
            }
            """;
    private static final String MOD = """
            package dev.ryanhcode.sable;

            import com.mojang.blaze3d.vertex.PoseStack;
            import dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl;
            import net.minecraft.client.Minecraft;
            import net.minecraft.core.BlockPos;
            import net.minecraft.util.RandomSource;
            import net.minecraft.world.level.block.Blocks;
            import net.minecraft.world.level.block.LanternBlock;
            import net.minecraft.world.level.block.state.BlockState;
            import net.neoforged.bus.api.IEventBus;
            import net.neoforged.fml.common.Mod;
            import net.neoforged.neoforge.client.event.ClientTickEvent;
            import net.neoforged.neoforge.common.NeoForge;

            @Mod("sable")
            public final class SableStandIn {
                private static boolean drawn;

                public SableStandIn(IEventBus modBus) {
                    NeoForge.EVENT_BUS.addListener(SableStandIn::onClientTick);
                }

                private static void onClientTick(ClientTickEvent.Post event) {
                    Minecraft mc = Minecraft.getInstance();
                    if (drawn || mc.level == null) return;
                    drawn = true;
                    SableSubLevelRenderPlatformImpl platform = new SableSubLevelRenderPlatformImpl();
                    for (BlockState state : new BlockState[] {
                            Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true), Blocks.STONE.defaultBlockState()}) {
                        PoseStack pose = new PoseStack();
                        platform.tesselateBlock(mc.level, mc.getModelManager().getBlockStateModelSet().get(state), state,
                                BlockPos.ZERO, pose, null, RandomSource.create(0L), 0L, 0, null);
                    }
                }
            }
            """;
    private static final String AUDIT_APPLIED = "Static-lantern suppression hooks applied";

    @TempDir
    Path dir;

    @Test
    void sableDrawsTheStaticLanternMicroscopicallyAndTheAuditReportsItCovered() throws Exception {
        Path sable = StandInMods.build(dir.resolve("sable"), Map.of(
                "dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl", PLATFORM,
                "dev.ryanhcode.sable.SableStandIn", MOD),
                Map.of("META-INF/neoforge.mods.toml", "[[mods]]\nmodId = \"sable\"\nversion = \"1.0\"\n"));
        List<String> out = StandInRun.runWith("neoforge", dir.resolve("with"), sable, "join", "tick 202");
        String text = String.join("\n", out);
        assertTrue(out.stream().anyMatch(l -> l.equals("[sable] Block{minecraft:lantern} drawn at scale 1.0E-4")), text);
        assertTrue(out.stream().anyMatch(l -> l.equals("[sable] Block{minecraft:stone} drawn at scale 1.0")), text);
        assertTrue(out.stream().anyMatch(l -> l.contains(AUDIT_APPLIED) && l.contains("SableSubLevelRenderPlatformImplMixin")), text);
        assertTrue(out.stream().anyMatch(l -> l.contains("Terrain backend Sable is installed and covered.")), text);

        List<String> without = StandInRun.run("neoforge", dir.resolve("without"), "join", "tick 202");
        assertTrue(without.stream().anyMatch(l -> l.contains(AUDIT_APPLIED)), String.join("\n", without));
        assertFalse(without.stream().anyMatch(l -> l.contains("Sable")), String.join("\n", without));
    }
}
