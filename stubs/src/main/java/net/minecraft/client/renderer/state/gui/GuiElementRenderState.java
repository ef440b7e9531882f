// Stand-in for the game class net.minecraft.client.renderer.state.gui.GuiElementRenderState.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

/** One element of the GUI frame that builds its own vertices (quads, four vertices each). */
public interface GuiElementRenderState {
    void buildVertices(VertexConsumer consumer);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The clip in screen space, or null for none. */
    ScreenRectangle scissorArea();

    /** The screen area the element covers, or null when it is invisible. */
    ScreenRectangle bounds();
}
