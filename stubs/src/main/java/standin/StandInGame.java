// The stand-in game: the host's part. Loads the mod as the real loader would and lets a script of player actions reach it.
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.boot.Launch;

/**
 * {@code java -cp <mod>:<stubs>:<libs> standin.StandInGame --loader forge|neoforge|fabric [--server] --dir <game dir> [script]}
 *
 * <p>With {@code --server} the loader boots a dedicated server: no client, and a remote player joins.
 *
 * <p>With {@code --dir} the game runs in a child process whose working directory is the game
 * dir, as a real launcher starts the game. The script (a file, else standard input) holds one
 * player action a line; {@code #} starts a comment.
 */
public final class StandInGame {
    private StandInGame() {}

    public static void main(String[] args) throws Exception {
        String loader = "forge";
        String dir = null;
        String script = null;
        boolean dedicated = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--loader" -> loader = args[++i];
                case "--dir" -> dir = args[++i];
                case "--server" -> dedicated = true;
                default -> script = args[i];
            }
        }
        if (dir != null) {
            Path gameDir = Path.of(dir).toAbsolutePath().normalize();
            if (!gameDir.equals(Path.of("").toAbsolutePath().normalize())) {
                System.exit(relaunch(gameDir, loader, dedicated, script));
            }
        }
        Launch.start(loader, dedicated, script);
    }

    private static int relaunch(Path gameDir, String loader, boolean dedicated, String script) throws IOException, InterruptedException {
        Files.createDirectories(gameDir);
        List<String> cp = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.add(Path.of(entry).toAbsolutePath().toString());
        }
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // The game's switches (-Dname=value) go on with the class path.
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (option.startsWith("-D")) cmd.add(option);
        }
        cmd.addAll(List.of("-cp", String.join(File.pathSeparator, cp), StandInGame.class.getName(), "--loader", loader));
        if (dedicated) cmd.add("--server");
        if (script != null) cmd.add(Path.of(script).toAbsolutePath().toString());
        return new ProcessBuilder(cmd).directory(gameDir.toFile()).inheritIO().start().waitFor();
    }
}
