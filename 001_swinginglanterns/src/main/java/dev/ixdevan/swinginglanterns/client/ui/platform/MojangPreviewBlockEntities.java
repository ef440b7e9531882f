/*
 * Submits the preview's bell and hanging sign to a SubmitNodeCollector. Each submission copies the
 * caller's current pose into a fresh PoseStack, so stack changes made during drawing stay off the
 * caller's stack. The baked bell model, one hanging-sign block entity built from
 * MojangPreviewStates, the renderer's state object and the last built SignText are each created
 * lazily and reused. The keep modes choose the whole sign, the sign without text, or the text
 * alone, and are passed to PreviewVersion.signCollector, which here accepts only KEEP_ALL and
 * throws for the others.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewBlock;
import dev.ixdevan.swinginglanterns.mixin.client.BlockEntityRenderDispatcherAccessor;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.bell.BellModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

/**
 * Draws the preview pieces that are block entities rather than blocks: the bell, through its
 * {@link BellModel}, and the hanging sign, through its block entity renderer.
 */
public final class MojangPreviewBlockEntities {

    /** Draw the whole sign. */
    public static final int KEEP_ALL = 0;

    /** Draw the sign without its text. */
    public static final int KEEP_ALL_BUT_TEXT = 1;

    /** Draw only the sign's text. */
    public static final int KEEP_TEXT_ONLY = 2;

    /**
     * Baked on the first submitBell call and reused afterwards.
     */
    private BellModel bellModel;

    private BlockEntity sign;
    /**
     * Records which renderer created signState, so the state is rebuilt when a different renderer
     * instance turns up.
     */
    private BlockEntityRenderer<?, ?> signRenderer;
    private BlockEntityRenderState signState;
    /**
     * The line that signText was built from. It is compared on each call to decide whether to
     * rebuild the text.
     */
    private String signLine;
    private SignText signText;

    private final CameraRenderState camera = new CameraRenderState();

    /**
     * Passed to signCollector on every sign submission and released after it. PreviewVersion
     * returns null for it here.
     */
    private final Object signTinter = PreviewVersion.newSignTinter();

    public MojangPreviewBlockEntities() {
        // A fixed camera at the origin for the sign renderer.
        camera.pos = net.minecraft.world.phys.Vec3.ZERO;
        camera.blockPos = net.minecraft.core.BlockPos.ZERO;
        camera.orientation = new Quaternionf();
        camera.initialized = true;
    }

    /** The bell at rest. */
    public void submitBell(PoseStack poses, SubmitNodeCollector collector, int light, int tint) {
        // The bell model is baked from the BELL model layer only once.
        BellModel model = bellModel;
        if (model == null) {
            model = new BellModel(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.BELL));
            bellModel = model;
        }
        PoseStack own = new PoseStack();
        // Only the top pose is copied, so the model works on its own stack.
        own.last().set(poses.last());
        PreviewVersion.submitBellBody(collector, model, BELL_AT_REST, own, light, tint);
    }

    /** The sign, with {@code line} as its message (null blanks it); {@code withoutText} leaves the text out. */
    public void submitSign(PoseStack poses, SubmitNodeCollector collector, int light, int tint,
                           String line, boolean withoutText) {
        // Maps withoutText to KEEP_ALL_BUT_TEXT, and otherwise to KEEP_ALL.
        submitSign(poses, collector, light, tint, line, withoutText ? KEEP_ALL_BUT_TEXT : KEEP_ALL);
    }

    /** Only the sign's text. */
    public void submitSignText(PoseStack poses, SubmitNodeCollector collector, int light, int tint,
                               String line) {
        // Uses the same path as the full sign, with KEEP_TEXT_ONLY as the keep mode.
        submitSign(poses, collector, light, tint, line, KEEP_TEXT_ONLY);
    }

    private void submitSign(PoseStack poses, SubmitNodeCollector collector, int light, int tint,
                            String line, int keep) {
        BlockEntity entity = sign();
        // The dispatcher's renderer map is read through a mixin accessor, and the sign's renderer
        // is found by the block entity's type.
        Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = ((BlockEntityRenderDispatcherAccessor)
                Minecraft.getInstance().getBlockEntityRenderDispatcher()).swinginglanterns$renderers();
        BlockEntityRenderer renderer = renderers != null ? renderers.get(entity.getType()) : null;
        // A missing renderer throws rather than silently drawing nothing.
        if (renderer == null) {
            throw new IllegalStateException("no block entity renderer for " + entity.getType());
        }
        // Reuse the render state until the renderer changes.
        BlockEntityRenderState state;
        // A new state is created only when none exists yet or when the renderer instance differs
        // from the one that made it.
        if (signState == null || signRenderer != renderer) {
            signState = renderer.createRenderState();
            signRenderer = renderer;
        }
        state = signState;
        // Extraction uses partial tick 0 and a zero camera position, because the sign is a static
        // preview at the origin.
        renderer.extractRenderState(entity, state, 0.0F, net.minecraft.world.phys.Vec3.ZERO, null);
        // Light is set after extraction, so the caller's value replaces whatever extraction wrote.
        state.lightCoords = light;
        // Both faces get the same text, so the message shows whichever side faces the viewer.
        if (state instanceof SignRenderState signRender) {
            SignText text = text(line);
            signRender.frontText = text;
            signRender.backText = text;
        }
        PoseStack own = new PoseStack();
        own.last().set(poses.last());
        try {
            // The collector returned for the keep mode applies tint and filtering. In this build
            // only KEEP_ALL gets through.
            renderer.submit(state, own, PreviewVersion.signCollector(signTinter, collector, tint, keep), camera);
        } finally {
            // Release the tinter even when the submission fails.
            PreviewVersion.releaseSignTinter(signTinter);
        }
    }

    /**
     * Builds the sign entity once at BlockPos.ZERO from the SIGN_BER preview state, and throws if
     * that state is absent.
     */
    private BlockEntity sign() {
        BlockEntity made = sign;
        if (made == null) {
            BlockState state = MojangPreviewStates.state(PreviewBlock.SIGN_BER);
            if (state == null) {
                throw new IllegalStateException("no preview state for " + PreviewBlock.SIGN_BER);
            }
            sign = made = new HangingSignBlockEntity(net.minecraft.core.BlockPos.ZERO, state);
        }
        return made;
    }

    private SignText text(String line) {
        String wanted = line != null ? line : "";
        // Null and "" both become "", so they share one SignText. The text is rebuilt only when
        // the line changes.
        if (signText == null || !wanted.equals(signLine)) {
            signText = PreviewVersion.signText(wanted);
            signLine = wanted;
        }
        return signText;
    }

    // The bell's pose at rest.
    private static final net.minecraft.client.model.object.bell.BellModel.State BELL_AT_REST =
            new net.minecraft.client.model.object.bell.BellModel.State(0.0F, null);
}
