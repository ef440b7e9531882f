/*
 * Draws one lantern block model into an offscreen texture for a GUI preview, turned by the
 * rotation carried in LanternPreviewPictureInPictureState. Each renderToTexture call sets UI
 * entity lighting, resolves the state's block model into a single reused BlockModelRenderState,
 * and submits it inside a pushed pose, so the pose stack is left as it was found.
 */
package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class LanternPreviewPictureInPictureRenderer extends PictureInPictureRenderer<LanternPreviewPictureInPictureState> {
    private final BlockModelResolver blockModelResolver;
    /**
     * Kept for the life of the renderer and refilled on every call, so it holds only the model for
     * the current preview.
     */
    private final BlockModelRenderState blockModelState = new BlockModelRenderState();

    public LanternPreviewPictureInPictureRenderer(ModelManager modelManager) {
        this.blockModelResolver = new BlockModelResolver(modelManager);
    }

    @Override
    public Class<LanternPreviewPictureInPictureState> getRenderStateClass() {
        return LanternPreviewPictureInPictureState.class;
    }

    @Override
    protected void renderToTexture(LanternPreviewPictureInPictureState state, PoseStack pose, SubmitNodeCollector queue) {
        Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);

        // The reused model state is emptied before the resolver fills it for this preview's block
        // state.
        this.blockModelState.clear();
        this.blockModelResolver.update(this.blockModelState, state.blockState(), DisplayRenderer.BLOCK_DISPLAY_CONTEXT);
        // When no model resolves for the block state, nothing is drawn and the pose is never
        // pushed.
        if (this.blockModelState.isEmpty()) {
            return;
        }

        BlockState blockState = state.blockState();
        boolean hanging = blockState.hasProperty(LanternBlock.HANGING) && blockState.getValue(LanternBlock.HANGING);
        // Hanging lanterns turn about the top centre of their block (y = 1), standing ones about
        // the block centre (y = 0.5).
        float pivotY = hanging ? 1.0F : 0.5F;

        pose.pushPose();
        pose.translate(state.translation().x, state.translation().y, state.translation().z);
        // Moving to the pivot, rotating and moving back makes the rotation turn the model about
        // the pivot instead of the block's corner.
        pose.translate(0.5F, pivotY, 0.5F);
        pose.mulPose(state.rotation());
        pose.translate(-0.5F, -pivotY, -0.5F);
        if (hanging) {
            // After rotation, a hanging model is raised by 1/32 of a block.
            pose.translate(0.0F, 0.03125F, 0.0F);
        }

        this.blockModelState.submit(pose, queue, state.light(), OverlayTexture.NO_OVERLAY, 0);

        pose.popPose();
    }

    @Override
    protected float getTranslateY(int height, int textureHeight) {
        return height / 2.0F;
    }

    @Override
    protected String getTextureLabel() {
        return "swinging_lantern_preview";
    }
}
