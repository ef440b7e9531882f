// Stand-in for the game class net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/** Makes a block-entity renderer once the models are loaded. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What a renderer may use when it is made. */
    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
        private final ModelManager modelManager;

        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher, ModelManager modelManager) {
            this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
            this.modelManager = modelManager;
        }

        public BlockEntityRenderDispatcher blockEntityRenderDispatcher() {
            return blockEntityRenderDispatcher;
        }

        public ModelManager modelManager() {
            return modelManager;
        }
    }
}
