/*
 * Builds a keyboard key mapping from a translation key and key code, always filed under the
 * miscellaneous controls category.
 */
package dev.ixdevan.swinginglanterns.neoforge.compat;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class KeyBindingCompat {
    private KeyBindingCompat() {
    }

    public static KeyMapping createMisc(String translationKey, int keyCode) {
        return new KeyMapping(
            translationKey,
            InputConstants.Type.KEYSYM,
            keyCode,
            "key.categories.misc"
        );
    }
}
