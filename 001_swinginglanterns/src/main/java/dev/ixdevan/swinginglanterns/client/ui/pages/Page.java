package dev.ixdevan.swinginglanterns.client.ui.pages;

import dev.ixdevan.swinginglanterns.client.ui.addons.AddonCatalog;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.core.Rect;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.input.FocusChain;
import dev.ixdevan.swinginglanterns.client.ui.layout.ScreenLayout;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewPanel;
import dev.ixdevan.swinginglanterns.client.ui.schema.AddonSchema;
import dev.ixdevan.swinginglanterns.client.ui.schema.Binding;
import dev.ixdevan.swinginglanterns.client.ui.schema.ConfigBinding;
import dev.ixdevan.swinginglanterns.client.ui.schema.EnableRule;
import dev.ixdevan.swinginglanterns.client.ui.schema.OptionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.schema.SectionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.SettingsSchema;
import dev.ixdevan.swinginglanterns.client.ui.schema.ValueFormat;
import dev.ixdevan.swinginglanterns.client.ui.state.EditSession;
import dev.ixdevan.swinginglanterns.client.ui.state.UiStateStore;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import dev.ixdevan.swinginglanterns.client.ui.widget.AddonCard;
import dev.ixdevan.swinginglanterns.client.ui.widget.Badge;
import dev.ixdevan.swinginglanterns.client.ui.widget.Disclosure;
import dev.ixdevan.swinginglanterns.client.ui.widget.GetAddonCard;
import dev.ixdevan.swinginglanterns.client.ui.widget.OptionRow;
import dev.ixdevan.swinginglanterns.client.ui.widget.PresetPicker;
import dev.ixdevan.swinginglanterns.client.ui.widget.PromoStrip;
import dev.ixdevan.swinginglanterns.client.ui.widget.ScrollView;
import dev.ixdevan.swinginglanterns.client.ui.widget.SegmentedControl;
import dev.ixdevan.swinginglanterns.client.ui.widget.SliderControl;
import dev.ixdevan.swinginglanterns.client.ui.widget.StopSlider;
import dev.ixdevan.swinginglanterns.client.ui.widget.ToggleSwitch;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiButton;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiContext;
import dev.ixdevan.swinginglanterns.client.ui.widget.Widget;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;
import dev.ixdevan.swinginglanterns.config.preset.Preset;
import dev.ixdevan.swinginglanterns.config.preset.PresetFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One tab of the settings screen: a header band (title, description, optional reset button)
 * above a {@link ScrollView} of widgets that is built once and laid out whenever needed.
 */
public abstract class Page {

    /** Padding above the first child of the list. */
    public static final int LIST_PAD_TOP = 2;
    /** Padding below the last child of the list. */
    public static final int LIST_PAD_BOTTOM = 8;
    /** Width kept free at the content's right edge for the scrollbar. */
    public static final int SCROLLBAR_ROOM = 6;
    public static final String KEY_RESET_PAGE = "gui.swinginglanterns.reset_page";
    private static final int TITLE_UNDERLINE_W = 24;
    private static final int TITLE_UNDERLINE_H = 2;
    private static final int RESET_GAP = 8;
    static final String KEY_SERVER_YES = "gui.swinginglanterns.server.yes";
    static final String KEY_SERVER_NO = "gui.swinginglanterns.server.no";
    static final String KEY_RESTART = "gui.swinginglanterns.badge.restart";

    protected final Host host;
    protected final PageId id;
    protected final ScrollView scroll = new ScrollView();

    private final UiButton resetButton;

    private final List<OptionRow> rows = new ArrayList<>();
    private final List<OptionSpec> rowSpecs = new ArrayList<>();
    private final List<RowModel> rowModels = new ArrayList<>();
    protected final List<Widget> focusTargets = new ArrayList<>();
    private final List<Widget> listStops = new ArrayList<>();

    private final List<PresetPicker> pickers = new ArrayList<>();
    private final List<SectionSpec> pickerSections = new ArrayList<>();
    private final List<EnableRule.Reason> pickerReasons = new ArrayList<>();
    private final List<Integer> pickerEpochs = new ArrayList<>();

    private float[] rollValues = new float[0];

    private boolean built;
    private boolean laidOut;
    private boolean stale;

    private ScreenLayout layout;
    private int textEpoch = Integer.MIN_VALUE;

    /** The resolved header strings, so {@link #render} does no lookups. */
    private String title = "", description = "";
    /** The description wrapped to the header's line count, the last line trimmed if the text overflows. */
    private String[] descriptionShown = new String[0];
    private String resetLabel = "";
    /** The title's top-left corner and the width it may use, resolved once per layout. */
    private int titleX, titleY, titleW;
    private float titleScale = 1.0f;
    /** The y of the accent underline below the title. */
    private int underlineY;
    private Runnable onReset;
    private int cursor;

    protected Page(Host host, PageId id, boolean resettable) {
        this.host = Objects.requireNonNull(host, "host");
        this.id = id;
        this.resetButton = resettable
                ? UiButton.of(UiButton.Variant.DANGER_GHOST, KEY_RESET_PAGE, this::resetClicked)
                        .icon(Sprites.RESET)
                : null;
        scroll.setFadeColour(Theme.PANEL);
    }

    public PageId id() {
        return id;
    }

    public ScrollView scrollView() {
        return scroll;
    }

    /** The "Reset this page" control, or {@code null} when the page is not resettable. */
    public UiButton resetButton() {
        return resetButton;
    }

    /** What the preview tracks this tab as; a page without an id is {@code OTHER}. */
    public PreviewPanel.Page previewPage() {
        if (id == null) {
            return PreviewPanel.Page.OTHER;
        }
        // valueOf throws IllegalArgumentException unless PreviewPanel.Page has a constant with
        // exactly this PageId's name, so every named page id needs a matching preview constant.
        return PreviewPanel.Page.valueOf(id.name());
    }

    /** The key of the title shown in the page header. */
    protected String titleKey() {
        return id.titleKey();
    }

