/*
 * Renders a chime block entity by collecting its block model's parts and submitting them at
 * whatever pose the stack holds on entry; it never changes the pose itself.
 */
package example.chimes;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.RandomSource;

/** Draws the chime's block model where the pose stands; the mod's wrapper swings that pose. */
public class ChimeRenderer implements BlockEntityRenderer<ChimeBlockEntity, BlockEntityRenderState> {
    /**
     * Nothing from the context is kept; models are looked up from the Minecraft instance at submit
     * time.
     */
    public ChimeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public BlockEntityRenderState createRenderState() {
        return new BlockEntityRenderState();
    }

    @Override
    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state.blockState)
                .collectParts(RandomSource.create(state.blockPos.asLong()), parts);
        // Drawn with the cutout block-item sheet and NO_OVERLAY, so no damage or hurt tint is
        // applied.
        collector.submitBlockModel(poseStack, Sheets.cutoutBlockItemSheet(), parts, new int[0],
                state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
    }
}
