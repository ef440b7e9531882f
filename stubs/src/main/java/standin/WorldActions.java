// The stand-in game's player actions in the world: hits, projectiles, explosions, other players, weather and time.
package standin;

import java.util.List;

final class WorldActions {
    private WorldActions() {}

    /** Runs the action if it is one of these; false when it is not. */
    static boolean run(Game game, List<String> words) {
        return false;
    }
}
