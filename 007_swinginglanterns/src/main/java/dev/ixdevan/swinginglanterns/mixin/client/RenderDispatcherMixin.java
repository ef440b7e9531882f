/*
 * Draws block-breaking cracks over moving blocks that carry lantern breaking progress. After the
 * dispatcher's render finishes, it walks every per-order submit collection and keeps only the
 * moving-block submits whose state is a LanternBreakingRenderState. For each of these it picks the
 * destroy layer for that progress. It then re-tessellates the block's model parts into a decal
 * consumer, which maps the crack texture onto the faces.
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

@Mixin(FeatureRenderDispatcher.class)
public class RenderDispatcherMixin {
    /**
     * Runs once the dispatcher's render body has finished; a null buffer source leaves nothing to
     * draw into, so the pass stops.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void swinginglanterns$renderMovingBlockCrumbling(CallbackInfo ci) {
        RenderDispatcherAccessor self = (RenderDispatcherAccessor) this;
        MultiBufferSource.BufferSource vertexConsumers = self.swinginglanterns$getVertexConsumers();
        if (vertexConsumers == null) return;

        SubmitNodeStorage queue = self.swinginglanterns$getQueue();
        BlockRenderDispatcher blockRenderManager = self.swinginglanterns$getBlockRenderManager();
        // Submits are grouped by render order, so moving-block submits are looked for in every
        // group.
        for (SubmitNodeCollection batchingQueue : queue.getSubmitsPerOrder().values()) {
            renderMovingBlockCrumbling(batchingQueue, blockRenderManager, vertexConsumers);
        }
    }

    private void renderMovingBlockCrumbling(
            SubmitNodeCollection batchingQueue,
            BlockRenderDispatcher blockRenderManager,
            MultiBufferSource.BufferSource vertexConsumers
    ) {
        List<SubmitNodeStorage.MovingBlockSubmit> commands = batchingQueue.getMovingBlockSubmits();
        if (commands.isEmpty()) return;

        // An empty destroy-type list would make the clamp range below run from 0 to -1, so the
        // pass stops instead.
        int maxStage = ModelBakery.DESTROY_TYPES.size();
        if (maxStage == 0) return;

        for (SubmitNodeStorage.MovingBlockSubmit command : commands) {
            MovingBlockRenderState movingState = command.movingBlockRenderState();
            // Only lantern breaking states carry progress; other moving blocks are left alone.
            if (!(movingState instanceof LanternBreakingRenderState breakingState)) continue;

            // Example: with ten destroy types, progress 12 clamps to 9 and -1 clamps to 0, so the
            // list index is always in range.
            int stage = Mth.clamp(breakingState.progress, 0, maxStage - 1);
            RenderType renderLayer = ModelBakery.DESTROY_TYPES.get(stage);
            VertexConsumer vertexConsumer = vertexConsumers.getBuffer(renderLayer);

            // The submit's pose is the only transform on this fresh stack, and the decal generator
            // takes its last pose to work out crack texture coordinates; 1.0 is the decal texture
            // scale.
            PoseStack matrices = new PoseStack();
            matrices.mulPose(command.pose());
            SheetedDecalTextureGenerator overlayConsumer = new SheetedDecalTextureGenerator(vertexConsumer, matrices.last(), 1.0f);
            BlockPos pos = movingState.blockPos;
            if (pos == null) continue;
            renderDamageIgnoringRenderType(movingState, matrices, overlayConsumer, blockRenderManager);
        }
    }

    private void renderDamageIgnoringRenderType(
            MovingBlockRenderState movingState,
            PoseStack matrices,
            VertexConsumer vertexConsumer,
            BlockRenderDispatcher blockRenderManager
    ) {
        // Tessellation needs the level view and the position, and the position also seeds the
        // model, so either one missing skips the block.
        if (movingState.level == null || movingState.blockPos == null) return;

        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(blockRenderManager.getBlockModel(movingState.blockState));
        List<BlockModelPart> parts = new ArrayList<>();
        // Seeding from the state's positional seed makes the model pick the same random variant
        // the block shows in the world, so the cracks line up with its faces.
        RandomSource random = RandomSource.create();
        random.setSeed(movingState.blockState.getSeed(movingState.blockPos));
        model.collectParts(random, parts);
        if (parts.isEmpty()) return;

        ModelBlockRenderer renderer = blockRenderManager.getModelRenderer();
        // Every collected part goes into the one decal consumer whatever its own render type. The
        // moving state serves as the level view, and the true flag turns on face culling against
        // neighbours.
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
