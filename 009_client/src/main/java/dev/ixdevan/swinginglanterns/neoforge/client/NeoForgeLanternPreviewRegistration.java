/*
 * Registers, on NeoForge's picture-in-picture renderer event, a factory that builds the lantern
 * preview renderer for LanternPreviewPictureInPictureState from a buffer source and the client's
 * model manager.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureRenderer;
import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureState;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

final class NeoForgeLanternPreviewRegistration {
    private NeoForgeLanternPreviewRegistration() {
    }

    static void register(RegisterPictureInPictureRenderersEvent event) {
        event.register(
            LanternPreviewPictureInPictureState.class,
            bufferSource -> {
                // The client instance and its model manager are looked up each time the factory
                // runs, not when it is registered.
                Minecraft minecraft = Minecraft.getInstance();
                return new LanternPreviewPictureInPictureRenderer(bufferSource, minecraft.getModelManager());
            }
        );
    }
}
