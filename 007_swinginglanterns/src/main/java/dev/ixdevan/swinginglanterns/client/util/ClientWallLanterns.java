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
 * Keeps a client {@link SwingingLanternBlockEntity} for every driven wall
 * lantern whose position is recorded in {@link WallLanternPositions}, and
 * removes it again when the lantern is released.
 */
public final class ClientWallLanterns {
	/**
	 * All tracking is tied to this one level and is reset when the level changes.
	 */
	private static ClientLevel trackedLevel;
	private static boolean active;
	/**
	 * {@link StateFacts#epoch()} observed at the last reconcile; a change
	 * while active triggers a full rescan.
	 */
	private static long factsEpoch;

	/** ~10 s; see {@link #forgetUnloadedChunks}. */
	private static final long FORGET_UNLOADED_INTERVAL_TICKS = 200L;

	private ClientWallLanterns() {
	}

	/**
	 * Whether this block is a wall lantern without the excluding flag and
	 * wall-lantern physics is enabled in the config.
	 */
	public static boolean isDriven(BlockState state) {
		if (state == null) return false;
		int facts = LanternStateFacts.of(state);
		// Needs bit 0x800 set and bit 0x80 clear.
		if ((facts & 0x800) == 0 || (facts & 0x80) != 0) return false;
		LanternConfig cfg = SwingingLanterns.CONFIG;
		return cfg != null && cfg.physicsMacawsWallLanterns;
	}

	/** {@link #isDriven} scoped to the tracked level. */
	public static boolean isDrivenIn(Level world, BlockState state) {
		// Compared by identity, so any other level never counts.
		return world != null && world == trackedLevel && isDriven(state);
	}

	/** Whether the wall lantern at {@code entity}'s position is currently taken. */
	public static boolean isSwung(BlockEntity entity) {
		if (!active || entity.getLevel() != trackedLevel) return false;
		if ((LanternStateFacts.of(entity.getBlockState()) & 0x800) == 0) return false;
		BlockPos pos = entity.getBlockPos();
		return WallLanternPositions.contains(pos.getX(), pos.getY(), pos.getZ());
	}

	/** Per-tick reconcile of the tracked level, the config and the facts epoch. */
	public static void tick(ClientLevel level) {
		if (level != trackedLevel) {
			// Level switch: drop the recorded positions of the old level.
			WallLanternPositions.clear();
			// Only the positions are cleared here. Resetting active makes the next branch rescan
			// when the feature is wanted.
			trackedLevel = level;
			active = false;
		}
		if (level == null) return;

		LanternConfig cfg = SwingingLanterns.CONFIG;
		boolean wanted = cfg != null && cfg.physicsMacawsWallLanterns;
		long epoch = StateFacts.epoch();
		// Reconciles when the feature is toggled, or when the facts epoch moves while the feature
		// is on. An epoch change forgets everything and rescans.
		if (wanted != active || (wanted && epoch != factsEpoch)) {
			if (active) forgetAll(level);
			active = wanted;
			factsEpoch = epoch;
			if (wanted) scanLoadedChunks(level);
		}
		// Periodically prune entries whose chunk is no longer loaded.
		else if (active && level.getGameTime() % FORGET_UNLOADED_INTERVAL_TICKS == 0L)
			forgetUnloadedChunks(level);
	}

