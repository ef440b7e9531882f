// Stand-in for the game class net.minecraft.client.renderer.ItemBlockRenderTypes.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.level.block.state.BlockState;

/** The render type a block state is drawn with outside the terrain. */
public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {}

    /** The translucent block sheet when the state's model uses a translucent material, else the cutout one. */
    public static RenderType getRenderType(BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state).hasMaterialFlag(1)
                ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet();
    }
}
