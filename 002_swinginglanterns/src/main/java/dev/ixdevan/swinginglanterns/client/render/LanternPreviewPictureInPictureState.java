/*
 * Immutable snapshot of what the lantern preview renderer needs for one frame: block state,
 * rotation, translation, light, the screen rectangle from (x0, y0) to (x1, y1), scale and scissor
 * area. The shorter constructor and create derive the bounds component instead of taking it.
 */
package dev.ixdevan.swinginglanterns.client.render;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record LanternPreviewPictureInPictureState(
        BlockState blockState,
        Quaternionf rotation,
        Vector3f translation,
        int light,
        int x0,
        int y0,
        int x1,
        int y1,
        float scale,
        ScreenRectangle scissorArea,
        ScreenRectangle bounds
) implements PictureInPictureRenderState {
    public LanternPreviewPictureInPictureState(
            BlockState blockState,
            Quaternionf rotation,
            Vector3f translation,
            int light,
            int x0,
            int y0,
            int x1,
            int y1,
            float scale,
            ScreenRectangle scissorArea
    ) {
        // Bounds are computed from the corner coordinates and scissor area by
        // PictureInPictureRenderState.getBounds.
        this(
                blockState,
                rotation,
                translation,
                light,
                x0,
                y0,
                x1,
                y1,
                scale,
                scissorArea,
                PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea)
        );
    }

    public static LanternPreviewPictureInPictureState create(
            BlockState blockState,
            Quaternionf rotation,
            Vector3f translation,
            int light,
            int x0,
            int y0,
            int x1,
            int y1,
            float scale,
            ScreenRectangle scissorArea
    ) {
        // The rotation and translation are copied, so a caller can keep mutating its own
        // Quaternionf and Vector3f without changing a state already handed to the renderer.
        return new LanternPreviewPictureInPictureState(
                blockState,
                new Quaternionf(rotation),
                new Vector3f(translation),
                light,
                x0,
                y0,
                x1,
                y1,
                scale,
                scissorArea
        );
    }
}
