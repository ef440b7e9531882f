/*
 * Keeps, on the client, recent lantern readouts pushed by lantern code, and draws them as two text
 * columns over the HUD while a toggle is on. toggle flips the shared static flag and arms a
 * physics capture. pushSample records snapshots only while the flag is on, into two slots:
 * latestSample, the displayed one, and lastAnySample, the most recent of any kind. render,
 * shouldRenderRaycasts and getRaycastTarget read those slots, preferring latestSample and falling
 * back to lastAnySample, and match lanterns by dimension string plus position. The physics lines
 * are read from LanternPhysicsDebug's static fields at draw time rather than from the stored
 * snapshot.
 */
package dev.ixdevan.swinginglanterns.client.debug;

import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.physics.LanternPhysicsDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side debug overlay showing swing, exposure and physics readouts for a lantern.
 */
public final class LanternDebugTracker {
    /**
     * Cached client instance, used for the player (action-bar message), the font and options
     * checks, and the scaled window width when placing the right column.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Gate read by pushSample, render, shouldRenderRaycasts and getRaycastTarget. clearSamples
     * ignores it. It starts false, so nothing is recorded until the first toggle.
     */
    private static boolean overlayEnabled = false;
    /**
     * Displayed sample. pushSample replaces it only with a targeted sample or when it is null, so
     * an untargeted sample stored here stays until a targeted push or clearSamples removes it.
     */
    private static @Nullable DebugSample latestSample = null;
    /**
     * Overwritten by every pushSample call, so it always holds the newest snapshot; used as the
     * fallback whenever latestSample is null or in another dimension.
     */
    private static DebugSample lastAnySample = null;

    /**
     * All state and methods are static, so the class is never instantiated.
     */
    private LanternDebugTracker() {
    }

    /**
     * Returns whether raycasts should be drawn for this lantern, i.e. whether it is one of the sampled lanterns.
     */
    public static boolean shouldRenderRaycasts(Level world, BlockPos pos) {
        // With the overlay off no lantern draws rays, even though stored samples survive a toggle
        // off and will match again after the overlay is re-enabled.
        if (!overlayEnabled) return false;
        // The dimension is compared as the string form of its resource location, the same form
        // pushSample stores. Equal coordinates in two dimensions therefore never match.
        String dimension = world.dimension().location().toString();
        if (latestSample != null
            && latestSample.pos().equals(pos)
            && latestSample.dimension().equals(dimension)) {
            return true;
        }

        // Both slots are checked, so up to two lanterns can draw rays at once: the displayed one
        // and the most recently pushed one.
        if (lastAnySample != null
            && lastAnySample.pos().equals(pos)
            && lastAnySample.dimension().equals(dimension)) {
            return true;
        }
        return false;
    }

    public static boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    /**
     * Returns the position of the sampled lantern in this dimension, or {@code null} if the overlay is off or
     * there is no sample.
     */
    public static @Nullable BlockPos getRaycastTarget(Level world) {
        if (!overlayEnabled) return null;
        String dimension = world.dimension().location().toString();

        // latestSample wins even when lastAnySample is newer. For example, after targeted B and
        // then untargeted C in the same dimension, B's position is returned.
        if (latestSample != null && latestSample.dimension().equals(dimension)) {
            return latestSample.pos();
        }

        if (lastAnySample != null && lastAnySample.dimension().equals(dimension)) {
            return lastAnySample.pos();
        }

        return null;
    }

    /**
     * Clears any cached sample data for the provided lantern.
     */
    public static void clearSamples(Level world, BlockPos pos) {
        // Not gated by overlayEnabled, so a lantern's samples are dropped even while the overlay
        // is off.
        String dimension = world.dimension().location().toString();

        // Each slot is checked on its own. If both refer to this lantern, both are cleared and
        // render falls back to the "no data" line.
        if (latestSample != null
            && latestSample.pos().equals(pos)
            && latestSample.dimension().equals(dimension)) {
            latestSample = null;
        }
        if (lastAnySample != null
            && lastAnySample.pos().equals(pos)
            && lastAnySample.dimension().equals(dimension)) {
            lastAnySample = null;
        }
    }

