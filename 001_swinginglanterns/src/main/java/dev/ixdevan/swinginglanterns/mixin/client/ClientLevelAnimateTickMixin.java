package dev.ixdevan.swinginglanterns.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ixdevan.swinginglanterns.client.util.LanternParticleFollow;
import dev.ixdevan.swinginglanterns.client.util.LanternParticlePoses;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Particle follow: the particles a swinging lantern's block adds in its animate tick are moved by
 * the pose the lantern was last drawn with, so they leave the swung body, not the still block.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelAnimateTickMixin {

    /**
     * Around the block's animate tick, a fresh pose published for this block arms the follow; it
     * is disarmed once the block is done, whatever the block throws.
     */
    @WrapOperation(method = "doAnimateTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/Block;animateTick(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)V"))
    private void swinginglanterns$followLanternPose(Block block, BlockState state, Level level, BlockPos pos,
                                                    RandomSource random, Operation<Void> original) {
        LanternParticleFollow.markCaptureBound();
        // Most animate ticks are for blocks with no pose; an empty table skips the lookup.
        LanternParticlePoses.Pose pose = LanternParticlePoses.isEmpty() ? null
                : LanternParticlePoses.find(this, pos.asLong(), ((ClientLevel) (Object) this).getGameTime());
        // A pose left by another block at this position does not apply.
        if (pose == null || pose.block() != block) {
            original.call(block, state, level, pos, random);
            return;
        }
        LanternParticleFollow.arm(pose.matrix(), pos.getX(), pos.getY(), pos.getZ());
        try {
            original.call(block, state, level, pos, random);
        } finally {
            LanternParticleFollow.disarm();
        }
    }

    // While armed, each coordinate of an added particle is taken through the follow transform;
    // the three handlers share one evaluation of the original position.

    @ModifyVariable(method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private double swinginglanterns$followX(double x, @Local(ordinal = 1, argsOnly = true) double y,
                                            @Local(ordinal = 2, argsOnly = true) double z) {
        return LanternParticleFollow.isArmed() ? LanternParticleFollow.component(0, x, y, z) : x;
    }

    @ModifyVariable(method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private double swinginglanterns$followY(double y, @Local(ordinal = 0, argsOnly = true) double x,
                                            @Local(ordinal = 2, argsOnly = true) double z) {
        return LanternParticleFollow.isArmed() ? LanternParticleFollow.component(1, x, y, z) : y;
    }

    @ModifyVariable(method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            at = @At("HEAD"), ordinal = 2, argsOnly = true)
    private double swinginglanterns$followZ(double z, @Local(ordinal = 0, argsOnly = true) double x,
                                            @Local(ordinal = 1, argsOnly = true) double y) {
        return LanternParticleFollow.isArmed() ? LanternParticleFollow.component(2, x, y, z) : z;
    }
}
