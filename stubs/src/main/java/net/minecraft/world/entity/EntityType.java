// Stand-in for the game class net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** The kind of an entity; the stand-in names each kind after its entity class. */
public final class EntityType<T extends Entity> {
    private static final Map<Class<?>, EntityType<?>> BY_CLASS = new ConcurrentHashMap<>();
    private final Identifier id;

    private EntityType(Identifier id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType<T> forClass(Class<T> entityClass) {
        return (EntityType<T>) BY_CLASS.computeIfAbsent(entityClass, c -> new EntityType<>(
                Identifier.withDefaultNamespace(c.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ROOT))));
    }

    @Override
    public String toString() {
        return "entity." + id.getNamespace() + "." + id.getPath();
    }
}
