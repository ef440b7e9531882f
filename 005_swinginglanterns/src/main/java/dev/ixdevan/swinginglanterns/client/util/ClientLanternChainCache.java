/*
 * Tracks packed positions of chain blocks stacked above supported hanging lanterns in loaded
 * chunks around the camera, so renderers can ask whether a position should be hidden. update
 * rebuilds the set by scanning block entities in a square of chunks. It skips the rebuild while
 * fewer than five game ticks have passed and neither the camera chunk nor the render distance
 * changed. It then swaps the new set in with one volatile write and marks changed sections for
 * re-render. clear resets the set and throttle state, and re-renders previously hidden sections
 * when a level is given.
 */
package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Caches the positions of chain blocks hanging above supported lanterns near the camera,
 * so those chains can be hidden on the client.
 */
public final class ClientLanternChainCache {
    /**
     * Minimum game-tick gap between rebuilds while the camera stays in the same chunk with the
     * same render distance.
     */
    private static final long REFRESH_INTERVAL_TICKS = 5L;
    /**
     * Shared reset value; update always builds a fresh set, so this one is only read.
     */
    private static final LongOpenHashSet EMPTY = new LongOpenHashSet(0);

    /**
     * Sets are filled before being stored here and not changed afterwards, so readers on other
     * threads see a complete set through the volatile reference.
     */
    private static volatile LongOpenHashSet hiddenChains = EMPTY;
    private static ClientLevel cachedWorld = null;
    /**
     * Sentinels meaning no rebuild has happened yet, which forces the first update to rebuild.
     */
    private static long lastUpdateTick = Long.MIN_VALUE;
    private static int lastCameraChunkX = Integer.MIN_VALUE;
    private static int lastCameraChunkZ = Integer.MIN_VALUE;
    private static int lastViewDistance = -1;

    private ClientLanternChainCache() {
    }

    /**
     * A null position is never hidden; asLong packs it the same way the cached keys were packed.
     */
    public static boolean shouldHide(BlockPos pos) {
        return pos != null && hiddenChains.contains(pos.asLong());
    }

    public static boolean shouldHide(long packedPos) {
        return hiddenChains.contains(packedPos);
    }

