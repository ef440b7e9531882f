package dev.ixdevan.swinginglanterns.client.addon;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.client.render.AssemblyRenderBounds;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.client.util.AddonPoseCarrier;
import dev.ixdevan.swinginglanterns.client.util.AddonSwingPose;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.registry.AddonHookCalls;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wraps a block entity renderer so that an add-on body's swing reaches it.
 *
 * <p>{@link #extractRenderState} stores the swing pose on the render state; {@link #submit}
 * then draws the links and, where the body swings its own model, the block model under that
 * pose before handing over to the wrapped renderer inside the same pose.
 */
public final class AddonDelegateRenderer implements BlockEntityRenderer<BlockEntity, BlockEntityRenderState> {

    private final BlockEntityRenderer<BlockEntity, BlockEntityRenderState> delegate;
    /** Whether the block may hang from chains, so it is rendered even when off screen. */
    private final boolean offScreen;
    /** Whether this delegate answers a wider {@link #getViewDistance}, for blocks that may
     *  swing their own model. */
    private final boolean farDrawn;

    AddonDelegateRenderer(BlockEntityRenderer<BlockEntity, BlockEntityRenderState> delegate,
                          boolean offScreen, boolean farDrawn) {
        this.delegate = delegate;
        this.offScreen = offScreen;
        this.farDrawn = farDrawn;
    }

    /** Whether this wrap carries the wider view distance. */
    boolean farDrawn() {
        return farDrawn;
    }

    BlockEntityRenderer<BlockEntity, BlockEntityRenderState> delegate() {
        return delegate;
    }

    @Override
    public BlockEntityRenderState createRenderState() {
        return delegate.createRenderState();
    }

    @Override
    public void extractRenderState(BlockEntity blockEntity, BlockEntityRenderState state, float partialTicks,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // The wrapped renderer fills the state first, so the pose set below is added on top of its
        // fields.
        delegate.extractRenderState(blockEntity, state, partialTicks, cameraPos, crumblingOverlay);
        AddonPoseCarrier carrier = (AddonPoseCarrier) state;

        // Start without a pose; every early return below leaves the state unswung.
        carrier.swinginglanterns$setAddon(null, null);

        BlockState blockState = blockEntity.getBlockState();
        SwingingType<?> type = AddonBodies.activeType(blockState);
        if (type == null) return; // vanilla draws the block itself.

        // A body hung from links uses its hung profile; without one it falls back to the
        // plain profile and no links.
        int hung = ClientLanternChainCache.hungBodyLinks(blockEntity.getBlockPos().asLong());
        // Links are tried only when the chain cache reports some; a body with no hung profile is
        // reset to zero links and the plain profile.
        LanternBodyProfile profile = hung > 0 ? AddonBodies.hungProfile(type, blockState) : null;
        if (profile == null) {
            hung = 0;
            profile = AddonBodies.profile(type, blockState);
        }
        // With no profile at all the state stays unswung and the wrapped renderer draws as usual.
        if (profile == null) return;
        boolean modelSwingsItsModel = AddonBodies.swingsBlockModel(blockState);
        // A body that swings its own model goes on only when the chain cache reports it left out
        // of terrain; otherwise the state stays unswung.
        if (modelSwingsItsModel
                && !ClientLanternChainCache.leavesBodyOutOfTerrain(blockEntity.getBlockPos().asLong())) return;
        AddonSwingPose pose = new AddonSwingPose();
        boolean swung = SwingingLanternRenderer.driveAddonBody(
                blockEntity, profile, AddonHookCalls.listener(type), partialTicks, pose, hung);
        if (!swung) {
            if (!modelSwingsItsModel) return; // not swinging - carrier untouched.
            // The body's own model still has to be drawn: hang it straight down from its pivot.
            pose.set((float) profile.pivotOffsetX(), (float) profile.ownPivotOffsetY(), (float) profile.pivotOffsetZ(),
                    0.0F, -1.0F, 0.0F);
        }
        pose.bodyState = blockState;
        pose.bodyModel = modelSwingsItsModel;
        // Storing this renderer with the pose lets AddonDelegates.forRenderState find the wrap
        // again from the state alone.
        carrier.swinginglanterns$setAddon(this, pose);

        // The hook runs only once a pose is stored; every early return above skips it.
        AddonHookCalls.afterExtract(type, blockEntity, state);
    }

    /**
     * Draws the links and the swinging body model under the stored pose, then lets the
     * wrapped renderer draw inside the body's pose so it moves with the body.
     */
    @Override
    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState cameraState) {
        AddonSwingPose pose = ((AddonPoseCarrier) state).swinginglanterns$addonPose();
        // No pose, or hanging straight with no model of its own: the wrapped renderer draws as usual.
        if (pose == null || (pose.hangsStraight() && !pose.bodyModel)) {
            delegate.submit(state, poseStack, collector, cameraState);
            return;
        }
        ClientLanternRenderHelper.ModelPartsCache cache =
                pose.modelParts instanceof ClientLanternRenderHelper.ModelPartsCache c ? c : null;
        if (pose.hangsFromLinks()) {
            for (int i = 0; i < pose.linkCount; i++) {
                BlockState link = pose.linkState[i] instanceof BlockState s ? s : null;
                // The body block itself is drawn below the last link when it has no swinging model.
                BlockState body = (i == pose.linkCount - 1 && !pose.bodyModel
                        && pose.bodyState instanceof BlockState b) ? b : null;
                if (link == null && body == null) continue;
                // Each link gets its own push and pop, so link poses never pile up, and the
                // finally block restores the stack even when drawing throws.
                poseStack.pushPose();
                try {
                    SwingingLanternRenderer.applyAddonLinkPose(poseStack, pose, i);
                    if (link != null)
                        ClientLanternRenderHelper.submitBlockModel(link, state.blockPos,
                                pose.linkLight[i], poseStack, collector, cache, ClientLanternRenderHelper.ModelPartsCache.link(i), pose.modelPartsGameTime);
                    if (body != null) {
                        // One block below the link that carries it.
                        poseStack.translate(0.0f, -1.0f, 0.0f);
                        // The body under the last link uses parts slot 2 and the body's own model
                        // below uses slot 1.
                        ClientLanternRenderHelper.submitBlockModel(body, state.blockPos,
                                state.lightCoords, poseStack, collector, cache, 2, pose.modelPartsGameTime);
                    }
                } finally {
                    poseStack.popPose();
                }
            }
        }
        poseStack.pushPose();
        try {
            SwingingLanternRenderer.applyAddonPose(poseStack, pose);
            if (pose.bodyModel && pose.bodyState instanceof BlockState b)
                ClientLanternRenderHelper.submitBlockModel(b, state.blockPos, state.lightCoords,
                        poseStack, collector, cache, ClientLanternRenderHelper.ModelPartsCache.BODY_MODEL, pose.modelPartsGameTime);
            // Submitted inside the body's pose, so whatever the wrapped renderer draws moves with
            // the body.
            delegate.submit(state, poseStack, collector, cameraState);
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // A block that may hang always renders off screen; otherwise the wrapped renderer decides.
        return offScreen || delegate.shouldRenderOffScreen();
    }

    /**
     * The render bounds of the whole assembly around this block entity, not only its own block.
     */
    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        return AssemblyRenderBounds.forAddonDelegate(delegate, blockEntity);
    }

    /** The wrapped renderer's view distance, widened to the effective render distance when {@link #farDrawn}. */
    @Override
    public int getViewDistance() {
        if (!farDrawn) return delegate.getViewDistance();
        // One chunk past the render distance, along the diagonal.
        int chunks = Minecraft.getInstance().options.getEffectiveRenderDistance();
        // Example: 12 chunks gives ceil(13 × 16 × 1.41421) = ceil(294.16) = 295 blocks, never less
        // than the wrapped renderer's own distance.
        return Math.max(delegate.getViewDistance(), (int) Math.ceil((chunks + 1) * 16.0 * Math.sqrt(2.0)));
    }

    /** Paired with {@link #getViewDistance}: when {@link #farDrawn}, the block renders within that distance. */
    @Override
    public boolean shouldRender(BlockEntity blockEntity, Vec3 cameraPos) {
        if (!farDrawn) return delegate.shouldRender(blockEntity, cameraPos);
        // The same distance as getViewDistance, measured from the block's centre, so the two stay
        // in step.
        return Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(cameraPos, getViewDistance());
    }
}
