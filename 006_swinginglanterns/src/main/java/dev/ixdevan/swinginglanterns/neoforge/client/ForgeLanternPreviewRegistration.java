/*
 * Registers the lantern preview picture-in-picture renderer with Forge's registration event.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureRenderer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterPictureInPictureRendererEvent;

final class ForgeLanternPreviewRegistration {
   private ForgeLanternPreviewRegistration() {
   }

   static void register(RegisterPictureInPictureRendererEvent event) {
      // The renderer draws through the event's buffer source and takes its models from the
      // client's model manager.
      event.register(new LanternPreviewPictureInPictureRenderer(event.getBufferSource(), Minecraft.getInstance().getModelManager()));
   }
}
