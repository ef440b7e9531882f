/*
 * Builds a key mapping that reads a keyboard key code (the keysym input type) and files it under
 * the vanilla miscellaneous category.
 */
package dev.ixdevan.swinginglanterns.neoforge.compat;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class KeyBindingCompat {

    private KeyBindingCompat() {}

    public static KeyMapping createMisc(String translationKey, int keyCode) {
        return new KeyMapping(translationKey, InputConstants.Type.KEYSYM, keyCode,
                KeyMapping.Category.MISC);
    }

}
