package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.client.addon.AddonBodies;
import dev.ixdevan.swinginglanterns.client.compat.fwa.FancyWorldAnimationsCompat;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Client-side handling of free-hanging vertical chains whose lowest block swings through an installed
 * chain {@link dev.ixdevan.swinginglanterns.api.SwingingType}. Every callback is a no-op unless chain
 * types are registered and chain animation is enabled.
 *
 * <p>For each such chain run the lowest block gets a client-only {@link SwingingLanternBlockEntity},
 * and the number of links above it is recorded in {@link FreeChainColumns}. Block changes next to a
 * chain re-examine the runs around the change; chunk loads scan the new chunk.
 */
public final class ClientFreeChains {

    /** The level the recorded columns belong to; a different level wipes the record. */
    private static ClientLevel trackedLevel;
    /** Whether free chains are currently taken over at all. */
    private static boolean active;
    /** Signature of the enabled chain types the columns were taken under. */
    private static long enabledSignature;

    /**
     * Set once and never reset, not even on a level change, so the claim on hanging chains is made
     * at most once per session.
     */
    private static boolean fancyWorldAnimationsAsked;

    /** How often, in ticks, records for chunks that are no longer loaded are dropped. */
    private static final long FORGET_UNLOADED_INTERVAL_TICKS = 200L;

    private ClientFreeChains() {}

    /** Brings the taken columns in line with the current settings and enabled chain types. */
    public static void tick(ClientLevel level) {
        // Wall lanterns get their tick before any early return, so they are updated even for a
        // null level or while free chains are inactive.
        ClientWallLanterns.tick(level);

        // Also true when the level becomes null. The old block entities belong to the old level,
        // so only the record is dropped and nothing is removed from a level that is no longer
        // shown.
        if (level != trackedLevel) {
            // A new level: the old record means nothing there.
            FreeChainColumns.clear();
            trackedLevel = level;
            // Marking inactive makes the comparison below see a change and rescan the new level
            // when chains are wanted.
            active = false;
        }
        if (level == null) {
            return;
        }

        boolean wanted = AddonRegistry.hasChainTypes() && LanternChainHelper.isChainAnimationEnabled();
        // The signature is fixed at 0 while not wanted, so an inactive state never differs from
        // itself just because the enabled types changed.
        long signature = wanted ? AddonBodies.enabledChainTypesSignature() : 0L;
        if (wanted == active && signature == enabledSignature) {
            // Pruning runs only on ticks that are a multiple of 200, e.g. game times 400 and 600,
            // and only while nothing else changed.
            if (active && level.getGameTime() % FORGET_UNLOADED_INTERVAL_TICKS == 0L) {
                forgetUnloadedChunks(level);
            }
            return;
        }

        // Whatever was taken under the previous settings is put back before rescanning.
        if (active) {
            // Runs while enabledSignature still holds the old value, before the new settings are
            // stored.
            forgetAll(level);
        }

        active = wanted;
        enabledSignature = signature;

        if (wanted) {
            // Fancy World Animations is asked only once to leave hanging chains alone.
            if (!fancyWorldAnimationsAsked) {
                fancyWorldAnimationsAsked = true;
                FancyWorldAnimationsCompat.claimHangingChains();
            }
            scanLoadedChunks(level);
        }
    }

    /** A loaded chunk drops its old records and is scanned afresh. */
    public static void onChunkLoaded(LevelChunk chunk) {
        ClientWallLanterns.onChunkLoaded(chunk);
        if (!active || !(chunk.getLevel() instanceof ClientLevel level) || level != trackedLevel) {
            return;
        }
        ChunkPos chunkPos = chunk.getPos();
        // Shifting the chunk's first block by 4 gives the chunk coordinate, e.g. min block X 48
        // gives 3.
        int chunkX = chunkPos.getMinBlockX() >> 4;
        int chunkZ = chunkPos.getMinBlockZ() >> 4;
        // The returned array holds groups of four ints, x, y, z and link count, one group per
        // forgotten column.
        int[] stale = FreeChainColumns.forgetChunk(chunkX, chunkZ);
        for (int i = 0; i < stale.length; i += 4) {
            scheduleRerender(level, stale[i], stale[i + 1], stale[i + 2], stale[i + 3]);
        }
        // The chunk's record was just emptied, so every swinging column found by this scan differs
        // from its record and is taken again.
        scanChunk(level, chunk);
    }

