/*
 * Client-side store and renderer for a lantern debug HUD that can be switched on and off. Swing
 * code calls pushSample with a full snapshot of one lantern's computed state. The snapshot is kept
 * in two static slots: one that favours looked-at lanterns, and one that always holds the newest
 * push. render draws whichever slot is filled as two text columns. shouldRenderRaycasts and
 * getRaycastTarget let ray-drawing code pick the same lantern by position and dimension string.
 * The query methods return false or null while the overlay is off, but pushSample and clearSamples
 * keep working regardless.
 */
package dev.ixdevan.swinginglanterns.client.debug;

import dev.ixdevan.swinginglanterns.config.LanternConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class LanternDebugTracker {
	/**
	 * Resolved once when the class loads and reused by toggle and render.
	 */
	private static final Minecraft CLIENT = Minecraft.getInstance();
	private static boolean overlayEnabled = false;
	/**
	 * Preferred sample for display and ray targeting. Once set, only a targeted push replaces it,
	 * so a looked-at lantern stays shown after the player looks away until clearSamples removes
	 * it.
	 */
	private static @Nullable DebugSample latestSample = null;
	/**
	 * Newest sample of any kind, overwritten on every push. render falls back to it when
	 * latestSample is null, and getRaycastTarget also falls back to it when latestSample is in
	 * another dimension.
	 */
	private static DebugSample lastAnySample = null;

	private LanternDebugTracker() {
	}

	/**
	 * True when the lantern at pos in this world matches either stored sample, so rays can be
	 * drawn both for the preferred lantern and for the newest one pushed.
	 */
	public static boolean shouldRenderRaycasts(Level world, BlockPos pos) {
		if (!overlayEnabled) {
			return false;
		}
		// Dimensions are compared by their identifier string, the same form stored in DebugSample,
		// so a lantern at the same coordinates in another dimension never matches.
		String dimension = world.dimension().identifier().toString();
		if (latestSample != null && latestSample.pos().equals(pos) && latestSample.dimension().equals(dimension)) {
			return true;
		}
		if (lastAnySample != null && lastAnySample.pos().equals(pos) && lastAnySample.dimension().equals(dimension)) {
			return true;
		}
		return false;
	}

	public static boolean isOverlayEnabled() {
		return overlayEnabled;
	}

	/**
	 * Gives the position to draw rays for in this world. It is the preferred sample if that sample
	 * is in this dimension, else the newest sample if that one is, else null.
	 */
	public static @Nullable BlockPos getRaycastTarget(Level world) {
		if (!overlayEnabled) {
			return null;
		}
		String dimension = world.dimension().identifier().toString();
		if (latestSample != null && latestSample.dimension().equals(dimension)) {
			return latestSample.pos();
		}
		if (lastAnySample != null && lastAnySample.dimension().equals(dimension)) {
			return lastAnySample.pos();
		}
		return null;
	}

	/**
	 * Drops any stored sample for this exact position and dimension. It runs even while the
	 * overlay is off. The two slots are checked independently, so clearing one can leave render
	 * showing the other.
	 */
	public static void clearSamples(Level world, BlockPos pos) {
		String dimension = world.dimension().identifier().toString();
		if (latestSample != null && latestSample.pos().equals(pos) && latestSample.dimension().equals(dimension)) {
			latestSample = null;
		}
		if (lastAnySample != null && lastAnySample.pos().equals(pos) && lastAnySample.dimension().equals(dimension)) {
			lastAnySample = null;
		}
	}

	/**
	 * Flips the overlay and, when a player exists, posts a system chat message with the new state.
	 * Samples are left untouched, so turning the overlay back on shows the last data straight
	 * away.
	 */
	public static void toggle() {
		overlayEnabled = !overlayEnabled;
		if (CLIENT.player != null) {
			String text = overlayEnabled ? "Lantern debug overlay attivo" : "Lantern debug overlay disattivato";
			CLIENT.player.sendSystemMessage(Component.literal(text));
		}
	}

	/**
	 * Records one lantern's state. The world's game time is stamped into the sample as worldTick,
	 * and every other value is stored as given without checks. Example: pushing A (not targeted),
	 * then B (targeted), then C (not targeted) leaves latestSample at B and lastAnySample at C;
	 * without B, latestSample stays at A.
	 */
	public static void pushSample(
		Level world,
		BlockPos pos,
		double ticks,
		float tiltX,
		float tiltZ,
		float yaw,
		float spin,
		float windExposure,
		float targetWindExposure,
		float openness,
		float weatherBoost,
		float windDirX,
		float windDirZ,
		float leanFactor,
		float directionalLean,
		float baseSpeed,
		float speedMultiplier,
		float targetSpeedMultiplier,
		float effectiveSpeed,
		int originClearCount,
		int floorClearCount,
		boolean hasFloor,
		boolean usedFloorRays,
		float raycastLength,
		double downRayLength,
		double floorHitY,
		boolean hasSkyLight,
		boolean skylightBlocked,
		boolean thunderActive,
		boolean rainActive,
		boolean snowActive,
		LanternConfig.WeatherEffectMode weatherMode,
		boolean moveIndoors,
		boolean outdoors,
		boolean applyIndoorSettings,
		float indoorIntensity,
		float indoorSpeed,
		boolean weatherBoostIndoors,
		int skylightLevel,
		boolean skylightCheckEnabled,
		boolean skylightIndoors,
		boolean targeted,
		boolean hasCrumblingOverlay,
		int crumbleStage,
		boolean breakingState,
		boolean crumbleFromOverlay
	) {
		String dimension = world.dimension().identifier().toString();
		long currentTick = world.getGameTime();
		DebugSample sample = new DebugSample(
			dimension,
			pos,
			ticks,
			currentTick,
			tiltX,
			tiltZ,
			yaw,
			spin,
			windExposure,
			targetWindExposure,
			openness,
			weatherBoost,
			windDirX,
			windDirZ,
			leanFactor,
			directionalLean,
			baseSpeed,
			speedMultiplier,
			targetSpeedMultiplier,
			effectiveSpeed,
			originClearCount,
			floorClearCount,
			hasFloor,
			usedFloorRays,
			raycastLength,
			downRayLength,
			floorHitY,
			hasSkyLight,
			skylightBlocked,
			thunderActive,
			rainActive,
			snowActive,
			weatherMode,
			moveIndoors,
			outdoors,
			applyIndoorSettings,
			indoorIntensity,
			indoorSpeed,
			weatherBoostIndoors,
			skylightLevel,
			skylightCheckEnabled,
			skylightIndoors,
			targeted,
			hasCrumblingOverlay,
			crumbleStage,
			breakingState,
			crumbleFromOverlay
		);

		// A non-targeted push only fills an empty preferred slot, so it never displaces an
		// existing preferred sample.
		if (targeted || latestSample == null) {
			latestSample = sample;
		}
		lastAnySample = sample;
	}

	/**
	 * Draws the HUD, doing nothing while the overlay is off or before options and font are
	 * available. Lines are first collected into two lists so each column can be sized by its
	 * widest line before drawing.
	 */
	public static void render(GuiGraphicsExtractor context) {
		if (!overlayEnabled || CLIENT.options == null) {
			return;
		}

		Font renderer = CLIENT.font;
		if (renderer == null) {
			return;
		}

		// Same preference order as ray targeting but without a dimension check, so the lantern
		// shown may be in a different dimension from the player.
		DebugSample sample = latestSample != null ? latestSample : lastAnySample;

		List<Component> leftLines = new ArrayList<>();
		List<Component> rightLines = new ArrayList<>();
		// With no sample, only the left column gets a hint line, and the empty right list makes
		// the second column be skipped below.
		if (sample == null) {
			leftLines.add(Component.literal("Lantern Debug: no data (get closer / look at a lantern)"));
		} else {
			BlockPos pos = sample.pos();
			// Locale.ROOT keeps the decimal separator as a dot whatever the user's locale is.
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Lantern Debug (target: %s)", sample.targeted() ? "looking" : "last seen")));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Dimension: %s", sample.dimension())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Position: %d %d %d", pos.getX(), pos.getY(), pos.getZ())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Swing phase: %.2f", sample.ticks())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Tilt angle X axis: %.3f", sample.tiltX())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Tilt angle Z axis: %.3f", sample.tiltZ())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Yaw angle: %.3f", sample.yaw())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Spin angle: %.3f", sample.spin())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Wind direction X axis: %.2f", sample.windDirX())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Wind direction Z axis: %.2f", sample.windDirZ())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Base swing speed: %.2f", sample.baseSpeed())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Speed multiplier: %.2f", sample.speedMultiplier())));
			leftLines.add(Component.literal(String.format(Locale.ROOT, "Effective swing speed: %.2f", sample.effectiveSpeed())));

			String exposureMode = sample.outdoors() ? "outdoor" : "indoor";
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Exposure current: %.3f", sample.windExposure())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Exposure target: %.3f", sample.targetWindExposure())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Raw openness: %.2f", sample.openness())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Exposure mode: %s", exposureMode)));

			// Recomputed here from the stored flags instead of read from a field. The boost counts
			// as active when the mode is not OFF, some precipitation is present, and the lantern
			// is outdoors or indoor settings allow the boost indoors. Example: rain with the mode
			// not OFF, indoors, applyIndoorSettings true and weatherBoostIndoors false gives
			// false.
			boolean precipitation = sample.rainActive() || sample.thunderActive() || sample.snowActive();
			boolean weatherBoostActive = sample.weatherMode() != LanternConfig.WeatherEffectMode.OFF
				&& precipitation
				&& (sample.outdoors() || (sample.applyIndoorSettings() && sample.weatherBoostIndoors()));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Weather effect mode: %s", sample.weatherMode())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Weather boost active: %s", weatherBoostActive)));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Weather boost multiplier: %.2f", sample.weatherBoost())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Raycast length: %.2f", sample.raycastLength())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Down ray length: %.2f", sample.downRayLength())));
			// The denominator is fixed at 4, while the counts are printed exactly as pushed.
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Origin rays clear: %d/4", sample.originClearCount())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Floor rays clear: %d/4", sample.floorClearCount())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Floor hit Y: %.2f", sample.floorHitY())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Floor found: %s", sample.hasFloor())));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Floor rays used: %s", sample.usedFloorRays())));

			String skylightText;
			// A negative skylight level is shown as unavailable instead of as a number.
			if (sample.skylightLevel() < 0) {
				skylightText = "Skylight level: not available";
			} else {
				skylightText = String.format(Locale.ROOT, "Skylight level: %d", sample.skylightLevel());
			}
			rightLines.add(Component.literal(skylightText));
			rightLines.add(Component.literal(String.format(Locale.ROOT, "Skylight blocked: %s", sample.skylightBlocked())));
		}

		int leftX = 6;
		int topY = 6;
		// Adds two pixels of spacing between lines; drawColumn uses the same step to size its
		// background height.
		int lineHeight = renderer.lineHeight + 2;

		int leftWidth = getMaxWidth(renderer, leftLines);
		drawColumn(context, renderer, leftLines, leftX, topY, leftWidth, lineHeight);

		if (!rightLines.isEmpty()) {
			int rightWidth = getMaxWidth(renderer, rightLines);
			int screenWidth = CLIENT.getWindow().getGuiScaledWidth();
			// The right column is right-aligned with a 6-pixel margin but never starts closer than
			// 8 pixels after the left column. Example: screen 320, right width 150 and left width
			// 200 give rightX 164, which is below minRightX 214, so it is moved to 214 and runs
			// past the right edge.
			int rightX = screenWidth - rightWidth - 6;
			int minRightX = leftX + leftWidth + 8;
			if (rightX < minRightX) {
				rightX = minRightX;
			}
			drawColumn(context, renderer, rightLines, rightX, topY, rightWidth, lineHeight);
		}
	}

	/**
	 * Widest rendered width among the lines in GUI pixels, or 0 for an empty list.
	 */
	private static int getMaxWidth(Font renderer, List<Component> lines) {
		int maxWidth = 0;
		for (Component line : lines) {
			maxWidth = Math.max(maxWidth, renderer.width(line));
		}
		return maxWidth;
	}

	/**
	 * Fills a translucent box reaching 2 pixels beyond the text on every side, then draws each
	 * line on top of it. The fill must come first or it would cover the text.
	 */
	private static void drawColumn(GuiGraphicsExtractor context, Font renderer, List<Component> lines, int x, int y, int width, int lineHeight) {
		if (lines.isEmpty()) {
			return;
		}
		int padding = 2;
		context.fill(x - padding, y - padding, x + width + padding, y + lines.size() * lineHeight + padding, 0x90000000);
		for (int i = 0; i < lines.size(); i++) {
			context.text(renderer, lines.get(i), x, y + i * lineHeight, 0xFFE0E0E0, true);
		}
	}

	/**
	 * Snapshot of one push, holding pushSample's values in the same order with worldTick inserted
	 * after ticks; accessors and equality come from the record.
	 */
	private record DebugSample(
		String dimension,
		BlockPos pos,
		double ticks,
		long worldTick,
		float tiltX,
		float tiltZ,
		float yaw,
		float spin,
		float windExposure,
		float targetWindExposure,
		float openness,
		float weatherBoost,
		float windDirX,
		float windDirZ,
		float leanFactor,
		float directionalLean,
		float baseSpeed,
		float speedMultiplier,
		float targetSpeedMultiplier,
		float effectiveSpeed,
		int originClearCount,
		int floorClearCount,
		boolean hasFloor,
		boolean usedFloorRays,
		float raycastLength,
		double downRayLength,
		double floorHitY,
		boolean hasSkyLight,
		boolean skylightBlocked,
		boolean thunderActive,
		boolean rainActive,
		boolean snowActive,
		LanternConfig.WeatherEffectMode weatherMode,
		boolean moveIndoors,
		boolean outdoors,
		boolean applyIndoorSettings,
		float indoorIntensity,
		float indoorSpeed,
		boolean weatherBoostIndoors,
		int skylightLevel,
		boolean skylightCheckEnabled,
		boolean skylightIndoors,
		boolean targeted,
		boolean hasCrumblingOverlay,
		int crumbleStage,
		boolean breakingState,
		boolean crumbleFromOverlay
	) {
	}
}
