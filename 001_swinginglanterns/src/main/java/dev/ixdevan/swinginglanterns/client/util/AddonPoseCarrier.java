package dev.ixdevan.swinginglanterns.client.util;

/**
 * Carries an add-on {@link AddonSwingPose} together with the renderer it belongs to.
 */
public interface AddonPoseCarrier {

    /** The renderer the stored pose belongs to. */
    Object swinginglanterns$addonRenderer();

    /** The pose currently stored. */
    AddonSwingPose swinginglanterns$addonPose();

    /** Stores {@code pose} for {@code renderer}. */
    void swinginglanterns$setAddon(Object renderer, AddonSwingPose pose);
}
