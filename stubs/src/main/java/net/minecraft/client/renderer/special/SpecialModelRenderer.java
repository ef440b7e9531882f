// Stand-in for the game class net.minecraft.client.renderer.special.SpecialModelRenderer.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;

/** Draws an item whose look is not a baked model (banners, chests, ...), from an extracted argument. */
public interface SpecialModelRenderer<T> {
    void submit(T argument, ItemDisplayContext displayContext, PoseStack poseStack, SubmitNodeCollector collector,
            int light, int overlay, boolean hasFoil, int outlineColor);
}
