/*
 * Keeps a per-tick set of chain block positions that sit directly above supported hanging
 * lanterns, so chain renderers can ask shouldHide with a single set lookup. update rebuilds the
 * set at most once per game tick from the level's globally rendered swinging-lantern block
 * entities. It swaps the new set in only when its size or order-dependent hash has changed, then
 * marks the sections of the old and new positions dirty so they redraw. clear empties the set and
 * resets tick, hash and size so the next update rebuilds from scratch.
 */
package dev.ixdevan.swinginglanterns.client.util;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientLanternChainCache {
    private static final LongOpenHashSet EMPTY = new LongOpenHashSet(0);

    /**
     * Replaced whole rather than mutated, and volatile, so a reader on another thread sees either
     * the old or the new complete set.
     */
    private static volatile LongOpenHashSet hiddenChains = EMPTY;
    /**
     * Long.MIN_VALUE means no update has run since the last clear, so the next call with a real
     * tick rebuilds.
     */
    private static long lastUpdateTick = Long.MIN_VALUE;
    private static long lastHash = 0L;
    private static int lastSize = 0;

    private ClientLanternChainCache() {
    }

    public static boolean shouldHide(BlockPos pos) {
        return pos != null && hiddenChains.contains(pos.asLong());
    }

    public static void update(ClientLevel world) {
        if (world == null) {
            clear(null);
            return;
        }

        if (!LanternChainHelper.isChainSwingEnabled()) {
            clear(world);
            return;
        }

        long tick = world.getGameTime();
        // Several callers in the same tick share one rebuild; because this is an equality test, a
        // tick that goes backwards still triggers one.
        if (tick == lastUpdateTick) {
            return;
        }
        lastUpdateTick = tick;

        LongOpenHashSet next = new LongOpenHashSet();
        // Seeded at 1 and folded as 31*h + mix(p) only for newly added positions, so a chain
        // reached from two lanterns counts once.
        long hash = 1L;

        for (BlockEntity entity : world.getGloballyRenderedBlockEntities()) {
            if (!(entity instanceof SwingingLanternBlockEntity) || entity.isRemoved()) {
                continue;
            }

            BlockPos pos = entity.getBlockPos();
            BlockState state = world.getBlockState(pos);
            if (!LanternChainHelper.isSupportedHangingLantern(state)) {
                continue;
            }

            int chainCount = LanternChainHelper.countChainAbove(world, pos);
            // Covers offsets 1 to chainCount above the lantern; e.g. a lantern at y=64 with 2
            // chains hides y=65 and y=66.
            for (int i = 1; i <= chainCount; i++) {
                long chainPos = pos.above(i).asLong();
                if (next.add(chainPos)) {
                    hash = (31L * hash) + mix(chainPos);
                }
            }
        }

        int size = next.size();
        // Same size and same hash are treated as no change: the old set stays in place and no
        // sections are rerendered.
        if (size == lastSize && hash == lastHash) {
            return;
        }

        LongOpenHashSet previous = hiddenChains;
        hiddenChains = next;
        lastSize = size;
        lastHash = hash;

        if (world != null && !previous.isEmpty()) {
            // Union of old and new, so chains that stopped being hidden redraw as well as newly
            // hidden ones.
            LongOpenHashSet rerender = new LongOpenHashSet(previous);
            rerender.addAll(next);
            scheduleRerenders(world, rerender);
        } else if (world != null && !next.isEmpty()) {
            scheduleRerenders(world, next);
        }
    }

    public static void clear() {
        clear(null);
    }

    public static void clear(ClientLevel world) {
        LongOpenHashSet previous = hiddenChains;
        hiddenChains = EMPTY;
        // Resetting the tick lets an update later in this same tick rebuild instead of returning
        // early.
        lastUpdateTick = Long.MIN_VALUE;
        lastHash = 0L;
        lastSize = 0;

        // With no world, such as via clear(), the set is dropped without marking anything for
        // redraw.
        if (world != null && !previous.isEmpty()) {
            scheduleRerenders(world, previous);
        }
    }

    private static void scheduleRerenders(ClientLevel world, LongOpenHashSet positions) {
        LongIterator iterator = positions.iterator();
        while (iterator.hasNext()) {
            BlockPos pos = BlockPos.of(iterator.nextLong());
            // Marks the section containing the position, and its neighbours, for rebuild.
            world.setSectionDirtyWithNeighbors(pos.getX(), pos.getY(), pos.getZ());
        }
    }

    // 64-bit hash finalizer used to spread packed positions before combining them.
    private static long mix(long value) {
        value ^= (value >>> 33);
        value *= 0xff51afd7ed558ccdL;
        value ^= (value >>> 33);
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= (value >>> 33);
        return value;
    }
}
