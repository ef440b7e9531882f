package dev.ixdevan.swinginglanterns.client.ui;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.ui.addons.AddonCatalog;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Embers;
import dev.ixdevan.swinginglanterns.client.ui.anim.Tween;
import dev.ixdevan.swinginglanterns.client.ui.core.Rect;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiInput;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.core.UiTexture;
import dev.ixdevan.swinginglanterns.client.ui.input.FocusChain;
import dev.ixdevan.swinginglanterns.client.ui.input.PointerCapture;
import dev.ixdevan.swinginglanterns.client.ui.layout.ScreenLayout;
import dev.ixdevan.swinginglanterns.client.ui.pages.AddonsPage;
import dev.ixdevan.swinginglanterns.client.ui.pages.OptionsPage;
import dev.ixdevan.swinginglanterns.client.ui.pages.Page;
import dev.ixdevan.swinginglanterns.client.ui.pages.QuickSetupPage;
import dev.ixdevan.swinginglanterns.client.ui.pages.SearchResultsPage;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewFrame;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewPanel;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewScene;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewWind;
import dev.ixdevan.swinginglanterns.client.ui.schema.AddonSchema;
import dev.ixdevan.swinginglanterns.client.ui.schema.ConfigBinding;
import dev.ixdevan.swinginglanterns.client.ui.schema.OptionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.schema.SettingsSchema;
import dev.ixdevan.swinginglanterns.client.ui.state.EditSession;
import dev.ixdevan.swinginglanterns.client.ui.state.UiStateStore;
import dev.ixdevan.swinginglanterns.client.ui.state.UndoStack;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import dev.ixdevan.swinginglanterns.client.ui.widget.HeaderLanterns;
import dev.ixdevan.swinginglanterns.client.ui.widget.ModalLayer;
import dev.ixdevan.swinginglanterns.client.ui.widget.NavBar;
import dev.ixdevan.swinginglanterns.client.ui.widget.OptionRow;
import dev.ixdevan.swinginglanterns.client.ui.widget.SearchField;
import dev.ixdevan.swinginglanterns.client.ui.widget.SliderControl;
import dev.ixdevan.swinginglanterns.client.ui.widget.Toasts;
import dev.ixdevan.swinginglanterns.client.ui.widget.TooltipLayer;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiButton;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiContext;
import dev.ixdevan.swinginglanterns.client.ui.widget.Widget;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.preset.Preset;
import dev.ixdevan.swinginglanterns.config.preset.PresetFamily;
import dev.ixdevan.swinginglanterns.config.preset.Presets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

/**
 * The settings screen's controller. A plain object over the abstract canvas and the platform:
 * it owns the {@link UiContext}, the persistence store and its {@link EditSession}, the pages,
 * the shared chrome and the overlay layers, and it places everything from {@link ScreenLayout}.
 */
public final class SettingsApp implements UiInput {

    // --- translation keys owned by the application shell -------------------------------------

    public static final String KEY_DONE                = "gui.swinginglanterns.done";
    public static final String KEY_CANCEL              = "gui.swinginglanterns.cancel";
    public static final String KEY_CANCEL_CONFIRM      = "gui.swinginglanterns.cancel.confirm";
    public static final String KEY_CANCEL_CONFIRM_ONE  = "gui.swinginglanterns.cancel.confirm.one";
    public static final String KEY_UNDO                = "gui.swinginglanterns.undo";
    public static final String KEY_UNDO_STEP           = "gui.swinginglanterns.undo.step";
    public static final String KEY_REDO                = "gui.swinginglanterns.redo";
    public static final String KEY_REDO_STEP           = "gui.swinginglanterns.redo.step";
    public static final String KEY_STATUS_CLEAN        = "gui.swinginglanterns.status.clean";
    public static final String KEY_STATUS_DIRTY        = "gui.swinginglanterns.status.dirty";
    public static final String KEY_STATUS_DIRTY_ONE    = "gui.swinginglanterns.status.dirty.one";
    public static final String KEY_RESET_PAGE_TITLE    = "gui.swinginglanterns.reset.page.title";
    public static final String KEY_RESET_PAGE_BODY     = "gui.swinginglanterns.reset.page.body";
    public static final String KEY_RESET_ALL_TITLE     = "gui.swinginglanterns.reset.all.title";
    public static final String KEY_RESET_ALL_BODY      = "gui.swinginglanterns.reset.all.body";
    public static final String KEY_TOAST_RESET         = "gui.swinginglanterns.toast.reset";
    public static final String KEY_TOAST_UNDO          = "gui.swinginglanterns.toast.undo";
    public static final String KEY_TOAST_PRESET        = "gui.swinginglanterns.toast.preset";
    public static final String KEY_TOAST_SAVED         = "gui.swinginglanterns.toast.saved";
    public static final String KEY_TOAST_SAVE_FAILED   = "gui.swinginglanterns.toast.save_failed";
    public static final String KEY_TOO_SMALL           = "gui.swinginglanterns.too_small";
    public static final String KEY_ERROR               = "gui.swinginglanterns.error";
    public static final String KEY_PREVIEW_SHOW        = "gui.swinginglanterns.preview.show";
    public static final String KEY_PREVIEW_HIDE        = "gui.swinginglanterns.preview.hide";

    /** How long the compact preview peeks after a change, in milliseconds. */
    public static final long PEEK_MS = 2000L;
    /** Slow-tick cadence for the pages, in game ticks. */
    public static final int BADGE_POLL_TICKS = 20;

    /** Width and inner padding of the error card. */
    private static final int ERROR_CARD_W = 220;
    private static final int CARD_PAD     = 8;
    /** The dirty status dot's size and the gap after it. */
    private static final int STATUS_DOT = 4;
    private static final int STATUS_DOT_GAP = 4;
    /** The logo glow's alpha range. */
    private static final float LOGO_GLOW_LO = 0.18F;
    private static final float LOGO_GLOW_HI = 0.32F;
    /** How far the logo drops in on the first frame. */
    private static final int LOGO_DROP_PX = 6;
    /** Below this width the footer buttons use the narrow padding. */
    private static final int NARROW_FOOTER_W = 480;
    private static final int NARROW_FOOTER_PAD_X = 4;

    // GLFW key codes and modifier bits the shell reacts to.
    private static final int GLFW_KEY_ESCAPE = 256;
    private static final int GLFW_KEY_TAB = 258;
    private static final int GLFW_KEY_DOWN = 264;
    private static final int GLFW_KEY_UP = 265;
    private static final int GLFW_KEY_PAGE_UP = 266;
    private static final int GLFW_KEY_PAGE_DOWN = 267;
    private static final int GLFW_KEY_F = 70;
    private static final int GLFW_KEY_G = 71;
    private static final int GLFW_KEY_P = 80;
    private static final int GLFW_KEY_S = 83;
    private static final int GLFW_KEY_Y = 89;
    private static final int GLFW_KEY_Z = 90;
    private static final int GLFW_MOD_CONTROL = 2;

    /**
     * Collaborators a caller can supply. Unset fields fall back to the live defaults:
     * {@link SettingsSchema#standard()}, {@link AddonSchema#forRegistered()}, the live
     * {@link AddonCatalog}, file-backed saving and a new {@link PreviewScene}.
     */
    public static final class Environment {

        /**
         * A null schema, addon schema, catalog supplier or scene means the live default is used.
         */
        private SettingsSchema schema;
        private AddonSchema addons;
        private Supplier<AddonCatalog> catalog;
        private EditSession.Saver saver = EditSession.Saver.FILES;
        private PreviewScene scene;
        /** Random source handed to the preview panel. */
        private IntUnaryOperator signRandom;
        /** The version badge's text; empty shows nothing. */
        private String versionText = "";

        public static Environment live() { return new Environment(); }

        public Environment schema(SettingsSchema schema) { this.schema = schema; return this; }
        public Environment addons(AddonSchema addons) { this.addons = addons; return this; }
        public Environment catalog(Supplier<AddonCatalog> catalog) { this.catalog = catalog; return this; }
        /**
         * The saver is never null; it defaults to file-backed saving.
         */
        public Environment saver(EditSession.Saver saver) { this.saver = Objects.requireNonNull(saver, "saver"); return this; }
        public Environment scene(PreviewScene scene) { this.scene = scene; return this; }
        public Environment signRandom(IntUnaryOperator signRandom) { this.signRandom = signRandom; return this; }

        /** Null renders the badge blank. */
        public Environment versionText(String versionText) { this.versionText = versionText == null ? "" : versionText; return this; }
    }

    // --- constructed once --------------------------------------------------------------------

    private final UiPlatform platform;
    private final UiContext ctx;
    private final UiStateStore store;
    private final SettingsSchema schema;
    private final AddonSchema addonSchema;
    private final AddonCatalog catalog;
    private final EditSession session;

    /** What the pages see of the application. */
    private final class Host implements Page.Host {

        @Override public UiContext ctx() { return ctx; }

        @Override public EditSession session() { return session; }

        @Override public SettingsSchema schema() { return schema; }

        @Override public AddonSchema addonSchema() { return addonSchema; }

        @Override public AddonCatalog catalog() { return catalog; }

        @Override public UiStateStore store() { return store; }

        @Override public PreviewPanel preview() { return preview; }

        @Override public EditSession.Via via() { return via; }

        @Override public boolean compact() { return layout != null && layout.compact(); }

        @Override public void showOption(String optionId) {
            OptionSpec spec = schema.option(optionId);
            // An option the standard schema lacks or hides is looked up among the addon options.
            if (spec == null || !schema.shows(spec)) spec = addonSchema.option(optionId);
            if (spec == null) return;
            // The page switches when the option is not on the current page, or when search results
            // are showing even if the row is found among them.
            if (current.rowFor(spec) == null || searching) switchTo(spec.page(), false);
            // A page switched to inside an event has not been laid out yet; build it now so the
            // reveal lands on real rows.
            if (current.needsLayout(layout) && layout != null && !layout.tooSmall()) {
                // A too-small or missing layout skips this, and reveal then runs on the unlaid
                // page.
                current.layout(ctx, layout);
            }
            current.reveal(spec, ctx);
        }

        @Override public void applyPreset(Preset preset) {
            preview.clearHoverPreview(ctx);
            // prepareRoll runs before the change so the page can animate values from their old
            // state.
            current.prepareRoll();
            boolean changed = session.applyPreset(preset);
            current.glowChanged(ctx);
            PresetFamily family = Presets.family(preset.familyId());
            String familyName = family != null ? ctx.tr(family.langKey()) : preset.familyId();
            // A preset that changed nothing gets no undo offer.
            String text = ctx.tr(KEY_TOAST_PRESET, familyName, ctx.tr(preset.langKey()));
            // The toast is built either way, but the undo offer appears only when the preset
            // changed a value.
            if (changed) toastWithUndo(text); else showToast(text);
            // Show the applied family in the preview: a gust for wind, a push for weight.
            if (family == Presets.WIND) {
                preview.gust();
            } else if (family == Presets.WEIGHT) {
                preview.testPush(ctx);
            }
        }

