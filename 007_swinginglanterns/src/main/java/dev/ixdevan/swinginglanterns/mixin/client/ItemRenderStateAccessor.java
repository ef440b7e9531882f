/*
 * Reads and writes an item render state's layer count and returns its layer array, so callers can
 * edit layers in place and change how many of them are used.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface ItemRenderStateAccessor {
    @Accessor("layerCount")
    int swinginglanterns$getLayerCount();

    @Accessor("layerCount")
    void swinginglanterns$setLayerCount(int count);

    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] swinginglanterns$getLayers();
}
