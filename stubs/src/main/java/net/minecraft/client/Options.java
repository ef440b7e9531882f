// Stand-in for the game class net.minecraft.client.Options.
package net.minecraft.client;

/** The client's options that the mod reads. */
public class Options {
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);

    /** Distortion effects strength, 0 to 1. */
    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }
}
