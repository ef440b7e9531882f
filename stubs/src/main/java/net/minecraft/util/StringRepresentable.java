// Stand-in for the game class net.minecraft.util.StringRepresentable.
package net.minecraft.util;

/** A value with a lowercase name used in saved data and block-state strings. */
public interface StringRepresentable {
    String getSerializedName();
}
