/*
 * Shrinks lanterns to a near-invisible size while leaving their textures and lighting unchanged.
 * Supported hanging lanterns render microscopically in every view except a moving block render
 * state marked as full-size. The shrinking works in one of two ways: by scaling a PoseStack about
 * the block centre, or by wrapping a BlockStateModel and its BlockModelParts so that each quad's
 * vertices are pulled toward (0.5, 0.5, 0.5). Wrapping never nests, because each wrapper checks
 * for an existing one, and the scaled quads are built lazily and cached per face.
 */
package dev.ixdevan.swinginglanterns.client.util;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ClientLanternRenderHelper {
	/**
	 * Each vertex keeps this fraction of its distance from the block centre; for example, x = 1.0
	 * becomes 0.5 + 0.5 * 0.0001 = 0.50005.
	 */
	public static final float STATIC_LANTERN_MICRO_SCALE = 0.0001f;
	private static final float MODEL_CENTER = 0.5f;

	private ClientLanternRenderHelper() {
	}

	public static boolean shouldRenderStaticLanternMicroscopically(BlockState state) {
		return LanternChainHelper.isSupportedHangingLantern(state);
	}

	/**
	 * Returns {@code true} when a hung-lantern body must render microscopically
	 * in the given block view.
	 *
	 * <p>A full-size {@link MovingBlockRenderState} always renders normally;
	 * every other view follows {@link #shouldRenderStaticLanternMicroscopically(BlockState)}.
	 */
	public static boolean shouldRenderStaticLanternMicroscopically(BlockAndTintGetter view, BlockState state) {
		// The full-size marker only counts on a MovingBlockRenderState; any other view goes
		// straight to the state check.
		if (view instanceof MovingBlockRenderState && isFullSizeMovingBlockRenderState(view))
			return false;

		return shouldRenderStaticLanternMicroscopically(state);
	}

	/**
	 * Marker for {@link MovingBlockRenderState}s in which lanterns are rendered
	 * at full size instead of microscopically.
	 */
	public interface FullSizeMovingBlockRenderState {
	}

	public static boolean isFullSizeMovingBlockRenderState(Object view) {
		return view instanceof FullSizeMovingBlockRenderState;
	}

	/**
	 * Pushes a pose that the caller must pop. The translate, scale, translate order scales about
	 * the block centre, so the model collapses to the middle of the block rather than to its
	 * corner.
	 */
	public static void pushStaticLanternMicroScale(PoseStack matrices) {
		matrices.pushPose();
		matrices.translate(MODEL_CENTER, MODEL_CENTER, MODEL_CENTER);
		matrices.scale(STATIC_LANTERN_MICRO_SCALE, STATIC_LANTERN_MICRO_SCALE, STATIC_LANTERN_MICRO_SCALE);
		matrices.translate(-MODEL_CENTER, -MODEL_CENTER, -MODEL_CENTER);
	}

	public static BlockStateModel wrapMicroscopic(BlockStateModel model) {
		// Returning an existing wrapper unchanged stops a model from being shrunk twice.
		if (model instanceof MicroscopicBlockStateModel)
			return model;

		return new MicroscopicBlockStateModel(model);
	}

	/**
	 * Microscopic wrap of an opaque model object. Only {@link BlockStateModel}s
	 * are wrapped; any other object is returned unchanged.
	 */
	public static Object wrapMicroscopicIfSupported(Object model) {
		if (model instanceof BlockStateModel blockStateModel)
			return wrapMicroscopic(blockStateModel);

		return model;
	}

	public static boolean isMicroscopicIfSupported(Object model) {
		return model instanceof MicroscopicBlockStateModel || model instanceof MicroscopicBlockModelPart;
	}

	public static BlockStateModel unwrapMicroscopic(BlockStateModel model) {
		// Strips only one layer, which is enough because wrapMicroscopic never nests wrappers.
		if (model instanceof MicroscopicBlockStateModel microscopicModel)
			return microscopicModel.delegate;

		return model;
	}

	public static void wrapPartsMicroscopically(List<BlockModelPart> parts) {
		// Replaces entries in place, so the list must be mutable; parts that are already wrapped
		// are skipped.
		for (int i = 0; i < parts.size(); i++) {
			BlockModelPart part = parts.get(i);
			if (!(part instanceof MicroscopicBlockModelPart))
				parts.set(i, new MicroscopicBlockModelPart(part));
		}
	}

	private static Vector3f scalePosition(Vector3fc position) {
		// Takes the same centre-relative scaling as the pose path; for example, y = 0.0 becomes
		// 0.5 - 0.5 * 0.0001 = 0.49995.
		return new Vector3f(
			MODEL_CENTER + (position.x() - MODEL_CENTER) * STATIC_LANTERN_MICRO_SCALE,
			MODEL_CENTER + (position.y() - MODEL_CENTER) * STATIC_LANTERN_MICRO_SCALE,
			MODEL_CENTER + (position.z() - MODEL_CENTER) * STATIC_LANTERN_MICRO_SCALE
		);
	}

	private static BakedQuad scaleQuad(BakedQuad quad) {
		// Only the four positions change; UVs, tint, face direction, sprite, shade and light
		// emission are copied, so texturing and lighting stay the same.
		return new BakedQuad(
			scalePosition(quad.position0()),
			scalePosition(quad.position1()),
			scalePosition(quad.position2()),
			scalePosition(quad.position3()),
			quad.packedUV0(),
			quad.packedUV1(),
			quad.packedUV2(),
			quad.packedUV3(),
			quad.tintIndex(),
			quad.direction(),
			quad.sprite(),
			quad.shade(),
			quad.lightEmission()
		);
	}

	private static List<BakedQuad> scaleQuads(List<BakedQuad> quads) {
		// An empty list is returned as it is; a non-empty one comes back as an immutable copy of
		// the scaled quads.
		if (quads.isEmpty())
			return quads;

		List<BakedQuad> scaled = new ArrayList<>(quads.size());
		for (BakedQuad quad : quads)
			scaled.add(scaleQuad(quad));

		return List.copyOf(scaled);
	}

	private static final class MicroscopicBlockStateModel implements BlockStateModel {
		private final BlockStateModel delegate;

		private MicroscopicBlockStateModel(BlockStateModel delegate) {
			this.delegate = delegate;
		}

		@Override
		public void collectParts(RandomSource random, List<BlockModelPart> parts) {
			// Remembers where the delegate's additions begin, so that parts already in the
			// caller's list are left unwrapped.
			int startIndex = parts.size();
			delegate.collectParts(random, parts);
			wrapAddedParts(parts, startIndex);
		}

		public void collectParts(
			BlockAndTintGetter view,
			BlockPos pos,
			BlockState state,
			RandomSource random,
			List<BlockModelPart> parts
		) {
			int startIndex = parts.size();

			// Falls back to the plain collectParts when the compat hook reports that it did not
			// collect the parts.
			if (!NeoForgeBlockStateModelCompat.collectParts(delegate, view, pos, state, random, parts))
				delegate.collectParts(random, parts);

			wrapAddedParts(parts, startIndex);
		}

		private static void wrapAddedParts(List<BlockModelPart> parts, int startIndex) {
			for (int i = startIndex; i < parts.size(); i++) {
				BlockModelPart part = parts.get(i);
				if (!(part instanceof MicroscopicBlockModelPart))
					parts.set(i, new MicroscopicBlockModelPart(part));
			}
		}

		@Override
		public TextureAtlasSprite particleIcon() {
			return delegate.particleIcon();
		}
	}

	private static final class MicroscopicBlockModelPart implements BlockModelPart {
		private final BlockModelPart delegate;
		/**
		 * Scaled lists are computed once per face and reused for the wrapper's lifetime, so later
		 * changes in the delegate's quads are not seen.
		 */
		private final Map<Direction, List<BakedQuad>> directionalCache = new EnumMap<>(Direction.class);
		private List<BakedQuad> uncullCache;

		private MicroscopicBlockModelPart(BlockModelPart delegate) {
			this.delegate = delegate;
		}

		@Override
		public List<BakedQuad> getQuads(Direction face) {
			// A null face selects the unculled quads, which have their own field because an
			// EnumMap rejects null keys.
			if (face == null) {
				if (uncullCache == null)
					uncullCache = scaleQuads(delegate.getQuads(null));

				return uncullCache;
			}

			return directionalCache.computeIfAbsent(face, dir -> scaleQuads(delegate.getQuads(dir)));
		}

		@Override
		public boolean useAmbientOcclusion() {
			return delegate.useAmbientOcclusion();
		}

		@Override
		public TextureAtlasSprite particleIcon() {
			return delegate.particleIcon();
		}
	}
}
