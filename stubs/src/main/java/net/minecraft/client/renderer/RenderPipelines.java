// Stand-in for the game class net.minecraft.client.renderer.RenderPipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The game's render pipelines. */
public final class RenderPipelines {
    /** Solid-coloured GUI shapes. */
    public static final RenderPipeline GUI = new RenderPipeline("minecraft:pipeline/gui");
    /** Textured GUI quads (sprites, images). */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("minecraft:pipeline/gui_textured");

    private RenderPipelines() {}
}
