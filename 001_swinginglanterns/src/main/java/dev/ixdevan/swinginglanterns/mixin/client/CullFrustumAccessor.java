/*
 * Exposes the frustum's private JOML FrustumIntersection, so other code can run its own tests
 * against the same frustum planes.
 */
package dev.ixdevan.swinginglanterns.mixin.client;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.FrustumIntersection;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Frustum.class)
public interface CullFrustumAccessor {
    @Accessor("intersection")
    FrustumIntersection swinginglanterns$getIntersection();
}
