package dev.ixdevan.swinginglanterns.client.render;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/** Reads the enchantments of a hit that change how hard a lantern is struck. */
public final class LanternHitEnchantments {

    private LanternHitEnchantments() {}

    /** The Knockback level of the item in the player's main hand; 0 without a player or the enchantment. */
    public static int knockbackLevel(Player player) {
        if (player == null) return 0;
        ItemStack stack = player.getMainHandItem();
        if (stack == null || stack.isEmpty()) return 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            if (entry.getKey().is(Enchantments.KNOCKBACK)) return entry.getIntValue();
        }
        return 0;
    }
}
