/*
 * Read-only accessor that returns the private render-state field of a GUI graphics object; there
 * is no setter, so the field cannot be replaced through it.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.render.state.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link GuiGraphics}'s render state.
 */
@Mixin(GuiGraphics.class)
public interface DrawContextAccessor {
    @Accessor("state")
    GuiRenderState swinginglanterns$getState();
}
