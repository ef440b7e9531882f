// Stand-in for the game class net.minecraft.world.item.enchantment.ItemEnchantments.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;

/** The enchantments on a stack, with their levels. */
public class ItemEnchantments {
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntLinkedOpenHashMap<>();

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getInt(enchantment);
    }

    /**
     * Mutable here, unlike the game, where set exists only on ItemEnchantments.Mutable.
     */
    public void set(Holder<Enchantment> enchantment, int level) {
        if (level <= 0) enchantments.removeInt(enchantment);
        else enchantments.put(enchantment, level);
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return enchantments.object2IntEntrySet();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }
}
