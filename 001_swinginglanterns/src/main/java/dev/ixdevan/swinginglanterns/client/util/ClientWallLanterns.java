package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.util.LanternStateFacts;
import dev.ixdevan.swinginglanterns.util.MacawsLightsBlocks;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Client-only owner of MacawsLights wall lanterns driven as swinging
 * lanterns. Driven wall lanterns in loaded chunks are discovered and given a
 * local {@link SwingingLanternBlockEntity}; nothing about them is saved.
 *
 * {@link WallLanternPositions} is the registry: a driven wall lantern is
 * swung exactly while its position is registered. Everything here is
 * tick-driven reconciliation against the tracked level, the config flag and
 * the state-fact epoch.
 */
public final class ClientWallLanterns {

    /** Cadence of the sweep that prunes lanterns whose chunk is no longer loaded. */
    private static final long FORGET_UNLOADED_INTERVAL_TICKS = 200L;

    private ClientWallLanterns() {
    }

    /**
     * Whether {@code state} is a driven wall lantern: state fact MACAWS_WALL_LANTERN set,
     * fact LANTERN_FORCE_DISABLE clear, and wall lantern physics enabled in the config.
     */
    public static boolean isDriven(BlockState state) {
        // A null state is treated as not driven rather than failing.
        if (state == null) {
            return false;
        }
        int facts = LanternStateFacts.of(state);
        // Both state facts are checked before the config, so a state that fails them is rejected
        // even while the config is still null.
        if ((facts & StateFacts.MACAWS_WALL_LANTERN) == 0
                || (facts & StateFacts.LANTERN_FORCE_DISABLE) != 0) {
            return false;
        }
        LanternConfig cfg = SwingingLanterns.CONFIG;
        return cfg != null && cfg.physicsMacawsWallLanterns;
    }

    /** Level-scoped {@link #isDriven}: only true for the tracked level. */
    public static boolean isDrivenIn(Level world, BlockState state) {
        // Identity comparison: a lantern in any level other than the tracked one is never driven,
        // even if its state and the config match.
        return world != null && world == trackedLevel && isDriven(state);
    }

