package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.client.ui.platform.MojangPreviewBlockEntities;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewFrame;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * One frame's picture request: the shared {@link PreviewFrame} drawn in a card window.
 *
 * @param frame        the card's frame
 * @param blockEntities the bell/sign/text backend, or null when block-entity parts cannot be drawn
 */
public record LanternPreviewPictureInPictureState(PreviewFrame frame, MojangPreviewBlockEntities blockEntities,
        int x0, int y0, int x1, int y1, float scale, ScreenRectangle scissorArea,
        ScreenRectangle bounds) implements PictureInPictureRenderState {

    /**
     * Builds the state with the frame's scale and bounds computed from the window and the scissor
     * area.
     */
    public static LanternPreviewPictureInPictureState of(PreviewFrame frame, MojangPreviewBlockEntities blockEntities,
            int x0, int y0, int x1, int y1, ScreenRectangle scissor) {
        // The frame's scale is copied in now, so later changes to the frame do not alter this
        // state's scale.
        return new LanternPreviewPictureInPictureState(frame, blockEntities, x0, y0, x1, y1, frame.scale(), scissor,
                PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissor));
    }
}
