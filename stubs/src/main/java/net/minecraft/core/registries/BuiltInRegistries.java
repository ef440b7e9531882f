// Stand-in for the game class net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    /**
     * No default key here, while the game's item registry answers unknown items with air.
     */
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT, null);

    private BuiltInRegistries() {}

    /** The built-in registry with this key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) {
        for (Registry<?> r : List.of(BLOCK, BLOCK_ENTITY_TYPE, ITEM, SOUND_EVENT)) {
            if (r.key() == key) return r;
        }
        return null;
    }
}