    /**
     * Resets on a null or different level, clears when animation is off or there is no camera,
     * throttles, then rebuilds and publishes.
     */
    public static void update(ClientLevel world) {
        if (world == null) {
            clear(null);
            return;
        }

        if (world != cachedWorld) {
            // Passing null skips re-rendering, since the old positions belong to the previous
            // level.
            clear(null);
            cachedWorld = world;
        }

        if (!LanternChainHelper.isChainAnimationEnabled()) {
            // Clearing with the level re-renders formerly hidden chains so they become visible
            // again.
            clear(world);
            return;
        }

        Minecraft client = Minecraft.getInstance();
        Entity cameraEntity = client != null ? client.getCameraEntity() : null;
        if (cameraEntity == null && client != null) {
            // Falls back to the player when no camera entity is set.
            cameraEntity = client.player;
        }
        if (cameraEntity == null) {
            clear(world);
            return;
        }

        int viewDistance = client != null ? client.options.renderDistance().get() : 0;
        // Arithmetic shift floors toward negative infinity, so block x = -1 maps to chunk -1, not
        // 0.
        int cameraChunkX = cameraEntity.getBlockX() >> 4;
        int cameraChunkZ = cameraEntity.getBlockZ() >> 4;
        long tick = world.getGameTime();
        boolean viewChanged = cameraChunkX != lastCameraChunkX || cameraChunkZ != lastCameraChunkZ || viewDistance != lastViewDistance;
        // Example: last rebuild at tick 100 skips ticks 101–104 and rebuilds at 105. The tick >=
        // lastUpdateTick check forces a rebuild if game time goes backwards.
        if (!viewChanged && lastUpdateTick != Long.MIN_VALUE && tick >= lastUpdateTick && tick - lastUpdateTick < REFRESH_INTERVAL_TICKS) {
            return;
        }

        lastUpdateTick = tick;
        lastCameraChunkX = cameraChunkX;
        lastCameraChunkZ = cameraChunkZ;
        lastViewDistance = viewDistance;

        LongOpenHashSet previous = hiddenChains;
        // Presized to the previous count, at least 16, to limit rehashing.
        LongOpenHashSet next = new LongOpenHashSet(Math.max(16, previous.size()));
        // Radius is at least 2 chunks; a render distance of 8 scans a 17 by 17 square, 289 chunks.
        int radius = Math.max(2, viewDistance);
        int minX = cameraChunkX - radius;
        int maxX = cameraChunkX + radius;
        int minZ = cameraChunkZ - radius;
        int maxZ = cameraChunkZ + radius;
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                // The false argument means only chunks already loaded to FULL status are returned;
                // others come back null and are skipped.
                LevelChunk chunk = world.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (entity == null || entity.isRemoved()) {
                        continue;
                    }
                    BlockPos pos = entity.getBlockPos();
                    // The block state read from the level, not the block entity type, decides
                    // whether this is a lantern.
                    BlockState state = world.getBlockState(pos);
                    if (!LanternChainHelper.isSupportedHangingLantern(state)) {
                        continue;
                    }
                    // Adds y+1 through y+chainCount: a lantern at y=64 with 3 chains adds 65, 66
                    // and 67; a count of 0 adds nothing.
                    int chainCount = LanternChainHelper.countChainAbove(world, pos);
                    int chainX = pos.getX();
                    int chainY = pos.getY();
                    int chainZ = pos.getZ();
                    for (int i = 1; i <= chainCount; i++) {
                        next.add(BlockPos.asLong(chainX, chainY + i, chainZ));
                    }
                }
            }
        }

        // An identical set keeps the old reference and causes no re-render.
        if (next.equals(previous)) {
            return;
        }

        hiddenChains = next;
        scheduleRerenderChanges(world, previous, next);
    }

    public static void clear() {
        clear(null);
    }

    /**
     * The given level becomes cachedWorld. Sections are re-rendered only when a level is given and
     * something was hidden.
     */
    public static void clear(ClientLevel world) {
        LongOpenHashSet previous = hiddenChains;
        hiddenChains = EMPTY;
        cachedWorld = world;
        lastUpdateTick = Long.MIN_VALUE;
        lastCameraChunkX = Integer.MIN_VALUE;
        lastCameraChunkZ = Integer.MIN_VALUE;
        lastViewDistance = -1;
        if (world != null && !previous.isEmpty()) {
            scheduleRerenders(world, previous);
        }
    }

    /**
     * Re-renders only the symmetric difference: removed positions so chains reappear, added ones
     * so they disappear.
     */
    private static void scheduleRerenderChanges(ClientLevel world, LongOpenHashSet previous, LongOpenHashSet current) {
        LongIterator iterator = previous.iterator();
        while (iterator.hasNext()) {
            long packedPos = iterator.nextLong();
            if (!current.contains(packedPos)) {
                scheduleRerender(world, packedPos);
            }
        }
        iterator = current.iterator();
        while (iterator.hasNext()) {
            long packedPos = iterator.nextLong();
            if (!previous.contains(packedPos)) {
                scheduleRerender(world, packedPos);
            }
        }
    }

    private static void scheduleRerenders(ClientLevel world, LongOpenHashSet positions) {
        LongIterator iterator = positions.iterator();
        while (iterator.hasNext()) {
            scheduleRerender(world, iterator.nextLong());
        }
    }

    /**
     * Shifting by 4 gives section coordinates: a chain at y=65 lies in section 4.
     */
    private static void scheduleRerender(ClientLevel world, long packedPos) {
        world.setSectionDirtyWithNeighbors(
                BlockPos.getX(packedPos) >> 4,
                BlockPos.getY(packedPos) >> 4,
                BlockPos.getZ(packedPos) >> 4);
    }
}
