/*
 * Draws a batch of solid-colour rectangles as one GUI element. The constructor stores the pose,
 * the packed rects array, its count, and the scissor and bounds areas exactly as given. When the
 * game builds vertices, FillRun expands the array into vertices, and each one is moved by the pose
 * and coloured with its argb value. It uses the plain GUI pipeline with no texture.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ixdevan.swinginglanterns.client.ui.core.FillRun;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.state.GuiElementRenderState;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix3x2f;

/** A run of solid-colour rectangles drawn in one untextured GUI pass. */
public final class FillRunRenderState implements GuiElementRenderState {
	private final Matrix3x2f pose;
	private final int[] rects;
	private final int count;
	private final ScreenRectangle scissor;
	private final ScreenRectangle bounds;

	FillRunRenderState(Matrix3x2f pose, int[] rects, int count, ScreenRectangle scissor, ScreenRectangle bounds) {
		this.pose = pose;
		this.rects = rects;
		this.count = count;
		this.scissor = scissor;
		this.bounds = bounds;
	}

	@Override
	public void buildVertices(VertexConsumer consumer) {
		// count limits how much of rects FillRun reads, so the array can be larger than the part
		// in use.
		FillRun.vertices(
				rects, count,
				(x, y, argb) -> consumer.addVertexWith2DPose(pose, x, y).setColor(argb));
	}

	@Override
	public RenderPipeline pipeline() {
		return RenderPipelines.GUI;
	}

	@Override
	public TextureSetup textureSetup() {
		return TextureSetup.noTexture();
	}

	@Override
	public ScreenRectangle scissorArea() {
		return scissor;
	}

	@Override
	public ScreenRectangle bounds() {
		return bounds;
	}
}
