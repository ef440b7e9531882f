// Stand-in for the NeoForge loader class net.neoforged.fml.loading.FMLEnvironment.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}

    public static Dist getDist() {
        return dist;
    }

    /** Set by the loader before any mod is constructed. */
    public static void setDist(Dist value) {
        dist = value;
    }
}