    /**
     * True iff {@code entity} sits on a registered wall lantern: tracking is
     * active, it is in the tracked level, its state carries fact MACAWS_WALL_LANTERN, and
     * its position is recorded.
     */
    public static boolean isSwung(BlockEntity entity) {
        // Neither fact LANTERN_FORCE_DISABLE nor the config flag is re-checked here. Registry membership decides,
        // because tick() empties the registry when the flag turns off.
        if (!active || entity.getLevel() != trackedLevel
                || (LanternStateFacts.of(entity.getBlockState()) & StateFacts.MACAWS_WALL_LANTERN) == 0) {
            return false;
        }
        BlockPos pos = entity.getBlockPos();
        return WallLanternPositions.contains(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Maintenance tick: adopts a new level, rebuilds the registry when the
     * config flag or the fact epoch changes, and periodically prunes lanterns
     * whose chunks unloaded.
     */
    public static void tick(ClientLevel level) {
        // Block entities placed in the previous level are not removed here; only the registry is
        // emptied. Setting active to false makes the block below rescan the new level if the flag
        // is on.
        if (level != trackedLevel) {
            // A new level: drop the old registry and adopt it.
            WallLanternPositions.clear();
            trackedLevel = level;
            active = false;
        }
        // With no level, the registry stays empty and nothing is tracked until a level arrives.
        if (level == null) {
            return;
        }
        LanternConfig cfg = SwingingLanterns.CONFIG;
        boolean wanted = cfg != null && cfg.physicsMacawsWallLanterns;
        long epoch = StateFacts.epoch();
        // An epoch change only matters while wanted. While off, the epoch is ignored and gets
        // recorded fresh when the flag turns back on.
        if (wanted != active || (wanted && epoch != factsEpoch)) {
            // Turning off resets every lantern to plain decor; turning on or
            // a fact change rescans the loaded chunks.
            if (active) {
                // Only a previously active registry holds block entities worth removing; this must
                // run before active is overwritten.
                forgetAll(level);
            }
            active = wanted;
            factsEpoch = epoch;
            if (wanted) {
                scanLoadedChunks(level);
            }
        } else if (active && level.getGameTime() % FORGET_UNLOADED_INTERVAL_TICKS == 0L) {
            forgetUnloadedChunks(level);
        }
    }

    /** Chunk-load event: sweep the chunk for driven wall lanterns. */
    public static void onChunkLoaded(LevelChunk chunk) {
        if (!active || !(chunk.getLevel() instanceof ClientLevel level) || level != trackedLevel) {
            return;
        }
        // A re-streamed chunk: forget its previously recorded positions and
        // rerender them, then rescan it.
        ChunkPos chunkPos = chunk.getPos();
        // getMinBlockX() >> 4 gives back the chunk X, e.g. min block -32 gives chunk -2.
        for (long packed : WallLanternPositions.forgetChunk(chunkPos.getMinBlockX() >> 4, chunkPos.getMinBlockZ() >> 4)) {
            scheduleRerender(level, WallLanternPositions.unpackX(packed), WallLanternPositions.unpackY(packed), WallLanternPositions.unpackZ(packed));
        }
        scanChunk(level, chunk);
    }

    /** Block-change event: take a newly driven lantern, or release one that stopped being driven. */
    public static void onBlockChanged(ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (!active || level != trackedLevel) {
            return;
        }
        boolean recorded = WallLanternPositions.contains(pos.getX(), pos.getY(), pos.getZ());
        if (isDriven(newState)) {
            if (recorded) {
                // A recorded lantern changed state: keep the position and
                // bind the block entity to the new state.
                refreshBlockEntityState(level, pos, newState);
            } else {
                take(level, pos);
            }
        } else if (recorded) {
            release(level, pos);
        }
    }

    /** Prune recorded lanterns whose chunks are no longer loaded. */
    private static void forgetUnloadedChunks(ClientLevel level) {
        for (long packed : WallLanternPositions.all()) {
            int x = WallLanternPositions.unpackX(packed);
            int z = WallLanternPositions.unpackZ(packed);
            // A FULL lookup with load=false returns null for a chunk that is not loaded. Only the
            // registry entry is dropped; no block entity is removed and no rerender is scheduled.
            if (level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false) == null) {
                WallLanternPositions.remove(x, WallLanternPositions.unpackY(packed), z);
            }
        }
    }

    /** Full discovery sweep within a square around the camera. */
    private static void scanLoadedChunks(ClientLevel level) {
        Minecraft client = Minecraft.getInstance();
        Entity camera = client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        // Without a camera nothing is scanned. This sweep only reruns on a flag or epoch change,
        // so until then lanterns are found only through chunk loads.
        if (camera == null) {
            return;
        }
        // A little beyond render distance.
        int radius = Math.max(2, client.options.renderDistance().get()) + 3;
        // The arithmetic shift floors negatives: block X -1 maps to chunk -1, not 0.
        int centerX = camera.getBlockX() >> 4;
        int centerZ = camera.getBlockZ() >> 4;
        for (int cz = centerZ - radius; cz <= centerZ + radius; cz++) {
            for (int cx = centerX - radius; cx <= centerX + radius; cx++) {
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk != null) {
                    scanChunk(level, chunk);
                }
            }
        }
    }