        @Override public void hoverPreset(Preset preset) {
            if (preset == null) {
                preview.clearHoverPreview(ctx);
                return;
            }
            // The preset is tried on a reused scratch copy, so hovering never touches the live
            // config.
            scratch.copyFrom(ConfigBinding.config());
            preset.applyTo(scratch);
            preview.setHoverPreview(scratch, ctx.tr(preset.langKey()), ctx);
        }

        @Override public void resetOption(OptionSpec option) {
            current.prepareRoll();
            session.resetOption(option);
        }

        @Override public void resetAddon(List<String> typeIds) {
            current.prepareRoll();
            if (session.resetAddonTypes(typeIds)) toastWithUndo(ctx.tr(KEY_TOAST_RESET));
        }

        @Override public void openAddonsPage(String modId) {
            switchTo(PageId.ADDONS, false);
            // The card is focused only when the switch actually reached the addons page.
            if (modId != null && current instanceof AddonsPage addons) {
                if (current.needsLayout(layout) && layout != null && !layout.tooSmall()) {
                    current.layout(ctx, layout);
                }
                addons.focusAddon(modId, ctx);
            }
        }

        @Override public void openLink(String httpsUrl) {
            if (httpsUrl == null || httpsUrl.isEmpty()) return;
            // Save before handing off, and flag the handoff so removal neither saves nor
            // releases the scene.
            saveBeforeChild();
            // The flag is set after the save, so the following removal skips both saving and the
            // scene release.
            openingChild = true;
            platform.openLink(httpsUrl);
        }

        @Override public void toggleDemo(OfficialAddon addon) {
            // A null addon, or the addon already in the demo, turns the demo off.
            if (addon == null || preview.demo() == addon) {
                preview.setDemo(null);
                return;
            }
            preview.setDemo(addon);
            // On a compact screen the demo needs the strip pinned open to be seen.
            if (layout != null && layout.compact() && !stripPinned) {
                // Pinning the strip takes effect at the next layout.
                stripPinned = true;
                layoutDirty = true;
            }
        }

        @Override public void pageChanged(Page page) {
            // Only a change on the page being shown marks the content for relayout.
            if (page == current) contentDirty = true;
        }
    }

    private final Host host = new Host();

    private final GuardedCanvas guard = new GuardedCanvas();

    // --- the page set and shared chrome -------------------------------------------------------

    private final EnumMap<PageId, Page> pages = new EnumMap<>(PageId.class);
    /** The ids this screen offers, in nav order: the schema's page list, minus the addons page
     *  when addon settings are not offered and no addon is installed. */
    private final List<PageId> pageOrder;
    private final SearchResultsPage searchPage;
    private Page current;
    /**
     * This is the chosen section's id. It stays unchanged while the search results are showing.
     */
    private PageId currentId;
    /**
     * While true, current is the search results page, not pages.get(currentId).
     */
    private boolean searching;

    private final NavBar nav;
    private final SearchField search = new SearchField();
    private final UiButton eye;
    private final HeaderLanterns lanterns;
    private final PreviewPanel preview;
    private final UiButton undo;
    private final UiButton redo;
    private final UiButton cancel;
    private final UiButton done;
    private final UiButton smallDone;
    private final UiButton errorDone;

    private final ModalLayer modal = new ModalLayer();
    private final Toasts toasts = new Toasts();
    private final TooltipLayer tooltip = new TooltipLayer();
    private final Embers embers = new Embers(99538857);

    // --- layout ------------------------------------------------------------------------------

    private int width = -1;
    /**
     * -1 never matches a real canvas, so the first frame always lays out.
     */
    private int height = -1;
    private int guiScale = -1;
    private boolean layoutDirty = true;

    /** The current page's content changed at the same screen size; it is laid out again at the
     *  end of the event or at the next frame. */
    private boolean contentDirty;

    /** The text epoch the layout was built against. */
    private int layoutEpoch = Integer.MIN_VALUE;

    private ScreenLayout layout;

    /** The preview's collapse state, fed into the layout flags. */
    private boolean collapsed;
    /** The compact preview strip pinned open by the eye button or P. */
    private boolean stripPinned;

    private final String versionText;
    /** An addon focus requested before a usable layout existed, applied after the next layout. */
    private String pendingFocusAddon;
    /** How the current event's edits arrived. */
    private EditSession.Via via = EditSession.Via.POINTER;
    /** The session has been saved or discarded for good. */
    private boolean finished;
    /** A child screen or link is opening: removal neither saves nor releases the scene. */
    private boolean openingChild;
    /** An error happened; the screen shows only the safe panel. */
    private boolean crashed;
    /**
     * This is the first failure only; later ones are neither stored nor logged.
     */
    private Throwable failure;
    private boolean introStarted;
    /** The compact preview's peek deadline; MIN_VALUE means none. */
    private long peekUntil = Long.MIN_VALUE;
    /**
     * This is the session revision the peek last reacted to.
     */
    private int seenRevision;
    private int ticks;
    /**
     * A reused config for preset hover previews, kept apart from the live config.
     */
    private final LanternConfig scratch = new LanternConfig();

    // --- interaction scalars -----------------------------------------------------------------

    /** The step a showing toast offers to undo — valid only while it is still the newest step. */
    private UndoStack.Entry toastStep;
    private boolean cancelArmed;
    /**
     * Measured in platform.millis(), not in the UI clock.
     */
    private long cancelArmedAt;
    /**
     * Runs 0 at rest to 1 when fully widened for the armed label.
     */
    private final Tween cancelWiden = new Tween(0.0f);
    /** The count the cancel label was built for; -1 forces a rebuild. */
    private int cancelLabelCount = -1;
    /** The epoch the cancel label was last set against. */
    private int cancelLabelEpoch = Integer.MIN_VALUE;

    /** Cancel's laid-out position and width; the armed label widens it leftward. */
    private int cancelBaseX;
    private int cancelBaseW;

    /** Cached resting width of Cancel, keyed to the text epoch and its padding. */
    private int cancelRestW;
    private int cancelRestPad = -1;
    private int cancelRestEpoch = Integer.MIN_VALUE;

    /** The epoch the footer labels were translated for; a change forces a re-resolve. */
    private int chromeEpoch = Integer.MIN_VALUE;

    /** The cached status text, keyed to the dirty count, the text form and the text epoch. */
    private String statusText = "";
    private int statusCount = -1;
    private int statusEpoch = Integer.MIN_VALUE;
    private boolean statusWords;

    /** The step labels the undo/redo tooltips were built for. */
    private UndoStack.Label undoTipFor;
    private UndoStack.Label redoTipFor;
    private int tipEpoch = Integer.MIN_VALUE;
    private boolean undoTipSet;
    private boolean redoTipSet;

    /** The wrapped lines of the too-small and error cards. */
    private List<String> smallLines = List.of();
    private List<String> errorLines = List.of();

    /** The pin state and epoch the eye's icon and tooltip were built for. */
    private int eyeTipPinned = -1;
    private int eyeTipEpoch = Integer.MIN_VALUE;

    /** The epoch the error card's lines were wrapped for. */
    private int errorEpoch = Integer.MIN_VALUE;
    /** The card width the error card's lines were wrapped for. */
    private int errorWrapW = -1;

    /** The logo's drop-in: 0→1 over 420 ms of the first frame, OUT_BACK; skipped under reduced motion. */
    private final Tween logoDrop = new Tween(1.0f);

    /** The page-switch slide: 0→1 over 160 ms, OUT_CUBIC, drawn as a clipped translate plus alpha. */
    private final Tween slide = new Tween(1.0f);
    /**
     * 1 slides in from the right, -1 from the left.
     */
    private int slideDirection = 1;

    /** Logo flicker: a brightness multiplier within ±4%, held for 90–200 ms before the next step. */
    private float logoFlicker = 1.0f;
    /**
     * The UI-clock time at which the next flicker value is drawn.
     */
    private long nextFlickerMs;
    private int flickerSeed = 795556893;

    public SettingsApp(UiPlatform platform, PageId initialPage, UiStateStore store) {
        this(platform, initialPage, store, Environment.live());
    }

    public SettingsApp(UiPlatform platform, PageId initialPage, UiStateStore store,
                       Environment environment) {
        this.platform = Objects.requireNonNull(platform, "platform");
        // A null environment behaves like Environment.live().
        Environment env = environment != null ? environment : Environment.live();
        this.ctx = new UiContext(platform);
        this.store = store != null ? store : UiStateStore.atDefaultPath();
        // The store is loaded before the preview panel receives it.
        this.store.load();
        this.schema = env.schema != null ? env.schema : SettingsSchema.standard();
        this.addonSchema = env.addons != null ? env.addons : AddonSchema.forRegistered();
        // The catalog supplier is read once, so the catalog is fixed for the screen's lifetime.
        this.catalog = (env.catalog != null ? env.catalog : (Supplier<AddonCatalog>) AddonCatalog::live).get();
        this.session = new EditSession(platform, schema, addonSchema, env.saver);
        this.versionText = env.versionText;
        // The baseline revision means the first frame does not start a peek for the opening state.
        this.seenRevision = session.revision();
        // The preview reads the live config.
        this.preview = new PreviewPanel(this.store, ConfigBinding::config,
                env.scene != null ? env.scene : new PreviewScene(), env.signRandom);
        this.preview.setOnCollapseToggle(() -> {
            collapsed = preview.collapsed();
            layoutDirty = true;
        });
        this.preview.setOnOpenAddons(() -> host.openAddonsPage(null));
        boolean offersAddons = schema.features().addonsUi();
        preview.setPromotion(offersAddons);
        // The addons page is left out when addon settings are not offered and nothing is installed.
        List<PageId> order = new ArrayList<>(schema.pages());
        // Removing ADDONS keeps the indexes of the nav items and pageOrder in step.
        if (!offersAddons && !catalog.anyInstalled()) order.remove(PageId.ADDONS);
        // pageOrder is immutable, so nav indexes stay valid for the screen's lifetime.
        this.pageOrder = List.copyOf(order);
        List<NavBar.Item> items = new ArrayList<>();
        for (PageId id : pageOrder) {
            Page p = id == PageId.QUICK ? new QuickSetupPage(host)
                    : id == PageId.ADDONS ? new AddonsPage(host) : new OptionsPage(host, id);
            p.setOnReset(this::askResetPage);
            pages.put(id, p);
            items.add(new NavBar.Item(id.id(), id.titleKey(), id.icon()));
        }
        this.searchPage = new SearchResultsPage(host);
        // The nav selected the item itself, so fromNav is true and the selection is not set twice.
        this.nav = new NavBar(items, (index, item) -> switchTo(pageOrder.get(index), true));
        nav.setReselectListener((index, item) -> {
            // Re-choosing the current section only matters mid-search, where it leaves the search.
            if (searching) {
                // Outside a search, clicking the already selected section does nothing and plays
                // no click.
                ctx.playClick();
                switchTo(pageOrder.get(index), true);
            }
        });
        nav.setStatus(new NavBar.Status() {
            @Override public boolean unsaved(int index) {
                PageId id = pageOrder.get(index);
                return session.dirtyCount(id) > 0;
            }

            @Override public boolean attention(int index) {
                if (pageOrder.get(index) != PageId.ADDONS || !offersAddons) return false;
                // An official addon is missing and the addons page has not been seen yet.
                return catalog.anyOfficialMissing() && !store.addonsSeen();
            }
        });
        nav.setResetAll(this::askResetAll);
        search.setListener(this::searchChanged);
        this.eye = UiButton.icon(Sprites.EYE, this::toggleStrip);
        this.lanterns = new HeaderLanterns(new HeaderWind());
        this.undo = UiButton.icon(Sprites.UNDO, this::undo);
        this.redo = UiButton.icon(Sprites.REDO, this::redo);
        this.cancel = UiButton.of(UiButton.Variant.SECONDARY, KEY_CANCEL, this::cancelClicked);
        this.done = UiButton.of(UiButton.Variant.PRIMARY, KEY_DONE, this::done);
        this.smallDone = UiButton.of(UiButton.Variant.PRIMARY, KEY_DONE, this::done);
        this.errorDone = UiButton.of(UiButton.Variant.PRIMARY, KEY_DONE, this::closeAfterError);
        ctx.focus().setListener(this::focusChanged);

        // An id that is unknown or was left out of pageOrder falls back to the first page.
        PageId start = initialPage != null && pages.containsKey(initialPage) ? initialPage : pageOrder.get(0);
        this.currentId = start;
        this.current = pages.get(start);
        nav.select(pageOrder.indexOf(start));
        preview.setPage(current.previewPage());
        // Opening straight on the addons page counts as having seen it.
        if (start == PageId.ADDONS) this.store.markAddonsSeen();
    }

