// The stand-in game's session: boots the loader, then runs the script of player actions.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class Session {
    private Session() {}

    /** Called by the launcher inside the game's class loader. */
    public static void run(String loader, boolean dedicated, String script) throws Exception {
        Game game = new Game(LoaderHost.create(loader), dedicated);
        game.start();
        try (BufferedReader in = script == null
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Path.of(script), StandardCharsets.UTF_8)) {
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                String text = line.strip();
                if (text.isEmpty() || text.startsWith("#")) continue;
                Log.line("> " + text);
                try {
                    game.run(Arrays.asList(text.split("\\s+")));
                } catch (IllegalArgumentException e) {
                    Log.line("line " + lineNo + ": " + e.getMessage());
                }
            }
        }
    }
}
