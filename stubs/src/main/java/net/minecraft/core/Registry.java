// Stand-in for the game class net.minecraft.core.Registry.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    boolean containsKey(Identifier id);

    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    /**
     * The game's Registry has no such method; entries are added through its writable subtype.
     */
    Holder.Reference<T> register(Identifier id, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }
}