    /** Opens on the page with the given id; an unknown id falls back to the first page. */
    public static SettingsApp forPage(UiPlatform platform, String pageId, UiStateStore store) {
        return new SettingsApp(platform, PageId.byId(pageId), store);
    }

    // --- lifecycle ----------------------------------------------------------------------------

    public void onInit() {
        // Coming back from a child or link re-enters through onInit, which clears the flag so a
        // later removal saves again.
        openingChild = false;
        layoutDirty = true;
    }

    public boolean isOpeningChild() { return openingChild; }

    public void markOpeningChild() { openingChild = true; }

    public boolean wantsTextInput() {
        if (crashed || finished) return false;
        Widget focused = ctx.focus().focused();
        return focused != null && focused.isVisible() && focused.wantsTextInput();
    }

    /**
     * The close request: save, then report whether the screen may go. A failed write keeps the
     * screen open with a toast.
     */
    public boolean onClose() {
        if (finished) return true;
        try {
            // A failed write returns false and keeps the screen open. finished stays false, so a
            // later close tries again.
            return saveAndFinish();
        } catch (RuntimeException | LinkageError failure) {
            // A throw while saving shows the safe panel and still lets the screen close.
            crash(failure);
            return true;
        }
    }

    /** Removal, using the stored child-opening flag. */
    public void onRemoved() {
        onRemoved(openingChild);
    }

    /**
     * Removal of the screen. Unless a child is opening, the session is saved (if it was not
     * finished already) and the preview scene is released.
     */
    public void onRemoved(boolean openingChild) {
        // Either the caller or an earlier openLink or markOpeningChild can mark a child opening.
        // Both keep the session and the scene alive.
        boolean child = openingChild || this.openingChild;
        // Only the first close of an unfinished session saves. A Done, Cancel or error close has
        // already set finished.
        if (!child && !finished) {
            try {
                finished = true; // a re-entrant close must not save twice
                session.finish();
                EditSession.SaveResult result = session.save();
                if (!result.ok()) {
                    // A failed write at removal is only logged, because the screen is already
                    // going.
                    SwingingLanterns.LOGGER.warn("Swinging Lanterns settings could not be saved when the screen closed");
                }
            } catch (RuntimeException | LinkageError failure) {
                SwingingLanterns.LOGGER.error("Swinging Lanterns settings could not be saved when the screen closed", failure);
            }
            // The UI state is saved even when the settings write failed or threw.
            store.save();
        }
        if (!child) {
            try {
                // The scene is released only when no child is opening, because a child screen
                // returns to this same scene.
                preview.scene().release();
            } catch (RuntimeException | LinkageError ignored) {
                // Releasing the scene must not break the close.
            }
        }
    }

    public boolean isFinished() { return finished; }

    public void resetToDefaults() {
        session.beginEvent();
        try {
            current.prepareRoll();
            session.resetEverything();
        } finally {
            session.endEvent();
        }
    }

    public void undoChanges() {
        session.beginEvent();
        try {
            current.prepareRoll();
            session.revertToOpened();
        } finally {
            session.endEvent();
        }
    }

    public void cyclePage() {
        cyclePage(1);
    }

    public boolean openPage(String pageId) {
        PageId id = PageId.byId(pageId);
        if (id != null && pages.containsKey(id)) {
            switchTo(id, false);
            return true;
        }
        return false;
    }

    /** Focuses an addon's card, now if the layout is usable, otherwise after the next layout. */
    public void focusAddon(String modId) {
        // A pending layout rebuild or a too-small layout defers the focus until doLayout applies
        // it.
        if (layout != null && !layoutDirty && !layout.tooSmall()) {
            pendingFocusAddon = null;
            host.openAddonsPage(modId);
            return;
        }
        pendingFocusAddon = modId;
        host.openAddonsPage(null);
    }

    // --- accessors ----------------------------------------------------------------------------

    public EditSession session() { return session; }

    public UiContext context() { return ctx; }

    public UiStateStore store() { return store; }

    public ScreenLayout screenLayout() { return layout; }

    public PageId currentPageId() { return currentId; }

    public Page currentPage() { return current; }

    public Page page(PageId id) { return pages.get(id); }

    public SearchResultsPage searchPage() { return searchPage; }

    public boolean searching() { return searching; }

    public NavBar nav() { return nav; }

    public SearchField searchField() { return search; }

    public UiButton eyeButton() { return eye; }

    public PreviewPanel preview() { return preview; }

    public ModalLayer modal() { return modal; }

    public Toasts toasts() { return toasts; }

    public UiButton undoButton() { return undo; }

    public UiButton redoButton() { return redo; }

    public UiButton cancelButton() { return cancel; }

    public UiButton doneButton() { return done; }

    public UiButton tooSmallDoneButton() { return smallDone; }

    public UiButton errorDoneButton() { return errorDone; }

    public HeaderLanterns headerLanterns() { return lanterns; }

    public boolean crashed() { return crashed; }

    public Throwable failure() { return failure; }

    public boolean cancelArmed() { return cancelArmed; }

    public boolean stripPinned() { return stripPinned; }

    /** True while the preview panel is on screen: always outside the peek mode, and while peeking in it. */
    public boolean previewShown() {
        if (layout != null && !layout.tooSmall()) {
            // Column, handle and strip modes always show the panel, while peek mode shows it only
            // while peeking.
            return layout.previewMode() != ScreenLayout.Preview.PEEK || peeking();
        }
        return false;
    }

    // --- input --------------------------------------------------------------------------------

    @Override
    public void layout(int screenWidth, int screenHeight) {
        // Deferred: the real layout runs at the head of the next frame.
        this.width = screenWidth;
        // Only the size is recorded here. renderFrame also relays out on its own when the canvas
        // size differs.
        this.height = screenHeight;
        this.layoutDirty = true;
    }

    @Override
    public void render(UiCanvas canvas, int mouseX, int mouseY) {
        // A failing frame switches to the safe panel; the guarded canvas pops whatever the
        // failing code left pushed.
        guard.begin(canvas);
        // threw tells the guard the frame already failed and was handled, so it is not counted as
        // unbalanced.
        boolean threw = false;
        try {
            renderFrame(guard, mouseX, mouseY);
        } catch (RuntimeException | LinkageError failure) {
            threw = true;
            crash(failure);
            // Everything the failing code left open is popped first, so the error panel draws from
            // a balanced canvas.
            guard.unwind();
            try {
                ctx.beginFrame(guard, mouseX, mouseY);
                renderError(guard);
                ctx.endFrame(guard);
            } catch (RuntimeException | LinkageError again) {
                guard.unwind();
            }
        } finally {
            guard.end(threw);
        }
    }

    /** Count of unbalanced frames the guarded canvas absorbed. */
    public int unbalancedFrames() { return guard.unbalancedFrames(); }

    @Override
    public void tick() {
        try {
            session.tick();
            // The session keeps ticking after a crash, while the preview and the pages stop.
            if (crashed) return;
            preview.gameTick();
            // Pages get a slow tick every 20 ticks, for example on ticks 20, 40 and 60.
            if (++ticks % BADGE_POLL_TICKS == 0) {
                for (Page page : pages.values()) page.slowTick(platform);
                // Search results are slow-ticked only while they are shown.
                if (searching) searchPage.slowTick(platform);
            }
        } catch (RuntimeException | LinkageError failure) {
            crash(failure);
        }
    }

    @Override
    public boolean mouseDown(double mx, double my, int button) {
        ctx.beginEvent(mx, my, true);
        // Each pointer event opens a session event, and endEvent closes it in the finally block
        // below.
        via = EditSession.Via.POINTER;
        session.beginEvent();
        try {
            return routeMouseDown(mx, my, button);
        } catch (RuntimeException | LinkageError failure) {
            crash(failure);
            return true;
        } finally {
            endEvent();
        }
    }

    @Override
    public boolean mouseUp(double mx, double my, int button) {
        ctx.beginEvent(mx, my, false);
        via = EditSession.Via.POINTER;
        session.beginEvent();
        try {
            PointerCapture p = ctx.pointer();
            // Without an active capture the release belongs to no widget and is not consumed.
            if (!p.active()) return false;
            Widget owner = p.owner();
            // The capture origin is the pointer minus its local position. For example mx 120 with
            // localX 20 gives origin 100, so the owner sees the same coordinates it got at press
            // time.
            int ox = (int) Math.round(mx - p.localX(mx));
            int oy = (int) Math.round(my - p.localY(my));
            // The owner handles the release with its own origin pushed, and that origin is popped
            // even if the owner throws.
            ctx.pushOrigin(ox, oy);
            boolean used;
            try {
                used = owner.mouseUp(p.localX(mx), p.localY(my), button, ctx);
            } finally {
                ctx.popOrigin();
            }
            // End the capture if the owner did not.
            if (p.owner() == owner) p.end();
            return used;
        } catch (RuntimeException | LinkageError failure) {
            crash(failure);
            return true;
        } finally {
            endEvent();
        }
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy) {
        ctx.beginEvent(mx, my, false);
        via = EditSession.Via.POINTER;
        session.beginEvent();
        try {
            PointerCapture p = ctx.pointer();
            if (!p.active()) return false;
            Widget owner = p.owner();
            ctx.pushOrigin((int) Math.round(mx - p.localX(mx)), (int) Math.round(my - p.localY(my)));
            // Drags go to the capturing widget until release, never to the widget under the pointer.
            try {
                // The drag is delivered relative to the capture origin, as in mouseUp.
                return owner.mouseDrag(p.localX(mx), p.localY(my), button, dx, dy, ctx);
            } finally {
                ctx.popOrigin();
            }
        } catch (RuntimeException | LinkageError failure) {
            crash(failure);
            return true;
        } finally {
            endEvent();
        }
    }

