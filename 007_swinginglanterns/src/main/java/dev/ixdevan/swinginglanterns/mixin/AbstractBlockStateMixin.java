/*
 * Gives every block state two extra slots, exposed through BlockStateFactsHolder: a packed long of
 * state facts and an opaque memo object. It also overrides three state queries. hasBlockEntity
 * answers true for states that the override config force-enables and accepts as hanging. For
 * vanilla LanternBlock states it answers whether they hang, and other blocks keep the vanilla
 * answer. Both getCollisionShape overloads return an empty shape when
 * LanternPlayerCollisionControl says to bypass; otherwise the normal shape is computed.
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

@Mixin(BlockBehaviour.BlockStateBase.class)
public class AbstractBlockStateMixin implements BlockStateFactsHolder {

    /**
     * Volatile, so a value written on one thread is visible to readers on other threads, and the
     * long is read and written as one unit. It is zero until first set.
     */
    @Unique private volatile long swinginglanterns$stateFactsPacked;
    /**
     * Null until setAddonMemo stores a value; only the accessor pair below touches it.
     */
    @Unique private Object swinginglanterns$addonMemoKept;

    @Override
    public long swinginglanterns$stateFacts() {
        return this.swinginglanterns$stateFactsPacked;
    }

    @Override
    public void swinginglanterns$setStateFacts(long packed) {
        this.swinginglanterns$stateFactsPacked = packed;
    }

    @Override
    public Object swinginglanterns$addonMemo() {
        return this.swinginglanterns$addonMemoKept;
    }

    @Override
    public void swinginglanterns$setAddonMemo(Object memo) {
        this.swinginglanterns$addonMemoKept = memo;
    }

    @Inject(method = "hasBlockEntity", at = @At("HEAD"), cancellable = true)
    private void swinginglanterns$onlyHangingLanternHasBlockEntity(CallbackInfoReturnable<Boolean> cir) {
        BlockState self = (BlockState) (Object) this;

        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // The config can be null, for example before it is loaded. In that case only the
        // LanternBlock rule below applies.
        if (overrides != null
                && overrides.getDecision(self) == LanternOverrideConfig.Decision.FORCE_ENABLE
                && overrides.acceptsAsHanging(self)) {
            cir.setReturnValue(true);
            return;
        }

        // Non-lantern blocks keep their vanilla answer; lanterns only have one while hanging.
        if (!(self.getBlock() instanceof LanternBlock)) return;
        // hasProperty guards against lantern states that lack HANGING, since getValue throws for a
        // property the state does not have.
        cir.setReturnValue(self.hasProperty(LanternBlock.HANGING)
                && self.getValue(LanternBlock.HANGING));
    }

    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true)
    private void swinginglanterns$allowPlayerPassThroughLanternAssemblies(BlockGetter world, BlockPos pos, CollisionContext context,
                                                                          CallbackInfoReturnable<VoxelShape> cir) {
        BlockState self = (BlockState) (Object) this;
        // If no bypass applies, the callback is left untouched and vanilla computes the shape as
        // usual.
        if (LanternPlayerCollisionControl.shouldBypassPlayerCollision(self, world, pos, context)) {
            cir.setReturnValue(Shapes.empty());
        }
    }

    /**
     * The context-free overload is checked separately, through shouldBypassSubLevelCollision,
     * which receives no CollisionContext.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true)
    private void swinginglanterns$allowSubLevelPassThroughLanternAssemblies(BlockGetter world, BlockPos pos,
                                                                            CallbackInfoReturnable<VoxelShape> cir) {
        BlockState self = (BlockState) (Object) this;
        if (LanternPlayerCollisionControl.shouldBypassSubLevelCollision(self, world, pos)) {
            cir.setReturnValue(Shapes.empty());
        }
    }
}
