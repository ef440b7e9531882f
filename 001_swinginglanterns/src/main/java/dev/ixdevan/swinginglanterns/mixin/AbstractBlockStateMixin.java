/*
 * Adds two per-state slots to every block state through the BlockStateFactsHolder interface: a
 * packed long of facts and an untyped addon memo, each read and written only through the four
 * accessors. It also changes two pieces of vanilla logic. The block-entity check says yes for
 * states that the override config force-enables and accepts as hanging. Otherwise, lantern-class
 * blocks get a block entity only when HANGING is true, and all other blocks keep their vanilla
 * answer. Both collision-shape overloads return an empty shape whenever
 * LanternPlayerCollisionControl asks for a bypass.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.util.BlockStateFactsHolder;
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
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stores packed state facts and an addon memo on each block state, gives only hanging
 * lanterns a block entity, and lets lantern assemblies be passed through.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public class AbstractBlockStateMixin implements BlockStateFactsHolder {

    /**
     * The field is volatile, so a value stored by the setter on one thread is seen by readers on
     * other threads without locking. It reads 0 until a value is stored.
     */
    @Unique
    private volatile long swinginglanterns$stateFactsPacked;

    /**
     * This memo has no synchronization and no type, so callers must cast it themselves. It stays
     * null until set.
     */
    @Unique
    private Object swinginglanterns$addonMemoKept;

    @Override
    public long swinginglanterns$stateFacts() {
        return swinginglanterns$stateFactsPacked;
    }

    @Override
    public void swinginglanterns$setStateFacts(long packed) {
        swinginglanterns$stateFactsPacked = packed;
    }

    @Override
    public Object swinginglanterns$addonMemo() {
        return swinginglanterns$addonMemoKept;
    }

    @Override
    public void swinginglanterns$setAddonMemo(Object memo) {
        swinginglanterns$addonMemoKept = memo;
    }

    @Inject(method = "hasBlockEntity", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$onlyHangingLanternHasBlockEntity(
            CallbackInfoReturnable<Boolean> cir) {
        // The cast goes through Object because the mixin class is not a BlockState at compile
        // time. At runtime, this is the state instance.
        BlockState state = (BlockState) (Object) this;
        var overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // The override check runs first, so a state that is forced on and accepted as hanging gets
        // a block entity even when its block is not a LanternBlock. Any decision other than
        // FORCE_ENABLE falls through to the class check.
        if (overrides != null
                && overrides.getDecision(state)
                == LanternOverrideConfig.Decision.FORCE_ENABLE
                && overrides.acceptsAsHanging(state)) {
            cir.setReturnValue(true);
            return;
        }
        if (!(state.getBlock() instanceof LanternBlock)) {
            // Returning without setting a value lets vanilla hasBlockEntity answer for every
            // non-lantern block.
            return;
        }
        // hasProperty guards getValue, which throws when the state lacks the property. A standing
        // lantern, with HANGING false, therefore gets no block entity.
        cir.setReturnValue(state.hasProperty(LanternBlock.HANGING)
                && state.getValue(LanternBlock.HANGING));
    }

    @Inject(
            method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;"
                    + "Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/phys/shapes/CollisionContext;)"
                    + "Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true)
    private void swinginglanterns$allowPlayerPassThroughLanternAssemblies(
            BlockGetter world,
            BlockPos pos,
            CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        BlockState state = (BlockState) (Object) this;
        if (LanternPlayerCollisionControl.shouldBypassPlayerCollision(
                state, world, pos, context)) {
            // Vanilla collision runs only when no bypass is requested.
            cir.setReturnValue(Shapes.empty());
        }
    }

    // Context-free collision queries, used for sub-level collision.
    @Inject(
            method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;"
                    + "Lnet/minecraft/core/BlockPos;)"
                    + "Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true)
    private void swinginglanterns$allowSubLevelPassThroughLanternAssemblies(
            BlockGetter world,
            BlockPos pos,
            CallbackInfoReturnable<VoxelShape> cir) {
        BlockState state = (BlockState) (Object) this;
        // This overload gets no CollisionContext, so the bypass is decided from the state, the
        // world and the position alone.
        if (LanternPlayerCollisionControl.shouldBypassSubLevelCollision(state, world, pos)) {
            cir.setReturnValue(Shapes.empty());
        }
    }
}
