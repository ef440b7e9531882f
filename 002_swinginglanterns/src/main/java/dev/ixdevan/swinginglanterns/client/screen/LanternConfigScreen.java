/*
 * Builds a two-panel settings screen that edits the lantern config object in place. The left panel
 * shows a swinging lantern preview computed from the current values and a set of weather toggles,
 * and the right panel holds a scrollable, tabbed list of toggles, cycle buttons and sliders. init
 * lays everything out and recreates every widget. The class reruns it after each tab switch,
 * toggle, cycle, reset or undo, so labels and enabled states are rebuilt from the config.
 * Scrolling only moves the existing widgets through updateScrollPositions, using the unscrolled Y
 * recorded for each one. Two snapshots are kept: one taken on first init for Undo, and one of the
 * last saved state that onClose and removed compare against before writing.
 */
package dev.ixdevan.swinginglanterns.client.screen;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureState;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.mixin.client.GuiGraphicsExtractorAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Widget geometry lives in fields computed by updateLayout, so every method that positions or
 * hit-tests widgets relies on init having run updateLayout for the current screen size.
 */
public class LanternConfigScreen extends Screen {
    /**
     * Layout constants are in GUI pixels. Side padding and the panel gap decide how much width the
     * two panels share: width minus 2 × 16 minus 16.
     */
    private static final int SIDE_PADDING = 16;
    private static final int PANEL_GAP = 16;
    private static final int TAB_SPACING = 4;
    private static final int TAB_HEIGHT = 20;
    private static final int TAB_MIN_WIDTH = 70;
    private static final int TAB_MAX_WIDTH = 110;
    /**
     * Vertical step between scroll rows. Controls are 20 high, which leaves 8 pixels between rows,
     * and half of this step is the mouse-wheel distance.
     */
    private static final int ROW_HEIGHT = 28;
    private static final int SCROLL_MIN_WIDTH = 180;
    private static final int SCROLL_INSET = 6;
    private static final int SCROLL_BAR_WIDTH = 6;
    private static final int SCROLL_HEADER_HEIGHT = 22;
    private static final int SCROLL_HEADER_PADDING = 2;
    private static final int SCROLL_HEADER_GAP = 4;
    private static final int FOOTER_HEIGHT = 28;
    private static final int FOOTER_BUTTON_HEIGHT = 20;
    private static final int FOOTER_BUTTON_GAP = 8;
    private static final int PREVIEW_MIN_WIDTH = 160;
    private static final int PREVIEW_PADDING = 6;
    private static final int PREVIEW_BUTTON_HEIGHT = 20;
    private static final int PREVIEW_BUTTON_GAP = 4;
    private static final int PREVIEW_ROW_GAP = 3;
    private static final int PREVIEW_LABEL_GAP = 2;
    /**
     * Smallest lantern view in pixels: below it in either direction the lantern is not drawn. It
     * also reserves room when sizing the preview controls strip, and it is the floor for the
     * scroll area height.
     */
    private static final int PREVIEW_MIN_CONTENT = 80;
    /**
     * Preview-only factors mixed into wind strength and speed in renderPreview; they are never
     * written to the config.
     */
    private static final float PREVIEW_RAIN_WEATHER_BOOST = 0.6f;
    private static final float PREVIEW_NIGHT_WIND_BOOST = 1.1f;
    private static final float PREVIEW_WEATHER_SPEED_MULTIPLIER = 0.35f;
    /**
     * Drag rotation clamps pitch to plus or minus 35 degrees, while yaw may grow without bound.
     */
    private static final float PREVIEW_PITCH_LIMIT = 35.0f;
    /**
     * Static, so the preview toggles keep their values when the screen is closed and reopened
     * while the class stays loaded, and every instance shares them.
     */
    private static final PreviewState PREVIEW_STATE = new PreviewState();

    private final Screen parent;
    /**
     * After init this is the same object as SwingingLanterns.CONFIG, so every control writes into
     * that shared object directly rather than into a copy.
     */
    private LanternConfig cfg;
    /**
     * Snapshot taken on the first init only; Undo copies it back into cfg.
     */
    private LanternConfig initialConfig;
    /**
     * Snapshot of the values last written, or present when the screen opened; saveConfigIfNeeded
     * saves only when cfg differs from it.
     */
    private LanternConfig lastSavedConfig;

    private Tab activeTab = Tab.WEATHER;

    /**
     * Each scrollable widget paired with its unscrolled Y, so scrolling can reposition it without
     * rebuilding anything.
     */
    private final List<ScrollEntry> scrollEntries = new ArrayList<>();
    /**
     * Optional predicates deciding whether a widget is clickable; updateScrollPositions checks
     * them again together with visibility.
     */
    private final Map<AbstractWidget, BooleanSupplier> activeRules = new HashMap<>();

    /**
     * The geometry fields below are recomputed by updateLayout and initPreviewLayout on each init;
     * controlWidth is the width given to every scroll control.
     */
    private int controlWidth;
    private int scrollAreaX;
    private int scrollAreaY;
    private int scrollAreaWidth;
    private int scrollAreaHeight;
    private int scrollContentHeight;
    /**
     * Pixels scrolled from the top, kept between 0 and content height minus area height by
     * updateScrollPositions.
     */
    private double scrollOffset;

    private int previewX;
    private int previewY;
    private int previewWidth;
    private int previewHeight;
    private int previewContentX;
    private int previewContentY;
    private int previewContentWidth;
    private int previewContentHeight;
    private int previewControlsHeight;
    private Button previewRainToggle;
    private Button previewThunderToggle;
    private Button previewSnowToggle;
    private Button previewIndoorsToggle;
    private Button previewNightToggle;
    /**
     * Set by a left click inside the lantern view and cleared on left release; while it is set,
     * drags rotate the preview.
     */
    private boolean draggingPreview;
    /**
     * Orbit angles in degrees for the preview; they survive init but start over for each new
     * screen instance.
     */
    private float previewYaw = 30.0f;
    private float previewPitch = 15.0f;
    /**
     * -1 marks that the animation clock has not started. init sets it once, so rebuilding widgets
     * does not restart the swing.
     */
    private long previewAnimationStartMs = -1L;

    /**
     * The parent screen is shown again by onClose.
     */
    public LanternConfigScreen(Screen parent) {
        super(Component.translatable("screen.swinginglanterns.config"));
        this.parent = parent;
    }

    /**
     * Runs on first open, on resize, and whenever this class calls it after a change. The guarded
     * block below does its work only once, while everything after it rebuilds from scratch.
     */
    @Override
    protected void init() {
        // With no config yet, a fresh default one is made and stored in SwingingLanterns.CONFIG,
        // so that field and this screen refer to the same object.
        if (cfg == null) {
            cfg = SwingingLanterns.CONFIG != null
                    ? SwingingLanterns.CONFIG
                    : new LanternConfig();
            if (SwingingLanterns.CONFIG == null) {
                SwingingLanterns.CONFIG = cfg;
            }
        }
        // Fills null enum settings before any label is built. The label and cycle methods switch
        // on these enums, and a switch on null throws a NullPointerException.
        ensureConfigDefaults(cfg);
        // Both snapshots start equal to the config at first open, so closing without changes
        // writes nothing.
        if (initialConfig == null) {
            initialConfig = copyConfig(cfg);
        }
        if (lastSavedConfig == null) {
            lastSavedConfig = copyConfig(cfg);
        }
        if (previewAnimationStartMs < 0L) {
            previewAnimationStartMs = Util.getMillis();
        }

        // Every widget, scroll record and rule is dropped and rebuilt, and the scroll offset
        // returns to the top on each rebuild.
        clearWidgets();
        scrollEntries.clear();
        activeRules.clear();
        scrollOffset = 0.0;

        // Layout is computed first because the preview buttons, tabs, scroll controls and footer
        // all read the fields it sets.
        updateLayout();
        addPreviewControls();
        addTabButtons();

        // Rows start 6 pixels below the top of the scroll area. Each add method returns the Y just
        // past its last row.
        int currentY = scrollAreaY + SCROLL_INSET;
        switch (activeTab) {
            case WEATHER -> currentY = addWeatherControls(currentY);
            case MOVEMENT -> currentY = addMovementControls(currentY);
            case PHYSICS -> currentY = addPhysicsControls(currentY);
            default -> {
            }
        }

        // Content height runs from the area top to the last row, minus half a row: currentY ends a
        // full 28 past the last control's top, while the control is only 20 tall. With the ten
        // weather rows: 6 + 280 + 6 − 14 = 278.
        scrollContentHeight = Math.max(0, currentY - scrollAreaY + SCROLL_INSET - (ROW_HEIGHT / 2));
        // Clamps the offset and hides or disables controls outside the area before the first
        // frame.
        updateScrollPositions();

        addFooterButtons();
        // Refreshes the toggle text and disables the thunder button while snow is on, which the
        // preview buttons do not get when created.
        updatePreviewControlLabels();
    }

