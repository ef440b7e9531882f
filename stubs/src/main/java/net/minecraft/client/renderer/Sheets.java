// Stand-in for the game class net.minecraft.client.renderer.Sheets.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** The render types for drawing block models from the block atlas. */
public final class Sheets {
    private static final RenderType CUTOUT_BLOCK_ITEM = new RenderType("cutout_block_item_sheet");
    private static final RenderType TRANSLUCENT_BLOCK_ITEM = new RenderType("translucent_block_item_sheet");

    private Sheets() {}

    public static RenderType cutoutBlockItemSheet() {
        return CUTOUT_BLOCK_ITEM;
    }

    public static RenderType translucentBlockItemSheet() {
        return TRANSLUCENT_BLOCK_ITEM;
    }
}
