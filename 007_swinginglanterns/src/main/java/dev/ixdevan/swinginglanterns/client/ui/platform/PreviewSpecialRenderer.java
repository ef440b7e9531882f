package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewBlock;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewFrame;
import dev.ixdevan.swinginglanterns.client.util.ClientBlockRenderLayerCompat;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws one {@link PreviewFrame} into its own picture-in-picture texture.
 *
 * <p>Block-state parts are drawn immediately through the entity block layer; the bell and sign
 * block-entity parts are queued on the feature dispatcher and flushed once after all parts are staged.
 * A part that fails is marked and left out of later frames; a failure of the whole pass turns the
 * preview off.
 */
public final class PreviewSpecialRenderer extends PictureInPictureRenderer<PreviewSpecialState> {
	// Yaw half a turn, then roll half a turn around Z.
	private static final Matrix4f TURN = new Matrix4f().rotationY(/* PI */ 3.1415927F).rotateZ(/* PI */ 3.1415927F);

	// Fixed seed so model part selection is the same every frame.
	private static final long SEED = 42L;

	/**
	 * Cached once because values() returns a fresh array on each call, and it is walked for every
	 * model part.
	 */
	private static final Direction[] SIDES = Direction.values();

	private final Minecraft minecraft;
	/**
	 * Scratch objects reused across parts and frames to avoid allocating per part.
	 */
	private final Matrix4f partPose = new Matrix4f();
	private final Vector3f normalScale = new Vector3f();
	// Created the first time a block-entity part is drawn and reused across frames.
	private YarnPreviewBlockEntities blockEntities;
	// Reseeded before each tinted model is walked.
	private final RandomSource random = RandomSource.create(SEED);
	private final List<BlockModelPart> scratchParts = new ArrayList<>();

	public PreviewSpecialRenderer(Minecraft minecraft) {
		super(minecraft.renderBuffers().bufferSource());
		this.minecraft = minecraft;
	}

	@Override
	public Class<PreviewSpecialState> getRenderStateClass() {
		return PreviewSpecialState.class;
	}

	@Override
	protected void renderToTexture(PreviewSpecialState state, PoseStack matrices) {
		PreviewFrame frame = state.frame();
		if (frame == null) return;
		// A failed backend leaves the region empty.
		PreviewFrame.Health health = frame.health();
		// Written as !(scale > 0) so a NaN scale is rejected as well as zero and negative values.
		if (health.backendFailed() || frame.count() == 0 || !(state.scale() > 0.0F)) return;

		float s = state.scale();
		float cx = (state.x0() + state.x1()) * 0.5F;
		float cy = (state.y0() + state.y1()) * 0.5F;

		matrices.pushPose();
		try {
			minecraft.gameRenderer.getLighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
			// Offset of the frame origin from the region centre, in scaled units: an origin 20 px
			// right of centre at scale 40 moves by 0.5.
			matrices.translate((frame.originX() - cx) / s, (frame.originY() - cy) / s, 0.0F);
			matrices.mulPose(TURN);

			// Block-entity parts are queued here and flushed in one pass at the end.
			FeatureRenderDispatcher dispatcher = null;
			boolean bellQueued = false, signQueued = false, signTextQueued = false;
			int count = frame.count();
			for (int i = 0; i < count; i++) {
				PreviewBlock block = frame.block(i);
				// Parts that failed before are skipped.
				if (health.leftOut(block)) continue;
				// Kind 1 marks a block-entity part; any other kind is drawn as a block-state
				// model.
				boolean blockEntity = frame.kind(i) == 1;
				boolean custom = block == PreviewBlock.CUSTOM;
				// A custom part whose state is not a BlockState resolves to null and is skipped
				// without being marked failed.
				BlockState blockState = blockEntity ? null
						: custom ? (frame.customState(i) instanceof BlockState c ? c : null)
						: YarnPreviewStates.state(block);
				if (!blockEntity && blockState == null) continue;
				matrices.pushPose();
				try {
					// Poses are one flat float array holding 16 floats per part, so part i starts
					// at i * 16.
					partPose.set(frame.poses(), i * 16);
					matrices.mulPose(partPose);
					// The part pose may scale, so the normal matrix is brought back to unit length
					// after it.
					normaliseNormals(matrices.last().normal());
					if (blockEntity) {
						// Fetched only when a block-entity part appears; a null dispatcher means
						// nothing was queued and no flush runs.
						if (dispatcher == null) dispatcher = minecraft.gameRenderer.getFeatureRenderDispatcher();
						if (block == PreviewBlock.BELL_BODY) {
							bellQueued = true;
							blockEntities().renderBell(matrices, dispatcher.getSubmitNodeStorage(), frame.light(i), frame.tint(i));
						} else if (block == PreviewBlock.SIGN_BER) {
							signQueued = true;
							blockEntities().renderSign(matrices, dispatcher.getSubmitNodeStorage(), frame.light(i), frame.tint(i), frame.signText(), frame.signTextApart());
						} else if (block == PreviewBlock.SIGN_TEXT) {
							signTextQueued = true;
							blockEntities().renderSignText(matrices, dispatcher.getSubmitNodeStorage(), frame.light(i), frame.tint(i), frame.signText());
						} else {
							// This throw lands in the per-part catch, so an unknown part is marked
							// failed and skipped in later frames.
							throw new IllegalArgumentException("not a block-entity part: " + block);
						}
					} else {
						drawModel(blockState, matrices, frame.light(i), frame.tint(i), custom);
					}
				} catch (RuntimeException | LinkageError failure) {
					// Mark the part as failed; it is reported only the first time.
					if (health.markFailed(block)) {
						SwingingLanterns.LOGGER.warn("Settings preview: {} parts could not be drawn and are left out", block, failure);
					}
				} finally {
					matrices.popPose();
				}
			}
			if (dispatcher != null) renderQueued(dispatcher, health, bellQueued, signQueued, signTextQueued);
		} catch (RuntimeException | LinkageError failure) {
			// A failure outside a single part turns the whole preview off.
			if (health.markBackendFailed()) {
				SwingingLanterns.LOGGER.warn("Settings preview could not be drawn and is turned off for this screen", failure);
			}
		} finally {
			matrices.popPose();
			// Cleared in finally so no parts from an interrupted tinted walk are still held after
			// the pass.
			scratchParts.clear();
		}
	}

