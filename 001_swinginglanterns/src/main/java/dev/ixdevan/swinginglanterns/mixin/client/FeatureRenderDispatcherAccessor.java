/*
 * Generates a getter for the feature render dispatcher's private preparedFrame field, so other
 * client code can read the frame it holds.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FeatureRenderDispatcher.class)
public interface FeatureRenderDispatcherAccessor {

    @Accessor("preparedFrame")
    FeatureRenderDispatcher.PreparedFrame swinginglanterns$preparedFrame();
}
