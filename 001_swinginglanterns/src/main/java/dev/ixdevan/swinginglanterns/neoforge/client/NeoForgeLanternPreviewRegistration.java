/*
 * Hooks the lantern preview picture-in-picture renderer into NeoForge's registration event, keyed
 * by the preview state class.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureRenderer;
import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureState;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

/** Registers the lantern preview picture-in-picture renderer with NeoForge. */
final class NeoForgeLanternPreviewRegistration {

    private NeoForgeLanternPreviewRegistration() {}

    static void register(RegisterPictureInPictureRenderersEvent event) {
        // The model manager is fetched inside the factory, so it is read only when NeoForge builds
        // the renderer.
        event.register(
                LanternPreviewPictureInPictureState.class,
                () -> new LanternPreviewPictureInPictureRenderer(Minecraft.getInstance().getModelManager()));
    }
}
