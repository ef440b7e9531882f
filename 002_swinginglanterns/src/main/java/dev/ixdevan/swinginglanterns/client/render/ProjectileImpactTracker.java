/*
 * Keeps at most one pending impact per lantern position in a static map, written by recordImpact
 * and read once by consumeImpact. Once the map holds 256 entries it is cleared wholesale before
 * the next insert, dropping every pending impact.
 */
package dev.ixdevan.swinginglanterns.client.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Client-side store of recent projectile impacts keyed by lantern position.
 *
 * <p>An impact is removed when consumed and only returned if it is not older
 * than the requested age.
 */
public final class ProjectileImpactTracker {
    private static final int MAX_STORED_IMPACTS = 256;

    private ProjectileImpactTracker() {
    }

    public record Impact(long tick, float horizontalSpeed, float directionX, float directionZ) {
    }

    private static final Map<BlockPos, Impact> RECENT_IMPACTS = new HashMap<>();

    public static void recordImpact(BlockPos pos, float horizontalSpeed,
                                    float directionX, float directionZ,
                                    long changeTick) {
        if (pos == null) {
            return;
        }

        if (RECENT_IMPACTS.size() >= MAX_STORED_IMPACTS) {
            RECENT_IMPACTS.clear();
        }

        // The key is stored immutable so a mutable cursor passed in cannot change it later; a new
        // impact at the same position replaces the old one.
        RECENT_IMPACTS.put(pos.immutable(), new Impact(
                changeTick,
                horizontalSpeed,
                directionX,
                directionZ
        ));
    }

    public static Impact consumeImpact(BlockPos pos, long gameTime, int maxAgeTicks) {
        if (pos == null || maxAgeTicks <= 0) {
            return null;
        }

        Impact impact = RECENT_IMPACTS.remove(pos);
        if (impact == null) {
            return null;
        }

        long age = gameTime - impact.tick();
        // The entry is already removed, so a stale or future impact is discarded for good; with
        // tick 100 and gameTime 105 it is returned for maxAgeTicks 5 but not for 4.
        if (age < 0 || age > maxAgeTicks) {
            return null;
        }

        return impact;
    }
}
