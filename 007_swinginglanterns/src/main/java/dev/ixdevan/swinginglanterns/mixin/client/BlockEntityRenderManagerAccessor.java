/*
 * Exposes the render dispatcher's map from block entity type to renderer.
 * BlockEntityRenderManagerMixin reads it to find the renderer registered for the mod's lantern
 * type.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockEntityRenderDispatcher.class)
public interface BlockEntityRenderManagerAccessor {
    @Accessor("renderers")
    Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> swinginglanterns$renderers();
}
