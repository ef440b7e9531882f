/*
 * Lets a chunk build block entities for supported hanging lanterns whose blocks do not implement
 * EntityBlock, supplying a SwingingLanternBlockEntity for them. Both injections run where the
 * chunk first calls getBlock on the state. They replace the result only for such lanterns, and
 * return null while LanternBlockEntityCreationGuard reports a creation underway. Promotion
 * registers the new entity with the chunk inside that guard, so a creation or promotion reached
 * during registration yields null instead of a second lantern entity.
 */
package dev.ixdevan.swinginglanterns.mixin;

import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.util.LanternBlockEntityCreationGuard;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public class WorldChunkBlockEntityFactoryMixin {

    @Inject(method = "createBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getBlock()Lnet/minecraft/world/level/block/Block;"),
            cancellable = true)
    private void swinginglanterns$createForeignLanternBlockEntity(BlockPos pos, CallbackInfoReturnable<BlockEntity> cir) {
        BlockState state = ((LevelChunk) (Object) this).getBlockState(pos);
        // Every other state falls through to the chunk's normal creation path.
        if (!isForeignLantern(state)) return;
        // No block entity while a lantern block entity is already being created
        if (LanternBlockEntityCreationGuard.isCreating()) {
            cir.setReturnValue(null);
            return;
        }
        // pos.immutable() keeps the entity's position fixed even if the caller later reuses a
        // mutable position object.
        cir.setReturnValue(new SwingingLanternBlockEntity(pos.immutable(), state));
    }

    @Inject(method = "promotePendingBlockEntity(Lnet/minecraft/core/BlockPos;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/world/level/block/entity/BlockEntity;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getBlock()Lnet/minecraft/world/level/block/Block;"),
            cancellable = true)
    private void swinginglanterns$promoteForeignLanternPlaceholder(BlockPos pos, CompoundTag nbt, CallbackInfoReturnable<BlockEntity> cir) {

        LevelChunk chunk = (LevelChunk) (Object) this;
        BlockState state = chunk.getBlockState(pos);
        // The NBT argument is not read here, so the promoted lantern starts from its constructor
        // state.
        if (!isForeignLantern(state)) return;

        if (LanternBlockEntityCreationGuard.isCreating()) {
            cir.setReturnValue(null);
            return;
        }

        SwingingLanternBlockEntity lantern = new SwingingLanternBlockEntity(pos.immutable(), state);

        // enter reports whether this call opened the guard, and exit receives that flag. The
        // finally block runs exit even when registration throws.
        boolean opened = LanternBlockEntityCreationGuard.enter();
        try {
            chunk.addAndRegisterBlockEntity(lantern);
        } finally {
            LanternBlockEntityCreationGuard.exit(opened);
        }

        // The registered instance is returned, so the caller holds the same object the chunk now
        // tracks.
        cir.setReturnValue(lantern);
    }

    /**
     * All three tests must pass: the block is not an EntityBlock, LanternChainHelper treats the
     * state as a supported hanging lantern, and mayOwnBlockEntity allows it.
     */
    private static boolean isForeignLantern(BlockState state) {
        return !(state.getBlock() instanceof EntityBlock) && LanternChainHelper.isSupportedHangingLantern(state) && LanternChainHelper.mayOwnBlockEntity(state);
    }
}
