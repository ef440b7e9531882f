/*
 * Builds the client-side settings screen for the swinging lantern options. The left panel holds
 * weather toggles and a 3D lantern whose swing is recomputed every frame from the live config, and
 * the right panel holds one tab's controls in a clipped scroll list that snaps to rows. init lays
 * out both panels, records each scrollable widget with its unscrolled y in scrollEntries and any
 * enable condition in activeRules, then calls updateScrollPositions to move, hide and enable them.
 * Each config control writes straight into SwingingLanterns.CONFIG and saves it at once; Undo
 * copies back a snapshot taken in init, Reset restores defaults, and both then resync the widgets.
 * Tab buttons replace the screen with a new instance built for the chosen tab.
 */
package dev.ixdevan.swinginglanterns.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Config screen with a live preview panel and a scrollable options list.
 */
public class LanternConfigScreen extends Screen {
    /**
     * Screen shown again by onClose; it is handed unchanged to every tab's new instance, so
     * closing from any tab returns to the same place.
     */
    private final Screen parent;
    /**
     * The option group that init builds on this instance; it never changes, because switching tabs
     * creates a new screen instead.
     */
    private final Tab tab;
    /**
     * Widget references are kept so refreshWidgetsFromConfig can resync them after Reset or Undo;
     * only the widgets built by the current tab's branch in init are non-null on a given instance.
     */
    private FloatSlider amplitudeX;
    private FloatSlider amplitudeZ;
    private FloatSlider yaw;
    private FloatSlider spin;
    private FloatSlider speed;
    private Button weatherEffectButton;
    private Button windMoveIndoorsToggle;
    private Button windWeatherBoostIndoorsToggle;
    private Button windNightBoostToggle;
    private Button windSwingChainsToggle;
    private FloatSlider windIndoorIntensity;
    private FloatSlider windIndoorSpeed;
    private FloatSlider windSnowBoost;
    private Button windSampleRateButton;
    private IntSlider windRaycastLength;
    private Button windSkylightCheckToggle;
    private FloatSlider windSmoothing;
    private FloatSlider windRotationMultiplier;
    private FloatSlider windDirectionalLean;
    private FloatSlider hitSwingForceMultiplier;
    private Button physicsEnabledToggle;
    private FloatSlider physicsBlockHitImpulse;
    private FloatSlider physicsHitKnockbackPerLevel;
    private Button physicsRemotePlayerHitsToggle;
    private FloatSlider physicsPendulumGravity;
    private FloatSlider physicsPendulumDamping;
    private FloatSlider physicsChainVelocityToRelativeLag;
    private FloatSlider physicsLanternRelativeDampingMultiplier;
    private FloatSlider physicsHandHitOscillationDecayPerTick;
    private FloatSlider physicsHandHitDampingMinScale;
    private FloatSlider physicsHandHitRelativeDampingMinScale;
    private IntSlider physicsWakeTicks;
    private IntSlider physicsSimulationDistance;
    private Button physicsExplosionBurstEnabledToggle;
    private FloatSlider physicsExplosionBurstForce;
    private FloatSlider physicsExplosionBurstRadius;
    private Button playerPassThroughLanternCollidersToggle;
    private Button undoChangesButton;
    private Button doneButton;
    private Button previewRainToggle;
    private Button previewThunderToggle;
    private Button previewSnowToggle;
    private Button previewIndoorsToggle;
    private Button previewNightToggle;
    /**
     * Every widget in the scroll list paired with its y at zero scroll; updateScrollPositions
     * subtracts the offset from these, and the snapping methods use them as row stops.
     */
    private final List<ScrollEntry> scrollEntries = new ArrayList<>();
    /**
     * Headers are drawn text rather than widgets, but their unscrolled y values also serve as snap
     * stops next to the widget rows.
     */
    private final List<SectionHeader> sectionHeaders = new ArrayList<>();
    /**
     * Conditions re-checked on every updateScrollPositions to grey out options that depend on
     * another setting; a widget without an entry is active whenever it is fully visible.
     */
    private final Map<AbstractWidget, BooleanSupplier> activeRules =
            new HashMap<>();
    /**
     * Scroll panel bounds computed in init; entries whose widget does not lie fully inside them
     * are hidden and disabled.
     */
    private int scrollAreaX;
    private int scrollAreaY;
    private int scrollAreaWidth;
    private int scrollAreaHeight;
    /**
     * Height of the scroll content from the top inset to the bottom inset, compared against
     * scrollAreaHeight to decide whether scrolling and the scroll bar apply at all.
     */
    private int scrollContentHeight;
    /**
     * Pixels scrolled down; after each update it is clamped to the range 0 to snappedMaxScroll()
     * and moved to the nearest row stop, so it always lands on a row boundary.
     */
    private double scrollOffset;
    /**
     * Whole left panel, including the preview toggle rows; the footer buttons are placed just
     * below its bottom edge.
     */
    private int previewX;
    private int previewY;
    private int previewWidth;
    private int previewHeight;
    /**
     * Sub-rectangle below the toggle rows where the lantern is drawn and where a left-drag rotates
     * the view.
     */
    private int previewContentX;
    private int previewContentY;
    private int previewContentWidth;
    private int previewContentHeight;
    /**
     * Vertical space reserved at the top of the preview panel for the label and the three toggle
     * rows.
     */
    private int previewControlsHeight;
    /**
     * Set by a left press inside the preview content and cleared on release, so drags that start
     * elsewhere never rotate the lantern.
     */
    private boolean draggingPreview;
    /**
     * View rotation in degrees applied before the swing transforms; pitch is held to plus or minus
     * 35 by mouseDragged.
     */
    private float previewYaw = 30.0f;
    private float previewPitch = 15.0f;

    /**
     * Top band holding the title; both panels and the tab row start below it.
     */
    private static final int HEADER_HEIGHT = 30;
    /**
     * Share of the available width given to the preview before the minimum widths are applied.
     */
    private static final double PREVIEW_WIDTH_FRACTION = 0.34;
    /**
     * Equals one control row (20 px widget plus 8 px gap), so one wheel notch moves exactly one
     * row and the result already sits on a snap stop.
     */
    private static final int YARN_ROW_STEP = 28;
    /**
     * Vertical space one section header takes in the scroll list; its text is drawn
     * SECTION_HEADER_TOP_PADDING below the header's y.
     */
    private static final int SECTION_HEADER_HEIGHT = 22;
    private static final int SECTION_HEADER_TOP_PADDING = 6;
    /**
     * Minimum panel widths; in init they win over the proportional split when the screen is
     * narrow.
     */
    private static final int PREVIEW_MIN_WIDTH = 160;
    private static final int SCROLL_MIN_WIDTH = 180;
    private static final int SCROLL_INSET = 6;
    private static final int SCROLL_BAR_WIDTH = 6;
    private static final int SCROLL_HEADER_HEIGHT = 22;
    private static final int SCROLL_HEADER_PADDING = 2;
    private static final int SCROLL_HEADER_GAP = 4;
    private static final int PREVIEW_PADDING = 6;
    private static final int PREVIEW_BUTTON_HEIGHT = 20;
    private static final int PREVIEW_BUTTON_GAP = 4;
    private static final int PREVIEW_ROW_GAP = 3;
    private static final int PREVIEW_CONTROLS_LABEL_GAP = 2;
    /**
     * Smallest side, in pixels, of the preview content for the lantern to be drawn; it is also the
     * floor for the scroll area height.
     */
    private static final int PREVIEW_MIN_CONTENT = 80;
    private static final int FOOTER_HEIGHT = 28;
    private static final int FOOTER_BUTTON_HEIGHT = 20;
    private static final int FOOTER_BUTTON_GAP = 8;
    /**
     * Phase advance per tick at speed 1 with no weather boost; a full sine cycle of 2π / 0.1 takes
     * about 62.8 ticks, roughly 3.1 seconds.
     */
    private static final float PREVIEW_PHASE_SPEED_PER_TICK = 0.1f;
    /**
     * Preview-only constants for the boost added by rain, the night multiplier, and how strongly
     * the boost raises the swing speed.
     */
    private static final float PREVIEW_RAIN_WEATHER_BOOST = 0.6f;
    private static final float PREVIEW_NIGHT_WIND_BOOST = 1.1f;
    private static final float PREVIEW_WEATHER_SPEED_MULTIPLIER = 0.35f;
    /**
     * Static, so the preview toggles keep their state across tab switches and across reopening the
     * screen in the same game session; it is never written to the config.
     */
    private static final PreviewState PREVIEW_STATE = new PreviewState();
    /**
     * Copy of the config taken in init, used by Undo; null when the config was null at that
     * moment.
     */
    private LanternConfig initialConfig;

    /**
     * Weather and time flags used only by the preview lantern; the preview toggle handlers keep
     * rain, thunder and snow consistent with one another.
     */
    private static final class PreviewState {
        private boolean rain;
        private boolean thunder;
        private boolean snow;
        private boolean indoors;
        private boolean night;
    }

    /**
     * @param parent previous screen to return to
     */
    public LanternConfigScreen(Screen parent) {
        // Opens on the weather tab; other tabs are reached only through the private constructor
        // used by the tab buttons.
        this(parent, Tab.WEATHER);
    }

    private LanternConfigScreen(Screen parent, Tab tab) {
        super(Component.translatable("screen.swinginglanterns.config"));
        this.parent = parent;
        this.tab = tab;
    }