    /**
     * Splits the width between the preview on the left and the scroll panel on the right, then
     * sizes the scroll header from the tab grid. For a 640 × 360 screen: 592 available, each panel
     * 296, scroll area at x 328, tabs 102 wide, header 24, scroll area from y 48 and 296 tall,
     * controls 276 wide.
     */
    private void updateLayout() {
        int minTop = TAB_HEIGHT;
        int availableWidth = Math.max(0, this.width - SIDE_PADDING * 2 - PANEL_GAP);
        // The preview takes half the width, but at least 160.
        int previewPanelWidth = Math.max(PREVIEW_MIN_WIDTH, Math.round(availableWidth * 0.5f));
        int scrollPanelWidth = availableWidth - previewPanelWidth;
        // The scroll panel has a floor of 180. If half would be narrower, it takes 180 and the
        // preview gets the rest, still at least 160; at width 400 the split becomes 172 and 180.
        if (scrollPanelWidth < SCROLL_MIN_WIDTH) {
            scrollPanelWidth = SCROLL_MIN_WIDTH;
            previewPanelWidth = Math.max(PREVIEW_MIN_WIDTH, availableWidth - scrollPanelWidth);
        }
        if (previewPanelWidth + scrollPanelWidth > availableWidth) {
            previewPanelWidth = Math.max(PREVIEW_MIN_WIDTH, availableWidth - scrollPanelWidth);
        }

        previewX = SIDE_PADDING;
        previewY = minTop;
        previewWidth = Math.max(120, previewPanelWidth);
        // The height leaves room for the 20-pixel top strip, the bottom padding and the 28-pixel
        // footer under the preview: 360 − 20 − 16 − 28 = 296.
        previewHeight = Math.max(120, this.height - previewY - SIDE_PADDING - FOOTER_HEIGHT);
        // Must follow the preview size assignments, since it derives the content rectangle from
        // them.
        initPreviewLayout();

        scrollAreaX = previewX + previewWidth + PANEL_GAP;
        scrollAreaWidth = Math.max(SCROLL_MIN_WIDTH - 60, scrollPanelWidth);

        // Room for the reset button at the right of the header: a third of the panel, kept between
        // 56 and 80, plus an 8-pixel gap before the tabs. addTabButtons repeats this same
        // arithmetic to place the buttons, so the two must stay in step.
        int resetWidth = Math.min(80, Math.max(56, scrollAreaWidth / 3));
        int resetHeight = 16;
        int tabAreaWidth = Math.max(0, scrollAreaWidth - resetWidth - 8);

        // Only the weather and movement tabs are shown in the tab bar
        Tab[] tabs = {Tab.WEATHER, Tab.MOVEMENT};
        int tabCount = tabs.length;
        int tabColumns = Math.min(2, tabCount);
        // Tab width is split evenly across the columns, capped at 110, and raised to 70 only when
        // two 70-pixel tabs fit. With a 208-pixel tab area: (208 − 4) / 2 = 102.
        int tabButtonWidth = tabColumns == 0
                ? 0
                : (tabAreaWidth - TAB_SPACING * (tabColumns - 1)) / tabColumns;
        tabButtonWidth = Math.min(tabButtonWidth, TAB_MAX_WIDTH);
        if (tabButtonWidth < TAB_MIN_WIDTH && tabAreaWidth >= TAB_MIN_WIDTH * tabColumns) {
            tabButtonWidth = TAB_MIN_WIDTH;
        }
        // Rows round up, so two tabs in two columns give one row and a tabsHeight of 20.
        int tabRows = tabColumns == 0 ? 0 : (int) Math.ceil((double) tabCount / (double) tabColumns);
        int tabsHeight = tabRows == 0 ? 0 : (tabRows * TAB_HEIGHT) + (Math.max(0, tabRows - 1) * TAB_SPACING);
        // The header is the taller of the tabs and the 16-pixel reset button, plus 2 pixels of
        // padding on each side, and at least 22: max(22, 20 + 4) = 24.
        int headerHeight = Math.max(SCROLL_HEADER_HEIGHT, Math.max(tabsHeight, resetHeight) + SCROLL_HEADER_PADDING * 2);

        // The scroll area starts 4 pixels below the header and keeps at least 80 pixels of height.
        scrollAreaY = minTop + headerHeight + SCROLL_HEADER_GAP;
        scrollAreaHeight = Math.max(PREVIEW_MIN_CONTENT, this.height - scrollAreaY - SIDE_PADDING);

        // Controls lose both insets, the scroll bar and its padding: 296 − 12 − 6 − 2 = 276, and
        // never less than 120.
        controlWidth = Math.max(120, scrollAreaWidth - (SCROLL_INSET * 2) - SCROLL_BAR_WIDTH - SCROLL_HEADER_PADDING);
    }

    /**
     * Reserves a strip at the top of the preview panel for the label and two rows of toggles, and
     * gives the rest to the lantern view. If the line height is 9, the strip wants 6 + 9 + 2 + 40
     * + 3 + 6 = 66, and a 296-tall panel leaves a view 218 tall and 284 wide.
     */
    private void initPreviewLayout() {
        int labelHeight = this.font.lineHeight;
        int desiredControlsHeight = PREVIEW_PADDING
                + labelHeight
                + PREVIEW_LABEL_GAP
                + (PREVIEW_BUTTON_HEIGHT * 2)
                + PREVIEW_ROW_GAP
                + PREVIEW_PADDING;
        // The strip shrinks, down to zero, when keeping it would leave less than 80 pixels plus
        // padding for the lantern.
        int availableForControls = previewHeight - (PREVIEW_MIN_CONTENT + PREVIEW_PADDING * 2);
        previewControlsHeight = Math.min(desiredControlsHeight, Math.max(0, availableForControls));
        previewContentX = previewX + PREVIEW_PADDING;
        previewContentY = previewY + previewControlsHeight + PREVIEW_PADDING;
        previewContentWidth = Math.max(0, previewWidth - (PREVIEW_PADDING * 2));
        previewContentHeight = Math.max(0, previewHeight - previewControlsHeight - (PREVIEW_PADDING * 2));
    }

    /**
     * Places the reset button at the right end of the header and centres the tab buttons in the
     * space to its left, repeating updateLayout's width arithmetic so both agree.
     */
    private void addTabButtons() {
        int minTop = TAB_HEIGHT;
        int resetWidth = Math.min(80, Math.max(56, scrollAreaWidth / 3));
        int resetHeight = 16;
        int resetX = scrollAreaX + scrollAreaWidth - resetWidth;
        int resetY = minTop + (SCROLL_HEADER_PADDING);

        // Reset restores defaults and rebuilds the screen; it does not save by itself, and the
        // write happens on close.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.swinginglanterns.reset_short"), button -> resetToDefaults())
                .bounds(resetX, resetY, resetWidth, resetHeight)
                .build());

        Tab[] tabs = {Tab.WEATHER, Tab.MOVEMENT};
        int tabCount = tabs.length;
        int tabColumns = Math.min(2, tabCount);
        int tabAreaWidth = Math.max(0, scrollAreaWidth - resetWidth - 8);
        int tabButtonWidth = tabColumns == 0
                ? 0
                : (tabAreaWidth - TAB_SPACING * (tabColumns - 1)) / tabColumns;
        tabButtonWidth = Math.min(tabButtonWidth, TAB_MAX_WIDTH);
        if (tabButtonWidth < TAB_MIN_WIDTH && tabAreaWidth >= TAB_MIN_WIDTH * tabColumns) {
            tabButtonWidth = TAB_MIN_WIDTH;
        }

