package dev.ixdevan.swinginglanterns.client.ui.pages;

import dev.ixdevan.swinginglanterns.client.ui.addons.AddonCatalog;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.addons.StoreLinks;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.layout.ScreenLayout;
import dev.ixdevan.swinginglanterns.client.ui.schema.AddonSchema;
import dev.ixdevan.swinginglanterns.client.ui.schema.OptionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import dev.ixdevan.swinginglanterns.client.ui.widget.AddonCard;
import dev.ixdevan.swinginglanterns.client.ui.widget.GetAddonCard;
import dev.ixdevan.swinginglanterns.client.ui.widget.OptionRow;
import dev.ixdevan.swinginglanterns.client.ui.widget.ToggleSwitch;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiContext;
import dev.ixdevan.swinginglanterns.client.ui.widget.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The addons page, built in two blocks: installed addons on top, addons that can still be got
 * below. Installed cards with a single type carry that type's enabled switch as a header control
 * and list its other options as rows; cards with several types group their rows under sub-headers.
 * Hovering a card previews that addon.
 */
public final class AddonsPage extends Page {
    /** Title key of the installed section. */
    public static final String KEY_SECTION_INSTALLED = "addon.swinginglanterns.section.installed";
    /** Title key of the section offering addons to get. */
    public static final String KEY_SECTION_GET = "addon.swinginglanterns.section.get";
    /** Caption key of the get section's header. */
    public static final String KEY_FREE = "addon.swinginglanterns.free";
    /** The caption once nothing is left to get. */
    public static final String KEY_ALL_INSTALLED = "addon.swinginglanterns.all_installed";

    /** Prefix of the language key naming an addon type (the type id with ':' turned into '.'). */
    private static final String TYPE_NAME_PREFIX = "swingingtype.";

    /** Content width from which the get cards are laid out in two columns; below, they stack. */
    public static final int TWO_COLUMNS_FROM = 400;

    /**
     * Gap between stacked cards, and between the two columns of get cards.
     */
    private static final int CARD_GAP = 6;
    /** Inset of the cards inside the scroll content. */
    private static final int CARD_INSET = 8;

    /** The shimmer plays once per session, not once per visit. */
    private static boolean shimmered;

    /**
     * Parallel lists, one entry per installed card at the same index; a card's switch and spec are
     * null unless it is an installed single-type card whose type the schema knows.
     */
    private final List<AddonCard> installed = new ArrayList<>();
    private final List<ToggleSwitch> headerSwitches = new ArrayList<>();
    private final List<OptionSpec> headerSpecs = new ArrayList<>();
    private final List<List<String>> cardTypes = new ArrayList<>();
    private final List<List<OptionRow>> cardRows = new ArrayList<>();
    private final List<GetAddonCard> getCards = new ArrayList<>();
    private final Pulse pulse = new Pulse();
    private String focusedAddon;

    private Page.SectionHeader installedHeader;
    private Page.SectionHeader getHeader;
    private Page.TextLine allInstalled;
    private boolean offers = true;

    public AddonsPage(Page.Host host) {
        super(host, PageId.ADDONS, true);
    }

    /** Cards fill the column on every window. */
    @Override
    protected boolean stacked() {
        return false;
    }

    @Override
    protected void build(UiContext ctx) {
        AddonCatalog catalog = host.catalog();
        UiPlatform platform = ctx.platform();
        AddonSchema schema = host.addonSchema();

        // Official addons come first and only when installed; third-party cards are always listed
        // as installed.
        for (AddonCatalog.Card card : catalog.officialCards()) {
            if (!card.installed()) continue;
            buildInstalled(card, schema, platform);
        }
        for (AddonCatalog.Card card : catalog.thirdPartyCards()) {
            buildInstalled(card, schema, platform);
        }

        // With the flag off, no get cards are built, so the get section and the all-installed line
        // both stay hidden.
        offers = host.schema().features().addonsUi();
        for (AddonCatalog.Card card : catalog.officialCards()) {
            if (!offers || card.installed()) continue;
            OfficialAddon addon = card.official();
            GetAddonCard get = GetAddonCard.forCatalogue(addon, platform.minecraftVersion(), platform.loaderName())
                .onTry(host::toggleDemo)
                .onOpenLink(host::openLink);
            getCards.add(get);
        }

        // Headers are built once per rebuild; layout only places them.
        installedHeader = new Page.SectionHeader(KEY_SECTION_INSTALLED);
        getHeader = new Page.SectionHeader(KEY_SECTION_GET);
        getHeader.setCaptionKey(KEY_FREE);
        allInstalled = new Page.TextLine("addon.swinginglanterns.all_installed", null).centred(true);
    }

