// Stand-in for the game class net.minecraft.client.renderer.extract.LevelExtractor.
package net.minecraft.client.renderer.extract;

import java.util.SortedSet;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

/** Gathers, each frame, what the level renderer will draw. */
public class LevelExtractor {
    private final Minecraft minecraft;

    public LevelExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The crack overlays of blocks being mined within 32 blocks of the camera. */
    public void extractBlockDestroyAnimation(Camera camera, LevelRenderState renderState) {
        renderState.blockBreakingRenderStates.clear();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        for (Long2ObjectMap.Entry<SortedSet<BlockDestructionProgress>> entry : level.destructionProgress().long2ObjectEntrySet()) {
            SortedSet<BlockDestructionProgress> progress = entry.getValue();
            if (progress.isEmpty()) continue;
            BlockPos pos = BlockPos.of(entry.getLongKey());
            if (camera.position().distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 1024.0) continue;
            renderState.blockBreakingRenderStates.add(
                    new BlockBreakingRenderState(pos, level.getBlockState(pos), progress.last().getProgress()));
        }
    }

    /**
     * Forge and NeoForge test every block entity's render box against the frustum; the game alone
     * draws one whose renderer draws off screen wherever it stands. Set by the loader.
     */
    public static boolean testsEveryRenderBox;

    /** NeoForge asks the renderer for the render box ({@code BlockEntityRenderer.getRenderBoundingBox}); Forge asks the block entity. Set by the loader. */
    public static boolean rendererGivesRenderBox;

    /**
     * Extracts the render state of each block entity of the loaded chunks that is in the camera's
     * frustum and within its renderer's view distance, through its renderer.
     */
    public void extractVisibleBlockEntities(Camera camera, LevelRenderState renderState) {
        renderState.blockEntityRenderStates.clear();
        ClientLevel level = minecraft.level;
        Frustum frustum = camera.getCullFrustum();
        if (level == null) return;
        BlockEntityRenderDispatcher dispatcher = minecraft.getBlockEntityRenderDispatcher();
        for (LevelChunk chunk : level.loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(blockEntity);
                if (renderer == null) continue;
                if (frustum != null && (testsEveryRenderBox || !renderer.shouldRenderOffScreen())
                        && !frustum.isVisible(rendererGivesRenderBox
                                ? renderer.getRenderBoundingBox(blockEntity) : blockEntity.getRenderBoundingBox())) continue;
                if (!renderer.shouldRender(blockEntity, camera.position())) continue;
                BlockEntityRenderState state = renderer.createRenderState();
                renderer.extractRenderState(blockEntity, state, 0.0F, camera.position(), null);
                renderState.blockEntityRenderStates.add(state);
            }
        }
    }
}