        int tabStartY = minTop + (SCROLL_HEADER_PADDING);
        // Tabs fill rows left to right, and each row is centred in the tab area, so a partly
        // filled last row sits in the middle. Two 102-wide tabs make a 208-wide row that starts at
        // the area's left edge.
        for (int i = 0; i < tabCount; i++) {
            Tab tab = tabs[i];
            int col = tabColumns == 0 ? 0 : (i % tabColumns);
            int row = tabColumns == 0 ? 0 : (i / tabColumns);
            int rowItemCount = tabColumns == 0 ? 0 : Math.min(tabColumns, tabCount - row * tabColumns);
            int rowTabsWidth = (rowItemCount * tabButtonWidth) + (Math.max(0, rowItemCount - 1) * TAB_SPACING);
            int rowStartX = scrollAreaX + Math.max(0, (tabAreaWidth - rowTabsWidth) / 2);
            // Switching tab reruns init, which reads activeTab to choose which group of controls
            // to build.
            Button button = Button.builder(tab.label(), widget -> {
                if (tab != activeTab) {
                    activeTab = tab;
                    init();
                }
            }).bounds(rowStartX + col * (tabButtonWidth + TAB_SPACING), tabStartY + row * (TAB_HEIGHT + TAB_SPACING), tabButtonWidth, TAB_HEIGHT).build();
            // The current tab's button is disabled to mark it as selected.
            button.active = tab != activeTab;
            this.addRenderableWidget(button);
        }
    }

    /**
     * Lays out two rows of toggles under the panel label: rain, thunder and snow split the first
     * row in thirds, and indoors and night split the second in halves. With 284 pixels of button
     * width that gives (284 − 8) / 3 = 92 and (284 − 4) / 2 = 140.
     */
    private void addPreviewControls() {
        int row1Y = previewY + PREVIEW_PADDING + this.font.lineHeight + PREVIEW_LABEL_GAP;
        int row2Y = row1Y + PREVIEW_BUTTON_HEIGHT + PREVIEW_ROW_GAP;
        int buttonsWidth = Math.max(0, previewWidth - (PREVIEW_PADDING * 2));
        int row1ButtonWidth = Math.max(1, (buttonsWidth - (PREVIEW_BUTTON_GAP * 2)) / 3);
        int row2ButtonWidth = Math.max(1, (buttonsWidth - PREVIEW_BUTTON_GAP) / 2);
        int startX = previewX + PREVIEW_PADDING;

        // These toggles only change the static preview flags and relabel the buttons; they neither
        // rebuild the screen nor touch the config. Turning rain off also clears thunder and snow,
        // so neither stays on without rain.
        previewRainToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.rain", PREVIEW_STATE.rain), button -> {
            PREVIEW_STATE.rain = !PREVIEW_STATE.rain;
            if (!PREVIEW_STATE.rain) {
                PREVIEW_STATE.thunder = false;
                PREVIEW_STATE.snow = false;
            }
            updatePreviewControlLabels();
        }).bounds(startX, row1Y, row1ButtonWidth, PREVIEW_BUTTON_HEIGHT).build());
        // Thunder and snow exclude each other: enabling either one forces rain on and turns the
        // other off.
        previewThunderToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.thunder", PREVIEW_STATE.thunder), button -> {
            PREVIEW_STATE.thunder = !PREVIEW_STATE.thunder;
            if (PREVIEW_STATE.thunder) {
                PREVIEW_STATE.rain = true;
                PREVIEW_STATE.snow = false;
            }
            updatePreviewControlLabels();
        }).bounds(startX + row1ButtonWidth + PREVIEW_BUTTON_GAP, row1Y, row1ButtonWidth, PREVIEW_BUTTON_HEIGHT).build());
        previewSnowToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.snow", PREVIEW_STATE.snow), button -> {
            PREVIEW_STATE.snow = !PREVIEW_STATE.snow;
            if (PREVIEW_STATE.snow) {
                PREVIEW_STATE.rain = true;
                PREVIEW_STATE.thunder = false;
            }
            updatePreviewControlLabels();
        }).bounds(startX + (row1ButtonWidth + PREVIEW_BUTTON_GAP) * 2, row1Y, row1ButtonWidth, PREVIEW_BUTTON_HEIGHT).build());

        previewIndoorsToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.indoors", PREVIEW_STATE.indoors), button -> {
            PREVIEW_STATE.indoors = !PREVIEW_STATE.indoors;
            updatePreviewControlLabels();
        }).bounds(startX, row2Y, row2ButtonWidth, PREVIEW_BUTTON_HEIGHT).build());
        previewNightToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.night", PREVIEW_STATE.night), button -> {
            PREVIEW_STATE.night = !PREVIEW_STATE.night;
            updatePreviewControlLabels();
        }).bounds(startX + row2ButtonWidth + PREVIEW_BUTTON_GAP, row2Y, row2ButtonWidth, PREVIEW_BUTTON_HEIGHT).build());
    }

    /**
     * The null checks allow calls before the buttons exist. Thunder is unclickable while snow is
     * on, so it can only be enabled after snow is turned off; snow stays clickable and switches
     * thunder off itself.
     */
    private void updatePreviewControlLabels() {
        if (previewRainToggle != null) {
            previewRainToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.rain", PREVIEW_STATE.rain));
        }
        if (previewThunderToggle != null) {
            previewThunderToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.thunder", PREVIEW_STATE.thunder));
            previewThunderToggle.active = !PREVIEW_STATE.snow;
        }
        if (previewSnowToggle != null) {
            previewSnowToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.snow", PREVIEW_STATE.snow));
        }
        if (previewIndoorsToggle != null) {
            previewIndoorsToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.indoors", PREVIEW_STATE.indoors));
        }
        if (previewNightToggle != null) {
            previewNightToggle.setMessage(toggleLabel("gui.swinginglanterns.preview.night", PREVIEW_STATE.night));
        }
    }

    /**
     * Builds the weather tab rows 28 pixels apart, registers each with its unscrolled Y, and
     * returns the Y after the last row.
     */
    private int addWeatherControls(int currentY) {
        addScrollWidget(createCycleButton(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.weather_effect",
                this::weatherModeLabel, this::cycleWeatherMode, "tooltip.swinginglanterns.weather_effect"),
                currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_move_indoors",
                () -> cfg.windMoveIndoors,
                value -> cfg.windMoveIndoors = value,
                null),
                currentY);
        currentY += ROW_HEIGHT;
        // Indoor weather boost is disabled unless lanterns move indoors and weather effects are
        // not OFF. The rule is checked again on every rebuild and scroll.
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_weather_boost_indoors",
                () -> cfg.windWeatherBoostIndoors,
                value -> cfg.windWeatherBoostIndoors = value,
                () -> cfg.windMoveIndoors && cfg.weatherEffectMode != LanternConfig.WeatherEffectMode.OFF),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_night_boost",
                () -> cfg.windNightBoost,
                value -> cfg.windNightBoost = value,
                null),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_snow_boost",
                0.0, 0.6, 2,
                () -> cfg.windSnowBoost,
                value -> cfg.windSnowBoost = (float) value),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createCycleButton(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_sample_rate",
                this::windSampleRateLabel, this::cycleWindSampleRate, "tooltip.swinginglanterns.wind_sample_rate"),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_skylight_check",
                () -> cfg.windSkylightCheck,
                value -> cfg.windSkylightCheck = value,
                null),
                currentY);
        currentY += ROW_HEIGHT;
        // The raycast length is stored as a float but edited as a whole number from 4 to 40; the
        // getter rounds it.
        addScrollWidget(createIntSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_raycast_length",
                4, 40,
                () -> Math.round(cfg.windRaycastLength),
                value -> cfg.windRaycastLength = value),
                currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_smoothing",
                0.0, 0.5, 2,
                () -> cfg.windSmoothing,
                value -> cfg.windSmoothing = (float) value),
                currentY);
        currentY += ROW_HEIGHT;

        // This key lacks the option prefix, so tooltipKeyFor gives no tooltip for it.
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "key.swinginglanterns.debug_overlay",
                () -> cfg.debugOverlayKeybindEnabled,
                value -> cfg.debugOverlayKeybindEnabled = value,
                null),
                currentY);
        currentY += ROW_HEIGHT;

        return currentY;
    }

    /**
     * Builds the movement tab. The two indoor sliders are disabled unless lanterns are set to move
     * indoors.
     */
    private int addMovementControls(int currentY) {

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.speed",
                0.1, 3.0, 2,
                () -> cfg.speed,
                value -> cfg.speed = (float) value),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_indoor_speed",
                0.0, 2.0, 2,
                () -> cfg.windIndoorSpeed,
                value -> cfg.windIndoorSpeed = (float) value,
                () -> cfg.windMoveIndoors),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_indoor_intensity",
                0.0, 2.0, 2,
                () -> cfg.windIndoorIntensity,
                value -> cfg.windIndoorIntensity = (float) value,
                () -> cfg.windMoveIndoors),
                currentY);
        currentY += ROW_HEIGHT;
        // Chain swinging passes reloadWorldRenderer as its after-change hook, so compiled world
        // geometry is rebuilt when a level is loaded.
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_swing_chains",
                () -> cfg.windSwingChains,
                value -> cfg.windSwingChains = value,
                null,
                this::reloadWorldRenderer),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.amplitude_x",
                0.0, 10.0, 2,
                () -> cfg.amplitudeX,
                value -> cfg.amplitudeX = (float) value),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.amplitude_z",
                0.0, 10.0, 2,
                () -> cfg.amplitudeZ,
                value -> cfg.amplitudeZ = (float) value),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.yaw",
                0.0, 5.0, 2,
                () -> cfg.yawAmplitude,
                value -> cfg.yawAmplitude = (float) value),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.spin",
                0.0, 5.0, 2,
                () -> cfg.spinAmplitude,
                value -> cfg.spinAmplitude = (float) value),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_rotation_multiplier",
                0.0, 2.5, 2,
                () -> cfg.windRotationMultiplier,
                value -> cfg.windRotationMultiplier = (float) value),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_directional_lean",
                0.0, 2.0, 2,
                () -> cfg.windDirectionalLean,
                value -> cfg.windDirectionalLean = (float) value),
                currentY);
        currentY += ROW_HEIGHT;
        // offAtMin makes this slider read Off at 0 instead of 0.00.
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.hit_swing_force_multiplier",
                0.0, 2.0, 2,
                () -> cfg.hitSwingForceMultiplier,
                value -> cfg.hitSwingForceMultiplier = (float) value,
                null,
                true),
                currentY);
        currentY += ROW_HEIGHT;
        return currentY;
    }

    /**
     * Builds the physics group: a master switch, then sliders that are disabled while physics is
     * off. Finer ranges show more decimals, such as four places for the 0.001 to 0.04 decay.
     */
    private int addPhysicsControls(int currentY) {
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_enabled",
                () -> cfg.physicsEnabled,
                value -> cfg.physicsEnabled = value,
                null),
                currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_block_hit_impulse",
                0.5, 6.0, 2,
                () -> cfg.physicsBlockHitImpulse,
                value -> cfg.physicsBlockHitImpulse = (float) value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_pendulum_gravity",
                0.30f, 3.0, 3,
                () -> cfg.physicsPendulumGravity,
                value -> cfg.physicsPendulumGravity = (float) value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_pendulum_damping",
                0.01f, 0.25, 3,
                () -> cfg.physicsPendulumDamping,
                value -> cfg.physicsPendulumDamping = (float) value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_chain_velocity_to_relative_lag",
                0.0, 0.15f, 3,
                () -> cfg.physicsChainVelocityToRelativeLag,
                value -> cfg.physicsChainVelocityToRelativeLag = (float) value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_lantern_relative_damping_multiplier",
                0.25, 1.5, 2,
                () -> cfg.physicsLanternRelativeDampingMultiplier,
                value -> cfg.physicsLanternRelativeDampingMultiplier = (float) value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_hand_hit_oscillation_decay_per_tick",
                0.001f, 0.04f, 4,
                () -> cfg.physicsHandHitOscillationDecayPerTick,
                value -> cfg.physicsHandHitOscillationDecayPerTick = (float) value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_hand_hit_damping_min_scale",
                0.10f, 1.0, 2,
                () -> cfg.physicsHandHitDampingMinScale,
                value -> cfg.physicsHandHitDampingMinScale = (float) value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_hand_hit_relative_damping_min_scale",
                0.10f, 1.0, 2,
                () -> cfg.physicsHandHitRelativeDampingMinScale,
                value -> cfg.physicsHandHitRelativeDampingMinScale = (float) value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        addScrollWidget(createIntSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_wake_ticks",
                20, 400,
                () -> cfg.physicsWakeTicks,
                value -> cfg.physicsWakeTicks = value,
                () -> cfg.physicsEnabled),
                currentY);
        currentY += ROW_HEIGHT;
        return currentY;
    }

    /**
     * Places Undo and Done 8 pixels below the preview panel. They want at least 110 and 70 pixels;
     * if those plus the gap exceed the preview width less padding, both take half. With 160
     * available: 110 + 8 + 70 = 188 > 160, so each becomes (160 − 8) / 2 = 76.
     */
    private void addFooterButtons() {
        Component undoLabel = Component.literal("Undo changes");
        Component doneLabel = Component.literal("Done");
        int availableWidth = Math.max(0, previewWidth - (PREVIEW_PADDING * 2));
        int undoWidth = Math.max(110, this.font.width(undoLabel) + 16);
        int doneWidth = Math.max(70, this.font.width(doneLabel) + 16);
        int totalWidth = undoWidth + FOOTER_BUTTON_GAP + doneWidth;
        if (totalWidth > availableWidth) {
            int halfWidth = Math.max(40, (availableWidth - FOOTER_BUTTON_GAP) / 2);
            undoWidth = halfWidth;
            doneWidth = halfWidth;
        }

        int startX = previewX + PREVIEW_PADDING;
        int y = previewY + previewHeight + FOOTER_BUTTON_GAP;
        Button undoButton = Button.builder(undoLabel, button -> undoChanges())
                .bounds(startX, y, undoWidth, FOOTER_BUTTON_HEIGHT)
                .build();
        // initialConfig is set during init before this runs, so Undo is enabled whenever the
        // footer exists.
        undoButton.active = initialConfig != null;
        this.addRenderableWidget(undoButton);

        // Done goes through onClose, which saves any change before returning to the parent.
        this.addRenderableWidget(Button.builder(doneLabel, button -> this.onClose())
                .bounds(startX + undoWidth + FOOTER_BUTTON_GAP, y, doneWidth, FOOTER_BUTTON_HEIGHT)
                .build());
    }

    /**
     * Draw order matters here. The dim backdrop and the two panel backgrounds come first, so the
     * widgets drawn by super sit on top of them; the scroll bar and title are drawn after the
     * widgets.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fillGradient(0, 0, this.width, this.height, 0xC0101010, 0xD0101010);
        renderPreview(context);
        renderScrollAreaBackground(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        renderScrollBar(context);
        context.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
    }

    private void renderScrollAreaBackground(GuiGraphicsExtractor context) {
        int panelX = scrollAreaX;
        int panelY = scrollAreaY;
        int panelWidth = scrollAreaWidth;
        int panelHeight = scrollAreaHeight;
        context.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0x68000000);
    }

    /**
     * Skipped when everything fits. The handle is as tall as the visible share of the content, at
     * least 12, and moves in proportion to the offset. A 200-pixel area over 400 of content gives
     * a 100 handle, a 196 track and 96 of travel, and an offset of 100 of 200 places the handle 48
     * pixels down.
     */
    private void renderScrollBar(GuiGraphicsExtractor context) {
        int maxScroll = Math.max(0, scrollContentHeight - scrollAreaHeight);
        if (maxScroll <= 0) {
            return;
        }
        int barX = scrollAreaX + scrollAreaWidth - SCROLL_BAR_WIDTH - (SCROLL_HEADER_PADDING);
        int barY = scrollAreaY + (SCROLL_HEADER_PADDING);
        int barHeight = Math.max(10, scrollAreaHeight - (SCROLL_HEADER_PADDING * 2));
        context.fill(barX, barY, barX + SCROLL_BAR_WIDTH, barY + barHeight, 0x55000000);

        int handleHeight = Math.max(12, (int) ((float) scrollAreaHeight * (float) scrollAreaHeight / Math.max(scrollContentHeight, 1)));
        int handleMaxOffset = barHeight - handleHeight;
        int handleY = barY + (int) Math.round((scrollOffset / maxScroll) * handleMaxOffset);
        context.fill(barX, handleY, barX + SCROLL_BAR_WIDTH, handleY + handleHeight, 0xAAE0E0E0);
    }

    /**
     * Each frame, recomputes the lantern's swing from the current config values and the preview
     * flags, then queues a picture-in-picture render of a hanging lantern clipped to the content
     * rectangle.
     */
    private void renderPreview(GuiGraphicsExtractor context) {
        context.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, 0x90000000);
        context.text(this.font, Component.translatable("gui.swinginglanterns.preview.controls"), previewX + PREVIEW_PADDING, previewY + PREVIEW_PADDING, 0xB0FFFFFF, true);

        // A 1-pixel line, halfway into the padding above the lantern view, separates the view from
        // the toggles.
        int dividerY = previewContentY - PREVIEW_PADDING / 2;
        if (dividerY > previewY) {
            context.fill(previewX + PREVIEW_PADDING, dividerY, previewX + previewWidth - PREVIEW_PADDING, dividerY + 1, 0x30FFFFFF);
        }

        int x0 = previewContentX;
        int y0 = previewContentY;
        int x1 = previewContentX + previewContentWidth;
        int y1 = previewContentY + previewContentHeight;
        context.fill(x0, y0, x1, y1, 0x3A000000);

        // Below 80 pixels in either direction only the empty backdrop is drawn, with no label and
        // no lantern.
        if (previewContentWidth < PREVIEW_MIN_CONTENT || previewContentHeight < PREVIEW_MIN_CONTENT) {
            return;
        }

        Component previewLabel = Component.translatable("gui.swinginglanterns.preview.title");
        int labelX = x0 + PREVIEW_PADDING;
        int labelY = y0 + 4;
        int labelWidth = this.font.width(previewLabel);
        int labelHeight = this.font.lineHeight;
        context.fill(labelX - 3, labelY - 2, labelX + labelWidth + 3, labelY + labelHeight + 2, 0x60000000);
        context.text(this.font, previewLabel, labelX, labelY, 0xB0FFFFFF, true);

        float baseSpeed = Math.max(0.0f, this.cfg.speed);
        // Elapsed milliseconds divided by 50, so time counts in 50 ms ticks, 20 per second, since
        // the screen first opened.
        double time = (Util.getMillis() - previewAnimationStartMs) / 50.0;
        boolean weatherEffectEnabled = this.cfg.weatherEffectMode != LanternConfig.WeatherEffectMode.OFF;
        boolean previewRain = PREVIEW_STATE.rain;
        boolean previewThunder = PREVIEW_STATE.thunder;
        boolean previewSnow = PREVIEW_STATE.snow;
        boolean previewIndoors = PREVIEW_STATE.indoors;
        boolean previewNight = PREVIEW_STATE.night;
        // Indoor settings apply only when the preview is indoors and the config lets wind move
        // lanterns indoors. Indoors without that, exposure is 0, windFactor becomes 0 and the
        // lantern hangs still.
        boolean applyIndoorSettings = previewIndoors && this.cfg.windMoveIndoors;
        // Thunder or snow alone still counts as precipitation, even when the rain flag is off.
        boolean rainActive = previewRain || previewThunder || previewSnow;
        boolean snowActive = previewSnow;
        float rainGradient = rainActive ? 1.0f : 0.0f;
        // Thunder adds nothing while snow is on.
        float thunderGradient = previewThunder && !snowActive ? 1.0f : 0.0f;
        boolean thunderActive = thunderGradient > 0.0f;
        float windExposure = previewIndoors
                ? (applyIndoorSettings ? Mth.clamp(this.cfg.windIndoorIntensity, 0.0f, 2.0f) : 0.0f)
                : 1.0f;
        float targetWeatherBoost = 1.0f;
        // Weather boosts need weather effects on; indoors they also need indoor movement and the
        // indoor weather boost option.
        boolean weatherBoostActive = weatherEffectEnabled && (!previewIndoors || (applyIndoorSettings && this.cfg.windWeatherBoostIndoors));
        if (weatherBoostActive) {
            // Outdoors in rain: 1 + 0.6 = 1.6. Rain plus thunder: 1 + 0.6 + 0.6 = 2.2. In snow the
            // rain term uses the configured snow boost, clamped to 0.6, so a snow boost of 0.3
            // gives 1.3.
            float snowBoost = Mth.clamp(this.cfg.windSnowBoost, 0.0f, 0.6f);
            float rainBoost = snowActive ? snowBoost : PREVIEW_RAIN_WEATHER_BOOST;
            targetWeatherBoost = 1.0f + rainGradient * rainBoost + thunderGradient * PREVIEW_RAIN_WEATHER_BOOST;
        }

        // The night boost multiplies afterwards and applies even when weather boosts are off, for
        // example 2.2 × 1.1 = 2.42. The result is then kept between 1 and 3.
        if (this.cfg.windNightBoost && previewNight) {
            targetWeatherBoost *= PREVIEW_NIGHT_WIND_BOOST;
        }
        targetWeatherBoost = Mth.clamp(targetWeatherBoost, 1.0f, 3.0f);

        // Speed grows with the square root of the boost and a further 35% of the extra boost; at
        // 1.6 that is 1.265 × 1.21 ≈ 1.53. When thunder is active and weather boosts apply, the
        // multiplier is set to a flat 2.
        float speedMultiplier = Mth.sqrt(Math.max(1.0f, targetWeatherBoost));
        speedMultiplier *= 1.0f + Math.max(0.0f, targetWeatherBoost - 1.0f) * PREVIEW_WEATHER_SPEED_MULTIPLIER;
        if (thunderActive && weatherBoostActive && targetWeatherBoost > 1.0f) {
            speedMultiplier = 2.0f;
        }
        // Indoors, the configured indoor speed, clamped to 0 to 2, scales the result.
        if (applyIndoorSettings) {
            speedMultiplier *= Mth.clamp(this.cfg.windIndoorSpeed, 0.0f, 2.0f);
        }
        // windFactor scales the tilts, and through the rotation multiplier also yaw and spin.
        float windFactor = windExposure * targetWeatherBoost;

        // phase = ticks × speed × multiplier × 0.1, so with speed 1 and no boost it advances 2
        // radians per second.
        float phase = (float) (time * baseSpeed * speedMultiplier * 0.1);
        // A fixed outdoor wind direction: dirStrength is (0.6 + 0.4) × 0.5 = 0.5 outdoors and 0
        // indoors.
        float dirX = previewIndoors ? 0.0f : 0.6f;
        float dirZ = previewIndoors ? 0.0f : -0.4f;
        float dirStrength = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5f, 0.0f, 1.0f);
        // Directional lean appears only outdoors, with weather effects on, in rain or thunder
        // without snow.
        float leanFactor = weatherEffectEnabled && !previewIndoors && !snowActive
                && (rainActive || thunderActive)
                ? 1.0f
                : 0.0f;
        float leanScale = Mth.clamp(this.cfg.windDirectionalLean, 0.0f, 2.0f) * leanFactor;

        // The X and Z tilts use different frequencies and offsets, so the swing traces a loop
        // rather than a line.
        float windTiltX = Mth.sin(phase) * this.cfg.amplitudeX * windFactor;
        float windTiltZ = Mth.cos(phase * 0.85f + 1.2f) * this.cfg.amplitudeZ * windFactor;
        // Lean shifts the tilts by a constant, X by −0.4 and Z by 0.6, each times amplitude,
        // windFactor, lean scale and 0.5. With lean 1 in rain (windFactor 1.6) and an X amplitude
        // of 2, X shifts by −0.64 degrees.
        if (leanScale > 0.0f && dirStrength > 0.0f) {
            windTiltX += dirZ * this.cfg.amplitudeX * windFactor * leanScale * dirStrength;
            windTiltZ += dirX * this.cfg.amplitudeZ * windFactor * leanScale * dirStrength;
        }

        float windRotationFactor = windFactor * this.cfg.windRotationMultiplier;
        float windYaw = Mth.sin(phase * 0.5f + 0.8f) * this.cfg.yawAmplitude * windRotationFactor;
        float windSpin = Mth.sin(phase * 1.2f + 2.0f) * this.cfg.spinAmplitude * windRotationFactor;

        BlockState previewBlockState = getPreviewBlockState();

        // Angles are in degrees and converted here. JOML's rotate methods post-multiply, so the
        // final spin acts on the model first, then the X tilt, the Z tilt and the yaw.
        Quaternionf swingRotation = new Quaternionf()
                .rotateY(windYaw * Mth.DEG_TO_RAD)
                .rotateZ(windTiltZ * Mth.DEG_TO_RAD)
                .rotateX(windTiltX * Mth.DEG_TO_RAD)
                .rotateY(windSpin * Mth.DEG_TO_RAD);

        // The swing is multiplied on the right, so the model swings in its own axes before it is
        // turned by the drag pitch and yaw and the two fixed half turns.
        Quaternionf previewRotation = new Quaternionf()
                .rotateY((float) Math.PI)
                .rotateZ((float) Math.PI)
                .rotateX(previewPitch * Mth.DEG_TO_RAD)
                .rotateY(previewYaw * Mth.DEG_TO_RAD)
                .mul(swingRotation);

        // The lantern's scale follows the smaller side of the view: 218 × 0.55 ≈ 120.
        int previewSize = Math.min(previewContentWidth, previewContentHeight);
        float scale = previewSize * 0.55f;
        // The context is cast to a mixin accessor to reach the GUI render state, where the preview
        // is added as a picture-in-picture element. The scissor width and height are kept at least
        // 1.
        GuiGraphicsExtractorAccessor accessor = (GuiGraphicsExtractorAccessor) context;
        ScreenRectangle scissorArea = new ScreenRectangle(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        accessor.swinginglanterns$getGuiRenderState().addPicturesInPictureState(
                LanternPreviewPictureInPictureState.create(previewBlockState, previewRotation, new Vector3f(-0.5f, -1.2f, -0.5f), 0xF000F0, x0, y0, x1, y1, scale, scissorArea));
    }

    /**
     * Returns the vanilla lantern's default state with HANGING set to true when the block defines
     * that property, and the default state unchanged otherwise.
     */
    private static BlockState getPreviewBlockState() {
        BlockState state = Blocks.LANTERN.defaultBlockState();
        if (state.hasProperty(LanternBlock.HANGING)) {
            state = state.setValue(LanternBlock.HANGING, true);
        }
        return state;
    }

    /**
     * A left click inside the lantern view starts a drag and is consumed, so widgets never see it.
     * The toggle strip above lies outside this rectangle and keeps working.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event.button() == 0 && isInsidePreview(event.x(), event.y())) {
            draggingPreview = true;
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    /**
     * Horizontal motion turns yaw by 0.6 degrees per pixel and vertical motion turns pitch by 0.4,
     * clamped to ±35. Dragging 10 pixels right and 10 down adds 6 and 4 degrees.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (draggingPreview && event.button() == 0) {
            previewYaw += (float) (deltaX * 0.6f);
            previewPitch = Mth.clamp(previewPitch + (float) (deltaY * 0.4f), -PREVIEW_PITCH_LIMIT, PREVIEW_PITCH_LIMIT);
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    /**
     * Ends only a left-button preview drag; every other release goes to the default handling, such
     * as a slider release.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingPreview && event.button() == 0) {
            draggingPreview = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Scrolls only with the pointer over the scroll panel and only when the content overflows it.
     * One wheel notch moves 14 pixels, and positive amounts move toward the top.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isInsideScrollArea(mouseX, mouseY) && scrollContentHeight > scrollAreaHeight) {
            scrollOffset -= verticalAmount * ROW_HEIGHT * 0.5;
            updateScrollPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Edges are inclusive on all sides in both hit tests.
     */
    private boolean isInsidePreview(double mouseX, double mouseY) {
        return mouseX >= previewContentX && mouseX <= previewContentX + previewContentWidth
                && mouseY >= previewContentY && mouseY <= previewContentY + previewContentHeight;
    }

    private boolean isInsideScrollArea(double mouseX, double mouseY) {
        return mouseX >= scrollAreaX && mouseX <= scrollAreaX + scrollAreaWidth
                && mouseY >= scrollAreaY && mouseY <= scrollAreaY + scrollAreaHeight;
    }

    /**
     * Saves before switching back to the parent screen.
     */
    @Override
    public void onClose() {
        saveConfigIfNeeded();
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(parent);
        }
    }

    /**
     * Also saves here, covering other ways the screen is taken down. If both this and onClose run,
     * the second call finds no difference and writes nothing.
     */
    @Override
    public void removed() {
        saveConfigIfNeeded();
        super.removed();
    }

    /**
     * Writes only when cfg differs from the last saved snapshot, then refreshes that snapshot;
     * with no config it does nothing.
     */
    private void saveConfigIfNeeded() {
        if (cfg == null) {
            return;
        }
        if (lastSavedConfig == null || !sameConfig(cfg, lastSavedConfig)) {
            cfg.save();
            lastSavedConfig = copyConfig(cfg);
        }
    }

    /**
     * The chain setting is recorded first because a change to it needs a world geometry rebuild,
     * which runs only if the reset actually flipped it. init then recreates the widgets so they
     * show the default values.
     */
    private void resetToDefaults() {
        boolean hadSwingChains = cfg.windSwingChains;
        cfg.resetToDefaults();
        ensureConfigDefaults(cfg);
        if (cfg.windSwingChains != hadSwingChains) {
            reloadWorldRenderer();
        }
        init();
    }

    /**
     * Copies the open-time snapshot back into the shared config field by field, and reloads world
     * geometry only if chain swinging changed. It then rebuilds; nothing is saved until close.
     */
    private void undoChanges() {
        if (cfg == null || initialConfig == null) {
            return;
        }
        boolean hadSwingChains = cfg.windSwingChains;
        copyConfigValues(cfg, initialConfig);
        if (cfg.windSwingChains != hadSwingChains) {
            reloadWorldRenderer();
        }
        init();
    }

    /**
     * Rebuilds compiled world geometry. Without a loaded level there is nothing to rebuild, so it
     * returns.
     */
    private void reloadWorldRenderer() {
        if (this.minecraft == null || this.minecraft.level == null) {
            return;
        }
        LevelRenderer levelRenderer = this.minecraft.levelRenderer;
        if (levelRenderer != null) {
            levelRenderer.invalidateCompiledGeometry(this.minecraft.level, this.minecraft.options, this.minecraft.gameRenderer.mainCamera(), this.minecraft.getBlockColors());
        }
    }

    /**
     * Records the unscrolled Y before adding, so updateScrollPositions can offset the widget
     * later; widgets added directly are never scrolled.
     */
    private <T extends AbstractWidget> T addScrollWidget(T widget, int baseY) {
        scrollEntries.add(new ScrollEntry(widget, baseY));
        return this.addRenderableWidget(widget);
    }

    /**
     * Null rules are not stored, so widgets without a rule count as always enabled.
     */
    private void registerActiveRule(AbstractWidget widget, BooleanSupplier rule) {
        if (widget == null || rule == null) {
            return;
        }
        activeRules.put(widget, rule);
    }

    /**
     * Clamps the offset, then moves each scroll widget to baseY − offset; baseY 300 with offset
     * 100 lands at 200. A widget is in view if any part touches the area. Widgets out of view are
     * hidden and inactive, and visible ones are active only when their rule allows.
     */
    private void updateScrollPositions() {
        int maxScroll = Math.max(0, scrollContentHeight - scrollAreaHeight);
        scrollOffset = Mth.clamp(scrollOffset, 0.0, maxScroll);
        for (ScrollEntry entry : scrollEntries) {
            AbstractWidget widget = entry.widget();
            int y = entry.baseY() - (int) Math.round(scrollOffset);
            widget.setY(y);
            boolean inView = y + widget.getHeight() >= scrollAreaY && y <= scrollAreaY + scrollAreaHeight;
            BooleanSupplier rule = activeRules.get(widget);
            boolean enabled = rule == null || rule.getAsBoolean();
            widget.visible = inView;
            widget.active = inView && enabled;
        }
    }

    /**
     * Toggle without an after-change hook.
     */
    private Button createToggle(int x, int y, String key, BooleanSupplier getter, Consumer<Boolean> setter, BooleanSupplier activeRule) {
        return createToggle(x, y, key, getter, setter, activeRule, null);
    }

    /**
     * A click flips the value through the setter, runs the after-change hook, then rebuilds so the
     * label and every dependent rule reflect the new value. The tooltip key is derived from the
     * option key.
     */
    private Button createToggle(int x, int y, String key, BooleanSupplier getter, Consumer<Boolean> setter, BooleanSupplier activeRule, Runnable afterChange) {
        Button button = Button.builder(toggleLabel(key, getter.getAsBoolean()), widget -> {
            boolean previous = getter.getAsBoolean();
            boolean next = !previous;
            setter.accept(next);
            if (afterChange != null && previous != next) {
                afterChange.run();
            }
            init();
        }).bounds(x, y, controlWidth, 20).build();
        applyTooltip(button, tooltipKeyFor(key));
        // Sets the initial enabled state; updateScrollPositions applies the same rule again after
        // placement.
        button.active = activeRule == null || activeRule.getAsBoolean();
        registerActiveRule(button, activeRule);
        return button;
    }

    /**
     * Cycle buttons take an explicit tooltip key and rebuild after every step, so the label is
     * read again from the config.
     */
    private Button createCycleButton(int x, int y, String key, Supplier<Component> labelSupplier, Runnable cycleAction, String tooltipKey) {
        Button button = Button.builder(labelSupplier.get(), widget -> {
            cycleAction.run();
            init();
        }).bounds(x, y, controlWidth, 20).build();
        applyTooltip(button, tooltipKey);
        return button;
    }

    private FloatSlider createFloatSlider(int x, int y, String key, double min, double max, int decimals,
                                         DoubleSupplier getter, DoubleConsumer setter) {
        return createFloatSlider(x, y, key, min, max, decimals, getter, setter, null, false);
    }

    private FloatSlider createFloatSlider(int x, int y, String key, double min, double max, int decimals,
                                         DoubleSupplier getter, DoubleConsumer setter, BooleanSupplier activeRule) {
        return createFloatSlider(x, y, key, min, max, decimals, getter, setter, activeRule, false);
    }

    /**
     * Float sliders are 20 high and controlWidth wide. The rule sets the initial enabled state and
     * is stored for later checks.
     */
    private FloatSlider createFloatSlider(int x, int y, String key, double min, double max, int decimals,
                                         DoubleSupplier getter, DoubleConsumer setter, BooleanSupplier activeRule, boolean offAtMin) {
        FloatSlider slider = new FloatSlider(x, y, controlWidth, key, min, max, decimals, getter, setter, offAtMin);
        slider.active = activeRule == null || activeRule.getAsBoolean();
        registerActiveRule(slider, activeRule);
        return slider;
    }

    /**
     * Integer sliders handle rules the same way as the float sliders.
     */
    private IntSlider createIntSlider(int x, int y, String key, int min, int max,
                                      IntSupplier getter, IntConsumer setter) {
        return createIntSlider(x, y, key, min, max, getter, setter, null);
    }

    private IntSlider createIntSlider(int x, int y, String key, int min, int max,
                                      IntSupplier getter, IntConsumer setter, BooleanSupplier activeRule) {
        IntSlider slider = new IntSlider(x, y, controlWidth, key, min, max, getter, setter);
        slider.active = activeRule == null || activeRule.getAsBoolean();
        registerActiveRule(slider, activeRule);
        return slider;
    }

    /**
     * Builds "Name: value" text from the current mode. The switch covers all three modes, so a new
     * mode will not compile here until it is added.
     */
    private Component weatherModeLabel() {
        String modeKey = switch (cfg.weatherEffectMode) {
            case OFF -> "option.swinginglanterns.weather_effect.off";
            case OUTDOOR_ONLY -> "option.swinginglanterns.weather_effect.outdoor_only";
            case EVERYWHERE -> "option.swinginglanterns.weather_effect.everywhere";
        };
        return Component.translatable("option.swinginglanterns.weather_effect")
                .append(Component.literal(": "))
                .append(Component.translatable(modeKey));
    }

    /**
     * Steps OFF → OUTDOOR_ONLY → EVERYWHERE, then back to OFF.
     */
    private void cycleWeatherMode() {
        LanternConfig cfg = this.cfg;
        LanternConfig.WeatherEffectMode mode = switch (this.cfg.weatherEffectMode) {
            case OFF -> LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
            case OUTDOOR_ONLY -> LanternConfig.WeatherEffectMode.EVERYWHERE;
            case EVERYWHERE -> LanternConfig.WeatherEffectMode.OFF;
        };
        cfg.weatherEffectMode = mode;
    }

    private Component windSampleRateLabel() {
        String rateKey = switch (cfg.windSampleRate) {
            case LOW -> "option.swinginglanterns.wind_sample_rate.low";
            case MEDIUM -> "option.swinginglanterns.wind_sample_rate.medium";
            case HIGH -> "option.swinginglanterns.wind_sample_rate.high";
        };
        return Component.translatable("option.swinginglanterns.wind_sample_rate")
                .append(Component.literal(": "))
                .append(Component.translatable(rateKey));
    }

    /**
     * Steps LOW → MEDIUM → HIGH, then back to LOW.
     */
    private void cycleWindSampleRate() {
        LanternConfig cfg = this.cfg;
        LanternConfig.WindSampleRate rate = switch (this.cfg.windSampleRate) {
            case LOW -> LanternConfig.WindSampleRate.MEDIUM;
            case MEDIUM -> LanternConfig.WindSampleRate.HIGH;
            case HIGH -> LanternConfig.WindSampleRate.LOW;
        };
        cfg.windSampleRate = rate;
    }

    /**
     * Null modes fall back to OUTDOOR_ONLY and MEDIUM; other fields are left alone.
     */
    private static void ensureConfigDefaults(LanternConfig cfg) {
        if (cfg.weatherEffectMode == null) {
            cfg.weatherEffectMode = LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        }
        if (cfg.windSampleRate == null) {
            cfg.windSampleRate = LanternConfig.WindSampleRate.MEDIUM;
        }
    }

    /**
     * Snapshots go into a new LanternConfig, so later edits to the shared object do not reach
     * them; enum values are shared constants.
     */
    private static LanternConfig copyConfig(LanternConfig source) {
        LanternConfig copy = new LanternConfig();
        copyConfigValues(copy, source);
        return copy;
    }

    /**
     * Copies every field that sameConfig compares, including some the screen never edits. A field
     * added to LanternConfig has to be added here and in sameConfig, or Undo will not restore it
     * and a change to it alone will not trigger a save.
     */
    private static void copyConfigValues(LanternConfig target, LanternConfig source) {
        target.schemaVersion = source.schemaVersion;
        target.amplitudeX = source.amplitudeX;
        target.amplitudeZ = source.amplitudeZ;
        target.yawAmplitude = source.yawAmplitude;
        target.spinAmplitude = source.spinAmplitude;
        target.speed = source.speed;
        target.windSmoothing = source.windSmoothing;
        target.windRotationMultiplier = source.windRotationMultiplier;
        target.windDirectionalLean = source.windDirectionalLean;
        target.hitSwingForceMultiplier = source.hitSwingForceMultiplier;
        target.physicsEnabled = source.physicsEnabled;
        target.physicsBlockHitImpulse = source.physicsBlockHitImpulse;
        target.physicsPendulumGravity = source.physicsPendulumGravity;
        target.physicsPendulumDamping = source.physicsPendulumDamping;
        target.physicsChainVelocityToRelativeLag = source.physicsChainVelocityToRelativeLag;
        target.physicsLanternRelativeDampingMultiplier = source.physicsLanternRelativeDampingMultiplier;
        target.physicsHandHitOscillationDecayPerTick = source.physicsHandHitOscillationDecayPerTick;
        target.physicsHandHitDampingMinScale = source.physicsHandHitDampingMinScale;
        target.physicsHandHitRelativeDampingMinScale = source.physicsHandHitRelativeDampingMinScale;
        target.physicsWakeTicks = source.physicsWakeTicks;
        target.playerPassThroughLanternColliders = source.playerPassThroughLanternColliders;
        target.windSwingChains = source.windSwingChains;
        target.windMoveIndoors = source.windMoveIndoors;
        target.windWeatherBoostIndoors = source.windWeatherBoostIndoors;
        target.windIndoorIntensity = source.windIndoorIntensity;
        target.windIndoorSpeed = source.windIndoorSpeed;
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
     * Floats use Float.compare, so NaN equals NaN and 0.0 differs from −0.0, unlike ==. Returns
     * false if either side is null.
     */
    private static boolean sameConfig(LanternConfig a, LanternConfig b) {
        return a != null && b != null
                && a.schemaVersion == b.schemaVersion
                && Float.compare(a.amplitudeX, b.amplitudeX) == 0
                && Float.compare(a.amplitudeZ, b.amplitudeZ) == 0
                && Float.compare(a.yawAmplitude, b.yawAmplitude) == 0
                && Float.compare(a.spinAmplitude, b.spinAmplitude) == 0
                && Float.compare(a.speed, b.speed) == 0
                && Float.compare(a.windSmoothing, b.windSmoothing) == 0
                && Float.compare(a.windRotationMultiplier, b.windRotationMultiplier) == 0
                && Float.compare(a.windDirectionalLean, b.windDirectionalLean) == 0
                && Float.compare(a.hitSwingForceMultiplier, b.hitSwingForceMultiplier) == 0
                && a.physicsEnabled == b.physicsEnabled
                && Float.compare(a.physicsBlockHitImpulse, b.physicsBlockHitImpulse) == 0
                && Float.compare(a.physicsPendulumGravity, b.physicsPendulumGravity) == 0
                && Float.compare(a.physicsPendulumDamping, b.physicsPendulumDamping) == 0
                && Float.compare(a.physicsChainVelocityToRelativeLag, b.physicsChainVelocityToRelativeLag) == 0
                && Float.compare(a.physicsLanternRelativeDampingMultiplier, b.physicsLanternRelativeDampingMultiplier) == 0
                && Float.compare(a.physicsHandHitOscillationDecayPerTick, b.physicsHandHitOscillationDecayPerTick) == 0
                && Float.compare(a.physicsHandHitDampingMinScale, b.physicsHandHitDampingMinScale) == 0
                && Float.compare(a.physicsHandHitRelativeDampingMinScale, b.physicsHandHitRelativeDampingMinScale) == 0
                && a.physicsWakeTicks == b.physicsWakeTicks
                && a.playerPassThroughLanternColliders == b.playerPassThroughLanternColliders
                && a.windSwingChains == b.windSwingChains
                && a.windMoveIndoors == b.windMoveIndoors
                && a.windWeatherBoostIndoors == b.windWeatherBoostIndoors
                && Float.compare(a.windIndoorIntensity, b.windIndoorIntensity) == 0
                && Float.compare(a.windIndoorSpeed, b.windIndoorSpeed) == 0
                && a.windNightBoost == b.windNightBoost
                && Float.compare(a.windSnowBoost, b.windSnowBoost) == 0
                && Float.compare(a.windRaycastLength, b.windRaycastLength) == 0
                && a.windSkylightCheck == b.windSkylightCheck
                && a.windSampleRate == b.windSampleRate
                && Float.compare(a.windExposureTransitionSeconds, b.windExposureTransitionSeconds) == 0
                && a.debugOverlayKeybindEnabled == b.debugOverlayKeybindEnabled
                && a.weatherEffectMode == b.weatherEffectMode;
    }

    /**
     * Maps "option.swinginglanterns.x" to "tooltip.swinginglanterns.x"; any other prefix gives
     * null, which means no tooltip.
     */
    private static String tooltipKeyFor(String key) {
        if (key.startsWith("option.swinginglanterns.")) {
            return "tooltip.swinginglanterns." + key.substring("option.swinginglanterns.".length());
        }
        return null;
    }

    private static void applyTooltip(Button button, String tooltipKey) {
        if (tooltipKey != null) {
            button.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        }
    }

    /**
     * Labels read "Name: On" or "Name: Off", using vanilla translation keys for the state words.
     */
    private static Component toggleLabel(String key, boolean enabled) {
        return Component.translatable(key)
                .append(Component.literal(": "))
                .append(Component.translatable(enabled ? "options.on" : "options.off"));
    }

    /**
     * Maps a value to a 0 to 1 fraction of [min, max], clamped; an empty or inverted range gives
     * 0. Speed 1.0 in 0.1 to 3.0 gives 0.9 / 2.9 ≈ 0.31.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0;
        }
        return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }

    /**
     * Inverse of normalize, clamping the fraction first: 0.5 in 0.1 to 3.0 gives 1.55.
     */
    private static double denormalize(double value, double min, double max) {
        return min + Mth.clamp(value, 0.0, 1.0) * (max - min);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, whatever the system locale.
     */
    private static String format(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /**
     * The active tab decides which group of controls init builds; label() turns each key into
     * translated text.
     */
    private enum Tab {
        WEATHER("gui.swinginglanterns.tab.weather"),
        MOVEMENT("gui.swinginglanterns.tab.wind"),
        PHYSICS("gui.swinginglanterns.tab.physics");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }

        private Component label() {
            return Component.translatable(labelKey);
        }
    }

    /**
     * Preview-only flags read by renderPreview each frame. The toggle handlers keep thunder and
     * snow exclusive and make both imply rain.
     */
    private static final class PreviewState {
        private boolean rain;
        private boolean thunder;
        private boolean snow;
        private boolean indoors;
        private boolean night;
    }

    /**
     * baseY is the widget's Y at scroll offset 0.
     */
    private record ScrollEntry(AbstractWidget widget, int baseY) {
    }

    /**
     * Slider whose internal value is a 0 to 1 fraction of [min, max]. It starts from the getter's
     * value, shows the value with a fixed number of decimals, and writes the real value through
     * the setter when the base slider applies a change.
     */
    private static final class FloatSlider extends AbstractSliderButton {
        private final String key;
        private final double min;
        private final double max;
        private final int decimals;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final boolean offAtMin;

        private FloatSlider(int x, int y, int width, String key, double min, double max, int decimals,
                             DoubleSupplier getter, DoubleConsumer setter, boolean offAtMin) {
            super(x, y, width, 20, Component.empty(), 0.0);
            this.key = key;
            this.min = min;
            this.max = max;
            this.decimals = decimals;
            this.getter = getter;
            this.setter = setter;
            this.offAtMin = offAtMin;
            // Seeds the fraction from the current value so the handle starts where the config is;
            // values outside the range pin to an end.
            this.value = normalize(getter.getAsDouble(), min, max);
            updateMessage();
            String tooltipKey = tooltipKeyFor(key);
            if (tooltipKey != null) {
                setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
            }
        }

        @Override
        protected void updateMessage() {
            double current = denormalize(this.value, min, max);
            // A small tolerance absorbs floating error, so the bottom of the range reliably reads
            // Off.
            if (offAtMin && current <= min + 0.0001) {
                setMessage(Component.translatable(key)
                        .append(Component.literal(": "))
                        .append(Component.translatable("options.off")));
                return;
            }
            setMessage(Component.translatable(key)
                    .append(Component.literal(": " + format(current, decimals))));
        }

        @Override
        protected void applyValue() {
            setter.accept(denormalize(this.value, min, max));
        }
    }

    /**
     * Integer counterpart: the fraction is rounded to the nearest whole number, so on a 4 to 40
     * range a fraction of 0.5 gives 22.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final String key;
        private final int min;
        private final int max;
        private final IntSupplier getter;
        private final IntConsumer setter;

        private IntSlider(int x, int y, int width, String key, int min, int max,
                          IntSupplier getter, IntConsumer setter) {
            super(x, y, width, 20, Component.empty(), 0.0);
            this.key = key;
            this.min = min;
            this.max = max;
            this.getter = getter;
            this.setter = setter;
            this.value = normalize(getter.getAsInt(), min, max);
            updateMessage();
            String tooltipKey = tooltipKeyFor(key);
            if (tooltipKey != null) {
                setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
            }
        }

        @Override
        protected void updateMessage() {
            int current = Mth.clamp((int) Math.round(denormalize(this.value, min, max)), min, max);
            setMessage(Component.translatable(key)
                    .append(Component.literal(": " + current)));
        }

        @Override
        protected void applyValue() {
            // Uses the same rounding as the label, so the stored number always matches what is
            // shown.
            int current = Mth.clamp((int) Math.round(denormalize(this.value, min, max)), min, max);
            setter.accept(current);
        }
    }
}
