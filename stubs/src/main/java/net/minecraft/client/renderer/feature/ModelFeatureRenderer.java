// Stand-in for the game class net.minecraft.client.renderer.feature.ModelFeatureRenderer.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

/** Draws submitted models. Only its crumbling-overlay record is used by callers. */
public class ModelFeatureRenderer {
    /** The mining progress (0..9) shown on a block entity, with the camera pose it is drawn in. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
