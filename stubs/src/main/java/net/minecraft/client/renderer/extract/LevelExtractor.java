// Stand-in for the game class net.minecraft.client.renderer.extract.LevelExtractor.
package net.minecraft.client.renderer.extract;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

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

    /** The block entities of loaded chunks whose render box is in the camera's frustum. */
    public List<BlockEntity> extractVisibleBlockEntities(Camera camera) {
        List<BlockEntity> visible = new ArrayList<>();
        ClientLevel level = minecraft.level;
        Frustum frustum = camera.getCullFrustum();
        if (level == null) return visible;
        for (LevelChunk chunk : level.loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                AABB box = blockEntity.getRenderBoundingBox();
                if (frustum == null || frustum.isVisible(box)) visible.add(blockEntity);
            }
        }
        return visible;
    }
}
