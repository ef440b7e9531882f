/*
 * Exposes the ClientLevel behind a Sodium level slice through SodiumLevelSliceLevelAccess and
 * rewrites the states the slice returns. Both getBlockState overloads follow the same three steps.
 * States the helper rules out return at once, a free-chain replacement wins when one exists, and
 * otherwise vertical chains belonging to a lantern are hidden. The chain check gets both the slice
 * and its backing level.
 */
package dev.ixdevan.swinginglanterns.mixin.client.sodium;

import dev.ixdevan.swinginglanterns.client.compat.sodium.SodiumLevelSliceLevelAccess;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the render-time view returned by Sodium's {@code LevelSlice.getBlockState}: free chain
 * states are substituted first, and vertical chains that belong to a lantern are swapped for the
 * hidden chain terrain state.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public class SodiumLevelSliceMixin implements SodiumLevelSliceLevelAccess {
    /**
     * Bound to the slice's own level field; it is only read here.
     */
    @Shadow @Final private ClientLevel level;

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
    private void swinginglanterns$hideChainXYZ(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // Early exit for states the helper rules out, so the lookups below only run for
        // candidates.
        if (!ClientLanternChainHelper.mayChangeInTerrain(state)) {
            return;
        }

        // A non-null free-chain state wins and ends the hook, so that position is never also
        // tested for hiding.
        BlockState free = ClientLanternChainHelper.freeChainTerrainState(x, y, z, state);
        if (free != null) {
            cir.setReturnValue(free);
            return;
        }

        // Builds a BlockPos from the coordinates because this chain check takes a position, and
        // passes the backing ClientLevel alongside the slice.
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, new BlockPos(x, y, z), state, this.level)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }

    @Inject(
        method = "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        if (!ClientLanternChainHelper.mayChangeInTerrain(state)) {
            return;
        }

        // The position is unpacked so both overloads make the same free-chain call.
        BlockState free = ClientLanternChainHelper.freeChainTerrainState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (free != null) {
            cir.setReturnValue(free);
            return;
        }

        // The same hide test as the coordinate overload, with the given position used directly.
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, pos, state, this.level)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }
}
