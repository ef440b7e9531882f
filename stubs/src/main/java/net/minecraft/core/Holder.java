// Stand-in for the game class net.minecraft.core.Holder.
package net.minecraft.core;

import java.util.Set;
import java.util.Collection;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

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
