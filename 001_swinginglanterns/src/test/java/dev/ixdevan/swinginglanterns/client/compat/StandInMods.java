package dev.ixdevan.swinginglanterns.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Builds a class-path directory holding small stand-ins for another mod's classes, under the names
 * the compat code looks for, for one run of the stand-in game only.
 */
public final class StandInMods {
    private StandInMods() {
    }

    /** Compiles {@code sources} (class name to code) against the test class path and writes the resources. */
    public static Path build(Path dir, Map<String, String> sources, Map<String, String> resources) throws IOException {
        Files.createDirectories(dir);
        List<JavaFileObject> units = new ArrayList<>();
        sources.forEach((name, code) -> units.add(new SimpleJavaFileObject(
                URI.create("string:///" + name.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        }));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        StringWriter errors = new StringWriter();
        boolean ok = javac.getTask(errors, null, null,
                List.of("-d", dir.toString(), "-cp", classPath, "-proc:none", "-nowarn"), null, units).call();
        assertTrue(ok, errors::toString);
        for (Map.Entry<String, String> resource : resources.entrySet()) {
            Path file = dir.resolve(resource.getKey());
            Files.createDirectories(file.getParent());
            Files.writeString(file, resource.getValue());
        }
        return dir;
    }

    /** A Forge mod list naming one mod, whose {@code @Mod} class the loader constructs. */
    public static Map<String, String> modsToml(String modId) {
        return Map.of("META-INF/mods.toml", "modLoader = \"javafml\"\n[[mods]]\nmodId = \"" + modId + "\"\nversion = \"1.0\"\n");
    }
}
