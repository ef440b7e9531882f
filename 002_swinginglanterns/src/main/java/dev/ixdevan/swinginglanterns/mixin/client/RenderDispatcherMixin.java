/*
 * Adds a pass to the end of FeatureRenderDispatcher.render that draws crack overlays for
 * moving-block submits whose render state is a LanternBreakingRenderState. It reads the queue,
 * block dispatcher and buffer source through RenderDispatcherAccessor and walks each per-order
 * submit collection. For each matching submit it picks a destroy-stage render type from the
 * breaking progress. The lantern model goes through unwrapMicroscopic, its parts are collected
 * with a position seed, and they are tessellated through a decal generator built from the submit's
 * pose. Other moving-block submits are left alone.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.client.render.LanternBreakingRenderState;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders visible dynamic-lantern crumbling using the moving-block submission path.
 */
@Mixin(FeatureRenderDispatcher.class)
public class RenderDispatcherMixin {

    /**
     * At TAIL, this runs after the vanilla body of render has finished, so the overlays are issued
     * after the dispatcher's own submissions.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void swinginglanterns$renderMovingBlockCrumbling(CallbackInfo ci) {
        RenderDispatcherAccessor self = (RenderDispatcherAccessor) this;
        MultiBufferSource.BufferSource vertexConsumers = self.swinginglanterns$getVertexConsumers();
        // Without a buffer source there is nowhere to write overlay vertices, so the whole pass is
        // skipped.
        if (vertexConsumers == null) {
            return;
        }

        SubmitNodeStorage queue = self.swinginglanterns$getQueue();
        BlockRenderDispatcher blockRenderManager = self.swinginglanterns$getBlockRenderManager();
        for (SubmitNodeCollection batchingQueue : queue.getSubmitsPerOrder().values()) {
            this.renderMovingBlockCrumbling(batchingQueue, blockRenderManager, vertexConsumers);
        }
    }

    private void renderMovingBlockCrumbling(SubmitNodeCollection batchingQueue,
                                            BlockRenderDispatcher blockRenderManager,
                                            MultiBufferSource.BufferSource vertexConsumers) {
        List<SubmitNodeStorage.MovingBlockSubmit> commands = batchingQueue.getMovingBlockSubmits();
        if (commands.isEmpty()) {
            return;
        }

        // DESTROY_TYPES holds one render type per crack stage. An empty list would leave the clamp
        // below with an invalid range, so nothing is drawn.
        int maxStage = ModelBakery.DESTROY_TYPES.size();
        if (maxStage == 0) {
            return;
        }

        for (SubmitNodeStorage.MovingBlockSubmit command : commands) {
            MovingBlockRenderState movingState = command.movingBlockRenderState();
            // Only lantern breaking states carry a progress value; ordinary moving blocks pass
            // through untouched.
            if (!(movingState instanceof LanternBreakingRenderState breakingState)) {
                continue;
            }

            // Clamps progress to a valid index: with 10 stages, a progress of 12 draws stage 9 and
            // -1 draws stage 0.
            int stage = Mth.clamp(breakingState.progress, 0, maxStage - 1);
            RenderType renderLayer = ModelBakery.DESTROY_TYPES.get(stage);
            VertexConsumer vertexConsumer = vertexConsumers.getBuffer(renderLayer);

            // A fresh stack whose only transform is the submit's pose, so the decal generator
            // receives exactly that pose.
            PoseStack matrices = new PoseStack();
            matrices.mulPose(command.pose());
            SheetedDecalTextureGenerator overlayConsumer =
                new SheetedDecalTextureGenerator(
                    vertexConsumer,
                    matrices.last(),
                    1.0f
                );

            // Submits without a position are skipped. The damage method below checks this again,
            // together with the level.
            BlockPos pos = movingState.blockPos;
            if (pos == null) {
                continue;
            }

            renderDamageIgnoringRenderType(
                movingState,
                matrices,
                overlayConsumer,
                blockRenderManager
            );
        }
    }

    private void renderDamageIgnoringRenderType(MovingBlockRenderState movingState,
                                                PoseStack matrices,
                                                VertexConsumer vertexConsumer,
                                                BlockRenderDispatcher blockRenderManager) {
        // tesselateBlock uses movingState as the block getter and needs a position, so both must
        // be present.
        if (movingState.level == null || movingState.blockPos == null) {
            return;
        }

        // The dispatcher's model for the state goes through
        // ClientLanternRenderHelper.unwrapMicroscopic first, and parts are taken from what it
        // returns.
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(
            blockRenderManager.getBlockModel(movingState.blockState)
        );
        List<BlockModelPart> parts = new ArrayList<>();
        RandomSource random = RandomSource.create();
        // Seeding from the state's position seed makes the random choice of model parts repeatable
        // for the same block position.
        random.setSeed(movingState.blockState.getSeed(movingState.blockPos));
        model.collectParts(random, parts);
        // A model that yields no parts has no faces to crack, so nothing is tessellated.
        if (parts.isEmpty()) {
            return;
        }

        ModelBlockRenderer renderer = blockRenderManager.getModelRenderer();
        // movingState itself is passed as the block getter, and the vertices go into the
        // decal-wrapped consumer, not the normal block buffer.
        renderer.tesselateBlock(
            movingState,
            parts,
            movingState.blockState,
            movingState.blockPos,
            matrices,
            vertexConsumer,
            true,
            OverlayTexture.NO_OVERLAY
        );
    }
}
