/*
 * A Mixin accessor that exposes the GuiRenderState held in GuiGraphics' "state" field through a
 * prefixed getter.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.render.state.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphics.class)
public interface DrawContextAccessor {
    @Accessor("state")
    GuiRenderState swinginglanterns$getState();
}