	/** Drops entries whose chunk is no longer loaded. */
	private static void forgetUnloadedChunks(ClientLevel level) {
		for (long packed : WallLanternPositions.all()) {
			int x = WallLanternPositions.unpackX(packed);
			int z = WallLanternPositions.unpackZ(packed);
			// Chunk coordinates are the block coordinates >> 4. getChunk with load=false returns
			// null instead of loading the chunk.
			if (level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false) == null)
				WallLanternPositions.remove(x, WallLanternPositions.unpackY(packed), z);
		}
	}

	/** A chunk finished loading: drop any entries recorded for it, then scan it. */
	public static void onChunkLoaded(LevelChunk chunk) {
		if (!active || !(chunk.getLevel() instanceof ClientLevel level) || level != trackedLevel)
			return;
		ChunkPos cp = chunk.getPos();
		// Entries are dropped first so that the contains check in scanChunk does not skip them,
		// and they are taken again.
		for (long packed : WallLanternPositions.forgetChunk(cp.x, cp.z))
			scheduleRerender(level, WallLanternPositions.unpackX(packed),
				WallLanternPositions.unpackY(packed), WallLanternPositions.unpackZ(packed));
		scanChunk(level, chunk);
	}

	/** Takes, refreshes or releases the wall lantern at a changed position. */
	public static void onBlockChanged(ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
		if (!active || level != trackedLevel) return;

		boolean recorded = WallLanternPositions.contains(pos.getX(), pos.getY(), pos.getZ());
		// A driven lantern already recorded is refreshed, otherwise taken. A recorded position
		// that is no longer driven is released.
		if (isDriven(newState)) {
			if (recorded) refreshBlockEntityState(level, pos, newState);
			else take(level, pos);
		} else if (recorded) {
			release(level, pos);
		}
	}

	private static void forgetAll(ClientLevel level) {
		for (long packed : WallLanternPositions.all()) {
			BlockPos pos = new BlockPos(WallLanternPositions.unpackX(packed), WallLanternPositions.unpackY(packed), WallLanternPositions.unpackZ(packed));
			WallLanternPositions.remove(pos.getX(), pos.getY(), pos.getZ());
			// The position is dropped even when its chunk is not loaded; only loaded chunks have a
			// block entity to remove.
			if (level.hasChunkAt(pos)) {
				removeBlockEntity(level, pos);
				scheduleRerender(level, pos.getX(), pos.getY(), pos.getZ());
			}
		}
		WallLanternPositions.clear();
	}

	private static void scanLoadedChunks(ClientLevel level) {
		Minecraft client = Minecraft.getInstance();
		Entity cam = client.getCameraEntity() != null ? client.getCameraEntity() : client.player;
		if (cam == null) return;
		// Scan the render distance around the camera plus a margin.
		int radius = Math.max(2, client.options.renderDistance().get()) + 3;
		int ccx = cam.getBlockX() >> 4;
		int ccz = cam.getBlockZ() >> 4;
		for (int cz = ccz - radius; cz <= ccz + radius; cz++) {
			for (int cx = ccx - radius; cx <= ccx + radius; cx++) {
				LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
				if (chunk != null) scanChunk(level, chunk);
			}
		}
	}

	/** Takes any untracked driven wall lantern in {@code chunk}'s sections (palette-gated). */
	private static void scanChunk(ClientLevel level, LevelChunk chunk) {
		ChunkPos cp = chunk.getPos();
		int minX = cp.getMinBlockX(), minZ = cp.getMinBlockZ(), minChunkY = chunk.getMinY();
		LevelChunkSection[] sections = chunk.getSections();
		for (int s = 0; s < sections.length; s++) {
			LevelChunkSection section = sections[s];
			// The palette check only rules sections out, so each block is still tested below.
			if (section == null || section.hasOnlyAir() || !section.maybeHas(ClientWallLanterns::isDriven)) continue;
			// Section s begins 16 * s blocks above the chunk's minimum Y. For example, min Y -64
			// and s = 5 give 16.
			int minY = minChunkY + (s << 4);
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						if (!isDriven(section.getBlockState(x, y, z))) continue;
						BlockPos pos = new BlockPos(minX + x, minY + y, minZ + z);
						if (!WallLanternPositions.contains(pos.getX(), pos.getY(), pos.getZ()))
							take(level, pos);
					}
				}
			}
		}
	}

	private static void take(ClientLevel level, BlockPos pos) {
		// A position is recorded only when a block entity of ours sits there. A foreign live block
		// entity means nothing is recorded.
		if (!placeBlockEntity(level, pos)) return;
		WallLanternPositions.add(pos.getX(), pos.getY(), pos.getZ());
		scheduleRerender(level, pos.getX(), pos.getY(), pos.getZ());
	}

	private static void release(ClientLevel level, BlockPos pos) {
		if (!WallLanternPositions.remove(pos.getX(), pos.getY(), pos.getZ())) return;
		removeBlockEntity(level, pos);
		scheduleRerender(level, pos.getX(), pos.getY(), pos.getZ());
	}

	private static boolean placeBlockEntity(ClientLevel level, BlockPos pos) {
		if (!level.hasChunkAt(pos)) return false;
		LevelChunk chunk = level.getChunkAt(pos);
		Map<BlockPos, BlockEntity> blockEntities = chunk.getBlockEntities();
		BlockEntity existing = blockEntities.get(pos);
		// A foreign live block entity is never replaced.
		if (existing != null && !existing.isRemoved()) {
			// A live block entity is kept; it only counts if it is ours.
			return existing instanceof SwingingLanternBlockEntity;
		}
		BlockState state = chunk.getBlockState(pos);
		// Immutable position, because it is used as a map key.
		SwingingLanternBlockEntity be = new SwingingLanternBlockEntity(pos.immutable(), state);
		// The level is set before insertion, clearRemoved runs after it, and the level is told
		// last.
		be.setLevel(level);
		blockEntities.put(be.getBlockPos(), be);
		be.clearRemoved();
		FreeChainBlockEntityAnnouncer.announce(level, be);
		return true;
	}

	/** Removes the block entity only if it is ours and still on a wall lantern. */
	private static void removeBlockEntity(ClientLevel level, BlockPos pos) {
		if (!level.hasChunkAt(pos)) return;
		LevelChunk chunk = level.getChunkAt(pos);
		BlockEntity existing = chunk.getBlockEntities().get(pos);
		// Only our block entity is removed, and only while it still sits on a wall lantern.
		if (existing instanceof SwingingLanternBlockEntity && MacawsLightsBlocks.isWallLantern(existing.getBlockState().getBlock()))
			chunk.removeBlockEntity(pos);
	}

	private static void refreshBlockEntityState(ClientLevel level, BlockPos pos, BlockState state) {
		if (!level.hasChunkAt(pos)) return;
		Map<BlockPos, BlockEntity> blockEntities = level.getChunkAt(pos).getBlockEntities();
		BlockEntity existing = blockEntities.get(pos);
		// A missing or removed block entity is placed again instead of being refreshed.
		if (existing == null || existing.isRemoved()) {
			placeBlockEntity(level, pos);
		} else if (existing instanceof SwingingLanternBlockEntity && existing.getBlockState() != state) {
			existing.setBlockState(state);
		}
		scheduleRerender(level, pos.getX(), pos.getY(), pos.getZ());
	}

	private static void scheduleRerender(ClientLevel level, int x, int y, int z) {
		// Converts to section coordinates and marks the neighbour sections too, so faces on the
		// borders re-render.
		level.setSectionDirtyWithNeighbors(x >> 4, y >> 4, z >> 4);
	}
}
