// Stand-in for the game class net.minecraft.core.MappedRegistry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry that maps ids to values in registration order; a default key answers for unknown values. */
public class MappedRegistry<T> implements Registry<T> {
    /**
     * Only this and the three-field form exist here; the game also has composite for the other
     * field counts.
     */
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        // A value already held, even one registered under another id, keeps its holder and takes
        // the new key, whereas the game rejects a value registered twice.
        Holder.Reference<T> holder = byValue.get(value);
        if (holder == null) {
            holder = new Holder.Reference<>(this, value);
        }
        holder.bindKey(ResourceKey.create(key, id));
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** The holder of a value, created unbound when the value is not registered yet. */
    public synchronized Holder.Reference<T> holderFor(T value) {
        return byValue.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    /** Binds the given tag contents to every registered holder, as a tag reload does. */
    public synchronized void bindTags(Map<TagKey<T>, ? extends Collection<T>> tags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> h : byId.values()) perHolder.put(h, new ArrayList<>());
        tags.forEach((tag, values) -> {
            for (T v : values) {
                Holder.Reference<T> h = byValue.get(v);
                if (h != null && perHolder.containsKey(h)) perHolder.get(h).add(tag);
            }
        });
        perHolder.forEach(Holder.Reference::bindTags);
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null && h.isBound() ? h.key().identifier() : defaultKey;
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null && h.isBound() ? Optional.of(h.key()) : Optional.empty();
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> h = byId.get(id);
        if (h == null && defaultKey != null) h = byId.get(defaultKey);
        return h == null ? null : h.value();
    }

    @Override
    public synchronized Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> h = byId.get(id);
        return h == null ? Optional.empty() : Optional.of(h.value());
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public synchronized Collection<Identifier> keySet() {
        return List.copyOf(byId.keySet());
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> h : byId.values()) values.add(h.value());
        return values.iterator();
    }
}
