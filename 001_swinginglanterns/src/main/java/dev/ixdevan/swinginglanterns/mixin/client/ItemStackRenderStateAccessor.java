/*
 * Exposes an item stack render state's layer array and its active layer count, so other code can
 * inspect the layers it holds.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] swinginglanterns$getLayers();

    @Accessor("activeLayerCount")
    int swinginglanterns$getActiveLayerCount();
}