    @Override
    public boolean scroll(double mx, double my, double dx, double dy) {
        ctx.beginEvent(mx, my, false);
        try {
            // Scrolling is ignored on the safe panel, before any layout, and on the too-small
            // card.
            if (crashed || layout == null || layout.tooSmall()) return false;
            // An open modal takes the wheel exclusively.
            if (modal.isOpen()) return modal.scroll(mx, my, dx, dy, ctx);
            // The preview gets the wheel first when it is shown.
            if (previewShown() && preview.scroll(mx, my, dx, dy, ctx)) return true;
            return current.scroll(mx, my, dx, dy, ctx);
        } catch (RuntimeException | LinkageError failure) {
            crash(failure);
            return true;
        }
    }

    @Override
    public boolean key(int keyCode, int modifiers) {
        ctx.beginKeyEvent();
        via = EditSession.Via.KEYBOARD;
        session.beginEvent();
        try {
            return routeKey(keyCode, modifiers);
        } catch (RuntimeException | LinkageError failure) {
            crash(failure);
            return true;
        } finally {
            endEvent();
            // Every key event restores POINTER, so later pointer-driven edits are not tagged as
            // keyboard edits.
            via = EditSession.Via.POINTER;
        }
    }

    @Override
    public boolean charTyped(int codepoint) {
        ctx.beginKeyEvent();
        via = EditSession.Via.KEYBOARD;
        session.beginEvent();
        try {
            if (crashed || layout == null || layout.tooSmall()) return false;
            if (modal.isOpen()) return modal.charTyped(codepoint, ctx);
            Widget focused = ctx.focus().focused();
            if (focused != null && focused.isVisible() && focused.charTyped(codepoint, ctx)) return true;
            // Outside a text field the slash shortcut focuses the search.
            if (ctx.focus().textInputFocused() || !SearchField.isSlashShortcut(codepoint)) return false;
            focusSearch();
            return true;
        } catch (RuntimeException | LinkageError failure) {
            crash(failure);
            return true;
        } finally {
            endEvent();
            via = EditSession.Via.POINTER;
        }
    }

    /** The end of an input event: close the session's event, drop a stale toast step, and lay out
     *  changed content again. */
    private void endEvent() {
        try {
            // The session event closes before the toast check, so a step made in this event can
            // retire a stale toast.
            session.endEvent();
            dropStaleToastStep();
        } catch (RuntimeException | LinkageError failure) {
            crash(failure);
        }
        // The relayout is skipped when a full layout is already pending for the next frame.
        if (contentDirty && layout != null && !layoutDirty && !crashed) relayoutContent();
    }

    private boolean routeMouseDown(double mx, double my, int button) {
        // After a crash, only the error panel's Done takes presses.
        if (crashed) return errorDone.mouseDown(mx, my, button, ctx);
        if (layout == null) return false;
        // The too-small screen only offers its Done.
        if (layout.tooSmall()) return smallDone.mouseDown(mx, my, button, ctx);
        // An open modal takes every press, so nothing behind it reacts.
        if (modal.isOpen()) return modal.mouseDown(mx, my, button, ctx);
        // Text focus is taken away before any widget sees the press, so a press elsewhere ends
        // typing.
        blurTextInputOnMiss(mx, my);
        if (toasts.mouseDown(mx, my, button, ctx)) return true;
        if (search.mouseDown(mx, my, button, ctx)) return true;
        if (eye.isVisible() && eye.mouseDown(mx, my, button, ctx)) return true;
        // Only the primary button over the logo starts a gust.
        if (button == 0 && layout.logo().contains(mx, my)) {
            // Clicking the logo blows a gust through the preview.
            preview.gust();
            ctx.play(UiSound.LOGO);
            return true;
        }
        if (lanterns.isVisible() && lanterns.mouseDown(mx, my, button, ctx)) return true;
        if (nav.mouseDown(mx, my, button, ctx)) return true;
        if (previewShown() && preview.mouseDown(mx, my, button, ctx)) return true;
        if (current.mouseDown(mx, my, button, ctx)) return true;
        // The footer is tried after the page, so a page widget over the footer area wins.
        if (undo.mouseDown(mx, my, button, ctx) || redo.mouseDown(mx, my, button, ctx)) return true;
        // Cancel is only visible while the session is dirty.
        if (cancel.isVisible() && cancel.mouseDown(mx, my, button, ctx)) return true;
        return done.mouseDown(mx, my, button, ctx);
    }

    /** A press outside the page's list and outside a focused search field takes text focus away. */
    private void blurTextInputOnMiss(double mx, double my) {
        Widget focused = ctx.focus().focused();
        if (focused == null || !focused.wantsTextInput()) return;
        // Presses inside the page's list keep text focus, so editing a row's value survives clicks
        // within the list.
        boolean inList = current.scrollView().contains(mx, my);
        boolean onSearch = focused == search && search.contains(mx, my);
        if (!inList && !onSearch) ctx.focus().blur();
    }

    private boolean routeKey(int keyCode, int mods) {
        if (crashed) {
            // The safe panel only accepts the ways out.
            if (keyCode == GLFW_KEY_ESCAPE || UiKeys.activate(keyCode)) closeAfterError();
            return true;
        }
        if (layout != null && layout.tooSmall()) {
            if (keyCode == GLFW_KEY_ESCAPE || UiKeys.enter(keyCode)) done();
            return true;
        }
        if (modal.isOpen()) return modal.key(keyCode, mods, ctx);
        if (keyCode == GLFW_KEY_ESCAPE) {
            escape();
            return true;
        }

        FocusChain focus = ctx.focus();
        Widget focused = focus.focused();
        // Down from the search box while searching moves focus to the first result.
        if (focused == search && searching && keyCode == GLFW_KEY_DOWN) {
            // With no results the key is still consumed and focus stays in the search.
            Widget first = current.firstListStop();
            if (first != null) focus.focus(first, true);
            return true;
        }
        // The focused widget gets the key first, then the focus chain, for example for Tab.
        if (focused != null && focused.isVisible() && focused.key(keyCode, mods, ctx)) return true;
        if (focus.handleKey(keyCode, mods)) return true;

        boolean ctrl = UiKeys.ctrl(mods);
        if (ctrl) {
            // Ctrl+Shift+Z redoes and Ctrl+Z undoes.
            if (keyCode == GLFW_KEY_Z) { if (UiKeys.shift(mods)) redo(); else undo(); return true; }
            if (keyCode == GLFW_KEY_Y) { redo(); return true; }
            // Save now and stay open.
            if (keyCode == GLFW_KEY_S) {
                saveNow();
                return true;
            }
            // Ctrl+Tab cycles pages, with shift backwards.
            if (keyCode == GLFW_KEY_TAB) {
                cyclePage(UiKeys.shift(mods) ? -1 : 1);
                return true;
            }
            if (SearchField.isFocusShortcut(keyCode, mods)) {
                focusSearch();
                return true;
            }
            // An unhandled Ctrl combination is not passed on to the bare-key shortcuts below.
            return false;
        }

        // Page Up/Down scroll the page.
        boolean paging = keyCode == GLFW_KEY_PAGE_UP || keyCode == GLFW_KEY_PAGE_DOWN;
        if (paging) {
            // Paging goes to the scroll view whatever has focus.
            return current.scrollView().key(keyCode, mods, ctx);
        }
        // Up/Down move focus between the list's stops while focus is in the list.
        boolean arrows = (keyCode == GLFW_KEY_UP || keyCode == GLFW_KEY_DOWN) && focused != null
                && current.ownsListWidget(focused);
        if (arrows) {
            Widget next = current.adjacentListStop(focused, keyCode == GLFW_KEY_UP ? -1 : 1);
            if (next != null) focus.focus(next, true);
            // The arrow is consumed even at the list's ends, so it does not fall through to other
            // handlers.
            return true;
        }

        // Bare-key accelerators, ignored with Alt or while typing: G gusts, P toggles the preview.
        if (!UiKeys.alt(mods) && !focus.textInputFocused()) {
            // Alt combinations and typing in a text field leave G and P to others.
            if (keyCode == GLFW_KEY_G) {
                preview.gust();
                return true;
            }
            if (keyCode == GLFW_KEY_P) {
                // On a compact layout, P pins the strip like the eye button. Otherwise it
                // collapses or expands the side preview.
                if (layout != null && layout.compact()) {
                    toggleStrip();
                } else {
                    preview.setCollapsed(!preview.collapsed());
                    collapsed = preview.collapsed();
                    layoutDirty = true;
                }
                return true;
            }
        }
        return false;
    }

    /** Escape backs out of the innermost open thing: a row or slider edit, a slider drag, the
     *  search, the pinned strip; otherwise it acts as Done. */
    private void escape() {
        Widget focused = ctx.focus().focused();
        // Each case consumes Escape and stops, so one press backs out of only one thing.
        if (focused instanceof OptionRow row && row.isEditing()) {
            row.key(GLFW_KEY_ESCAPE, 0, ctx);
            return;
        }
        if (focused instanceof SliderControl slider && slider.isEditing()) {
            slider.key(GLFW_KEY_ESCAPE, 0, ctx);
            return;
        }
        PointerCapture pointer = ctx.pointer();
        // Only a slider's drag is cancelled here. Other captures fall through to the later cases.
        if (pointer.active() && pointer.owner() instanceof SliderControl) {
            pointer.cancel(ctx);
            return;
        }
        if (search.escape(ctx)) return;
        if (stripPinned && layout != null && layout.compact()) {
            stripPinned = false;
            layoutDirty = true;
            return;
        }
        // With nothing to back out of, Escape saves and closes like Done.
        done();
    }

    /** Done: save, then close on success. A failed write keeps the screen open with a toast. */
    private void done() {
        // A session already saved or discarded closes nothing further.
        if (finished) return;
        if (saveAndFinish()) platform.close();
    }

    /** Finishes the session and saves it and the UI state; {@code false} when the settings could
     *  not be written. */
    private boolean saveAndFinish() {
        // Finish comes before save, and finished is set only after a good write, so a failed Done
        // can be retried.
        session.finish();
        EditSession.SaveResult result = session.save();
        store.save();
        if (!result.ok()) {
            showToast(ctx.tr(KEY_TOAST_SAVE_FAILED));
            return false;
        }
        finished = true;
        return true;
    }

