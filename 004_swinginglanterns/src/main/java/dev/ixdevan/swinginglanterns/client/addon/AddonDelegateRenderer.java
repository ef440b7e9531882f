/*
 * Wraps another block entity renderer so that an addon's body can swing like a lantern.
 * extractRenderState lets the delegate fill its state, then computes a swing pose for bodies with
 * an active swinging type and profile and stores it on the state through AddonPoseCarrier. submit
 * reads that pose back, draws any chain links and the body's block model under it, and runs the
 * delegate's own submission inside the same transform. With no pose, or with a straight-hanging
 * pose and no block model, the delegate renders unchanged. The flags passed to the constructor
 * widen the off-screen and view-distance rules for far-drawn bodies.
 */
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

public final class AddonDelegateRenderer implements BlockEntityRenderer<BlockEntity, BlockEntityRenderState> {
    private final BlockEntityRenderer<BlockEntity, BlockEntityRenderState> delegate;
    /**
     * When true, the renderer asks to be drawn even when its block is off screen, whatever the
     * delegate says.
     */
    private final boolean offScreen;
    /**
     * When true, view distance and culling follow the render distance instead of the delegate's
     * rules.
     */
    private final boolean farDrawn;

    AddonDelegateRenderer(BlockEntityRenderer<BlockEntity, BlockEntityRenderState> delegate, boolean offScreen,
            boolean farDrawn) {
        this.delegate = delegate;
        this.offScreen = offScreen;
        this.farDrawn = farDrawn;
    }

    boolean farDrawn() {
        return this.farDrawn;
    }

    BlockEntityRenderer<BlockEntity, BlockEntityRenderState> delegate() {
        return this.delegate;
    }

    @Override
    public BlockEntityRenderState createRenderState() {
        return this.delegate.createRenderState();
    }

    @Override
    public void extractRenderState(BlockEntity blockEntity, BlockEntityRenderState state, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        this.delegate.extractRenderState(blockEntity, state, partialTick, cameraPos, breakProgress);

        AddonPoseCarrier carrier = (AddonPoseCarrier) state;
        // The addon slot is cleared on every extraction, so any early return below leaves no pose
        // from an earlier call.
        carrier.swinginglanterns$setAddon(null, null);
        BlockState body = blockEntity.getBlockState();
        SwingingType<?> type = AddonBodies.activeType(body);
        if (type == null) {
            return;
        }
        // A positive link count means the body hangs below links. If no hung profile exists, for
        // example with 2 links but a null hungProfile, bodyIdx is reset to 0 and the standing
        // profile is used instead.
        int bodyIdx = ClientLanternChainCache.hungBodyLinks(blockEntity.getBlockPos().asLong());
        LanternBodyProfile profile = bodyIdx > 0 ? AddonBodies.hungProfile(type, body) : null;
        if (profile == null) {
            bodyIdx = 0;
            profile = AddonBodies.profile(type, body);
        }
        if (profile == null) {
            return;
        }
        boolean blockModel = AddonBodies.swingsBlockModel(body);
        // A block-model body gets a pose only when the chain cache says it leaves the terrain.
        // Otherwise this returns without a pose and the delegate renders normally.
        if (blockModel && !ClientLanternChainCache.leavesBodyOutOfTerrain(blockEntity.getBlockPos().asLong())) {
            return;
        }
        AddonSwingPose pose = new AddonSwingPose();
        // If the driver does not drive the body, non-model bodies get no pose. Block-model bodies
        // get a rest pose at the pivot pointing straight down (0, -1, 0), so submit still draws
        // their model.
        if (!SwingingLanternRenderer.driveAddonBody(blockEntity, profile, AddonHookCalls.listener(type), partialTick, pose, bodyIdx)) {
            if (!blockModel) {
                return;
            }
            pose.set((float) profile.pivotOffsetX(), (float) profile.ownPivotOffsetY(), (float) profile.pivotOffsetZ(), 0f, -1f, 0f);
        }
        pose.bodyState = body;
        pose.bodyModel = blockModel;
        carrier.swinginglanterns$setAddon(this, pose);
        // The addon's afterExtract hook runs only once a pose has been stored.
        AddonHookCalls.afterExtract(type, blockEntity, state);
    }

