/*
 * Fills in a missing lantern block entity on client chunks. When a block-entity lookup returns
 * null at a supported hanging lantern that may own one, it builds a SwingingLanternBlockEntity. It
 * registers that entity in the chunk and hands it back in place of the null.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityCreationGuard;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Crea sul client il BlockEntity di un hanging lantern supportato quando il
 * chunk non ne restituisce uno.
 *
 * <p>Il guard evita che la registrazione del nuovo BlockEntity rientri in
 * questo hook.
 */
@Mixin(LevelChunk.class)
public class WorldChunkMixin {
    @Inject(
            method = "getBlockEntity(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/world/chunk/WorldChunk$CreationType;)Lnet/minecraft/block/entity/BlockEntity;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void swinginglanterns$ensureLanternBlockEntity(
            BlockPos pos,
            LevelChunk.EntityCreationType creationType,
            CallbackInfoReturnable<BlockEntity> cir
    ) {
        // An existing block entity is never replaced; only null results are filled in.
        if (cir.getReturnValue() != null) return;
        // During a guarded creation, the lookup passes through unchanged.
        if (LanternBlockEntityCreationGuard.isCreating()) return;

        LevelChunk chunk = (LevelChunk) (Object) this;

        BlockState state = chunk.getBlockState(pos);
        if (!isSupportedHangingLantern(state)) return;
        if (!LanternChainHelper.mayOwnBlockEntity(state)) return;

        // The position is made immutable because the caller may pass a mutable position that
        // changes after the entity stores it.
        SwingingLanternBlockEntity lantern = new SwingingLanternBlockEntity(pos.immutable(), state);
        // enter reports whether a creation was already active, and exit gets that flag in a
        // finally block, so the guard is restored even if registration throws.
        boolean nested = LanternBlockEntityCreationGuard.enter();
        try {
            chunk.addAndRegisterBlockEntity(lantern);
        } finally {
            LanternBlockEntityCreationGuard.exit(nested);
        }
        // The caller receives the new entity on this same lookup rather than null.
        cir.setReturnValue(lantern);
    }

    private static boolean isSupportedHangingLantern(BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }
}
