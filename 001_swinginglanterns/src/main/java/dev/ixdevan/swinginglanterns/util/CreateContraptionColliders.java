package dev.ixdevan.swinginglanterns.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drops the simplified entity colliders a Create contraption has built, so they are gathered
 * again under the current pass-through rule. Create is reached by reflection: its
 * {@code simplifiedEntityColliders} field is emptied and {@code gatherBBsOffThread()} rebuilds it.
 */
public final class CreateContraptionColliders {
    /** Per contraption class, the collider field and the rebuild method; empty when Create lacks them. */
    private static final Map<Class<?>, Optional<Hooks>> HOOKS = new ConcurrentHashMap<>();

    private record Hooks(Field colliders, Method gather) {
    }

    private CreateContraptionColliders() {}

    /** Empties the contraption's cached colliders and starts their rebuild; does nothing for other objects. */
    public static void invalidate(Object contraption) {
        if (contraption == null) return;
        Hooks hooks = HOOKS.computeIfAbsent(contraption.getClass(), CreateContraptionColliders::find).orElse(null);
        if (hooks == null) return;
        try {
            hooks.colliders().set(contraption, Optional.empty());
            hooks.gather().invoke(contraption);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            SwingingLanterns.LOGGER.debug("Could not rebuild the colliders of contraption {}", contraption, failure);
        }
    }

    private static Optional<Hooks> find(Class<?> type) {
        // The fields and methods of the class itself are looked up before those of its superclasses.
        for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            try {
                Field colliders = owner.getDeclaredField("simplifiedEntityColliders");
                if (colliders.getType() != Optional.class) return Optional.empty();
                Method gather = owner.getDeclaredMethod("gatherBBsOffThread");
                colliders.setAccessible(true);
                gather.setAccessible(true);
                return Optional.of(new Hooks(colliders, gather));
            } catch (NoSuchFieldException | NoSuchMethodException notHere) {
                // Looked for again on the superclass.
            } catch (RuntimeException inaccessible) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
