/*
 * Calls NeoForge's context-aware collectParts on a block model through reflection, so the same
 * code runs whether or not NeoForge is loaded. The extension interface and its five-argument
 * method are looked up once, when the nested holder class is first touched. If either is missing,
 * collectParts returns false and the caller takes its own path. Unchecked failures from the
 * invoked method are rethrown as they are; all others are wrapped.
 */
package dev.ixdevan.swinginglanterns.client.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class NeoForgeBlockStateModelCompat {
	private static final String EXTENSION_CLASS = String.join(
			".",
			"net",
			"neoforged",
			"neoforge",
			"client",
			"extensions",
			"BlockStateModelExtension");

	private NeoForgeBlockStateModelCompat() {
	}

	public static boolean collectParts(Object target, Object level, Object pos, Object state, Object random,
			List<?> output) {
		Method method = ContextCollectParts.METHOD;
		Class<?> extension = ContextCollectParts.EXTENSION;
		// False means nothing was added to output; this also covers a target that does not
		// implement the extension.
		if (method == null || extension == null || target == null || !extension.isInstance(target))
			return false;

		try {
			method.invoke(target, level, pos, state, random, output);
			return true;
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Cannot invoke NeoForge's context-aware block model", exception);
		} catch (InvocationTargetException exception) {
			// Unwraps the reflective wrapper so callers see the model's own RuntimeException or
			// Error.
			Throwable cause = exception.getCause();
			if (cause instanceof RuntimeException runtime)
				throw runtime;
			if (cause instanceof Error error)
				throw error;
			throw new IllegalStateException("NeoForge's context-aware block model failed", cause);
		}
	}

	private static final class ContextCollectParts {
		private static final Class<?> EXTENSION = loadExtension();
		private static final Method METHOD = findCollectParts(EXTENSION);

		private static Class<?> loadExtension() {
			try {
				// With initialize false, the lookup runs no static initialisers;
				// ClassNotFoundException just means NeoForge is absent.
				return Class.forName(EXTENSION_CLASS, false,
						NeoForgeBlockStateModelCompat.class.getClassLoader());
			} catch (ClassNotFoundException ignored) {
				return null;
			}
		}

		private static Method findCollectParts(Class<?> extension) {
			if (extension == null)
				return null;

			for (Method method : extension.getMethods()) {
				if (!method.getName().equals("collectParts") || method.getParameterCount() != 5)
					continue;

				Class<?>[] parameters = method.getParameterTypes();
				// Name and count alone could match other overloads, so the fifth parameter must
				// accept the output List.
				if (List.class.isAssignableFrom(parameters[4]))
					return method;
			}
			return null;
		}
	}
}
