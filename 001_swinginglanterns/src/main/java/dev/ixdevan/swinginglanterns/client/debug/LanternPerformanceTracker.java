/*
 * Collects per-frame timing and counts for lantern updates, lantern renders, wind sampling and
 * lantern physics, and draws them as a text overlay in the bottom-left corner of the screen. While
 * the overlay is on, the record methods add into a single mutable accumulator. Each call to render
 * marks a frame boundary: it copies the accumulator into a 120-slot ring buffer, resets it, then
 * prints the newest snapshot beside the mean over the buffered frames. Toggling empties both the
 * buffer and the accumulator, so every enable starts a fresh average. All of this state is static
 * and shared by every caller.
 */
package dev.ixdevan.swinginglanterns.client.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class LanternPerformanceTracker {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Number of frames kept for averaging, and so the most the header can report as its frame
     * count.
     */
    private static final int HISTORY_SIZE = 120;
    private static final FrameMetrics CURRENT = new FrameMetrics();
    /**
     * Ring buffer of finished frames; slots stay null until first written after a clear.
     */
    private static final FrameSnapshot[] HISTORY = new FrameSnapshot[HISTORY_SIZE];

    /**
     * Slot the next finished frame is written to; it wraps from 119 back to 0.
     */
    private static int historyIndex;
    /**
     * Number of valid slots, which climbs to HISTORY_SIZE and then stays there while old slots are
     * overwritten.
     */
    private static int historyCount;
    /**
     * Off by default; every record method returns at once while this is false, so no counters
     * grow.
     */
    private static boolean overlayEnabled = false;

    private LanternPerformanceTracker() {
    }

    public static boolean isEnabled() {
        return overlayEnabled;
    }

    /**
     * History is cleared on both enabling and disabling, so averages never mix frames from an
     * earlier session. The chat message is skipped when there is no player.
     */
    public static void toggle() {
        overlayEnabled = !overlayEnabled;
        clearHistory();
        if (CLIENT.player != null) {
            Component message = Component.translatable(
                    overlayEnabled
                            ? "message.swinginglanterns.performance_overlay.enabled"
                            : "message.swinginglanterns.performance_overlay.disabled"
            );
            CLIENT.player.sendSystemMessage(message);
        }
    }

    /**
     * Counts one raycast into the frame in progress; it is not tied to any single lantern update.
     */
    public static void recordWindRaycast() {
        if (!overlayEnabled) {
            return;
        }
        CURRENT.windRaycasts++;
    }

    /**
     * Adds one lantern's update cost into the current frame. Both wind and physics are
     * dereferenced, so callers with nothing to report pass WindMetrics.NONE or
     * PhysicsMetrics.DISABLED.
     */
    public static void recordLanternUpdate(
            long durationNs,
            boolean chainLantern,
            WindMetrics wind,
            PhysicsMetrics physics
    ) {
        if (!overlayEnabled) {
            return;
        }
        CURRENT.lanternUpdates++;
        CURRENT.updateNs += durationNs;
        // Keeps the slowest single update of the frame; it is shown for the last frame only and is
        // never averaged.
        CURRENT.updateMaxNs = Math.max(CURRENT.updateMaxNs, durationNs);
        if (chainLantern) {
            CURRENT.chainLanternUpdates++;
        }

        // Wind time is added on every update, but each update counts as either a fresh sample or a
        // cached one, never both.
        CURRENT.windNs += wind.durationNs();
        if (wind.sampled()) {
            CURRENT.windSamples++;
        } else {
            CURRENT.windCachedFrames++;
        }
        // Cache size is a level rather than an amount, so the frame keeps the largest value seen
        // instead of a sum.
        CURRENT.exposureCacheSize = Math.max(CURRENT.exposureCacheSize, wind.cacheSize());

        // Disabled lanterns are only counted here, so the physics time and counters below cover
        // enabled lanterns only.
        if (!physics.enabled()) {
            CURRENT.physicsDisabledLanterns++;
            return;
        }

        CURRENT.physicsEnabledLanterns++;
        CURRENT.physicsNs += physics.durationNs();
        if (physics.skippedSleep()) {
            CURRENT.physicsSleepSkips++;
        }
        if (physics.skippedCull()) {
            CURRENT.physicsCullSkips++;
        }
        if (physics.collisionSampled()) {
            CURRENT.physicsCollisionSamples++;
        }
        // Intervals are summed here so that render can divide by the enabled-lantern count to get
        // a mean interval.
        CURRENT.physicsCollisionIntervalTotal += physics.collisionSampleInterval();
        CURRENT.physicsSubsteps += physics.substeps();
        CURRENT.physicsColliderChecks += physics.colliderChecks();
    }

    /**
     * Same pattern as the update path: it sums render time, keeps the frame maximum and counts
     * chain renders separately.
     */
    public static void recordLanternRender(long durationNs, boolean chainRender) {
        if (!overlayEnabled) {
            return;
        }
        CURRENT.lanternRenders++;
        CURRENT.renderNs += durationNs;
        CURRENT.renderMaxNs = Math.max(CURRENT.renderMaxNs, durationNs);
        if (chainRender) {
            CURRENT.chainLanternRenders++;
        }
    }

    /**
     * The record methods must run before this call to land in the frame it closes, because the
     * frame is finalised first and then displayed.
     */
    public static void render(GuiGraphicsExtractor context) {
        // Closing the frame first makes the last snapshot the frame that has just accumulated.
        // When the overlay is off, leftover counts are still flushed so they cannot spill into a
        // later frame.
        if (overlayEnabled || CURRENT.hasData()) {
            finishFrame();
        }
        if (!overlayEnabled) {
            return;
        }
        Font renderer = CLIENT.font;
        if (renderer == null) {
            return;
        }

        // Most recently written entry of the ring buffer
        FrameSnapshot last = historyCount > 0
                ? HISTORY[(historyIndex - 1 + HISTORY_SIZE) % HISTORY_SIZE]
                : FrameSnapshot.EMPTY;
        // The average includes the frame just finished, so with one frame of history the last and
        // average columns match.
        FrameAverages avg = computeAverages();

        List<Component> lines = new ArrayList<>();
        // The frame count is clamped to at least 1 so the header never reads 0 frames.
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Lantern Perf (last / avg %df)",
                Math.max(1, historyCount)
        )));
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Update: %.3f / %.3f ms | lanterns %.0f / %.1f | max %.3f ms",
                nsToMs(last.updateNs), nsToMs(avg.updateNs),
                (double) last.lanternUpdates, avg.lanternUpdates,
                nsToMs(last.updateMaxNs)
        )));
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Submit: %.3f / %.3f ms | renders %.0f / %.1f | chain %.0f / %.1f",
                nsToMs(last.renderNs), nsToMs(avg.renderNs),
                (double) last.lanternRenders, avg.lanternRenders,
                (double) last.chainLanternRenders, avg.chainLanternRenders
        )));
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Wind: %.3f / %.3f ms | sampled %.0f / %.1f | cached %.0f / %.1f",
                nsToMs(last.windNs), nsToMs(avg.windNs),
                (double) last.windSamples, avg.windSamples,
                (double) last.windCachedFrames, avg.windCachedFrames
        )));
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Raycasts: %.0f / %.1f | cache size %.0f / %.1f",
                (double) last.windRaycasts, avg.windRaycasts,
                (double) last.exposureCacheSize, avg.exposureCacheSize
        )));
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Physics: %.3f / %.3f ms | enabled %.0f / %.1f | disabled %.0f / %.1f",
                nsToMs(last.physicsNs), nsToMs(avg.physicsNs),
                (double) last.physicsEnabledLanterns, avg.physicsEnabledLanterns,
                (double) last.physicsDisabledLanterns, avg.physicsDisabledLanterns
        )));
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Sleep skips: %.0f / %.1f | cull skips %.0f / %.1f",
                (double) last.physicsSleepSkips, avg.physicsSleepSkips,
                (double) last.physicsCullSkips, avg.physicsCullSkips
        )));
        // The mean interval is total interval over enabled lanterns; for example, three enabled
        // lanterns with intervals 4, 4 and 2 give 10 / 3 = 3.33. Applying the same division to the
        // averaged totals gives the ratio across all buffered frames.
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Collision samples: %.0f / %.1f | avg interval %.2f / %.2f",
                (double) last.physicsCollisionSamples, avg.physicsCollisionSamples,
                computeAverageInterval(last.physicsCollisionIntervalTotal, last.physicsEnabledLanterns),
                computeAverageInterval(avg.physicsCollisionIntervalTotal, avg.physicsEnabledLanterns)
        )));
        lines.add(Component.literal(String.format(
                Locale.ROOT,
                "Substeps: %.0f / %.1f | collider checks %.0f / %.1f",
                (double) last.physicsSubsteps, avg.physicsSubsteps,
                (double) last.physicsColliderChecks, avg.physicsColliderChecks
        )));

        // Drawing happens only after every line is built, because the box size depends on the
        // widest line.
        drawBottomLeft(context, renderer, lines);
    }

    /**
     * Besides resetting the indices, this nulls every slot and resets the accumulator, so nothing
     * from before the toggle can reappear.
     */
    private static void clearHistory() {
        historyIndex = 0;
        historyCount = 0;
        for (int i = 0; i < HISTORY.length; i++) {
            HISTORY[i] = null;
        }
        CURRENT.reset();
    }

    /**
     * Writes the snapshot at historyIndex, then advances with wrap-around. Once 120 frames are
     * stored, each new frame overwrites the oldest; for example, index 119 is written and the
     * index becomes 0.
     */
    private static void finishFrame() {
        FrameSnapshot snapshot = CURRENT.snapshot();
        HISTORY[historyIndex] = snapshot;
        historyIndex = (historyIndex + 1) % HISTORY_SIZE;
        if (historyCount < HISTORY_SIZE) {
            historyCount++;
        }
        CURRENT.reset();
    }

    /**
     * Sums every counter over the valid slots and divides by historyCount. For example, three
     * frames with 2, 4 and 6 lantern updates average 4.0. The two per-frame maxima have no
     * average.
     */
    private static FrameAverages computeAverages() {
        if (historyCount <= 0) {
            return FrameAverages.ZERO;
        }

        long updateNs = 0L;
        long renderNs = 0L;
        long windNs = 0L;
        long physicsNs = 0L;
        int lanternUpdates = 0;
        int chainLanternUpdates = 0;
        int lanternRenders = 0;
        int chainLanternRenders = 0;
        int windSamples = 0;
        int windCachedFrames = 0;
        int windRaycasts = 0;
        int exposureCacheSize = 0;
        int physicsEnabledLanterns = 0;
        int physicsDisabledLanterns = 0;
        int physicsSleepSkips = 0;
        int physicsCullSkips = 0;
        int physicsCollisionSamples = 0;
        int physicsCollisionIntervalTotal = 0;
        int physicsSubsteps = 0;
        int physicsColliderChecks = 0;

        // Reading slots 0 to historyCount - 1 covers exactly the written slots. Before the buffer
        // wraps they are filled from 0 upward, and after it wraps all slots are valid.
        for (int i = 0; i < historyCount; i++) {
            FrameSnapshot snapshot = HISTORY[i];
            // The null check skips a slot that was never written.
            if (snapshot == null) {
                continue;
            }
            updateNs += snapshot.updateNs;
            renderNs += snapshot.renderNs;
            windNs += snapshot.windNs;
            physicsNs += snapshot.physicsNs;
            lanternUpdates += snapshot.lanternUpdates;
            chainLanternUpdates += snapshot.chainLanternUpdates;
            lanternRenders += snapshot.lanternRenders;
            chainLanternRenders += snapshot.chainLanternRenders;
            windSamples += snapshot.windSamples;
            windCachedFrames += snapshot.windCachedFrames;
            windRaycasts += snapshot.windRaycasts;
            exposureCacheSize += snapshot.exposureCacheSize;
            physicsEnabledLanterns += snapshot.physicsEnabledLanterns;
            physicsDisabledLanterns += snapshot.physicsDisabledLanterns;
            physicsSleepSkips += snapshot.physicsSleepSkips;
            physicsCullSkips += snapshot.physicsCullSkips;
            physicsCollisionSamples += snapshot.physicsCollisionSamples;
            physicsCollisionIntervalTotal += snapshot.physicsCollisionIntervalTotal;
            physicsSubsteps += snapshot.physicsSubsteps;
            physicsColliderChecks += snapshot.physicsColliderChecks;
        }

        // Dividing by a double keeps fractional averages instead of truncating the integer sums.
        double frames = historyCount;
        return new FrameAverages(
                updateNs / frames,
                renderNs / frames,
                windNs / frames,
                physicsNs / frames,
                lanternUpdates / frames,
                chainLanternUpdates / frames,
                lanternRenders / frames,
                chainLanternRenders / frames,
                windSamples / frames,
                windCachedFrames / frames,
                windRaycasts / frames,
                exposureCacheSize / frames,
                physicsEnabledLanterns / frames,
                physicsDisabledLanterns / frames,
                physicsSleepSkips / frames,
                physicsCullSkips / frames,
                physicsCollisionSamples / frames,
                physicsCollisionIntervalTotal / frames,
                physicsSubsteps / frames,
                physicsColliderChecks / frames
        );
    }

    /**
     * Returns 0 when no lantern had physics enabled, which avoids dividing by zero.
     */
    private static double computeAverageInterval(double intervalTotal, double enabledLanterns) {
        if (enabledLanterns <= 0.0D) {
            return 0.0D;
        }
        return intervalTotal / enabledLanterns;
    }

    /**
     * For example, 1,500,000 ns gives 1.5 ms.
     */
    private static double nsToMs(double nanos) {
        return nanos / 1_000_000.0D;
    }

    /**
     * Sizes a translucent backdrop to the widest line and the total line height, then draws the
     * lines top to bottom inside it, anchored above the bottom edge of the scaled window.
     */
    private static void drawBottomLeft(GuiGraphicsExtractor context, Font renderer, List<Component> lines) {
        if (lines.isEmpty()) {
            return;
        }

        int maxWidth = 0;
        for (Component line : lines) {
            maxWidth = Math.max(maxWidth, renderer.width(line));
        }

        int padding = 2;
        // Each row is the font height plus 2 pixels of spacing.
        int lineHeight = renderer.lineHeight + 2;
        int totalHeight = lines.size() * lineHeight;
        int x = 6;
        // For example, with a scaled height of 240, a font line height of 9 and the nine overlay
        // lines, each row is 11, the total is 99, and y = 240 - 99 - 4 - 6 = 131.
        int y = CLIENT.getWindow().getGuiScaledHeight() - totalHeight - (padding * 2) - 6;
        // The backdrop extends padding pixels past the text on every side.
        context.fill(
                x - padding,
                y - padding,
                x + maxWidth + padding,
                y + totalHeight + padding,
                0x90000000
        );
        for (int i = 0; i < lines.size(); i++) {
            context.text(renderer, lines.get(i), x, y + (i * lineHeight), 0xFFE0E0E0, true);
        }
    }

    /**
     * Wind cost of one lantern update: sampled is false when a cached result was reused, and
     * cacheSize is reported as a frame maximum.
     */
    public record WindMetrics(long durationNs, boolean sampled, int cacheSize) {
        public static final WindMetrics NONE = new WindMetrics(0L, false, 0);
    }

    /**
     * Physics cost of one lantern update. When enabled is false, only the disabled count is taken
     * from it.
     */
    public record PhysicsMetrics(
            long durationNs,
            boolean enabled,
            boolean skippedSleep,
            boolean skippedCull,
            boolean collisionSampled,
            int collisionSampleInterval,
            int substeps,
            int colliderChecks
    ) {
        public static final PhysicsMetrics DISABLED = new PhysicsMetrics(0L, false, false, false, false, 0, 0, 0);
    }

    /**
     * Mutable accumulator for the frame in progress; the record methods write to it and render
     * empties it.
     */
    private static final class FrameMetrics {
        private long updateNs;
        private long updateMaxNs;
        private long renderNs;
        private long renderMaxNs;
        private long windNs;
        private long physicsNs;
        private int lanternUpdates;
        private int chainLanternUpdates;
        private int lanternRenders;
        private int chainLanternRenders;
        private int windSamples;
        private int windCachedFrames;
        private int windRaycasts;
        private int exposureCacheSize;
        private int physicsEnabledLanterns;
        private int physicsDisabledLanterns;
        private int physicsSleepSkips;
        private int physicsCullSkips;
        private int physicsCollisionSamples;
        private int physicsCollisionIntervalTotal;
        private int physicsSubsteps;
        private int physicsColliderChecks;

        /**
         * Checks only three counters. Every recorded update raises lanternUpdates, so any wind or
         * physics data also makes this true.
         */
        private boolean hasData() {
            return this.lanternUpdates > 0 || this.lanternRenders > 0 || this.windRaycasts > 0;
        }

        /**
         * Copies the counters into an immutable record, so the stored history is unaffected by the
         * reset that follows.
         */
        private FrameSnapshot snapshot() {
            return new FrameSnapshot(
                    this.updateNs,
                    this.updateMaxNs,
                    this.renderNs,
                    this.renderMaxNs,
                    this.windNs,
                    this.physicsNs,
                    this.lanternUpdates,
                    this.chainLanternUpdates,
                    this.lanternRenders,
                    this.chainLanternRenders,
                    this.windSamples,
                    this.windCachedFrames,
                    this.windRaycasts,
                    this.exposureCacheSize,
                    this.physicsEnabledLanterns,
                    this.physicsDisabledLanterns,
                    this.physicsSleepSkips,
                    this.physicsCullSkips,
                    this.physicsCollisionSamples,
                    this.physicsCollisionIntervalTotal,
                    this.physicsSubsteps,
                    this.physicsColliderChecks
            );
        }

        /**
         * Every field must be zeroed here; a field left out would keep adding across frames.
         */
        private void reset() {
            this.updateNs = 0L;
            this.updateMaxNs = 0L;
            this.renderNs = 0L;
            this.renderMaxNs = 0L;
            this.windNs = 0L;
            this.physicsNs = 0L;
            this.lanternUpdates = 0;
            this.chainLanternUpdates = 0;
            this.lanternRenders = 0;
            this.chainLanternRenders = 0;
            this.windSamples = 0;
            this.windCachedFrames = 0;
            this.windRaycasts = 0;
            this.exposureCacheSize = 0;
            this.physicsEnabledLanterns = 0;
            this.physicsDisabledLanterns = 0;
            this.physicsSleepSkips = 0;
            this.physicsCullSkips = 0;
            this.physicsCollisionSamples = 0;
            this.physicsCollisionIntervalTotal = 0;
            this.physicsSubsteps = 0;
            this.physicsColliderChecks = 0;
        }
    }

    /**
     * One finished frame as stored in the history buffer, holding the same fields as FrameMetrics.
     */
    private record FrameSnapshot(
            long updateNs,
            long updateMaxNs,
            long renderNs,
            long renderMaxNs,
            long windNs,
            long physicsNs,
            int lanternUpdates,
            int chainLanternUpdates,
            int lanternRenders,
            int chainLanternRenders,
            int windSamples,
            int windCachedFrames,
            int windRaycasts,
            int exposureCacheSize,
            int physicsEnabledLanterns,
            int physicsDisabledLanterns,
            int physicsSleepSkips,
            int physicsCullSkips,
            int physicsCollisionSamples,
            int physicsCollisionIntervalTotal,
            int physicsSubsteps,
            int physicsColliderChecks
    ) {
        /**
         * Shown as the last frame when the history is empty.
         */
        private static final FrameSnapshot EMPTY = new FrameSnapshot(
                0L, 0L, 0L, 0L, 0L, 0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        );
    }

    /**
     * Per-frame means of the snapshot fields. It has no maxima because those are reported for the
     * last frame only.
     */
    private record FrameAverages(
            double updateNs,
            double renderNs,
            double windNs,
            double physicsNs,
            double lanternUpdates,
            double chainLanternUpdates,
            double lanternRenders,
            double chainLanternRenders,
            double windSamples,
            double windCachedFrames,
            double windRaycasts,
            double exposureCacheSize,
            double physicsEnabledLanterns,
            double physicsDisabledLanterns,
            double physicsSleepSkips,
            double physicsCullSkips,
            double physicsCollisionSamples,
            double physicsCollisionIntervalTotal,
            double physicsSubsteps,
            double physicsColliderChecks
    ) {
        /**
         * Returned when no frames are buffered, so render can format lines without a division by
         * zero.
         */
        private static final FrameAverages ZERO = new FrameAverages(
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D
        );
    }
}