    public static void toggle() {
        // Turning the overlay on does not clear older samples; they remain until replaced or
        // cleared.
        overlayEnabled = !overlayEnabled;
        if (overlayEnabled) {
            // Arm a fresh physics capture whenever the overlay is turned on.
            LanternPhysicsDebug.armCapture();
        }
        // With no player, for example before a world is loaded, the flag still flips but no
        // message is shown.
        if (CLIENT.player != null) {
            // Shown on the action bar.
            CLIENT.player.displayClientMessage(Component.translatable(overlayEnabled
                    ? "message.swinginglanterns.debug_overlay.enabled"
                    : "message.swinginglanterns.debug_overlay.disabled"), true);
        }
    }

    /**
     * Stores the readouts for a lantern; a {@code targeted} sample replaces the displayed one, while an
     * untargeted sample only fills it when nothing is displayed yet.
     */
    public static void pushSample(Level world, BlockPos pos, double ticks, float tiltX, float tiltZ,
                                  float yaw, float spin, float windExposure, float targetWindExposure,
                                  float openness, float weatherBoost, float windDirX, float windDirZ,
                                  float leanFactor, float directionalLean, float baseSpeed, float speedMultiplier,
                                  float targetSpeedMultiplier, float effectiveSpeed, int originClearCount,
                                  int floorClearCount, boolean hasFloor, boolean usedFloorRays, float raycastLength,
                                  double downRayLength, double floorHitY, boolean hasSkyLight, boolean skylightBlocked,
                                  boolean thunderActive, boolean rainActive, boolean snowActive, LanternConfig.WeatherEffectMode weatherMode,
                                  boolean moveIndoors, boolean outdoors, boolean applyIndoorSettings, float indoorIntensity,
                                  float indoorSpeed, boolean weatherBoostIndoors, int skylightLevel,
                                  boolean skylightCheckEnabled, boolean skylightIndoors,
                                  boolean targeted, boolean hasCrumblingOverlay, int crumbleStage,
                                  boolean breakingState, boolean crumbleFromOverlay) {
        // Samples are dropped while the overlay is off, so no snapshot is built.
        if (!overlayEnabled) return;
        String dimension = world.dimension().location().toString();
        // Game time is stored as worldTick, separate from the caller's ticks value, which render
        // shows as the swing phase.
        long currentTick = world.getGameTime();
        DebugSample sample = new DebugSample(dimension, pos, ticks, currentTick, tiltX, tiltZ,
            yaw, spin, windExposure, targetWindExposure, openness, weatherBoost,
            windDirX, windDirZ, leanFactor, directionalLean, baseSpeed, speedMultiplier, targetSpeedMultiplier, effectiveSpeed,
            originClearCount, floorClearCount, hasFloor, usedFloorRays, raycastLength, downRayLength, floorHitY,
            hasSkyLight, skylightBlocked, thunderActive, rainActive, snowActive, weatherMode,
            moveIndoors, outdoors, applyIndoorSettings, indoorIntensity, indoorSpeed, weatherBoostIndoors, skylightLevel,
                skylightCheckEnabled, skylightIndoors, targeted, hasCrumblingOverlay, crumbleStage,
                breakingState, crumbleFromOverlay);
        // Trace: untargeted A with nothing displayed fills both slots with A. Targeted B then sets
        // both to B. Untargeted C leaves latestSample at B and sets lastAnySample to C, so render
        // keeps showing B.
        if (targeted || latestSample == null) {
            latestSample = sample;
        }
        lastAnySample = sample;
    }