    @Override
    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
        AddonSwingPose pose = ((AddonPoseCarrier) state).swinginglanterns$addonPose();
        // This reads as pose == null || (hangsStraight && !bodyModel), since && binds tighter than
        // ||.
        if (pose == null || pose.hangsStraight() && !pose.bodyModel) {
            this.delegate.submit(state, poseStack, submitNodeCollector, cameraRenderState);
            return;
        }
        // The model parts cache is used only if the pose holds one; otherwise null is passed on.
        ClientLanternRenderHelper.ModelPartsCache parts = pose.modelParts instanceof ClientLanternRenderHelper.ModelPartsCache keptParts
                ? keptParts : null;
        if (pose.hangsFromLinks()) {
            // Each link gets its own push and pop so transforms do not build up from one link to
            // the next. The last link also draws a non-model body one block below it, with parts
            // slot 2.
            for (int i = 0; i < pose.linkCount; i++) {
                BlockState link = pose.linkState[i] instanceof BlockState chain ? chain : null;
                BlockState last = i == pose.linkCount - 1 && !pose.bodyModel && pose.bodyState instanceof BlockState lastBody ? lastBody : null;
                if (link == null && last == null) {
                    continue;
                }
                poseStack.pushPose();
                try {
                    SwingingLanternRenderer.applyAddonLinkPose(poseStack, pose, i);
                    if (link != null) {
                        ClientLanternRenderHelper.submitBlockModel(link, state.blockPos, pose.linkLight[i], poseStack,
                                submitNodeCollector, parts, ClientLanternRenderHelper.ModelPartsCache.link(i), pose.modelPartsGameTime);
                    }
                    if (last != null) {
                        poseStack.translate(0.0f, -1.0f, 0.0f);
                        ClientLanternRenderHelper.submitBlockModel(last, state.blockPos, state.lightCoords, poseStack,
                                submitNodeCollector, parts, 2, pose.modelPartsGameTime);
                    }
                } finally {
                    // Popping in finally keeps the pose stack balanced even if a submission
                    // throws.
                    poseStack.popPose();
                }
            }
        }
        poseStack.pushPose();
        try {
            SwingingLanternRenderer.applyAddonPose(poseStack, pose);
            if (pose.bodyModel && pose.bodyState instanceof BlockState ownBody) {
                ClientLanternRenderHelper.submitBlockModel(ownBody, state.blockPos, state.lightCoords, poseStack,
                        submitNodeCollector, parts, 1, pose.modelPartsGameTime);
            }
            // The delegate submits inside the addon pose, so its output swings together with the
            // body.
            this.delegate.submit(state, poseStack, submitNodeCollector, cameraRenderState);
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return this.offScreen || this.delegate.shouldRenderOffScreen();
    }

    @Override
    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        // The bounds come from AssemblyRenderBounds, not from the delegate alone.
        return AssemblyRenderBounds.forAddonDelegate(this.delegate, blockEntity);
    }

    @Override
    public int getViewDistance() {
        if (!this.farDrawn) {
            return this.delegate.getViewDistance();
        }
        int renderChunks = Minecraft.getInstance().options.getEffectiveRenderDistance();
        // The distance covers the render radius plus one chunk, in blocks, times √2 for the
        // diagonal. For example, 12 chunks gives ceil(13 × 16 × 1.4142) = 295, or the delegate's
        // value if that is larger.
        return Math.max(this.delegate.getViewDistance(), (int) Math.ceil((renderChunks + 1) * 16.0 * Math.sqrt(2.0)));
    }

    @Override
    public boolean shouldRender(BlockEntity blockEntity, Vec3 cameraPos) {
        if (this.farDrawn) {
            // The distance is measured from the block centre, and closerThan is a strict
            // comparison against getViewDistance.
            Vec3 pos = Vec3.atCenterOf(blockEntity.getBlockPos());
            return pos.closerThan(cameraPos, this.getViewDistance());
        }
        return this.delegate.shouldRender(blockEntity, cameraPos);
    }
}
