// Stand-in for the game class net.minecraft.world.item.enchantment.Enchantment.
package net.minecraft.world.item.enchantment;

/** An enchantment; the stand-in keeps only its highest level. */
public record Enchantment(int maxLevel) {
}