    private void saveNow() {
        // Saving in place neither finishes the session nor closes the screen.
        EditSession.SaveResult result = session.save();
        store.save();
        showToast(ctx.tr(result.ok() ? KEY_TOAST_SAVED : KEY_TOAST_SAVE_FAILED));
    }

    /** Saves before a child screen or link opens; only a failure is reported. */
    private void saveBeforeChild() {
        EditSession.SaveResult result = session.save();
        store.save();
        // A successful save before a child says nothing, so the handoff isn't masked by a toast.
        if (!result.ok()) showToast(ctx.tr(KEY_TOAST_SAVE_FAILED));
    }

    private void cancelClicked() {
        // A clean session has nothing to cancel.
        if (!session.isDirty()) return;
        long now = platform.millis();
        // The window is measured on platform.millis(). Armed at 10000, a click at 13000 discards,
        // while one at 13001 finds Cancel already disarmed and arms it again.
        if (cancelArmed && now - cancelArmedAt <= (long) Theme.Motion.CANCEL_REVERT_MS) {
            // A second click within 3 s discards the changes and closes without saving them.
            finished = true;
            // finished is set just before this, so the later onRemoved neither finishes nor saves
            // the discarded session.
            session.discard();
            store.save();
            platform.close();
            return;
        }
        cancelArmed = true;
        cancelArmedAt = now;
        // -1 never equals a real count, so the next footer pass rebuilds the label in its armed
        // form.
        cancelLabelCount = -1;
        // Widening takes 120 ms, or snaps at once under reduced motion.
        cancelWiden.retarget(1.0f, ctx.now(), ctx.reducedMotion() ? 0.0f : Theme.Motion.CANCEL_WIDEN_MS,
                Easing.OUT_CUBIC);
    }

    private void disarmCancel() {
        if (!cancelArmed) return;
        cancelArmed = false;
        cancelLabelCount = -1;
        cancelWiden.retarget(0.0f, ctx.now(), ctx.reducedMotion() ? 0.0f : Theme.Motion.CANCEL_WIDEN_MS,
                Easing.OUT_CUBIC);
    }

    private void undo() {
        // prepareRoll runs only when a step exists, so a no-op undo leaves the page untouched.
        if (!session.canUndo()) return;
        current.prepareRoll();
        session.undo();
    }

    private void redo() {
        if (!session.canRedo()) return;
        current.prepareRoll();
        session.redo();
    }

    private void askResetPage() {
        // The search page and the quick page have no id and cannot be reset.
        if (current.id() == null) return; // only option pages can be reset
        PageId id = current.id();
        // Drop any preset hover preview before the modal opens.
        host.hoverPreset(null);
        // The confirmation runs later, so it uses the page id captured here.
        modal.open(ctx, ctx.tr(KEY_RESET_PAGE_TITLE, ctx.tr(id.titleKey())), ctx.tr(KEY_RESET_PAGE_BODY), () -> {
            current.prepareRoll();
            if (session.resetPage(id)) {
                current.glowChanged(ctx);
                toastWithUndo(ctx.tr(KEY_TOAST_RESET));
            }
            // A reset that changed nothing shows no toast.
        });
    }

    private void askResetAll() {
        host.hoverPreset(null);
        modal.open(ctx, ctx.tr(KEY_RESET_ALL_TITLE), ctx.tr(KEY_RESET_ALL_BODY), () -> {
            current.prepareRoll();
            if (session.resetEverything()) {
                current.glowChanged(ctx);
                toastWithUndo(ctx.tr(KEY_TOAST_RESET));
            }
        });
    }

    /** Shows a toast whose Undo action undoes the step it confirms, as long as that step is still
     *  the newest one. */
    private void toastWithUndo(String message) {
        // The step is read after the change it confirms, so latestStep is that change's own entry.
        toastStep = session.latestStep();
        toasts.show(message, ctx.tr(KEY_TOAST_UNDO), this::undoToastStep);
    }

    private void showToast(String message) {
        // A plain toast clears any pending undo step, so a later check cannot dismiss it.
        toastStep = null;
        toasts.show(message);
    }

    /** The toast's Undo action: undoes the confirmed step when it is still the newest one. */
    private void undoToastStep() {
        UndoStack.Entry step = toastStep;
        // The step is cleared before undoing, so the toast's action acts at most once.
        toastStep = null;
        // The toast undoes only while its step is still the newest one, so it never undoes a later
        // change.
        if (session.isLatestStep(step)) undo();
    }

    /** Once another step became newest, the toast's Undo no longer applies and the toast goes. */
    private void dropStaleToastStep() {
        // The toast is dismissed once any other step has become the newest one.
        if (toastStep == null || session.isLatestStep(toastStep)) return;
        toastStep = null;
        // Only an actionable toast is dismissed, so a plain message that replaced it stays up.
        if (toasts.actionLabel() != null) toasts.dismiss();
    }

    /** Eye toggle: pins or unpins the compact preview strip. */
    private void toggleStrip() {
        stripPinned = !stripPinned;
        layoutDirty = true;
        ctx.playClick();
    }

    private void focusSearch() {
        ctx.focus().focus(search, true);
        // Ctrl+F is replayed to the field, so it reacts as to its own focus shortcut.
        search.key(GLFW_KEY_F, GLFW_MOD_CONTROL, ctx);
    }

    /** Moves through the pages by {@code step}, wrapping at the ends. */
    private void cyclePage(int step) {
        // currentId always names a page in pageOrder, never the search results, so indexOf finds
        // it even mid-search.
        int index = pageOrder.indexOf(currentId);
        int size = pageOrder.size();
        // floorMod wraps both ways. With four pages, index 0 and step -1 give 3, and index 3 and
        // step +1 give 0.
        int next = Math.floorMod(index + step, size);
        switchTo(pageOrder.get(next), false);
    }

    private void switchTo(PageId id, boolean fromNav) {
        Page next = pages.get(id);
        if (next == null) return;
        // While searching, choosing the current page is allowed: it leaves the search and shows
        // that page again.
        if (searching) {
            // Choosing a page while searching leaves the search.
            searching = false;
            search.setText("", false, ctx);
        } else if (next == current) {
            return;
        }
        // Moving to a page at or after the current one in nav order slides forward. Re-choosing
        // the current page while searching also counts as forward.
        int direction = pageOrder.indexOf(id) >= pageOrder.indexOf(currentId) ? 1 : -1;
        // The old page is hidden and any preset hover preview is cleared before the swap, so
        // neither carries over to the new page.
        current.onHide(ctx);
        preview.clearHoverPreview(ctx);
        currentId = id;
        current = next;
        // A switch from the nav has already been selected by the nav itself.
        if (!fromNav) nav.select(pageOrder.indexOf(id));
        // A page that has not been laid out for this layout yet gets laid out now.
        if (layout != null && !layout.tooSmall() && next.needsLayout(layout)) next.layout(ctx, layout);
        // Layout runs before onShow, so the page is shown with real rows. After a too-small layout
        // it is shown unlaid until the next full layout.
        next.onShow(ctx);
        preview.setPage(next.previewPage());
        if (id == PageId.ADDONS) store.markAddonsSeen();
        startSlide(direction);
        rebuildFocus();
    }

    private void startSlide(int direction) {
        slideDirection = direction;
        // Reduced motion skips the 160 ms slide and draws the page in place.
        if (ctx.reducedMotion()) slide.snap(1.0f);
        else slide.start(0.0f, 1.0f, ctx.now(), Theme.Motion.PAGE_SLIDE_MS, Easing.OUT_CUBIC);
    }

    /** A non-empty query shows the search results page; an empty one returns to the current page. */
    private void searchChanged(String query) {
        // A whitespace-only query counts as empty and leaves the search.
        boolean empty = query == null || query.trim().isEmpty();
        if (empty) {
            if (searching) {
                searching = false;
                searchPage.onHide(ctx);
                // The page is restored from currentId, which never changes while searching.
                current = pages.get(currentId);
                if (layout != null && !layout.tooSmall() && current.needsLayout(layout)) {
                    current.layout(ctx, layout);
                }
                current.onShow(ctx);
                preview.setPage(current.previewPage());
                rebuildFocus();
            }
            return;
        }
        searchPage.setQuery(query, ctx);
        if (!searching) {
            current.onHide(ctx);
            preview.clearHoverPreview(ctx);
            searching = true;
            current = searchPage;
            searchPage.onShow(ctx);
            preview.setPage(PreviewPanel.Page.OTHER);
        }
        // The results are rebuilt from the top on every query change.
        if (layout != null && !layout.tooSmall()) {
            // Each query change starts the results at the top before they are laid out again.
            searchPage.scrollView().scrollTo(0.0f, false);
            searchPage.layout(ctx, layout);
        }
        rebuildFocus();
    }

    /** The error panel's Done: save what can be saved, then close. */
    private void closeAfterError() {
        // finished is set before saving, so a later removal does not try again.
        if (!finished) {
            finished = true;
            try {
                session.finish();
                session.save();
            } catch (RuntimeException | LinkageError failure) {
                SwingingLanterns.LOGGER.error("Swinging Lanterns settings could not be saved after the screen's error",
                        failure);
            }
            store.save();
        }
        platform.close();
    }

    /** Switches to the safe panel after an error. */
    private void crash(Throwable failure) {
        // Only the first failure is kept and logged, while every failure redoes the cleanup below.
        if (!crashed) {
            crashed = true;
            this.failure = failure;
            // Only the first failure is logged.
            SwingingLanterns.LOGGER.error("The Swinging Lanterns settings screen hit an error; showing the safe panel", failure);
        }
        // Leave only the error panel's Done reachable.
        try {
            modal.close();
            ctx.pointer().end();
            FocusChain focus = ctx.focus();
            // Focus is released and cleared before errorDone is added, so no earlier widget keeps
            // keyboard focus.
            focus.release();
            focus.clear();
            focus.add(errorDone);
            focus.validate();
        } catch (RuntimeException | LinkageError ignored) {
            // The safe panel must survive its own cleanup failing.
        }
    }

    // --- the head of every frame --------------------------------------------------------------

