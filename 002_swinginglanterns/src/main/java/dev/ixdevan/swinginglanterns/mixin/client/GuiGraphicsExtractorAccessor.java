package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the GUI render state held by a {@link GuiGraphicsExtractor}.
 */
@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccessor {
    /**
     * Read-only access to the private guiRenderState field. The prefixed name avoids clashes with
     * other mixins.
     */
    @Accessor("guiRenderState")
    GuiRenderState swinginglanterns$getGuiRenderState();
}
