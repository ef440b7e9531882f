/*
 * Calls NeoForge's context-aware collectParts on a block model by reflection, so this code runs
 * whether or not NeoForge is present. The nested holder loads the extension class by name and
 * finds its five-argument collectParts the first time either public method touches it. When either
 * lookup fails, both public methods return false. isContextAware also asks, with the answer cached
 * per model class, whether that class's public collectParts is declared outside the extension
 * interface.
 */
package dev.ixdevan.swinginglanterns.client.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reaches NeoForge's context-aware block model collectParts through
 * reflection, without referencing the NeoForge class directly.
 */
public final class NeoForgeBlockStateModelCompat {
    private static final String EXTENSION_CLASS = String.join(".",
        "net",
        "neoforged",
        "neoforge",
        "client",
        "extensions",
        "BlockStateModelExtension");

    private NeoForgeBlockStateModelCompat() {
    }

    /**
     * Calls the model's context-aware collectParts; false when the extension
     * is unavailable or the model does not implement it.
     */
    public static boolean collectParts(
            Object model,
            Object view,
            Object pos,
            Object state,
            Object random,
            List<?> parts) {
        Method method = ContextCollectParts.METHOD;
        Class<?> extension = ContextCollectParts.EXTENSION;
        // The isInstance check makes sure invoke is only reached with a receiver of the interface
        // type, so a plain model is answered with false instead of a reflection error.
        if (method == null || extension == null || model == null || !extension.isInstance(model)) {
            return false;
        }

        try {
            method.invoke(
                model,
                view,
                pos,
                state,
                random,
                parts);
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot invoke NeoForge's context-aware block model", e);
        } catch (InvocationTargetException e) {
            // Unchecked causes are rethrown as they are, so the caller sees the model's own
            // RuntimeException or Error. Only checked causes get wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("NeoForge's context-aware block model failed", cause);
        }
    }

    /**
     * True when the model implements NeoForge's extension and its class
     * overrides the five-argument collectParts.
     */
    public static boolean isContextAware(Object model) {
        Class<?> extension = ContextCollectParts.EXTENSION;
        if (ContextCollectParts.METHOD == null
            || extension == null
            || model == null
            || !extension.isInstance(model)) {
            return false;
        }
        // ClassValue runs overrides once per model class and reuses the result, so the reflective
        // lookup is not repeated on every call.
        return ContextCollectParts.OVERRIDDEN.get(model.getClass());
    }

    /** Whether the owner's public method of the same signature is declared
     * somewhere other than the interface method's class. */
    static boolean overrides(Class<?> owner, Method interfaceMethod) {
        try {
            Method impl = owner.getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
            // A default method that is inherited unchanged still reports the interface as its
            // declaring class. For example, a model class without its own collectParts yields the
            // interface here, and the result is false.
            return impl.getDeclaringClass() != interfaceMethod.getDeclaringClass();
        } catch (NoSuchMethodException e) {
            return true; // assume an override when the lookup fails
        }
    }

    private static final class ContextCollectParts {
        /**
         * The field order matters: EXTENSION must be set before METHOD, because findCollectParts
         * reads it. A missing class leaves both fields null.
         */
        private static final Class<?> EXTENSION = loadExtension();
        private static final Method METHOD = findCollectParts(EXTENSION);
        private static final ClassValue<Boolean> OVERRIDDEN = new ClassValue<>() {
            @Override
            protected Boolean computeValue(Class<?> type) {
                return overrides(type, METHOD);
            }
        };

        private static Class<?> loadExtension() {
            try {
                return Class.forName(EXTENSION_CLASS, false, NeoForgeBlockStateModelCompat.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                return null;
            }
        }

        private static Method findCollectParts(Class<?> type) {
            if (type == null) {
                return null;
            }
            // getMethods includes inherited public methods, and the first one matching the name,
            // the count of five and a List last parameter is taken.
            for (Method method : type.getMethods()) {
                if (method.getName().equals("collectParts")
                    && method.getParameterCount() == 5
                    && List.class.isAssignableFrom(method.getParameterTypes()[4])) {
                    return method;
                }
            }
            return null;
        }
    }
}
