/*
 * Rewrites the block states that Sodium's LevelSlice hands out, so chunk meshing can see a
 * substituted or hidden chain state instead of the stored one. Both getBlockState overloads run
 * the same three steps on the returned state. First, mayChangeInTerrain filters out states that
 * are never touched. Next, any non-null freeChainTerrainState result wins outright. Otherwise, a
 * vertical chain that shouldHideChain approves is swapped for hiddenChainTerrainState. The slice's
 * backing ClientLevel is also exposed through SodiumLevelSliceLevelAccess.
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

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/world/LevelSlice", remap = false)
public class SodiumLevelSliceMixin implements SodiumLevelSliceLevelAccess {
    /**
     * Shadowed backing level, returned by the accessor and also passed to shouldHideChain
     * alongside the slice itself.
     */
    @Shadow
    @Final
    private ClientLevel level;

    @Override
    public ClientLevel swinginglanterns$getBackingLevel() {
        return level;
    }

    // require = 1 makes Mixin fail loudly if these getBlockState entry points
    // change, instead of silently omitting the chain-hide path.
    @Inject(method = "getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private void swinginglanterns$hideChainXYZ(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        // Injected at RETURN, so the state Sodium already resolved is the input and is replaced
        // rather than recomputed.
        BlockState state = cir.getReturnValue();
        // Most states leave here untouched, keeping the per-block cost of meshing low.
        if (!ClientLanternChainHelper.mayChangeInTerrain(state)) {
            return;
        }

        // A free-chain replacement takes priority, and returning skips the hide check, so each
        // lookup gets at most one substitution.
        BlockState free = ClientLanternChainHelper.freeChainTerrainState(x, y, z, state);
        if (free != null) {
            cir.setReturnValue(free);
            return;
        }

        // The slice is cast to BlockGetter so neighbour checks read the same snapshot being
        // meshed.
        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, new BlockPos(x, y, z), state,
                        level)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }

    /**
     * Mirrors the coordinate overload step for step; the two must stay in sync or callers would
     * see different states depending on which overload they use.
     */
    @Inject(method = "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private void swinginglanterns$hideChain(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        if (!ClientLanternChainHelper.mayChangeInTerrain(state)) {
            return;
        }

        BlockState free = ClientLanternChainHelper.freeChainTerrainState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (free != null) {
            cir.setReturnValue(free);
            return;
        }

        if (LanternChainHelper.isVerticalChain(state)
                && ClientLanternChainHelper.shouldHideChain((BlockGetter) this, pos, state, level)) {
            cir.setReturnValue(ClientLanternChainHelper.hiddenChainTerrainState(state));
        }
    }
}
