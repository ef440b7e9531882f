// Stand-in for the game class net.minecraft.client.renderer.item.ItemModelResolver.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills an item render state from a stack. A block item draws its block's default-state model. */
public class ItemModelResolver {
    private final ModelManager modelManager;

    public ItemModelResolver(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void updateForTopItem(ItemStackRenderState renderState, ItemStack stack, ItemDisplayContext displayContext,
            Level level, LivingEntity owner, int seed) {
        renderState.clear();
        if (stack.isEmpty()) return;
        renderState.setDisplayContext(displayContext);
        // Only block items get a layer in this stub, drawn from the block's default-state model,
        // and the level and owner are ignored; the game resolves every stack through its item
        // model component.
        if (stack.getItem().getBlock() == null) return;
        BlockStateModel model = modelManager.getBlockStateModelSet().get(stack.getItem().getBlock().defaultBlockState());
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(seed), parts);
        ItemStackRenderState.LayerRenderState layer = renderState.newLayer();
        layer.setParticleMaterial(model.particleMaterial());
        for (BlockStateModelPart part : parts) {
            layer.prepareQuadList().addAll(part.getQuads(null));
            for (Direction direction : Direction.values()) layer.prepareQuadList().addAll(part.getQuads(direction));
        }
    }
}