    /** Computes the layout from the canvas size, gui scale and the preview flags, and places every
     *  widget from it. */
    private void doLayout(UiCanvas canvas) {
        width = canvas.width();
        height = canvas.height();
        guiScale = canvas.guiScale();
        // Flag bits: 1 for physics, 2 for a collapsed preview, 4 for a pinned strip.
        int flags = (schema.features().physics() ? ScreenLayout.PHYSICS_BUILD : 0)
                | (collapsed ? ScreenLayout.PREVIEW_COLLAPSED : 0) | (stripPinned ? ScreenLayout.STRIP_PINNED : 0);
        // An empty version text reserves no width.
        int versionW = versionText.isEmpty() ? 0 : ctx.textWidth(versionText);
        layout = ScreenLayout.compute(width, height, guiScale, 1, flags, pageOrder.size(), versionW);
        // A full layout covers any pending content relayout as well.
        layoutDirty = false;
        contentDirty = false;
        // The layout records its text epoch, so a language or font change forces a full layout.
        layoutEpoch = ctx.textEpoch();
        embers.setArea(width, height);
        modal.setBounds(0, 0, width, height);

        if (layout.tooSmall()) {
            // The too-small card has no modal, so any open one is closed.
            modal.close();
            smallDone.setBounds(layout.tooSmallDone());
            // The wrap width is kept at least 1 for a zero-width text rect.
            smallLines = ctx.wrap(ctx.tr(KEY_TOO_SMALL), Math.max(1, layout.tooSmallText().w()));
            rebuildFocus();
            return;
        }

        search.setCompact(layout.searchMode() == ScreenLayout.Search.ICON);
        placeSearch();
        Rect eyeRect = layout.eye();
        // An empty rect hides the eye button. Focus and clicks check visibility too.
        eye.setVisible(!eyeRect.isEmpty());
        eye.setBounds(eyeRect);
        // The header lanterns are hidden when the layout gives them no room.
        Rect band = layout.headerLanterns();
        // The lanterns are at most 96 wide and 34 tall. Their y is min(0, header height - 34): a
        // 28 px header puts them at y -6, so their bottom meets the header's bottom.
        lanterns.setVisible(layout.headerLanternCount() > 0);
        // At most 96x34, at the band's left edge.
        lanterns.setBounds(band.x(), Math.min(0, layout.headerHeight() - HeaderLanterns.HEIGHT),
                Math.min(HeaderLanterns.WIDTH, band.w()), HeaderLanterns.HEIGHT);

        nav.setRail(layout.navMode() == ScreenLayout.Nav.RAIL);
        nav.setBounds(layout.nav());
        // -1 means no pointer height yet, so a peek is placed at the viewport's bottom.
        placePreview(-1.0);
        undo.setBounds(layout.undo());
        redo.setBounds(layout.redo());
        // Narrow screens use tighter footer button padding.
        int footerPad = width < NARROW_FOOTER_W ? NARROW_FOOTER_PAD_X : 8;
        // Screens under 480 wide use 4 px footer padding, others 8.
        cancel.padX(footerPad);
        done.padX(footerPad);
        done.setBounds(layout.done());
        Rect cancelRect = layout.cancel();
        cancelBaseX = cancelRect.x();
        cancelBaseW = cancelRect.w();
        cancel.setBounds(cancelRect);
        // A new base width means the cancel label must be fitted again.
        cancelLabelCount = -1; // re-fit the label against the new base width
        toasts.setBounds(layout.content());

        current.layout(ctx, layout);
        rebuildFocus();
        // An addon focus requested before the layout existed is applied now.
        if (pendingFocusAddon != null) {
            // The pending id is cleared first, so a failure while focusing does not retry it on
            // every layout.
            String modId = pendingFocusAddon;
            pendingFocusAddon = null;
            // The focus is dropped if the user has meanwhile left the addons page or started
            // searching.
            if (currentId == PageId.ADDONS && !searching) host.openAddonsPage(modId);
        }
    }

    /** Lays out only the current page again, at the same screen size. */
    private void relayoutContent() {
        // Only the current page is laid out again; the chrome keeps its places.
        contentDirty = false;
        current.layout(ctx, layout);
        rebuildFocus();
    }

    /** Places the search field: the expanded rect while the icon-mode search is expanded, the
     *  normal rect otherwise. A no-op when nothing moved. */
    private void placeSearch() {
        Rect r = layout.searchMode() == ScreenLayout.Search.ICON && search.isExpanded()
                ? layout.searchExpanded() : layout.search();
        // Bounds are set only on a real change, because this also runs on every frame.
        if (search.x() != r.x() || search.y() != r.y()
                || search.width() != r.w() || search.height() != r.h()) {
            search.setBounds(r);
        }
    }

    /** Places the preview panel for the current mode; the peek follows the pointer's height. A
     *  no-op when nothing moved. */
    private void placePreview(double mouseY) {
        Rect r;
        switch (layout.previewMode()) {
            case COLUMN -> {
                preview.setCompact(false);
                preview.setCollapsed(false);
                r = layout.previewColumn();
            }
            case HANDLE -> {
                preview.setCompact(false);
                preview.setCollapsed(true);
                r = layout.previewHandle();
            }
            case STRIP -> {
                preview.setCompact(true);
                preview.setCollapsed(false);
                r = layout.strip();
            }
            default -> {
                // Without a pointer height the peek sits at the viewport's bottom.
                preview.setCompact(true);
                preview.setCollapsed(false);
                // A negative height means the pointer position is unknown.
                r = layout.peekFor(mouseY < 0.0 ? layout.scrollViewport().bottom() : mouseY);
            }
        }
        if (preview.x() != r.x() || preview.y() != r.y()
                || preview.width() != r.w() || preview.height() != r.h()) {
            preview.setBounds(r);
        }
    }

    /** True during a gesture and until the peek deadline after a change. */
    private boolean peeking() {
        // MIN_VALUE means no peek deadline has been set since the screen opened.
        return session.gestureActive() || (peekUntil != Long.MIN_VALUE && ctx.now() < peekUntil);
    }

    /** Rebuilds the keyboard focus order, unless focus is trapped. */
    private void rebuildFocus() {
        FocusChain focus = ctx.focus();
        // A trapped chain, such as an open modal, keeps its order until the trap ends.
        if (focus.isTrapped()) return;
        focus.clear();
        if (crashed) {
            focus.add(errorDone);
        } else if (layout == null) {
            // Before the first layout the chain stays empty.
            return;
        } else if (layout.tooSmall()) {
            focus.add(smallDone);
        } else {
            focus.add(search);
            if (eye.isVisible()) focus.add(eye);
            focus.add(nav);
            focus.add(nav.resetAllButton());
            current.addFocusTargets(focus);
            // The preview's controls, when the full preview is shown.
            if (previewShown() && !preview.compact()) {
                // A compact strip's controls are left out of the focus order.
                List<Widget> tools = preview.focusables();
                for (int i = 0; i < tools.size(); i++) focus.add(tools.get(i));
            }
            // Footer last.
            focus.add(undo);
            focus.add(redo);
            focus.add(cancel);
            focus.add(done);
        }
        focus.validate();
    }

    private void focusChanged(Widget previous, Widget now, boolean byKeyboard) {
        // Pointer-driven focus changes neither scroll the list nor narrate.
        if (now == null || !byKeyboard) return;
        // Only list rows are scrolled into view; chrome widgets are always on screen.
        if (current.ownsListWidget(now)) current.ensureVisible(now);
        ctx.narrate(now.narration(ctx));
    }

    // --- the frame ----------------------------------------------------------------------------

    private void renderFrame(UiCanvas c, int mouseX, int mouseY) {
        ctx.beginFrame(c, mouseX, mouseY);

        // The safe panel draws without a layout, so a failure during layout cannot repeat every
        // frame.
        if (crashed) {
            renderError(c);
            ctx.endFrame(c);
            return;
        }

        // A size, scale or text-epoch change lays out everything; a content change only the page.
        if (layoutDirty || layout == null || c.width() != width || c.height() != height
                || c.guiScale() != guiScale || layoutEpoch != ctx.textEpoch()) {
            // The layout is rebuilt when the canvas size, gui scale or text epoch differs from the
            // last one, even without a layout() call.
            doLayout(c);
        } else if (contentDirty) {
            relayoutContent();
        }

        if (!introStarted) {
            // The intro is tried once. Under reduced motion it is skipped for good and the logo
            // stays in place.
            introStarted = true;
            if (!ctx.reducedMotion()) {
                logoDrop.start(0.0f, 1.0f, ctx.now(), Theme.Motion.INTRO_MS, Easing.OUT_BACK);
                nav.playIntro(ctx);
            }
        }

        drawBackground(c);

        if (layout.tooSmall()) {
            renderTooSmall(c);
            drawOverlay(c, false);
            ctx.endFrame(c);
            return;
        }

        boolean blocked = modal.isOpen();
        // While a modal is open, widgets under it get no hover.
        ctx.setHoverBlocked(blocked);

        embers.setEnabled(ctx.extrasRun() && layout.embers() > 0);
        embers.step(ctx.dt());
        // Embers are clipped to the screen, so particles near the edges are cut off.
        c.pushClip(0, 0, width, height);
        embers.render(c);
        c.popClip();

        Rect navRect = layout.nav();
        Rect content = layout.content();
        Paint.roundPanel(c, navRect.x(), navRect.y(), navRect.w(), navRect.h(), 3,
                Theme.PANEL, Theme.BORDER_SUBTLE);
        Paint.roundPanel(c, content.x(), content.y(), content.w(), content.h(), 3,
                Theme.PANEL, Theme.BORDER_SUBTLE);

        nav.draw(c, ctx);

        drawContent(c);

        // A new revision restarts the peek window.
        if (session.revision() != seenRevision) {
            seenRevision = session.revision();
            // Any change in revision, such as an edit, undo or reset, keeps the peek open 2000 ms
            // from now.
            peekUntil = ctx.now() + PEEK_MS;
            dropStaleToastStep();
        }
        // In peek mode the panel follows the pointer's height on every frame.
        if (layout.previewMode() == ScreenLayout.Preview.PEEK) placePreview(ctx.screenMouseY());
        if (previewShown()) {
            // The hint reports when the hovered row's setting cannot be seen in the preview.
            preview.setNotVisibleHint(current.hoveredRowHiddenFromPreview());
            // Only the compact panel floats over content and gets a shadow.
            if (preview.compact()) Paint.dropShadow(c, preview.x(), preview.y(), preview.width(), preview.height(), 3);
            preview.draw(c, ctx);
        }

        drawHeader(c);
        drawFooter(c);

        drawOverlay(c, blocked);
        ctx.endFrame(c);
    }

    private void drawBackground(UiCanvas c) {
        // More translucent over the world than over the menu.
        boolean world = platform.inWorld();
        int top = world ? Theme.BG_TOP_IN_WORLD : Theme.BG_TOP;
        int bottom = world ? Theme.BG_BOTTOM_IN_WORLD : Theme.BG_BOTTOM;
        c.gradientV(0, 0, width, height, top, bottom);
    }

    private void drawContent(UiCanvas c) {
        long now = ctx.now();
        // Without a running slide, the page draws without clip, translate or alpha.
        boolean sliding = slide.running(now);
        if (!sliding) {
            current.render(c, ctx);
            return;
        }
        float t = slide.value(now);
        // The page starts 10 px off in the slide direction and eases in. At t = 0.5 with direction
        // -1, dx = round(0.5 × 10 × -1) = -5.
        int dx = Math.round((1.0f - t) * Theme.Motion.PAGE_SLIDE_PX * slideDirection);
        Rect content = layout.content();
        // Clip, translate and fade the sliding page.
        c.pushClip(content.x(), content.y(), content.right(), content.bottom());
        c.push();
        c.translate(dx, 0);
        // The context origin moves with the canvas translate, so hit tests on the sliding page
        // match where it is drawn.
        ctx.pushOrigin(dx, 0);
        c.pushAlpha(t);
        try {
            current.render(c, ctx);
        } finally {
            c.popAlpha();
            ctx.popOrigin();
            c.pop();
            c.popClip();
        }
    }

