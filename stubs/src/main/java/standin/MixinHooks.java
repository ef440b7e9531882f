// The stand-in game's stand-in for applied mixins: host events call the handlers of the mixins the mod's config lists.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import sun.misc.Unsafe;

/**
 * Mixins are not woven here. Instead the stand-in game, at the host event a mixin hooks, calls
 * that mixin's handler method (on an instance made without a constructor), for the mixins the
 * mod's mixin config lists, as the real host joins them.
 */
public final class MixinHooks {
    /** Simple mixin name to its class name, for every mixin in the loaded configs. */
    private static final Map<String, String> MIXINS = new LinkedHashMap<>();

    private MixinHooks() {}

    /** Reads a mixin config JSON from the class path. */
    public static void loadConfig(String resource) {
        try (InputStream in = MixinHooks.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                Log.line("mixin config " + resource + " not found");
                return;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            int count = 0;
            for (String list : new String[] {"mixins", "client", "server"}) {
                JsonArray names = json.has(list) ? json.getAsJsonArray(list) : new JsonArray();
                for (JsonElement e : names) {
                    String name = e.getAsString();
                    MIXINS.put(name.substring(name.lastIndexOf('.') + 1), pkg + "." + name);
                    count++;
                }
            }
            Log.line("mixin config " + resource + ": " + count + " mixins");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean listed(String simpleName) {
        return MIXINS.containsKey(simpleName);
    }

    /**
     * Calls a handler of a listed mixin; returns its result, or null when the mixin is not listed.
     */
    public static Object fire(String simpleName, String handler, Object... args) {
        String className = MIXINS.get(simpleName);
        if (className == null) return null;
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getDeclaredMethods()) {
                if (!m.getName().equals(handler) || m.getParameterCount() != args.length) continue;
                m.setAccessible(true);
                Object self = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : unsafe().allocateInstance(type);
                return m.invoke(self, args);
            }
            throw new IllegalStateException("No handler " + handler + " in " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Unsafe unsafe() throws ReflectiveOperationException {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (Unsafe) f.get(null);
    }
}
