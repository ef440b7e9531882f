// Stand-in for the game class net.minecraft.world.item.Items.
package net.minecraft.world.item;

/** The game's plain items; only what the stand-in game hands the player. */
public final class Items {
    /** A stick: an item with no block. */
    public static final Item STICK = new Item(null);

    private Items() {}
}
