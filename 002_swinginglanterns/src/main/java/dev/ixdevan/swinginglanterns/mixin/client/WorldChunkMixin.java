package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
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
 * Guarantees hanging-lantern lookups always have a lantern block entity available in loaded chunks.
 * - Intercepts vanilla block entity fetches for lantern-backed positions.
 * - Creates and registers a missing lantern BE on demand.
 */
@Mixin(LevelChunk.class)
public class WorldChunkMixin {

    /**
     * Avoids null block-entity results for lantern-backed hanging-lantern cells.
     */
    @Inject(method = "getBlockEntity(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/chunk/LevelChunk$EntityCreationType;)Lnet/minecraft/world/level/block/entity/BlockEntity;", at = @At("RETURN"), cancellable = true)
    private void swinginglanterns$ensureLanternBlockEntity(
        BlockPos pos,
        LevelChunk.EntityCreationType creationType,
        CallbackInfoReturnable<BlockEntity> cir
    ) {
        // An existing block entity is returned unchanged. Only null results are patched.
        if (cir.getReturnValue() != null) return;

        LevelChunk chunk = (LevelChunk) (Object) this;
        BlockState state = chunk.getBlockState(pos);
        // Other empty cells stay null, as vanilla returned them.
        if (!isSupportedHangingLantern(state)) return;

        // pos may be a mutable cursor reused by the caller, so the entity keeps an immutable copy.
        SwingingLanternBlockEntity lantern = new SwingingLanternBlockEntity(
            pos.immutable(),
            state
        );
        // Registering it in the chunk makes later lookups return this same instance rather than
        // creating another. This happens whatever creationType was asked for.
        chunk.addAndRegisterBlockEntity(lantern);
        cir.setReturnValue(lantern);
    }

    private static boolean isSupportedHangingLantern(BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }
}
