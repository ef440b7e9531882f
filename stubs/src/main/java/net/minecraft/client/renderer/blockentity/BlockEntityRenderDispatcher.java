// Stand-in for the game class net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Finds the renderer registered for a block entity's type. */
public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = Map.of();

    /** Makes every registered renderer, as the game does after loading models. */
    public void onResourceManagerReload(Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers) {
        BlockEntityRendererProvider.Context context =
                new BlockEntityRendererProvider.Context(this, Minecraft.getInstance().getModelManager());
        Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> made = new HashMap<>();
        providers.forEach((type, provider) -> made.put(type, provider.create(context)));
        renderers = made;
    }

    /** The renderer made for a type, or null. */
    public BlockEntityRenderer<?, ?> rendererFor(BlockEntityType<?> type) {
        return renderers.get(type);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E, S>) renderers.get(blockEntity.getType());
    }

    @SuppressWarnings("unchecked")
    public <S extends BlockEntityRenderState> BlockEntityRenderer<?, S> getRenderer(S renderState) {
        return (BlockEntityRenderer<?, S>) renderers.get(renderState.blockEntityType);
    }
}
