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

@Mixin(LevelChunk.class)
public class WorldChunkMixin {

    /**
     * This inspects the lookup's result at return. It only replaces a null result, so block
     * entities vanilla already holds are kept.
     */
    @Inject(method = "getBlockEntity(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/chunk/LevelChunk$EntityCreationType;)Lnet/minecraft/world/level/block/entity/BlockEntity;", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$ensureLanternBlockEntity(BlockPos pos, LevelChunk.EntityCreationType creationType,
                                                           CallbackInfoReturnable<BlockEntity> cir) {
        if (cir.getReturnValue() != null) {
            return;
        }

        // While the guard is open, nested lookups fall through with null, so a second entity is
        // not created for the same registration.
        if (LanternBlockEntityCreationGuard.isCreating()) {
            return;
        }

        LevelChunk chunk = (LevelChunk) (Object) this;
        // The state is read from this chunk, so the decision uses exactly the block at the queried
        // position.
        BlockState state = chunk.getBlockState(pos);
        if (!isSupportedHangingLantern(state)) {
            return;
        }

        // Supported lanterns that fail mayOwnBlockEntity still get null back.
        if (!LanternChainHelper.mayOwnBlockEntity(state)) {
            return;
        }

        // The guard keeps registration from re-entering this lookup.
        SwingingLanternBlockEntity lantern =
                new SwingingLanternBlockEntity(pos.immutable(), state);
        // The value returned by enter is handed to exit in the finally block, so the guard is
        // closed again even if registration throws.
        boolean opened = LanternBlockEntityCreationGuard.enter();
        try {
            chunk.addAndRegisterBlockEntity(lantern);
        } finally {
            LanternBlockEntityCreationGuard.exit(opened);
        }
        // creationType is never consulted, so every lookup mode receives the newly registered
        // entity.
        cir.setReturnValue(lantern);
    }

    /**
     * Thin delegate kept inside the mixin, which the lookup uses to test the block state.
     */
    private static boolean isSupportedHangingLantern(BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }
}
