/*
 * Each call to renderToTexture sets UI entity lighting, refills the shared blockModelState from
 * the model manager, and submits it under a pivot rotation. Because that state is a field, one
 * renderer instance prepares and draws one preview at a time.
 */
package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Picture-in-picture renderer that draws one block model into a GUI texture, rotated around
 * the top of the block when it hangs and around its centre otherwise.
 */
public final class LanternPreviewPictureInPictureRenderer extends PictureInPictureRenderer<LanternPreviewPictureInPictureState> {
	private final ModelManager modelManager;
	/**
	 * Reused across renders: updateBlockModelState clears it before collecting parts, so it only
	 * ever holds the current preview's model.
	 */
	private final BlockModelRenderState blockModelState = new BlockModelRenderState();

	public LanternPreviewPictureInPictureRenderer(ModelManager modelManager) {
		this.modelManager = modelManager;
	}

	@Override
	public Class<LanternPreviewPictureInPictureState> getRenderStateClass() {
		return LanternPreviewPictureInPictureState.class;
	}

	@Override
	protected void renderToTexture(LanternPreviewPictureInPictureState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
		Minecraft client = Minecraft.getInstance();
		client.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
		this.updateBlockModelState(state.blockState());
		// Empty means no model was found or it produced no parts; returning here happens before
		// pushPose, so there is nothing to pop.
		if (this.blockModelState.isEmpty()) {
			return;
		}

		BlockState blockState = state.blockState();
		boolean hanging = blockState.hasProperty(LanternBlock.HANGING) && blockState.getValue(LanternBlock.HANGING);
		// Pivot height within the block: 1.0 is the top edge a hanging lantern would swing from,
		// 0.5 the centre.
		float originY = hanging ? 1.0F : 0.5F;
		poseStack.pushPose();
		// The finally block keeps pushPose and popPose balanced even if submitting throws, so the
		// caller's pose stack is left unchanged.
		try {
			poseStack.translate(state.translation().x, state.translation().y, state.translation().z);
			// Moving to the pivot, rotating, then moving back turns the model about (0.5, originY,
			// 0.5) instead of the block's corner origin.
			poseStack.translate(0.5F, originY, 0.5F);
			poseStack.rotate(state.rotation());
			poseStack.translate(-0.5F, -originY, -0.5F);
			if (hanging) {
				// Nudge hanging lanterns up by half a pixel.
				poseStack.translate(0.0F, 0.03125F, 0.0F);
			}
			this.blockModelState.submit(poseStack, submitNodeCollector, state.light(), OverlayTexture.NO_OVERLAY, 0);
		} finally {
			poseStack.popPose();
		}
	}

	private void updateBlockModelState(BlockState blockState) {
		this.blockModelState.clear();
		BlockStateModel blockModel = ClientLanternRenderHelper.unwrapMicroscopic(this.modelManager.getBlockStateModelSet().get(blockState));
		if (blockModel == null) {
			return;
		}
		// A fixed seed makes models with random variants pick the same parts every frame, so the
		// preview stays steady.
		blockModel.collectParts(RandomSource.create(42L), this.blockModelState.setupModel(new Matrix4f(), false));
	}

	@Override
	protected float getTranslateY(int height, int guiScale) {
		// Centre the model vertically in the preview.
		return height / 2.0F;
	}

	@Override
	protected String getTextureLabel() {
		return "swinging_lantern_preview";
	}
}
