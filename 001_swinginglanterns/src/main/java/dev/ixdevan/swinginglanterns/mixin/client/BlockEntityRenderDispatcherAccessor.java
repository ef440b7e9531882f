/*
 * Exposes the render dispatcher's private map from block entity type to renderer, so mixin code
 * can look up a renderer directly by type.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockEntityRenderDispatcher.class)
public interface BlockEntityRenderDispatcherAccessor {
    /**
     * The dispatcher mixin reads this map to find the renderer registered for this mod's lantern
     * block entity type.
     */
    @Accessor("renderers")
    Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> swinginglanterns$renderers();
}
