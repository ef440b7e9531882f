// Stand-in for the game class net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

/** A saved block entity's data; the built code only passes it on. */
public class CompoundTag {
}
