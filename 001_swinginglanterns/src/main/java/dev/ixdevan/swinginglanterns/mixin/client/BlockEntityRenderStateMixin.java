/*
 * Adds two per-instance fields to every block entity render state, so it can carry an addon
 * renderer and its AddonSwingPose through the AddonPoseCarrier interface.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import dev.ixdevan.swinginglanterns.client.util.AddonPoseCarrier;
import dev.ixdevan.swinginglanterns.client.util.AddonSwingPose;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(BlockEntityRenderState.class)
public abstract class BlockEntityRenderStateMixin implements AddonPoseCarrier {

    @Unique
    private Object swinginglanterns$addonRenderer;

    @Unique
    private AddonSwingPose swinginglanterns$addonPose;

    @Override
    public Object swinginglanterns$addonRenderer() {
        return this.swinginglanterns$addonRenderer;
    }

    @Override
    public AddonSwingPose swinginglanterns$addonPose() {
        return this.swinginglanterns$addonPose;
    }

    /**
     * Both fields are always set together, and passing nulls clears them. Until this is called,
     * both getters return null.
     */
    @Override
    public void swinginglanterns$setAddon(Object renderer, AddonSwingPose pose) {
        this.swinginglanterns$addonRenderer = renderer;
        this.swinginglanterns$addonPose = pose;
    }
}