    public static void render(GuiGraphics context) {
        // Both the options and the font are checked before drawing, so rendering during client
        // start-up simply draws nothing.
        if (!overlayEnabled || CLIENT.options == null) return;
        Font renderer = CLIENT.font;
        if (renderer == null) return;
        // Same preference as getRaycastTarget, except the dimension is not checked here. A sample
        // from another dimension is still shown.
        DebugSample sample = latestSample != null ? latestSample : lastAnySample;
        List<Component> leftLines = new ArrayList<>();
        List<Component> rightLines = new ArrayList<>();
        if (sample == null) {
            // With no sample, only this line is drawn. The right list stays empty, so the right
            // column is skipped.
            leftLines.add(Component.literal("Lantern Debug: no data (get closer / look at a lantern)"));
        } else {
            BlockPos pos = sample.pos();
            // The header reflects the targeted flag of whichever sample was chosen above.
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Lantern Debug (target: %s)",
                sample.targeted() ? "looking" : "last seen")));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Dimension: %s", sample.dimension())));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Position: %d %d %d",
                pos.getX(), pos.getY(), pos.getZ())));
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

            // --- physics section (live readouts from LanternPhysicsDebug) ---
            double spin = Math.sqrt(LanternPhysicsDebug.spinX * LanternPhysicsDebug.spinX
                + LanternPhysicsDebug.spinY * LanternPhysicsDebug.spinY
                + LanternPhysicsDebug.spinZ * LanternPhysicsDebug.spinZ);
            // Blank spacer before the physics block. These values come from LanternPhysicsDebug's
            // statics, not the stored sample, so the header names their subject separately. The
            // spin value above is the Euclidean length of the spin vector.
            leftLines.add(Component.literal(""));
            leftLines.add(Component.literal("-- physics (" + LanternPhysicsDebug.subjectDescription() + ") --"));
            // RPM = rad/tick × 20 ticks/s × 60 s/min ÷ 2π. For example, 0.10472 rad/tick × 1200 ÷
            // 6.2832 ≈ 20.0 RPM.
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Frame spin: %.5f rad/tick (%.1f RPM)",
                spin, spin * 60.0 * 20.0 / (2.0 * Math.PI))));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Frame spin axis: %.3f %.3f %.3f",
                LanternPhysicsDebug.spinX, LanternPhysicsDebug.spinY, LanternPhysicsDebug.spinZ)));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Frame speed: %.4f  force: %.5f",
                LanternPhysicsDebug.frameSpeed, LanternPhysicsDebug.frameForce)));
            // The " CLAMPED" suffix appears only when centrifugalClamped is set; otherwise an
            // empty string is appended.
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Centrifugal peak: %.5f%s",
                LanternPhysicsDebug.peakCentrifugal, LanternPhysicsDebug.centrifugalClamped ? " CLAMPED" : "")));
            // Stretch is scaled to a percentage with an explicit sign, so 0.0125 prints "+1.25%"
            // and -0.003 prints "-0.30%".
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Chain stretch: %+.2f%%",
                LanternPhysicsDebug.stretch * 100.0)));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Constraint error: %.5f",
                LanternPhysicsDebug.constraintError)));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Substeps: %d  collider stride: %d",
                LanternPhysicsDebug.substeps, LanternPhysicsDebug.colliderStride)));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Contacts  env: %d  neighbour: %d  entity: %d",
                LanternPhysicsDebug.environmentContacts, LanternPhysicsDebug.neighbourContacts,
                LanternPhysicsDebug.entityImpulses)));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Last entity hit: forza %.5f  segmento %d  giocatore %b",
                    LanternPhysicsDebug.lastEntityImpulse, LanternPhysicsDebug.lastEntitySegment,
                    LanternPhysicsDebug.lastEntityFromPlayer)));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Gravity (corpo): %.3f %.3f %.3f",
                LanternPhysicsDebug.gravityX, LanternPhysicsDebug.gravityY, LanternPhysicsDebug.gravityZ)));
            // Candidates are joined with ", "; an empty collection prints nothing after the label.
            leftLines.add(Component.literal("Candidati: " + String.join(", ", LanternPhysicsDebug.CANDIDATES)));
            leftLines.add(Component.literal(String.format(Locale.ROOT, "Capture: %s",
                LanternPhysicsDebug.captureStatus())));

            // The mode label comes only from the sample's outdoors flag.
            String exposureMode = sample.outdoors() ? "outdoor" : "indoor";
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Exposure current: %.3f", sample.windExposure())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Exposure target: %.3f", sample.targetWindExposure())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Raw openness: %.2f", sample.openness())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Exposure mode: %s", exposureMode)));
            boolean precipitation = sample.rainActive() || sample.thunderActive() || sample.snowActive();
            // This flag is derived here, not passed in. It needs a mode other than OFF, some rain,
            // thunder or snow, and either outdoors or both applyIndoorSettings and
            // weatherBoostIndoors. Indoors in rain with applyIndoorSettings true but
            // weatherBoostIndoors false gives false.
            boolean weatherBoostActive = sample.weatherMode() != LanternConfig.WeatherEffectMode.OFF
                && precipitation
                && (sample.outdoors() || (sample.applyIndoorSettings() && sample.weatherBoostIndoors()));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Weather effect mode: %s", sample.weatherMode())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Weather boost active: %s", weatherBoostActive)));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Weather boost multiplier: %.2f", sample.weatherBoost())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Raycast length: %.2f", sample.raycastLength())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Down ray length: %.2f", sample.downRayLength())));
            // The denominator is fixed at 4 in both ray lines; the counts come from the caller
            // unchanged.
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Origin rays clear: %d/4", sample.originClearCount())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Floor rays clear: %d/4", sample.floorClearCount())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Floor hit Y: %.2f", sample.floorHitY())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Floor found: %s", sample.hasFloor())));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Floor rays used: %s", sample.usedFloorRays())));
            String skylightText;
            // A negative skylight level is treated as unknown and printed as text instead of a
            // number.
            if (sample.skylightLevel() < 0) {
                skylightText = "Skylight level: not available";
            } else {
                skylightText = String.format(Locale.ROOT, "Skylight level: %d", sample.skylightLevel());
            }
            rightLines.add(Component.literal(skylightText));
            rightLines.add(Component.literal(String.format(Locale.ROOT, "Skylight blocked: %s", sample.skylightBlocked())));

        }
        // Both columns start 6 px from the top. The line step is the font's line height plus 2 px.
        int margin = 6;
        int textY = margin;
        int textHeight = renderer.lineHeight + 2;
        int leftWidth = getMaxWidth(renderer, leftLines);
        drawColumn(context, renderer, leftLines, margin, textY, leftWidth, textHeight);
        if (!rightLines.isEmpty()) {
            int rightWidth = getMaxWidth(renderer, rightLines);
            int screenWidth = CLIENT.getWindow().getGuiScaledWidth();
            // The right column is aligned to the right edge. It is pushed to at least 8 px past
            // the left column, so on narrow screens it runs off-screen rather than overlapping.
            // With width 320, right width 150 and left width 200: rightX = 164 and the minimum is
            // 214, so rightX becomes 214.
            int rightX = screenWidth - rightWidth - margin;
            int minimumRightX = margin + leftWidth + 8;
            if (rightX < minimumRightX) {
                rightX = minimumRightX;
            }
            drawColumn(context, renderer, rightLines, rightX, textY, rightWidth, textHeight);
        }
    }

    /**
     * Returns the pixel width of the widest line, or 0 for an empty list.
     */
    private static int getMaxWidth(Font renderer, List<Component> lines) {
        int maxWidth = 0;
        for (Component line : lines) {
            maxWidth = Math.max(maxWidth, renderer.width(line));
        }
        return maxWidth;
    }

    private static void drawColumn(GuiGraphics context, Font renderer, List<Component> lines, int x, int y, int width, int textHeight) {
        // Empty lists draw neither background nor text.
        if (lines.isEmpty()) return;
        int paddingX = 2;
        int paddingY = 2;
        // The background spans the widest line and every row, padded by 2 px on each side.
        // 0x90000000 is translucent black in ARGB. It is filled before the text so the text sits
        // on top.
        context.fill(x - paddingX, y - paddingY, x + width + paddingX, y + lines.size() * textHeight + paddingY, 0x90000000);
        for (int i = 0; i < lines.size(); i++) {
            // Each line is one text step below the previous one, drawn in opaque light grey with a
            // shadow.
            context.drawString(renderer, lines.get(i), x, y + i * textHeight, 0xFFE0E0E0, true);
        }
    }

    /**
     * Immutable snapshot built once per pushSample call and held in the two slots. dimension and
     * pos together identify the lantern for every match in this class, and render prints only part
     * of the fields.
     */
    private record DebugSample(String dimension,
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
                               boolean crumbleFromOverlay) {
    }
}