    private void buildInstalled(AddonCatalog.Card card, AddonSchema schema, UiPlatform platform) {
        AddonCard view = new AddonCard(card.modId());
        List<String> typeIds = card.typeIds();
        List<OptionRow> rows = new ArrayList<>();
        ToggleSwitch toggle = null;
        OptionSpec master = null;

        switch (card.state()) {
            case IDLE -> view.setState(AddonCard.State.IDLE);
            case UPDATE_NEEDED -> { // offer the newer build at the API version it needs
                view.setUpdateNeeded(card.requiredApi(), 1);
                view.setStoreLinks(
                        StoreLinks.swingingLanternsModrinth(platform.minecraftVersion(), platform.loaderName()),
                        StoreLinks.swingingLanternsCurseforge());
            }
            default -> {
                view.setState(AddonCard.State.INSTALLED);
                // Decided from the card's type list, so a single type the schema lacks leaves no
                // header switch and no rows.
                boolean single = typeIds.size() == 1;
                for (String typeId : typeIds) {
                    AddonSchema.Card typeCard = schema.card(typeId);
                    if (typeCard == null) continue;
                    if (single) {
                        // A single-type card shows that type's enabled switch in its header.
                        master = typeCard.enabled();
                        // The enabled option's control must be a ToggleSwitch; the cast throws
                        // otherwise.
                        toggle = (ToggleSwitch) makeControl(master);
                        view.setSubtitle(typeName(platform, typeId));
                    }
                    for (OptionSpec option : typeCard.options()) {
                        // Compared by identity with the spec the header switch is bound to.
                        if (single && option == typeCard.enabled()) continue; // the header already carries it
                        rows.add(makeRow(option));
                    }
                }
                // Reset covers every type of the card, not just the first.
                view.onReset(() -> host.resetAddon(typeIds));
            }
        }
        // A card with no types keeps no type id.
        if (!typeIds.isEmpty()) view.setTypeId(typeIds.get(0));
        view.onHover(modId -> host.preview().setFocusAddon(modId));
        view.onOpenLink(host::openLink);

        installed.add(view);
        // Added even when null so every list stays aligned with installed.
        headerSwitches.add(toggle);
        headerSpecs.add(master);
        cardTypes.add(typeIds);
        cardRows.add(rows);
    }

    /** The player-facing type name (its swingingtype.* key), or null if the language has none. */
    private static String typeName(UiPlatform platform, String typeId) {
        String key = TYPE_NAME_PREFIX + typeId.replace(':', '.');
        return platform.has(key) ? platform.tr(key) : null;
    }

    @Override
    protected void layoutContent(UiContext ctx, ScreenLayout layout, int x, int top, int width) {
        focusTargets.clear();
        int descriptionLines = layout.descriptionLines();
        // Judged on the whole screen width, not the content width.
        boolean small = layout.width() < 480;
        int cardX = x + CARD_INSET;
        // Clamped so a content width under 16 never gives a negative card width.
        int cardW = Math.max(0, width - 2 * CARD_INSET);
        if (!installed.isEmpty()) {
            installedHeader.setBounds(x, nextTop(), width, Page.SectionHeader.HEIGHT);
            addHere(installedHeader);
            for (int i = 0; i < installed.size(); i++) {
                AddonCard card = installed.get(i);
                syncState(i); // follows the bound enabled switch
                card.setCompact(small);
                card.clearRows();
                ToggleSwitch master = headerSwitches.get(i);
                // The header control is at least 48 wide.
                if (master != null) card.setHeaderControl(master, Math.max(48, master.preferredWidth(ctx)), 12);
                addCardRows(ctx, i, card, cardX, cardW, descriptionLines);
                card.layout(ctx, cardX, nextTop(), cardW);
                addHere(card);
                advance(CARD_GAP);
                focusTargets.add(card);
            }
        }
        if (!getCards.isEmpty()) {
            getHeader.setBounds(x, nextTop(), width, Page.SectionHeader.HEIGHT);
            addHere(getHeader);
            // A lone get card always takes the full width.
            boolean twoColumns = width >= TWO_COLUMNS_FROM && getCards.size() > 1;
            // The right card takes what is left, so odd widths lose nothing: cardW 401 gives a
            // left column of 197 and a right one of 401 - 197 - 6 = 198.
            int columnW = twoColumns ? (cardW - CARD_GAP) / 2 : cardW;
            for (int i = 0; i < getCards.size(); i += twoColumns ? 2 : 1) {
                GetAddonCard left = getCards.get(i);
                int rowTop = nextTop();
                int leftH = left.layout(ctx, cardX, rowTop, columnW);
                place(left);
                focusTargets.add(left);
                int rowH = leftH;
                if (twoColumns && i + 1 < getCards.size()) {
                    GetAddonCard right = getCards.get(i + 1);
                    rowH = Math.max(rowH, right.layout(ctx, cardX + columnW + CARD_GAP, rowTop, cardW - columnW - CARD_GAP));
                    place(right);
                    focusTargets.add(right);
                }
                // Both cards of a row share its top; the cursor moves by the taller one.
                advance(rowH + CARD_GAP);
            }
        } else if (offers) {
            allInstalled.layout(ctx, x, nextTop(), width);
            addHere(allInstalled);
        }
        pulse.follow(x, top); // placed last, so it paints above every card
        place(pulse);
    }