    /** Re-examines the chain runs around a changed block when a chain is involved. */
    public static void onBlockChanged(
            ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        ClientWallLanterns.onBlockChanged(level, pos, oldState, newState);
        if (!active || level != trackedLevel) {
            return;
        }
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        // All four checks are needed: a chain placed, removed or broken at this block changes the
        // runs above and below it.
        if (!LanternChainHelper.isVerticalChain(oldState)
                && !LanternChainHelper.isVerticalChain(newState)
                && !isUprightChain(level, x, y + 1, z)
                && !isUprightChain(level, x, y - 1, z)) {
            // Neither the block nor its vertical neighbours are chains: no run changed.
            return;
        }
        reconsider(level, x, y, z);
    }

    /**
     * The recorded number of chain links above {@code entity}'s position, or {@code -1} when free
     * chains are inactive or the entity is not on the tracked level.
     */
    public static int linksAboveLowest(BlockEntity entity) {
        if (!active || entity.getLevel() != trackedLevel) {
            return -1;
        }
        BlockPos pos = entity.getBlockPos();
        return FreeChainColumns.recordedLinks(pos.getX(), pos.getY(), pos.getZ());
    }

    // == Reconsideration ==========================================================================

    /** Recomputes the lowest block of every run the change at {@code (x, y, z)} could have touched. */
    private static void reconsider(ClientLevel level, int x, int y, int z) {
        // The View reads only this x/z column, so every run considered here lies in that one
        // column.
        View view = new View(level, x, z);
        // Columns recorded next to the change, gathered before anything is forgotten.
        int[] previous = FreeChainColumns.recordedTouching(x, z, y - 1, y + 1);

        // Three slots are enough: the block and its two vertical neighbours give at most three
        // distinct runs.
        int[] lowest = new int[3];
        int[] links = new int[3];
        int found = 0;
        // The changed block and its two vertical neighbours can each belong to a different run.
        for (int dy = -1; dy <= 1; dy++) {
            int candidate = FreeChainColumns.lowestOfRun(view, y + dy);
            // Integer.MIN_VALUE means there is no run at that height. Runs shared by two heights
            // are counted once.
            if (candidate == Integer.MIN_VALUE || contains(lowest, found, candidate)) {
                continue;
            }
            int count = FreeChainColumns.linksAbove(view, candidate);
            // A negative count means the run does not qualify as a free chain.
            if (count >= 0 && swings(level, x, candidate, z)) {
                lowest[found] = candidate;
                links[found] = count;
                found++;
            }
        }

        // Old columns are released before new ones are taken. A column whose link count changed is
        // released here and then taken again below, because its record is now gone.
        for (int old : previous) {
            int at = indexOf(lowest, found, old);
            if (at < 0 || FreeChainColumns.recordedLinks(x, old, z) != links[at]) {
                release(level, x, old, z);
            }
        }
        for (int i = 0; i < found; i++) {
            if (FreeChainColumns.recordedLinks(x, lowest[i], z) == links[i]) {
                // Unchanged column: only make sure its block entity is present and up to date.
                refreshBlockEntityState(level, x, lowest[i], z);
            } else {
                take(level, x, lowest[i], z, links[i]);
            }
        }
    }

