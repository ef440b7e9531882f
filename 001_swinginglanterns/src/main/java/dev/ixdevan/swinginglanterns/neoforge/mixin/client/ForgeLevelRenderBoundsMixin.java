package dev.ixdevan.swinginglanterns.neoforge.mixin.client;

import dev.ixdevan.swinginglanterns.client.render.AssemblyRenderBounds;

import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets AssemblyRenderBounds adjust the render bounds of block entities
 * tested by the level extractor.
 */
@Mixin(LevelExtractor.class)
public abstract class ForgeLevelRenderBoundsMixin {
    /**
     * Returns the render box the block-entity extractor should test.
     *
     * @param entity the block entity whose render box would otherwise be tested
     * @return the box chosen by AssemblyRenderBounds for the entity's render box
     */
    @Redirect(method = "extractVisibleBlockEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/entity/BlockEntity;getRenderBoundingBox()Lnet/minecraft/world/phys/AABB;"))
    private AABB swinginglanterns$assemblyBox(BlockEntity entity) {
        // The entity's own render box is always computed first and passed as the starting box, so
        // AssemblyRenderBounds decides from the unmodified bounds.
        return AssemblyRenderBounds.forBlockEntity(entity, entity.getRenderBoundingBox());
    }
}
