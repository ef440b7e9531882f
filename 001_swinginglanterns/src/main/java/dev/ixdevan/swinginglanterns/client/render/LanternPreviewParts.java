/*
 * Draws a settings preview frame's parts into a picture-in-picture collector. submit centres the
 * frame, applies the TURN flip, then multiplies in each part's 4x4 pose taken from the frame's
 * flat pose array. Each part goes to one of three paths: bell, sign or sign-text block-entity
 * submission; a tinted custom-geometry draw; or a plain block-model submission. Failures are
 * recorded in the frame's Health, so a failing kind is skipped on later frames, and a failure
 * outside a single part turns the whole preview off. The submitted* flags record which
 * block-entity kinds the last submit sent, so that flushFailed, called after a later failure, can
 * blame just those kinds.
 */
package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.ui.platform.MojangPreviewBlockEntities;
import dev.ixdevan.swinginglanterns.client.ui.platform.MojangPreviewStates;
import dev.ixdevan.swinginglanterns.client.ui.platform.PreviewVersion;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewBlock;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewFrame;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws one {@link PreviewFrame}'s parts through the game's own block models and block-entity
 * renderers (bell, sign, sign text).
 *
 * <p>Every part is drawn under a {@code RuntimeException|LinkageError} catch: a part kind that
 * fails is marked in the frame's health and left out, the rest still draws.
 */
public final class LanternPreviewParts {

    /**
     * Identity transform handed to setupModel; the real placement comes from the pose stack at
     * submit time.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();
    /** Half turns about Y then Z: flips the preview's y and z axes. */
    private static final Matrix4f TURN = new Matrix4f().rotationY(Mth.PI).rotateZ(Mth.PI);
    /**
     * Fixed seed, so models with random variants collect the same parts every frame.
     */
    private static final long SEED = 42L;
    /**
     * Direction values cached once instead of cloning the array for every part.
     */
    private static final Direction[] SIDES = Direction.values();

    private final ModelManager modelManager;
    /**
     * Reused render state; it is cleared before each plain model and again when submit finishes.
     */
    private final BlockModelRenderState scratch = new BlockModelRenderState();
    /**
     * Receives part i's matrix from the frame's flat pose array.
     */
    private final Matrix4f pose = new Matrix4f();
    /**
     * Scratch vector that receives the normal matrix scale in normaliseNormals.
     */
    private final Vector3f scale = new Vector3f();
    /** Random source for collecting the parts of tinted models. */
    private final RandomSource tintRandom = RandomSource.create(SEED);
    /**
     * Shared by every tinted draw. Each deferred callback sets colour, light and overlay before
     * writing quads, because callbacks run later and one after another.
     */
    private final QuadInstance tintedQuad = new QuadInstance();

    /**
     * Block-entity kinds submitted during the most recent submit, read by flushFailed.
     */
    private boolean submittedBell;
    private boolean submittedSign;
    private boolean submittedSignText;

