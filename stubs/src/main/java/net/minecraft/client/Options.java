// Stand-in for the game class net.minecraft.client.Options.
package net.minecraft.client;

/** The client's options that the mod reads. */
public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>(1.0);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    /** The server's view distance, when it is smaller than the client's (0 = none). */
    private int serverRenderDistance;

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Double> entityDistanceScaling() {
        return entityDistanceScaling;
    }

    public void setServerRenderDistance(int serverRenderDistance) {
        this.serverRenderDistance = serverRenderDistance;
    }

    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }

    /** Distortion effects strength, 0 to 1. */
    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }
}
