/*
 * Generates getters for three private fields of an item stack render layer: its item transform,
 * its local transform matrix and its special model renderer.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemLayerRenderStateAccessor {

    @Accessor("itemTransform")
    ItemTransform swinginglanterns$getItemTransform();

    @Accessor("localTransform")
    Matrix4f swinginglanterns$getLocalTransform();

    /**
     * The renderer is typed with an Object argument, so callers can pass any render data without
     * casting.
     */
    @Accessor("specialRenderer")
    SpecialModelRenderer<Object> swinginglanterns$getSpecialRenderer();
}