    public LanternPreviewParts(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /**
     * Submits every part of the frame into the collector. Returns whether anything was submitted.
     */
    public boolean submit(LanternPreviewPictureInPictureState state, PoseStack poses, SubmitNodeCollector collector) {
        // The flags are reset first, so an early return leaves all three false.
        submittedBell = false;
        submittedSign = false;
        submittedSignText = false;
        PreviewFrame frame = state.frame();
        if (frame == null) return false;
        PreviewFrame.Health health = frame.health();
        // Also rules out a zero or negative scale before it is used as a divisor below.
        if (health.backendFailed() || frame.count() == 0 || state.scale() <= 0.0F) return false;
        float scale = state.scale();
        // Centre of the card window in screen units.
        float cx = (state.x0() + state.x1()) * 0.5F;
        float cy = (state.y0() + state.y1()) * 0.5F;
        boolean anyRenderable = false;
        poses.pushPose();
        try {
            // Example: originX 100, centre 80 and scale 20 give an x offset of (100 - 80) / 20 =
            // 1.0.
            poses.translate((frame.originX() - cx) / scale, (frame.originY() - cy) / scale, 0.0F);
            poses.mulPose(TURN);
            int count = frame.count();
            for (int i = 0; i < count; i++) {
                PreviewBlock kind = frame.block(i);
                // Kinds already marked failed are left out without another attempt.
                if (health.leftOut(kind)) continue;
                // KIND_BLOCK_ENTITY marks a block-entity part. Any other kind is drawn as a block model.
                boolean ber = frame.kind(i) == PreviewFrame.KIND_BLOCK_ENTITY;
                // Block-entity parts are skipped while no backend is available.
                MojangPreviewBlockEntities blockEntities = state.blockEntities();
                if (ber && blockEntities == null) continue;
                // CUSTOM parts carry their resolved state in the frame.
                BlockState blockState = ber ? null
                        : kind == PreviewBlock.CUSTOM
                                ? (frame.customState(i) instanceof BlockState real ? real : null)
                                : MojangPreviewStates.state(kind);
                // A model part whose state could not be resolved, such as a CUSTOM part with a
                // non-BlockState value, is skipped.
                if (!ber && blockState == null) continue;
                poses.pushPose();
                try {
                    // Reads 16 floats starting at i * 16, so part 2 uses entries 32 to 47.
                    this.pose.set(frame.poses(), i * 16);
                    poses.mulPose(this.pose);
                    // The part pose may scale, so the normals are restored to unit length after it
                    // is applied.
                    normaliseNormals(poses);
                    if (ber) {
                        if (kind == PreviewBlock.BELL_BODY) {
                            submittedBell = true;
                            blockEntities.submitBell(poses, collector, frame.light(i), frame.tint(i));
                        } else if (kind == PreviewBlock.SIGN_BER) {
                            submittedSign = true;
                            blockEntities.submitSign(poses, collector, frame.light(i), frame.tint(i),
                                    frame.signText(), frame.signTextApart());
                        } else if (kind == PreviewBlock.SIGN_TEXT) {
                            submittedSignText = true;
                            blockEntities.submitSignText(poses, collector, frame.light(i), frame.tint(i),
                                    frame.signText());
                        } else throw new IllegalArgumentException("not a block-entity part: " + kind);
                        // Block-entity submits count as drawn without checking their output.
                        anyRenderable = true;
                    } else if (frame.tint(i) != PreviewFrame.NO_TINT && kind != PreviewBlock.CUSTOM) {
                        // Tinted parts; CUSTOM parts always draw untinted.
                        anyRenderable |= submitTinted(kind, blockState, poses, collector, frame.light(i),
                                frame.tint(i), health);
                    } else anyRenderable |= submitModel(blockState, poses, collector, frame.light(i));
                } catch (RuntimeException | LinkageError failure) {
                    // A warning is logged only when markFailed returns true.
                    if (health.markFailed(kind)) {
                        SwingingLanterns.LOGGER.warn(
                                "Settings preview: {} parts could not be drawn and are left out",
                                kind, failure);
                    }
                } finally {
                    // Always pops, keeping pushes and pops balanced even after a part fails.
                    poses.popPose();
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // Reached only for failures outside a single part's try, such as reading the frame, so
            // the whole preview is turned off.
            if (health.markBackendFailed()) {
                SwingingLanterns.LOGGER.warn(
                        "Settings preview could not be drawn and is turned off for this screen", failure);
            }
            // Returns what was submitted before the failure; the finally block still pops the
            // outer pose and clears scratch.
            return anyRenderable;
        } finally {
            poses.popPose();
            scratch.clear();
        }
        return anyRenderable;
    }

    /**
     * Handles a failure after {@link #submit}. If the submit reached the draw and block-entity parts
     * were submitted, those part kinds are left out from now on; otherwise the whole preview is
     * turned off for this screen.
     */
    public void flushFailed(LanternPreviewPictureInPictureState state, boolean failedWhileDrawing, Throwable failure) {
        PreviewFrame frame = state != null ? state.frame() : null;
        if (frame == null) return;
        PreviewFrame.Health health = frame.health();
        // Blame falls on block-entity kinds only when the failure happened while drawing and at
        // least one of them was submitted.
        if (failedWhileDrawing && (submittedBell || submittedSign || submittedSignText)) {
            // Kinds that were not submitted are passed as null. An empty result string means
            // nothing was newly marked, so nothing is logged.
            String kinds = health.markAllFailed(
                    submittedBell ? PreviewBlock.BELL_BODY : null,
                    submittedSign ? PreviewBlock.SIGN_BER : null,
                    submittedSignText ? PreviewBlock.SIGN_TEXT : null);
            if (!kinds.isEmpty()) {
                SwingingLanterns.LOGGER.warn(
                        "Settings preview: {} parts could not be drawn (their flush failed) and are left out",
                        kinds, failure);
            }
            return;
        }
        // Otherwise the failure cannot be traced to a part, so the whole preview is turned off for
        // this screen.
        if (health.markBackendFailed()) {
            SwingingLanterns.LOGGER.warn(
                    "Settings preview could not be drawn and is turned off for this screen", failure);
        }
    }

    /** Rescales the normal matrix to unit axes so the pose's scale does not change the normals. */
    private void normaliseNormals(PoseStack poses) {
        Matrix3f normal = poses.last().normal();
        normal.getScale(this.scale);
        // Near-zero scales are left alone to avoid dividing by them. For example, an axis scale of
        // 2 is multiplied by 0.5 back to 1.
        if (scale.x > 1.0E-6F && scale.y > 1.0E-6F && scale.z > 1.0E-6F) {
            normal.scale(1.0F / scale.x, 1.0F / scale.y, 1.0F / scale.z);
        }
    }

    private BlockStateModel model(BlockState state) {
        // The model is looked up for the state and passed through unwrapMicroscopic before use.
        return ClientLanternRenderHelper.unwrapMicroscopic(modelManager.getBlockStateModelSet().get(state));
    }

    private boolean submitModel(BlockState state, PoseStack poses, SubmitNodeCollector collector,
            int light) {
        BlockStateModel model = model(state);
        if (model == null) return false;
        scratch.clear();
        // setupModel returns the list that collectParts fills.
        List<BlockStateModelPart> parts = scratch.setupModel(IDENTITY, false);
        model.collectParts(scratch.scratchRandomSource(SEED), parts);
        if (parts.isEmpty()) return false;   // nothing to queue -- no draw to claim
        scratch.submit(poses, collector, light, OverlayTexture.NO_OVERLAY, 0);
        return true;
    }

    /** Draws the model with a fixed tint colour as custom geometry on the cutout sheet. */
    private boolean submitTinted(PreviewBlock kind, BlockState state, PoseStack poses,
            SubmitNodeCollector collector, int light, int color, PreviewFrame.Health health) {
        BlockStateModel model = model(state);
        if (model == null) return false;
        // A fresh list for each call, because the deferred callback captures it; the shared
        // scratch state is cleared before the callback runs.
        List<BlockStateModelPart> parts = new ArrayList<>(2);
        // Reseeded on every call, so the tinted parts match between frames.
        tintRandom.setSeed(SEED);
        model.collectParts(tintRandom, parts);
        if (parts.isEmpty()) return false;
        // The callback does not run here but when the collector is flushed, so this method reports
        // success before any quad is written.
        collector.submitCustomGeometry(poses, PreviewVersion.cutoutSheet(), (entry, consumer) -> {
            try {
                QuadInstance quad = this.tintedQuad;
                quad.setColor(color);
                quad.setLightCoords(light);
                quad.setOverlayCoords(OverlayTexture.NO_OVERLAY);
                int np = parts.size();
                for (int p = 0; p < np; p++) {
                    BlockStateModelPart part = parts.get(p);
                    // Quads for each face first, then the quads listed under null, which belong to
                    // no face.
                    for (Direction side : SIDES) putQuads(part.getQuads(side), entry, consumer, quad);
                    putQuads(part.getQuads(null), entry, consumer, quad);
                }
            } catch (RuntimeException | LinkageError failure) {
                // This body runs during the later flush, outside submit's catch.
                if (health.markFailed(kind)) {
                    SwingingLanterns.LOGGER.warn(
                            "Settings preview: {} parts could not be drawn at night and are left out",
                            kind, failure);
                }
            }
        });
        return true;
    }

    private static void putQuads(List<BakedQuad> quads,
            PoseStack.Pose entry, VertexConsumer consumer, QuadInstance quad) {
        // Faces with no quad list are skipped.
        if (quads == null) return;
        int n = quads.size();
        for (int q = 0; q < n; q++) consumer.putBakedQuad(entry, quads.get(q), quad);
    }
}