    /** Forgets the recorded columns whose chunks are no longer loaded. */
    private static void forgetUnloadedChunks(ClientLevel level) {
        for (long chunkKey : FreeChainColumns.recordedChunks()) {
            int chunkX = FreeChainColumns.chunkKeyX(chunkKey);
            int chunkZ = FreeChainColumns.chunkKeyZ(chunkKey);
            // Passing false never loads a chunk, so this returns null for any chunk that is not
            // fully loaded.
            if (level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) == null) {
                FreeChainColumns.forgetChunk(chunkX, chunkZ);
            }
        }
    }

    /** Scans every loaded chunk around the camera. */
    private static void scanLoadedChunks(ClientLevel level) {
        Minecraft client = Minecraft.getInstance();
        Entity camera = client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
        if (camera == null) {
            return;
        }
        // The render distance plus a small margin of chunks.
        int radius = Math.max(2, client.options.renderDistance().get()) + 3;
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
     * Reads the chunk's sections directly and takes every swinging chain block that has air below it,
     * unless it is already recorded with the same number of links.
     */
    private static void scanChunk(ClientLevel level, LevelChunk chunk) {
        ChunkPos chunkPos = chunk.getPos();
        int startX = chunkPos.getMinBlockX();
        int startZ = chunkPos.getMinBlockZ();
        int bottomY = chunk.getMinY();
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // The palette check skips whole sections that cannot contain a vertical chain.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(LanternChainHelper::isVerticalChain)) {
                continue;
            }
            // Each section is 16 blocks tall. For example, bottomY -64 and index 5 start at y 16.
            int sectionStartY = bottomY + (sectionIndex << 4);
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        if (!LanternChainHelper.isVerticalChain(section.getBlockState(localX, localY, localZ))) {
                            continue;
                        }
                        int x = startX + localX;
                        int y = sectionStartY + localY;
                        int z = startZ + localZ;
                        // Read from the section where possible; only the bottom layer asks the chunk.
                        BlockState under = localY > 0
                                ? section.getBlockState(localX, localY - 1, localZ)
                                : chunk.getBlockState(below.set(x, y - 1, z));
                        // Only the lowest block of a run has air below it. Every other chain block
                        // is skipped.
                        if (!under.isAir()) {
                            continue;
                        }
                        int links = FreeChainColumns.linksAbove(new View(level, x, z), y);
                        if (links >= 0 && swings(level, x, y, z)
                                && FreeChainColumns.recordedLinks(x, y, z) != links) {
                            take(level, x, y, z, links);
                        }
                    }
                }
            }
        }
    }

    /** Whether the block at {@code (x, y, z)} has an active chain swinging type. */
    private static boolean swings(ClientLevel level, int x, int y, int z) {
        SwingingType<?> type = AddonBodies.activeChainType(level.getBlockState(new BlockPos(x, y, z)));
        return type != null;
    }

    /**
     * Puts a block entity on the lowest chain block and records the links above it. Nothing is
     * recorded when no block entity of ours could be placed there.
     */
    private static void take(ClientLevel level, int x, int lowestY, int z, int links) {
        BlockPos pos = new BlockPos(x, lowestY, z);
        // If a foreign block entity already occupies the block, the column is not recorded. This
        // keeps the record and the live entities in step.
        if (!placeBlockEntity(level, pos)) {
            return;
        }
        int previousLinks = FreeChainColumns.recordedLinks(x, lowestY, z);
        FreeChainColumns.record(x, lowestY, z, links);
        // A shrinking column also has to repaint the part it no longer covers.
        scheduleRerender(level, x, lowestY, z, Math.max(links, previousLinks));
    }

    /** Forgets a recorded column and removes its block entity; does nothing if it was not recorded. */
    private static void release(ClientLevel level, int x, int lowestY, int z) {
        // A negative result means the column was not recorded, so nothing is removed.
        int links = FreeChainColumns.forget(x, lowestY, z);
        if (links < 0) {
            return;
        }
        removeBlockEntity(level, new BlockPos(x, lowestY, z));
        scheduleRerender(level, x, lowestY, z, links);
    }

    /** Puts every recorded column back to its plain block. */
    private static void forgetAll(ClientLevel level) {
        // Snapshot first, then clear the record.
        int[] all = FreeChainColumns.recordedColumns();
        FreeChainColumns.clear();
        for (int i = 0; i < all.length; i += 4) {
            BlockPos pos = new BlockPos(all[i], all[i + 1], all[i + 2]);
            // Columns in chunks that are not loaded are skipped, because their block entities are
            // gone with the chunk.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            removeBlockEntity(level, pos);
            scheduleRerender(level, all[i], all[i + 1], all[i + 2], all[i + 3]);
        }
    }

    // == Block entities ===========================================================================

    /**
     * Installs a {@link SwingingLanternBlockEntity} directly into the loaded chunk. An existing live
     * block entity is kept; the result then tells whether it is one of ours.
     */
    private static boolean placeBlockEntity(ClientLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        LevelChunk chunk = level.getChunkAt(pos);
        Map<BlockPos, BlockEntity> blockEntities = chunk.getBlockEntities();
        BlockEntity existing = blockEntities.get(pos);
        // A live entity already on the block, including one from the server, is never replaced. A
        // foreign entity makes this return false.
        if (existing != null && !existing.isRemoved()) {
            return existing instanceof SwingingLanternBlockEntity;
        }
        BlockState state = chunk.getBlockState(pos);
        // The position becomes a key in the chunk's map, so it must not be a mutable position that
        // could change later.
        SwingingLanternBlockEntity entity = new SwingingLanternBlockEntity(pos.immutable(), state);
        entity.setLevel(level);
        // The entity is put straight into the chunk's map instead of going through the usual
        // setter.
        blockEntities.put(entity.getBlockPos(), entity);
        // The new entity must not stay flagged as removed once it is in the live level.
        entity.clearRemoved();
        level.onBlockEntityAdded(entity);
        return true;
    }

    private static void removeBlockEntity(ClientLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return;
        }
        LevelChunk chunk = level.getChunkAt(pos);
        BlockEntity existing = chunk.getBlockEntities().get(pos);
        // The block-state check keeps a lantern entity of the same class from being removed. Only
        // an entity on a chain block is removed.
        if (existing instanceof SwingingLanternBlockEntity
                && LanternChainHelper.isVerticalChain(existing.getBlockState())) {
            // Only our entity sitting on a chain is removed.
            chunk.removeBlockEntity(pos);
        }
    }

    /**
     * Keeps the block entity of an unchanged column in step with the block's current state, placing
     * it again if it is missing.
     */
    private static void refreshBlockEntityState(ClientLevel level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        if (!level.hasChunkAt(pos)) {
            return;
        }
        BlockEntity existing = level.getChunkAt(pos).getBlockEntities().get(pos);
        BlockState state = level.getBlockState(pos);
        // A missing or removed entity is placed again, so an unchanged column keeps its entity.
        if (existing == null || existing.isRemoved()) {
            placeBlockEntity(level, pos);
        } else if (existing instanceof SwingingLanternBlockEntity && existing.getBlockState() != state) {
            // Only our own entity is updated.
            existing.setBlockState(state);
        }
    }

    /** Schedules the sections the column occupies for rebuilding. */
    private static void scheduleRerender(ClientLevel level, int x, int lowestY, int z, int links) {
        // Negative link counts count as 0. For example, lowestY 60 with 10 links marks sections 3
        // and 4 (60 >> 4 and 70 >> 4).
        int fromSection = lowestY >> 4;
        int toSection = (lowestY + Math.max(0, links)) >> 4;
        for (int section = fromSection; section <= toSection; section++) {
            level.setSectionDirtyWithNeighbors(x >> 4, section, z >> 4);
        }
    }

    /** Whether the block at {@code (x, y, z)} is a vertical chain. */
    private static boolean isUprightChain(ClientLevel level, int x, int y, int z) {
        return LanternChainHelper.isVerticalChain(level.getBlockState(new BlockPos(x, y, z)));
    }

    /**
     * Linear search over at most three entries, stopping at count rather than at the array's end.
     */
    private static boolean contains(int[] values, int count, int value) {
        return indexOf(values, count, value) >= 0;
    }

    private static int indexOf(int[] values, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** One column of the level, read through a reusable cursor. */
    private static final class View implements FreeChainColumns.View {
        private final ClientLevel level;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private final int x;
        private final int z;

        View(ClientLevel level, int x, int z) {
            this.level = level;
            this.x = x;
            this.z = z;
        }

        @Override
        public boolean isUprightChain(int y) {
            return LanternChainHelper.isVerticalChain(level.getBlockState(cursor.set(x, y, z)));
        }

        @Override
        public boolean isAir(int y) {
            return level.getBlockState(cursor.set(x, y, z)).isAir();
        }
    }
}
