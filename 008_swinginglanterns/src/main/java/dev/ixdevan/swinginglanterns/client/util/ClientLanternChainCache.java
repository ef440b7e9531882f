/*
 * Keeps a set of packed chain positions above hanging lanterns that terrain rendering should hide.
 * update rebuilds it at most every 5 ticks, or at once when the camera's chunk or the render
 * distance changes, by scanning loaded full chunks in a square around the camera. Lookups read the
 * volatile set without locking; a rebuild publishes a new set and marks dirty the sections of
 * every position that entered or left it, so those sections are rebuilt. A world change, disabled
 * animation or missing camera clears the set and resets the throttle fields so the next update
 * rebuilds.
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
 * Throttled client-side cache of chain positions above hanging lanterns
 * that should be hidden from static terrain rendering.
 */
public final class ClientLanternChainCache {
    private static final long REFRESH_INTERVAL_TICKS = 5L;
    private static final LongOpenHashSet EMPTY = new LongOpenHashSet(0);

    /**
     * Replaced as a whole and never changed after it is assigned, so readers on other threads
     * always see a finished set.
     */
    private static volatile LongOpenHashSet hiddenChains = EMPTY;
    private static ClientLevel cachedWorld = null;
    /**
     * Long.MIN_VALUE and the other starting values mean nothing has been scanned yet and force the
     * next update to rebuild.
     */
    private static long lastUpdateTick = Long.MIN_VALUE;
    private static int lastCameraChunkX = Integer.MIN_VALUE;
    private static int lastCameraChunkZ = Integer.MIN_VALUE;
    private static int lastViewDistance = -1;

    private ClientLanternChainCache() {}

    public static boolean shouldHide(BlockPos pos) {
        return pos != null && hiddenChains.contains(pos.asLong());
    }

    public static boolean shouldHide(long packedPos) {
        return hiddenChains.contains(packedPos);
    }

    public static void update(ClientLevel world) {
        if (world == null) {
            clear(null);
            return;
        }

        if (world != cachedWorld) {
            // Clearing with null schedules no rerenders, so the old world's positions are never
            // marked dirty in the new world.
            clear(null);
            cachedWorld = world;
        }

        if (!LanternChainHelper.isChainAnimationEnabled()) {
            clear(world);
            return;
        }

        Minecraft client = Minecraft.getInstance();
        Entity camera = client != null ? client.getCameraEntity() : null;
        if (camera == null && client != null) {
            camera = client.player;
        }
        if (camera == null) {
            clear(world);
            return;
        }

        // With no client the distance is 0, and the scan radius below becomes 2.
        int viewDistance = client != null ? client.options.renderDistance().get() : 0;
        // Shifting by 4 floor-divides into chunk coordinates, negatives included: block -1 is in
        // chunk -1.
        int cameraChunkX = camera.getBlockX() >> 4;
        int cameraChunkZ = camera.getBlockZ() >> 4;
        long tick = world.getGameTime();
        boolean viewChanged = cameraChunkX != lastCameraChunkX
                || cameraChunkZ != lastCameraChunkZ
                || viewDistance != lastViewDistance;
        // Example: last update at tick 100 skips ticks 101 to 104 and rebuilds at 105. A tick
        // lower than the last one also forces a rebuild.
        if (!viewChanged && lastUpdateTick != Long.MIN_VALUE && tick >= lastUpdateTick && (tick - lastUpdateTick) < REFRESH_INTERVAL_TICKS) {
            return;
        }
        lastUpdateTick = tick;
        lastCameraChunkX = cameraChunkX;
        lastCameraChunkZ = cameraChunkZ;
        lastViewDistance = viewDistance;

        LongOpenHashSet previous = hiddenChains;
        LongOpenHashSet next = new LongOpenHashSet(Math.max(16, previous.size()));

        // Example: render distance 12 scans 25 by 25 = 625 chunks.
        int radius = Math.max(2, viewDistance);
        int minChunkX = cameraChunkX - radius;
        int maxChunkX = cameraChunkX + radius;
        int minChunkZ = cameraChunkZ - radius;
        int maxChunkZ = cameraChunkZ + radius;

        for (int z = minChunkZ; z <= maxChunkZ; z++) {
            for (int x = minChunkX; x <= maxChunkX; x++) {
                // The false argument stops chunks from being loaded; chunks that are not present
                // come back null and are skipped.
                LevelChunk chunk = world.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (entity == null || entity.isRemoved()) {
                        continue;
                    }
                    BlockPos pos = entity.getBlockPos();
                    BlockState state = world.getBlockState(pos);
                    if (!LanternChainHelper.isSupportedHangingLantern(state)) {
                        continue;
                    }
                    int chainCount = LanternChainHelper.countChainAbove(world, pos);
                    int chainX = pos.getX();
                    int chainY = pos.getY();
                    int chainZ = pos.getZ();
                    // Example: a lantern at y 64 with 3 chains above marks y 65, 66 and 67.
                    for (int j = 1; j <= chainCount; j++) {
                        next.add(BlockPos.asLong(chainX, chainY + j, chainZ));
                    }
                }
            }
        }

        // An unchanged set keeps the old instance and marks no sections dirty.
        if (next.equals(previous)) {
            return;
        }

        // The new set is published before sections are marked, so their rebuild sees it.
        hiddenChains = next;
        scheduleRerenderChanges(world, previous, next);
    }

    public static void clear() {
        clear(null);
    }

    /**
     * Also marks every previously hidden section dirty when given a world, so those chains render
     * again; clear(null) only resets the fields.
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
     * Marks only positions in one set but not the other, so sections whose hidden chains did not
     * change are left alone.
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

    private static void scheduleRerender(ClientLevel world, long packedPos) {
        // Converts the packed position to section coordinates; neighbouring sections are marked
        // too.
        world.setSectionDirtyWithNeighbors(BlockPos.getX(packedPos) >> 4, BlockPos.getY(packedPos) >> 4, BlockPos.getZ(packedPos) >> 4);
    }
}
