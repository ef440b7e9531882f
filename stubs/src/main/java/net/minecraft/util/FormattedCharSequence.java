// Stand-in for the game class net.minecraft.util.FormattedCharSequence.
package net.minecraft.util;

/** Characters in the order they are drawn on screen. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters, left to right as drawn. */
    String visualText();
}
