/*
 * Shrinks the vanilla static lantern model to a sliver around the block centre, so that only the
 * separately drawn swinging lantern is seen. It does this in one of two ways: a PoseStack scale
 * for immediate draws, or model wrappers that rewrite baked quad positions for meshed terrain. The
 * model wrapper wraps each part it emits, and each part wrapper lazily builds and keeps scaled
 * copies of its delegate's quads. Moving block render states tagged with the full-size marker
 * interface opt out, and LanternChainHelper decides which block states qualify at all.
 */
package dev.ixdevan.swinginglanterns.client.util;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ClientLanternRenderHelper {

	/**
	 * Factor applied to the static vanilla lantern so that path-tracing shaders keep it as a light
	 * anchor while it stays out of sight.
	 */
	public static final float STATIC_LANTERN_MICRO_SCALE = 0.0001f;
	/**
	 * Block-local pivot: scaling around (0.5, 0.5, 0.5) keeps the shrunken lantern at the centre
	 * of its block space instead of collapsing it toward the corner at the origin.
	 */
	private static final float MODEL_CENTER = 0.5f;

	private ClientLanternRenderHelper() {}

	public static boolean shouldRenderStaticLanternMicroscopically(BlockState state) {
		return LanternChainHelper.isSupportedHangingLantern(state);
	}

	/**
	 * A moving block render state is checked first, so one marked full-size returns false even
	 * when its block state is a supported hanging lantern; any other object falls through to the
	 * block-state test.
	 */
	public static boolean shouldRenderStaticLanternMicroscopically(Object state, BlockState blockState) {
		if (state instanceof MovingBlockRenderState) {
			if (isFullSizeMovingBlockRenderState(state)) {
				return false;
			}
		}

		return shouldRenderStaticLanternMicroscopically(blockState);
	}

	public static boolean isFullSizeMovingBlockRenderState(Object state) {
		return state instanceof FullSizeMovingBlockRenderState;
	}

	public static boolean shouldRenderStaticLanternMicroscopically(BlockAndTintGetter world, BlockPos pos, BlockState state) {
		// The world is handed to the Object overload as the render state, so a world that is a
		// full-size moving block render state disables shrinking; a null world or position returns
		// false before any lantern check.
		return world != null && pos != null && shouldRenderStaticLanternMicroscopically(world, state);
	}

	/**
	 * Translate, scale, then translate back, so the scale pivots on the block centre; the pose
	 * pushed here stays on the stack, and the caller has to pop it after drawing.
	 */
	public static void pushStaticLanternMicroScale(PoseStack matrices) {
		matrices.pushPose();
		matrices.translate(MODEL_CENTER, MODEL_CENTER, MODEL_CENTER);
		matrices.scale(STATIC_LANTERN_MICRO_SCALE, STATIC_LANTERN_MICRO_SCALE, STATIC_LANTERN_MICRO_SCALE);
		matrices.translate(-MODEL_CENTER, -MODEL_CENTER, -MODEL_CENTER);
	}

	/**
	 * An already wrapped model is returned unchanged, so wrapping twice never applies the scale
	 * twice; null passes through.
	 */
	public static BlockStateModel wrapMicroscopic(BlockStateModel delegate) {
		if (delegate == null || delegate instanceof MicroscopicBlockStateModel) {
			return delegate;
		}
		return new MicroscopicBlockStateModel(delegate);
	}

	/**
	 * Peels off every nesting level, so it yields the innermost delegate even if wrappers were
	 * stacked.
	 */
	public static BlockStateModel unwrapMicroscopic(BlockStateModel model) {
		BlockStateModel cursor = model;
		while (cursor instanceof MicroscopicBlockStateModel microscopic) {
			cursor = microscopic.delegate;
		}
		return cursor;
	}

	/**
	 * Replaces entries in place, so the list must be mutable; parts that are already wrapped are
	 * kept, so repeated calls never shrink a part twice.
	 */
	public static void wrapPartsMicroscopically(java.util.List<BlockStateModelPart> parts) {
		for (int i = 0; i < parts.size(); i++) {
			BlockStateModelPart part = parts.get(i);
			if (!(part instanceof MicroscopicBlockStateModelPart)) {
				parts.set(i, new MicroscopicBlockStateModelPart(part));
			}
		}
	}

	/**
	 * Maps a coordinate toward the centre: 0 becomes 0.5 - 0.5 * 0.0001 = 0.49995 and 1 becomes
	 * 0.50005, so a full cube ends up 0.0001 blocks wide.
	 */
	private static float scaleCoordinate(float value) {
		return MODEL_CENTER + (value - MODEL_CENTER) * STATIC_LANTERN_MICRO_SCALE;
	}

	public static float scaleStaticLanternCoordinate(float value) {
		return scaleCoordinate(value);
	}

	private static Vector3fc scalePosition(Vector3fc position) {
		return new Vector3f(
				scaleCoordinate(position.x()),
				scaleCoordinate(position.y()),
				scaleCoordinate(position.z()));
	}

	/**
	 * Only the four vertex positions change; UVs, face direction and material info are copied, so
	 * texturing and the culling side stay as the delegate had them.
	 */
	private static BakedQuad scaleQuad(BakedQuad quad) {
		return new BakedQuad(
				scalePosition(quad.position0()),
				scalePosition(quad.position1()),
				scalePosition(quad.position2()),
				scalePosition(quad.position3()),
				quad.packedUV0(),
				quad.packedUV1(),
				quad.packedUV2(),
				quad.packedUV3(),
				quad.direction(),
				quad.materialInfo());
	}

	public static BakedQuad scaleQuadMicroscopically(BakedQuad quad) {
		if (quad == null) {
			return null;
		}
		return scaleQuad(quad);
	}

	/**
	 * Marker for moving block render states whose lanterns are rendered at full size rather than
	 * shrunk.
	 */
	public interface FullSizeMovingBlockRenderState {
	}

	/**
	 * Wraps a whole model so that every part it emits is shrunk, while particle material and flags
	 * come straight from the delegate.
	 */
	private static final class MicroscopicBlockStateModel implements BlockStateModel {
		private final BlockStateModel delegate;

		private MicroscopicBlockStateModel(BlockStateModel delegate) {
			this.delegate = delegate;
		}

		@Override
		public void collectParts(RandomSource random, java.util.List<BlockStateModelPart> output) {
			// The output list may already hold parts from other models, so only entries from this
			// index onward, the ones the delegate appended, get wrapped.
			int start = output.size();
			delegate.collectParts(random, output);
			wrapAddedParts(output, start);
		}

		/**
		 * Context-aware entry point; when the NeoForge extension method is unavailable or the
		 * delegate does not implement it, the plain random-only collection runs instead.
		 */
		public void collectParts(BlockAndTintGetter view, BlockPos pos, BlockState state, RandomSource random, java.util.List<BlockStateModelPart> output) {
			int start = output.size();
			if (!NeoForgeBlockStateModelCompat.collectParts(delegate, view, pos, state, random, output))
				delegate.collectParts(random, output);
			wrapAddedParts(output, start);
		}

		private static void wrapAddedParts(java.util.List<BlockStateModelPart> output, int start) {
			for (int i = start; i < output.size(); i++) {
				BlockStateModelPart part = output.get(i);
				if (!(part instanceof MicroscopicBlockStateModelPart)) {
					output.set(i, new MicroscopicBlockStateModelPart(part));
				}
			}
		}

		@Override
		public Material.Baked particleMaterial() {
			return delegate.particleMaterial();
		}

		@Override
		public int materialFlags() {
			return delegate.materialFlags();
		}

	}

	private static final class MicroscopicBlockStateModelPart implements BlockStateModelPart {
		private final BlockStateModelPart delegate;
		/**
		 * Scaled quads are built once per face and kept for the part's lifetime, so later changes
		 * to the delegate's lists are not seen.
		 */
		private final Map<Direction, java.util.List<BakedQuad>> directionalCache = new EnumMap<>(Direction.class);
		/**
		 * Unculled quads (null direction) need their own field because an EnumMap does not accept
		 * a null key.
		 */
		private java.util.List<BakedQuad> unculledCache;

		private MicroscopicBlockStateModelPart(BlockStateModelPart delegate) {
			this.delegate = delegate;
		}

		@Override
		public java.util.List<BakedQuad> getQuads(Direction direction) {
			if (direction == null) {
				if (unculledCache == null) {
					unculledCache = scaleQuads(delegate.getQuads((Direction) null));
				}
				return unculledCache;
			}
			return directionalCache.computeIfAbsent(direction, dir -> scaleQuads(delegate.getQuads(dir)));
		}

		@Override
		public boolean useAmbientOcclusion() {
			return delegate.useAmbientOcclusion();
		}

		@Override
		public Material.Baked particleMaterial() {
			return delegate.particleMaterial();
		}

		@Override
		public int materialFlags() {
			return delegate.materialFlags();
		}

		private static java.util.List<BakedQuad> scaleQuads(java.util.List<BakedQuad> quads) {
			// An empty list is returned as is, without allocating a copy.
			if (quads.isEmpty()) {
				return quads;
			}
			java.util.List<BakedQuad> scaled = new java.util.ArrayList<>(quads.size());
			for (BakedQuad quad : quads) {
				scaled.add(scaleQuad(quad));
			}
			return scaled;
		}
	}

}
