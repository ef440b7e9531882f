/*
 * Forwards a block state to ItemBlockRenderTypes.getRenderType and returns the render type it
 * picks; the class holds no state and cannot be instantiated.
 */
package dev.ixdevan.swinginglanterns.client.util;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves the render type used for a block state.
 */
public final class ClientBlockRenderLayerCompat {
    private ClientBlockRenderLayerCompat() {
    }

    public static RenderType getEntityBlockLayer(BlockState state) {
        return ItemBlockRenderTypes.getRenderType(state);
    }
}
