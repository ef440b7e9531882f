/*
 * Draws and drives an interactive preview of a lantern scene inside a panel: a title row, a
 * viewport and a toolbar of sky, night, indoors, gust-or-blast and reset-view tools. Each render
 * first rebuilds translated text when the context's text epoch changes and redoes the layout when
 * it is dirty. It then feeds the environment, viewport bounds and config to the scene, steps the
 * weather effects and paints the layers in a fixed order. Mouse presses in the viewport become
 * camera orbits, zooms, double-click view resets, lantern pushes or a click on the add-on hook.
 * Sky, night and indoors choices are written back to the state store when one is given.
 */
package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Tween;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.layout.ScreenLayout;
import dev.ixdevan.swinginglanterns.client.ui.state.UiStateStore;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import dev.ixdevan.swinginglanterns.client.ui.widget.Badge;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiContext;
import dev.ixdevan.swinginglanterns.client.ui.widget.Widget;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import org.lwjgl.glfw.GLFW;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public final class PreviewPanel extends Widget {

    private static final String KEY = "gui.swinginglanterns.preview.";
    public static final int TITLE_H = 12;
    public static final int GAP = 4;
    public static final int TOOLBAR_H = 16;
    public static final int PAD_X = 3;

    public static final int TOOL_GAP = 3;
    public static final int TOOL_W = 16;
    public static final int SEGMENT_W = 16;
    public static final int HANDLE_W = 14;

    public static final int RESET_MIN_WIDTH = 150;
    public static final int CHIP_MAX_LINES = 3;
    private static final int CHIP_PAD_X = 4;
    private static final int CHIP_INSET = 4;
    private static final int CHIP_GAP = 3;
    private static final int CHIP_ICON_GAP = 3;
    private static final int HINT_TIP_INSET = 2;
    public static final float CLICK_SLOP_PX = 3f;
    public static final long DOUBLE_CLICK_MS = 350L;
    public static final float HALO_DAY_ALPHA = 0.25f;

    public static final float HALO_NIGHT_ALPHA = 0.55f;
    public static final float HALO_RADIUS_BLOCKS = 1.2f;
    public static final float HINT_FADE_MS = 400f;
    public static final long NO_PHYSICS_HINT_MS = 2500L;
    public static final float BLAST_RING_MS = 400f;
    public static final float BLAST_FLASH_MS = 200f;
    public static final float BLAST_FLASH_ALPHA = 0.4f;
    public static final float HALO_INTRO_MS = 600f;

    private static final String DOT = " \u00B7 ";

    public enum Page { QUICK, SWING, WEATHER, PHYSICS, PERFORMANCE, ADDONS, OTHER }

    /**
     * Optional store. When it is null, the panel still works, but sky, night, roof, hint and
     * promotion state only live in this object.
     */
    private final UiStateStore store;
    private final Supplier<LanternConfig> config;
    private final PreviewScene scene;
    private final PreviewWeatherFx weather = new PreviewWeatherFx(0x5EED1A57);
    /**
     * Returns an index below the bound it is given, and is used only to pick sign quotes.
     * Supplying it lets callers get the same quotes each time.
     */
    private final IntUnaryOperator signRandom;
    private String signLine;

    private Page page = Page.QUICK;
    private boolean compact;
    private boolean collapsed;
    private boolean chevronShowsCollapsed;
    private boolean drawsBackground = true;

    private Runnable onCollapseToggle;
    private Runnable onOpenAddons;
    private boolean promotion = true;

    private UiStateStore.Sky sky;
    private boolean night;
    private boolean roof;

    private String hoverPresetName;

    private boolean notVisibleHint;

    private OfficialAddon demo;

    private String focusTypeId;

    /**
     * Set by bounds, compact or collapse changes, translation and action-mode switches. layOut
     * runs on the next render and clears it.
     */
    private boolean layoutDirty = true;
    /**
     * Text epoch at the last layout. Starts at the lowest int so the first render always lays out,
     * and forces a relayout when text widths may have changed.
     */
    private int layoutEpoch = Integer.MIN_VALUE;
    /**
     * Viewport rectangle in local coordinates. The scene gets it shifted by the context origin,
     * because the scene works in screen space.
     */
    private int vx, vy, vw, vh;

    private int titleY;

    private int toolbarRows = 1;
    /**
     * Per-slot widths for sky, night, indoors, action and reset, in that order. A zero width hides
     * that tool for the current layout.
     */
    private final int[] toolWidths = new int[5];
    private final Widget[] toolOrder = new Widget[5];

    private final SkyControl skyControl = new SkyControl();
    private final ToolButton nightButton = new ToolButton(
            Sprites.MOON, KEY + "night", true, this::toggleNight);
    private final ToolButton roofButton = new ToolButton(
            Sprites.ROOF, KEY + "indoors", true, this::toggleRoof);
    private final ToolButton actionButton = new ToolButton(
            Sprites.GUST, KEY + "gust", false, this::runAction);
    private final ToolButton resetButton = new ToolButton(
            Sprites.CAMERA_RESET, KEY + "reset_view", false, this::resetViewAction);
    private final ToolButton collapseButton = new ToolButton(
            Sprites.CHEVRON_DOWN, KEY + "hide", false, this::toggleCollapsed);

    /**
     * Also the keyboard focus order. Compact mode hides all six, and mouseDown offers each visible
     * one the click in this order.
     */
    private final List<Widget> focusables = List.of(
            collapseButton, skyControl, nightButton, roofButton, actionButton, resetButton);

    private final Badge demoBadge = Badge.literal(Badge.Variant.DEMO, "");

    /**
     * Text epoch last translated. Starts at the lowest int so the first render always translates.
     */
    private int textEpoch = Integer.MIN_VALUE;
    private String title = "";
    private String caption = "";
    /**
     * Packed sky, night and indoors state the caption was built for. A value of -1 forces a
     * rebuild.
     */
    private int captionState = -1;
    private final String[] captionParts = new String[3];
    private int captionPartCount;
    private final String[] captionLines = new String[CHIP_MAX_LINES];
    private int captionLineCount;
    private int captionLinesWidth = -1;
    private boolean captionLinesDirty = true;
    private String hint = "";
    private String hintNoPhysics = "";
    private String ribbon = "";
    /**
     * Last preset name the ribbon text was built for. The cached string is reused while the
     * hovered preset stays the same.
     */
    private String ribbonFor;
    private String demoText = "";
    private OfficialAddon demoTextFor;
    private String perfNote = "";
    private String perfNoteShort = "";
    private String physicsOff = "";
    private String notShown = "";
    private String typesHidden = "";
    /**
     * Hidden type count the chip text was built for. Starts at -1 so a count of zero still sets
     * the empty string once.
     */
    private int typesHiddenFor = -1;
    private String addonsStill = "";
    private String unavailable = "";
    private String addonSlot = "";

    private final Chip perfChip = new Chip();
    private final Chip physicsOffChip = new Chip();
    private final Chip notShownChip = new Chip();
    private final Chip typesHiddenChip = new Chip();

    private String gustLabel = "";
    private String blastLabel = "";
    private boolean actionIsBlast;

    private boolean pressing;
    private boolean orbiting;

    /**
     * True only when the press began while the hook was hovered. A click on the hook counts only
     * if the press started and ended there.
     */
    private boolean pressOnHook;
    private double lastX, lastY;

    /**
     * Wall-clock time of the last single click, used for double-click detection. The lowest long
     * means there is no pending first click.
     */
    private long lastClickMs = Long.MIN_VALUE;
    private double lastClickX, lastClickY;

    private boolean hookHovered;
    private final Object hookTooltip = new Object();
    private final Object hintTooltip = new Object();

    /**
     * Set during drawCaptionAndHint when the hint fits nowhere in the viewport. drawTopLayer,
     * which runs later in the same frame, turns it into a tooltip.
     */
    private String hintTipText;
    private boolean chipHovered;
    private String hintTipBody;
    private String hintTipFor;
    private int hintTipWidth = -1;
    private int hintTipEpoch = Integer.MIN_VALUE;

    private final Tween hintAlpha = new Tween(1f);
    /**
     * The no-physics hint is forced visible until this time after a push that moved nothing.
     */
    private long noPhysicsHintUntil = Long.MIN_VALUE;
    private final Tween ribbonAlpha = new Tween(0f);

    /**
     * Start of the current blast ring and flash. The lowest long means no blast effect is playing.
     */
    private long blastStartMs = Long.MIN_VALUE;

    private final Tween haloIntro = new Tween(0f);

    private final Tween captionInset = new Tween(0f);

    /**
     * Stays false until the first frame. That frame snaps the caption inset instead of animating
     * it from zero.
     */
    private boolean captionInsetSet;
    private boolean introStarted, weatherStarted;
    private float flicker = 1f;
    private long nextFlickerMs;
    private int flickerSeed = 0x1234567;
    private int jitterSeed = 0x7F4A7C15;
    /**
     * Platform preview states and capabilities are read once, on the first expanded render, and
     * never refreshed.
     */
    private boolean statesRead;

    public PreviewPanel(UiStateStore store, Supplier<LanternConfig> config) {
        this(store, config, new PreviewScene());
    }

    public PreviewPanel(UiStateStore store, Supplier<LanternConfig> config, PreviewScene scene) {
        this(store, config, scene, null);
    }

    /**
     * All three shorter constructors end here. Sky, night and indoors are restored from the store
     * when there is one, otherwise they default to clear, day and outdoors.
     */
    public PreviewPanel(UiStateStore store, Supplier<LanternConfig> config, PreviewScene scene,
                        IntUnaryOperator signRandom) {
        this.store = store;
        this.config = config;
        this.scene = scene;
        // Without a supplied source, sign quotes are picked from an unseeded RNG.
        if (signRandom != null) {
            this.signRandom = signRandom;
        } else {
            Random entropy = new Random();
            this.signRandom = bound -> entropy.nextInt(bound);
        }

        LanternConfig opening = currentConfig();
        // The first quote is picked with no previous quote and with the physics flag of the
        // opening config. A null config counts as physics off.
        this.signLine = PreviewSignQuotes.pick(this.signRandom, null,
                opening != null && opening.physicsEnabled);
        this.sky = store != null ? store.sky() : UiStateStore.Sky.CLEAR;
        this.night = store != null && store.night();
        this.roof = store != null && store.roof();

        boolean hintDone = store != null && store.previewHintDismissed();
        // Once the store records that the hint was dismissed, it starts hidden instead of fading
        // out again.
        hintAlpha.snap(hintDone ? 0f : 1f);

        nightButton.on = night;
        roofButton.on = roof;
        // Toggle buttons mirror the restored state so their amber "on" look matches from the first
        // frame.
        for (Widget tool : focusables) tool.setFocusable(true);
    }

    public PreviewScene scene() {
        return scene;
    }

    public String signLine() {
        return signLine;
    }

    public void setPage(Page page) {
        // A null page falls back to OTHER, so page checks elsewhere never see null.
        this.page = page != null ? page : Page.OTHER;
    }

    public Page page() {
        return page;
    }

    public void setCompact(boolean compact) {
        if (this.compact != compact) {
            this.compact = compact;
            layoutDirty = true;
        }
    }

    public boolean compact() {
        return compact;
    }

    public void setCollapsed(boolean collapsed) {
        if (this.collapsed != collapsed) {
            this.collapsed = collapsed;
            layoutDirty = true;
        }
    }

    public boolean collapsed() {
        return collapsed;
    }

    public void setOnCollapseToggle(Runnable onCollapseToggle) {
        this.onCollapseToggle = onCollapseToggle;
    }

    public void setOnOpenAddons(Runnable onOpenAddons) {
        this.onOpenAddons = onOpenAddons;
    }

    public void setPromotion(boolean promotion) {
        this.promotion = promotion;
    }

    public void setDrawsBackground(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    /**
     * Both the scratch config and the preset name are needed. If either is null, the hover preview
     * and the ribbon text are cleared together.
     */
    public void setHoverPreview(LanternConfig scratch, String presetName, UiContext ctx) {
        boolean on = scratch != null && presetName != null;
        hoverPresetName = on ? presetName : null;
        scene.setHoverConfig(on ? scratch : null,
                ctx != null && ctx.reducedMotion());
    }

    public void clearHoverPreview(UiContext ctx) {
        setHoverPreview(null, null, ctx);
    }

    public void setNotVisibleHint(boolean show) {
        notVisibleHint = show;
    }

    public void setDemo(OfficialAddon addon) {
        demo = addon;
        scene.setDemo(addon != null ? addon.modId() : null);
    }

    public OfficialAddon demo() {
        return demo;
    }

    public void setFocusAddon(String typeId) {
        focusTypeId = typeId;
        scene.setFocusType(typeId);
    }

    public List<Widget> focusables() {
        return focusables;
    }

    public void gameTick() {
        scene.slowTick();
    }

    public void gust() {
        scene.gust();
    }

    /**
     * Returns false without a sound when the scene refuses the blast, so the caller decides the
     * feedback. runAction plays the disabled sound in that case.
     */
    public boolean blast(UiContext ctx) {
        if (!scene.blast(currentConfig())) return false;
        blastStartMs = ctx.now();
        ctx.play(UiSound.BLAST);
        return true;
    }

    /**
     * The jittered push sound plays only when the scene reports that something moved.
     */
    public boolean testPush(UiContext ctx) {
        boolean moved = scene.testPush(currentConfig());
        if (moved) ctx.play(UiSound.PUSH_LANTERN, jitter());
        return moved;
    }

    public void resetView(UiContext ctx) {
        scene.camera().resetView(ctx.now(), ctx.reducedMotion());
    }

    public UiStateStore.Sky sky() {
        return sky;
    }

    public boolean night() {
        return night;
    }

    public boolean roof() {
        return roof;
    }

    /**
     * A null sky is stored as CLEAR, so the store and the sky control always get a real value.
     */
    public void setSky(UiStateStore.Sky sky) {
        this.sky = sky != null ? sky : UiStateStore.Sky.CLEAR;
        if (store != null) store.setSky(this.sky);
    }

    public void setNight(boolean night) {
        this.night = night;
        nightButton.on = night;
        if (store != null) store.setNight(night);
    }

    public void setRoof(boolean roof) {
        this.roof = roof;
        roofButton.on = roof;
        if (store != null) store.setRoof(roof);
    }

    public int viewportX() {
        return vx;
    }

    public int viewportY() {
        return vy;
    }

    public int viewportWidth() {
        return vw;
    }

    public int viewportHeight() {
        return vh;
    }

    public int toolbarRows() {
        return toolbarRows;
    }

    /**
     * Prefers the live config from the supplier. It falls back to the scene's own config when
     * there is no supplier or it returns null.
     */
    private LanternConfig currentConfig() {
        LanternConfig live = config != null ? config.get() : null;
        return live != null ? live : scene.config();
    }

    @Override
    protected void onBoundsChanged() {
        layoutDirty = true;
    }

    /**
     * Compact mode gives the viewport the whole panel minus a 1px border and hides every tool.
     * Otherwise the chrome layout from ScreenLayout supplies title, viewport and toolbar rows. The
     * tools are then placed left to right and wrapped onto a second row when needed.
     */
    private void layOut(UiContext ctx) {
        layoutDirty = false;
        layoutEpoch = ctx.textEpoch();
        if (compact) {
            vx = x + 1;
            vy = y + 1;
            vw = Math.max(0, w - 2);
            vh = Math.max(0, h - 2);
            hideTools();
            return;
        }
        ScreenLayout.PreviewChrome chrome = ScreenLayout.previewChrome(x, y, w, h);
        int innerX = chrome.viewport().x();
        int innerW = chrome.viewport().w();
        collapseButton.setVisible(true);

        boolean blast = actionIsBlast;
        // The action slot is wide enough for an icon plus its label, with 4px of padding. The
        // label is gust or blast, whichever the current page calls for.
        int actionLabel = ctx.textWidth(blast ? blastLabel : gustLabel);
        int actionWide = TOOL_W + actionLabel + 4;
        boolean reset = w >= RESET_MIN_WIDTH;
        int[] widths = toolWidths;
        widths[0] = SEGMENT_W * 4;
        widths[1] = TOOL_W;
        widths[2] = TOOL_W;
        widths[3] = actionWide;
        widths[4] = reset ? TOOL_W : 0;

        // Total width of a single toolbar row. For example, a 30px label makes the action 50 wide;
        // with reset shown, 64+16+16+50+16+3+9 gives 174. If that is more than the inner width, or
        // the panel is under 170 wide, the action shrinks to a plain 16px icon.
        int oneRow = widths[0] + widths[1] + widths[2] + widths[3]
                + (reset ? widths[4] + TOOL_GAP : 0) + TOOL_GAP * 3;
        if (oneRow > innerW || w < 170) widths[3] = TOOL_W;
        actionButton.showLabel = widths[3] > TOOL_W;

        toolbarRows = chrome.toolbarRows();
        titleY = chrome.title().y();
        vx = innerX;
        vy = chrome.viewport().y();
        vw = innerW;
        vh = chrome.viewport().h();
        int ty = chrome.toolbar().y();

        // The collapse chevron sits in the title row, right-aligned inside the padding, instead of
        // in the toolbar.
        collapseButton.setBounds(x + w - PAD_X - 10, titleY + 1, 10, 10);

        int cx = innerX, row = 0;
        Widget[] tools = toolOrder;
        tools[0] = skyControl;
        tools[1] = nightButton;
        tools[2] = roofButton;
        tools[3] = actionButton;
        tools[4] = resetButton;
        for (int i = 0; i < tools.length; i++) {
            Widget tool = tools[i];
            int tw = widths[i];
            if (tw <= 0) {
                tool.setVisible(false);
                continue;
            }
            tool.setVisible(true);
            // A tool wraps only if it is not first in its row, would overflow the inner width, is
            // still on row 0 and the chrome allows more than one row. Once on row 1, later tools
            // stay there even if they overflow.
            if (cx > innerX && cx + tw > innerX + innerW && row == 0 && toolbarRows > 1) {
                row = 1;
                cx = innerX;
            }
            tool.setBounds(cx, ty + row * (TOOLBAR_H + GAP), tw, TOOL_W);
            cx += tw + TOOL_GAP;
        }
    }

    private void hideTools() {
        for (int i = 0, n = focusables.size(); i < n; i++) focusables.get(i).setVisible(false);
    }

    /**
     * Rebuilds every translated string and tool tooltip for the new text epoch. It then clears the
     * caption, ribbon, demo and hidden-type caches so each rebuilds in the new language. Layout is
     * marked dirty because label widths may have changed.
     */
    private void translate(UiContext ctx) {
        textEpoch = ctx.textEpoch();
        title = ctx.tr(KEY + "title").toUpperCase(Locale.ROOT);
        hint = ctx.tr(KEY + "hint");
        hintNoPhysics = ctx.tr(KEY + "hint.no_physics");
        perfNote = ctx.tr(KEY + "perf_note");
        perfNoteShort = ctx.tr(KEY + "perf_note.short");
        physicsOff = ctx.tr(KEY + "physics_off");
        notShown = ctx.tr(KEY + "not_shown");
        addonsStill = ctx.tr(KEY + "addons_still");
        unavailable = ctx.tr(KEY + "unavailable");
        addonSlot = ctx.tr(KEY + "addon_slot");
        gustLabel = ctx.tr(KEY + "gust.short");
        blastLabel = ctx.tr(KEY + "blast");
        showSignLine(ctx);
        skyControl.translate(ctx);
        for (Widget tool : focusables) {
            if (tool instanceof ToolButton button) button.translate(ctx);
        }

        captionState = -1;
        ribbonFor = null;
        demoTextFor = null;
        typesHiddenFor = -1;
        layoutDirty = true;
    }

    private void refreshDynamicText(UiContext ctx) {
        // Packs sky ordinal, night (bit 8) and indoors (bit 16) into one int. For example, ordinal
        // 2 at night indoors gives 2|8|16 = 26. The bits stay apart as long as sky ordinals stay
        // below 8.
        int state = sky.ordinal() | (night ? 8 : 0) | (roof ? 16 : 0);
        if (state != captionState) {
            captionState = state;
            captionPartCount = 0;
            // The caption is always indoors/outdoors first, then the sky word, then night, joined
            // by the middle-dot separator. At most three parts exist, which matches
            // CHIP_MAX_LINES.
            captionParts[captionPartCount++] = ctx.tr(KEY + (roof ? "indoors" : "outdoors"));
            if (night && sky == UiStateStore.Sky.CLEAR) {
                // "Night" already names the sky; do not set two contradictory sky words.
            } else {
                captionParts[captionPartCount++] = ctx.tr(skyKey(sky));
            }
            if (night) captionParts[captionPartCount++] = ctx.tr(KEY + "night");
            StringBuilder text = new StringBuilder(captionParts[0]);
            for (int i = 1; i < captionPartCount; i++) text.append(DOT).append(captionParts[i]);
            caption = text.toString();

            captionLinesDirty = true;
        }
        if (hoverPresetName != null && !hoverPresetName.equals(ribbonFor)) {
            ribbonFor = hoverPresetName;
            ribbon = ctx.tr(KEY + "previewing", hoverPresetName);
        }
        // Compared by identity, so the demo label is rebuilt only when a different add-on object
        // is set.
        if (demo != null && demo != demoTextFor) {
            demoTextFor = demo;
            demoText = ctx.tr(KEY + "demo", ctx.tr(demo.langPrefix() + ".name"));
            demoBadge.setText(demoText);
        }
        int hidden = scene.hiddenTypes();
        if (hidden != typesHiddenFor) {
            typesHiddenFor = hidden;
            // An empty string when nothing is hidden, so the ADDONS page skips the chip entirely.
            typesHidden = hidden > 0 ? ctx.tr(KEY + "types_hidden", hidden) : "";
        }
    }

    /**
     * Any sky without its own case, including CLEAR, maps to the clear-sky key.
     */
    static String skyKey(UiStateStore.Sky sky) {
        return switch (sky) {
            case RAIN -> KEY + "rain";
            case STORM -> KEY + "storm";
            case SNOW -> KEY + "snow";
            default -> KEY + "sky.clear";
        };
    }

    /**
     * Order matters here: translation comes before the action-mode check, and layout comes after.
     * That way the action button's new label width is measured in the current language before
     * tools are placed.
     */
    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        if (textEpoch != ctx.textEpoch()) translate(ctx);

        // The action button is a blast only on the PHYSICS page and a gust everywhere else.
        // Switching swaps its icon and tooltip and forces a relayout for the new label width.
        boolean blast = page == Page.PHYSICS;
        if (blast != actionIsBlast) {
            actionIsBlast = blast;
            actionButton.setIcon(blast ? Sprites.BLAST : Sprites.GUST,
                    blast ? KEY + "blast" : KEY + "gust", ctx);
            layoutDirty = true;
        }
        if (layoutDirty || layoutEpoch != ctx.textEpoch()) layOut(ctx);
        syncCollapseIcon(ctx);

        if (drawsBackground) Paint.roundPanel(c, x, y, w, h, 3,
                Theme.PANEL, Theme.BORDER_SUBTLE);

        // When collapsed, only a centred chevron is drawn, and the method returns before the scene
        // or weather is updated. The preview therefore pauses while collapsed.
        if (collapsed) {
            hideTools();
            Sprites.draw(c, Sprites.CHEVRON_LEFT,
                    x + (w - 8) / 2, y + 4,
                    isHovered() ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);
            if (isHovered()) {
                ctx.requestCursor(UiCursor.POINTER);

            }
            return;
        }

        LanternConfig live = currentConfig();
        UiPlatform platform = ctx.platform();

        if (!statesRead) {
            statesRead = true;
            scene.setStates(platform.previewStates());
            scene.setCapabilities(platform.previewCapabilities());
        }

        refreshDynamicText(ctx);
        long now = ctx.now();
        boolean reduced = ctx.reducedMotion();

        if (!introStarted) {
            introStarted = true;
            if (reduced) {
                haloIntro.snap(1f);
            } else {
                haloIntro.start(0f, 1f, now, HALO_INTRO_MS, Easing.OUT_CUBIC);
            }
        }

        scene.setEnvironment(sky, night, roof);
        // The add-on hook is wanted only with promotion on, on QUICK or ADDONS, while an official
        // add-on is missing and the store has not recorded a dismissal.
        scene.setHookWanted(promotion && (page == Page.QUICK || page == Page.ADDONS)
                && scene.officialMissing() && (store == null || !store.promoDismissed()));
        int ox = ctx.originX(), oy = ctx.originY();
        // The caption is laid out before the scene update so its line count can reserve room at
        // the bottom of the viewport. drawCaptionAndHint reuses this layout later in the frame.
        layoutCaption(ctx, Math.max(0, vw - CHIP_INSET * 2));
        // Each caption line beyond the first adds 10px of bottom inset, plus 10 more when the
        // add-ons notice is shown. Two lines with the notice give 20.
        float inset = 10f * (Math.max(0, captionLineCount - 1)
                + (scene.addonsStill() ? 1 : 0));
        // After the first frame, inset changes ease over 300ms. The first frame and reduced motion
        // snap straight to the target.
        if (captionInsetSet && !reduced) {
            if (captionInset.target() != inset) {
                captionInset.retarget(inset, now, 300f, Easing.OUT_CUBIC);
            }
        } else {
            captionInsetSet = true;
            captionInset.snap(inset);
        }
        scene.setFitInsetBottom(captionInset.value(now));
        scene.update(live, ctx.dt(), now,
                vx + ox, vy + oy, vx + vw + ox, vy + vh + oy,
                reduced, ctx.ambientMotion());

        // Quotes that ask for a click make no sense once the scene stops simulating, so a quote
        // for the non-physics case replaces them.
        if (!scene.simulates() && PreviewSignQuotes.asksForAClick(signLine)) {
            signLine = PreviewSignQuotes.pick(signRandom, signLine, false);
            showSignLine(ctx);
        }
        // The weather snaps to its new state on the first frame and under reduced motion;
        // otherwise it may transition.
        weather.setState(sky, night, roof, now, reduced || !weatherStarted);
        weatherStarted = true;
        // Lightning flashes need a storm sky and are suppressed when the platform hides flashes or
        // motion is reduced.
        boolean storm = sky == UiStateStore.Sky.STORM && !platform.hideLightningFlashes() && !reduced;
        float slant = scene.wind().outdoors() && (sky == UiStateStore.Sky.RAIN || sky == UiStateStore.Sky.STORM) ? 1f : 0f;
        weather.step(ctx.dt(), vw, vh, storm, slant, !reduced);

        if (!compact) Paint.trackedText(c, title, x + PAD_X + 3, titleY + 2,
                Theme.TEXT_MUTED, 1, false);

        if (vw > 0 && vh > 0) renderViewport(c, ctx, live, ox, oy, now);

        if (!compact) {
            collapseButton.draw(c, ctx);
            skyControl.draw(c, ctx);
            nightButton.draw(c, ctx);
            roofButton.draw(c, ctx);
            boolean physicsOn = live.physicsEnabled;
            // Gust is always enabled. Blast needs both physics and the explosion-burst option in
            // the live config.
            actionButton.setEnabled(!actionIsBlast
                    || (physicsOn && live.physicsExplosionBurstEnabled));
            actionButton.draw(c, ctx);
            resetButton.draw(c, ctx);
        }
    }

    /**
     * Draws in three passes. Effects behind the scene are clipped to the viewport, then the scene
     * frame is drawn. Last come the front effects, outline, caption, hint and top chips, clipped
     * again. When the rendering backend has failed, halo, focus glow, hook and the sign fallback
     * are skipped, and a lantern icon with the unavailable message replaces the frame.
     */
    private void renderViewport(UiCanvas c, UiContext ctx, LanternConfig live, int ox, int oy, long now) {
        PreviewFrame frame = scene.frame();
        boolean failed = frame.health().backendFailed();

        c.pushClip(vx, vy, vx + vw, vy + vh);
        weather.renderBack(c, vx, vy, vw, vh, now);
        if (!failed) {
            drawHalo(c, ctx, ox, oy, now);
            drawFocusGlow(c, ox, oy);
            drawHook(c, ctx, ox, oy);
        }
        c.popClip();

        if (failed) {
            drawUnavailable(c, ctx);
        } else {
            c.preview(frame, vx + ox, vy + oy, vx + vw + ox, vy + vh + oy);
        }

        c.pushClip(vx, vy, vx + vw, vy + vh);

        // When the scene asks for a fallback sign, a sprite is drawn at its screen position
        // converted back to local space. It is centred and at least 8px wide.
        if (!failed && scene.signFallback()) {
            int size = Math.max(8, Math.round(scene.signFallbackSize()));
            int sx = Math.round(scene.signFallbackX()) - ox - size / 2;
            int sy = Math.round(scene.signFallbackY()) - oy - size / 2;
            Sprites.drawWhole(c, Sprites.ADDON_SIGNS, sx, sy, size, size, 0xFFFFFFFF);
        }

        weather.renderFront(c, vx, vy, vw, vh, now);
        drawBlast(c, ctx, ox, oy, now);
        drawDemoOutline(c, ox, oy);
        drawCaptionAndHint(c, ctx, now);
        drawTopLayer(c, ctx, live, now);
        c.popClip();

        Paint.roundBorder(c, vx - 1, vy - 1, vw + 2, vh + 2, 2, Theme.BORDER_SUBTLE);
        viewportCursor(ctx, ox, oy);
    }

    private void drawHalo(UiCanvas c, UiContext ctx, int ox, int oy, long now) {
        PreviewBody lantern = scene.lantern();
        if (lantern == null) return;

        // With ambient motion, brightness jitters within 1±0.06 and holds each value for 90 to
        // 200ms. Without it, brightness stays at 1.
        if (ctx.ambientMotion()) {
            if (now >= nextFlickerMs) {
                flicker = 1f + 0.06f * ((nextRandom() * 2f) - 1f);
                nextFlickerMs = now + 90L + (long) (nextRandom() * 110f);
            }
        } else {
            flicker = 1f;
        }
        float intro = haloIntro.value(now);
        float introFlicker = 1f;
        if (haloIntro.running(now)) {
            float p = haloIntro.progress(now);
            // During the intro, brightness drops to 0.4 while progress is between 0.18 and 0.26,
            // and again between 0.42 and 0.48. This gives two short dips as the halo fades in.
            if ((p > 0.18f && p < 0.26f) || (p > 0.42f && p < 0.48f)) introFlicker = 0.4f;
        }
        float nightAmount = scene.nightAmount();
        // Alpha blends from 0.25 by day to 0.55 at full night. For example, nightAmount 0.5 gives
        // 0.40 before the flicker and intro factors.
        float alpha = (HALO_DAY_ALPHA + (HALO_NIGHT_ALPHA - HALO_DAY_ALPHA) * nightAmount)
                * flicker * intro * introFlicker;
        float scale = scene.camera().scale();
        // The radius follows the camera scale, at least 4px. For example, scale 16 gives
        // round(19.2) = 19.
        int radius = Math.max(4, Math.round(HALO_RADIUS_BLOCKS * scale));
        int cx = Math.round(lantern.screenX()) - ox;
        int cy = Math.round(lantern.screenY()) - oy;
        Sprites.drawWhole(c, Sprites.GLOW, cx - radius, cy - radius, radius * 2, radius * 2,
                Theme.withAlpha(Theme.HALO, alpha));
    }

    private void drawFocusGlow(UiCanvas c, int ox, int oy) {
        if (focusTypeId == null) return;
        PreviewBody body = null;
        // Scans the first six body slots and glows the first wanted body whose type id matches the
        // focused add-on.
        for (int i = 0; i < 6; i++) {
            PreviewBody candidate = scene.body(i);
            if (candidate != null && candidate.wanted() && focusTypeId.equals(candidate.typeId())) {
                body = candidate;
                break;
            }
        }
        if (body == null) return;
        int radius = Math.max(6, Math.round(scene.camera().scale()));
        int cx = Math.round(body.screenX()) - ox;
        int cy = Math.round(body.screenY()) - oy;
        Sprites.drawWhole(c, Sprites.GLOW, cx - radius, cy - radius, radius * 2, radius * 2,
                Theme.GLOW);
    }

    /**
     * Resets the hover flag every frame, so a hidden hook can never stay hovered. The hit box is
     * 2px wider on each side and 2px taller than the sprite.
     */
    private void drawHook(UiCanvas c, UiContext ctx, int ox, int oy) {
        hookHovered = false;
        if (!scene.hookVisible()) return;
        int hx = Math.round(scene.hookScreenX()) - ox - Sprites.HOOK.w() / 2;
        int hy = Math.round(scene.hookScreenY()) - oy;
        hookHovered = ctx.mouseOver(hx - 2, hy, Sprites.HOOK.w() + 4, Sprites.HOOK.h() + 2);
        Sprites.draw(c, Sprites.HOOK, hx, hy,
                Theme.mulAlpha(Theme.AMBER_HI, hookHovered ? 1f : 0.4f));
        if (hookHovered) ctx.requestTooltip(hookTooltip, null, addonSlot,
                hx, hy, Sprites.HOOK.w(), Sprites.HOOK.h());
    }

    /**
     * The offsets place the 3x-scaled lantern item above the centre, with the wrapped message
     * starting 18px below the centre on 10px lines.
     */
    private void drawUnavailable(UiCanvas c, UiContext ctx) {
        int cx = vx + vw / 2, cy = vy + vh / 2;
        c.push();
        c.translate(cx - 24, cy - 34);
        c.scale(3f);
        c.item(UiItem.LANTERN, 0, 0);
        c.pop();
        List<String> lines = ctx.wrap(unavailable, Math.max(20, vw - 12));
        int ty = cy + 18;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            c.text(line, cx - ctx.textWidth(line) / 2, ty + i * 10,
                    Theme.TEXT_SECONDARY, true);
        }
    }

    /**
     * The ring grows from 4px to the scene's blast reach and fades linearly over 400ms, then the
     * start time is cleared. A white flash also fades from 0.4 alpha over the first 200ms; at
     * 100ms it is 0.2. The flash is skipped when the platform hides flashes or motion is reduced.
     */
    private void drawBlast(UiCanvas c, UiContext ctx, int ox, int oy, long now) {
        if (blastStartMs == Long.MIN_VALUE) return;
        float t = (now - blastStartMs) / BLAST_RING_MS;
        if (t >= 1f) {
            blastStartMs = Long.MIN_VALUE;
            return;
        }
        int cx = Math.round(scene.blastScreenX()) - ox;
        int cy = Math.round(scene.blastScreenY()) - oy;
        int radius = Math.max(2, Math.round(4f + (scene.blastScreenReach() - 4f)
                * Easing.OUT_CUBIC.apply(t)));
        Paint.ring(c, cx, cy, radius, Theme.mulAlpha(Theme.AMBER_HI, 1f - t));

        float flashT = (now - blastStartMs) / BLAST_FLASH_MS;
        if (flashT < 1f && !ctx.platform().hideLightningFlashes() && !ctx.reducedMotion()) {
            c.fill(vx, vy, vx + vw, vy + vh, Theme.withAlpha(Theme.WHITE, BLAST_FLASH_ALPHA * (1f - flashT)));
        }
    }

    private void drawDemoOutline(UiCanvas c, int ox, int oy) {
        PreviewBody body = scene.demoBody();
        // The dashed outline appears only once the demo body is at least half present.
        if (body == null || body.presence() < 0.5f) return;
        int bx = Math.round(body.outlineLeft()) - ox;
        int by = Math.round(body.outlineTop()) - oy;
        int bw = Math.max(1, Math.round(body.outlineRight()) - ox - bx);
        int bh = Math.max(1, Math.round(body.outlineBottom()) - oy - by);
        Paint.dashedOutline(c, bx, by, bw, bh, 2, Theme.AMBER);
    }

    private void drawCaptionAndHint(UiCanvas c, UiContext ctx, long now) {
        hintTipText = null;
        // The bottom text line sits 9px plus half a gap above the viewport's lower edge. Extra
        // caption lines and the add-ons notice stack upward in 10px steps.
        int baseline = vy + vh - 9 - GAP / 2;
        int maxWidth = Math.max(0, vw - CHIP_INSET * 2);

        layoutCaption(ctx, maxWidth);

        for (int i = 0; i < captionLineCount; i++) {
            int line = baseline - 10 * (captionLineCount - 1 - i);
            c.text(captionLines[i], vx + CHIP_INSET, line, -1, true);
        }
        int captionWidth = captionLineCount > 0 ? ctx.textWidth(captionLines[captionLineCount - 1]) : 0;
        int above = Math.max(0, captionLineCount - 1);
        if (scene.addonsStill()) {
            String still = ctx.trim(addonsStill, maxWidth);
            above++;
            c.text(still, vx + CHIP_INSET, baseline - 10 * above, Theme.TEXT_PRIMARY, true);
        }
        boolean physicsOn = scene.simulates();
        float alpha = hintAlpha.value(now);
        String text = physicsOn ? hint : hintNoPhysics;
        // After a push that did nothing, the no-physics hint is forced visible. left*4 stays at or
        // above 1 until a quarter of the 2500ms remains, so it shows fully for 1875ms and fades
        // over the last 625ms.
        if (now < noPhysicsHintUntil && !physicsOn) {
            float left = (noPhysicsHintUntil - now) / (float) NO_PHYSICS_HINT_MS;
            alpha = Math.max(alpha, Math.min(1f, left * 4f));
        }
        if (alpha <= 0.02f || text.isEmpty()) return;
        int colour = Theme.withAlpha(-1, 0.7f * alpha);
        int hintWidth = ctx.textWidth(text);
        int lineAbove = baseline - 10 * (above + 1);
        // Placement falls through four choices. The hint goes on the caption line if it fits
        // beside it with 12px to spare. Otherwise it goes one line above the stacked text if it
        // fits the width, or wraps into at most two lines while the no-physics window is active.
        // Failing all of those, it becomes a tooltip when the mouse is over the viewport and not
        // on the hook.
        if (captionWidth + 12 + hintWidth <= vw - CHIP_INSET * 2) {
            c.text(text, vx + vw - CHIP_INSET - hintWidth, baseline, colour, true);
        } else if (hintWidth <= maxWidth) {
            c.text(text, vx + vw - CHIP_INSET - hintWidth, lineAbove, colour, true);
        } else if (now < noPhysicsHintUntil && !physicsOn) {
            List<String> lines = ctx.wrap(text, maxWidth);
            int count = Math.min(2, lines.size());
            int line = baseline - 10 * (above + count);
            for (int i = 0; i < count; i++) {
                String shown = lines.get(i);
                c.text(shown, vx + vw - CHIP_INSET - ctx.textWidth(shown),
                        line + i * 10, colour, true);
            }
        } else if (!hookHovered && ctx.mouseOver(vx, vy, vw, vh)) {
            hintTipText = text;
        }
    }

    /**
     * Cached by the dirty flag and width. When the caption is too wide, parts are packed greedily
     * from the last one backward, so the bottom line is the fullest. The lines are then reversed
     * into top-to-bottom order. For example, with parts A, B and C where only B·C fits, the lines
     * become A then B·C.
     */
    private void layoutCaption(UiContext ctx, int maxWidth) {
        if (!captionLinesDirty && captionLinesWidth == maxWidth) return;
        captionLinesDirty = false;
        captionLinesWidth = maxWidth;

        if (captionPartCount > 1 && ctx.textWidth(caption) > maxWidth) {
            int count = 0;
            String line = null;
            for (int i = captionPartCount - 1; i >= 0; i--) {
                String part = captionParts[i];
                if (line == null) {
                    line = part;
                } else {
                    String joined = part + DOT + line;
                    if (ctx.textWidth(joined) <= maxWidth) line = joined;
                    else {
                        captionLines[count++] = line;
                        line = part;
                    }
                }
            }
            captionLines[count++] = line;

            for (int i = 0, j = count - 1; i < j; i++, j--) {
                String swap = captionLines[i];
                captionLines[i] = captionLines[j];
                captionLines[j] = swap;
            }
            for (int i = 0; i < count; i++) {
                captionLines[i] = ctx.trim(captionLines[i], maxWidth);
            }
            captionLineCount = count;
        } else {
            // A single part, or a caption that fits, stays on one line, trimmed to the width.
            captionLines[0] = ctx.trim(caption, maxWidth);
            captionLineCount = 1;
        }
    }

    /**
     * Stacks the overlays downward from the viewport top: the preset ribbon (16px step), the demo
     * badge (13px), then page chips. The hint tooltip is placed below whatever was stacked. The
     * ribbon fades in or out linearly, instantly under reduced motion.
     */
    private void drawTopLayer(UiCanvas c, UiContext ctx, LanternConfig live, long now) {
        int top = vy + CHIP_INSET;
        chipHovered = false;

        float target = hoverPresetName != null ? 1f : 0f;
        ribbonAlpha.retarget(target, now, ctx.reducedMotion() ? 0f : Theme.Motion.RIBBON_FADE_MS, Easing.LINEAR);
        float ribbonA = ribbonAlpha.value(now);
        if (ribbonA > 0.01f && !ribbon.isEmpty()) {
            String shown = ctx.trim(ribbon, Math.max(0, vw - CHIP_INSET * 2 - 10));
            int tw = ctx.textWidth(shown);
            int rw = tw + 10;
            int rx = vx + (vw - rw) / 2;
            c.pushAlpha(ribbonA);
            Paint.roundPanel(c, rx, top, rw, 13, 2, Theme.RIBBON_BG, Theme.AMBER);
            c.text(shown, rx + CHIP_PAD_X + 1, top + 3, Theme.AMBER_HI, false);
            c.popAlpha();
            top += 16;
        }

        if (demo != null && scene.demoBody() != null) {
            int bw = Math.min(demoBadge.preferredWidth(ctx), Math.max(0, vw - CHIP_INSET * 2));
            demoBadge.setBounds(vx + (vw - bw) / 2, top, bw, 10);
            demoBadge.draw(c, ctx);
            top += 13;
        }

        boolean physicsOn = live.physicsEnabled;
        if (page == Page.PERFORMANCE) top = drawNoteChip(c, ctx, perfChip, perfNote, perfNoteShort, top);
        if (page == Page.PHYSICS && !physicsOn) top = drawChip(c, ctx, physicsOffChip, physicsOff, top);
        if (notVisibleHint) top = drawChip(c, ctx, notShownChip, notShown, top);
        if (page == Page.ADDONS && !typesHidden.isEmpty())
            top = drawChip(c, ctx, typesHiddenChip, typesHidden, top);

        // A hovered chip shows its own tooltip, so the hint tooltip is held back to avoid two at
        // once.
        if (hintTipText != null && !chipHovered) {
            int width = Math.max(1, vw - HINT_TIP_INSET * 2);
            ctx.requestTooltipBelow(hintTooltip, hintTipBody(ctx, hintTipText, width),
                    vx + HINT_TIP_INSET, width, top);
        }
    }

    /**
     * Cached by text, width and text epoch. Text wider than the room and containing separators is
     * split at each middle dot and regrouped greedily into newline-separated lines. Room is the
     * width capped at 200, minus padding; for example, a 300px viewport gives 200-8-2 = 190.
     */
    private String hintTipBody(UiContext ctx, String text, int width) {
        if (text.equals(hintTipFor) && width == hintTipWidth && hintTipEpoch == ctx.textEpoch()) {
            return hintTipBody;
        }
        hintTipFor = text;
        hintTipWidth = width;
        hintTipEpoch = ctx.textEpoch();

        int room = Math.max(1, Math.min(200, width) - CHIP_PAD_X * 2 - 2);
        if (ctx.textWidth(text) > room && text.contains(DOT)) {
            StringBuilder body = new StringBuilder();
            String line = null;
            for (String part : text.split(Pattern.quote(DOT))) {
                if (line == null) line = part;
                else if (ctx.textWidth(line + DOT + part) <= room) line = line + DOT + part;
                else {
                    body.append(line).append("\n");
                    line = part;
                }
            }
            hintTipBody = body.append(line == null ? "" : line).toString();
        } else {
            hintTipBody = text;
        }
        return hintTipBody;
    }

    private int drawChip(UiCanvas c, UiContext ctx, Chip chip, String text, int top) {
        if (text == null || text.isEmpty()) return top;
        chip.layOut(ctx, text, Math.max(0, vw - CHIP_INSET * 2 - CHIP_PAD_X * 2), CHIP_MAX_LINES);
        return drawLaidOutChip(c, ctx, chip, text, top, false);
    }

    /**
     * When the full note is too wide and a short form exists, the short form is shown on one line
     * with an info icon, and the full text goes into the chip's tooltip.
     */
    private int drawNoteChip(UiCanvas c, UiContext ctx, Chip chip, String full, String shortForm, int top) {
        if (full == null || full.isEmpty()) return top;
        int room = Math.max(0, vw - CHIP_INSET * 2 - CHIP_PAD_X * 2);
        if (ctx.textWidth(full) > room && shortForm != null && !shortForm.isEmpty()) {
            chip.layOut(ctx, shortForm, Math.max(0, room - Sprites.INFO.w() - CHIP_ICON_GAP), 1);
            return drawLaidOutChip(c, ctx, chip, full, top, true);
        }
        chip.layOut(ctx, full, room, 1);
        return drawLaidOutChip(c, ctx, chip, full, top, false);
    }

    /**
     * Height is 11px for one line plus 10 per extra line, so two lines give 21. The return value
     * is the next top: top + height + 3. A tooltip with the full text is offered only for the icon
     * form or when wrapping cut text off.
     */
    private int drawLaidOutChip(UiCanvas c, UiContext ctx, Chip chip, String full, int top, boolean icon) {
        int cx = vx + CHIP_INSET;
        int iconW = icon ? Sprites.INFO.w() + CHIP_ICON_GAP : 0;
        int cw = iconW + chip.width + CHIP_PAD_X * 2;
        int ch = CHIP_PAD_X + 7 + (chip.count - 1) * 10;
        Paint.roundRect(c, cx, top, cw, ch, 1, Theme.mulAlpha(Theme.SURFACE_2, 0.9f));
        if (icon) Sprites.draw(c, Sprites.INFO, cx + CHIP_PAD_X,
                top + (ch - Sprites.INFO.h()) / 2, Theme.AMBER_HI);
        for (int i = 0; i < chip.count; i++) {
            c.text(chip.lines[i], cx + CHIP_PAD_X + iconW, top + CHIP_PAD_X - 2 + i * 10,
                    Theme.TEXT_SECONDARY, false);
        }
        if (ctx.mouseOver(cx, top, cw, ch)) {
            chipHovered = true;
            if (icon || chip.cut) ctx.requestTooltip(chip, null, full, cx, top, cw, ch);
        }
        return top + ch + CHIP_GAP;
    }

    static final class Chip {
        final String[] lines = new String[CHIP_MAX_LINES];
        int count;
        int width;
        boolean cut;
        private String text;
        private int room = -1;
        private int maxLines = CHIP_MAX_LINES;
        private int epoch = Integer.MIN_VALUE;

        /**
         * Skips work when the same String object, room, line cap and text epoch were last used.
         * Text is compared by reference, not equals. Wrapped lines beyond the cap are joined into
         * the last kept line and trimmed to the room, and cut records that this happened.
         */
        void layOut(UiContext ctx, String text, int room, int maxLines) {
            int most = Math.max(1, Math.min(CHIP_MAX_LINES, maxLines));
            if (text == this.text && room == this.room && most == this.maxLines && epoch == ctx.textEpoch()) {
                return;
            }
            this.text = text;
            this.room = room;
            this.maxLines = most;
            epoch = ctx.textEpoch();

            List<String> wrapped = ctx.wrap(text, Math.max(1, room));
            // At least one line is kept, so an empty wrap still yields one empty line and a
            // positive chip height.
            count = Math.max(1, Math.min(most, wrapped.size()));
            for (int i = 0; i < count; i++) lines[i] = i < wrapped.size() ? wrapped.get(i) : "";
            cut = wrapped.size() > count;
            if (cut) lines[count - 1] = ctx.trim(
                    String.join(" ", wrapped.subList(count - 1, wrapped.size())), room);
            width = 0;
            for (int i = 0; i < count; i++) width = Math.max(width, ctx.textWidth(lines[i]));
        }
    }

    private interface Action {
        void run(UiContext ctx);
    }

    /**
     * While orbiting, the move cursor stays even outside the viewport, since the press is
     * captured. Otherwise the pointer cursor shows over the hook, or over a body when the scene
     * simulates.
     */
    private void viewportCursor(UiContext ctx, int ox, int oy) {
        if (pressing && orbiting) {
            ctx.requestCursor(UiCursor.MOVE);
            return;
        }
        if (!ctx.mouseOver(vx, vy, vw, vh)) return;
        if (hookHovered) {
            ctx.requestCursor(UiCursor.POINTER);
            return;
        }
        if (scene.simulates() && scene.bodyAt(ctx.mouseX() + ox, ctx.mouseY() + oy) != null) {
            ctx.requestCursor(UiCursor.POINTER);
        }
    }

    /**
     * Collapsed panels toggle on a left click and swallow every other button. When expanded,
     * visible tools get the press first. Anything else inside the panel is consumed, but only a
     * left press inside the viewport starts a captured press.
     */
    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!isVisible() || !contains(mx, my)) return false;

        if (collapsed) {
            if (button == 0) {
                ctx.playClick();
                toggleCollapsed(ctx);
            }
            return true;
        }

        if (!compact) {
            for (Widget tool : focusables) {
                if (!tool.isVisible()) continue;
                if (tool.mouseDown(mx, my, button, ctx)) return true;
            }
        }

        if (button != 0 || !insideViewport(mx, my)) return true;

        pressing = true;
        orbiting = false;
        pressOnHook = hookHovered;
        lastX = mx;
        lastY = my;
        ctx.capture(this, button, mx, my);
        return true;
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        if (!pressing) return false;
        // An orbit starts only once the pointer moves past the 3px click slop. The first orbit
        // step uses the offset from the press point, so the slop distance is not lost; later steps
        // use the change since the last event.
        if (!orbiting && ctx.pointer().movedBeyond(mx, my, CLICK_SLOP_PX)) {
            orbiting = true;
            noteInteraction(ctx);

            scene.camera().orbit(mx - ctx.pointer().pressX(),
                    my - ctx.pointer().pressY(), ctx.now());
        } else if (orbiting) {
            scene.camera().orbit(mx - lastX, my - lastY, ctx.now());
        }
        lastX = mx;
        lastY = my;
        return true;
    }

    /**
     * A press that orbited ends without a click. Otherwise the order is: double-click reset first,
     * then the hook, then pushing the body under the pointer.
     */
    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        if (!pressing) return false;
        pressing = false;
        if (orbiting) {
            orbiting = false;
            return true;
        }

        // Double-click uses the platform wall clock: a second click within 350ms and 4px resets
        // the view. Clearing the stored time means a third click starts a fresh pair. The first
        // click of the pair has already acted as a normal click.
        long wall = ctx.platform().millis();
        if (lastClickMs != Long.MIN_VALUE && wall - lastClickMs <= DOUBLE_CLICK_MS
                && Math.abs(mx - lastClickX) <= 4.0
                && Math.abs(my - lastClickY) <= 4.0) {
            lastClickMs = Long.MIN_VALUE;
            resetView(ctx);
            return true;
        }
        lastClickMs = wall;
        lastClickX = mx;
        lastClickY = my;

        // The hook opens add-ons only if the press started on it and it is still hovered at
        // release.
        if (pressOnHook && hookHovered) {
            ctx.playClick();
            if (onOpenAddons != null) onOpenAddons.run();
            return true;
        }

        scene.camera().noteInput(ctx.now());
        int ox = ctx.originX(), oy = ctx.originY();
        PreviewBody body = scene.bodyAt(mx + ox, my + oy);
        if (body == null) return true;

        // Body hit tests and pushes use screen coordinates, so the context origin is added. A push
        // the scene rejects starts the no-physics hint window instead of playing a sound.
        if (scene.push(body, mx + ox, my + oy, currentConfig())) {
            ctx.play(body.kind().pushSound(), jitter());
            noteInteraction(ctx);

            // Pushing the sign swaps its quote for one suited to a working physics scene.
            if (body.kind() == PreviewBody.Kind.SIGN) {
                signLine = PreviewSignQuotes.pick(signRandom, signLine, true);
                showSignLine(ctx);
            }
        } else {
            noPhysicsHintUntil = ctx.now() + NO_PHYSICS_HINT_MS;
        }
        return true;
    }

    @Override
    public boolean scroll(double mx, double my, double dx, double dy, UiContext ctx) {
        // Scrolling zooms only when the pointer is over the viewport of an expanded, visible
        // panel. Otherwise the event passes on.
        if (!isVisible() || collapsed || !insideViewport(mx, my)) return false;
        scene.camera().zoomBy(dy, ctx.now());
        noteInteraction(ctx);
        return true;
    }

    @Override
    public void pointerCancelled(UiContext ctx) {
        pressing = false;
        orbiting = false;
    }

    private void showSignLine(UiContext ctx) {
        scene.setSignText(signLine, ctx.textWidth(signLine));
    }

    private boolean insideViewport(double mx, double my) {
        return mx >= vx && my >= vy && mx < vx + vw && my < vy + vh;
    }

    /**
     * Any real interaction marks the hint dismissed in the store and fades it out. The fade is
     * instant under reduced motion and starts only once.
     */
    private void noteInteraction(UiContext ctx) {
        if (store != null && !store.previewHintDismissed()) store.setPreviewHintDismissed(true);
        if (hintAlpha.target() > 0f) {
            hintAlpha.retarget(0f, ctx.now(),
                    ctx.reducedMotion() ? 0f : HINT_FADE_MS, Easing.LINEAR);
        }
    }

    /**
     * Scales a value from [0,1) to a pitch offset in [-0.1, 0.1).
     */
    private float jitter() {
        return ((nextJitter() * 2f) - 1f) * 0.1f;
    }

    /**
     * Xorshift step with shifts 13, 17 and 5. The top 24 bits divided by 2^24 give a float in
     * [0,1). It has a separate seed from the flicker generator, so sounds and flicker do not
     * affect each other's sequence.
     */
    private float nextJitter() {
        int s = jitterSeed;
        s ^= s << 13;
        s ^= s >>> 17;
        s ^= s << 5;
        jitterSeed = s;
        return (s >>> 8) / (float) (1 << 24);
    }

    private float nextRandom() {
        int s = flickerSeed;
        s ^= s << 13;
        s ^= s >>> 17;
        s ^= s << 5;
        flickerSeed = s;
        return (s >>> 8) / (float) (1 << 24);
    }

    private void toggleNight(UiContext ctx) {
        setNight(!night);
        ctx.play(night ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
    }

    private void toggleRoof(UiContext ctx) {
        setRoof(!roof);
        ctx.play(roof ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
    }

    private void runAction(UiContext ctx) {
        if (actionIsBlast) {
            if (!blast(ctx)) ctx.play(UiSound.DISABLED);
        } else {
            ctx.playClick();
            gust();
        }
    }

    private void resetViewAction(UiContext ctx) {
        ctx.playClick();
        resetView(ctx);
    }

    /**
     * The icon is synced right away so the chevron and its tooltip flip in the same frame. The
     * callback lets the owner resize the panel.
     */
    private void toggleCollapsed(UiContext ctx) {
        setCollapsed(!collapsed);
        syncCollapseIcon(ctx);
        if (onCollapseToggle != null) onCollapseToggle.run();
    }

    private void syncCollapseIcon(UiContext ctx) {
        if (chevronShowsCollapsed != collapsed) {
            chevronShowsCollapsed = collapsed;
            collapseButton.setIcon(collapsed ? Sprites.CHEVRON_LEFT : Sprites.CHEVRON_DOWN,
                    KEY + (collapsed ? "show" : "hide"), ctx);
        }
    }

    @Override
    public String narration(UiContext ctx) {
        return title;
    }

    private final class ToolButton extends Widget {

        private Sprites.Sprite icon;
        private String tooltipKey;
        private final boolean toggle;
        private final Action action;
        boolean on;
        boolean showLabel;

        private float hover;

        private float press;
        private boolean held;

        ToolButton(Sprites.Sprite icon, String tooltipKey, boolean toggle, Action action) {
            this.icon = icon;
            this.tooltipKey = tooltipKey;
            this.toggle = toggle;
            this.action = action;
        }

        void setIcon(Sprites.Sprite icon, String tooltipKey, UiContext ctx) {
            this.icon = icon;
            this.tooltipKey = tooltipKey;
            translate(ctx);
        }

        void translate(UiContext ctx) {
            setTooltip(ctx.tr(tooltipKey), null);
        }

        /**
         * The collapse chevron draws as a bare icon with no panel behind it, tinted by hover.
         */
        private boolean bare() {
            return this == collapseButton;
        }

        /**
         * Hover eases toward 1 only when the button is hovered and enabled. After release, the
         * press depth decays linearly to 0 over the theme's press-return time.
         */
        @Override
        public void tick(float dtMs) {
            float target = isHovered() && isEnabled() ? 1f : 0f;
            if (hover != target) hover = Easing.approach(hover, target, dtMs, Theme.Motion.HOVER_TAU_MS);
            if (!held && press > 0f) press = Math.max(0f, press - dtMs / Theme.Motion.PRESS_RETURN_MS);
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
            boolean enabled = isEnabled();
            if (!enabled) c.pushAlpha(0.45f);

            // Any remaining press depth shifts the button down 1px. Keyboard activation sets press
            // too, so it gets the same visual feedback.
            int dy = press > 0f ? 1 : 0;
            if (bare()) {

                int tint = Theme.lerpArgb(Theme.TEXT_MUTED, Theme.TEXT_PRIMARY, hover);
                Sprites.draw(c, icon, x + (w - icon.w()) / 2, y + (h - icon.h()) / 2 + dy, tint);
            } else {
                int fill = Theme.lerpArgb(Theme.SURFACE_2, Theme.SURFACE_3, hover);
                if (press > 0f) fill = Theme.darken(fill, 0.1f * press);
                Paint.roundPanel(c, x, y + dy, w, h - dy, 2, fill, on ? Theme.AMBER : Theme.BORDER_SUBTLE);

                int tint = on ? Theme.AMBER_HI
                        : Theme.lerpArgb(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hover);
                // A labelled button puts its icon at the left edge and trims the gust or blast
                // label into the space left over. An unlabelled one centres the icon.
                int ix = showLabel ? x + 3 : x + (w - icon.w()) / 2;
                int iy = y + (h - icon.h()) / 2 + dy;
                Sprites.draw(c, icon, ix, iy, tint);
                if (showLabel) {
                    String label = actionIsBlast ? blastLabel : gustLabel;
                    String shown = ctx.trim(label, Math.max(0, w - icon.w() - 7));
                    c.text(shown, ix + icon.w() + 2, y + (h - 9) / 2 + 1 + dy, tint, false);
                }
            }

            if (!enabled) c.popAlpha();
            if (showsFocusRing(ctx)) Paint.focusRing(c, x, y, w, h, 2);
            if (isHovered()) {
                ctx.requestCursor(enabled ? UiCursor.POINTER : UiCursor.NOT_ALLOWED);
            }
        }

        @Override
        public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
            // A disabled button still consumes the left click, but only plays the disabled sound.
            // An enabled one captures the pointer and takes focus without showing a focus ring.
            if (button != 0 || !contains(mx, my)) return false;
            if (!isEnabled()) {
                ctx.play(UiSound.DISABLED);
                return true;
            }
            held = true;
            press = 1f;
            ctx.capture(this, button, mx, my);
            ctx.focus().focus(this, false);
            return true;
        }

        @Override
        public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
            return held;
        }

        @Override
        public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
            if (!held) return false;
            held = false;
            // The action runs only if the release is still inside the button and it is still
            // enabled, so dragging off cancels the click.
            if (contains(mx, my) && isEnabled()) action.run(ctx);
            return true;
        }

        @Override
        public boolean key(int key, int mods, UiContext ctx) {
            if (isFocused() && UiKeys.activate(key) && !UiKeys.ctrl(mods)) {
                if (!isEnabled()) {
                    ctx.play(UiSound.DISABLED);
                    return true;
                }
                press = 1f;
                action.run(ctx);
                return true;
            }
            return false;
        }

        @Override
        public void pointerCancelled(UiContext ctx) {
            held = false;
        }

        @Override
        public String narration(UiContext ctx) {
            String name = tooltipTitle();
            if (toggle && name != null) {
                return name + " \u00B7 " + ctx.tr(on ? "options.on" : "options.off");
            }
            return name;
        }
    }

    private final class SkyControl extends Widget {

        private static final float SLIDE_MS = 140f;

        private final Sprites.Sprite[] icons = {
                Sprites.SUN, Sprites.RAIN, Sprites.STORM, Sprites.SNOW};
        private final UiStateStore.Sky[] skies = UiStateStore.Sky.values();
        private final String[] names = new String[4];

        /**
         * Starts at -1 to mean "not yet placed". The first render snaps the highlight to the
         * selected sky; later changes slide over 140ms, or instantly under reduced motion.
         */
        private final Tween slide = new Tween(-1f);
        private int hoverSegment = -1;
        private int pressedSegment = -1;

        void translate(UiContext ctx) {
            for (int i = 0; i < 4; i++) names[i] = ctx.tr(skyKey(skies[i]));
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
            int selected = sky.ordinal();
            if (slide.target() != selected) {
                if (slide.target() < 0f) slide.snap(selected);
                else slide.retarget(selected, ctx.now(),
                        ctx.reducedMotion() ? 0f : SLIDE_MS, Easing.OUT_CUBIC);
            }

            // The control is split into four equal segments. The hover index is clamped to 0..3,
            // so rounding at the right edge never goes past the last segment.
            int segment = w / 4;
            hoverSegment = -1;
            if (isHovered()) {
                double local = ctx.mouseX() - x;
                hoverSegment = Math.max(0, Math.min(3, (int) (local / Math.max(1, segment))));
            }

            Paint.roundPanel(c, x, y, w, h, 2, Theme.SURFACE_3, Theme.BORDER_SUBTLE);

            if (hoverSegment >= 0 && hoverSegment != selected) {
                c.fill(x + 1 + hoverSegment * segment, y + 1,
                        x + (hoverSegment + 1) * segment - (hoverSegment == 3 ? 1 : 0),
                        y + h - 1, Theme.SURFACE_2);
            }
            // The amber highlight follows the animated slide position. It is one pixel narrower
            // when it reaches the right edge, so it stays inside the border.
            int hx = x + Math.round(slide.value(ctx.now()) * segment);
            Paint.roundRect(c, hx + 1, y + 1,
                    segment - 1 - (hx + segment >= x + w ? 1 : 0), h - 2, 1, Theme.AMBER);

            for (int i = 0; i < 4; i++) {
                Sprites.Sprite icon = icons[i];
                int tint = i == selected ? Theme.TEXT_ON_ACCENT
                        : i == hoverSegment ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
                Sprites.draw(c, icon, x + i * segment + (segment - icon.w()) / 2,
                        y + (h - icon.h()) / 2, tint);
            }

            if (showsFocusRing(ctx)) Paint.focusRing(c, x, y, w, h, 2);
            if (isHovered()) ctx.requestCursor(UiCursor.POINTER);
        }

        @Override
        protected void offerTooltip(UiContext ctx) {
            // With no segment hovered, as under keyboard focus, the tooltip falls back to the
            // selected sky.
            int index = hoverSegment >= 0 ? hoverSegment : sky.ordinal();
            int segment = w / 4;
            String name = names[index];
            if (name == null) return;
            ctx.requestTooltip(icons[index], name, null,
                    x + index * segment, y, segment, h, !isHovered());
        }

        @Override
        public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
            if (button != 0 || !contains(mx, my)) return false;
            // The segment is fixed at press time, and the release only confirms it if the pointer
            // is still inside the control.
            pressedSegment = Math.max(0, Math.min(3, (int) ((mx - x) / Math.max(1, w / 4))));
            ctx.capture(this, button, mx, my);
            ctx.focus().focus(this, false);
            return true;
        }

        @Override
        public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
            return pressedSegment >= 0;
        }

        @Override
        public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
            if (pressedSegment < 0) return false;
            int segment = pressedSegment;
            pressedSegment = -1;
            if (contains(mx, my)) select(segment, ctx);
            return true;
        }

        @Override
        public boolean key(int key, int mods, UiContext ctx) {
            if (!isFocused() || UiKeys.ctrl(mods)) return false;
            int current = sky.ordinal();
            // Arrow keys step through the skies; Home and End jump to the first and last.
            int next = switch (key) {
                case GLFW.GLFW_KEY_LEFT -> Math.max(0, current - 1);
                case GLFW.GLFW_KEY_RIGHT -> Math.min(3, current + 1);
                case GLFW.GLFW_KEY_HOME -> 0;
                case GLFW.GLFW_KEY_END -> 3;
                default -> -1;
            };
            if (next < 0) return false;
            select(next, ctx);
            return true;
        }

        /**
         * Choosing the current sky again only clicks. A new sky is stored and its name is
         * narrated.
         */
        private void select(int index, UiContext ctx) {
            if (skies[index] != sky) {
                setSky(skies[index]);
                ctx.narrate(names[index]);
            }
            ctx.playClick();
        }

        @Override
        public void pointerCancelled(UiContext ctx) {
            pressedSegment = -1;
        }

        @Override
        public String narration(UiContext ctx) {
            return names[sky.ordinal()];
        }
    }
}
