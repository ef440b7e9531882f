package example.chimes;

import dev.ixdevan.swinginglanterns.api.SwingingLanternsAddon;

/** An add-on built for a newer API than this mod offers; the mod must refuse it. */
public final class FutureAddon implements SwingingLanternsAddon {
    @Override
    public String modId() {
        return "examplefuture";
    }

    @Override
    public int requiredApiVersion() {
        return 2;
    }
}
