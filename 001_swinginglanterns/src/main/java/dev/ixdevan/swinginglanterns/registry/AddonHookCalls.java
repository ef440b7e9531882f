/*
 * Wraps each call into a swinging type's add-on code, whether fetching its listener or running one
 * of its three draw and extract hooks, in a catch for RuntimeException and LinkageError, so a
 * failure turns into a fallback instead of reaching the caller. A null or failing listener becomes
 * SwingListener.NONE, and a null hooks object skips the hook. Every failure goes through one
 * shared set keyed by type id and call name, so each pair is logged once.
 */
package dev.ixdevan.swinginglanterns.registry;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.DelegateHooks;
import dev.ixdevan.swinginglanterns.api.SwingListener;
import dev.ixdevan.swinginglanterns.api.SwingingType;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every call a swinging type gets back into the add-on that registered it.
 *
 * <p>An add-on that throws must not take the caller down with it, so every
 * call is isolated, and a failure is logged once per type and call and stays
 * quiet after that.
 */
public final class AddonHookCalls {
    /**
     * Keys look like "id#afterExtract"; the concurrent set makes the first add of a key the only
     * one that returns true.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    private AddonHookCalls() {
    }

    public static SwingListener listener(SwingingType<?> type) {
        try {
            SwingListener listener = type.listener();
            return listener == null ? SwingListener.NONE : listener;
        } catch (RuntimeException | LinkageError ex) {
            failed(type, "listener", ex);
            return SwingListener.NONE;
        }
    }

    public static void beforeImmediateDraw(SwingingType<?> type, Object blockEntity) {
        try {
            DelegateHooks hooks = type.hooks();
            // A failure inside hooks() itself is caught too and logged under the same call name.
            if (hooks != null) {
                hooks.beforeImmediateDraw(blockEntity);
            }
        } catch (RuntimeException | LinkageError ex) {
            failed(type, "beforeImmediateDraw", ex);
        }
    }

    public static void afterImmediateDraw(SwingingType<?> type, Object blockEntity) {
        try {
            DelegateHooks hooks = type.hooks();
            if (hooks != null) {
                hooks.afterImmediateDraw(blockEntity);
            }
        } catch (RuntimeException | LinkageError ex) {
            failed(type, "afterImmediateDraw", ex);
        }
    }

    public static void afterExtract(SwingingType<?> type, Object blockEntity, Object state) {
        try {
            DelegateHooks hooks = type.hooks();
            if (hooks != null) {
                hooks.afterExtract(blockEntity, state);
            }
        } catch (RuntimeException | LinkageError ex) {
            failed(type, "afterExtract", ex);
        }
    }

    /**
     * The error is written only when this type and call pair is first added to the set.
     */
    private static void failed(SwingingType<?> type, String where, Throwable ex) {
        String id = safeId(type);
        if (FAILED.add(id + '#' + where)) {
            SwingingLanterns.LOGGER.error(
                    "Swinging type {} failed in {}; it is not reported again", id, where, ex);
        }
    }

    /**
     * String.valueOf turns a null id into "null"; if id() throws, the class name is used, so types
     * of one class share a key.
     */
    private static String safeId(SwingingType<?> type) {
        try {
            return String.valueOf(type.id());
        } catch (RuntimeException | LinkageError ex) {
            return type.getClass().getName();
        }
    }
}
