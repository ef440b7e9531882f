// Stand-in for the game class net.minecraftforge.fml.loading.FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the loader before any mod is constructed. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
