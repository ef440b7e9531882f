// Stand-in for the game class net.minecraft.locale.Language.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** The loaded translations; a key without one reads as itself. */
public class Language {
    /**
     * Starts with no entries, so every key reads as itself until inject; the game starts from its
     * bundled English file.
     */
    private static Language instance = new Language(Map.of());
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = new HashMap<>(entries);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String format(String key, Object[] args) {
        String pattern = getOrDefault(key);
        if (args == null || args.length == 0) return pattern;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof net.minecraft.network.chat.Component c ? c.getString() : args[i];
        }
        try {
            return String.format(pattern, plain);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }

    /** The text in drawing order; the stand-in lays out left to right only. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String plain = text.getString();
        return () -> plain;
    }

    /**
     * The English translations of the given namespaces: every {@code assets/<ns>/lang/en_us.json}
     * on the class path, merged (a later file wins a key both name).
     */
    public static Language loadDefault(String... namespaces) {
        Map<String, String> entries = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            // Values go in unchanged; the game rewrites %d and %f style
                            // placeholders to %s when loading.
                            entries.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                // Throws, whereas the game logs an unreadable file and goes on.
                throw new UncheckedIOException("Could not read the " + namespace + " translations", e);
            }
        }
        return new Language(entries);
    }
}
