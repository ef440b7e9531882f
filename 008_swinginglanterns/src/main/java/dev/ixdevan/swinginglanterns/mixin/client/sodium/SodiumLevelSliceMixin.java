/*
 * Hides vertical chains in Sodium's LevelSlice by turning them into air as getBlockState returns,
 * for both the coordinate and the BlockPos overloads. It also exposes the slice's backing
 * ClientLevel through SodiumLevelSliceLevelAccess, and passes that same level to the chain helper
 * alongside the slice itself. Both injections use require = 1, so if either overload is missing
 * the mixin fails to apply instead of being skipped.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.compat.sodium.SodiumLevelSliceLevelAccess;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
    targets = "net/caffeinemc/mods/sodium/client/world/LevelSlice",
    remap = false
)
public class SodiumLevelSliceMixin implements SodiumLevelSliceLevelAccess {
    /**
     * Shadow of the slice's own final level field; this mixin only reads it, both for the accessor
     * and for the helper calls.
     */
    @Shadow
    @Final
    private ClientLevel level;

    @Override
    public ClientLevel swinginglanterns$getBackingLevel() {
        return this.level;
    }

    @Inject(
        method = "getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void swinginglanterns$hideChainXYZ(
        int x,
        int y,
        int z,
        CallbackInfoReturnable<BlockState> cir
    ) {
        var state = cir.getReturnValue();

        // A BlockPos is allocated only after isVerticalChain accepts the state, because &&
        // short-circuits; for example a stone state never builds a position object or reaches the
        // helper.
        if (LanternChainHelper.isVerticalChain(state) &&
                ClientLanternChainHelper.shouldHideChain(
                    (BlockGetter)this,
                    new BlockPos(x, y, z),
                    state,
                    this.level
                )) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Same check for the BlockPos overload, passing the caller's position and the backing level
     * through unchanged.
     */
    @Inject(
        method = "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        var state = cir.getReturnValue();

        if (LanternChainHelper.isVerticalChain(state) &&
                ClientLanternChainHelper.shouldHideChain((BlockGetter)this, pos, state, this.level)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
        }
    }
}
