// The stand-in game's reading of mod files on the class path: metadata and annotated entry classes.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** A metadata file found on the class path, and the class-path root it lies in. */
public record ModFiles(URL metadata, Path root) {

    /** Every copy of {@code resource} on the class path. */
    public static List<ModFiles> find(String resource) throws IOException {
        List<ModFiles> found = new ArrayList<>();
        for (URL url : Collections.list(ModFiles.class.getClassLoader().getResources(resource))) {
            found.add(new ModFiles(url, rootOf(url, resource)));
        }
        return found;
    }

    private static Path rootOf(URL url, String resource) throws IOException {
        String text = url.toString();
        if (text.startsWith("jar:")) {
            Path jar = Path.of(java.net.URI.create(text.substring(4, text.indexOf("!/"))));
            FileSystem fs = FileSystems.newFileSystem(jar);
            return fs.getPath("/");
        }
        Path root = Path.of(java.net.URI.create(text));
        for (int i = 0; i < resource.split("/").length; i++) root = root.getParent();
        return root;
    }

    public String read() throws IOException {
        try (InputStream in = metadata.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The plain {@code key = "value"} pairs of each {@code [[section]]} of a TOML file. */
    public List<Map<String, String>> tomlSections(String section) throws IOException {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> current = null;
        for (String raw : read().split("\n")) {
            String line = raw.strip();
            // Only lines that start with [[ change the section here, so keys under a later
            // single-bracket [table] header still go into the map of the [[section]] before it,
            // whereas TOML puts them in that table.
            if (line.startsWith("[[")) {
                current = line.equals("[[" + section + "]]") ? new LinkedHashMap<>() : null;
                if (current != null) out.add(current);
            } else if (current != null && line.contains("=") && !line.startsWith("#")) {
                String key = line.substring(0, line.indexOf('=')).strip();
                String value = line.substring(line.indexOf('=') + 1).strip();
                // The text between the first and the last quote is kept as written: backslash
                // escapes are not turned into the characters they stand for, as a TOML reader
                // would do for a basic string.
                if (value.startsWith("\"")) value = value.substring(1, value.lastIndexOf('"'));
                current.put(key, value);
            }
        }
        return out;
    }

    /** Names of the classes under this root annotated with {@code descriptor} whose value is {@code value}. */
    public List<String> classesAnnotated(String descriptor, String value) throws IOException {
        List<String> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                byte[] bytes = Files.readAllBytes(p);
                String[] name = new String[1];
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String className;

                    @Override
                    public void visit(int version, int access, String n, String sig, String sup, String[] itf) {
                        className = n.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        if (!desc.equals(descriptor)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object v) {
                                if ("value".equals(key) && value.equals(v)) name[0] = className;
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (name[0] != null) out.add(name[0]);
            }
        }
        return out;
    }
}
