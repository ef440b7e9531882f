/*
 * Serves tuning for a config. A null config gets the fallback, a cached tuning that still matches
 * is reused, and otherwise a new one is built and stored.
 */
package dev.ixdevan.swinginglanterns.physics;

import dev.ixdevan.swinginglanterns.config.LanternConfig;

/** Caches the tuning derived from the last config seen, rebuilding it when the config changes. */
public final class LanternPhysicsTuningCache
{
    private final LanternPhysicsTuning fallback;
    private volatile LanternPhysicsTuning cached;

    public LanternPhysicsTuningCache(LanternPhysicsTuning fallback)
    {
        if (fallback == null) throw new IllegalArgumentException("fallback must not be null");

        this.fallback = fallback;
        this.cached = fallback;
    }

    public LanternPhysicsTuning get(LanternConfig config)
    {
        if (config == null) return fallback;

        // Reading the volatile field once keeps the match test and the return on the same object,
        // even if another thread replaces it meanwhile.
        LanternPhysicsTuning snapshot = cached;
        if (snapshot.matches(config)) return snapshot;

        snapshot = LanternPhysicsTuning.fromConfig(config);
        cached = snapshot;
        return snapshot;
    }
}
