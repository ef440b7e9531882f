package dev.ixdevan.swinginglanterns.blockentity;

import dev.ixdevan.swinginglanterns.client.util.LanternPhaseOffset;
import dev.ixdevan.swinginglanterns.registry.SwingingLanternBlockEntityTypes;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Per-placement storage for a lantern's render-only state: the chain length above the block
 * (with a short cache so per-frame renders don't re-scan the chain every frame),
 * orientation, and a stable phase offset so placement patterns don't swing in lockstep.
 */
public class SwingingLanternBlockEntity extends BlockEntity {
    private final float phaseOffset;

    /**
     * How long a chain scan result is reused before the column above is re-read, in ticks
     * (about 0.5 s).
     */
    private static final long CHAIN_COUNT_TTL_TICKS = 10L;

    /**
     * -1 means no count has been scanned or stored yet, which forces a scan on the first call that
     * has a level.
     */
    private int cachedChainCount = -1;
    /**
     * Paired with the -1 count: no scan time recorded yet. The count check runs first, so this
     * value is never subtracted from.
     */
    private long cachedChainCountTime = Long.MIN_VALUE;

    public SwingingLanternBlockEntity(BlockPos pos, BlockState state) {
        super(SwingingLanternBlockEntityTypes.LANTERN, pos, state);
        this.phaseOffset = computePhaseOffset(pos);
    }

    /** Render loop entry point.
     * Returns the cached chain count, re-scanning only past the TTL; values injected through
     * {@link #setRenderChainCount} are reused until they expire. */
    public int getRenderChainCount() {
        // Without a level nothing can be scanned. An unset cache reads as 0 links.
        if (this.getLevel() == null) return Math.max(0, cachedChainCount);
        long now = this.getLevel().getGameTime();
        // Rescans when the cache is empty, expired, or stamped ahead of the level's clock, so a
        // future-dated value cannot stick. With a TTL of 10, a scan at tick 100 is reused through
        // tick 109 and redone at 110.
        if (cachedChainCount < 0 || now - cachedChainCountTime >= CHAIN_COUNT_TTL_TICKS || now < cachedChainCountTime) {
            cachedChainCount = LanternChainHelper.countChainAbove(this.getLevel(), this.getBlockPos());
            cachedChainCountTime = now;
        }
        return cachedChainCount;
    }

    /** Stores a known chain count as if it had been scanned at {@code worldTime}. */
    public void setRenderChainCount(int chainCount, long worldTime) {
        // Clamped so an injected count never reads as the -1 "never scanned" marker.
        this.cachedChainCount = Math.max(0, chainCount);
        this.cachedChainCountTime = worldTime;
    }

    public boolean isHanging() {
        BlockState state = this.getBlockState();
        return state.getOptionalValue(LanternBlock.HANGING).orElse(false);
    }

    public float getPhaseOffset() {
        return this.phaseOffset;
    }

    private static float computePhaseOffset(BlockPos pos) {
        return LanternPhaseOffset.forPosition(pos.getX(), pos.getY(), pos.getZ());
    }
}
