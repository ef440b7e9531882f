// Stand-in for the game class net.minecraft.world.item.Item.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    private final Block block;

    public Item(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** This item's entry in the item registry (bound once the item is registered). */
    public Holder.Reference<Item> builtInRegistryHolder() {
        return ((MappedRegistry<Item>) BuiltInRegistries.ITEM).holderFor(this);
    }
}
