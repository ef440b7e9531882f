package dev.ixdevan.swinginglanterns.util;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Gives every supported hanging lantern in a loaded chunk its block entity. Lanterns saved before
 * the mod was installed, or by code that skipped the block entity, have none until this runs.
 */
public final class LanternBlockEntityRefresher {

    private LanternBlockEntityRefresher() {
    }

    public static void backfillLanternBlockEntities(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // The palette check skips sections that hold no candidate state at all.
            if (section == null || section.hasOnlyAir()
                    || !section.maybeHas(LanternChainHelper::isSupportedHangingLantern)) {
                continue;
            }
            int minY = chunk.getSectionYFromSectionIndex(index) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (!LanternChainHelper.isSupportedHangingLantern(state)
                                || !LanternChainHelper.mayOwnBlockEntity(state)) {
                            continue;
                        }
                        pos.set(minX + x, minY + y, minZ + z);
                        // A block entity already there, of this mod or another, is kept.
                        if (chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) != null) {
                            continue;
                        }
                        SwingingLanternBlockEntity lantern = new SwingingLanternBlockEntity(pos.immutable(), state);
                        // The guard keeps registration from creating a second one through a lookup.
                        boolean opened = LanternBlockEntityCreationGuard.enter();
                        try {
                            chunk.addAndRegisterBlockEntity(lantern);
                        } finally {
                            LanternBlockEntityCreationGuard.exit(opened);
                        }
                    }
                }
            }
        }
    }
}
