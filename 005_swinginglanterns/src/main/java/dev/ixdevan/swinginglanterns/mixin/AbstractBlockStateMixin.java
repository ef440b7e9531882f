/*
 * Hooks three block state queries. hasBlockEntity is decided first by the lantern override config,
 * then for lantern blocks by the HANGING property, and other blocks keep the vanilla answer. Both
 * collision shape overloads return an empty shape whenever LanternPlayerCollisionControl says to
 * bypass: one overload takes a collision context and one does not.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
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
 * Gives lantern blocks a block entity only while they hang, and lets lantern
 * assemblies skip collision where allowed.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public class AbstractBlockStateMixin {

    @Inject(method = "hasBlockEntity", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$onlyHangingLanternHasBlockEntity(CallbackInfoReturnable<Boolean> cir) {
        // The double cast is needed because the mixin class is not a BlockState at compile time;
        // at runtime this is the state being queried.
        BlockState state = (BlockState) (Object) this;
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // Only FORCE_ENABLE is consulted here. It runs before the class check so that blocks that
        // are not LanternBlock can still get a block entity, and any other decision falls through.
        if (overrides != null && overrides.getDecision(state) == LanternOverrideConfig.Decision.FORCE_ENABLE
                && overrides.acceptsAsHanging(state)) {
            cir.setReturnValue(true);
            return;
        }

        // Returning without setting a value lets vanilla answer for every other block.
        if (!(state.getBlock() instanceof LanternBlock)) {
            return;
        }

        // A standing lantern, or a state without the property, reports false.
        cir.setReturnValue(state.hasProperty(LanternBlock.HANGING) && state.getValue(LanternBlock.HANGING));
    }

    @Inject(
            method = "getCollisionShape(Lnet/minecraft/world/BlockView;Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/ShapeContext;)Lnet/minecraft/util/shape/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void swinginglanterns$allowPlayerPassThroughLanternAssemblies(BlockGetter world, BlockPos pos,
                                                                          CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        BlockState state = (BlockState) (Object) this;
        // When no bypass applies, nothing is set and the vanilla shape is used.
        if (LanternPlayerCollisionControl.shouldBypassPlayerCollision(state, world, pos, context)) {
            cir.setReturnValue(Shapes.empty());
        }
    }

    @Inject(
            method = "getCollisionShape(Lnet/minecraft/world/BlockView;Lnet/minecraft/util/math/BlockPos;)Lnet/minecraft/util/shape/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void swinginglanterns$allowSubLevelPassThroughLanternAssemblies(BlockGetter world, BlockPos pos,
                                                                            CallbackInfoReturnable<VoxelShape> cir) {
        BlockState state = (BlockState) (Object) this;
        // Same pattern for the overload without a context, using the separate sub-level check.
        if (LanternPlayerCollisionControl.shouldBypassSubLevelCollision(state, world, pos)) {
            cir.setReturnValue(Shapes.empty());
        }
    }
}
