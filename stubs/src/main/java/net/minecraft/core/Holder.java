// Stand-in for the game class net.minecraft.core.Holder.
package net.minecraft.core;

import java.util.Set;
import java.util.Collection;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    /** Whether this is the registered value with that key; a direct holder has no key. */
    default boolean is(ResourceKey<T> key) {
        return false;
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** A registered value; its tags are unbound until the registry binds them. */
    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags;

        public Reference(Registry<T> owner, T value) {
            this.owner = owner;
            this.value = value;
        }

        /** A reference with its key bound, held by no registry (for data-driven values such as enchantments). */
        public static <T> Reference<T> createStandAlone(ResourceKey<T> key, T value) {
            Reference<T> reference = new Reference<>(null, value);
            reference.bindKey(key);
            return reference;
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return this.key == key;
        }

        void bindKey(ResourceKey<T> key) {
            this.key = key;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        public boolean isBound() {
            return key != null;
        }

        /** Whether the value's data components are known: once it is registered. */
        public boolean areComponentsBound() {
            return isBound();
        }

        public DataComponentMap components() {
            if (!areComponentsBound()) throw new IllegalStateException("Components not bound yet");
            return DataComponentMap.EMPTY;
        }

        /** Replaces the holder's tags; the game calls this whenever tags are (re)loaded. */
        void bindTags(Collection<TagKey<T>> newTags) {
            this.tags = Set.copyOf(newTags);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            if (tags == null) {
                throw new IllegalStateException("Tags not bound");
            }
            return tags.contains(tag);
        }

        public Stream<TagKey<T>> tags() {
            return tags == null ? Stream.empty() : tags.stream();
        }

        public Registry<T> owner() {
            return owner;
        }
    }
}