    /** Place a widget at the cursor and advance past it. */
    private void addHere(Widget child) {
        // Moves the widget only when it is not already at the cursor.
        if (child.y() != nextTop()) child.setBounds(child.x(), nextTop(), child.width(), child.height());
        place(child);
        advance(child.height());
    }

    /** An installed card's rows at their final width, with a sub-header per type on multi-type cards. */
    private void addCardRows(UiContext ctx, int index, AddonCard card, int cardX, int cardW, int descriptionLines) {
        List<OptionRow> rows = cardRows.get(index);
        List<String> typeIds = cardTypes.get(index);
        // A header switch exists only for single-type cards, so a null here means sub-headers may
        // be needed.
        boolean single = headerSwitches.get(index) != null;
        String lastType = null;
        for (OptionRow row : rows) {
            // Relies on rowSpecs() and rows() sharing positions, so each row must appear once in
            // rows().
            OptionSpec spec = rowSpecs().get(rows().indexOf(row));
            // A sub-header opens each run of rows of one type; without a language name the type id
            // is shown upper-cased.
            if (!single && typeIds.size() > 1 && !spec.addonTypeId().equals(lastType)) {
                lastType = spec.addonTypeId();
                String name = typeName(ctx.platform(), lastType);
                card.addSubHeader(name != null ? name : lastType.toUpperCase(Locale.ROOT));
            }
            // Rows get y 0 and a 2-pixel inset on each side; the card places them vertically.
            int rowH = row.layout(ctx, cardX + 2, 0, Math.max(0, cardW - 4), descriptionLines);
            card.addRow(row, rowH);
        }
    }

    /**
     * Makes a card with a header switch follow that switch (idle and update-needed cards are left
     * alone); true when a state actually changed, so steady frames do not re-layout.
     */
    private boolean syncState(int index) {
        OptionSpec master = headerSpecs.get(index);
        AddonCard card = installed.get(index);
        if (master == null || card.state() == AddonCard.State.IDLE || card.state() == AddonCard.State.UPDATE_NEEDED) {
            return false;
        }
        // Reads the live binding, so a change made elsewhere also flips the card between INSTALLED
        // and OFF.
        AddonCard.State want = master.binding().getBoolean() ? AddonCard.State.INSTALLED : AddonCard.State.OFF;
        if (card.state() == want) return false;
        card.setState(want);
        return true;
    }

    @Override
    protected void beforeRender(UiContext ctx) {
        // Card states follow their switches and the demo chips follow the preview; layout is
        // re-requested only when a card state changed.
        boolean relayout = false;
        // The non-short-circuit |= makes every card sync, even after one has changed.
        for (int i = 0; i < installed.size(); i++) relayout |= syncState(i);
        OfficialAddon demo = host.preview().demo();
        for (int i = 0; i < getCards.size(); i++) {
            GetAddonCard card = getCards.get(i);
            // Identity check: a card's chip is active only while its own addon is the preview's
            // demo.
            boolean active = demo == card.addon();
            if (card.demoActive() != active) card.setDemoActive(active);
        }
        if (relayout) host.pageChanged(this);
    }

    @Override
    public void onShow(UiContext ctx) {
        // The flag is static, so later visits and new page instances skip the shimmer.
        if (shimmered) return;
        shimmered = true;
        for (GetAddonCard card : getCards) card.startShimmer(ctx);
    }