    private void drawHeader(UiCanvas c) {
        Rect header = layout.header();
        long now = ctx.now();
        c.pushClip(header.x(), header.y(), header.right(), header.bottom());

        Rect logo = layout.logo();
        Sprites.Logo asset = layout.logoAsset();

        boolean ambient = ctx.ambientMotion();
        if (ambient) {
            // The flicker advances only on frames at or past the hold deadline.
            if (now >= nextFlickerMs) {
                // The multiplier lies in [0.96, 1.04). A draw of 0.75 gives 1 + 0.04 × 0.5 = 1.02.
                logoFlicker = 1.0f + 0.04f * (nextRandom() * 2.0f - 1.0f);
                // Each flicker value is held 90 + r × 110 ms, that is 90 to just under 200 ms,
                // before the next draw.
                nextFlickerMs = now + 90L + (long) (nextRandom() * 110.0f);
            }
        } else {
            // Without ambient motion the flicker holds steady at 1, and the glow stays at its
            // middle alpha of 0.25.
            logoFlicker = 1.0f;
        }
        // The glow behind the logo breathes slowly and follows the flicker.
        float breath = ambient ? Easing.wave01(now, Theme.Motion.LOGO_BREATH_MS) : 0.5f;
        // With breath 0.5 the glow alpha is 0.18 + 0.14 × 0.5 = 0.25, then scaled by the flicker,
        // for example 0.25 × 1.02 = 0.255.
        float glow = (LOGO_GLOW_LO + (LOGO_GLOW_HI - LOGO_GLOW_LO) * breath) * logoFlicker;
        int gx = logo.x() - 16;
        int gy = logo.y() - 10;
        Sprites.drawWhole(c, Sprites.GLOW, gx,
                gy, logo.w() + 32, logo.h() + 20,
                Theme.withAlpha(Theme.GLOW, glow));
        // At tween value 0 the logo sits 6 px higher, and at 1 it sits in place. OUT_BACK can
        // overshoot past 1, so the drop briefly turns slightly positive. Since the tween starts at
        // 1.0, a skipped intro draws no drop.
        int drop = Math.round((1.0f - logoDrop.value(now)) * -LOGO_DROP_PX);
        Sprites.drawWhole(c, asset.texture(), logo.x(), logo.y() + drop, logo.w(), logo.h(), -1);
        // The pointer cursor over the logo hints that clicking it does something: a gust.
        if (ctx.mouseOver(logo.x(), logo.y(), logo.w(), logo.h())) ctx.requestCursor(UiCursor.POINTER);

        Rect version = layout.version();
        // The version needs both text and room in the layout.
        if (!version.isEmpty() && !versionText.isEmpty()) {
            c.text(ctx.trim(versionText, version.w()), version.x(), version.y(), Theme.TEXT_MUTED, false);
        }

        if (lanterns.isVisible()) lanterns.draw(c, ctx);

        c.popClip();

        // The search field draws outside the header clip.
        placeSearch();
        // placeSearch runs again here, so an expand or collapse in icon mode takes effect within
        // the same frame.
        search.draw(c, ctx);

        if (eye.isVisible()) {
            // The icon and tooltip follow the pin state.
            if (eyeTipPinned != (stripPinned ? 1 : 0) || eyeTipEpoch != ctx.textEpoch()) {
                // -1 never matches 0 or 1, so the first draw always sets the icon and tooltip.
                eyeTipPinned = stripPinned ? 1 : 0;
                eyeTipEpoch = ctx.textEpoch();
                eye.icon(stripPinned ? Sprites.EYE_OFF : Sprites.EYE);
                eye.setTooltip(ctx.tr(stripPinned ? KEY_PREVIEW_HIDE : KEY_PREVIEW_SHOW), null);
            }
            eye.draw(c, ctx);
        }
    }

    private void drawFooter(UiCanvas c) {
        // After a language change the cancel label is rebuilt before it is drawn.
        translateChrome();

        boolean dirty = session.isDirty();
        undo.setEnabled(session.canUndo());
        redo.setEnabled(session.canRedo());
        refreshHistoryTooltips();
        undo.draw(c, ctx);
        redo.draw(c, ctx);

        // An armed cancel disarms after 3 s or once nothing is dirty.
        long wall = platform.millis();
        // Disarming here uses "> 3000" while cancelClicked accepts "<= 3000", so a second click at
        // exactly 3000 ms still discards.
        if (cancelArmed && (!dirty || wall - cancelArmedAt > (long) Theme.Motion.CANCEL_REVERT_MS)) {
            disarmCancel();
        }

        // The count is read only while dirty, and a clean session passes 0.
        int count = dirty ? session.dirtyCount() : 0;
        // A hidden Cancel takes no clicks and leaves the status its laid-out left edge.
        cancel.setVisible(dirty);
        // The left edge of Cancel, which bounds the status text.
        int cancelLeft = cancelBaseX;
        if (dirty) {
            // The cached count is the dirty count while armed and 0 while resting. The resting
            // label is therefore set once, and the armed label follows the count.
            if (cancelLabelCount != (cancelArmed ? count : 0) || cancelLabelEpoch != ctx.textEpoch()) {
                cancelLabelCount = cancelArmed ? count : 0;
                cancelLabelEpoch = ctx.textEpoch();
                if (cancelArmed) {
                    // A single change uses the singular key. Any other count is passed as the
                    // argument of the plural key.
                    cancel.label(count == 1 ? ctx.tr(KEY_CANCEL_CONFIRM_ONE) : ctx.tr(KEY_CANCEL_CONFIRM, count));
                    cancel.setVariant(UiButton.Variant.DANGER_CONFIRM);
                } else {
                    cancel.labelKey(KEY_CANCEL);
                    cancel.setVariant(UiButton.Variant.SECONDARY);
                }
            }
            float t = cancelWiden.value(ctx.now());
            // The armed label may widen Cancel up to the status area's left edge.
            Rect status = layout.status();
            // Cancel may grow leftward up to the status area's left edge, but never below its
            // laid-out width. With base x 300, width 50 and status x 200, maxW is max(50, 350 -
            // 200) = 150.
            int maxW = Math.max(cancelBaseW, cancelBaseX + cancelBaseW - status.x());
            // The resting width is the plain label's width, kept between the laid-out width and
            // maxW.
            int restW = Math.min(maxW, Math.max(cancelBaseW, cancelRestWidth()));
            int wanted = Math.max(restW, cancel.preferredWidth(ctx));
            // t runs 0 to 1 with cancelWiden, blending from the resting width to the armed label's
            // width. With rest 50, wanted 130 and t 0.5, the result is 90.
            int cw = Math.round(Easing.lerp(restW, Math.min(wanted, maxW), t));
            // With base x 300, width 50 and cw 90, cx is 260: the right edge stays at 350.
            int cx = cancelBaseX + cancelBaseW - cw; // widen leftward: the right edge stays put
            if (cancel.x() != cx || cancel.width() != cw) {
                cancel.setBounds(cx, cancel.y(), cw, cancel.height());
            }
            cancel.draw(c, ctx);
            // The status text is bounded by where Cancel actually starts this frame, not by its
            // laid-out x.
            cancelLeft = cx;
        }

        drawStatus(c, dirty, count, cancelLeft);

        // Done glows while there are unsaved changes.
        done.glow(dirty);
        // Done glows while unsaved changes exist.
        done.draw(c, ctx);
    }

    /** The resting width of Cancel with its plain label, cached per text epoch and padding. */
    private int cancelRestWidth() {
        // The cache is keyed to both the text epoch and the padding, because padding changes with
        // screen width.
        if (cancelRestEpoch != ctx.textEpoch() || cancelRestPad != cancel.padX()) {
            cancelRestEpoch = ctx.textEpoch();
            cancelRestPad = cancel.padX();
            // The resting width is the padding on both sides plus the plain label. With padding 8
            // and a 40 px label it is 56.
            cancelRestW = 2 * cancelRestPad + ctx.textWidth(ctx.tr(KEY_CANCEL));
        }
        return cancelRestW;
    }

    /** The footer status: a pulsing dot and the pending-change count while dirty, the clean text
     *  otherwise; only the count when the layout has no room for text. */
    private void drawStatus(UiCanvas c, boolean dirty, int count, int cancelLeft) {
        Rect status = layout.status();
        // The status stops 6px before Cancel.
        int room = Math.max(0, Math.min(status.right(), cancelLeft - 6) - status.x());
        if (room <= 0) return;
        boolean showWords = layout.footerStatusText();
        // The text is rebuilt only when the count, the text form or the text epoch changes. The
        // clean state uses count 0, so going clean after dirty also rebuilds it.
        if (statusCount != count || statusEpoch != ctx.textEpoch() || statusWords != showWords) {
            statusCount = count;
            statusEpoch = ctx.textEpoch();
            statusWords = showWords;
            if (!dirty) statusText = showWords ? ctx.tr(KEY_STATUS_CLEAN) : "";
            else if (showWords) {
                statusText = count == 1 ? ctx.tr(KEY_STATUS_DIRTY_ONE) : ctx.tr(KEY_STATUS_DIRTY, count);
            } else {
                // Without room for words, only the number is shown, for example "3".
                statusText = Integer.toString(count); // the count alone
            }
        }
        int ty = status.y();
        int tx = status.x();
        if (dirty) {
            // The dot pulses between 0.6 and 1.0 alpha over 1.2 s when ambient motion is on.
            float breathe = ctx.ambientMotion() ? Easing.pulse(ctx.now(), Theme.Motion.DIRTY_PULSE_HZ, 0.6f, 1.0f) : 1.0f;
            Paint.dot(c, tx, ty + 2, STATUS_DOT, Theme.mulAlpha(Theme.AMBER, breathe));
            // The dot and its gap take 8 px from the text's room.
            tx += STATUS_DOT + STATUS_DOT_GAP;
            room -= STATUS_DOT + STATUS_DOT_GAP;
        }
        if (room > 0 && !statusText.isEmpty()) {
            c.text(ctx.trim(statusText, room), tx, ty,
                    dirty ? Theme.TEXT_SECONDARY : Theme.TEXT_MUTED, false);
        }
    }