    /** The key of the description under it, or {@code null} to have none. */
    protected String descriptionKey() {
        return id.descKey();
    }

    /** Set by the screen to handle a click on the reset button. */
    public void setOnReset(Runnable onReset) {
        this.onReset = onReset;
    }

    private void resetClicked() {
        if (onReset != null) {
            onReset.run();
        }
    }

    /** Add the page's rows. Called once, before the first layout. */
    protected abstract void build(UiContext ctx);

    /** Position the page's content top-down from {@code top}. */
    protected abstract void layoutContent(UiContext ctx, ScreenLayout screen, int x, int top, int w);

    /**
     * Builds the page on the first call, then lays out the header and the content, keeping the
     * scroll anchor across re-layouts.
     */
    public final void layout(UiContext ctx, ScreenLayout screen) {
        // Set before build so build runs once per page instance. A subclass that rebuilds uses
        // forgetRows first.
        if (!built) {
            built = true;
            build(ctx);
        }

        // Read the anchor before clearChildren() below drops the old children. Before the first
        // layout there is nothing to keep, so -1 means "no anchor".
        int anchor = laidOut ? scroll.anchorIndex() : -1;
        int offset = laidOut ? scroll.anchorOffset() : 0;

        this.layout = screen;
        layoutHeader(ctx, screen);

        // The list sits one pixel inside the viewport on each side and above the bottom edge.
        Rect viewport = screen.scrollViewport();
        // For example, a 300x200 viewport gives a 298x199 list.
        this.scroll.setBounds(viewport.x() + 1, viewport.y(),
                Math.max(0, viewport.w() - 2), Math.max(0, viewport.h() - 1));
        this.scroll.clearChildren();
        this.scroll.setStacked(stacked(), LIST_PAD_TOP, LIST_PAD_BOTTOM);
        this.cursor = scroll.y() + LIST_PAD_TOP;
        // Example: a 298px list leaves 292px of content next to the scrollbar.
        layoutContent(ctx, screen, scroll.x(), cursor, Math.max(0, scroll.width() - SCROLLBAR_ROOM));
        scroll.layoutChildren();

        // Only a page that was already laid out restores its anchor. The first layout settles on
        // the scroll view's current target without animating.
        if (laidOut && anchor >= 0) {
            scroll.restoreAnchor(anchor, offset);
        } else {
            // No anchor to honour: settle on the current target.
            scroll.scrollTo(scroll.scrollTarget(), false);
        }

        laidOut = true;
        stale = false;
        textEpoch = ctx.textEpoch();
    }

    /** Whether {@link #layout} must run again. */
    public boolean needsLayout(ScreenLayout screen) {
        // The screen layout is compared by identity, so any new ScreenLayout instance forces a
        // re-layout, even one with equal values.
        return !laidOut || stale || layout != screen;
    }

    public boolean laidOut() {
        return laidOut;
    }

    public ScreenLayout screenLayout() {
        return layout;
    }

    /**
     * Place a widget at the cursor and advance past it; a hidden child takes no space.
     * Returns the y it was placed at.
     */
    protected final int add(Widget child) {
        int top = cursor;
        // setBounds is skipped when the child already sits at the cursor. A hidden child is still
        // added to the scroll view but does not move the cursor.
        if (child.y() != top) {
            child.setBounds(child.x(), top, child.width(), child.height());
        }
        scroll.addChild(child);
        if (child.isVisible()) {
            cursor += child.height();
        }
        return top;
    }

    /** Whether the scroll view stacks its children. Can be overridden. */
    protected boolean stacked() {
        return true;
    }

    /** Register a widget the page positions itself, without touching the stack. */
    protected final void place(Widget child) {
        scroll.addChild(child);
    }

    /** Advance the stack without placing anything. */
    protected final void advance(int dy) {
        // A negative dy is ignored, so the cursor never moves up.
        cursor += Math.max(0, dy);
    }

    /** The y the next {@link #add}/{@link #addRow} stacks at. */
    protected final int nextTop() {
        return cursor;
    }

    public void onShow(UiContext ctx) { }

    /** Cancels any preset hover preview still running as the page is hidden. */
    public void onHide(UiContext ctx) {
        for (int i = 0; i < pickers.size(); i++) {
            pickers.get(i).cancelHoverPreview();
        }
    }

    /** Polls the rows' conditional badges and asks for a re-layout when one changed visibility. */
    public void slowTick(UiPlatform platform) {
        boolean changed = false;
        for (int i = 0; i < rowModels.size(); i++) {
            changed |= rowModels.get(i).pollBadge(platform);
        }
        // Before the first layout, needsLayout is already true, so only a laid-out page is marked
        // stale and reported.
        if (changed && laidOut) {
            stale = true;
            host.pageChanged(this);
        }
    }

    public void render(UiCanvas c, UiContext ctx) {
        if (layout == null) {
            return;
        }
        // A change of language or font since the last layout makes every measured width and wrap
        // out of date, so the whole page is laid out again before drawing.
        if (textEpoch != ctx.textEpoch()) {
            layout(ctx, layout); // text changed, so re-measure
        }
        // Pickers are synced each frame before drawing, so a changed enable rule shows without a
        // re-layout.
        syncPickers(ctx);
        beforeRender(ctx);
        renderHeader(c, ctx); // the band stays put while the content scrolls.
        scroll.draw(c, ctx);
    }

    protected void beforeRender(UiContext ctx) { }

