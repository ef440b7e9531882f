/*
 * Draws a bell and a hanging sign for a settings preview with the game's own bell model and block
 * entity renderer. The bell model is baked on first use and submitted in its rest pose with the
 * caller's light and tint. The sign is a lazily made HangingSignBlockEntity at the origin, using
 * the state from YarnPreviewStates and the renderer found in the dispatcher's map. Its render
 * state and text are cached and rebuilt only when the renderer or the line changes. Plain
 * full-sign passes submit straight to the queue; every other pass goes through one shared tinting
 * wrapper that is released after each submit.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewBlock;
import dev.ixdevan.swinginglanterns.client.util.ClientBlockRenderLayerCompat;
import dev.ixdevan.swinginglanterns.mixin.client.BlockEntityRenderManagerAccessor;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.bell.BellModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BellRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The bell and hanging sign for the SETTINGS viewer, rendered through the
 * real block entity renderers.
 *
 * <p>The bell is drawn at rest. Sign passes that are tinted or keep only
 * part of the sign go through a {@link TintedRenderCommandQueue}.
 */
public final class YarnPreviewBlockEntities {

	/**
	 * One state reused for every bell pass, so each submit draws the model in the same rest pose.
	 */
	private static final BellModel.State BELL_AT_REST = new BellModel.State(0.0f, null);

	/**
	 * Baked on the first renderBell call, then kept for the life of this object.
	 */
	private BellModel bellModel;

	/**
	 * Made by sign() on first use; it is never placed in a level.
	 */
	private BlockEntity sign;
	private BlockEntityRenderer<?, ?> signRenderer;
	/**
	 * Paired with signRenderer: a render state is rebuilt whenever the looked-up renderer differs
	 * from the one that made it.
	 */
	private BlockEntityRenderState signState;
	/**
	 * Memo for text(): signText is rebuilt only when the requested line differs from signLine.
	 */
	private String signLine;
	private SignText signText;

	private final CameraRenderState camera = new CameraRenderState();
	private final TintedRenderCommandQueue signTinter = new TintedRenderCommandQueue();

	public YarnPreviewBlockEntities() {

		// A fixed, initialized camera at the origin for the renderers.
		this.camera.pos = Vec3.ZERO;
		this.camera.entityPos = Vec3.ZERO;
		this.camera.blockPos = BlockPos.ZERO;
		this.camera.orientation = new Quaternionf();
		this.camera.initialized = true;
	}

	/**
	 * Uses the bell texture's solid entity render type and its atlas sprite, with no overlay.
	 */
	public void renderBell(PoseStack matrices, SubmitNodeCollector queue, int light, int tint) {
		Minecraft client = Minecraft.getInstance();
		BellModel model = this.bellModel;

		if (model == null) {
			model = new BellModel(client.getEntityModels().bakeLayer(ModelLayers.BELL));
			this.bellModel = model;
		}

		// A new stack seeded with the caller's top pose, so the submit never pushes or pops the
		// caller's stack.
		PoseStack own = new PoseStack();

		own.last().set(matrices.last());
		queue.submitModel(model, BELL_AT_REST, own,
				BellRenderer.BELL_TEXTURE.renderType(ClientBlockRenderLayerCompat::entitySolid),
				light, OverlayTexture.NO_OVERLAY, tint,
				client.getAtlasManager().get(BellRenderer.BELL_TEXTURE), 0, null);
	}

	/**
	 * The sign, optionally without its text.
	 */
	public void renderSign(
			PoseStack matrices, SubmitNodeCollector queue, int light, int tint,
			String line, boolean withoutText) {
		// true maps to keep mode 1, the sign without its text; false maps to 0, the whole sign.
		renderSign(matrices, queue, light, tint, line, withoutText ? 1 : 0);
	}

	/**
	 * Only the sign's text, without the board around it.
	 */
	public void renderSignText(
			PoseStack matrices, SubmitNodeCollector queue, int light, int tint, String line) {
		renderSign(matrices, queue, light, tint, line, 2);
	}

	/**
	 * keepMode: 0 is the whole sign, 1 drops the text, 2 keeps only the text.
	 */
	private void renderSign(
			PoseStack matrices, SubmitNodeCollector queue, int light, int tint,
			String line, int keepMode) {
		BlockEntity entity = sign();
		// The renderer comes from the dispatcher's renderer map.
		Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = ((BlockEntityRenderManagerAccessor) Minecraft.getInstance().getBlockEntityRenderDispatcher()).swinginglanterns$renderers();
		// Raw type, because the map's renderer type is unknown here and extractRenderState must
		// take this BlockEntity.
		@SuppressWarnings("unchecked")
		BlockEntityRenderer renderer = renderers != null ? renderers.get(entity.getType()) : null;

		// Fails loudly when the map is missing or holds no renderer for the hanging sign type.
		if (renderer == null) {
			throw new IllegalStateException("no block entity renderer for " + entity.getType());
		}

		if (this.signState == null || this.signRenderer != renderer) {
			this.signState = renderer.createRenderState();
			this.signRenderer = renderer;
		}

		BlockEntityRenderState state = this.signState;

		// Partial tick 0 and the origin as the camera position.
		renderer.extractRenderState(entity, state, 0.0f, Vec3.ZERO, null);
		// Set after extraction so the caller's light overrides whatever extraction wrote.
		state.lightCoords = light;

		// Both sides get the same text object, so front and back show the same line.
		if (state instanceof SignRenderState signRender) {
			SignText text = text(line);

			signRender.frontText = text;
			signRender.backText = text;
		}

		PoseStack own = new PoseStack();

		own.last().set(matrices.last());

		// -1 is 0xFFFFFFFF, an opaque white tint; with keep mode 0 there is nothing to recolor or
		// filter.
		if (tint == -1 && keepMode == 0) {
			renderer.submit(state, own, queue, this.camera);

			return;
		}

		try {
			renderer.submit(state, own, this.signTinter.use(queue, tint, keepMode), this.camera);
		} finally {
			this.signTinter.release();
		}
	}

	private BlockEntity sign() {
		BlockEntity made = this.sign;

		if (made == null) {
			BlockState state = YarnPreviewStates.state(PreviewBlock.SIGN_BER);

			// Without a preview state no sign entity can be built.
			if (state == null) {
				throw new IllegalStateException("no preview state for " + PreviewBlock.SIGN_BER);
			}

			made = new HangingSignBlockEntity(BlockPos.ZERO, state);
			this.sign = made;
		}

		return made;
	}

	/**
	 * Puts the line on message row 1, the second of the sign's rows; a null line counts as "".
	 */
	private SignText text(String line) {
		String wanted = line != null ? line : "";

		if (this.signText == null || !wanted.equals(this.signLine)) {
			this.signText = new SignText().setMessage(1, Component.literal(wanted));
			this.signLine = wanted;
		}

		return this.signText;
	}
}