    /** Rebuilds the undo/redo tooltips when the step they name or the text epoch changed. */
    private void refreshHistoryTooltips() {
        UndoStack.Label undoLabel = session.undoLabel();
        UndoStack.Label redoLabel = session.redoLabel();
        // A change in text epoch rebuilds both tooltips even when the steps they name are
        // unchanged.
        boolean epochChanged = tipEpoch != ctx.textEpoch();
        if (epochChanged || undoLabel != undoTipFor || !undoTipSet) {
            undoTipFor = undoLabel;
            undoTipSet = true;
            undo.setTooltip(ctx.tr(KEY_UNDO), undoLabel == null ? null : ctx.tr(KEY_UNDO_STEP, undoLabel.text(platform)));
        }
        if (epochChanged || redoLabel != redoTipFor || !redoTipSet) {
            redoTipFor = redoLabel;
            redoTipSet = true;
            redo.setTooltip(ctx.tr(KEY_REDO), redoLabel == null ? null : ctx.tr(KEY_REDO_STEP, redoLabel.text(platform)));
        }
        // The epoch is recorded after both checks, so both see the same change.
        tipEpoch = ctx.textEpoch();
    }

    /** A text-epoch change forces the cancel label to be rebuilt. */
    private void translateChrome() {
        if (chromeEpoch != ctx.textEpoch()) {
            chromeEpoch = ctx.textEpoch();
            cancelLabelCount = -1;
        }
    }

    /** The overlay layer: toasts, the modal and tooltips. */
    private void drawOverlay(UiCanvas c, boolean blocked) {
        c.beginOverlay();
        // Toasts share the modal's hover block, so they do not react through it.
        ctx.setHoverBlocked(blocked);

        toasts.draw(c, ctx);

        // The modal itself must receive hover.
        ctx.setHoverBlocked(false);
        if (modal.isOpen()) {
            modal.draw(c, ctx);
        }

        tooltip.render(c, ctx);
        c.endOverlay();
    }

    /** Below the usable size: a centered message and a Done button. */
    private void renderTooSmall(UiCanvas c) {
        Rect card = layout.tooSmallCard();
        Paint.roundPanel(c, card.x(), card.y(), card.w(), card.h(), 3,
                Theme.PANEL, Theme.BORDER_STRONG);
        Rect text = layout.tooSmallText();
        int lines = Math.min(layout.tooSmallTextLines(), smallLines.size());
        for (int i = 0; i < lines; i++) {
            // The last shown line takes the rest of the text, trimmed.
            String line = i == lines - 1 && smallLines.size() > lines
                    ? ctx.trim(String.join(" ", smallLines.subList(i, smallLines.size())), text.w())
                    : smallLines.get(i);
            // Each line is centered in the text rect, 10 px below the one before.
            c.text(line, text.x() + (text.w() - ctx.textWidth(line)) / 2,
                    text.y() + i * 10, Theme.TEXT_PRIMARY, false);
        }
        smallDone.draw(c, ctx);
    }

    /** The safe panel after an error: a message and a Done button. */
    private void renderError(UiCanvas c) {
        int w = c.width();
        int h = c.height();
        c.gradientV(0, 0, w, h, Theme.BG_TOP, Theme.BG_BOTTOM);
        // The card is 220 wide, or the screen width less 16 when narrower, and never negative. A
        // 180 px screen gives 164.
        int cw = Math.max(0, Math.min(ERROR_CARD_W, w - 16));
        if (errorEpoch != ctx.textEpoch() || errorLines.isEmpty() || errorWrapW != cw) {
            errorEpoch = ctx.textEpoch();
            errorWrapW = cw;
            // The lines are wrapped again after a language change, a card width change, or when
            // the list is empty.
            errorLines = ctx.wrap(ctx.tr(KEY_ERROR), Math.max(1, cw - CARD_PAD * 2));
        }
        // Shorter button on short screens.
        int bh = h < 270 ? 16 : 20;
        // Card height is the padding, the lines, a 6 px gap, the button and the padding again.
        // Three lines on a 300 px screen give 8 + 30 + 6 + 20 + 8 = 72, capped at the screen
        // height.
        int ch = Math.min(h, CARD_PAD + errorLines.size() * 10 + 6 + bh + CARD_PAD);
        int cx = (w - cw) / 2;
        // On a screen shorter than the card, the card starts at the top instead of above it.
        int cy = Math.max(0, (h - ch) / 2);
        Paint.roundPanel(c, cx, cy, cw, ch, 3,
                Theme.PANEL, Theme.DANGER_LO);
        for (int i = 0; i < errorLines.size(); i++) {
            String line = errorLines.get(i);
            c.text(line, cx + (cw - ctx.textWidth(line)) / 2,
                    cy + CARD_PAD + i * 10, Theme.TEXT_PRIMARY, false);
        }
        // Done is 80 wide, or the card width less 16 when narrower.
        int dw = Math.min(80, Math.max(0, cw - 16));
        // Done sits at the card's bottom, inside the padding, horizontally centered.
        errorDone.setBounds(cx + (cw - dw) / 2, cy + ch - CARD_PAD - bh, dw, bh);
        errorDone.draw(c, ctx);
    }

    /** xorshift32 → [0,1), used for the logo flicker. */
    private float nextRandom() {
        int s = flickerSeed;
        // Xorshift32 maps a nonzero state to a nonzero state, so the flicker stays random only
        // while the seed starts nonzero.
        s ^= s << 13;
        s ^= s >>> 17;
        s ^= s << 5;
        flickerSeed = s;
        // The top 24 bits over 2^24 give a float in [0, 1) with no rounding up to 1: the largest
        // state gives 16777215 / 16777216 ≈ 0.99999994.
        return (s >>> 8) / 16777216.0f;
    }

    /** Samples the preview's wind model for the header lanterns' sway. */
    private final class HeaderWind implements HeaderLanterns.WindSample {

        /** One swing state per lantern. */
        private final PreviewWind.Sway[] sways = {
                new PreviewWind.Sway(), new PreviewWind.Sway(), new PreviewWind.Sway()
        };

        @Override
        public float swayDegrees(int lantern, long nowMs) {
            // The index must be 0, 1 or 2, one per sway state, and each lantern keeps its own
            // swing between frames.
            PreviewWind.Sway sway = sways[lantern];
            // nowMs / 50 gives time in 50 ms game ticks. lantern × 2.1 offsets each lantern's
            // phase, so the three do not swing in step.
            preview.scene().wind().sway(sway, ConfigBinding.config(), nowMs / 50.0D,
                    1, 1.0D, 1.0D, lantern * 2.1f, 0.0f, 0.0D, true);
            return sway.tiltX;
        }
    }

    /**
     * Wraps the frame's canvas and counts pushes, clips, alpha layers and overlays, so whatever a
     * frame leaves open is popped at its end. Unbalanced frames and extra pops are counted and
     * logged once.
     */
    private static final class GuardedCanvas implements UiCanvas {

        private UiCanvas c;
        private int poses;
        private int clips;
        private int alphas;
        private int overlays;
        /** Pops without a matching push since the frame began. */
        private int swallowed;
        /** Frames that ended unbalanced. */
        private int unbalancedFrames;
        private boolean unbalancedLogged;

        /**
         * Per-frame counts reset here, while unbalancedFrames and the logged flag last for the
         * screen's lifetime.
         */
        void begin(UiCanvas canvas) {
            c = canvas;
            poses = 0;
            clips = 0;
            alphas = 0;
            overlays = 0;
            swallowed = 0;
        }

        /** @param threw true when the frame failed and was already handled. */
        void end(boolean threw) {
            // A frame counts as unbalanced when it left anything open or popped more than it
            // pushed. Failed frames are excluded because render already handled them.
            if (!threw && (poses > 0 || clips > 0 || alphas > 0 || overlays > 0 || swallowed > 0)) {
                unbalancedFrames++;
                // Only the first unbalanced frame is logged; later ones only raise the count.
                if (!unbalancedLogged) {
                    unbalancedLogged = true;
                    SwingingLanterns.LOGGER.warn(
                            "The Swinging Lanterns settings screen drew an unbalanced frame (open: {} pose, {} clip, {} alpha, {} overlay; {} extra pops)",
                            poses, clips, alphas, overlays, swallowed);
                }
            }
            unwind();
        }

        int unbalancedFrames() { return unbalancedFrames; }

        /** Pops everything still open on the wrapped canvas. */
        void unwind() {
            if (c == null) return;
            // Each counter tracks only its own kind, and every one is popped back to zero on the
            // wrapped canvas.
            while (overlays > 0) { overlays--; c.endOverlay(); }
            while (alphas > 0) { alphas--; c.popAlpha(); }
            while (clips > 0) { clips--; c.popClip(); }
            while (poses > 0) { poses--; c.pop(); }
        }

        @Override public int width() { return c.width(); }
        @Override public int height() { return c.height(); }
        @Override public int guiScale() { return c.guiScale(); }
        @Override public float physicalScale() { return c.physicalScale(); }
        @Override public boolean supportsZoom() { return c.supportsZoom(); }
        @Override public void fill(int x0, int y0, int x1, int y1, int argb) { c.fill(x0, y0, x1, y1, argb); }
        @Override public void gradientV(int x0, int y0, int x1, int y1, int argbTop, int argbBottom) {
            c.gradientV(x0, y0, x1, y1, argbTop, argbBottom);
        }
        @Override public int textWidth(String text) { return c.textWidth(text); }
        @Override public int lineHeight() { return c.lineHeight(); }
        @Override public String trim(String text, int maxWidth) { return c.trim(text, maxWidth); }
        @Override public List<String> wrap(String text, int maxWidth) { return c.wrap(text, maxWidth); }
        @Override public void text(String text, int x, int y, int argb, boolean shadow) { c.text(text, x, y, argb, shadow); }
        @Override public void blit(UiTexture texture, int dx, int dy,
                                   int dw, int dh, float u, float v, int uw, int vh, int argb) {
            c.blit(texture, dx, dy, dw, dh, u, v, uw, vh, argb);
        }
        @Override public void item(UiItem item, int x, int y) {
            c.item(item, x, y);
        }
        @Override public void pushClip(int x0, int y0, int x1, int y1) { c.pushClip(x0, y0, x1, y1); clips++; }
        @Override public void popClip() {
            // A pop without a matching push is absorbed and counted rather than forwarded, so the
            // wrapped canvas is never popped below where this frame began.
            if (clips > 0) { clips--; c.popClip(); } else swallowed++;
        }
        @Override public void push() { c.push(); poses++; }
        @Override public void pop() {
            if (poses > 0) { poses--; c.pop(); } else swallowed++;
        }
        @Override public void translate(float dx, float dy) { c.translate(dx, dy); }
        @Override public void scale(float f) { c.scale(f); }
        @Override public void pushAlpha(float a) { c.pushAlpha(a); alphas++; }
        @Override public void popAlpha() {
            if (alphas > 0) { alphas--; c.popAlpha(); } else swallowed++;
        }
        @Override public void batch(Runnable sameLayerFills) { c.batch(sameLayerFills); }
        @Override public void beginOverlay() { c.beginOverlay(); overlays++; }
        @Override public void endOverlay() {
            if (overlays > 0) { overlays--; c.endOverlay(); } else swallowed++;
        }
        @Override public void cursor(UiCursor cursor) { c.cursor(cursor); }
        @Override public void preview(PreviewFrame frame,
                                      int x0, int y0, int x1, int y1) {
            c.preview(frame, x0, y0, x1, y1);
        }
    }
}