    /**
     * Resolve and fit the header text: the title, the reset button beside it (falling back to
     * an icon with a tooltip when the label would collide with the title), and the description
     * wrapped to the layout's line count with the last line trimmed.
     */
    private void layoutHeader(UiContext ctx, ScreenLayout screen) {
        this.title = ctx.tr(titleKey());
        String descKey = descriptionKey();
        this.description = descKey == null ? "" : ctx.tr(descKey);
        Rect band = screen.pageTitle();
        this.titleScale = Math.max(1.0f, screen.titleScale());
        // With scale 1.5 this is round(13.5) = 14.
        int textH = Math.round(9f * titleScale); // the font is 9px tall unscaled.
        this.titleX = band.x();
        // The title sits up to LIST_PAD_TOP below the band top, less when the band is too short.
        // For example, band height 20 with 9px text gives 2, and band height 10 gives 0.
        this.titleY = band.y() + Math.max(0, Math.min(LIST_PAD_TOP, band.h() - textH - LIST_PAD_TOP));
        // Kept at least 2px above the band bottom so the 2px underline stays inside the band.
        this.underlineY = Math.min(titleY + textH, band.bottom() - 2);
        int room = band.w();
        if (resetButton != null) {
            this.resetLabel = ctx.tr(KEY_RESET_PAGE);
            // Restore the full label and drop the tooltip on every layout. A previous narrow
            // layout may have cleared them, and the button would otherwise stay icon-only after
            // the band widens.
            resetButton.labelKey(KEY_RESET_PAGE).icon(Sprites.RESET);
            resetButton.setTooltip(null, null);
            int full = resetButton.preferredWidth(ctx);
            // Drop the label into the tooltip when title, gap and full button do not fit the band.
            int titleWidth = Math.round(ctx.textWidth(title) * titleScale);
            int bw = full;
            // For example, a 120px title, the 8px gap and a 70px button need 198px. In a 180px
            // band the button falls back to its icon, and its label becomes the tooltip.
            if (titleWidth + RESET_GAP + full > band.w()) {
                resetButton.label("");
                resetButton.setTooltip(resetLabel, null);
                bw = resetButton.preferredWidth(ctx);
            }
            // Never wider than the band, and never negative.
            bw = Math.min(bw, Math.max(0, band.w()));
            resetButton.setBounds(band.right() - bw, band.y(), bw, band.h());
            // An empty band hides the button, which also stops mouseDown and the header from using
            // it.
            resetButton.setVisible(!band.isEmpty());
            // The title gets what is left after the button and the gap.
            room = Math.max(0, band.w() - bw - RESET_GAP);
        }
        this.titleW = Math.max(0, room);
        int lines = screen.pageDescriptionLines();
        this.descriptionShown = new String[0];
        if (lines > 0 && !description.isEmpty()) {
            // All description lines are wrapped to the first line's width.
            int width = Math.max(1, screen.pageDescriptionLine(0).w());
            List<String> wrapped = ctx.wrap(description, width);
            int shown = Math.min(lines, wrapped.size());
            this.descriptionShown = new String[shown];
            for (int i = 0; i < shown; i++) {
                descriptionShown[i] = wrapped.get(i);
            }
            // Overflow: fold the rest into the last line and trim it to fit.
            if (wrapped.size() > shown && shown > 0) {
                descriptionShown[shown - 1] =
                        ctx.trim(String.join(" ", wrapped.subList(shown - 1, wrapped.size())), width);
            }
        }
    }

    private void renderHeader(UiCanvas c, UiContext ctx) {
        if (layout.pageTitle().isEmpty()) {
            return;
        }
        // The trim width is in unscaled pixels.
        String shown = ctx.trim(title, Math.max(0, (int) (titleW / titleScale)));
        // Scale about the title's own corner. At scale 1 the transform is skipped and the text is
        // drawn in place.
        if (titleScale > 1.0f) {
            c.push();
            c.translate(titleX, titleY);
            c.scale(titleScale);
            c.text(shown, 0, 0, Theme.AMBER, true);
            c.pop();
        } else {
            c.text(shown, titleX, titleY, Theme.AMBER, true);
        }
        // The underline is at most 24px wide, and shorter when the title room is narrower.
        c.fill(titleX, underlineY, titleX + Math.min(TITLE_UNDERLINE_W, titleW),
                underlineY + TITLE_UNDERLINE_H, Theme.AMBER);
        for (int i = 0; i < descriptionShown.length; i++) {
            Rect line = layout.pageDescriptionLine(i);
            c.text(descriptionShown[i], line.x(), line.y(), Theme.TEXT_SECONDARY, false);
        }
        if (resetButton != null && resetButton.isVisible()) {
            // Greyed rather than hidden when there is nothing to reset.
            resetButton.setEnabled(resettable());
            resetButton.draw(c, ctx);
        }
    }