    @Override
    public void onHide(UiContext ctx) {
        super.onHide(ctx);
        // Leaving the page ends any preview it started.
        if (host.preview().demo() != null) host.preview().setDemo(null);
        host.preview().setFocusAddon(null);
    }

    /** Installed cards in draw order. */
    public List<AddonCard> installedCards() {
        return Collections.unmodifiableList(installed);
    }

    /** Get cards in draw order. */
    public List<GetAddonCard> getCards() {
        return Collections.unmodifiableList(getCards);
    }

    /** The line shown once every official addon is installed. */
    public Page.TextLine allInstalledLine() {
        return allInstalled;
    }

    /** True when addons are offered and none is left to get. */
    public boolean everythingInstalled() {
        return offers && getCards.isEmpty();
    }

    /** Whether the page offers addons to get (a feature flag of the schema). */
    public boolean offersAddons() {
        return offers;
    }

    /**
     * Scrolls {@code modId}'s card into view and plays the outline pulse on it; false when the id
     * has no card here.
     */
    public boolean focusAddon(String modId, UiContext ctx) {
        Widget card = cardOf(modId);
        if (card == null) return false;
        // Children are laid out first so card.y() is current before the scroll offset is worked
        // out.
        scroll.layoutChildren();
        // Leaves 4 pixels above the card; the scroll is animated unless reduced motion is on.
        scroll.scrollTo(card.y() - scroll.y() - 4, !ctx.reducedMotion());
        pulse.start(card, ctx);
        focusedAddon = modId;
        return true;
    }

    /** The addon last pulsed, or null. */
    public String focusedAddon() {
        return focusedAddon;
    }

    private Widget cardOf(String modId) {
        for (AddonCard card : installed) {
            if (card.modId().equals(modId)) return card;
        }
        for (GetAddonCard card : getCards) {
            if (card.addon().modId().equals(modId)) return card;
        }
        return null;
    }

    @Override
    public boolean reveal(OptionSpec option, UiContext ctx) {
        // Header switches are not rows, so they are searched only after the base class finds no
        // row.
        if (super.reveal(option, ctx)) return true;
        // A header switch is revealed by focusing the card that carries it.
        for (int i = 0; i < headerSpecs.size(); i++) {
            if (headerSpecs.get(i) == option) return focusAddon(installed.get(i).modId(), ctx);
        }
        return false;
    }

    @Override
    protected boolean resettable() {
        return !host.addonSchema().isEmpty();
    }

    /** The finder pulse: an outline ring over the focused card that fades in and out twice. */
    private static final class Pulse extends Widget {
        private static final float PULSE_MS = 300f;

        private Widget target;
        /**
         * Long.MIN_VALUE means no pulse is playing.
         */
        private long start = Long.MIN_VALUE;

        void start(Widget target, UiContext ctx) {
            this.target = target;
            this.start = ctx.now();
            follow(target.x(), target.y());
        }

        void follow(int cardX, int cardY) {
            if (target != null) setBounds(target.x(), target.y(), target.width(), target.height());
            else setBounds(cardX, cardY, 0, 0);
        }

        @Override
        public boolean contains(double mx, double my) {
            return false; // the ring is painted, never a target
        }

        @Override
        protected void render(UiCanvas canvas, UiContext ctx) {
            if (target == null || start == Long.MIN_VALUE) return;
            long elapsed = ctx.now() - start;
            // The run ends after two pulses (600 ms), or at once if the clock reads earlier than
            // the start.
            if (elapsed < 0 || elapsed >= (long) (PULSE_MS * 2)) {
                start = Long.MIN_VALUE;
                return;
            }
            // Each 300 ms pulse maps to t in 0..1: at 450 ms, t = 0.5 and the alpha peaks at
            // sin(π/2) = 1; at 300 ms it is back to 0.
            float t = (elapsed % (long) PULSE_MS) / PULSE_MS;
            float pulseAlpha = (float) Math.sin(Math.PI * t); // each pulse fades in, then out
            Paint.roundBorder(canvas, target.x() - 1, target.y() - 1, target.width() + 2, target.height() + 2,
                    4, Theme.mulAlpha(Theme.AMBER_HI, pulseAlpha));
            Paint.roundRect(canvas, target.x(), target.y(), target.width(), target.height(),
                    3, Theme.withAlpha(Theme.AMBER, 0.18f * pulseAlpha));
        }
    }
}
