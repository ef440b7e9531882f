package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.client.addon.AddonBodies;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;
import dev.ixdevan.swinginglanterns.registry.AddonPassThrough;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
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
 * Client-side cache of which chain positions should be hidden from rendering, which addon bodies hang
 * from chains, and which addon bodies swing their block model.
 *
 * <p>Chains above this mod's supported hanging lanterns are hidden while chain animation is on.
 * Other block entities are only considered when addon swinging types are installed: a body that
 * hangs from chains hides the chains above it and is recorded with its link count, otherwise a body
 * that swings its block model is recorded as a model body.
 *
 * <p>The cache is recomputed when the camera's chunk or the view distance changes, when a different
 * world is loaded, or when {@link #REFRESH_INTERVAL_TICKS} have passed since the last scan.
 *
 * <p>The sets are published through volatile references: the writer builds a new set completely and
 * then swaps the field, so readers never see a set being filled.
 */
public final class ClientLanternChainCache {

    /** Game-tick cadence at which we recompute even if the camera hasn't moved. Five ticks = 250ms. */
    private static final long REFRESH_INTERVAL_TICKS = 5L;

    /**
     * Shared empty default. It is published to readers and must never be filled.
     */
    private static final LongOpenHashSet EMPTY = new LongOpenHashSet(0);

    /** Hidden chain positions; replaced as a whole by {@link #update(ClientLevel)}. */
    private static volatile LongOpenHashSet hiddenChains = EMPTY;

    /**
     * Missing keys read as 0, the fastutil default return value, which hungBodyLinks relies on.
     */
    private static final Long2IntOpenHashMap NO_HUNG_BODIES = new Long2IntOpenHashMap(0);

    /**
     * Addon bodies hanging from chains, mapped to the number of chain links above them (same volatile
     * contract as {@link #hiddenChains}).
     */
    private static volatile Long2IntOpenHashMap hungBodies = NO_HUNG_BODIES;

    /** Addon bodies that swing their block model (same volatile contract as {@link #hiddenChains}). */
    private static volatile LongOpenHashSet modelBodies = EMPTY;

    /** Last world we cached against. A changed level invalidates everything. */
    private static ClientLevel cachedWorld = null;
    /** Last game-tick we did a scan at. */
    private static long lastUpdateTick = Long.MIN_VALUE;
    /** Camera chunk used last time, so we can detect chunk-boundary crossings. */
    private static int lastCameraChunkX = Integer.MIN_VALUE;
    private static int lastCameraChunkZ = Integer.MIN_VALUE;
    /** Effective view distance used last time. */
    private static int lastViewDistance = -1;

    private ClientLanternChainCache() {}

    /**
     * Should this chain block be hidden from rendering? Reads the volatile set without locking — safe
     * because the writer publishes by reference swap, not in-place mutation.
     */
    public static boolean shouldHide(BlockPos pos) {
        // A null position is never hidden.
        return pos != null && hiddenChains.contains(pos.asLong());
    }

    /** Same as {@link #shouldHide(BlockPos)}, for an already packed position. */
    public static boolean shouldHide(long packedPos) {
        return hiddenChains.contains(packedPos);
    }

    /** The number of chain links above the hung body at {@code packedPos}, or 0 if it is not one. */
    public static int hungBodyLinks(long packedPos) {
        // Absent positions return the map's default of 0. Recorded bodies always have more than 0
        // links.
        return hungBodies.get(packedPos);
    }

    /** Whether the block at {@code (x, y, z)} is an addon body that swings its block model. */
    public static boolean isModelBody(int x, int y, int z) {
        // The volatile field is read once, so the emptiness check and the lookup see the same set.
        LongOpenHashSet bodies = modelBodies;
        return !bodies.isEmpty() && bodies.contains(BlockPos.asLong(x, y, z));
    }

    /** Whether the block at {@code packedPos} is a model body or a hung body. */
    public static boolean leavesBodyOutOfTerrain(long packedPos) {
        return modelBodies.contains(packedPos) || hungBodies.containsKey(packedPos);
    }

    /** Whether the block at {@code (x, y, z)} is an addon body hanging from chains. */
    public static boolean isHungBody(int x, int y, int z) {
        Long2IntOpenHashMap bodies = hungBodies;
        return !bodies.isEmpty() && bodies.containsKey(BlockPos.asLong(x, y, z));
    }

    /** Recomputes the cached sets if any of the cheap-to-check invalidation conditions hit. */
    public static void update(ClientLevel world) {
        // Free chains and the renderer's per-level state are updated first, before any early-out.
        ClientFreeChains.tick(world);
        // Runs before the null check, so per-level renderer state is released even when the world
        // goes away.
        SwingingLanternRenderer.releaseLevelsLeftBehind(world);
        AddonPassThrough.setIntegratedServer(Minecraft.getInstance().hasSingleplayerServer());

        if (world == null) {
            clear(null);
            return;
        }

        // clear(null) drops the old sets without marking sections in the new world that never
        // showed them.
        if (world != cachedWorld) {
            // World changed (rare; new dimension, server join, etc). Drop whatever we had before.
            clear(null);
            cachedWorld = world;
        }

        boolean chainsAnimated = LanternChainHelper.isChainAnimationEnabled();
        // Neither our chain animation nor any addon type: there is nothing to scan for.
        if (!chainsAnimated && !AddonBodies.anyTypes()) {
            // The world is passed so that sections that were showing changes get rebuilt with
            // plain chains.
            clear(world);
            return;
        }

        Minecraft client = Minecraft.getInstance();
        // Camera entity may be the player in third-person, or a spectator free-cam. Either is fine; we
        // just need a block position to anchor the chunk-radius scan against.
        Entity camera = client != null ? client.getCameraEntity() : null;
        if (camera == null && client != null) camera = client.player;
        if (camera == null) {
            clear(world);
            return;
        }

        // With no client the distance is 0, and the scan radius then falls back to 2.
        int viewDistance = client != null ? client.options.renderDistance().get() : 0;
        int cameraChunkX = camera.getBlockX() >> 4;
        int cameraChunkZ = camera.getBlockZ() >> 4;
        long tick = world.getGameTime();

        boolean viewChanged =
                cameraChunkX != lastCameraChunkX
                        || cameraChunkZ != lastCameraChunkZ
                        || viewDistance != lastViewDistance;
        // Time going backwards never throttles. For example, with the last scan at 100, tick 103
        // is skipped and tick 105 scans.
        boolean throttleHit =
                lastUpdateTick != Long.MIN_VALUE
                        && tick >= lastUpdateTick
                        && (tick - lastUpdateTick) < REFRESH_INTERVAL_TICKS;
        if (!viewChanged && lastUpdateTick != Long.MIN_VALUE && throttleHit) {
            // Nothing relevant changed and we recently recomputed - skip.
            return;
        }

        // The view state is stored before scanning, so an unchanged result still resets the
        // throttle.
        lastUpdateTick = tick;
        lastCameraChunkX = cameraChunkX;
        lastCameraChunkZ = cameraChunkZ;
        lastViewDistance = viewDistance;

        LongOpenHashSet previous = hiddenChains;
        LongOpenHashSet next = new LongOpenHashSet(Math.max(16, previous.size()));
        Long2IntOpenHashMap previousBodies = hungBodies;
        Long2IntOpenHashMap nextBodies = new Long2IntOpenHashMap(Math.max(4, previousBodies.size()));
        LongOpenHashSet previousModels = modelBodies;
        LongOpenHashSet nextModels = new LongOpenHashSet(Math.max(4, previousModels.size()));

        // Block entities that are not our lanterns only matter when addon types are installed.
        boolean anyAddons = AddonBodies.anyTypes();

        // Scan the chunks within the render distance, at least two chunks around the camera.
        int radius = Math.max(2, viewDistance);
        // Radius 8 scans 17 by 17 chunks, 289 in all.
        int minX = cameraChunkX - radius;
        int maxX = cameraChunkX + radius;
        int minZ = cameraChunkZ - radius;
        int maxZ = cameraChunkZ + radius;

        for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
            for (int chunkX = minX; chunkX <= maxX; chunkX++) {
                // Passing false never loads chunks; chunks that are missing or not fully loaded
                // are skipped.
                LevelChunk chunk = world.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (entity == null || entity.isRemoved()) continue;
                    BlockPos pos = entity.getBlockPos();
                    // The state is read from the world rather than the entity, so a stale cached
                    // state does not decide the result.
                    BlockState state = world.getBlockState(pos);

                    if (!LanternChainHelper.isSupportedHangingLantern(state)) {
                        if (!anyAddons) continue;
                        // An addon body hangs from chains only while chain animation is on.
                        int links = chainsAnimated && AddonBodies.hangsFromChains(state)
                                ? LanternChainHelper.countChainAbove(world, pos) : 0;
                        if (links > 0) {
                            // The hidden chains are y+1 through y+links, the same range used for
                            // lanterns below.
                            for (int step = 1; step <= links; step++) {
                                next.add(BlockPos.asLong(pos.getX(), pos.getY() + step, pos.getZ()));
                            }
                            nextBodies.put(pos.asLong(), links);
                        } else if (AddonBodies.swingsBlockModel(state)) {
                            nextModels.add(pos.asLong());
                        }
                        continue;
                    }
                    if (!chainsAnimated) continue;
                    int chainCount = LanternChainHelper.countChainAbove(world, pos);
                    int px = pos.getX();
                    int py = pos.getY();
                    int pz = pos.getZ();
                    // Chain positions are y+1 .. y+chainCount.
                    for (int i = 1; i <= chainCount; i++) {
                        next.add(BlockPos.asLong(px, py + i, pz));
                    }
                }
            }
        }

        boolean bodiesChanged = !nextBodies.equals(previousBodies);
        boolean modelsChanged = !nextModels.equals(previousModels);
        // When nothing changed, the old references stay published and no section is rebuilt.
        if (next.equals(previous) && !bodiesChanged && !modelsChanged) return;

        hiddenChains = next;
        hungBodies = nextBodies;
        modelBodies = nextModels;
        scheduleRerenderChanges(world, previous, next);
        if (modelsChanged) {
            // Sections of bodies that entered or left the set have to be rebuilt.
            scheduleRerenderChanges(world, previousModels, nextModels);
        }
        if (bodiesChanged) {
            // Sections of bodies whose hang state changed have to be rebuilt.
            scheduleBodyRerenders(world, previousBodies, nextBodies);
        }
    }

    /** Clears the cache and the free chains. */
    public static void clear() {
        // Passing null makes the free chains drop their record and forget the tracked level.
        ClientFreeChains.tick(null);
        clear(null);
    }

    /**
     * A null world only resets state. A non-null world also rebuilds every section that had hidden
     * chains or bodies.
     */
    public static void clear(ClientLevel world) {
        LongOpenHashSet previous = hiddenChains;
        hiddenChains = EMPTY;
        Long2IntOpenHashMap previousBodies = hungBodies;
        hungBodies = NO_HUNG_BODIES;
        LongOpenHashSet previousModels = modelBodies;
        modelBodies = EMPTY;
        if (world != null && !previousModels.isEmpty()) {
            scheduleRerenders(world, previousModels);
        }
        if (world != null && !previousBodies.isEmpty()) {
            for (long body : previousBodies.keySet()) {
                scheduleRerender(world, body);
            }
        }
        cachedWorld = world;
        // The throttle and view fields are reset, so the next update scans no matter how long ago
        // the last scan was.
        lastUpdateTick = Long.MIN_VALUE;
        lastCameraChunkX = Integer.MIN_VALUE;
        lastCameraChunkZ = Integer.MIN_VALUE;
        lastViewDistance = -1;
        // Sections that were showing chains need a rebuild so the (now empty) hidden-set produces the
        // correct geometry. Skipped when world is null.
        if (world != null && !previous.isEmpty()) {
            scheduleRerenders(world, previous);
        }
    }

    /**
     * Marks only the symmetric difference. Positions present in both sets render the same and are
     * not rebuilt.
     */
    private static void scheduleRerenderChanges(ClientLevel world, LongOpenHashSet previous, LongOpenHashSet current) {
        for (LongIterator iter = previous.iterator(); iter.hasNext(); ) {
            long packedPos = iter.nextLong();
            if (!current.contains(packedPos)) {
                scheduleRerender(world, packedPos);
            }
        }
        for (LongIterator iter = current.iterator(); iter.hasNext(); ) {
            long packedPos = iter.nextLong();
            if (!previous.contains(packedPos)) {
                scheduleRerender(world, packedPos);
            }
        }
    }

    private static void scheduleRerenders(ClientLevel world, LongOpenHashSet positions) {
        for (LongIterator iter = positions.iterator(); iter.hasNext(); ) {
            scheduleRerender(world, iter.nextLong());
        }
    }

    private static void scheduleRerender(ClientLevel world, long packedPos) {
        int chunkSectionPosX = BlockPos.getX(packedPos) >> 4;
        int chunkSectionPosY = BlockPos.getY(packedPos) >> 4;
        int chunkSectionPosZ = BlockPos.getZ(packedPos) >> 4;
        // Also marks the neighbouring sections, so faces on section borders are rebuilt too.
        world.setSectionDirtyWithNeighbors(chunkSectionPosX, chunkSectionPosY, chunkSectionPosZ);
    }

    /**
     * Schedules a re-render for every body whose link count changed, including bodies that were added
     * or removed.
     */
    private static void scheduleBodyRerenders(ClientLevel world, Long2IntOpenHashMap previous, Long2IntOpenHashMap next) {
        // Missing keys read as 0 and stored counts are always positive, so added and removed
        // bodies always differ and get rebuilt.
        for (Long2IntMap.Entry entry : previous.long2IntEntrySet()) {
            if (next.get(entry.getLongKey()) != entry.getIntValue()) {
                scheduleRerender(world, entry.getLongKey());
            }
        }
        for (Long2IntMap.Entry entry : next.long2IntEntrySet()) {
            if (previous.get(entry.getLongKey()) != entry.getIntValue()) {
                scheduleRerender(world, entry.getLongKey());
            }
        }
    }

}
