// Stands in for Fancy World Animations' AnimationDisabler: another mod hands it the blocks it animates itself.
package fr.madu59.fwa.api.animations;

import net.minecraft.resources.Identifier;

public final class AnimationDisabler {
    public static void disableForBlock(Identifier block) {
        System.out.println("[fwa] animation disabled for " + block);
    }
}
