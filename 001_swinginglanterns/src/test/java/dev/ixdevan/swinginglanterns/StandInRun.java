package dev.ixdevan.swinginglanterns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in game as the README does, in its own process and game dir, with a script of
 * player actions, and returns what it printed.
 */
public final class StandInRun {
    private StandInRun() {
    }

    /** The jar of another mod's stand-in, {@code stubs/mods/NAME}, that a user adds to the class path. */
    public static Path standInMod(String name) {
        return Path.of(System.getProperty("standin.mods"), name, "target", name + "-standin-" + System.getProperty("standin.version") + ".jar");
    }

    /**
     * A class-path dir for a test's own mod: the metadata file its loader reads, and the compiled test
     * classes of {@code type}'s package, under which the loader looks for its entry.
     */
    public static Path testMod(Path dir, Class<?> type, String metadataFile, String metadata) throws Exception {
        String pkg = type.getPackageName().replace('.', '/');
        Path classes = Path.of(type.getResource(type.getSimpleName() + ".class").toURI()).getParent();
        Files.createDirectories(dir.resolve(pkg));
        try (var files = Files.list(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, dir.resolve(pkg).resolve(file.getFileName()));
        }
        Files.createDirectories(dir.resolve(metadataFile).getParent());
        Files.writeString(dir.resolve(metadataFile), metadata);
        return dir;
    }

    public static List<String> run(String loader, Path gameDir, String... script) throws IOException, InterruptedException {
        return runWith(loader, gameDir, null, script);
    }

    /** As {@link #run}, with one more class-path entry (other mods' stand-ins) after the mod for this run only; null for none. */
    public static List<String> runWith(String loader, Path gameDir, Path extraClassPath, String... script)
            throws IOException, InterruptedException {
        return start(List.of(), List.of("--loader", loader), gameDir, extraClassPath, script);
    }

    /** As {@link #run}, with JVM switches ({@code -Dname=value}) in the start command before the class path. */
    public static List<String> runSwitched(String loader, Path gameDir, List<String> switches, String... script)
            throws IOException, InterruptedException {
        return start(switches, List.of("--loader", loader), gameDir, null, script);
    }

    /** As {@link #run}, on a dedicated server ({@code --server}). */
    public static List<String> runServer(String loader, Path gameDir, String... script) throws IOException, InterruptedException {
        return start(List.of(), List.of("--loader", loader, "--server"), gameDir, null, script);
    }

    private static List<String> start(List<String> switches, List<String> options, Path gameDir, Path extraClassPath, String... script)
            throws IOException, InterruptedException {
        Files.createDirectories(gameDir);
        Path scriptFile = gameDir.resolve("script.txt");
        Files.write(scriptFile, List.of(script), StandardCharsets.UTF_8);
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        if (extraClassPath != null) classPath = classPath + File.pathSeparator + extraClassPath;
        Path out = gameDir.resolve("output.txt");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(switches);
        command.addAll(List.of("-cp", classPath, "standin.StandInGame"));
        command.addAll(options);
        command.addAll(List.of("--dir", gameDir.toString(), scriptFile.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("the stand-in game did not finish");
        }
        List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), () -> String.join(File.separator.equals("/") ? "\n" : "\r\n", lines));
        return lines;
    }
}
