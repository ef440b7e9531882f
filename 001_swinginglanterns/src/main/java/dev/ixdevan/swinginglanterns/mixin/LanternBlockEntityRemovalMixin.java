/*
 * An empty mixin on block states that adds no fields, methods or injections.
 */
package dev.ixdevan.swinginglanterns.mixin;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class LanternBlockEntityRemovalMixin {
}
