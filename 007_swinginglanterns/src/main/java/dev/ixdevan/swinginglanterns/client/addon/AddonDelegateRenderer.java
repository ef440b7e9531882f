/*
 * Wraps another block entity renderer so that an addon's block can be drawn swinging. During
 * extraction the wrapped renderer fills the render state first. This class then clears any addon
 * pose on that state, picks a hung or plain body profile, and runs the swing simulation; if that
 * succeeds it stores itself and the pose on the state. During submission the stored pose decides
 * the drawing: with no pose or a straight hang the wrapped renderer draws as usual. Otherwise
 * chain links are drawn first, and the wrapped renderer then draws inside a transform that moves
 * and turns it to the swung position.
 */
package dev.ixdevan.swinginglanterns.client.addon;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.client.render.AssemblyRenderBounds;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.client.util.AddonPoseCarrier;
import dev.ixdevan.swinginglanterns.client.util.AddonSwingPose;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainCache;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.registry.AddonHookCalls;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class AddonDelegateRenderer implements BlockEntityRenderer<BlockEntity, BlockEntityRenderState> {

    private final BlockEntityRenderer<BlockEntity, BlockEntityRenderState> delegate;

    private final boolean offScreen;

    /**
     * Scratch rotation, reset with identity() before each use so that no earlier rotation leaks
     * into the next matrix.
     */
    private final Quaternionf rotation = new Quaternionf();

    @SuppressWarnings("unchecked")
    AddonDelegateRenderer(BlockEntityRenderer<?, ?> delegate, boolean offScreen) {
        this.delegate = (BlockEntityRenderer<BlockEntity, BlockEntityRenderState>) delegate;
        this.offScreen = offScreen;
    }

    BlockEntityRenderer<BlockEntity, BlockEntityRenderState> delegate() {
        return delegate;
    }

    @Override
    public BlockEntityRenderState createRenderState() {
        return delegate.createRenderState();
    }

    @Override
    public void extractRenderState(BlockEntity entity,
                                   BlockEntityRenderState state,
                                   float partialTicks,
                                   Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        delegate.extractRenderState(entity, state, partialTicks, cameraPos, crumblingOverlay);
        AddonPoseCarrier carrier = (AddonPoseCarrier) state;
        // Cleared before any early return, so a pose stored on this state by an earlier extraction
        // is never drawn again.
        carrier.swinginglanterns$setAddon(null, null);
        BlockState blockState = entity.getBlockState();
        SwingingType<?> type = AddonBodies.activeType(blockState);
        if (type == null) {
            return;
        }
        // Number of chain links the body hangs from at this position; when it is above zero, the
        // hung profile is tried first.
        int links = ClientLanternChainCache.hungBodyLinks(entity.getBlockPos().asLong());
        LanternBodyProfile body = links > 0 ? AddonBodies.hungProfile(type, blockState) : null;
        // No hung profile: falls back to the plain profile and treats the body as hanging from
        // zero links.
        if (body == null) {
            links = 0;
            body = AddonBodies.profile(type, blockState);
        }
        if (body == null) {
            return;
        }
        AddonSwingPose pose = new AddonSwingPose();
        // When the simulation reports false, no pose is stored, so submit draws the block unmoved
        // through the wrapped renderer.
        if (!SwingingLanternRenderer.driveAddonBody(entity, body, AddonHookCalls.listener(type),
                partialTicks, pose, links)) {
            return;
        }
        pose.bodyState = blockState;
        carrier.swinginglanterns$setAddon(this, pose);
        // This hook runs only after a pose has been attached.
        AddonHookCalls.afterExtract(type, entity, state);
    }

    @Override
    public void submit(BlockEntityRenderState state,
                       PoseStack matrices,
                       SubmitNodeCollector queue,
                       CameraRenderState cameraState) {
        AddonSwingPose pose = ((AddonPoseCarrier) state).swinginglanterns$addonPose();
        // No pose, or a straight hang: the wrapped renderer draws exactly as it would without this
        // wrapper.
        if (pose == null || pose.hangsStraight()) {
            delegate.submit(state, matrices, queue, cameraState);
            return;
        }
        if (pose.hangsFromLinks()) {
            for (int i = 0; i < pose.linkCount; i++) {
                // Entries that are not BlockStates are skipped, and the body's own block state is
                // drawn only under the last link.
                BlockState link = pose.linkState[i] instanceof BlockState chain ? chain : null;
                BlockState frame = i == pose.linkCount - 1 && pose.bodyState instanceof BlockState bodyBlock
                        ? bodyBlock : null;
                if (link == null && frame == null) {
                    continue;
                }
                // linkStart and linkDirection hold three floats per link, so link 2 reads indices
                // 6, 7 and 8.
                int at = i * 3;
                matrices.pushPose();
                try {
                    matrices.translate(pose.linkStart[at], pose.linkStart[at + 1],
                            pose.linkStart[at + 2]);
                    // Turns the model's downward axis onto the link direction; the shift that
                    // follows, by (-0.5, -1, -0.5), puts the top centre of the unit block on the
                    // link start so the block hangs from it.
                    matrices.mulPose(rotation.identity().rotationTo(0.0F, -1.0F, 0.0F,
                            pose.linkDirection[at], pose.linkDirection[at + 1],
                            pose.linkDirection[at + 2]));
                    matrices.translate(-0.5F, -1.0F, -0.5F);
                    if (link != null) {
                        queue.submitBlock(matrices, link, pose.linkLight[i],
                                OverlayTexture.NO_OVERLAY, 0);
                    }
                    if (frame != null) {
                        // The body block sits one block further down, below the last link, and is
                        // lit with the state's own light rather than the link's.
                        matrices.translate(0.0F, -1.0F, 0.0F);
                        queue.submitBlock(matrices, frame, state.lightCoords,
                                OverlayTexture.NO_OVERLAY, 0);
                    }
                } finally {
                    // Popped in finally so the matrix stack stays balanced even if a submit call
                    // throws.
                    matrices.popPose();
                }
            }
        }
        matrices.pushPose();
        try {
            matrices.translate(pose.attachX, pose.attachY, pose.attachZ);
            // Turns down onto the swing direction, then twists about Y; the translations before
            // and after make the body's pivot land on the attach point.
            matrices.mulPose(rotation.identity()
                    .rotationTo(0.0F, -1.0F, 0.0F,
                            pose.directionX, pose.directionY, pose.directionZ)
                    .rotateY(pose.twistRadians));
            matrices.translate(-pose.pivotX, -pose.pivotY, -pose.pivotZ);
            delegate.submit(state, matrices, queue, cameraState);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // True when this wrapper was built for a block that may hang from chains, or when the
        // wrapped renderer asks for it.
        return offScreen || delegate.shouldRenderOffScreen();
    }

    @Override
    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        // Bounds come from AssemblyRenderBounds, worked out from both the wrapped renderer and the
        // entity.
        return AssemblyRenderBounds.forAddonDelegate(delegate, blockEntity);
    }

    @Override
    public int getViewDistance() {
        return delegate.getViewDistance();
    }

    @Override
    public boolean shouldRender(BlockEntity blockEntity, Vec3 pos) {
        return delegate.shouldRender(blockEntity, pos);
    }
}
