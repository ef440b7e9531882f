// Stand-in for the game class net.minecraft.client.renderer.block.BlockModelRenderState.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * A block model set up for drawing on its own (outside the terrain): the parts a model collected,
 * the transform they are drawn with, and whether they are translucent.
 */
public class BlockModelRenderState {
    private final List<BlockStateModelPart> parts = new ArrayList<>();
    private final Matrix4f transform = new Matrix4f();
    private final RandomSource random = RandomSource.create(0L);
    private boolean translucent;

    /** Starts a model: the list a model adds its parts to. */
    public List<BlockStateModelPart> setupModel(Matrix4fc transform, boolean translucent) {
        this.transform.set(transform);
        this.translucent = translucent;
        parts.clear();
        return parts;
    }

    /** A random source reseeded with {@code seed}, for picking model variants. */
    public RandomSource scratchRandomSource(long seed) {
        random.setSeed(seed);
        return random;
    }

    public void clear() {
        parts.clear();
        transform.identity();
        translucent = false;
    }

    /** Submits the parts through the transform, on the block sheet. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (parts.isEmpty()) return;
        poseStack.pushPose();
        try {
            poseStack.mulPose(transform);
            collector.submitBlockModel(poseStack,
                    translucent ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet(),
                    List.copyOf(parts), new int[0], light, overlay, outlineColor);
        } finally {
            poseStack.popPose();
        }
    }
}
