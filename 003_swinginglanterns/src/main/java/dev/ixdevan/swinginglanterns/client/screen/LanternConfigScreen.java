/*
 * Provides the in-game settings screen for the lantern swing and physics options. The left side
 * shows an animated hanging-lantern preview with weather toggles, and the right side shows a
 * tabbed, scrollable list of controls. Each call to init rebuilds every widget in a fixed order:
 * layout, preview toggles, tab buttons, the active tab's controls registered with their unscrolled
 * Y, scroll positions, then footer buttons. Controls write straight into the live config object,
 * which is saved on close or removal only when it differs from the last saved snapshot. Undo
 * restores a snapshot taken on the first init, and the preview toggles live in one static state
 * shared by every instance of the screen.
 */
package dev.ixdevan.swinginglanterns.client.screen;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureState;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.mixin.client.GuiGraphicsExtractorAccessor;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Widgets are not kept between rebuilds; scroll entries, section headers and active rules are
 * cleared and refilled by init, while cfg, the two snapshots, the active tab, scroll offset and
 * preview angles survive rebuilds.
 */
public class LanternConfigScreen extends Screen {
    private static final int HEADER_HEIGHT = 30;
    /**
     * Button index compared against MouseButtonEvent.button() for starting, continuing and ending
     * a preview drag.
     */
    private static final int MOUSE_BUTTON_LEFT = 0;
    /**
     * Share of the width left after padding and gap that goes to the preview panel, before the
     * PREVIEW_MIN_WIDTH floor and the scroll panel's SCROLL_MIN_WIDTH are applied.
     */
    private static final float PREVIEW_WIDTH_FRACTION = 0.34f;
    private static final int SIDE_PADDING = 16;
    private static final int PANEL_GAP = 16;
    private static final int TAB_SPACING = 4;
    private static final int TAB_HEIGHT = 20;
    private static final int TAB_MIN_WIDTH = 52;
    private static final int TAB_MAX_WIDTH = 110;
    /**
     * Vertical step between controls, which are 20 px tall, so consecutive rows have an 8 px gap;
     * it is also the distance one mouse-wheel notch scrolls before snapping.
     */
    private static final int ROW_HEIGHT = 28;
    private static final int SECTION_HEADER_HEIGHT = 22;
    private static final int SECTION_HEADER_TOP_PADDING = 6;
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
    private static final int PREVIEW_MIN_CONTENT = 80;
    /**
     * Boost added for rain and again for thunder in the preview's wind model; it also caps the
     * configured snow boost there.
     */
    private static final float PREVIEW_RAIN_WEATHER_BOOST = 0.6f;
    private static final float PREVIEW_NIGHT_WIND_BOOST = 1.1f;
    /**
     * Extra speed per unit of weather boost above 1. For example, a boost of 1.6 gives a factor of
     * 1 + 0.6 * 0.35 = 1.21 on top of the square-root term.
     */
    private static final float PREVIEW_WEATHER_SPEED_MULTIPLIER = 0.35f;
    /**
     * Limit in degrees for the preview pitch, applied in both directions while dragging.
     */
    private static final float PREVIEW_PITCH_LIMIT = 35f;

    /**
     * Static, so rain, thunder, snow, indoors and night choices persist when the screen is closed
     * and opened again in the same session.
     */
    private static final PreviewState PREVIEW_STATE = new PreviewState();

    /**
     * Declaration order sets the order of the tab buttons, and the first constant is the tab shown
     * on a fresh screen.
     */
    private enum Tab {
        WEATHER("gui.swinginglanterns.tab.weather"),
        MOVEMENT("gui.swinginglanterns.tab.wind"),
        PHYSICS("gui.swinginglanterns.tab.physics");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }

