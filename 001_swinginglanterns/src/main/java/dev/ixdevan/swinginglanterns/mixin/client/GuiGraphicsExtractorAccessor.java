/*
 * Exposes the GUI render state held by a GuiGraphicsExtractor, so other code can read it directly.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccessor {
    @Accessor("guiRenderState")
    GuiRenderState swinginglanterns$getGuiRenderState();
}
