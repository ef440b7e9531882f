package dev.ixdevan.swinginglanterns.util;

import java.util.Set;

/**
 * Registry ids of the lanterns the game itself ships, which count as lanterns whatever their
 * block class.
 */
public final class BuiltInLanternIds {
    private static final Set<String> IDS = Set.of(
            "minecraft:lantern",
            "minecraft:soul_lantern",
            "minecraft:copper_lantern",
            "minecraft:exposed_copper_lantern",
            "minecraft:weathered_copper_lantern",
            "minecraft:oxidized_copper_lantern",
            "minecraft:waxed_copper_lantern",
            "minecraft:waxed_exposed_copper_lantern",
            "minecraft:waxed_weathered_copper_lantern",
            "minecraft:waxed_oxidized_copper_lantern");

    private BuiltInLanternIds() {
    }

    /** Whether {@code id}, in {@code namespace:path} form, is a built-in lantern. */
    public static boolean isLantern(String id) {
        return IDS.contains(id);
    }
}