	// The one queue flush for the whole staged batch. A failure here does not say which part broke, so every
	// queued kind is written off.
	private static void renderQueued(FeatureRenderDispatcher dispatcher, PreviewFrame.Health health,
			boolean bell, boolean sign, boolean signText) {
		try {
			dispatcher.renderAllFeatures();
		} catch (RuntimeException | LinkageError failure) {
			// Discard the staged commands without letting a cleanup failure replace the flush failure.
			try {
				dispatcher.getSubmitNodeStorage().clear();
			} catch (RuntimeException | LinkageError cleanup) {
				failure.addSuppressed(cleanup);
			}
			// Kinds that were not queued are passed as null. The returned text is empty when
			// nothing is newly marked, so a repeated failure is not logged again.
			String kinds = health.markAllFailed(
					bell ? PreviewBlock.BELL_BODY : null,
					sign ? PreviewBlock.SIGN_BER : null,
					signText ? PreviewBlock.SIGN_TEXT : null);
			if (!kinds.isEmpty()) {
				SwingingLanterns.LOGGER.warn(
						"Settings preview: {} parts could not be drawn (the queue's flush failed) and are left out",
						kinds, failure);
			}
		}
	}

	// Removes scale from the normal matrix, unless an axis is collapsed.
	private void normaliseNormals(Matrix3f normal) {
		normal.getScale(normalScale);
		// Axes at or under 1e-6 are left alone to avoid dividing by near zero. A scale of (2, 2,
		// 2) is multiplied by 0.5 on each axis.
		if (normalScale.x > 1.0E-6F && normalScale.y > 1.0E-6F && normalScale.z > 1.0E-6F) {
			normal.scale(1.0F / normalScale.x, 1.0F / normalScale.y, 1.0F / normalScale.z);
		}
	}

	private YarnPreviewBlockEntities blockEntities() {
		YarnPreviewBlockEntities made = blockEntities;
		if (made == null) {
			made = new YarnPreviewBlockEntities();
			blockEntities = made;
		}
		return made;
	}

	private void drawModel(BlockState state, PoseStack matrices, int light, int tint, boolean custom) {
		BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(minecraft.getBlockRenderer().getBlockModel(state));
		if (model == null) return;

		VertexConsumer consumer = this.bufferSource.getBuffer(ClientBlockRenderLayerCompat.getEntityBlockLayer(state));
		PoseStack.Pose entry = matrices.last();
		// The tint is ARGB and its alpha is ignored: 0xFF80FF00 gives r ≈ 0.502, g = 1, b = 0.
		float r = ((tint >>> 16) & 255) / 255.0F;
		float g = ((tint >>> 8) & 255) / 255.0F;
		float b = (tint & 255) / 255.0F;

		// A neutral tint and custom parts go through the standard model renderer, as does a tinted model
		// that produced no quads.
		if (tint == -1 || custom || !drawTinted(model, consumer, entry, r, g, b, light)) {
			ModelBlockRenderer.renderModel(entry, consumer, model, r, g, b, light, OverlayTexture.NO_OVERLAY);
		}
	}

	// Walks every part and side by hand so each quad gets the tint colour.
	private boolean drawTinted(BlockStateModel model, VertexConsumer consumer,
			PoseStack.Pose entry, float r, float g, float b, int light) {
		// Reseeded before every walk so the same model parts are picked on every frame.
		random.setSeed(SEED);
		scratchParts.clear();
		model.collectParts(random, scratchParts);
		boolean any = false;
		for (BlockModelPart part : scratchParts) {
			for (Direction side : SIDES) {
				any |= quads(part.getQuads(side), consumer, entry, r, g, b, light);
			}
			// The null side holds the quads that are not tied to a face, drawn after the six
			// sides.
			any |= quads(part.getQuads(null), consumer, entry, r, g, b, light);
		}
		scratchParts.clear();
		return any;
	}

	private static boolean quads(List<BakedQuad> quads, VertexConsumer consumer,
			PoseStack.Pose entry, float r, float g, float b, int light) {
		if (quads == null || quads.isEmpty()) return false;
		for (BakedQuad quad : quads) {
			consumer.putBulkData(entry, quad, r, g, b, 1.0F, light, OverlayTexture.NO_OVERLAY);
		}
		return true;
	}

	@Override
	protected float getTranslateY(int height, int scaleFactor) {
		// Puts the texture's origin at half its height, which matches the centre-based offset used
		// in renderToTexture.
		return height / 2.0F;
	}

	@Override
	protected String getTextureLabel() {
		return "swinging_lantern_preview";
	}
}
