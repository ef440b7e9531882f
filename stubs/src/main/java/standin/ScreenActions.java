// The stand-in game's player actions on screens and the HUD: opening the config screen, mouse and keys, screenshots.
package standin;

import java.util.List;

final class ScreenActions {
    private ScreenActions() {}

    /** Runs the action if it is one of these; false when it is not. */
    static boolean run(Game game, List<String> words) {
        return false;
    }
}
