package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Controls lantern block-entity presence and player collision in world state.
 * - Marks only hanging vanilla lanterns as block-entity-backed blocks.
 * - Lets players pass through lantern assemblies when allowed.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public class AbstractBlockStateMixin {

    /**
     * Runs at HEAD for every block state, not only lanterns.
     */
    @Inject(method = "hasBlockEntity", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$onlyHangingLanternHasBlockEntity(
        CallbackInfoReturnable<Boolean> cir
    ) {
        BlockState state = (BlockState) (Object) this;

        // Non-lantern blocks keep vanilla's answer.
        if (!(state.getBlock() instanceof LanternBlock)) return;

        // Every LanternBlock state is overridden. Only hanging=true reports a block entity, and
        // states without the property report none.
        cir.setReturnValue(
            state.hasProperty(LanternBlock.HANGING)
                && state.getValue(LanternBlock.HANGING)
        );
    }

    /**
     * Returns an empty collision shape when {@link LanternPlayerCollisionControl} decides
     * the colliding entity may pass through this lantern assembly.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$allowPlayerPassThroughLanternAssemblies(
        BlockGetter world,
        BlockPos pos,
        CollisionContext context,
        CallbackInfoReturnable<VoxelShape> cir
    ) {
        BlockState state = (BlockState) (Object) this;
        // Queried for every block's collision, not only lanterns. When no bypass applies, vanilla
        // computes the shape as usual.
        if (LanternPlayerCollisionControl.shouldBypassPlayerCollision(state, world, pos, context)) {
            cir.setReturnValue(Shapes.empty());
        }
    }
}
