/*
 * Holds the draw data that the preview renderer reads for one frame. set fills it from a frame,
 * two corners and a scissor area, and computes the bounds from the corners clipped by the scissor.
 * The fields are overwritten on each call, and clearFrame drops only the frame.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewFrame;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.state.pip.PictureInPictureRenderState;

/**
 * Per-frame draw data for {@link PreviewSpecialRenderer}.
 */
public final class PreviewSpecialState implements PictureInPictureRenderState {
	private PreviewFrame frame;
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private float scale;
	private ScreenRectangle scissorArea;
	private ScreenRectangle bounds;

	void set(PreviewFrame frame, int x1, int y1, int x2, int y2, ScreenRectangle scissor) {
		this.frame = frame;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		// The scale is copied when set is called, so later changes to the frame are not seen until
		// set runs again.
		this.scale = frame.scale();
		this.scissorArea = scissor;
		this.bounds = PictureInPictureRenderState.getBounds(x1, y1, x2, y2, scissor);
	}

	/** Drops the reference to the staged frame. */
	void clearFrame() {
		// The corners and scale stay as they were; the renderer draws nothing while frame is null.
		this.frame = null;
	}

	public PreviewFrame frame() {
		return frame;
	}

	/**
	 * x0 and y0 return the first corner passed to set, and x1 and y1 return the second; the
	 * renderer centres the preview on their midpoint.
	 */
	public int x0() {
		return x1;
	}

	public int x1() {
		return x2;
	}

	public int y0() {
		return y1;
	}

	public int y1() {
		return y2;
	}

	public float scale() {
		return scale;
	}

	@Override
	public ScreenRectangle scissorArea() {
		return scissorArea;
	}

	@Override
	public ScreenRectangle bounds() {
		return bounds;
	}
}