        private net.minecraft.network.chat.Component label() {
            return net.minecraft.network.chat.Component.translatable(labelKey);
        }
    }

    /**
     * Flags read only by renderPreview. The toggle handlers keep rain on whenever thunder or snow
     * is on, and never leave thunder and snow on together.
     */
    private static final class PreviewState {
        private boolean rain;
        private boolean thunder;
        private boolean snow;
        private boolean indoors;
        private boolean night;
    }

    /**
     * baseY is the unscrolled screen Y where the header's 22 px band starts; it is shifted by
     * scrollOffset for drawing and also serves as a scroll snap point.
     */
    private record SectionHeader(net.minecraft.network.chat.Component label, int baseY) {
    }

    /**
     * Pairs a scrollable widget with its unscrolled Y; updateScrollPositions moves the widget to
     * baseY minus the current offset.
     */
    private record ScrollEntry(AbstractWidget widget, int baseY) {
    }
    private final Screen parent;
    /**
     * The config being edited in place; every control's setter writes here immediately, and the
     * same object is shared with SwingingLanterns.CONFIG when that was set on open.
     */
    private LanternConfig cfg;
    /**
     * Snapshot taken on the first init only, used by undo as the baseline.
     */
    private LanternConfig initialConfig;
    /**
     * Snapshot of the values last written to disk, so closing without changes skips the save.
     */
    private LanternConfig lastSavedConfig;
    /**
     * Kept across init calls, so rebuilding after a toggle stays on the same tab.
     */
    private Tab activeTab = Tab.WEATHER;

    private final List<ScrollEntry> scrollEntries = new ArrayList<>();
    private final List<SectionHeader> sectionHeaders = new ArrayList<>();
    /**
     * Conditions that decide whether a scrolled widget is enabled. They are re-evaluated in
     * updateScrollPositions, which runs on every init and every scroll; widgets without an entry
     * are always enabled when in view.
     */
    private final Map<AbstractWidget, BooleanSupplier> activeRules = new HashMap<>();
    /**
     * Width of every scrolled control, computed in updateLayout before any control is created.
     */
    private int controlWidth;
    private int scrollAreaX;
    private int scrollAreaY;
    private int scrollAreaWidth;
    private int scrollAreaHeight;
    /**
     * Unscrolled height of the active tab's controls, measured from scrollAreaY; compared with
     * scrollAreaHeight to decide whether scrolling is possible.
     */
    private int scrollContentHeight;
    /**
     * Pixels the list is scrolled up, kept between 0 and snappedMaxScroll and snapped to a row or
     * header top after every change.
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
    /**
     * Height of the band above the preview content that holds the label and toggle buttons; it
     * shrinks when the panel is too short.
     */
    private int previewControlsHeight;
    private Button previewRainToggle;
    private Button previewThunderToggle;
    private Button previewSnowToggle;
    private Button previewIndoorsToggle;
    private Button previewNightToggle;
    /**
     * True from a left press inside the preview content until the left button is released, even if
     * the cursor leaves the area in between.
     */
    private boolean draggingPreview;
    /**
     * Preview view angles in degrees, changed by dragging and kept across rebuilds.
     */
    private float previewYaw = 30f;
    private float previewPitch = 15f;
    /**
     * Negative until the first init, which records the clock time the preview animation is
     * measured from, so rebuilding does not restart the animation.
     */
    private long previewAnimationStartMs = -1L;

    public LanternConfigScreen(Screen parent) {
        super(net.minecraft.network.chat.Component.translatable("screen.swinginglanterns.config"));
        this.parent = parent;
    }

    /**
     * Called when the screen opens or resizes, and again by this screen after every tab switch,
     * toggle, cycle, reset and undo. It must stay repeatable, which is why it clears all widget
     * bookkeeping before rebuilding.
     */
    @Override
    protected void init() {
        // cfg is resolved only once. If the global config is missing, a default one is created and
        // published so that the mod and this screen share the same object.
        if (cfg == null) {
            cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();
            if (SwingingLanterns.CONFIG == null) {
                SwingingLanterns.CONFIG = cfg;
            }
        }
        // Fills null enum fields before the label methods switch on them; a switch on a null enum
        // throws a NullPointerException.
        ensureConfigDefaults(cfg);
        // Snapshots are taken only on the first init, so later rebuilds never move the undo
        // baseline or the saved-state reference.
        if (initialConfig == null) {
            initialConfig = copyConfig(cfg);
        }
        if (lastSavedConfig == null) {
            lastSavedConfig = copyConfig(cfg);
        }
        if (previewAnimationStartMs < 0L) {
            previewAnimationStartMs = Util.getMillis();
        }

        // Without this clearing, every rebuild would stack a second copy of each widget and leave
        // stale scroll entries and rules behind.
        this.clearWidgets();
        scrollEntries.clear();
        sectionHeaders.clear();
        activeRules.clear();

        // Layout must come first: the control factories read scrollAreaX, scrollAreaY and
        // controlWidth, and the preview toggles read the preview bounds.
        updateLayout();
        addPreviewControls();
        addTabButtons();

        // The first control or header of a tab starts SCROLL_INSET below the top of the scroll
        // area.
        int currentY = scrollAreaY + SCROLL_INSET;
        switch (activeTab) {
            case WEATHER -> currentY = addWeatherControls(currentY);
            case MOVEMENT -> currentY = addMovementControls(currentY);
            case PHYSICS -> currentY = addPhysicsControls(currentY);
            default -> {
            }
        }
        // Trims 14 px, half of the last row's 28 px step, so the content ends shortly below the
        // last 20 px widget. For example, the weather tab has two headers and nine rows: the Y
        // offset ends at 6 + 44 + 252 = 302, giving 302 + 6 - 14 = 294.
        scrollContentHeight = Math.max(0, currentY - scrollAreaY + SCROLL_INSET - ROW_HEIGHT / 2);
        // Must run after all scroll widgets are added, so the restored offset is clamped to the
        // new content and each widget gets its position, visibility and active state.
        updateScrollPositions();

        addFooterButtons();
        // Also sets the thunder toggle's active flag from the snow state, which the button
        // builders do not set.
        updatePreviewControlLabels();
    }

    /**
     * Splits the width into preview and scroll panels and sizes the tab header. With a width of
     * 854 and height 480: available is 806, the preview gets 274 and the scroll panel 532. The
     * reset button is 80 px, the tab area 444, and the tabs sit in one row 110 px wide, so the
     * header is 24 and scrollAreaY is 58. The scroll height is 378 and controlWidth is 512.
     */
    private void updateLayout() {
        int minTop = HEADER_HEIGHT;
        int availableWidth = Math.max(0, this.width - SIDE_PADDING * 2 - PANEL_GAP);

        int previewPanelWidth = Math.max(PREVIEW_MIN_WIDTH, Math.round(availableWidth * PREVIEW_WIDTH_FRACTION));
        int scrollPanelWidth = availableWidth - previewPanelWidth;
        // On narrow screens the scroll panel is forced to 180 and the preview takes what is left
        // but never less than 160. Below 340 px of available width the two panels together exceed
        // it and run past the right padding.
        if (scrollPanelWidth < SCROLL_MIN_WIDTH) {
            scrollPanelWidth = SCROLL_MIN_WIDTH;
            previewPanelWidth = Math.max(PREVIEW_MIN_WIDTH, availableWidth - scrollPanelWidth);
        }
        if (previewPanelWidth + scrollPanelWidth > availableWidth) {
            previewPanelWidth = Math.max(PREVIEW_MIN_WIDTH, availableWidth - scrollPanelWidth);
        }

        previewX = SIDE_PADDING;
        previewY = minTop;
        // The 120 px floors here apply on top of the panel minimums above.
        previewWidth = Math.max(120, previewPanelWidth);
        previewHeight = Math.max(120, this.height - previewY - SIDE_PADDING - FOOTER_HEIGHT);
        // Depends on previewX, previewY, previewWidth and previewHeight, which are set on the
        // lines just above.
        initPreviewLayout();

        scrollAreaX = previewX + previewWidth + PANEL_GAP;
        scrollAreaWidth = Math.max(120, scrollPanelWidth);

        // The reset button is a third of the scroll panel, clamped to 56..80 px; addTabButtons
        // repeats this formula and both must agree.
        int resetWidth = Math.min(80, Math.max(56, scrollAreaWidth / 3));
        int resetHeight = 16;
        int tabAreaWidth = Math.max(0, scrollAreaWidth - resetWidth - FOOTER_BUTTON_GAP);
        int tabCount = Tab.values().length;
        int tabColumns = tabColumnsFor(tabCount, tabAreaWidth);
        // The tabColumns == 0 guard avoids a division by zero, which can only occur when there are
        // no tabs.
        int tabButtonWidth = tabColumns == 0 ? 0 : (tabAreaWidth - TAB_SPACING * (tabColumns - 1)) / tabColumns;
        tabButtonWidth = Math.min(tabButtonWidth, TAB_MAX_WIDTH);
        // Raises narrow tabs to the minimum width whenever the tab area holds at least
        // TAB_MIN_WIDTH per column.
        if (tabButtonWidth < TAB_MIN_WIDTH && tabAreaWidth >= TAB_MIN_WIDTH * tabColumns) {
            tabButtonWidth = TAB_MIN_WIDTH;
        }
        // Rows are the tab count divided by columns, rounded up; for example, 3 tabs in 2 columns
        // give 2 rows.
        int tabRows = tabColumns == 0 ? 0 : (int) Math.ceil((double) tabCount / tabColumns);
        int tabsHeight = tabRows == 0 ? 0 : (tabRows * TAB_HEIGHT + Math.max(0, tabRows - 1) * TAB_SPACING);
        // The header band is at least 22 px; otherwise it is the taller of the tab block and the
        // 16 px reset button, plus 4. Two tab rows give 20 + 4 + 20 = 44, so the band is 48.
        int headerHeight = Math.max(SCROLL_HEADER_HEIGHT, Math.max(tabsHeight, resetHeight) + SCROLL_HEADER_GAP);

        scrollAreaY = minTop + headerHeight + 4;
        scrollAreaHeight = Math.max(80, this.height - scrollAreaY - SIDE_PADDING - FOOTER_HEIGHT);
        // Leaves room for the inset on both sides, the scroll bar and its padding, with a 120 px
        // floor.
        controlWidth = Math.max(120, scrollAreaWidth - SCROLL_INSET * 2 - SCROLL_BAR_WIDTH - SCROLL_HEADER_PADDING);
    }

    /**
     * All tabs go in one row when each fits at TAB_MIN_WIDTH with spacing between them; otherwise
     * at most two columns are used. Three tabs need 3 * 52 + 2 * 4 = 164 px, so an area of 150
     * gives 2 columns.
     */
    private static int tabColumnsFor(int tabCount, int tabAreaWidth) {
        if (tabCount <= 0) {
            return 0;
        }
        int needed = tabCount * TAB_MIN_WIDTH + Math.max(0, (tabCount - 1) * TAB_SPACING);
        return tabAreaWidth >= needed ? tabCount : Math.min(2, tabCount);
    }

    /**
     * Splits the preview panel into a control band above and a drawing area below. With a 9 px
     * font line the band wants 6 + 9 + 2 + 60 + 6 + 6 = 89 px. It is capped so the drawing area
     * keeps 80 px plus padding; for example, a 406 px panel leaves 314, keeps 89 and gives a 305
     * px content height.
     */
    private void initPreviewLayout() {
        int labelHeight = this.font.lineHeight;
        int desiredControlsHeight = PREVIEW_PADDING
                + labelHeight
                + PREVIEW_LABEL_GAP
                + PREVIEW_BUTTON_HEIGHT * 3
                + PREVIEW_PADDING
                + PREVIEW_PADDING;
        int availableForControls = previewHeight - PREVIEW_MIN_CONTENT - PREVIEW_PADDING * 2;
        previewControlsHeight = Math.min(desiredControlsHeight, Math.max(0, availableForControls));

        previewContentX = previewX + PREVIEW_PADDING;
        previewContentY = previewY + previewControlsHeight + PREVIEW_PADDING;
        previewContentWidth = Math.max(0, previewWidth - PREVIEW_PADDING * 2);
        previewContentHeight = Math.max(0, previewHeight - previewControlsHeight - PREVIEW_PADDING * 2);
    }

    /**
     * Recomputes the reset and tab metrics with the same formulas as updateLayout, whose header
     * height assumes this exact placement. A change to one of them must be mirrored in the other.
     * None of these buttons is a scroll entry, so they stay fixed while the list scrolls.
     */
    private void addTabButtons() {
        int minTop = HEADER_HEIGHT;

        // Reset button positioned at top right of scroll area
        int resetWidth = Math.min(80, Math.max(56, scrollAreaWidth / 3));
        int resetHeight = 16;
        int resetX = scrollAreaX + scrollAreaWidth - resetWidth;
        int resetY = minTop + 2;

        this.addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.translatable("gui.swinginglanterns.reset_short"), b -> resetToDefaults())
                .bounds(resetX, resetY, resetWidth, resetHeight)
                .build());

        Tab[] tabs = Tab.values();
        int tabCount = tabs.length;
        int tabAreaWidth = Math.max(0, scrollAreaWidth - resetWidth - FOOTER_BUTTON_GAP);
        int tabColumns = tabColumnsFor(tabCount, tabAreaWidth);
        int tabButtonWidth = tabColumns == 0 ? 0 : (tabAreaWidth - TAB_SPACING * (tabColumns - 1)) / tabColumns;
        tabButtonWidth = Math.min(tabButtonWidth, TAB_MAX_WIDTH);
        if (tabButtonWidth < TAB_MIN_WIDTH && tabAreaWidth >= TAB_MIN_WIDTH * tabColumns) {
            tabButtonWidth = TAB_MIN_WIDTH;
        }

        int tabStartY = minTop + 2;
        for (int i = 0; i < tabCount; i++) {
            Tab tab = tabs[i];
            int col = tabColumns == 0 ? 0 : (i % tabColumns);
            int row = tabColumns == 0 ? 0 : (i / tabColumns);
            int rowItemCount = tabColumns == 0 ? 0 : Math.min(tabColumns, tabCount - row * tabColumns);
            int rowTabsWidth = rowItemCount * tabButtonWidth + Math.max(0, rowItemCount - 1) * TAB_SPACING;
            // Each row is centred in the tab area, so a shorter last row sits in the middle. For
            // example, with three tabs in two columns, the third tab is centred alone on the
            // second row.
            int rowStartX = scrollAreaX + Math.max(0, (tabAreaWidth - rowTabsWidth) / 2);

            // The lambda captures its own tab. Switching resets the scroll to the top before
            // rebuilding, because the new tab's content height differs.
            Button button = Button.builder(tab.label(), b -> {
                        if (tab != activeTab) {
                            activeTab = tab;
                            scrollOffset = 0.0;
                            init();
                        }
                    })
                    .bounds(rowStartX + col * (tabButtonWidth + TAB_SPACING), tabStartY + row * (TAB_HEIGHT + TAB_SPACING), tabButtonWidth, TAB_HEIGHT)
                    .build();
            // The current tab's button is disabled, so it cannot trigger a rebuild.
            button.active = tab != activeTab;
            this.addRenderableWidget(button);
        }
    }

    /**
     * Lays out five toggles in a two-column grid of three rows, starting below the label line that
     * renderPreview draws, with night alone in the left column of the last row. These buttons only
     * change PREVIEW_STATE and relabel themselves without calling init, so they never rebuild the
     * screen.
     */
    private void addPreviewControls() {
        int y = previewY + PREVIEW_PADDING + this.font.lineHeight + PREVIEW_LABEL_GAP;
        int buttonsWidth = Math.max(0, previewWidth - PREVIEW_PADDING * 2);
        int columnWidth = Math.max(1, (buttonsWidth - PREVIEW_BUTTON_GAP) / 2);
        int col1X = previewX + PREVIEW_PADDING;
        int col2X = previewX + PREVIEW_PADDING + columnWidth + PREVIEW_BUTTON_GAP;

        previewRainToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.rain", PREVIEW_STATE.rain), b -> {
                    // Turning rain off also clears thunder and snow, because renderPreview treats
                    // either of them as rain.
                    PREVIEW_STATE.rain = !PREVIEW_STATE.rain;
                    if (!PREVIEW_STATE.rain) {
                        PREVIEW_STATE.thunder = false;
                        PREVIEW_STATE.snow = false;
                    }
                    updatePreviewControlLabels();
                })
                .bounds(col1X, y, columnWidth, PREVIEW_BUTTON_HEIGHT)
                .build());

        previewThunderToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.thunder", PREVIEW_STATE.thunder), b -> {
                    PREVIEW_STATE.thunder = !PREVIEW_STATE.thunder;
                    // Turning thunder on forces rain on and snow off.
                    if (PREVIEW_STATE.thunder) {
                        PREVIEW_STATE.rain = true;
                        PREVIEW_STATE.snow = false;
                    }
                    updatePreviewControlLabels();
                })
                .bounds(col2X, y, columnWidth, PREVIEW_BUTTON_HEIGHT)
                .build());

        y += PREVIEW_BUTTON_HEIGHT + PREVIEW_ROW_GAP;
        previewSnowToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.snow", PREVIEW_STATE.snow), b -> {
                    PREVIEW_STATE.snow = !PREVIEW_STATE.snow;
                    // Turning snow on forces rain on and thunder off; while snow is on, the
                    // thunder button is disabled by updatePreviewControlLabels.
                    if (PREVIEW_STATE.snow) {
                        PREVIEW_STATE.rain = true;
                        PREVIEW_STATE.thunder = false;
                    }
                    updatePreviewControlLabels();
                })
                .bounds(col1X, y, columnWidth, PREVIEW_BUTTON_HEIGHT)
                .build());

        previewIndoorsToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.indoors", PREVIEW_STATE.indoors), b -> {
                    PREVIEW_STATE.indoors = !PREVIEW_STATE.indoors;
                    updatePreviewControlLabels();
                })
                .bounds(col2X, y, columnWidth, PREVIEW_BUTTON_HEIGHT)
                .build());

        y += PREVIEW_BUTTON_HEIGHT + PREVIEW_ROW_GAP;
        previewNightToggle = this.addRenderableWidget(Button.builder(toggleLabel("gui.swinginglanterns.preview.night", PREVIEW_STATE.night), b -> {
                    PREVIEW_STATE.night = !PREVIEW_STATE.night;
                    updatePreviewControlLabels();
                })
                .bounds(col1X, y, columnWidth, PREVIEW_BUTTON_HEIGHT)
                .build());
    }

    /**
     * Each field is null until addPreviewControls has run once; the null checks let this be called
     * before that. It also disables thunder while snow is on.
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
     * Each control is created at currentY, registered as a scroll entry with that same base Y, and
     * followed by a ROW_HEIGHT step; headers add their own 22 px. The returned Y gives init the
     * content height.
     */
    private int addWeatherControls(int currentY) {
        currentY = addSectionHeader(currentY, "section.swinginglanterns.weather_conditions");
        addScrollWidget(createCycleButton(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.weather_effect", this::weatherModeLabel, this::cycleWeatherMode, "tooltip.swinginglanterns.weather_effect"), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_move_indoors", () -> cfg.windMoveIndoors, v -> cfg.windMoveIndoors = v, null), currentY);
        currentY += ROW_HEIGHT;

        // Enabled only while indoor wind movement is on and the weather effect is not OFF. The
        // rule is read again on every rebuild, so flipping either setting updates this button.
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_weather_boost_indoors", () -> cfg.windWeatherBoostIndoors, v -> cfg.windWeatherBoostIndoors = v,
                () -> cfg.windMoveIndoors && cfg.weatherEffectMode != LanternConfig.WeatherEffectMode.OFF), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_night_boost", () -> cfg.windNightBoost, v -> cfg.windNightBoost = v, null), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_snow_boost", 0.0, 0.6, 2,
                () -> (double) cfg.windSnowBoost, v -> cfg.windSnowBoost = (float) v), currentY);
        currentY += ROW_HEIGHT;

        currentY = addSectionHeader(currentY, "section.swinginglanterns.weather_sampling");
        addScrollWidget(createCycleButton(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_sample_rate", this::windSampleRateLabel, this::cycleWindSampleRate, "tooltip.swinginglanterns.wind_sample_rate"), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_skylight_check", () -> cfg.windSkylightCheck, v -> cfg.windSkylightCheck = v, null), currentY);
        currentY += ROW_HEIGHT;

        // The float config value is rounded for the slider's start position, and the slider writes
        // whole numbers back into it.
        addScrollWidget(createIntSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_raycast_length", 4, 40, () -> Math.round(cfg.windRaycastLength), v -> cfg.windRaycastLength = v), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_smoothing", 0.0, 0.5, 2,
                () -> (double) cfg.windSmoothing, v -> cfg.windSmoothing = (float) v), currentY);
        currentY += ROW_HEIGHT;

        return currentY;
    }

    /**
     * Builds the movement tab; the two indoor sliders are enabled only while indoor wind movement
     * is on.
     */
    private int addMovementControls(int currentY) {
        currentY = addSectionHeader(currentY, "section.swinginglanterns.movement_speed");
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.speed", 0.1, 3.0, 2,
                () -> (double) cfg.speed, v -> cfg.speed = (float) v), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_indoor_speed", 0.0, 2.0, 2,
                () -> (double) cfg.windIndoorSpeed, v -> cfg.windIndoorSpeed = (float) v, () -> cfg.windMoveIndoors), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_indoor_intensity", 0.0, 2.0, 2,
                () -> (double) cfg.windIndoorIntensity, v -> cfg.windIndoorIntensity = (float) v, () -> cfg.windMoveIndoors), currentY);
        currentY += ROW_HEIGHT;

        currentY = addSectionHeader(currentY, "section.swinginglanterns.movement_swing");
        // Passes reloadWorldRenderer as the after-change hook, so the world's compiled geometry is
        // invalidated whenever the chain setting actually flips.
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_swing_chains", () -> cfg.windSwingChains, v -> cfg.windSwingChains = v, null, this::reloadWorldRenderer), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.amplitude_x", 0.0, 10.0, 2,
                () -> (double) cfg.amplitudeX, v -> cfg.amplitudeX = (float) v), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.amplitude_z", 0.0, 10.0, 2,
                () -> (double) cfg.amplitudeZ, v -> cfg.amplitudeZ = (float) v), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.yaw", 0.0, 5.0, 2,
                () -> (double) cfg.yawAmplitude, v -> cfg.yawAmplitude = (float) v), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.spin", 0.0, 5.0, 2,
                () -> (double) cfg.spinAmplitude, v -> cfg.spinAmplitude = (float) v), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_rotation_multiplier", 0.0, 2.5, 2,
                () -> (double) cfg.windRotationMultiplier, v -> cfg.windRotationMultiplier = (float) v), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.wind_directional_lean", 0.0, 2.0, 2,
                () -> (double) cfg.windDirectionalLean, v -> cfg.windDirectionalLean = (float) v), currentY);
        currentY += ROW_HEIGHT;

        currentY = addSectionHeader(currentY, "section.swinginglanterns.movement_interaction");
        // The trailing true makes the label read Off when the slider sits at its 0.0 minimum.
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.hit_swing_force_multiplier", 0.0, 2.0, 2,
                () -> (double) cfg.hitSwingForceMultiplier, v -> cfg.hitSwingForceMultiplier = (float) v, null, true), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.player_pass_through_lantern_colliders", () -> cfg.playerPassThroughLanternColliders, v -> cfg.playerPassThroughLanternColliders = v, null), currentY);
        currentY += ROW_HEIGHT;

        return currentY;
    }

    /**
     * Builds the physics tab. Every control after the master switch is enabled only while physics
     * is on, and the burst force and radius also need the burst toggle. Toggling a switch rebuilds
     * the screen, but moving a slider does not, so rules depending on slider values would only
     * refresh on rebuild or scroll.
     */
    private int addPhysicsControls(int currentY) {
        currentY = addSectionHeader(currentY, "section.swinginglanterns.physics_simulation");
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_enabled", () -> cfg.physicsEnabled, v -> cfg.physicsEnabled = v, null), currentY);
        currentY += ROW_HEIGHT;

        currentY = addSectionHeader(currentY, "section.swinginglanterns.physics_pendulum");
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_block_hit_impulse", 0.5, 9.0, 2,
                () -> (double) cfg.physicsBlockHitImpulse, v -> cfg.physicsBlockHitImpulse = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_hit_knockback_per_level", 0.0, 5.0, 2,
                () -> (double) cfg.physicsHitKnockbackPerLevel, v -> cfg.physicsHitKnockbackPerLevel = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_remote_player_hits", () -> cfg.physicsRemotePlayerHits, v -> cfg.physicsRemotePlayerHits = v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        // Float literals such as 0.30f are widened to double range bounds, so the ends may differ
        // from the written decimal in far digits; the label rounds to the given number of
        // decimals.
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_pendulum_gravity", 0.30f, 3.0, 3,
                () -> (double) cfg.physicsPendulumGravity, v -> cfg.physicsPendulumGravity = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_pendulum_damping", 0.01f, 0.25f, 3,
                () -> (double) cfg.physicsPendulumDamping, v -> cfg.physicsPendulumDamping = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_chain_velocity_to_relative_lag", 0.0, 0.15f, 3,
                () -> (double) cfg.physicsChainVelocityToRelativeLag, v -> cfg.physicsChainVelocityToRelativeLag = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_lantern_relative_damping_multiplier", 0.25, 1.5, 2,
                () -> (double) cfg.physicsLanternRelativeDampingMultiplier, v -> cfg.physicsLanternRelativeDampingMultiplier = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        currentY = addSectionHeader(currentY, "section.swinginglanterns.physics_hand");
        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_hand_hit_oscillation_decay_per_tick", 0.001f, 0.04f, 4,
                () -> (double) cfg.physicsHandHitOscillationDecayPerTick, v -> cfg.physicsHandHitOscillationDecayPerTick = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_hand_hit_damping_min_scale", 0.1f, 1.0f, 2,
                () -> (double) cfg.physicsHandHitDampingMinScale, v -> cfg.physicsHandHitDampingMinScale = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_hand_hit_relative_damping_min_scale", 0.1f, 1.0f, 2,
                () -> (double) cfg.physicsHandHitRelativeDampingMinScale, v -> cfg.physicsHandHitRelativeDampingMinScale = (float) v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        currentY = addSectionHeader(currentY, "section.swinginglanterns.physics_performance");
        addScrollWidget(createIntSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_wake_ticks", 20, 400,
                () -> cfg.physicsWakeTicks, v -> cfg.physicsWakeTicks = v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createIntSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_simulation_distance", 16, 256,
                () -> cfg.physicsSimulationDistance, v -> cfg.physicsSimulationDistance = v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        currentY = addSectionHeader(currentY, "section.swinginglanterns.physics_explosions");
        addScrollWidget(createToggle(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_explosion_burst_enabled", () -> cfg.physicsExplosionBurstEnabled, v -> cfg.physicsExplosionBurstEnabled = v, () -> cfg.physicsEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_explosion_burst_force", 0.0, 3.0, 2,
                () -> (double) cfg.physicsExplosionBurstForce, v -> cfg.physicsExplosionBurstForce = (float) v, () -> cfg.physicsEnabled && cfg.physicsExplosionBurstEnabled), currentY);
        currentY += ROW_HEIGHT;

        addScrollWidget(createFloatSlider(scrollAreaX + SCROLL_INSET, currentY, "option.swinginglanterns.physics_explosion_burst_radius", 0.0, 3.0, 2,
                () -> (double) cfg.physicsExplosionBurstRadius, v -> cfg.physicsExplosionBurstRadius = (float) v, () -> cfg.physicsEnabled && cfg.physicsExplosionBurstEnabled), currentY);
        currentY += ROW_HEIGHT;

        return currentY;
    }

    /**
     * Right-aligns undo and done in the footer. Each button is at least 110 or 70 px, or its text
     * width plus 16. When both do not fit, each becomes half the width minus the gap, but at least
     * 40. The y value is height - 16 - 28 + 8, so the 20 px buttons end 16 px above the bottom.
     */
    private void addFooterButtons() {
        Component undoLabel = Component.translatable("gui.swinginglanterns.undo_changes");
        Component doneLabel = Component.translatable("gui.swinginglanterns.done");
        int availableWidth = Math.max(0, this.width - SIDE_PADDING * 2);
        int undoWidth = Math.max(110, this.font.width(undoLabel) + 16);
        int doneWidth = Math.max(70, this.font.width(doneLabel) + 16);
        int totalWidth = undoWidth + FOOTER_BUTTON_GAP + doneWidth;
        if (totalWidth > availableWidth) {
            int halfWidth = Math.max(40, (availableWidth - FOOTER_BUTTON_GAP) / 2);
            undoWidth = halfWidth;
            doneWidth = halfWidth;
            totalWidth = undoWidth + FOOTER_BUTTON_GAP + doneWidth;
        }
        int startX = this.width - SIDE_PADDING - totalWidth;
        int y = this.height - SIDE_PADDING - FOOTER_HEIGHT + (FOOTER_HEIGHT - FOOTER_BUTTON_HEIGHT);

        Button undoButton = Button.builder(undoLabel, b -> undoChanges())
                .bounds(startX, y, undoWidth, 20)
                .build();
        // init assigns initialConfig before this call, so the button is active after any init.
        undoButton.active = initialConfig != null;
        this.addRenderableWidget(undoButton);

        this.addRenderableWidget(Button.builder(doneLabel, b -> onClose())
                .bounds(startX + undoWidth + FOOTER_BUTTON_GAP, y, doneWidth, 20)
                .build());
    }

    /**
     * Draw order matters: the backdrop, preview and scroll background go first, and section
     * headers are drawn beneath the widgets that super renders. The scroll bar and title come
     * last, on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fillGradient(0, 0, this.width, this.height, 0xC0101010, 0xD0101010);

        renderPreview(context);
        renderScrollAreaBackground(context);
        renderSectionHeaders(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        renderScrollBar(context);

        context.text(this.font, this.title, SIDE_PADDING, 11, 0xFFFFFFFF);
    }

    /**
     * Records the header at the current Y and reserves its 22 px band, so the next control starts
     * below it.
     */
    private int addSectionHeader(int currentY, String key) {
        sectionHeaders.add(new SectionHeader(net.minecraft.network.chat.Component.translatable(key), currentY));
        return currentY + SECTION_HEADER_HEIGHT;
    }

    /**
     * A header is drawn only when its text and the 3 px below it fit fully inside the scroll area;
     * partly visible headers are skipped rather than clipped. A one-pixel faint rule sits 2 px
     * below the text.
     */
    private void renderSectionHeaders(GuiGraphicsExtractor context) {
        int left = scrollAreaX + SCROLL_INSET;
        int right = scrollAreaX + scrollAreaWidth - SCROLL_INSET - SCROLL_BAR_WIDTH;
        for (SectionHeader header : sectionHeaders) {
            int y = header.baseY() - (int) Math.round(scrollOffset);
            int textY = y + SECTION_HEADER_TOP_PADDING;
            if (textY < scrollAreaY || textY + this.font.lineHeight + PREVIEW_ROW_GAP > scrollAreaY + scrollAreaHeight) {
                continue;
            }
            context.text(this.font, header.label(), left, textY, 0xFFE0C88A, true);
            int ruleY = textY + this.font.lineHeight + PREVIEW_LABEL_GAP;
            context.fill(left, ruleY, right, ruleY + 1, 0x33FFFFFF);
        }
    }

    private void renderScrollAreaBackground(GuiGraphicsExtractor context) {
        context.fill(scrollAreaX, scrollAreaY, scrollAreaX + scrollAreaWidth, scrollAreaY + scrollAreaHeight, 0x68000000);
    }

    /**
     * Hidden when nothing can scroll. The handle height is the area height squared over the
     * content height, at least 12 px. For example, a 378 px area with 700 px of content gives 204
     * px. Its position maps scrollOffset/maxScroll onto the free track; the max with 1 avoids a
     * division by zero.
     */
    private void renderScrollBar(GuiGraphicsExtractor context) {
        int maxScroll = snappedMaxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int barX = scrollAreaX + scrollAreaWidth - SCROLL_BAR_WIDTH - SCROLL_HEADER_PADDING;
        int barY = scrollAreaY + 2;
        int barHeight = Math.max(10, scrollAreaHeight - 4);
        context.fill(barX, barY, barX + SCROLL_BAR_WIDTH, barY + barHeight, 0x55000000);

        int handleHeight = Math.max(12, (int) ((float) scrollAreaHeight * (float) scrollAreaHeight / Math.max(scrollContentHeight, 1)));
        int handleMaxOffset = barHeight - handleHeight;
        int handleY = barY + (int) Math.round((scrollOffset / maxScroll) * handleMaxOffset);
        context.fill(barX, handleY, barX + SCROLL_BAR_WIDTH, handleY + handleHeight, 0xAAE0E0E0);
    }

    /**
     * Draws the preview panel and, when the drawing area is at least 80 px each way, queues a 3D
     * hanging lantern rotated by a simplified wind model. The model is driven by the current
     * config and the fixed preview toggles rather than the world.
     */
    private void renderPreview(GuiGraphicsExtractor context) {
        context.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, 0x90000000);
        context.text(this.font, net.minecraft.network.chat.Component.translatable("gui.swinginglanterns.preview.controls"), previewX + PREVIEW_PADDING, previewY + PREVIEW_PADDING, 0xB0FFFFFF, true);
        int dividerY = previewContentY - PREVIEW_ROW_GAP;
        if (dividerY > previewY) {
            context.fill(previewX + PREVIEW_PADDING, dividerY, previewX + previewWidth - PREVIEW_PADDING, dividerY + 1, 0x30FFFFFF);
        }
        int x0 = previewContentX;
        int y0 = previewContentY;
        int x1 = previewContentX + previewContentWidth;
        int y1 = previewContentY + previewContentHeight;
        context.fill(x0, y0, x1, y1, 0x3A000000);

        // Too small for the 3D view: the panel backgrounds are already drawn, so only the lantern
        // and its title are omitted.
        if (previewContentWidth < PREVIEW_MIN_CONTENT || previewContentHeight < PREVIEW_MIN_CONTENT) {
            return;
        }

        net.minecraft.network.chat.Component previewLabel = net.minecraft.network.chat.Component.translatable("gui.swinginglanterns.preview.title");
        int labelX = x0 + 6;
        int labelY = y0 + 4;
        int labelWidth = this.font.width(previewLabel);
        context.fill(labelX - 3, labelY - 2, labelX + labelWidth + 3, labelY + this.font.lineHeight + 2, 0x60000000);
        context.text(this.font, previewLabel, labelX, labelY, 0xB0FFFFFF, true);

        float baseSpeed = Math.max(0f, cfg.speed);
        // Elapsed milliseconds divided by 50 gives time in game ticks at 20 ticks per second.
        double time = (Util.getMillis() - previewAnimationStartMs) / 50.0;
        boolean weatherEffectEnabled = cfg.weatherEffectMode != LanternConfig.WeatherEffectMode.OFF;
        boolean previewRain = PREVIEW_STATE.rain;
        boolean previewThunder = PREVIEW_STATE.thunder;
        boolean previewSnow = PREVIEW_STATE.snow;
        boolean previewIndoors = PREVIEW_STATE.indoors;
        boolean previewNight = PREVIEW_STATE.night;
        // Indoor settings only apply when the preview is indoors and indoor wind movement is
        // enabled. Indoors without it, windExposure is 0, so the lantern hangs still.
        boolean applyIndoorSettings = previewIndoors && cfg.windMoveIndoors;
        boolean rainActive = previewRain || previewThunder || previewSnow;
        boolean snowActive = previewSnow;
        float rainGradient = rainActive ? 1f : 0f;
        float thunderGradient = previewThunder && !snowActive ? 1f : 0f;
        boolean thunderActive = thunderGradient > 0f;
        float windExposure = previewIndoors ? (applyIndoorSettings ? Mth.clamp(cfg.windIndoorIntensity, 0f, 2f) : 0f) : 1f;
        float targetWeatherBoost = 1f;
        // Outdoors, the weather boost needs only the effect to be on. Indoors, indoor movement and
        // the indoor weather boost must both be enabled.
        boolean weatherBoostActive = weatherEffectEnabled
                && (!previewIndoors || (applyIndoorSettings && cfg.windWeatherBoostIndoors));
        if (weatherBoostActive) {
            float snowBoost = Mth.clamp(cfg.windSnowBoost, 0f, PREVIEW_RAIN_WEATHER_BOOST);
            // Snow uses the configured snow boost, capped at 0.6, instead of the rain boost. Snow
            // also clears thunderGradient, so snow and thunder boosts never add together.
            float rainBoost = snowActive ? snowBoost : PREVIEW_RAIN_WEATHER_BOOST;
            // Outdoor rain gives 1 + 0.6 = 1.6, and rain with thunder gives 1 + 0.6 + 0.6 = 2.2;
            // night then multiplies by 1.1 and the result is clamped to 1..3.
            targetWeatherBoost = 1f + rainGradient * rainBoost + thunderGradient * PREVIEW_RAIN_WEATHER_BOOST;
        }
        if (cfg.windNightBoost && previewNight) {
            targetWeatherBoost *= PREVIEW_NIGHT_WIND_BOOST;
        }
        targetWeatherBoost = Mth.clamp(targetWeatherBoost, 1f, 3.0f);

        // For a boost of 1.6: sqrt(1.6) is about 1.265, times 1.21 gives about 1.53. Active
        // thunder with a boost replaces this with a flat 2, and indoor speed then scales whichever
        // value results.
        float speedMultiplier = Mth.sqrt(Math.max(1f, targetWeatherBoost));
        speedMultiplier *= 1f + Math.max(0f, targetWeatherBoost - 1f) * PREVIEW_WEATHER_SPEED_MULTIPLIER;
        if (thunderActive && weatherBoostActive && targetWeatherBoost > 1f) {
            speedMultiplier = 2f;
        }
        if (applyIndoorSettings) {
            speedMultiplier *= Mth.clamp(cfg.windIndoorSpeed, 0f, 2f);
        }

        float windFactor = windExposure * targetWeatherBoost;
        // The swing phase grows with ticks times config speed times the weather multiplier, scaled
        // by 0.1; a speed of 0 freezes the animation.
        float phase = (float) (time * baseSpeed * speedMultiplier * 0.1);

        // Outdoors a fixed wind direction of (0.6, -0.4) is used, giving dirStrength (0.6 + 0.4) *
        // 0.5 = 0.5; indoors both are 0 and no lean is applied.
        float dirX = previewIndoors ? 0f : 0.6f;
        float dirZ = previewIndoors ? 0f : -0.4f;
        float dirStrength = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5f, 0f, 1f);
        // Lean applies only outdoors with the weather effect on and rain or thunder active, but
        // never during snow.
        float leanFactor = weatherEffectEnabled && !previewIndoors && !snowActive && (rainActive || thunderActive) ? 1f : 0f;
        float leanScale = Mth.clamp(cfg.windDirectionalLean, 0f, 2f) * leanFactor;

        // X tilt follows a sine and Z tilt a cosine at 0.85 times the frequency with a 1.2 rad
        // offset, so the two axes drift out of step instead of swinging together.
        float windTiltX = Mth.sin(phase) * cfg.amplitudeX * windFactor;
        float windTiltZ = Mth.cos(phase * 0.85f + 1.2f) * cfg.amplitudeZ * windFactor;

        if (leanScale > 0f && dirStrength > 0f) {
            // Adds a steady offset on top of the oscillation: X tilt uses the Z direction and Z
            // tilt the X direction. For example, amplitudeX 2, windFactor 1.6 and lean 1 add -0.4
            // * 2 * 1.6 * 1 * 0.5 = -0.64 degrees.
            windTiltX += dirZ * cfg.amplitudeX * windFactor * leanScale * dirStrength;
            windTiltZ += dirX * cfg.amplitudeZ * windFactor * leanScale * dirStrength;
        }

        // Yaw and spin scale with the wind factor times the rotation multiplier, each with its own
        // frequency and phase offset.
        float windRotationFactor = windFactor * cfg.windRotationMultiplier;
        float windYaw = Mth.sin(phase * 0.5f + 0.8f) * cfg.yawAmplitude * windRotationFactor;
        float windSpin = Mth.sin(phase * 1.2f + 2.0f) * cfg.spinAmplitude * windRotationFactor;

        BlockState previewBlockState = getPreviewBlockState();
        // The factor 0.017453292 converts degrees to radians. JOML post-multiplies, so on the
        // model spin is applied first, then X tilt, Z tilt and yaw.
        Quaternionf swingRotation = new Quaternionf()
                .rotateY(windYaw * 0.017453292f)
                .rotateZ(windTiltZ * 0.017453292f)
                .rotateX(windTiltX * 0.017453292f)
                .rotateY(windSpin * 0.017453292f);
        // Post-multiplying the swing means the model is swung first, then turned by the drag yaw
        // and pitch, then by the fixed half-turns around Z and Y.
        Quaternionf previewRotation = new Quaternionf()
                .rotateY((float) Math.PI)
                .rotateZ((float) Math.PI)
                .rotateX(previewPitch * 0.017453292f)
                .rotateY(previewYaw * 0.017453292f)
                .mul(swingRotation);

        int previewSize = Math.min(previewContentWidth, previewContentHeight);
        // The lantern scale is 0.55 of the smaller side of the drawing area.
        float scale = previewSize * 0.55f;

        // The context is cast to a mixin accessor to reach its GUI render state. A
        // picture-in-picture entry is queued with the lantern state, rotation, an offset vector,
        // bounds, scale, and a scissor rectangle limited to the drawing area with at least 1 px
        // per side.
        GuiGraphicsExtractorAccessor accessor = (GuiGraphicsExtractorAccessor) context;
        ScreenRectangle scissorArea = new ScreenRectangle(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        accessor.swinginglanterns$getGuiRenderState()
                .addPicturesInPictureState(
                        LanternPreviewPictureInPictureState.create(
                                previewBlockState,
                                previewRotation,
                                new Vector3f(-0.5f, -1.2f, -0.5f),
                                15728880, // full-bright packed light
                                x0, y0, x1, y1,
                                scale,
                                scissorArea
                        )
                );
    }

    /**
     * The default lantern state, with its hanging property set to true when the block has that
     * property.
     */
    private static BlockState getPreviewBlockState() {
        BlockState state = Blocks.LANTERN.defaultBlockState();
        if (state.hasProperty(LanternBlock.HANGING)) {
            state = state.setValue(LanternBlock.HANGING, true);
        }
        return state;
    }

    /**
     * A left press inside the preview drawing area starts a drag and is consumed, so super does
     * not pass it to widgets.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event.button() == MOUSE_BUTTON_LEFT && isInsidePreview(event.x(), event.y())) {
            draggingPreview = true;
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    /**
     * Dragging turns yaw 0.6 degrees per pixel without limit, and pitch 0.4 degrees per pixel
     * clamped to plus or minus 35.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (draggingPreview && event.button() == MOUSE_BUTTON_LEFT) {
            previewYaw += (float) (deltaX * 0.6f);
            previewPitch = Mth.clamp(previewPitch + (float) (deltaY * 0.4f), -PREVIEW_PITCH_LIMIT, PREVIEW_PITCH_LIMIT);
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingPreview && event.button() == MOUSE_BUTTON_LEFT) {
            draggingPreview = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Scrolls only over the scroll area and only when content is taller than the area. One notch
     * moves ROW_HEIGHT, after which updateScrollPositions clamps and snaps. For example, from 0
     * one notch down gives 28, which is a row top in the weather tab.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isInsideScrollArea(mouseX, mouseY) && scrollContentHeight > scrollAreaHeight) {
            scrollOffset -= verticalAmount * ROW_HEIGHT;
            updateScrollPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Bounds are inclusive on all four edges and cover only the drawing area, not the toggle band.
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
     * Saves before returning to the parent screen. When removed then saves again, the comparison
     * with lastSavedConfig finds no change and skips the write.
     */
    @Override
    public void onClose() {
        saveConfigIfNeeded();
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public void removed() {
        saveConfigIfNeeded();
        super.removed();
    }

    /**
     * Writes only when the live values differ from the last saved snapshot, then refreshes the
     * snapshot so repeated calls do not write again.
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
     * The chain setting is read before the reset so the world geometry is invalidated only when it
     * actually changed. The enum guard runs again before init relabels the buttons. Nothing is
     * saved here; saving happens on close.
     */
    private void resetToDefaults() {
        boolean hadSwingChains = cfg.windSwingChains;
        cfg.resetToDefaults();
        ensureConfigDefaults(cfg);
        if (cfg.windSwingChains != hadSwingChains) {
            reloadWorldRenderer();
        }
        this.init();
    }

    /**
     * Copies the first-init snapshot into the existing cfg object rather than replacing it, so any
     * other holder of that object sees the restored values too. Chain changes again trigger a
     * geometry invalidation.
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
        this.init();
    }

    /**
     * Does nothing without a loaded level; otherwise it invalidates the level renderer's compiled
     * geometry using the current level, options, camera and block colours.
     */
    private void reloadWorldRenderer() {
        if (this.minecraft == null || this.minecraft.level == null) {
            return;
        }
        LevelRenderer levelRenderer = this.minecraft.levelRenderer;
        if (levelRenderer != null) {
            levelRenderer.invalidateCompiledGeometry(
                    this.minecraft.level,
                    this.minecraft.options,
                    this.minecraft.gameRenderer.mainCamera(),
                    this.minecraft.getBlockColors()
            );
        }
    }

    /**
     * Records the unscrolled Y before adding the widget, so updateScrollPositions can move it
     * later.
     */
    private <T extends AbstractWidget> T addScrollWidget(T widget, int baseY) {
        scrollEntries.add(new ScrollEntry(widget, baseY));
        return this.addRenderableWidget(widget);
    }

    /**
     * A null rule is never stored, which updateScrollPositions treats as always enabled.
     */
    private void registerActiveRule(AbstractWidget widget, BooleanSupplier rule) {
        if (widget == null || rule == null) {
            return;
        }
        activeRules.put(widget, rule);
    }

    /**
     * Extends the raw limit (content minus area height) up to the first row or header top at or
     * beyond it, so the last scroll stop lands on a row boundary. In the weather tab with a 200 px
     * area, raw is 94 and the next row top is 112, so 112 is used. Returns raw if no top reaches
     * it.
     */
    private int snappedMaxScroll() {
        int raw = Math.max(0, scrollContentHeight - scrollAreaHeight);
        if (raw <= 0) {
            return 0;
        }
        int best = Integer.MAX_VALUE;
        for (ScrollEntry entry : scrollEntries) {
            int candidate = entry.baseY() - scrollAreaY;
            if (candidate >= raw) {
                if (candidate < best) {
                    best = candidate;
                }
            }
        }
        for (SectionHeader header : sectionHeaders) {
            int candidate = header.baseY() - scrollAreaY;
            if (candidate >= raw && candidate < best) {
                best = candidate;
            }
        }
        return best == Integer.MAX_VALUE ? raw : best;
    }

    /**
     * Picks the nearest of 0, maxScroll, and every row or header top strictly between them; ties
     * keep the earlier candidate. For example, 100 with tops at 84 and 112 snaps to 112, because
     * 12 is less than 16.
     */
    private double snapToRow(double offset, int maxScroll) {
        if (maxScroll <= 0) {
            return 0.0;
        }
        double best = 0.0;
        double bestDistance = Math.abs(offset);

        double endDistance = Math.abs(offset - maxScroll);
        if (endDistance < bestDistance) {
            best = maxScroll;
            bestDistance = endDistance;
        }
        for (ScrollEntry entry : scrollEntries) {
            double candidate = entry.baseY() - scrollAreaY;
            if (candidate <= 0.0 || candidate >= maxScroll) {
                continue;
            }
            double distance = Math.abs(offset - candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        for (SectionHeader header : sectionHeaders) {
            double candidate = header.baseY() - scrollAreaY;
            if (candidate <= 0.0 || candidate >= maxScroll) {
                continue;
            }
            double distance = Math.abs(offset - candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Clamps and snaps the offset, then moves each entry. A widget is visible only when fully
     * inside the scroll area, and it is active only when visible and its rule allows it. This
     * overrides the active flags the factories set.
     */
    private void updateScrollPositions() {
        int maxScroll = snappedMaxScroll();
        scrollOffset = Mth.clamp(scrollOffset, 0.0, maxScroll);
        scrollOffset = snapToRow(scrollOffset, maxScroll);
        for (ScrollEntry entry : scrollEntries) {
            AbstractWidget widget = entry.widget();
            int y = entry.baseY() - (int) Math.round(scrollOffset);
            widget.setY(y);
            boolean inView = y >= scrollAreaY && y + widget.getHeight() <= scrollAreaY + scrollAreaHeight;
            BooleanSupplier rule = activeRules.get(widget);
            boolean enabled = rule == null || rule.getAsBoolean();
            widget.visible = inView;
            widget.active = inView && enabled;
        }
    }

    /**
     * Toggle without an after-change hook.
     */
    private Button createToggle(int x, int y, String key, BooleanSupplier getter, java.util.function.Consumer<Boolean> setter, BooleanSupplier activeRule) {
        return createToggle(x, y, key, getter, setter, activeRule, null);
    }

    /**
     * A click flips the value and runs the hook only when the value changed. It then rebuilds the
     * whole screen so the label and every dependent active rule reflect the new value. The tooltip
     * key is derived from the option key.
     */
    private Button createToggle(int x, int y, String key, BooleanSupplier getter, java.util.function.Consumer<Boolean> setter, BooleanSupplier activeRule, Runnable afterChange) {
        Button button = Button.builder(toggleLabel(key, getter.getAsBoolean()), b -> {
            boolean previous = getter.getAsBoolean();
            boolean next = !previous;
            setter.accept(next);
            if (afterChange != null && previous != next) {
                afterChange.run();
            }
            this.init();
        }).bounds(x, y, controlWidth, 20).build();
        applyTooltip(button, tooltipKeyFor(key));
        button.active = activeRule == null || activeRule.getAsBoolean();
        registerActiveRule(button, activeRule);
        return button;
    }

    /**
     * Takes an explicit tooltip key and registers no active rule, so it is enabled whenever it is
     * in view; a click cycles the value, then rebuilds.
     */
    private Button createCycleButton(int x, int y, String key, Supplier<net.minecraft.network.chat.Component> labelSupplier, Runnable cycleAction, String tooltipKey) {
        Button button = Button.builder(labelSupplier.get(), b -> {
            cycleAction.run();
            this.init();
        }).bounds(x, y, controlWidth, 20).build();
        applyTooltip(button, tooltipKey);
        return button;
    }

    /**
     * Slider with no active rule and a numeric label at its minimum.
     */
    private FloatSlider createFloatSlider(int x, int y, String key, double min, double max, int decimals, DoubleSupplier getter, DoubleConsumer setter) {
        return createFloatSlider(x, y, key, min, max, decimals, getter, setter, null, false);
    }

    private FloatSlider createFloatSlider(int x, int y, String key, double min, double max, int decimals, DoubleSupplier getter, DoubleConsumer setter, BooleanSupplier activeRule) {
        return createFloatSlider(x, y, key, min, max, decimals, getter, setter, activeRule, false);
    }

    /**
     * offAtMin makes the label read Off at the minimum; the active rule is registered for
     * updateScrollPositions to re-check.
     */
    private FloatSlider createFloatSlider(int x, int y, String key, double min, double max, int decimals, DoubleSupplier getter, DoubleConsumer setter, BooleanSupplier activeRule, boolean offAtMin) {
        FloatSlider slider = new FloatSlider(x, y, controlWidth, key, min, max, decimals, getter, setter, offAtMin);
        slider.active = activeRule == null || activeRule.getAsBoolean();
        registerActiveRule(slider, activeRule);
        return slider;
    }

    private IntSlider createIntSlider(int x, int y, String key, int min, int max, IntSupplier getter, IntConsumer setter) {
        return createIntSlider(x, y, key, min, max, getter, setter, null);
    }

    /**
     * Same as the float variant but with whole-number values and no Off label.
     */
    private IntSlider createIntSlider(int x, int y, String key, int min, int max, IntSupplier getter, IntConsumer setter, BooleanSupplier activeRule) {
        IntSlider slider = new IntSlider(x, y, controlWidth, key, min, max, getter, setter);
        slider.active = activeRule == null || activeRule.getAsBoolean();
        registerActiveRule(slider, activeRule);
        return slider;
    }

    /**
     * OUTDOOR_ONLY and EVERYWHERE share one label key, so both display the same text.
     */
    private net.minecraft.network.chat.Component weatherModeLabel() {
        String modeKey = switch (cfg.weatherEffectMode) {
            case OFF -> "option.swinginglanterns.weather_effect.off";
            case OUTDOOR_ONLY, EVERYWHERE -> "option.swinginglanterns.weather_effect.outdoor_only";
        };
        return net.minecraft.network.chat.Component.translatable("option.swinginglanterns.weather_effect")
                .append(net.minecraft.network.chat.Component.literal(": "))
                .append(net.minecraft.network.chat.Component.translatable(modeKey));
    }

    /**
     * OFF and OUTDOOR_ONLY swap with each other, and EVERYWHERE moves to OUTDOOR_ONLY, so this
     * button never selects EVERYWHERE.
     */
    private void cycleWeatherMode() {
        cfg.weatherEffectMode = switch (cfg.weatherEffectMode) {
            case OFF -> LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
            case OUTDOOR_ONLY -> LanternConfig.WeatherEffectMode.OFF;
            case EVERYWHERE -> LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        };
    }

    private net.minecraft.network.chat.Component windSampleRateLabel() {
        String key = switch (cfg.windSampleRate) {
            case LOW -> "option.swinginglanterns.wind_sample_rate.low";
            case MEDIUM -> "option.swinginglanterns.wind_sample_rate.medium";
            case HIGH -> "option.swinginglanterns.wind_sample_rate.high";
        };
        return net.minecraft.network.chat.Component.translatable("option.swinginglanterns.wind_sample_rate")
                .append(net.minecraft.network.chat.Component.literal(": "))
                .append(net.minecraft.network.chat.Component.translatable(key));
    }

    /**
     * Cycles LOW, MEDIUM, HIGH, then back to LOW.
     */
    private void cycleWindSampleRate() {
        cfg.windSampleRate = switch (cfg.windSampleRate) {
            case LOW -> LanternConfig.WindSampleRate.MEDIUM;
            case MEDIUM -> LanternConfig.WindSampleRate.HIGH;
            case HIGH -> LanternConfig.WindSampleRate.LOW;
        };
    }

    /**
     * Null enum fields get OUTDOOR_ONLY and MEDIUM, so the label switches and cycles can rely on
     * non-null values.
     */
    private static void ensureConfigDefaults(LanternConfig cfg) {
        if (cfg.weatherEffectMode == null) {
            cfg.weatherEffectMode = LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        }
        if (cfg.windSampleRate == null) {
            cfg.windSampleRate = LanternConfig.WindSampleRate.MEDIUM;
        }
    }

    private static LanternConfig copyConfig(LanternConfig source) {
        LanternConfig copy = new LanternConfig();
        copyConfigValues(copy, source);
        return copy;
    }

    /**
     * A field-by-field copy into an existing object. Its field list must match sameConfig's; a
     * field missing from either would slip past undo or change detection. Enum fields are copied
     * by reference, which is fine because enum constants are shared singletons.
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
     * Returns false when either side is null, which forces a save. Float.compare treats NaN as
     * equal to NaN and 0.0 as different from -0.0, unlike ==.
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
                && Float.compare(a.physicsHitKnockbackPerLevel, b.physicsHitKnockbackPerLevel) == 0
                && a.physicsRemotePlayerHits == b.physicsRemotePlayerHits
                && a.physicsAuroraWallLanterns == b.physicsAuroraWallLanterns
                && a.physicsExplosionBurstEnabled == b.physicsExplosionBurstEnabled
                && Float.compare(a.physicsExplosionBurstForce, b.physicsExplosionBurstForce) == 0
                && Float.compare(a.physicsExplosionBurstRadius, b.physicsExplosionBurstRadius) == 0
                && a.physicsSimulationDistance == b.physicsSimulationDistance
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
     * Maps "option.swinginglanterns.speed" to "tooltip.swinginglanterns.speed"; keys with another
     * prefix get null and therefore no tooltip.
     */
    private static String tooltipKeyFor(String key) {
        if (key.startsWith("option.swinginglanterns.")) {
            return "tooltip.swinginglanterns." + key.substring("option.swinginglanterns.".length());
        }
        return null;
    }

    private static void applyTooltip(Button button, String tooltipKey) {
        if (tooltipKey != null) {
            button.setTooltip(Tooltip.create(net.minecraft.network.chat.Component.translatable(tooltipKey)));
        }
    }

    /**
     * Builds "name: On/Off" from translation keys. For the pass-through option, when it is on
     * while in a world whose server lacks support, a translated suffix is appended.
     */
    private static net.minecraft.network.chat.Component toggleLabel(String key, boolean enabled) {
        MutableComponent label = net.minecraft.network.chat.Component.translatable(key)
                .append(net.minecraft.network.chat.Component.literal(": "))
                .append(net.minecraft.network.chat.Component.translatable(enabled ? "options.on" : "options.off"));
        if (enabled && "option.swinginglanterns.player_pass_through_lantern_colliders".equals(key) && isPassThroughOverruled()) {
            label.append(net.minecraft.network.chat.Component.translatable("option.swinginglanterns.player_pass_through_lantern_colliders.server_missing"));
        }
        return label;
    }

    /**
     * False when no level is loaded, so the suffix only appears inside a world.
     */
    private static boolean isPassThroughOverruled() {
        Minecraft client = Minecraft.getInstance();
        return client != null
                && client.level != null
                && !LanternPlayerCollisionControl.isServerSupportingPassThrough();
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the system locale; for example,
     * format(1.5, 2) gives "1.50".
     */
    private static String format(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /**
     * Maps a config value onto the slider's 0..1 range, clamping out-of-range values to the ends
     * and returning 0 for an empty or inverted range. For example, speed 1.0 in 0.1..3.0 gives 0.9
     * / 2.9, about 0.31.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0;
        }
        return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }

    /**
     * Inverse of normalize, clamping the position to 0..1 first; for example, 0.5 in 20..400 gives
     * 210.
     */
    private static double denormalize(double value, double min, double max) {
        return min + Mth.clamp(value, 0.0, 1.0) * (max - min);
    }

    /**
     * value is the base slider's 0..1 position. The setter receives the unrounded denormalized
     * value on every move, so only the label is rounded to the given decimals.
     */
    private static final class FloatSlider extends AbstractSliderButton {
        private final String key;
        private final double min;
        private final double max;
        private final int decimals;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final boolean offAtMin;

        private FloatSlider(int x, int y, int width, String key, double min, double max, int decimals, DoubleSupplier getter, DoubleConsumer setter, boolean offAtMin) {
            // The empty message and zero position are placeholders, replaced by the normalized
            // config value and updateMessage at the end of this constructor.
            super(x, y, width, 20, net.minecraft.network.chat.Component.empty(), 0.0);
            this.key = key;
            this.min = min;
            this.max = max;
            this.decimals = decimals;
            this.getter = getter;
            this.setter = setter;
            this.offAtMin = offAtMin;
            // A config value outside the range only moves the knob to an end; the config itself is
            // not written until the user moves the slider.
            this.value = normalize(getter.getAsDouble(), min, max);
            updateMessage();
            String tooltipKey = tooltipKeyFor(key);
            if (tooltipKey != null) {
                setTooltip(Tooltip.create(net.minecraft.network.chat.Component.translatable(tooltipKey)));
            }
        }

        @Override
        protected void updateMessage() {
            double current = denormalize(value, min, max);
            // The 0.0001 tolerance treats values a hair above the minimum as Off as well.
            if (offAtMin && current <= min + 0.0001) {
                setMessage(net.minecraft.network.chat.Component.translatable(key)
                        .append(net.minecraft.network.chat.Component.literal(": "))
                        .append(net.minecraft.network.chat.Component.translatable("options.off")));
                return;
            }
            setMessage(net.minecraft.network.chat.Component.translatable(key)
                    .append(net.minecraft.network.chat.Component.literal(": " + format(current, decimals))));
        }

        @Override
        protected void applyValue() {
            setter.accept(denormalize(value, min, max));
        }
    }

    /**
     * Whole-number slider. Both the label and the stored value use the rounded, clamped integer,
     * so what is shown always matches what is written.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final String key;
        private final int min;
        private final int max;
        private final IntSupplier getter;
        private final IntConsumer setter;

        private IntSlider(int x, int y, int width, String key, int min, int max, IntSupplier getter, IntConsumer setter) {
            super(x, y, width, 20, net.minecraft.network.chat.Component.empty(), 0.0);
            this.key = key;
            this.min = min;
            this.max = max;
            this.getter = getter;
            this.setter = setter;
            this.value = normalize(getter.getAsInt(), min, max);
            updateMessage();
            String tooltipKey = tooltipKeyFor(key);
            if (tooltipKey != null) {
                setTooltip(Tooltip.create(net.minecraft.network.chat.Component.translatable(tooltipKey)));
            }
        }

        @Override
        protected void updateMessage() {
            // Rounds to the nearest integer and clamps to min..max; for example, position 0.5 in
            // 16..256 shows 136.
            int current = Mth.clamp((int) Math.round(denormalize(value, min, max)), min, max);
            setMessage(net.minecraft.network.chat.Component.translatable(key)
                    .append(net.minecraft.network.chat.Component.literal(": " + current)));
        }

        @Override
        protected void applyValue() {
            int current = Mth.clamp((int) Math.round(denormalize(value, min, max)), min, max);
            setter.accept(current);
        }
    }
}
