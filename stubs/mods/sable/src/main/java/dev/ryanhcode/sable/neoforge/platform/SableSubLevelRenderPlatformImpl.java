// Stands in for Sable's SableSubLevelRenderPlatformImpl: it tesselates a sub-level's blocks (here: prints the scale each is drawn at).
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
        // Unlike Sable's, emits no vertices; model, consumer, random, seed, overlay and render
        // type go unused.
        System.out.println("[sable] " + state.getBlock() + " drawn at scale "
                + pose.last().pose().getScale(new Vector3f()).x);
    }
}
