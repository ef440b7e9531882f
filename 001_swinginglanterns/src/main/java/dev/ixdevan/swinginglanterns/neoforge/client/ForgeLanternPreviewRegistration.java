/*
 * Registers the lantern preview picture-in-picture renderer, built with the client's model
 * manager, when SwingingLanternsForgeClient.init routes RegisterPictureInPictureRendererEvent
 * here.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureRenderer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterPictureInPictureRendererEvent;

final class ForgeLanternPreviewRegistration {
    private ForgeLanternPreviewRegistration() {
    }

    static void register(final RegisterPictureInPictureRendererEvent event) {
        event.register(new LanternPreviewPictureInPictureRenderer(
                Minecraft.getInstance().getModelManager()));
    }
}
