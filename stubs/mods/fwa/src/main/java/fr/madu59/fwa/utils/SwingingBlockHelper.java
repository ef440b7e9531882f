// Stands in for Fancy World Animations' SwingingBlockHelper, which on its own calls no lantern active.
package fr.madu59.fwa.utils;

import net.minecraft.world.level.block.state.BlockState;

public final class SwingingBlockHelper {
    public static boolean isActiveHangingLantern(BlockState state) {
        return false;
    }
}