    /** Whether there is anything for "reset this page" to reset. Can be overridden. */
    protected boolean resettable() {
        return true;
    }

    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        // The reset button gets the click before the list.
        if (resetButton != null && resetButton.isVisible() && resetButton.mouseDown(mx, my, button, ctx)) {
            return true;
        }
        return scroll.mouseDown(mx, my, button, ctx);
    }

    public boolean scroll(double mx, double my, double dx, double dy, UiContext ctx) {
        return scroll.scroll(mx, my, dx, dy, ctx);
    }

    public boolean contains(double mx, double my) {
        return layout != null && layout.content().contains(mx, my);
    }

    /**
     * Enrol the page's focus targets, expanding compound widgets, and record every stop the
     * list contributed, in tab order.
     */
    public void addFocusTargets(FocusChain chain) {
        // The reset button is enrolled before `from`, so it is a focus stop of the page but never
        // a list stop.
        if (resetButton != null) {
            chain.add(resetButton);
        }
        int from = chain.size();
        for (int i = 0; i < focusTargets.size(); i++) {
            Widget target = focusTargets.get(i);
            // Compound widgets enrol their own inner controls. Those inner controls, not the
            // compound itself, become the list stops recorded below.
            if (target instanceof PromoStrip strip) {
                strip.addFocusTargets(chain);
            } else if (target instanceof AddonCard card) {
                card.addFocusTargets(chain);
            } else if (target instanceof GetAddonCard card) {
                card.addFocusTargets(chain);
            } else {
                chain.add(target);
            }
        }
        // Rebuilt from scratch on every call from the chain's order after `from`, so the list
        // stops follow tab order.
        listStops.clear();
        List<Widget> order = chain.order();
        for (int i = from; i < order.size(); i++) {
            listStops.add(order.get(i));
        }
    }

    /** Whether {@code widget} is a focus stop of this page's list. */
    public boolean ownsListWidget(Widget widget) {
        return widget != null && listStops.contains(widget);
    }

    /** The first focusable list stop, or {@code null}. */
    public Widget firstListStop() {
        for (int i = 0; i < listStops.size(); i++) {
            if (listStops.get(i).isFocusable()) {
                return listStops.get(i);
            }
        }
        return null;
    }

    /** The next or previous focusable list stop, or {@code null} at either end. */
    public Widget adjacentListStop(Widget from, int direction) {
        int index = listStops.indexOf(from);
        if (index < 0 || direction == 0) {
            return null;
        }
        // Only the sign of direction counts: any negative value moves one stop back and any
        // positive value one stop forward. There is no wrap-around at either end.
        int step = direction < 0 ? -1 : 1;
        // Stops that are not currently focusable are skipped over, not returned.
        for (int i = index + step; i >= 0 && i < listStops.size(); i += step) {
            if (listStops.get(i).isFocusable()) {
                return listStops.get(i);
            }
        }
        return null;
    }

    public void ensureVisible(Widget widget) {
        scroll.ensureVisible(widget);
    }

    public OptionRow rowFor(OptionSpec option) {
        // Matched with equals; if a spec were added twice, the first row wins.
        int index = rowSpecs.indexOf(option);
        return index < 0 ? null : rows.get(index);
    }

    /** Forget the rows, pickers and focus targets a build registered, so they can be rebuilt. */
    protected final void forgetRows() {
        rows.clear();
        rowSpecs.clear();
        rowModels.clear();
        pickers.clear();
        pickerSections.clear();
        pickerReasons.clear();
        pickerEpochs.clear();
        focusTargets.clear();
    }

    public List<OptionRow> rows() {
        return Collections.unmodifiableList(rows);
    }

    public List<OptionSpec> rowSpecs() {
        return Collections.unmodifiableList(rowSpecs);
    }

    public List<PresetPicker> pickers() {
        return Collections.unmodifiableList(pickers);
    }

    /** Open the row's fold, scroll it into view and flash it. Returns whether the row exists here. */
    public boolean reveal(OptionSpec option, UiContext ctx) {
        OptionRow row = rowFor(option);
        if (row == null) {
            return false;
        }
        Disclosure fold = foldOf(row);
        // Open the fold and store it as open under the page's fold key. Then re-stack the children
        // so the row has its final position before it is scrolled to.
        if (fold != null && !fold.isOpen()) {
            fold.setOpen(true, null);
            host.store().setFoldOpen(id.foldKey(), true);
            scroll.layoutChildren();
        }
        scroll.ensureVisible(row);
        row.flash(ctx);
        return true;
    }

    /** The disclosure a row sits in, or {@code null} if it is always shown. */
    protected Disclosure foldOf(Widget row) {
        return null;
    }

    /** Whether the pointer is on a visible row whose option the preview does not show. */
    public boolean hoveredRowHiddenFromPreview() {
        for (int i = 0; i < rows.size(); i++) {
            OptionRow row = rows.get(i);
            // The first visible hovered row decides; later rows are not checked.
            if (row.isHovered() && row.isVisible()) {
                return !rowSpecs.get(i).preview().shown();
            }
        }
        return false;
    }

    /**
     * Record the rows' current values for {@link #glowChanged} to compare against, and stagger
     * the roll delay of the rows on screen.
     */
    public void prepareRoll() {
        // The array is reused while the row count is unchanged.
        if (this.rollValues.length != rows.size()) {
            this.rollValues = new float[rows.size()];
        }
        // Top and bottom of the visible window, in the same coordinates the rows were placed in
        // (from scroll.y() downward). A row partly inside the window counts as on screen.
        int top = scroll.y() + scroll.scrollY();
        int bottom = top + scroll.height();
        int visible = 0;
        for (int i = 0; i < rows.size(); i++) {
            OptionRow row = rows.get(i);
            this.rollValues[i] = valueKey(rowSpecs.get(i).binding());
            boolean onScreen = row.isVisible() && row.bottom() > top && row.y() < bottom;
            // Off-screen rows get no delay.
            row.setRollDelay(onScreen ? (visible++) * Theme.Motion.VALUE_ROLL_STAGGER_MS : 0f);
        }
    }

    /** Glow every on-screen row whose value differs from the {@link #prepareRoll} snapshot. */
    public void glowChanged(UiContext ctx) {
        // The snapshot came from a different set of rows (none taken yet, or taken before a
        // rebuild), so no index can be trusted.
        if (rollValues.length != rows.size()) {
            return;
        }
        int top = scroll.y() + scroll.scrollY();
        int bottom = top + scroll.height();
        int visible = 0;
        for (int i = 0; i < rows.size(); i++) {
            OptionRow row = rows.get(i);
            boolean onScreen = row.isVisible() && row.bottom() > top && row.y() < bottom;
            // Float.compare treats NaN as equal to itself and 0.0 and -0.0 as different, unlike
            // ==.
            if (Float.compare(rollValues[i], valueKey(rowSpecs.get(i).binding())) != 0 && onScreen) {
                row.glow(ctx, visible * Theme.Motion.VALUE_ROLL_STAGGER_MS);
            }
            // Every on-screen row takes a stagger slot, changed or not.
            if (onScreen) {
                visible++;
            }
        }
    }

    /**
     * Reduces any binding to one comparable float: a toggle is 1 or 0, a choice is its ordinal,
     * and no choice is -1 so it can never equal ordinal 0.
     */
    private static float valueKey(Binding binding) {
        return switch (binding.kind()) {
            case NUMBER -> binding.getNumber();
            case TOGGLE -> binding.getBoolean() ? 1f : 0f;
            case CHOICE -> {
                Enum<?> e = binding.getChoice();
                yield e == null ? -1f : e.ordinal();
            }
        };
    }

    /** The control widget for a schema entry. */
    protected Widget makeControl(OptionSpec spec) {
        Binding binding = spec.binding();
        return switch (spec.control()) {
            case TOGGLE -> new ToggleSwitch(new ToggleModel(spec, host));
            case SEGMENTED -> new SegmentedControl(new ChoiceModel(spec, host));
            // Only the weather-fade stops use StopSlider, wired straight to the session. Any other
            // stop set falls back to a plain slider.
            case STOP_SLIDER -> spec.stops() == OptionSpec.Stops.WEATHER_FADE
                    ? new StopSlider(StopSlider.weatherFade(
                            binding::getNumber,
                            value -> host.session().setNumber(spec, (float) value, host.via()),
                            () -> host.session().beginGesture(spec),
                            committed -> endGesture(host.session(), committed)))
                    : new SliderControl(new SliderModel(spec, host));
            case SLIDER -> new SliderControl(new SliderModel(spec, host));
        };
    }

    /** End a continuous-control gesture: commit it, or cancel it when it was not committed. */
    private static void endGesture(EditSession session, boolean committed) {
        if (committed) {
            session.endGesture();
        } else {
            session.cancelGesture();
        }
    }

    /** Build, remember and return the row for a schema entry. */
    protected OptionRow makeRow(OptionSpec spec) {
        Widget control = makeControl(spec);
        RowModel model = new RowModel(spec, host);
        OptionRow row = new OptionRow(spec.labelKey(), spec.descKey(), control, model);
        if (spec.helpKey() != null) {
            row.setHelpKey(spec.helpKey());
        }
        // The badge is polled at once so it shows the right state before the first slowTick.
        Badge badge = model.makeBadge();
        if (badge != null) {
            row.setBadge(badge);
            model.pollBadge(host.ctx().platform()); // show the badge's state right away
        }
        // rows, rowSpecs and rowModels are parallel lists: index i in each refers to the same row.
        // Append and clear them together, or rowFor, slowTick and the roll snapshot pair the wrong
        // entries.
        rows.add(row);
        rowSpecs.add(spec);
        rowModels.add(model);
        return row;
    }

    /** The preset picker for a section's preset family, remembered for enable-state syncing. */
    protected PresetPicker makePicker(SectionSpec section) {
        PresetFamily family = section.family();
        PresetPicker picker = new PresetPicker(family, ConfigBinding::config);
        picker.onApply(host::applyPreset)
                .onHoverPreview(host::hoverPreset)
                .onJumpToDiff(field -> host.showOption(field.id()))
                .diffText(new SchemaDiffText(host));
        // The four picker lists are parallel by index. The slot starts as no reason with epoch 0,
        // so syncPickers leaves the picker alone until its section first reports a reason.
        pickers.add(picker);
        pickerSections.add(section);
        pickerReasons.add(null);
        pickerEpochs.add(0);
        return picker;
    }

    /** Lay the picker out at the cursor, add it and register it as a focus target. */
    protected final void addPicker(
            UiContext ctx, PresetPicker picker, ScreenLayout screen, int x, int width) {
        layoutPicker(ctx, picker, screen, x, nextTop(), width);
        add(picker);
        focusTargets.add(picker);
    }

    /** Lay a preset picker out, compact when the layout's preset card height is small. */
    protected static void layoutPicker(
            UiContext ctx, PresetPicker picker, ScreenLayout screen, int x, int y, int width) {
        // Pickers switch to compact below a preset card height of 30.
        boolean compact = screen.presetCardHeight() < PresetPicker.CARD_H;
        // Inset 8px on each side: width 200 at x becomes 184 at x+8.
        picker.layout(ctx, x + 8, y, Math.max(0, width - 16), compact);
    }

    /**
     * Mirror each picker's section enable rule onto the picker, only when the reason or the
     * text epoch changed.
     */
    private void syncPickers(UiContext ctx) {
        for (int i = 0; i < pickers.size(); i++) {
            EnableRule rule = pickerSections.get(i).enableRule();
            // Always-enabled sections are never synced.
            if (rule.always()) {
                continue;
            }
            EnableRule.Reason reason = rule.reason();
            // The epoch only matters while there is a reason to translate. A null reason always
            // stores 0, so a text change alone never clears an already enabled picker again.
            int epoch = reason == null ? 0 : ctx.textEpoch();
            // Reasons are compared by identity, so a new Reason object re-syncs the picker even if
            // its text is the same.
            if (reason == pickerReasons.get(i) && epoch == pickerEpochs.get(i)) {
                continue;
            }
            pickerReasons.set(i, reason);
            pickerEpochs.set(i, epoch);
            PresetPicker picker = pickers.get(i);
            if (reason == null) {
                picker.setDisabledReason(null, null);
            } else {
                String option = reason.showOptionId();
                picker.setDisabledReason(reason.text(ctx.platform()),
                        option == null ? null : () -> host.showOption(option));
            }
        }
    }

    /** Add a section header at the cursor, optionally pinned to the top. */
    protected final SectionHeader addHeader(String titleKey, int x, int width, boolean pinned) {
        SectionHeader header = new SectionHeader(titleKey);
        header.setBounds(x, nextTop(), width, SectionHeader.HEIGHT);
        add(header);
        if (pinned) {
            // A pinned header is registered with the scroll view after it is stacked, so it keeps
            // its stacked position.
            scroll.addPinnedHeader(header);
        }
        return header;
    }

    /** A fixed-height spacer at the cursor. */
    protected final Spacer addSpacer(int x, int width, int height) {
        Spacer spacer = new Spacer();
        spacer.setBounds(x, nextTop(), width, Math.max(0, height));
        add(spacer);
        return spacer;
    }

    /** Place a row at the cursor and register it as a focus target. */
    protected final void addRow(OptionRow row, UiContext ctx, int x, int width) {
        // Uses screenLayout(), which is only set once layout() has started, so rows can only be
        // added from layoutContent or later, never from build().
        row.layout(ctx, x, nextTop(), width, screenLayout().descriptionLines());
        add(row);
        focusTargets.add(row);
    }

    /** What the screen provides to a page. */
    public interface Host {

        UiContext ctx();

        EditSession session();

        SettingsSchema schema();

        /** The declared add-on options. */
        AddonSchema addonSchema();

        /** The add-on catalogue. */
        AddonCatalog catalog();

        UiStateStore store();

        PreviewPanel preview();

        EditSession.Via via();

        boolean compact();

        /** Jump to an option: switch tab and reveal it. */
        void showOption(String optionId);

        void applyPreset(Preset preset);

        void hoverPreset(Preset preset);

        /** Put one option back to its default. */
        void resetOption(OptionSpec option);

        void resetAddon(List<String> addonIds);

        void openAddonsPage(String pageId);

        void openLink(String url);

        void toggleDemo(OfficialAddon addon);

        /** A page needs the screen to lay it out again. */
        void pageChanged(Page page);
    }

    /**
     * A section header: uppercase title, a trailing rule and an optional muted caption. The
     * strings are resolved once per text epoch, not every frame.
     */
    public static final class SectionHeader extends Widget {
        public static final int HEIGHT = 24;
        private static final int RULE_GAP = 6;
        private static final int MIN_RULE = 8;
        /** Separator between caption parts; a caption too wide for its room is cut at one of these. */
        static final String CAPTION_DOT = " \u00b7 ";

        private final String key;
        private final String literal;
        private String captionKey;
        private String shown = "";
        private String caption = "";
        private int epoch = Integer.MIN_VALUE;
        /** The caption fitted to the room it was last drawn in. */
        private String captionShown;
        private int captionRoomFor = -1;
        private int captionEpochFor = Integer.MIN_VALUE;

        public SectionHeader(String key) {
            this(key, null);
        }

        private SectionHeader(String key, String literal) {
            this.key = key;
            this.literal = literal;
        }

        /** A header whose title is literal text rather than a translation key. */
        public static SectionHeader literal(String text) {
            return new SectionHeader(null, text);
        }

        /** The key of the muted trailing caption, or {@code null} for none. */
        public void setCaptionKey(String captionKey) {
            this.captionKey = captionKey;
            // Resetting the epoch makes the next translate reload the caption, and clearing
            // captionShown drops the fitted copy.
            this.epoch = Integer.MIN_VALUE;
            this.captionShown = null;
        }

        public String text(UiContext ctx) {
            translate(ctx);
            return shown;
        }

        private void translate(UiContext ctx) {
            if (epoch != ctx.textEpoch()) {
                // A literal title takes priority over the key. With neither, the title is empty.
                String text = literal != null ? literal : (key == null ? "" : ctx.tr(key));
                // Locale.ROOT keeps the uppercasing independent of the default locale, for example
                // the Turkish dotted and dotless i.
                shown = text.toUpperCase(Locale.ROOT);
                caption = captionKey == null ? "" : ctx.tr(captionKey);
                epoch = ctx.textEpoch();
            }
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
            translate(ctx);
            if (shown.isEmpty() && caption.isEmpty()) {
                return;
            }
            int tx = x + 8;
            int ty = y + 12;
            int right = x + w - 8;
            int titleRoom = Math.max(0, right - tx);
            int titleW = Paint.trackedWidth(c, shown, 1);
            // The tracked title is drawn only when its full width fits. Its return value becomes
            // the drawn width, and 0 means it was not drawn.
            int drawnW = titleW <= titleRoom
                    ? Paint.trackedText(c, shown, tx, ty, Theme.TEXT_MUTED, 1, false)
                    : 0;
            // With no room at all the title is not drawn and drawnW stays 0.
            if (drawnW == 0 && titleRoom > 0) {
                // Too narrow for the tracked title: draw it plain and trimmed.
                String cut = ctx.trim(shown, titleRoom);
                c.text(cut, tx, ty, Theme.TEXT_MUTED, false);
                drawnW = ctx.textWidth(cut);
            }
            // The caption room leaves two rule gaps and a minimum rule. For example, 200px from
            // title start to right edge with an 80px title leaves 200 - 80 - 12 - 8 = 100.
            int captionRoom = Math.max(0, right - tx - drawnW - 2 * RULE_GAP - MIN_RULE);
            String shownCaption = caption.isEmpty() ? "" : fitCaption(ctx, captionRoom);
            int captionW = ctx.textWidth(shownCaption);
            int ruleX0 = tx + drawnW + RULE_GAP;
            // The rule stops one gap before the caption, or runs to the right edge when there is
            // none.
            int ruleX1 = right - (captionW > 0 ? captionW + RULE_GAP : 0);
            if (ruleX1 > ruleX0) {
                Paint.hairlineH(c, ruleX0, ruleX1, ty + 4, Theme.BORDER_SUBTLE);
            }
            if (!shownCaption.isEmpty()) {
                c.text(shownCaption, right - ctx.textWidth(shownCaption), ty, Theme.TEXT_SECONDARY, false);
            }
        }

        /** The caption fitted to {@code room}, cached until the room or the text epoch changes. */
        private String fitCaption(UiContext ctx, int room) {
            if (captionShown == null || captionRoomFor != room || captionEpochFor != ctx.textEpoch()) {
                captionShown = fitAtDots(ctx, caption, room);
                captionRoomFor = room;
                captionEpochFor = ctx.textEpoch();
            }
            return captionShown;
        }

        /**
         * The whole caption if it fits {@code room}, else its longest leading part that ends at a
         * {@link #CAPTION_DOT} and fits, else an empty string.
         */
        static String fitAtDots(UiContext ctx, String caption, int room) {
            if (ctx.textWidth(caption) <= room) {
                return caption;
            }
            String shown = "";
            // Example: for "A · B · C" where only "A · B" fits, the result is "A · B". If "A"
            // alone does not fit, the result is empty.
            for (int from = 0, dot; (dot = caption.indexOf(CAPTION_DOT, from)) >= 0;
                    from = dot + CAPTION_DOT.length()) {
                String prefix = caption.substring(0, dot);
                if (ctx.textWidth(prefix) > room) {
                    return shown;
                }
                shown = prefix;
            }
            return shown;
        }
    }

    /** Fixed-height blank space. */
    public static final class Spacer extends Widget {
        @Override
        public int textBottom() {
            // A spacer has no text, so its text bottom is its top.
            return y; // no text
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
        }
    }

    /** A tip with an info icon on a tinted card with an accent left edge. */
    public static final class TipCard extends Widget {
        private static final int PAD = 6;
        private static final int MARGIN_Y = 4;
        private final String key;
        private List<String> lines = List.of();

        public TipCard(String key) {
            this.key = key;
        }

        /** Wrap the text beside the icon to {@code w} and set the height. */
        public int layout(UiContext ctx, int x, int y, int w) {
            // Text room is w minus the card margins (16), the padding (12), the icon (8) and the
            // gap after it (4). For example, w 200 gives 160.
            int inner = Math.max(1, w - 16 - 2 * PAD - 8 - 4);
            this.lines = ctx.wrap(ctx.tr(key), inner);
            // Lines are 10px apart with 9px glyphs, so the last line adds 9. Three lines give 8 +
            // 12 + 30 - 1 = 49, and an empty tip is still one line tall.
            int h = 2 * MARGIN_Y + 2 * PAD + Math.max(1, lines.size()) * 10 - 1;
            setBounds(x, y, w, h);
            return h;
        }

        @Override
        public int textBottom() {
            // The bottom of the last line's text.
            return y + MARGIN_Y + PAD + (Math.max(1, lines.size()) - 1) * 10 + 9;
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
            int cx = x + 8;
            int cy = y + MARGIN_Y;
            int cw = w - 16;
            int ch = h - 2 * MARGIN_Y;
            Paint.roundRect(c, cx, cy, cw, ch, 2, 870947358);
            // The accent edge is 2px wide, inset 2px from the card's top and bottom.
            c.fill(cx, cy + 2, cx + 2, cy + ch - 2, Theme.AMBER);
            Sprites.draw(c, Sprites.INFO, cx + PAD, cy + PAD, Theme.AMBER_HI);
            int tx = cx + PAD + 8 + 4;
            for (int i = 0; i < lines.size(); i++) {
                c.text(lines.get(i), tx, cy + PAD + i * 10, Theme.TEXT_SECONDARY, false);
            }
        }
    }

    /** A page-level wrapped text block, optionally centred. Its height follows the wrapped line count. */
    public static final class TextLine extends Widget {
        private static final int PAD_Y = 6;
        private final String key;
        private final Object arg;
        private List<String> lines = List.of();
        private boolean centred;

        public TextLine(String key, Object arg) {
            this.key = key;
            this.arg = arg;
        }

        public TextLine centred(boolean centred) {
            this.centred = centred;
            return this;
        }

        /** The wrapped text joined back into one line. */
        public String text() {
            return lines.isEmpty() ? "" : String.join(" ", lines);
        }

        public int layout(UiContext ctx, int x, int y, int w) {
            String text = arg == null ? ctx.tr(key) : ctx.tr(key, arg);
            this.lines = ctx.wrap(text, Math.max(1, w - 16));
            // Empty text still takes 11px: the padding minus one.
            int h = 2 * PAD_Y + lines.size() * 10 - 1;
            setBounds(x, y, w, h);
            return h;
        }

        @Override
        public int textBottom() {
            // The bottom of the last line's text.
            return lines.isEmpty() ? y : y + PAD_Y + (lines.size() - 1) * 10 + 9;
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Centred lines use integer halving of the spare width; otherwise lines are
                // indented 8px.
                int lx = centred ? x + (w - ctx.textWidth(line)) / 2 : x + 8;
                c.text(line, lx, y + PAD_Y + i * 10, Theme.TEXT_MUTED, false);
            }
        }
    }

    /** The model behind an option row: enable state, reason, unsaved/default state, default text and badge. */
    static final class RowModel implements OptionRow.Model {

        private final OptionSpec spec;
        private final Host host;

        private EnableRule.Reason reasonFor;
        private int reasonEpoch = Integer.MIN_VALUE;
        private String reasonText;

        private int defaultEpoch = Integer.MIN_VALUE;
        private String defaultText;

        private Badge badge;

        RowModel(OptionSpec spec, Host host) {
            this.spec = spec;
            this.host = host;
        }

        @Override
        public boolean enabled() {
            return spec.enabled();
        }

        @Override
        public String reason() {
            EnableRule.Reason reason = spec.disabledReason();
            if (reason == null) {
                return null;
            }
            UiContext ctx = host.ctx();
            // The translated reason is cached by reason identity and text epoch, so it is not
            // rebuilt every frame.
            if (reason != reasonFor || reasonEpoch != ctx.textEpoch()) {
                reasonFor = reason;
                reasonEpoch = ctx.textEpoch();
                reasonText = reason.text(ctx.platform());
            }
            return reasonText;
        }

        @Override
        public boolean canShowReason() {
            EnableRule.Reason reason = spec.disabledReason();
            // Only a reason that names an option can jump to it.
            return reason != null && reason.showOptionId() != null;
        }

        @Override
        public void showReason() {
            EnableRule.Reason reason = spec.disabledReason();
            if (reason != null && reason.showOptionId() != null) {
                host.showOption(reason.showOptionId());
            }
        }

        @Override
        public boolean unsaved() {
            return host.session().isUnsaved(spec);
        }

        @Override
        public boolean atDefault() {
            return host.session().isAtDefault(spec);
        }

        @Override
        public void resetToDefault() {
            host.resetOption(spec);
        }

        /** The default value formatted the way the control shows values, cached per text epoch. */
        @Override
        public String defaultText() {
            UiContext ctx = host.ctx();
            if (defaultEpoch != ctx.textEpoch()) {
                defaultEpoch = ctx.textEpoch();
                defaultText = format(spec, ctx.platform());
            }
            return defaultText;
        }

        private static String format(OptionSpec spec, UiPlatform platform) {
            Binding binding = spec.binding();
            return switch (spec.control()) {
                case TOGGLE -> platform.tr(binding.defaultBoolean() ? "options.on" : "options.off");
                case SEGMENTED -> {
                    int index = spec.choices().indexOf(binding.defaultChoice());
                    // A default that is not among the choices formats to null.
                    yield index < 0 ? null : platform.tr(spec.choiceKeys().get(index));
                }
                case SLIDER, STOP_SLIDER -> spec.formatValue(binding.defaultNumber(),
                        ValueFormat.decimalSeparator(platform), platform);
            };
        }

        Badge makeBadge() {
            badge = switch (spec.badge()) {
                // Both server badges start as SERVER_YES; pollBadge then sets their real variant
                // and visibility.
                case LANTERN_SERVER, ADDON_SERVER ->
                        new Badge(Badge.Variant.SERVER_YES, Page.KEY_SERVER_YES);
                case RESTART -> new Badge(Badge.Variant.RESTART, Page.KEY_RESTART);
                default -> null;
            };
            return badge;
        }

        /** Update the badge from the platform; returns whether its visibility changed. */
        boolean pollBadge(UiPlatform platform) {
            if (badge == null) {
                return false;
            }
            boolean was = badge.isVisible();
            switch (spec.badge()) {
                // Outside a world the status is null, which hides the badge.
                case LANTERN_SERVER -> show(platform.inWorld() ? platform.lanternPassThroughStatus() : null);
                // The add-on badge only shows while in a world and while the add-on's own toggle
                // is on.
                case ADDON_SERVER -> show(platform.inWorld() && spec.binding().getBoolean()
                        ? platform.addonPassThroughStatus(spec.addonTypeId()) : null);
                case RESTART -> badge.setVisible(spec.restartBadgeShown());
                default -> badge.setVisible(false);
            }
            return was != badge.isVisible();
        }

        private void show(Boolean status) {
            if (status == null) {
                badge.setVisible(false);
                return;
            }
            badge.setVisible(true);
            Badge.Variant variant = status ? Badge.Variant.SERVER_YES : Badge.Variant.SERVER_NO;
            // Variant and key are changed together, and only when the variant actually changes.
            if (badge.variant() != variant) {
                badge.setVariant(variant);
                badge.setKey(status ? KEY_SERVER_YES : KEY_SERVER_NO);
            }
        }
    }

    static final class ToggleModel implements ToggleSwitch.Model {
        private final OptionSpec spec;
        private final Host host;

        ToggleModel(OptionSpec spec, Host host) {
            this.spec = spec;
            this.host = host;
        }

        @Override
        public boolean get() {
            return spec.binding().getBoolean();
        }

        @Override
        public void set(boolean on) {
            host.session().setBoolean(spec, on, host.via());
        }
    }

    static final class SliderModel implements SliderControl.Model {
        private final OptionSpec spec;
        private final Binding binding;
        private final Host host;

        SliderModel(OptionSpec spec, Host host) {
            this.spec = spec;
            this.binding = spec.binding();
            this.host = host;
        }

        @Override
        public float get() {
            return binding.getNumber();
        }

        @Override
        public void set(float value) {
            host.session().setNumber(spec, value, host.via());
        }

        @Override
        public float min() {
            return spec.min();
        }

        @Override
        public float max() {
            return spec.max();
        }

        @Override
        public float step() {
            return spec.step();
        }

        @Override
        public float defaultValue() {
            return binding.defaultNumber();
        }

        @Override
        public ValueFormat format() {
            return spec.format();
        }

        @Override
        public float snap(float value) {
            return binding.snap(value);
        }

        @Override
        public boolean atDefault() {
            return binding.isDefault();
        }

        @Override
        public void beginGesture() {
            host.session().beginGesture(spec);
        }

        @Override
        public void endGesture(boolean committed) {
            Page.endGesture(host.session(), committed);
        }
    }

    static final class ChoiceModel implements SegmentedControl.Model {
        private final OptionSpec spec;
        private final Host host;

        ChoiceModel(OptionSpec spec, Host host) {
            this.spec = spec;
            this.host = host;
        }

        @Override
        public int count() {
            return spec.choices().size();
        }

        @Override
        public int selected() {
            // This is -1 when the current value is not one of the choices.
            return spec.choices().indexOf(spec.binding().getChoice());
        }

        @Override
        public void select(int index) {
            // Out-of-range indices are ignored.
            if (index >= 0 && index < spec.choices().size()) {
                host.session().setChoice(spec, spec.choices().get(index), host.via());
            }
        }

        @Override
        public String labelKey(int index) {
            return spec.choiceKeys().get(index);
        }
    }

    /** Preset diff text that names and formats fields the way their settings rows do. */
    static final class SchemaDiffText implements PresetPicker.DiffText {
        private final Host host;

        SchemaDiffText(Host host) {
            this.host = host;
        }

        @Override
        public String label(ConfigField field) {
            OptionSpec spec = host.schema().option(field);
            UiPlatform platform = host.ctx().platform();
            // Fields without a schema entry fall back to the basic label.
            return spec != null ? platform.tr(spec.labelKey()) : PresetPicker.DiffText.basic(platform).label(field);
        }

        @Override
        public String value(ConfigField field, float number, Enum<?> choice) {
            OptionSpec spec = host.schema().option(field);
            UiPlatform platform = host.ctx().platform();
            if (spec == null) {
                return PresetPicker.DiffText.basic(platform).value(field, number, choice);
            }
            // Choices are handled first. Sliders are formatted like their rows, and any other
            // control uses the basic text.
            if (choice != null) {
                int index = spec.choices().indexOf(choice);
                return index < 0 ? choice.name() : platform.tr(spec.choiceKeys().get(index));
            }
            if (spec.control() == OptionSpec.Control.SLIDER || spec.control() == OptionSpec.Control.STOP_SLIDER) {
                return spec.formatValue(number, ValueFormat.decimalSeparator(platform), platform);
            }
            return PresetPicker.DiffText.basic(platform).value(field, number, null);
        }
    }
}
