package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityCreationGuard;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Client chunk loads: every supported hanging lantern in the chunk gets its
 * {@link SwingingLanternBlockEntity} if it has none yet, then the free chains and wall lanterns
 * of the chunk are scanned.
 */
public final class ClientLanternBlockEntityRefresher {

    private ClientLanternBlockEntityRefresher() {}

    public static void backfillLanternBlockEntities(LevelChunk chunk) {
        if (chunk == null) return;
        ChunkPos chunkPos = chunk.getPos();
        int startX = chunkPos.getMinBlockX();
        int startZ = chunkPos.getMinBlockZ();
        int bottomY = chunk.getMinY();
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // The palette check skips whole sections without a supported lantern.
            if (section == null || section.hasOnlyAir()
                    || !section.maybeHas(LanternChainHelper::isSupportedHangingLantern)) {
                continue;
            }
            int sectionStartY = bottomY + (sectionIndex << 4);
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        BlockState state = section.getBlockState(localX, localY, localZ);
                        if (LanternChainHelper.isSupportedHangingLantern(state)
                                && LanternChainHelper.mayOwnBlockEntity(state)) {
                            ensureBlockEntity(chunk, new BlockPos(startX + localX, sectionStartY + localY, startZ + localZ), state);
                        }
                    }
                }
            }
        }
        ClientFreeChains.onChunkLoaded(chunk);
    }

    private static void ensureBlockEntity(LevelChunk chunk, BlockPos pos, BlockState state) {
        if (chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) != null) return;
        // The guard keeps registration from creating a second entity through the chunk lookups.
        boolean opened = LanternBlockEntityCreationGuard.enter();
        try {
            chunk.addAndRegisterBlockEntity(new SwingingLanternBlockEntity(pos, state));
        } finally {
            LanternBlockEntityCreationGuard.exit(opened);
        }
    }
}
