package dev.ixdevan.swinginglanterns.fabric.compat;

import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureRenderer;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;

/**
 * Fabric registration of the settings preview's picture-in-picture renderer, the counterpart of
 * the Forge and NeoForge registrations. Called from the client entrypoint.
 */
public final class LanternPreviewRendererRegistration {
    private LanternPreviewRendererRegistration() {
    }

    public static void register() {
        // The model manager is read when the renderer is made, not when this class loads.
        SpecialGuiElementRegistry.register(context ->
                new LanternPreviewPictureInPictureRenderer(context.client().getModelManager()));
    }
}
