/*
 * Adds a pass to the end of LevelRenderer.renderBlockDamage that draws crack overlays for hanging
 * lanterns that ClientLanternRenderHelper says render microscopically. For each block-breaking
 * state in the level render state, it keeps only hanging LanternBlock states and picks a
 * destroy-stage render type from the progress. It then moves the pose stack to the block relative
 * to the camera, applies the helper's micro scale, and tessellates the unwrapped lantern model
 * through a decal generator. The client comes from WorldRendererAccessor, and the parts list and
 * random source are reused across iterations.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders crumbling overlays for static hanging lanterns that are drawn microscopically,
 * using the lantern model at its actual block position.
 */
@Mixin(LevelRenderer.class)
public class WorldRendererMixin {

    /**
     * At TAIL, this runs after vanilla has drawn its own block damage, and it reuses the same pose
     * stack and buffer source.
     */
    @Inject(method = "renderBlockDamage", at = @At("TAIL"))
    private void swinginglanterns$renderLanternDamage(PoseStack matrices,
                                                      MultiBufferSource.BufferSource immediate,
                                                      LevelRenderState renderStates,
                                                      CallbackInfo ci) {
        Minecraft client = ((WorldRendererAccessor) (Object) this).swinginglanterns$getClient();
        // If any required input is missing, nothing is drawn rather than failing partway.
        if (client == null || client.level == null || immediate == null || renderStates == null) {
            return;
        }

        List<BlockBreakingRenderState> breakingStates = renderStates.blockBreakingRenderStates;
        if (breakingStates == null || breakingStates.isEmpty()) {
            return;
        }

        int maxStage = ModelBakery.DESTROY_TYPES.size();
        if (maxStage == 0) {
            return;
        }

        // The camera position turns block coordinates into camera-relative offsets for the pose
        // stack.
        Vec3 cameraPos = renderStates.cameraRenderState.pos;
        if (cameraPos == null) {
            return;
        }

        BlockRenderDispatcher blockRenderManager = client.getBlockRenderer();
        ModelBlockRenderer modelRenderer = blockRenderManager.getModelRenderer();
        // Allocated once per call and cleared before each block, so parts from the previous
        // lantern are never drawn again.
        List<BlockModelPart> parts = new ArrayList<>();
        RandomSource random = RandomSource.create();

        for (BlockBreakingRenderState breakingState : breakingStates) {
            BlockPos pos = breakingState.blockPos;
            if (pos == null) {
                continue;
            }

            BlockState state = breakingState.blockState;
            // The block is confirmed to be a LanternBlock before HANGING is read, since getValue
            // on a state without that property throws.
            if (!(state.getBlock() instanceof LanternBlock) || !state.getValue(LanternBlock.HANGING)) {
                continue;
            }
            if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) {
                continue;
            }

            // Clamps progress to a valid index: with 10 stages, a progress of 12 uses stage 9.
            int stage = Mth.clamp(breakingState.progress, 0, maxStage - 1);
            RenderType renderLayer = ModelBakery.DESTROY_TYPES.get(stage);
            VertexConsumer vertexConsumer = immediate.getBuffer(renderLayer);

            matrices.pushPose();
            // Camera-relative offset: a block at x=100 with the camera at x=98.5 is drawn 1.5
            // units along x.
            matrices.translate(
                pos.getX() - cameraPos.x,
                pos.getY() - cameraPos.y,
                pos.getZ() - cameraPos.z
            );
            ClientLanternRenderHelper.pushStaticLanternMicroScale(matrices);

            // The generator is built after translation and scaling, so the pose it receives
            // already includes the micro scale.
            SheetedDecalTextureGenerator overlayConsumer =
                new SheetedDecalTextureGenerator(
                    vertexConsumer,
                    matrices.last(),
                    1.0f
                );

            BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(
                blockRenderManager.getBlockModel(state)
            );
            parts.clear();
            // The position seed makes model part selection repeatable for the same block.
            random.setSeed(state.getSeed(pos));
            model.collectParts(random, parts);

            if (!parts.isEmpty()) {
                // Unlike the moving-block path, the client level serves as the block getter here.
                modelRenderer.tesselateBlock(
                    client.level,
                    parts,
                    state,
                    pos,
                    matrices,
                    overlayConsumer,
                    true,
                    OverlayTexture.NO_OVERLAY
                );
            }

            // There are two pops: one for the entry left by pushStaticLanternMicroScale and one
            // for the translation push above. Dropping either leaves the caller's shared pose
            // stack unbalanced.
            matrices.popPose();
            matrices.popPose();
        }
    }
}