    /**
     * Per-chunk discovery: only non-empty sections containing a driven state
     * ({@code maybeHas}) get their blocks walked, so empty space costs one
     * call per section.
     */
    private static void scanChunk(ClientLevel level, LevelChunk chunk) {
        ChunkPos chunkPos = chunk.getPos();
        int startX = chunkPos.getMinBlockX();
        int startZ = chunkPos.getMinBlockZ();
        int bottomY = chunk.getMinY();
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // maybeHas is the cheap palette test; only sections that pass it get the 4096-block
            // walk.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(ClientWallLanterns::isDriven)) {
                continue;
            }
            // For example, bottomY -64 and section index 5 give a section starting at Y 16.
            int sectionStartY = bottomY + (sectionIndex << 4);
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        if (!isDriven(section.getBlockState(localX, localY, localZ))) {
                            continue;
                        }
                        BlockPos pos = new BlockPos(startX + localX, sectionStartY + localY, startZ + localZ);
                        // Recorded positions are skipped, so rescans never place a second block
                        // entity.
                        if (WallLanternPositions.contains(pos.getX(), pos.getY(), pos.getZ())) {
                            continue;
                        }
                        take(level, pos);
                    }
                }
            }
        }
    }

    /** Adopt one wall lantern: place the local block entity, record the position, rerender. */
    private static void take(ClientLevel level, BlockPos pos) {
        // The position is recorded only after placement succeeds, so a position is never
        // registered without our block entity in place.
        if (!placeBlockEntity(level, pos)) {
            // Chunk not loaded or another block entity is there: leave it alone.
            return;
        }
        WallLanternPositions.add(pos.getX(), pos.getY(), pos.getZ());
        scheduleRerender(level, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Return the wall lantern at {@code pos} to plain decor if it was recorded. */
    private static void release(ClientLevel level, BlockPos pos) {
        // Unrecorded positions are left untouched, including any block entity that is there.
        if (!WallLanternPositions.remove(pos.getX(), pos.getY(), pos.getZ())) {
            return;
        }
        removeBlockEntity(level, pos);
        scheduleRerender(level, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Drop every recorded wall lantern, removing the block entities and
     * rerendering where the chunk is still loaded.
     */
    private static void forgetAll(ClientLevel level) {
        for (long packed : WallLanternPositions.all()) {
            BlockPos pos = new BlockPos(WallLanternPositions.unpackX(packed),
                    WallLanternPositions.unpackY(packed), WallLanternPositions.unpackZ(packed));
            WallLanternPositions.remove(pos.getX(), pos.getY(), pos.getZ());
            // Positions in unloaded chunks are only dropped from the registry.
            if (level.hasChunkAt(pos)) {
                removeBlockEntity(level, pos);
                scheduleRerender(level, pos.getX(), pos.getY(), pos.getZ());
            }
        }
        WallLanternPositions.clear();
    }

    /**
     * Place our block entity at {@code pos}; false when the chunk is not
     * loaded or a live block entity of another type is already there.
     */
    private static boolean placeBlockEntity(ClientLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        // setLevel, insert into the chunk's block entity table, clearRemoved,
        // then notify the level.
        LevelChunk chunk = level.getChunkAt(pos);
        Map<BlockPos, BlockEntity> blockEntities = chunk.getBlockEntities();
        BlockEntity existing = blockEntities.get(pos);
        // A live entity is never replaced. It counts as success when it is already ours and as
        // failure for any other type.
        if (existing != null && !existing.isRemoved()) {
            return existing instanceof SwingingLanternBlockEntity;
        }
        BlockState state = chunk.getBlockState(pos);
        // immutable() keeps the map key stable if the caller's position object is mutated later.
        SwingingLanternBlockEntity entity = new SwingingLanternBlockEntity(pos.immutable(), state);
        entity.setLevel(level);
        blockEntities.put(entity.getBlockPos(), entity);
        entity.clearRemoved();
        level.onBlockEntityAdded(entity);
        return true;
    }

    /**
     * Remove our block entity at {@code pos}, type-checked, through the
     * ordinary chunk remove path.
     */
    private static void removeBlockEntity(ClientLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return;
        }
        LevelChunk chunk = level.getChunkAt(pos);
        BlockEntity existing = chunk.getBlockEntities().get(pos);
        // Only our type on a wall lantern block is removed; any other block entity at the position
        // stays.
        if (existing instanceof SwingingLanternBlockEntity
                && MacawsLightsBlocks.isWallLantern(existing.getBlockState().getBlock())) {
            chunk.removeBlockEntity(pos);
        }
    }

    /**
     * Bind the existing block entity to {@code state}, or place one if it is
     * missing, then rerender.
     */
    private static void refreshBlockEntityState(ClientLevel level, BlockPos pos, BlockState state) {
        if (!level.hasChunkAt(pos)) {
            return;
        }
        BlockEntity existing = level.getChunkAt(pos).getBlockEntities().get(pos);
        if (existing == null || existing.isRemoved()) {
            // A missing entity is placed from the chunk's current state, not from the state
            // argument.
            placeBlockEntity(level, pos);
        } else if (existing instanceof SwingingLanternBlockEntity && existing.getBlockState() != state) {
            existing.setBlockState(state);
        }
        scheduleRerender(level, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Dirty the block's section and its neighbours. */
    private static void scheduleRerender(ClientLevel level, int x, int y, int z) {
        // Block coordinates shift to section coordinates, e.g. (-1, 70, 33) gives section (-1, 4,
        // 2).
        level.setSectionDirtyWithNeighbors(x >> 4, y >> 4, z >> 4);
    }

    private static ClientLevel trackedLevel;
    private static boolean active;
    private static long factsEpoch;
}