    @Override
    protected void init() {
        // Rebuilds the whole layout from the current width and height; the order matters because
        // the scroll area, footer and tab row read preview geometry set earlier in this method.
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Each init takes a fresh snapshot, and switching tabs opens a new screen, so Undo returns
        // to the state at the moment the current tab was opened.
        this.initialConfig = cfg != null ? copyConfig(cfg) : null;
        int sidePadding = 16;
        int gap = 16;
        // Width left after two 16 px side margins and the 16 px gap between panels; for example a
        // 480 px screen leaves 432.
        int availableWidth = Math.max(0, this.width - sidePadding * 2 - gap);
        // Proportional split with a floor: 432 × 0.34 rounds to 147, raised to 160, leaving 272
        // for the scroll list.
        int previewWidth = Math.max(PREVIEW_MIN_WIDTH, (int) Math.round(availableWidth * PREVIEW_WIDTH_FRACTION));
        int scrollWidth = availableWidth - previewWidth;
        // When the list would be too narrow it gets its minimum and the preview takes what is
        // left, but never less than its own minimum, so the minimums take precedence over the
        // available width.
        if (scrollWidth < SCROLL_MIN_WIDTH) {
            scrollWidth = SCROLL_MIN_WIDTH;
            previewWidth = Math.max(PREVIEW_MIN_WIDTH, availableWidth - scrollWidth);
        }
        if (previewWidth + scrollWidth > availableWidth) {
            previewWidth = Math.max(PREVIEW_MIN_WIDTH, availableWidth - scrollWidth);
        }

        this.previewX = sidePadding;
        this.previewY = HEADER_HEIGHT;
        // Further floors of 120 px on both preview dimensions; height excludes the title band,
        // bottom margin and footer, so a 360 px screen gives 360 − 30 − 16 − 28 = 286.
        this.previewWidth = Math.max(120, previewWidth);
        this.previewHeight = Math.max(120, this.height - this.previewY - sidePadding - FOOTER_HEIGHT);
        // Must run after the preview bounds are set because it derives the toggle rows and the
        // content rectangle from them.
        initPreviewControls();

        // The scroll panel starts right of the preview plus the gap; its width uses the same 120
        // px floor as the preview.
        this.scrollAreaX = this.previewX + this.previewWidth + gap;
        this.scrollAreaWidth = Math.max(120, scrollWidth);
        // Reset button takes a third of the list width, kept between 56 and 80 px; a 272 px list
        // gives 90, capped to 80, placed flush right.
        int resetWidth = Math.min(80, Math.max(56, this.scrollAreaWidth / 3));
        int resetHeight = 16;
        int resetX = this.scrollAreaX + this.scrollAreaWidth - resetWidth;
        int resetY = HEADER_HEIGHT + SCROLL_HEADER_PADDING;
        Tab[] tabs = Tab.values();
        int tabCount = tabs.length;
        int tabSpacing = 4;
        int tabHeight = 20;
        int tabMinWidth = 52;
        int tabMaxWidth = 110;
        // Tabs share the header row with the reset button, minus two header gaps; with a 272 px
        // list this is 272 − 80 − 8 = 184.
        int tabsAreaWidth = Math.max(0, this.scrollAreaWidth - resetWidth - SCROLL_HEADER_GAP * 2);
        int tabsAreaX = this.scrollAreaX;
        int tabsWidth = tabsAreaWidth;
        int minSingleRowWidth = tabCount * tabMinWidth + tabSpacing * (tabCount - 1);
        // All tabs go on one row if each can be at least 52 px wide; otherwise they wrap to two
        // per row. With three tabs the single row needs 3 × 52 + 2 × 4 = 164 px, which fits in
        // 184.
        int tabsPerRow = minSingleRowWidth <= tabsWidth ? tabCount : Math.min(2, tabCount);
        // Even share of the row after spacing, capped at 110; for 184 px it is (184 − 8) / 3 = 58.
        int computedWidth = tabsPerRow == 0 ? 0 : (tabsWidth - tabSpacing * (tabsPerRow - 1)) / tabsPerRow;
        computedWidth = Math.min(computedWidth, tabMaxWidth);
        // Raised back to the minimum only when the area can actually hold that many minimum-width
        // tabs.
        if (computedWidth < tabMinWidth && tabsWidth >= tabMinWidth * tabsPerRow) {
            computedWidth = tabMinWidth;
        }
        // One row of three tabs gives a 20 px block; two-per-row wrapping gives two rows and 44
        // px.
        int rows = tabsPerRow == 0 ? 0 : (int) Math.ceil((double) tabCount / tabsPerRow);
        int tabsBlockHeight = rows == 0 ? 0 : rows * tabHeight + tabSpacing * Math.max(0, rows - 1);
        // Header row is the taller of the tab block or reset button plus a gap, at least 22; with
        // one tab row it is max(22, 20 + 4) = 24, so the list starts at 30 + 24 + 4 = 58.
        int headerRowHeight = Math.max(SCROLL_HEADER_HEIGHT, Math.max(tabsBlockHeight, resetHeight) + SCROLL_HEADER_GAP);
        this.scrollAreaY = HEADER_HEIGHT + headerRowHeight + SCROLL_HEADER_GAP;
        this.scrollAreaHeight = Math.max(PREVIEW_MIN_CONTENT, this.height - this.scrollAreaY - sidePadding);

        // Reset acts on every config field, not just this tab's, then resyncs whichever widgets
        // this instance has.
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.swinginglanterns.reset_short"),
                button -> resetToDefaults()
        ).bounds(resetX, resetY, resetWidth, resetHeight).build());
        int tabsRenderedWidth = tabsPerRow * computedWidth + tabSpacing * Math.max(0, tabsPerRow - 1);
        int tabsStartXBase = tabsAreaX + Math.max(0, (tabsAreaWidth - tabsRenderedWidth) / 2);
        int tabsYBase = HEADER_HEIGHT + SCROLL_HEADER_PADDING;
        // Each tab is placed by its row and column, and every row is centered on its own, so a
        // lone tab on a wrapped second row sits in the middle.
        for (int i = 0; i < tabCount; i++) {
            Tab value = tabs[i];
            boolean active = value == tab;
            int row = tabsPerRow == 0 ? 0 : (i / tabsPerRow);
            int col = tabsPerRow == 0 ? 0 : (i % tabsPerRow);
            // Number of tabs in this tab's row; only the last row of a wrapped layout can hold
            // fewer than tabsPerRow.
            int rowCount = tabsPerRow == 0 ? 0 : Math.min(tabsPerRow, tabCount - row * tabsPerRow);
            int rowRenderedWidth = rowCount * computedWidth + tabSpacing * Math.max(0, rowCount - 1);
            int rowStartX = tabsAreaX + Math.max(0, (tabsAreaWidth - rowRenderedWidth) / 2);
            int tabX = rowStartX + col * (computedWidth + tabSpacing);
            int tabY = tabsYBase + row * (tabHeight + tabSpacing);
            Button tabButton = Button.builder(
                    value.label(),
                    button -> {
                        // A click on the current tab does nothing; other tabs open a fresh screen
                        // that keeps the same parent.
                        if (!active && this.minecraft != null) {
                            this.minecraft.setScreen(new LanternConfigScreen(this.parent, value));
                        }
                    }
            ).bounds(tabX, tabY, computedWidth, tabHeight).build();
            // The current tab is shown disabled, which marks the selection.
            tabButton.active = !active;
            this.addRenderableWidget(tabButton);
        }

        // Clears scroll state and lists because init can run again on this instance; without
        // clearing, old widgets would stay in the lists.
        this.scrollOffset = 0.0;
        this.scrollEntries.clear();
        this.sectionHeaders.clear();
        // Controls span the list width minus insets on both sides and the scroll bar, at least 120
        // px.
        int sliderWidth = Math.max(120, this.scrollAreaWidth - SCROLL_INSET * 2 - SCROLL_BAR_WIDTH);
        int sliderX = this.scrollAreaX + SCROLL_INSET;
        // yOffset is the 20 px control height and rowHeight the 8 px gap, so each row advances y
        // by 28 and each header by 22.
        int yOffset = 20;
        int rowHeight = 8;
        // Start one inset below the list top; all y values in the switch are unscrolled positions
        // stored in scrollEntries.
        int startY = this.scrollAreaY + SCROLL_INSET;
        int y = startY;

        // Each branch appends headers and controls in display order; the y it finishes with sizes
        // the scrollable content.
        switch (tab) {
            case WEATHER -> {
                y = addSectionHeader(y, "section.swinginglanterns.weather_conditions");
                // Cycles the weather mode in place, relabels, then re-evaluates rules because the
                // indoor weather boost toggle depends on the mode.
                this.weatherEffectButton = addScrollWidget(Button.builder(
                        weatherEffectLabel(cfg),
                        button -> {
                            cycleWeatherEffectMode(cfg);
                            button.setMessage(weatherEffectLabel(cfg));
                            updateScrollPositions();
                            SwingingLanterns.CONFIG.save();
                        }
                ).bounds(sliderX, y, sliderWidth, yOffset).build(), y);
                applyTooltip(this.weatherEffectButton, "tooltip.swinginglanterns.weather_effect");
                y += yOffset + rowHeight;
                // After toggling, the weather label is refreshed and rules re-checked, since the
                // indoor weather boost toggle's rule reads windMoveIndoors.
                this.windMoveIndoorsToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.wind_move_indoors",
                        () -> cfg.windMoveIndoors,
                        value -> cfg.windMoveIndoors = value,
                        () -> {
                            if (this.weatherEffectButton != null) {
                                this.weatherEffectButton.setMessage(weatherEffectLabel(cfg));
                            }
                            updateScrollPositions();
                        });
                applyTooltip(this.windMoveIndoorsToggle, "tooltip.swinginglanterns.wind_move_indoors");
                y += yOffset + rowHeight;
                this.windWeatherBoostIndoorsToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.wind_weather_boost_indoors",
                        () -> cfg.windWeatherBoostIndoors,
                        value -> cfg.windWeatherBoostIndoors = value,
                        null);
                // The indoor weather boost only matters when lanterns move indoors and weather
                // effects are not OFF, matching the condition the preview uses.
                registerActiveRule(this.windWeatherBoostIndoorsToggle, () -> cfg.windMoveIndoors && cfg.weatherEffectMode != LanternConfig.WeatherEffectMode.OFF);
                applyTooltip(this.windWeatherBoostIndoorsToggle, "tooltip.swinginglanterns.wind_weather_boost_indoors");
                y += yOffset + rowHeight;
                this.windNightBoostToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.wind_night_boost",
                        () -> cfg.windNightBoost,
                        value -> cfg.windNightBoost = value,
                        null);
                applyTooltip(this.windNightBoostToggle, "tooltip.swinginglanterns.wind_night_boost");
                y += yOffset + rowHeight;
                // Range 0 to 0.6 matches the clamp applied to windSnowBoost when the preview
                // computes the snow boost.
                this.windSnowBoost = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.wind_snow_boost"),
                        cfg.windSnowBoost,
                        0.0f,
                        0.6f,
                        value -> cfg.windSnowBoost = value);
                applyTooltip(this.windSnowBoost, "tooltip.swinginglanterns.wind_snow_boost");
                y += yOffset + rowHeight;
                y = addSectionHeader(y, "section.swinginglanterns.weather_sampling");
                // Cycles LOW, MEDIUM, HIGH; no rule depends on it, so no scroll update is needed
                // after pressing.
                this.windSampleRateButton = addScrollWidget(Button.builder(
                        windSampleRateLabel(cfg),
                        button -> {
                            cycleWindSampleRate(cfg);
                            button.setMessage(windSampleRateLabel(cfg));
                            SwingingLanterns.CONFIG.save();
                        }
                ).bounds(sliderX, y, sliderWidth, yOffset).build(), y);
                applyTooltip(this.windSampleRateButton, "tooltip.swinginglanterns.wind_sample_rate");
                y += yOffset + rowHeight;
                this.windSkylightCheckToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.wind_skylight_check",
                        () -> cfg.windSkylightCheck,
                        value -> cfg.windSkylightCheck = value,
                        null);
                applyTooltip(this.windSkylightCheckToggle, "tooltip.swinginglanterns.wind_skylight_check");
                y += yOffset + rowHeight;
                // The config value is rounded for the integer slider and written back as a whole
                // number from 4 to 40.
                this.windRaycastLength = addScrollIntSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.wind_raycast_length"),
                        Math.round(cfg.windRaycastLength),
                        4,
                        40,
                        value -> cfg.windRaycastLength = value);
                applyTooltip(this.windRaycastLength, "tooltip.swinginglanterns.wind_raycast_length");
                y += yOffset + rowHeight;
                this.windSmoothing = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.wind_smoothing"),
                        cfg.windSmoothing,
                        0.0f,
                        0.5f,
                        value -> cfg.windSmoothing = value);
                applyTooltip(this.windSmoothing, "tooltip.swinginglanterns.wind_smoothing");
                y += yOffset + rowHeight;
            }
            case MOVEMENT -> {
                y = addSectionHeader(y, "section.swinginglanterns.movement_speed");
                // Speed starts at 0.1, so the slider cannot stop the swing; the preview also
                // clamps speed at zero.
                this.speed = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.speed"),
                        cfg.speed,
                        0.1f,
                        3.0f,
                        value -> cfg.speed = value);
                applyTooltip(this.speed, "tooltip.swinginglanterns.speed");
                y += yOffset + rowHeight;
                this.windIndoorSpeed = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.wind_indoor_speed"),
                        cfg.windIndoorSpeed,
                        0.0f,
                        2.0f,
                        value -> cfg.windIndoorSpeed = value);
                // Indoor speed and intensity only take effect when lanterns move indoors, so they
                // grey out while that toggle is off.
                registerActiveRule(this.windIndoorSpeed, () -> cfg.windMoveIndoors);
                applyTooltip(this.windIndoorSpeed, "tooltip.swinginglanterns.wind_indoor_speed");
                y += yOffset + rowHeight;
                this.windIndoorIntensity = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.wind_indoor_intensity"),
                        cfg.windIndoorIntensity,
                        0.0f,
                        2.0f,
                        value -> cfg.windIndoorIntensity = value);
                registerActiveRule(this.windIndoorIntensity, () -> cfg.windMoveIndoors);
                applyTooltip(this.windIndoorIntensity, "tooltip.swinginglanterns.wind_indoor_intensity");
                y += yOffset + rowHeight;
                y = addSectionHeader(y, "section.swinginglanterns.movement_swing");
                // Changing chain swinging reloads the world renderer at once so the change shows
                // in the world behind the menu.
                this.windSwingChainsToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.wind_swing_chains",
                        () -> cfg.windSwingChains,
                        value -> cfg.windSwingChains = value,
                        LanternConfigScreen.this::reloadWorldRenderer);
                applyTooltip(this.windSwingChainsToggle, "tooltip.swinginglanterns.wind_swing_chains");
                y += yOffset + rowHeight;
                this.amplitudeX = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.amplitude_x"),
                        cfg.amplitudeX,
                        0.0f,
                        10.0f,
                        value -> cfg.amplitudeX = value);
                applyTooltip(this.amplitudeX, "tooltip.swinginglanterns.amplitude_x");
                y += yOffset + rowHeight;
                this.amplitudeZ = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.amplitude_z"),
                        cfg.amplitudeZ,
                        0.0f,
                        10.0f,
                        value -> cfg.amplitudeZ = value);
                applyTooltip(this.amplitudeZ, "tooltip.swinginglanterns.amplitude_z");
                y += yOffset + rowHeight;
                this.yaw = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.yaw"),
                        cfg.yawAmplitude,
                        0.0f,
                        5.0f,
                        value -> cfg.yawAmplitude = value);
                applyTooltip(this.yaw, "tooltip.swinginglanterns.yaw");
                y += yOffset + rowHeight;
                this.spin = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.spin"),
                        cfg.spinAmplitude,
                        0.0f,
                        5.0f,
                        value -> cfg.spinAmplitude = value);
                applyTooltip(this.spin, "tooltip.swinginglanterns.spin");
                y += yOffset + rowHeight;
                this.windRotationMultiplier = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.wind_rotation_multiplier"),
                        cfg.windRotationMultiplier,
                        0.0f,
                        2.5f,
                        value -> cfg.windRotationMultiplier = value);
                applyTooltip(this.windRotationMultiplier, "tooltip.swinginglanterns.wind_rotation_multiplier");
                y += yOffset + rowHeight;
                this.windDirectionalLean = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.wind_directional_lean"),
                        cfg.windDirectionalLean,
                        0.0f,
                        2.0f,
                        value -> cfg.windDirectionalLean = value);
                applyTooltip(this.windDirectionalLean, "tooltip.swinginglanterns.wind_directional_lean");
                y += yOffset + rowHeight;
                y = addSectionHeader(y, "section.swinginglanterns.movement_interaction");
                this.hitSwingForceMultiplier = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.hit_swing_force_multiplier"),
                        cfg.hitSwingForceMultiplier,
                        0.0f,
                        2.0f,
                        value -> cfg.hitSwingForceMultiplier = value);
                // At the bottom of its range this slider reads Off instead of 0.00.
                this.hitSwingForceMultiplier.withOffAtMin();
                applyTooltip(this.hitSwingForceMultiplier, "tooltip.swinginglanterns.hit_swing_force_multiplier");
                y += yOffset + rowHeight;
                this.playerPassThroughLanternCollidersToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.player_pass_through_lantern_colliders",
                        () -> cfg.playerPassThroughLanternColliders,
                        value -> cfg.playerPassThroughLanternColliders = value,
                        null);
                applyTooltip(this.playerPassThroughLanternCollidersToggle, "tooltip.swinginglanterns.player_pass_through_lantern_colliders");
                y += yOffset + rowHeight;
            }
            case PHYSICS -> {
                y = addSectionHeader(y, "section.swinginglanterns.physics_simulation");
                // Re-checking rules after the toggle greys out or restores every physics control
                // below that depends on physicsEnabled.
                this.physicsEnabledToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.physics_enabled",
                        () -> cfg.physicsEnabled,
                        value -> cfg.physicsEnabled = value,
                        this::updateScrollPositions);
                applyTooltip(this.physicsEnabledToggle, "tooltip.swinginglanterns.physics_enabled");
                y += yOffset + rowHeight;
                y = addSectionHeader(y, "section.swinginglanterns.physics_pendulum");
                this.physicsBlockHitImpulse = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_block_hit_impulse"),
                        cfg.physicsBlockHitImpulse,
                        0.5f,
                        9.0f,
                        value -> cfg.physicsBlockHitImpulse = value);
                // Each physics control carries the same rule, so all grey out together when
                // physics is off.
                registerActiveRule(this.physicsBlockHitImpulse, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsBlockHitImpulse, "tooltip.swinginglanterns.physics_block_hit_impulse");
                y += yOffset + rowHeight;
                this.physicsHitKnockbackPerLevel = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_hit_knockback_per_level"),
                        cfg.physicsHitKnockbackPerLevel,
                        0.0f,
                        5.0f,
                        value -> cfg.physicsHitKnockbackPerLevel = value);
                registerActiveRule(this.physicsHitKnockbackPerLevel, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsHitKnockbackPerLevel, "tooltip.swinginglanterns.physics_hit_knockback_per_level");
                y += yOffset + rowHeight;
                this.physicsRemotePlayerHitsToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.physics_remote_player_hits",
                        () -> cfg.physicsRemotePlayerHits,
                        value -> cfg.physicsRemotePlayerHits = value,
                        this::updateScrollPositions);
                registerActiveRule(this.physicsRemotePlayerHitsToggle, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsRemotePlayerHitsToggle, "tooltip.swinginglanterns.physics_remote_player_hits");
                y += yOffset + rowHeight;
                this.physicsPendulumGravity = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_pendulum_gravity"),
                        cfg.physicsPendulumGravity,
                        0.3f,
                        3.0f,
                        value -> cfg.physicsPendulumGravity = value);
                registerActiveRule(this.physicsPendulumGravity, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsPendulumGravity, "tooltip.swinginglanterns.physics_pendulum_gravity");
                y += yOffset + rowHeight;
                this.physicsPendulumDamping = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_pendulum_damping"),
                        cfg.physicsPendulumDamping,
                        0.01f,
                        0.25f,
                        value -> cfg.physicsPendulumDamping = value);
                registerActiveRule(this.physicsPendulumDamping, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsPendulumDamping, "tooltip.swinginglanterns.physics_pendulum_damping");
                y += yOffset + rowHeight;
                this.physicsChainVelocityToRelativeLag = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_chain_velocity_to_relative_lag"),
                        cfg.physicsChainVelocityToRelativeLag,
                        0.0f,
                        0.15f,
                        value -> cfg.physicsChainVelocityToRelativeLag = value);
                registerActiveRule(this.physicsChainVelocityToRelativeLag, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsChainVelocityToRelativeLag, "tooltip.swinginglanterns.physics_chain_velocity_to_relative_lag");
                y += yOffset + rowHeight;
                this.physicsLanternRelativeDampingMultiplier = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_lantern_relative_damping_multiplier"),
                        cfg.physicsLanternRelativeDampingMultiplier,
                        0.25f,
                        1.5f,
                        value -> cfg.physicsLanternRelativeDampingMultiplier = value);
                registerActiveRule(this.physicsLanternRelativeDampingMultiplier, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsLanternRelativeDampingMultiplier,
                        "tooltip.swinginglanterns.physics_lantern_relative_damping_multiplier");
                y += yOffset + rowHeight;
                y = addSectionHeader(y, "section.swinginglanterns.physics_hand");
                this.physicsHandHitOscillationDecayPerTick = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_hand_hit_oscillation_decay_per_tick"),
                        cfg.physicsHandHitOscillationDecayPerTick,
                        0.001f,
                        0.04f,
                        value -> cfg.physicsHandHitOscillationDecayPerTick = value);
                registerActiveRule(this.physicsHandHitOscillationDecayPerTick, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsHandHitOscillationDecayPerTick, "tooltip.swinginglanterns.physics_hand_hit_oscillation_decay_per_tick");
                y += yOffset + rowHeight;
                this.physicsHandHitDampingMinScale = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_hand_hit_damping_min_scale"),
                        cfg.physicsHandHitDampingMinScale,
                        0.1f,
                        1.0f,
                        value -> cfg.physicsHandHitDampingMinScale = value);
                registerActiveRule(this.physicsHandHitDampingMinScale, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsHandHitDampingMinScale, "tooltip.swinginglanterns.physics_hand_hit_damping_min_scale");
                y += yOffset + rowHeight;
                this.physicsHandHitRelativeDampingMinScale = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_hand_hit_relative_damping_min_scale"),
                        cfg.physicsHandHitRelativeDampingMinScale,
                        0.1f,
                        1.0f,
                        value -> cfg.physicsHandHitRelativeDampingMinScale = value);
                registerActiveRule(this.physicsHandHitRelativeDampingMinScale, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsHandHitRelativeDampingMinScale, "tooltip.swinginglanterns.physics_hand_hit_relative_damping_min_scale");
                y += yOffset + rowHeight;
                y = addSectionHeader(y, "section.swinginglanterns.physics_performance");
                // Integer sliders for tick counts and distances; values are rounded and clamped to
                // their ranges.
                this.physicsWakeTicks = addScrollIntSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_wake_ticks"),
                        cfg.physicsWakeTicks,
                        20,
                        400,
                        value -> cfg.physicsWakeTicks = value);
                registerActiveRule(this.physicsWakeTicks, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsWakeTicks, "tooltip.swinginglanterns.physics_wake_ticks");
                y += yOffset + rowHeight;
                this.physicsSimulationDistance = addScrollIntSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_simulation_distance"),
                        cfg.physicsSimulationDistance,
                        16,
                        256,
                        value -> cfg.physicsSimulationDistance = value);
                registerActiveRule(this.physicsSimulationDistance, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsSimulationDistance, "tooltip.swinginglanterns.physics_simulation_distance");
                y += yOffset + rowHeight;
                y = addSectionHeader(y, "section.swinginglanterns.physics_explosions");
                // This toggle's own rule depends on physicsEnabled, and toggling it re-checks the
                // force and radius rules below.
                this.physicsExplosionBurstEnabledToggle = addConfigToggle(sliderX, y, sliderWidth, yOffset,
                        "option.swinginglanterns.physics_explosion_burst_enabled",
                        () -> cfg.physicsExplosionBurstEnabled,
                        value -> cfg.physicsExplosionBurstEnabled = value,
                        this::updateScrollPositions);
                registerActiveRule(this.physicsExplosionBurstEnabledToggle, () -> cfg.physicsEnabled);
                applyTooltip(this.physicsExplosionBurstEnabledToggle, "tooltip.swinginglanterns.physics_explosion_burst_enabled");
                y += yOffset + rowHeight;
                this.physicsExplosionBurstForce = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_explosion_burst_force"),
                        cfg.physicsExplosionBurstForce,
                        0.0f,
                        3.0f,
                        value -> cfg.physicsExplosionBurstForce = value);
                // Force and radius need both physics and the explosion burst enabled.
                registerActiveRule(this.physicsExplosionBurstForce, () -> cfg.physicsEnabled && cfg.physicsExplosionBurstEnabled);
                applyTooltip(this.physicsExplosionBurstForce, "tooltip.swinginglanterns.physics_explosion_burst_force");
                y += yOffset + rowHeight;
                this.physicsExplosionBurstRadius = addScrollSlider(sliderX, y, sliderWidth,
                        Component.translatable("option.swinginglanterns.physics_explosion_burst_radius"),
                        cfg.physicsExplosionBurstRadius,
                        0.0f,
                        3.0f,
                        value -> cfg.physicsExplosionBurstRadius = value);
                registerActiveRule(this.physicsExplosionBurstRadius, () -> cfg.physicsEnabled && cfg.physicsExplosionBurstEnabled);
                applyTooltip(this.physicsExplosionBurstRadius, "tooltip.swinginglanterns.physics_explosion_burst_radius");
                y += yOffset + rowHeight;
            }
        }

        // Drops the trailing 8 px gap after the last row and adds the bottom inset. On the weather
        // tab y ends 302 px into the list, giving 302 − 8 + 6 = 300.
        this.scrollContentHeight = Math.max(0, y - rowHeight - this.scrollAreaY + SCROLL_INSET);
        // Places every entry for the reset offset and applies the active rules once before the
        // first frame.
        updateScrollPositions();

        // Added last because it reads previewHeight, which is final by now.
        addFooterButtons();
    }

    /**
     * Places Undo and Done side by side under the preview panel, sized to their text with minimum
     * widths.
     */
    private void addFooterButtons() {
        Component undoLabel = Component.translatable("gui.swinginglanterns.undo_changes");
        Component doneLabel = Component.translatable("gui.swinginglanterns.done");
        int panelInset = PREVIEW_PADDING * 2;
        int availableWidth = Math.max(0, this.previewWidth - panelInset);
        int undoWidth = Math.max(110, this.font.width(undoLabel) + 16);
        int doneWidth = Math.max(70, this.font.width(doneLabel) + 16);
        int totalWidth = undoWidth + FOOTER_BUTTON_GAP + doneWidth;
        // When both do not fit inside the padded panel they split it evenly: a 160 px preview
        // leaves 148, the 188 px pair does not fit, so each gets (148 − 8) / 2 = 70.
        if (totalWidth > availableWidth) {
            int halfWidth = Math.max(40, (availableWidth - FOOTER_BUTTON_GAP) / 2);
            undoWidth = halfWidth;
            doneWidth = halfWidth;
        }
        int buttonX = this.previewX + PREVIEW_PADDING;
        // Just below the preview panel, inside the footer band reserved in previewHeight.
        int buttonY = this.previewY + this.previewHeight + FOOTER_BUTTON_GAP;
        this.undoChangesButton = this.addRenderableWidget(Button.builder(
                undoLabel,
                button -> undoChanges()
        ).bounds(buttonX, buttonY, undoWidth, FOOTER_BUTTON_HEIGHT).build());
        this.doneButton = this.addRenderableWidget(Button.builder(
                doneLabel,
                button -> onClose()
        ).bounds(buttonX + undoWidth + FOOTER_BUTTON_GAP, buttonY, doneWidth, FOOTER_BUTTON_HEIGHT).build());
    }

    /**
     * Declaration order sets the order of the tab buttons; each constant carries only its
     * translation key.
     */
    private enum Tab {
        WEATHER("gui.swinginglanterns.tab.weather"),
        MOVEMENT("gui.swinginglanterns.tab.wind"),
        PHYSICS("gui.swinginglanterns.tab.physics");

        private final String key;

        Tab(String key) {
            this.key = key;
        }

        Component label() {
            return Component.translatable(key);
        }
    }

    /**
     * Creates the slider at the 20 px row height used by every row and registers it as a scroll
     * entry at its unscrolled y.
     */
    private FloatSlider addScrollSlider(
            int x,
            int y,
            int width,
            Component label,
            float current,
            float min,
            float max,
            ValueConsumer consumer
    ) {
        FloatSlider slider = new FloatSlider(x, y, width, 20, label, current, min, max, consumer);
        addScrollWidget(slider, y);
        return slider;
    }

    private IntSlider addScrollIntSlider(
            int x,
            int y,
            int width,
            Component label,
            int current,
            int min,
            int max,
            IntValueConsumer consumer
    ) {
        IntSlider slider = new IntSlider(x, y, width, 20, label, current, min, max, consumer);
        addScrollWidget(slider, y);
        return slider;
    }

    /**
     * Builds a two-state button whose label shows the option and On or Off; the press flips the
     * value, relabels, runs the optional follow-up, then saves.
     */
    private Button addConfigToggle(
            int x,
            int y,
            int width,
            int height,
            String key,
            BooleanSupplier getter,
            BooleanValueConsumer setter,
            Runnable afterToggle
    ) {
        Button button = Button.builder(
                toggleLabel(key, getter.getAsBoolean()),
                btn -> {
                    // Reads the config again on every press, so the toggle always flips the
                    // current value even after Reset or Undo changed it.
                    boolean next = !getter.getAsBoolean();
                    setter.accept(next);
                    btn.setMessage(toggleLabel(key, next));
                    // The follow-up runs before saving; it is used for rule re-checks, label
                    // refreshes and the renderer reload.
                    if (afterToggle != null) {
                        afterToggle.run();
                    }
                    SwingingLanterns.CONFIG.save();
                }
        ).bounds(x, y, width, height).build();
        addScrollWidget(button, y);
        return button;
    }

    /**
     * addWidget registers the widget for input only, not for the screen's own drawing;
     * renderScrollArea draws these widgets itself under a scissor so they are clipped to the list.
     */
    private <T extends AbstractWidget> T addScrollWidget(T widget, int baseY) {
        this.scrollEntries.add(new ScrollEntry(widget, baseY));
        this.addWidget(widget);
        return widget;
    }

    /**
     * Keeps one rule per widget; a later call for the same widget replaces the earlier rule.
     */
    private void registerActiveRule(AbstractWidget widget, BooleanSupplier rule) {
        if (widget == null || rule == null) {
            return;
        }
        this.activeRules.put(widget, rule);
    }

    /**
     * Raises the overflow to the first row or header offset at or beyond it, so the last scroll
     * position starts on a row. Example: content 300 in a 200 px area overflows by 100; weather
     * rows sit at offsets 6, 28, 56, 84, 112…, so the maximum becomes 112.
     */
    private int snappedMaxScroll() {
        int raw = Math.max(0, this.scrollContentHeight - this.scrollAreaHeight);
        if (raw <= 0) {
            return 0;
        }
        int best = Integer.MAX_VALUE;
        for (ScrollEntry entry : this.scrollEntries) {
            int y = entry.baseY() - this.scrollAreaY;
            if (y >= raw && y < best) {
                best = y;
            }
        }
        for (SectionHeader header : this.sectionHeaders) {
            int y = header.baseY() - this.scrollAreaY;
            if (y >= raw && y < best) {
                best = y;
            }
        }
        // If no stop lies at or past the overflow, the raw overflow is used.
        return best == Integer.MAX_VALUE ? raw : best;
    }

    /**
     * Returns the candidate nearest to the offset among 0, the maximum, and every row or header
     * offset strictly between them; ties keep the earlier candidate. Example: offset 60 with
     * maximum 112 picks 56, which is 4 away.
     */
    private double snapToRow(double offset, int maxScroll) {
        if (maxScroll <= 0) {
            return 0.0;
        }

        double best = 0.0;
        double bestDist = Math.abs(offset);
        double endDist = Math.abs(offset - maxScroll);
        if (endDist < bestDist) {
            best = maxScroll;
            bestDist = endDist;
        }

        for (ScrollEntry entry : this.scrollEntries) {
            double rowOffset = entry.baseY() - this.scrollAreaY;
            // Stops at or below zero and at or above the maximum are skipped because 0 and the
            // maximum were already considered.
            if (rowOffset <= 0.0 || rowOffset >= maxScroll) {
                continue;
            }
            double dist = Math.abs(offset - rowOffset);
            if (dist < bestDist) {
                bestDist = dist;
                best = rowOffset;
            }
        }

        for (SectionHeader header : this.sectionHeaders) {
            double rowOffset = header.baseY() - this.scrollAreaY;
            if (rowOffset <= 0.0 || rowOffset >= maxScroll) {
                continue;
            }
            double dist = Math.abs(offset - rowOffset);
            if (dist < bestDist) {
                bestDist = dist;
                best = rowOffset;
            }
        }

        return best;
    }

    /**
     * Clamps and snaps the offset, then moves each scroll widget, hides any that are not fully
     * inside the list, and enables only visible widgets whose rule passes.
     */
    private void updateScrollPositions() {
        int maxScroll = snappedMaxScroll();
        this.scrollOffset = Mth.clamp(this.scrollOffset, 0.0, maxScroll);
        this.scrollOffset = snapToRow(this.scrollOffset, maxScroll);

        for (ScrollEntry entry : this.scrollEntries) {
            AbstractWidget widget = entry.widget();
            int y = entry.baseY() - (int) Math.round(this.scrollOffset);
            widget.setY(y);
            // A widget counts as visible only when all of it fits in the list area, so partly
            // clipped rows are hidden and cannot be clicked.
            boolean visible = y >= this.scrollAreaY
                    && y + widget.getHeight() <= this.scrollAreaY + this.scrollAreaHeight;
            BooleanSupplier rule = this.activeRules.get(widget);
            boolean active = rule == null || rule.getAsBoolean();
            widget.visible = visible;
            // Hidden widgets are also made inactive, so they take no clicks outside the clipped
            // area.
            widget.active = visible && active;
        }
    }

    /**
     * Tooltip text comes from the given translation key; a null widget is ignored.
     */
    private static void applyTooltip(AbstractWidget widget, String key) {
        if (widget != null) {
            widget.setTooltip(Tooltip.create(Component.translatable(key)));
        }
    }

    /**
     * Splits the preview panel into the controls block and the lantern area. With a 9 px line
     * height the controls want 6 + 9 + 2 + 60 + 6 + 6 = 89 px, but they give way so the lantern
     * area keeps at least 80 px plus padding.
     */
    private void initPreviewControls() {
        int rowGap = PREVIEW_ROW_GAP;
        int desiredHeight = PREVIEW_PADDING + this.font.lineHeight + PREVIEW_CONTROLS_LABEL_GAP
                + (FOOTER_BUTTON_HEIGHT * 3) + (rowGap * 2) + PREVIEW_PADDING;
        // With previewHeight 286 this allows 286 − 92 = 194, so the full 89 is used and the
        // content starts 95 px below the panel top.
        int maxControlsHeight = this.previewHeight - (PREVIEW_MIN_CONTENT + PREVIEW_PADDING * 2);
        this.previewControlsHeight = Math.min(desiredHeight, Math.max(0, maxControlsHeight));
        this.previewContentX = this.previewX + PREVIEW_PADDING;
        this.previewContentY = this.previewY + this.previewControlsHeight + PREVIEW_PADDING;
        this.previewContentWidth = Math.max(0, this.previewWidth - PREVIEW_PADDING * 2);
        this.previewContentHeight = Math.max(0, this.previewHeight - this.previewControlsHeight - PREVIEW_PADDING * 2);

        int row1Y = this.previewY + PREVIEW_PADDING + this.font.lineHeight + PREVIEW_CONTROLS_LABEL_GAP;
        int row2Y = row1Y + FOOTER_BUTTON_HEIGHT + rowGap;
        int row3Y = row2Y + FOOTER_BUTTON_HEIGHT + rowGap;
        int controlWidth = Math.max(0, this.previewWidth - PREVIEW_PADDING * 2);
        // Two columns split the padded width minus a 4 px gap; a 160 px preview gives (148 − 4) /
        // 2 = 72 px each. The fifth toggle sits alone in the left column of the third row.
        int column = Math.max(1, (controlWidth - PREVIEW_BUTTON_GAP) / 2);
        int baseX = this.previewX + PREVIEW_PADDING;

        // Turning rain off also clears thunder and snow, since both imply rain in the preview.
        this.previewRainToggle = this.addRenderableWidget(Button.builder(
                toggleLabel("gui.swinginglanterns.preview.rain", PREVIEW_STATE.rain),
                button -> {
                    PREVIEW_STATE.rain = !PREVIEW_STATE.rain;
                    if (!PREVIEW_STATE.rain) {
                        PREVIEW_STATE.thunder = false;
                        PREVIEW_STATE.snow = false;
                    }
                    updatePreviewControlLabels();
                }
        ).bounds(baseX, row1Y, column, FOOTER_BUTTON_HEIGHT).build());
        // Turning thunder on forces rain on and snow off; thunder and snow never hold together.
        this.previewThunderToggle = this.addRenderableWidget(Button.builder(
                toggleLabel("gui.swinginglanterns.preview.thunder", PREVIEW_STATE.thunder),
                button -> {
                    PREVIEW_STATE.thunder = !PREVIEW_STATE.thunder;
                    if (PREVIEW_STATE.thunder) {
                        PREVIEW_STATE.rain = true;
                        PREVIEW_STATE.snow = false;
                    }
                    updatePreviewControlLabels();
                }
        ).bounds(baseX + column + PREVIEW_BUTTON_GAP, row1Y, column, FOOTER_BUTTON_HEIGHT).build());
        // Turning snow on forces rain on and clears thunder.
        this.previewSnowToggle = this.addRenderableWidget(Button.builder(
                toggleLabel("gui.swinginglanterns.preview.snow", PREVIEW_STATE.snow),
                button -> {
                    PREVIEW_STATE.snow = !PREVIEW_STATE.snow;
                    if (PREVIEW_STATE.snow) {
                        PREVIEW_STATE.rain = true;
                        PREVIEW_STATE.thunder = false;
                    }
                    updatePreviewControlLabels();
                }
        ).bounds(baseX, row2Y, column, FOOTER_BUTTON_HEIGHT).build());
        this.previewIndoorsToggle = this.addRenderableWidget(Button.builder(
                toggleLabel("gui.swinginglanterns.preview.indoors", PREVIEW_STATE.indoors),
                button -> {
                    PREVIEW_STATE.indoors = !PREVIEW_STATE.indoors;
                    updatePreviewControlLabels();
                }
        ).bounds(baseX + column + PREVIEW_BUTTON_GAP, row2Y, column, FOOTER_BUTTON_HEIGHT).build());
        this.previewNightToggle = this.addRenderableWidget(Button.builder(
                toggleLabel("gui.swinginglanterns.preview.night", PREVIEW_STATE.night),
                button -> {
                    PREVIEW_STATE.night = !PREVIEW_STATE.night;
                    updatePreviewControlLabels();
                }
        ).bounds(baseX, row3Y, column, FOOTER_BUTTON_HEIGHT).build());

        // Sets the labels and the thunder button's enabled state to match the static state, which
        // may carry over from an earlier screen.
        updatePreviewControlLabels();
    }

    /**
     * Relabels all preview toggles from PREVIEW_STATE; null checks cover calls made before every
     * button exists.
     */
    private void updatePreviewControlLabels() {
        if (this.previewRainToggle != null) {
            this.previewRainToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.rain", PREVIEW_STATE.rain));
        }
        if (this.previewThunderToggle != null) {
            this.previewThunderToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.thunder", PREVIEW_STATE.thunder));
            // Thunder cannot be chosen while snow is on; snow must be turned off first.
            this.previewThunderToggle.active = !PREVIEW_STATE.snow;
        }
        if (this.previewSnowToggle != null) {
            this.previewSnowToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.snow", PREVIEW_STATE.snow));
        }
        if (this.previewIndoorsToggle != null) {
            this.previewIndoorsToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.indoors", PREVIEW_STATE.indoors));
        }
        if (this.previewNightToggle != null) {
            this.previewNightToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.night", PREVIEW_STATE.night));
        }
    }

    /**
     * Builds "label: On/Off" from translation keys; the pass-through option gets an extra note
     * when it is on but the connected server lacks support.
     */
    private Component toggleLabel(String key, boolean enabled) {
        MutableComponent label = Component.translatable(key)
                .copy()
                .append(": ")
                .append(Component.translatable(enabled ? "options.on" : "options.off"));
        // The note appears only when the option is on, because an off setting is not overruled.
        if (enabled && "option.swinginglanterns.player_pass_through_lantern_colliders".equals(key) && isPassThroughOverruled()) {
            label.append(Component.translatable("option.swinginglanterns.player_pass_through_lantern_colliders.server_missing"));
        }
        return label;
    }

    /**
     * True only while in a world whose server does not report pass-through support; on menus with
     * no level it is false.
     */
    private static boolean isPassThroughOverruled() {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.level != null && !LanternPlayerCollisionControl.isServerSupportingPassThrough();
    }

    /**
     * A null mode counts as OUTDOOR_ONLY; OFF becomes OUTDOOR_ONLY and any other mode becomes OFF,
     * so the button swaps between those two states.
     */
    private static void cycleWeatherEffectMode(LanternConfig cfg) {
        LanternConfig.WeatherEffectMode mode = cfg.weatherEffectMode == null
                ? LanternConfig.WeatherEffectMode.OUTDOOR_ONLY
                : cfg.weatherEffectMode;
        cfg.weatherEffectMode = mode == LanternConfig.WeatherEffectMode.OFF
                ? LanternConfig.WeatherEffectMode.OUTDOOR_ONLY
                : LanternConfig.WeatherEffectMode.OFF;
    }

    /**
     * Uses the same null default as cycleWeatherEffectMode so the label matches what the next
     * press cycles from.
     */
    private static Component weatherEffectLabel(LanternConfig cfg) {
        LanternConfig.WeatherEffectMode mode = cfg.weatherEffectMode == null
                ? LanternConfig.WeatherEffectMode.OUTDOOR_ONLY
                : cfg.weatherEffectMode;
        String modeKey = switch (mode) {
            case OFF -> "option.swinginglanterns.weather_effect.off";
            case OUTDOOR_ONLY -> "option.swinginglanterns.weather_effect.outdoor_only";
            case EVERYWHERE -> "option.swinginglanterns.weather_effect.outdoor_only";
        };
        return Component.translatable("option.swinginglanterns.weather_effect")
                .copy()
                .append(": ")
                .append(Component.translatable(modeKey));
    }

    /**
     * A null rate counts as MEDIUM, so the first press gives HIGH; otherwise LOW goes to MEDIUM,
     * MEDIUM to HIGH, HIGH back to LOW.
     */
    private static void cycleWindSampleRate(LanternConfig cfg) {
        LanternConfig.WindSampleRate rate = cfg.windSampleRate == null
                ? LanternConfig.WindSampleRate.MEDIUM
                : cfg.windSampleRate;
        cfg.windSampleRate = switch (rate) {
            case LOW -> LanternConfig.WindSampleRate.MEDIUM;
            case MEDIUM -> LanternConfig.WindSampleRate.HIGH;
            case HIGH -> LanternConfig.WindSampleRate.LOW;
        };
    }

    /**
     * Label uses the same MEDIUM default for null as the cycle method.
     */
    private static Component windSampleRateLabel(LanternConfig cfg) {
        LanternConfig.WindSampleRate rate = cfg.windSampleRate == null
                ? LanternConfig.WindSampleRate.MEDIUM
                : cfg.windSampleRate;
        String key = switch (rate) {
            case LOW -> "option.swinginglanterns.wind_sample_rate.low";
            case MEDIUM -> "option.swinginglanterns.wind_sample_rate.medium";
            case HIGH -> "option.swinginglanterns.wind_sample_rate.high";
        };
        return Component.translatable("option.swinginglanterns.wind_sample_rate")
                .copy()
                .append(": ")
                .append(Component.translatable(key));
    }

    /**
     * Changes are saved as they are made, so closing only returns to the parent screen.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * Remembers chain swinging before the reset so the world renderer is reloaded only if that
     * setting actually changed.
     */
    private void resetToDefaults() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        boolean previousSwingChains = cfg.windSwingChains;
        cfg.resetToDefaults();
        refreshWidgetsFromConfig(cfg, previousSwingChains);
        SwingingLanterns.CONFIG.save();
    }

    /**
     * Restores every field from the snapshot taken in init; does nothing if either the live config
     * or the snapshot is null.
     */
    private void undoChanges() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        if (cfg == null || this.initialConfig == null) {
            return;
        }
        boolean previousSwingChains = cfg.windSwingChains;
        copyConfigValues(cfg, this.initialConfig);
        refreshWidgetsFromConfig(cfg, previousSwingChains);
        SwingingLanterns.CONFIG.save();
    }

    /**
     * Pushes config values into whichever widgets this instance built; sliders are set directly,
     * so their consumers and saves do not fire, and the caller saves once afterwards.
     */
    private void refreshWidgetsFromConfig(LanternConfig cfg, boolean previousSwingChains) {
        if (this.amplitudeX != null) {
            this.amplitudeX.setActualValue(cfg.amplitudeX);
        }
        if (this.amplitudeZ != null) {
            this.amplitudeZ.setActualValue(cfg.amplitudeZ);
        }
        if (this.yaw != null) {
            this.yaw.setActualValue(cfg.yawAmplitude);
        }
        if (this.spin != null) {
            this.spin.setActualValue(cfg.spinAmplitude);
        }
        if (this.speed != null) {
            this.speed.setActualValue(cfg.speed);
        }
        if (this.windIndoorSpeed != null) {
            this.windIndoorSpeed.setActualValue(cfg.windIndoorSpeed);
        }
        if (this.windIndoorIntensity != null) {
            this.windIndoorIntensity.setActualValue(cfg.windIndoorIntensity);
        }
        if (this.windSmoothing != null) {
            this.windSmoothing.setActualValue(cfg.windSmoothing);
        }
        if (this.windRaycastLength != null) {
            this.windRaycastLength.setActualValue(Math.round(cfg.windRaycastLength));
        }
        if (this.windRotationMultiplier != null) {
            this.windRotationMultiplier.setActualValue(cfg.windRotationMultiplier);
        }
        if (this.windDirectionalLean != null) {
            this.windDirectionalLean.setActualValue(cfg.windDirectionalLean);
        }
        if (this.hitSwingForceMultiplier != null) {
            this.hitSwingForceMultiplier.setActualValue(cfg.hitSwingForceMultiplier);
        }
        if (this.physicsHitKnockbackPerLevel != null) {
            this.physicsHitKnockbackPerLevel.setActualValue(cfg.physicsHitKnockbackPerLevel);
        }
        if (this.physicsRemotePlayerHitsToggle != null) {
            this.physicsRemotePlayerHitsToggle.setMessage(toggleLabel("option.swinginglanterns.physics_remote_player_hits", cfg.physicsRemotePlayerHits));
        }
        if (this.physicsBlockHitImpulse != null) {
            this.physicsBlockHitImpulse.setActualValue(cfg.physicsBlockHitImpulse);
        }
        if (this.physicsPendulumGravity != null) {
            this.physicsPendulumGravity.setActualValue(cfg.physicsPendulumGravity);
        }
        if (this.physicsPendulumDamping != null) {
            this.physicsPendulumDamping.setActualValue(cfg.physicsPendulumDamping);
        }
        if (this.physicsChainVelocityToRelativeLag != null) {
            this.physicsChainVelocityToRelativeLag.setActualValue(cfg.physicsChainVelocityToRelativeLag);
        }
        if (this.physicsLanternRelativeDampingMultiplier != null) {
            this.physicsLanternRelativeDampingMultiplier.setActualValue(cfg.physicsLanternRelativeDampingMultiplier);
        }
        if (this.physicsHandHitOscillationDecayPerTick != null) {
            this.physicsHandHitOscillationDecayPerTick.setActualValue(cfg.physicsHandHitOscillationDecayPerTick);
        }
        if (this.physicsHandHitDampingMinScale != null) {
            this.physicsHandHitDampingMinScale.setActualValue(cfg.physicsHandHitDampingMinScale);
        }
        if (this.physicsHandHitRelativeDampingMinScale != null) {
            this.physicsHandHitRelativeDampingMinScale.setActualValue(cfg.physicsHandHitRelativeDampingMinScale);
        }
        if (this.physicsWakeTicks != null) {
            this.physicsWakeTicks.setActualValue(cfg.physicsWakeTicks);
        }
        if (this.physicsSimulationDistance != null) {
            this.physicsSimulationDistance.setActualValue(cfg.physicsSimulationDistance);
        }
        if (this.physicsExplosionBurstForce != null) {
            this.physicsExplosionBurstForce.setActualValue(cfg.physicsExplosionBurstForce);
        }
        if (this.physicsExplosionBurstRadius != null) {
            this.physicsExplosionBurstRadius.setActualValue(cfg.physicsExplosionBurstRadius);
        }
        if (this.physicsExplosionBurstEnabledToggle != null) {
            this.physicsExplosionBurstEnabledToggle.setMessage(toggleLabel("option.swinginglanterns.physics_explosion_burst_enabled", cfg.physicsExplosionBurstEnabled));
        }
        if (this.physicsEnabledToggle != null) {
            this.physicsEnabledToggle.setMessage(toggleLabel("option.swinginglanterns.physics_enabled", cfg.physicsEnabled));
        }
        if (this.playerPassThroughLanternCollidersToggle != null) {
            this.playerPassThroughLanternCollidersToggle.setMessage(toggleLabel("option.swinginglanterns.player_pass_through_lantern_colliders", cfg.playerPassThroughLanternColliders));
        }
        if (this.windSwingChainsToggle != null) {
            this.windSwingChainsToggle.setMessage(toggleLabel("option.swinginglanterns.wind_swing_chains", cfg.windSwingChains));
        }
        if (this.windMoveIndoorsToggle != null) {
            this.windMoveIndoorsToggle.setMessage(toggleLabel("option.swinginglanterns.wind_move_indoors", cfg.windMoveIndoors));
        }
        if (this.windWeatherBoostIndoorsToggle != null) {
            this.windWeatherBoostIndoorsToggle.setMessage(toggleLabel("option.swinginglanterns.wind_weather_boost_indoors", cfg.windWeatherBoostIndoors));
        }
        if (this.windNightBoostToggle != null) {
            this.windNightBoostToggle.setMessage(toggleLabel("option.swinginglanterns.wind_night_boost", cfg.windNightBoost));
        }
        if (this.windSnowBoost != null) {
            this.windSnowBoost.setActualValue(cfg.windSnowBoost);
        }
        if (this.windSampleRateButton != null) {
            this.windSampleRateButton.setMessage(windSampleRateLabel(cfg));
        }
        if (this.windSkylightCheckToggle != null) {
            this.windSkylightCheckToggle.setMessage(toggleLabel("option.swinginglanterns.wind_skylight_check", cfg.windSkylightCheck));
        }
        if (this.weatherEffectButton != null) {
            this.weatherEffectButton.setMessage(weatherEffectLabel(cfg));
        }
        // Re-runs the rules because Reset or Undo may have changed physicsEnabled, windMoveIndoors
        // or other fields that gate other controls.
        updateScrollPositions();
        // The renderer reload is costly, so it runs only when the chain swing value flipped.
        if (cfg.windSwingChains != previousSwingChains) {
            reloadWorldRenderer();
        }
    }

    /**
     * allChanged makes the level renderer rebuild all loaded chunk meshes; it is skipped when no
     * client or renderer exists.
     */
    private void reloadWorldRenderer() {
        if (this.minecraft != null && this.minecraft.levelRenderer != null) {
            this.minecraft.levelRenderer.allChanged();
        }
    }

    /**
     * Snapshot for Undo, built on a fresh config and filled field by field.
     */
    private static LanternConfig copyConfig(LanternConfig cfg) {
        LanternConfig copy = new LanternConfig();
        copyConfigValues(copy, cfg);
        return copy;
    }

    /**
     * Copies every listed field, including ones this screen has no control for, so Undo also
     * restores those values.
     */
    private static void copyConfigValues(LanternConfig target, LanternConfig source) {
        target.schemaVersion = source.schemaVersion;
        target.amplitudeX = source.amplitudeX;
        target.amplitudeZ = source.amplitudeZ;
        target.yawAmplitude = source.yawAmplitude;
        target.spinAmplitude = source.spinAmplitude;
        target.speed = source.speed;
        target.windIndoorSpeed = source.windIndoorSpeed;
        target.windIndoorIntensity = source.windIndoorIntensity;
        target.windSmoothing = source.windSmoothing;
        target.windRotationMultiplier = source.windRotationMultiplier;
        target.windDirectionalLean = source.windDirectionalLean;
        target.hitSwingForceMultiplier = source.hitSwingForceMultiplier;
        target.physicsEnabled = source.physicsEnabled;
        target.physicsBlockHitImpulse = source.physicsBlockHitImpulse;
        target.physicsHitKnockbackPerLevel = source.physicsHitKnockbackPerLevel;
        target.physicsRemotePlayerHits = source.physicsRemotePlayerHits;
        target.physicsAuroraWallLanterns = source.physicsAuroraWallLanterns;
        target.physicsPendulumGravity = source.physicsPendulumGravity;
        target.physicsPendulumDamping = source.physicsPendulumDamping;
        target.physicsChainVelocityToRelativeLag = source.physicsChainVelocityToRelativeLag;
        target.physicsLanternRelativeDampingMultiplier = source.physicsLanternRelativeDampingMultiplier;
        target.physicsHandHitOscillationDecayPerTick = source.physicsHandHitOscillationDecayPerTick;
        target.physicsHandHitDampingMinScale = source.physicsHandHitDampingMinScale;
        target.physicsHandHitRelativeDampingMinScale = source.physicsHandHitRelativeDampingMinScale;
        target.physicsWakeTicks = source.physicsWakeTicks;
        target.physicsExplosionBurstEnabled = source.physicsExplosionBurstEnabled;
        target.physicsExplosionBurstForce = source.physicsExplosionBurstForce;
        target.physicsExplosionBurstRadius = source.physicsExplosionBurstRadius;
        target.physicsSimulationDistance = source.physicsSimulationDistance;
        target.playerPassThroughLanternColliders = source.playerPassThroughLanternColliders;
        target.windSwingChains = source.windSwingChains;
        target.windMoveIndoors = source.windMoveIndoors;
        target.windWeatherBoostIndoors = source.windWeatherBoostIndoors;
        target.windNightBoost = source.windNightBoost;
        target.windSnowBoost = source.windSnowBoost;
        target.windRaycastLength = source.windRaycastLength;
        target.windSkylightCheck = source.windSkylightCheck;
        target.windSampleRate = source.windSampleRate;
        target.windExposureTransitionSeconds = source.windExposureTransitionSeconds;
        target.debugOverlayKeybindEnabled = source.debugOverlayKeybindEnabled;
        target.weatherEffectMode = source.weatherEffectMode;
    }

    /**
     * Maps a float range onto the slider's 0 to 1 position, shows two decimals, writes into the
     * config through the consumer on each change and saves.
     */
    private static final class FloatSlider extends AbstractSliderButton {
        private final Component label;
        private final float min;
        private final float max;
        private final ValueConsumer consumer;
        private boolean offAtMin;

        private FloatSlider(
                int x,
                int y,
                int width,
                int height,
                Component label,
                float current,
                float min,
                float max,
                ValueConsumer consumer
        ) {
            // The starting position is the fraction of the range; speed 1.0 on 0.1 to 3.0 gives
            // 0.9 / 2.9 ≈ 0.31.
            super(x, y, width, height, Component.empty(), (current - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            updateMessage();
        }

        /**
         * Enables the Off label at the minimum and relabels at once so the first frame already
         * shows it.
         */
        private FloatSlider withOffAtMin() {
            this.offAtMin = true;
            updateMessage();
            return this;
        }

        @Override
        protected void updateMessage() {
            float current = getValue();
            // A small tolerance absorbs float error so a slider dragged fully left still reads
            // Off.
            if (this.offAtMin && current <= this.min + 0.0001f) {
                setMessage(this.label.copy().append(": ").append(Component.translatable("options.off")));
                return;
            }
            // Formats the translated label with the value, for example "label: 1.50".
            setMessage(Component.literal(String.format("%s: %.2f", this.label.getString(), current)));
        }

        @Override
        protected void applyValue() {
            float value = getValue();
            this.consumer.accept(value);
            SwingingLanterns.CONFIG.save();
        }

        /**
         * Converts the normalized position back to the range; position 0.5 on 0 to 10 gives 5.0.
         */
        private float getValue() {
            return (float) (this.min + (this.value * (this.max - this.min)));
        }

        /**
         * Used by Reset and Undo; values outside the range are pinned to the ends, and applyValue
         * does not run, so nothing is saved here.
         */
        private void setActualValue(float actual) {
            this.value = Mth.clamp((actual - this.min) / (this.max - this.min), 0.0f, 1.0f);
            updateMessage();
        }
    }

    /**
     * Integer counterpart of FloatSlider, which rounds the position to whole values and snaps the
     * knob to the matching step.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final Component label;
        private final int min;
        private final int max;
        private final IntValueConsumer consumer;

        private IntSlider(
                int x,
                int y,
                int width,
                int height,
                Component label,
                int current,
                int min,
                int max,
                IntValueConsumer consumer
        ) {
            super(x, y, width, height, Component.empty(), (double) (current - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format("%s: %d", this.label.getString(), getValue())));
        }

        @Override
        protected void applyValue() {
            int value = getValue();
            this.consumer.accept(value);
            // Moves the knob back to the exact step for the rounded value; on 4 to 40, position
            // 0.51 gives 22.36, rounded to 22, and the knob returns to 0.5.
            this.value = (double) (value - this.min) / (this.max - this.min);
            SwingingLanterns.CONFIG.save();
        }

        private int getValue() {
            // Rounds, then clamps to guard the ends of the range.
            int raw = (int) Math.round(this.min + (this.value * (this.max - this.min)));
            return Mth.clamp(raw, this.min, this.max);
        }

        /**
         * Clamps first so an out-of-range config value still leaves the position between 0 and 1.
         */
        private void setActualValue(int actual) {
            int clamped = Mth.clamp(actual, this.min, this.max);
            this.value = (double) (clamped - this.min) / (this.max - this.min);
            updateMessage();
        }
    }

    /**
     * Primitive-typed callbacks, so the slider and toggle setters take float, int and boolean
     * without boxing.
     */
    @FunctionalInterface
    private interface ValueConsumer {
        void accept(float value);
    }

    @FunctionalInterface
    private interface IntValueConsumer {
        void accept(int value);
    }

    @FunctionalInterface
    private interface BooleanValueConsumer {
        void accept(boolean value);
    }

    /**
     * Draws in layers: background, preview panel with the 3D lantern, section headers, the
     * directly added widgets, the title, then the clipped scroll list and its bar.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Background
        context.fillGradient(0, 0, this.width, this.height, 0xC0101010, 0xD0101010);

        renderPreview(context, delta);
        renderSectionHeaders(context);
        // Draws the reset, tab, preview toggle and footer buttons; scroll widgets are not in that
        // set and come afterwards.
        super.render(context, mouseX, mouseY, delta);
        context.drawString(this.font, this.title, 16, 11, 0xFFFFFFFF);
        renderScrollArea(context, mouseX, mouseY, delta);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The background is drawn in render() instead.
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left presses inside the lantern area start a rotation drag before any widget sees them;
        // the toggle rows lie above that area, so their clicks still pass through.
        if (button == 0 && isInsidePreview(mouseX, mouseY)) {
            this.draggingPreview = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.draggingPreview && button == 0) {
            // Horizontal drag turns faster than vertical: 50 px right adds 30 degrees of yaw, 50
            // px down adds 20 degrees of pitch before the clamp.
            this.previewYaw += (float) (deltaX * 0.6f);
            this.previewPitch += (float) (deltaY * 0.4f);
            this.previewPitch = Mth.clamp(this.previewPitch, -35.0f, 35.0f);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.draggingPreview && button == 0) {
            this.draggingPreview = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Wheel scrolling applies only over the list and only when the content overflows; a notch
        // down (−1) adds 28 px, which is then snapped to a row.
        if (isInsideScrollArea(mouseX, mouseY) && this.scrollContentHeight > this.scrollAreaHeight) {
            this.scrollOffset -= verticalAmount * YARN_ROW_STEP;
            updateScrollPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Draws the preview panel, then derives the lantern's swing angles from the live config and
     * the preview toggles, approximating the in-world motion at the current time.
     */
    private void renderPreview(GuiGraphics context, float delta) {
        if (this.minecraft == null) {
            return;
        }

        int x0 = this.previewX;
        int y0 = this.previewY;
        int x1 = this.previewX + this.previewWidth;
        int y1 = this.previewY + this.previewHeight;
        context.fill(x0, y0, x1, y1, 0x90000000);
        context.drawString(this.font, Component.translatable("gui.swinginglanterns.preview.controls"),
                this.previewX + PREVIEW_PADDING,
                this.previewY + PREVIEW_PADDING,
                0xB0FFFFFF);

        int dividerY = this.previewContentY - PREVIEW_ROW_GAP;
        if (dividerY > this.previewY) {
            context.fill(this.previewX + PREVIEW_PADDING, dividerY,
                    this.previewX + this.previewWidth - PREVIEW_PADDING, dividerY + 1,
                    0x30FFFFFF);
        }

        x0 = this.previewContentX;
        y0 = this.previewContentY;
        x1 = this.previewContentX + this.previewContentWidth;
        y1 = this.previewContentY + this.previewContentHeight;
        float contentWidth = this.previewContentWidth;
        float contentHeight = this.previewContentHeight;
        // If the lantern area is too small no model is drawn, but the panel and toggles still are.
        if (contentWidth < PREVIEW_MIN_CONTENT || contentHeight < PREVIEW_MIN_CONTENT) {
            return;
        }
        Component previewLabel = Component.translatable("gui.swinginglanterns.preview.title");
        int labelX = x0 + PREVIEW_PADDING;
        int labelY = y0 + PREVIEW_PADDING - 2;
        int labelPaddingX = 3;
        int labelPaddingY = 2;
        int labelWidth = this.font.width(previewLabel);
        int labelHeight = this.font.lineHeight;
        context.fill(labelX - labelPaddingX, labelY - labelPaddingY,
                labelX + labelWidth + labelPaddingX, labelY + labelHeight + labelPaddingY,
                0x60000000);
        context.drawString(this.font, previewLabel, labelX, labelY, 0xB0FFFFFF);

        LanternConfig cfg = SwingingLanterns.CONFIG;
        BlockState state = getPreviewBlockState();
        // Milliseconds divided by 50 gives time in game ticks, so the swing runs smoothly
        // regardless of frame rate.
        double time = Util.getMillis() / 50.0;
        float speed = Math.max(0.0f, cfg.speed);
        boolean rain = PREVIEW_STATE.rain;
        boolean thunder = PREVIEW_STATE.thunder;
        boolean snow = PREVIEW_STATE.snow;
        boolean indoors = PREVIEW_STATE.indoors;
        boolean night = PREVIEW_STATE.night;
        // Any mode other than OFF lets weather affect the preview.
        boolean effectiveWeatherEffectMode = cfg.weatherEffectMode != LanternConfig.WeatherEffectMode.OFF;
        boolean indoorMovement = indoors && cfg.windMoveIndoors;
        float indoorIntensity = Mth.clamp(cfg.windIndoorIntensity, 0.0f, 2.0f);
        float indoorSpeedScale = Mth.clamp(cfg.windIndoorSpeed, 0.0f, 2.0f);
        // Thunder and snow both count as precipitation, so each enables the rain gradient.
        boolean rainActive = rain || thunder || snow;
        boolean snowActive = snow;
        float rainGradient = rainActive ? 1.0f : 0.0f;
        // Thunder adds its boost only without snow; the toggles already keep the two apart.
        float thunderGradient = thunder && !snowActive ? 1.0f : 0.0f;
        boolean thunderActive = thunderGradient > 0.0f;
        boolean weatherActive = !snowActive && (rainActive || thunderActive);
        // Outdoors the full motion applies; indoors it is zero unless indoor movement is on, in
        // which case the indoor intensity (0 to 2) scales it.
        float exposure = indoors ? (indoorMovement ? indoorIntensity : 0.0f) : 1.0f;
        float weatherBoost = 1.0f;
        // Weather boosts apply outdoors, or indoors only when both indoor movement and the indoor
        // weather boost are on.
        boolean weatherApplicable = effectiveWeatherEffectMode && (!indoors || (indoorMovement && cfg.windWeatherBoostIndoors));
        if (weatherApplicable) {
            float snowBoost = Mth.clamp(cfg.windSnowBoost, 0.0f, 0.6f);
            // Outdoor rain gives 1 + 0.6 = 1.6; thunder gives 1 + 0.6 + 0.6 = 2.2; snow with a 0.3
            // boost gives 1.3.
            float weatherTarget = computePreviewWeatherBoost(rainGradient, thunderGradient, snowActive, snowBoost);
            weatherBoost = effectiveWeatherEffectMode ? weatherTarget : 1.0f;
        }
        // The night boost multiplies whatever boost exists, even without weather: a clear night
        // gives 1.1.
        if (cfg.windNightBoost && night) {
            weatherBoost *= PREVIEW_NIGHT_WIND_BOOST;
        }
        // Bounds the combined boost to 1 through 3 before it drives both amplitude and speed.
        weatherBoost = Mth.clamp(weatherBoost, 1.0f, 3.0f);
        // Rain at 1.6 gives about 1.53 times speed; thunder pins it to 2.
        float speedMultiplier = computePreviewSpeedMultiplier(weatherBoost, weatherApplicable, thunderActive);
        if (indoorMovement) {
            speedMultiplier *= indoorSpeedScale;
        }
        // Amplitude scale combines exposure and weather; indoors with movement off it is 0, which
        // stills the lantern completely.
        float movementScale = exposure * weatherBoost;
        // Phase is in radians; at speed 1 under rain the lantern advances about 0.153 radians per
        // tick.
        double phase = time * speed * speedMultiplier * PREVIEW_PHASE_SPEED_PER_TICK;
        float t = (float) phase;
        // Fixed wind direction outdoors and none indoors, so indoors there is never a lean.
        float dirX = indoors ? 0.0f : 0.6f;
        float dirZ = indoors ? 0.0f : -0.4f;
        // Half the summed absolute components, clamped to 1; outdoors this is (0.6 + 0.4) × 0.5 =
        // 0.5.
        float dirLen = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5f, 0.0f, 1.0f);
        // Lean applies only outdoors in rain or thunder with weather enabled; snow removes it as
        // well.
        float leanWeather = effectiveWeatherEffectMode && weatherActive && !indoors ? 1.0f : 0.0f;
        if (snowActive) {
            leanWeather = 0.0f;
        }
        float leanScale = Mth.clamp(cfg.windDirectionalLean, 0.0f, 2.0f) * leanWeather;
        // X and Z use different frequencies and phases so the path is not a simple line or circle.
        float offsetX = Mth.sin(t) * cfg.amplitudeX * movementScale;
        float offsetZ = Mth.cos(t * 0.85f + 1.2f) * cfg.amplitudeZ * movementScale;
        // Lean adds a constant tilt; each axis is pushed by the other axis's direction component,
        // so the X offset gains −0.4 × ampX × scale × lean × 0.5.
        if (leanScale > 0.0f && dirLen > 0.0f) {
            offsetX += dirZ * cfg.amplitudeX * movementScale * leanScale * dirLen;
            offsetZ += dirX * cfg.amplitudeZ * movementScale * leanScale * dirLen;
        }
        // Yaw and spin scale with the same motion factor times the rotation multiplier, so a
        // multiplier of 0 stops all twisting but keeps the swing.
        float rotationScale = movementScale * cfg.windRotationMultiplier;
        float offsetYaw = Mth.sin(t * 0.5f + 0.8f) * cfg.yawAmplitude * rotationScale;
        float offsetSpin = Mth.sin(t * 1.2f + 2.0f) * cfg.spinAmplitude * rotationScale;
        // The lantern is scaled from the smaller side of the area; 148 × 200 gives 148 and about
        // 81 px per block.
        int size = (int) Math.min(this.previewContentWidth, this.previewContentHeight);
        float scale = size * 0.55f;
        // The X offset is passed as the pitch-axis angle and the Z offset as the roll-axis angle,
        // all in degrees.
        renderPreviewLantern(context, state, offsetYaw, offsetX, offsetZ, offsetSpin, scale, x0, y0, x1, y1);
    }

    /**
     * Adds rain (or the snow boost while snowing) and thunder on top of 1, capped at 2.2.
     */
    private static float computePreviewWeatherBoost(
            float rainGradient,
            float thunderGradient,
            boolean snowActive,
            float snowBoost
    ) {
        float rainBoost = snowActive ? snowBoost : PREVIEW_RAIN_WEATHER_BOOST;
        float weatherBoost = 1.0f + rainGradient * rainBoost + thunderGradient * 0.6f;
        return Mth.clamp(weatherBoost, 1.0f, 2.2f);
    }

    /**
     * Speed grows with the square root of the boost times a linear term: 1.6 gives √1.6 ≈ 1.265 ×
     * (1 + 0.6 × 0.35) ≈ 1.53. Active thunder with applicable weather pins it at 2.
     */
    private static float computePreviewSpeedMultiplier(float weatherBoost, boolean weatherApplicable, boolean thunderActive) {
        float weatherSpeed = (float) Math.sqrt(Math.max(1.0f, weatherBoost));
        weatherSpeed *= 1.0f + Math.max(0.0f, weatherBoost - 1.0f) * PREVIEW_WEATHER_SPEED_MULTIPLIER;
        if (thunderActive && weatherApplicable && weatherBoost > 1.0f) {
            weatherSpeed = 2.0f;
        }
        return weatherSpeed;
    }

    /**
     * Uses the vanilla lantern in its hanging state when that property exists, so the preview
     * pivots from the top.
     */
    private static BlockState getPreviewBlockState() {
        BlockState state = Blocks.LANTERN.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HANGING)) {
            state = state.setValue(BlockStateProperties.HANGING, true);
        }
        return state;
    }

    /**
     * Sets up depth, blending and a scissor for the panel, builds the pose so swing rotations
     * pivot at the lantern's attachment point, draws the block, then restores GUI state.
     */
    private void renderPreviewLantern(
            GuiGraphics context,
            BlockState state,
            float yaw,
            float pitchOffset,
            float rollOffset,
            float spinOffset,
            float scale,
            int panelX0,
            int panelY0,
            int panelX1,
            int panelY1
    ) {
        if (this.minecraft == null) {
            return;
        }

        BlockRenderDispatcher blockRenderer = this.minecraft.getBlockRenderer();
        MultiBufferSource.BufferSource buffer = this.minecraft.renderBuffers().bufferSource();
        PoseStack matrices = context.pose();
        // Clips the model to the lantern area so large swings cannot draw over the toggles or the
        // list.
        context.enableScissor(panelX0, panelY0, panelX1, panelY1);
        RenderSystem.enableDepthTest();
        // GL_LEQUAL
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);

        RenderSystem.clear(256, Minecraft.ON_OSX);
        matrices.pushPose();
        // Horizontally centered, and 27 percent down the area so the hanging lantern swings below
        // its pivot with room to move.
        float centerX = panelX0 + this.previewContentWidth * 0.5f;
        float centerY = panelY0 + this.previewContentHeight * 0.27f;
        // A depth of 100 keeps the model in front of the panel fills drawn earlier.
        matrices.translate(centerX, centerY, 100.0f);
        matrices.scale(scale, scale, scale);
        // The two half turns together equal a half turn about X, which flips GUI y-down into model
        // y-up and turns the model to face the viewer.
        matrices.mulPose(Axis.YP.rotation((float) Math.PI));
        matrices.mulPose(Axis.ZP.rotation((float) Math.PI));
        // The user's view rotation is applied before the swing so dragging orbits the whole
        // swinging lantern.
        matrices.mulPose(Axis.XP.rotationDegrees(this.previewPitch));
        matrices.mulPose(Axis.YP.rotationDegrees(this.previewYaw));

        matrices.translate(-0.5f, -1.2f, -0.5f);
        // The pivot is the top center for a hanging lantern and the mid-height center otherwise.
        float attachY = state.hasProperty(BlockStateProperties.HANGING)
                && state.getValue(BlockStateProperties.HANGING) ? 1.0f : 0.5f;
        matrices.translate(0.5f, attachY, 0.5f);
        // Swing rotations apply about the pivot in the order yaw, roll, pitch, spin, then the
        // pivot offset is undone.
        matrices.mulPose(Axis.YP.rotationDegrees(yaw));
        matrices.mulPose(Axis.ZP.rotationDegrees(rollOffset));
        matrices.mulPose(Axis.XP.rotationDegrees(pitchOffset));
        matrices.mulPose(Axis.YP.rotationDegrees(spinOffset));
        matrices.translate(-0.5f, -attachY, -0.5f);
        if (state.hasProperty(BlockStateProperties.HANGING) && state.getValue(BlockStateProperties.HANGING)) {
            // Hanging lanterns are lifted by 1/32 of a block after the swing transform.
            matrices.translate(0.0f, 0.03125f, 0.0f);
        }

        // 3D item lighting is enabled only for this draw and reset to flat lighting afterwards for
        // the rest of the GUI.
        Lighting.setupFor3DItems();
        renderPreviewBlock(blockRenderer, buffer, matrices, state);
        // Flushed here so the model draws while this pose, lighting and scissor are still in
        // effect.
        buffer.endBatch();
        Lighting.setupForFlatItems();
        matrices.popPose();
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        context.disableScissor();
    }

    /**
     * Draws the list backdrop, renders visible scroll widgets clipped to the list, then adds a bar
     * and knob when the content overflows.
     */
    private void renderScrollArea(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int x0 = this.scrollAreaX;
        int y0 = this.scrollAreaY;
        int x1 = this.scrollAreaX + this.scrollAreaWidth;
        int y1 = this.scrollAreaY + this.scrollAreaHeight;
        context.fill(x0, y0, x1, y1, 0x68000000);

        context.enableScissor(x0, y0, x1, y1);
        for (ScrollEntry entry : this.scrollEntries) {
            AbstractWidget widget = entry.widget();
            if (widget.visible) {
                widget.render(context, mouseX, mouseY, delta);
            }
        }
        context.disableScissor();

        // Whether to show the bar uses the raw overflow; the knob position uses the snapped
        // maximum.
        int maxScroll = Math.max(0, this.scrollContentHeight - this.scrollAreaHeight);
        if (maxScroll <= 0) {
            return;
        }

        int barX = x1 - SCROLL_BAR_WIDTH - 2;
        int barY = y0 + 2;
        int barHeight = Math.max(10, this.scrollAreaHeight - 4);
        context.fill(barX, barY, barX + SCROLL_BAR_WIDTH, barY + barHeight, 0x55000000);
        // Knob length is the visible share of the content, at least 12 px; a 200 px area over 300
        // px of content gives 133, leaving 196 − 133 = 63 px of travel.
        int knobHeight = Math.max(12, (int) ((float) this.scrollAreaHeight * this.scrollAreaHeight / Math.max(this.scrollContentHeight, 1)));
        int knobTravel = barHeight - knobHeight;
        // The knob position follows offset / snapped maximum offset. Example: offset 50 of 100 with bar 196
        // and knob 100 gives 96 px of travel, so the knob sits 48 px down.
        int knobY = barY + (int) Math.round((this.scrollOffset / snappedMaxScroll()) * knobTravel);
        context.fill(barX, knobY, barX + SCROLL_BAR_WIDTH, knobY + knobHeight, 0xAAE0E0E0);
    }

    /**
     * Bounds are inclusive on all edges and cover only the lantern area, not the toggle rows.
     */
    private boolean isInsidePreview(double mouseX, double mouseY) {
        return mouseX >= this.previewContentX && mouseX <= this.previewContentX + this.previewContentWidth
                && mouseY >= this.previewContentY && mouseY <= this.previewContentY + this.previewContentHeight;
    }

    private boolean isInsideScrollArea(double mouseX, double mouseY) {
        return mouseX >= this.scrollAreaX && mouseX <= this.scrollAreaX + this.scrollAreaWidth
                && mouseY >= this.scrollAreaY && mouseY <= this.scrollAreaY + this.scrollAreaHeight;
    }

    /**
     * Widget with its y at zero scroll; the entry is set once in init and never updated.
     */
    private record ScrollEntry(AbstractWidget widget, int baseY) {
    }

    /**
     * Header text with its y at zero scroll.
     */
    private record SectionHeader(Component label, int baseY) {
    }

    /**
     * Records the header at the current y and returns the y for the next row, 22 px lower.
     */
    private int addSectionHeader(int y, String key) {
        this.sectionHeaders.add(new SectionHeader(Component.translatable(key), y));
        return y + SECTION_HEADER_HEIGHT;
    }

    /**
     * Draws each header's label and underline at its scrolled position, between the list inset and
     * the scroll bar.
     */
    private void renderSectionHeaders(GuiGraphics context) {
        int left = this.scrollAreaX + SCROLL_INSET;
        int right = this.scrollAreaX + this.scrollAreaWidth - SCROLL_INSET - SCROLL_BAR_WIDTH;
        for (SectionHeader header : this.sectionHeaders) {
            int y = header.baseY() - (int) Math.round(this.scrollOffset);
            // Skips a header whose text line plus a 3 px margin would fall outside the list, since
            // headers are drawn without the list's scissor.
            if (y + SECTION_HEADER_TOP_PADDING < this.scrollAreaY
                    || y + SECTION_HEADER_TOP_PADDING + this.font.lineHeight + 3
                    > this.scrollAreaY + this.scrollAreaHeight) {
                continue;
            }
            context.drawString(this.font, header.label(), left, y + SECTION_HEADER_TOP_PADDING, 0xFFE0C88A);
            // Underline sits 2 px below the text line.
            int lineY = y + SECTION_HEADER_TOP_PADDING + this.font.lineHeight + PREVIEW_CONTROLS_LABEL_GAP;
            context.fill(left, lineY, right, lineY + 1, 0x33FFFFFF);
        }
    }

    /**
     * Uses the normal single-block renderer; for a block whose render shape is invisible it draws
     * the baked model directly, tinted by the block color.
     */
    private void renderPreviewBlock(BlockRenderDispatcher blockRenderer, MultiBufferSource.BufferSource buffer, PoseStack matrices, BlockState state) {
        if (this.minecraft == null) {
            return;
        }

        // Full brightness and no overlay keep the preview lit the same way regardless of world
        // lighting.
        if (state.getRenderShape() != RenderShape.INVISIBLE) {
            blockRenderer.renderSingleBlock(
                    state,
                    matrices,
                    buffer,
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY
            );
            return;
        }

        // Fallback path for invisible shapes, rendered with a cutout, no-cull layer on the block
        // atlas.
        BakedModel model = blockRenderer.getBlockModel(state);
        int color = this.minecraft.getBlockColors().getColor(state, null, null, 0);
        // Unpacks the packed RGB tint into 0 to 1 channels; 0xFF8040 would give 1.0, about 0.50
        // and about 0.25.
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        RenderType renderType = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
        VertexConsumer consumer = buffer.getBuffer(renderType);
        blockRenderer.getModelRenderer().renderModel(
                matrices.last(),
                consumer,
                state,
                model,
                r,
                g,
                b,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY
        );
    }

}
