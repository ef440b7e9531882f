package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.core.UiTexture;
import dev.ixdevan.swinginglanterns.client.ui.input.FocusChain;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A promo block advertising {@link OfficialAddon official add-ons}: a title line, up to two body
 * lines, one row of add-on tiles, a "see all" link and a hide button.
 *
 * <p>The catalogue is supplied by the caller, installed-ness by a predicate, and the actions by
 * {@link #onOpenAddon}/{@link #onSeeAll}/{@link #onHide} callbacks.
 *
 * <p>Self-sizing: the caller places it at a width and {@link #layout(UiContext, int, int, int)}
 * sets its bounds and returns its height —
 * <ul>
 *   <li>the tiles share one row, splitting the width evenly;</li>
 *   <li>the link and the hide button sit on the right of the title line when the title and both
 *       fit the width, else on their own row below the tiles ({@link #linksOnTitleLine()} tells
 *       which one you got);</li>
 *   <li>when <em>everything</em> is installed the title becomes the summary line and the body,
 *       link and hide button are hidden ({@link #allInstalled()}).</li>
 * </ul>
 *
 * <p>{@link #setInstalled} does not invalidate the surrounding layout; it only forces the text
 * to be re-resolved on the next layout or render.
 */
public class PromoStrip extends Widget {
    // ==== Shared translation keys (fixed; per-add-on keys come via the catalogue entries).

    /** Title line while promoting. */
    public static final String KEY_TITLE = "addon.swinginglanterns.promo.title";

    /** Body text below the title while promoting. */
    public static final String KEY_BODY = "addon.swinginglanterns.promo.body";

    /** Label of the "see all" link. */
    public static final String KEY_OPEN = "addon.swinginglanterns.promo.open";

    /** Label of the hide button. */
    public static final String KEY_HIDE = "addon.swinginglanterns.promo.hide";

    /** Title line when every add-on is installed. */
    public static final String KEY_SUMMARY = "addon.swinginglanterns.installed_summary";

    /** Tile status for an installed add-on. */
    public static final String KEY_INSTALLED = "addon.swinginglanterns.installed";

    /** Tile status for a not-yet-installed add-on. */
    public static final String KEY_NOT_INSTALLED = "addon.swinginglanterns.not_installed";

    // ==== Geometry.

    /** Height of the icon-tile row, in GUI px. */
    public static final int TILE_H = 28;

    private static final int TITLE_H = 12;
    /**
     * Body and tile name lines step by BODY_H - 2 = 10 px, not by BODY_H.
     */
    private static final int BODY_H = 12;
    private static final int TILE_GAP = 6;
    private static final int BOTTOM_GAP = 4;    // trailing breathing room below the content
    private static final int LINK_GAP = 8;      // between title and links
    private static final int BODY_MAX_LINES = 2;        // long translations wrap, then get trimmed
    private static final int LINKS_ROW_GAP = 4;
    private static final int TILE_ICON = 20;    // icon footprint inside a tile
    private static final int TILE_TEXT_X = 28;  // name text x, relative to the tile (clear of the icon)
    private static final int MARK_SPACE = 14;   // status-mark column reserved on the right
    private static final int MARK_PAD = 4;      // mark ↔ edge gap
    private static final float MISSING_ALPHA = 0.5f;    // not-installed tile content opacity at rest

    // ==== Content + callbacks.

    private final List<OfficialAddon> addons;
    private final Tile[] tiles;
    private final TextLink seeAll;
    private final UiButton hide;
    private Consumer<OfficialAddon> onOpenAddon;
    private Runnable onSeeAll;
    private Runnable onHide;

    // ==== Text state, cached per translation epoch (re-resolved on a language switch).

    private int textEpoch = Integer.MIN_VALUE;
    private String title = "";
    private String body = "";
    private String installedText = "";
    private String missingText = "";
    private boolean allInstalled;
    private boolean linksOnTitleLine = true;
    private final String[] bodyLines = new String[BODY_MAX_LINES];
    private int bodyCount;

    public PromoStrip(List<OfficialAddon> addons) {
        // The tiles are built once from this copy, so the catalogue cannot change afterwards.
        // List.copyOf throws on a null list or a null element.
        this.addons = List.copyOf(addons); // defensive immutable copy
        this.tiles = new Tile[this.addons.size()];
        for (int i = 0; i < tiles.length; i++) tiles[i] = new Tile(this.addons.get(i));
        this.seeAll = new TextLink(KEY_OPEN, this::seeAllClicked);
        this.hide = UiButton.of(UiButton.Variant.GHOST, KEY_HIDE, this::hideClicked);
    }

    // ==== Callbacks.

    /** Invoked when the player activates a tile, with that tile's add-on. */
    public PromoStrip onOpenAddon(Consumer<OfficialAddon> onOpenAddon) {
        this.onOpenAddon = onOpenAddon;
        return this;
    }

    /** Invoked by the "see all" link. */
    public PromoStrip onSeeAll(Runnable onSeeAll) {
        this.onSeeAll = onSeeAll;
        return this;
    }

    /** Invoked by the hide button. */
    public PromoStrip onHide(Runnable onHide) {
        this.onHide = onHide;
        return this;
    }

    // ==== Installed state.

    /**
     * Resolves each tile's installed-ness through the predicate and recomputes
     * {@link #allInstalled()}. It does <em>not</em> invalidate this widget's layout.
     */
    public void setInstalled(Predicate<String> installedModId) {
        boolean all = true;
        for (Tile t : tiles) {
            // The predicate is queried once per tile with its modId. An empty catalogue makes
            // allInstalled true, though before the first call allInstalled is false.
            t.installed = installedModId.test(t.addon.modId());
            all &= t.installed;
        }
        this.allInstalled = all;
        // The title text depends on this flag — re-resolve on the next layout/draw.
        this.textEpoch = Integer.MIN_VALUE;
    }

    /**
     * True when every catalogued add-on is installed — the caller may apply policy here (e.g.
     * hide the whole strip).
     */
    public boolean allInstalled() {
        return allInstalled;
    }

    /** Whether tile {@code i}'s add-on is installed (after {@link #setInstalled}). */
    public boolean installed(int i) {
        return tiles[i].installed;
    }

    /** Tile count (= catalogue length). */
    public int tileCount() {
        return tiles.length;
    }

    /** Tile {@code i}'s widget. */
    public Widget tile(int i) {
        return tiles[i];
    }

    /** The "see all" link's widget. */
    public Widget seeAllLink() {
        return seeAll;
    }

    /** The hide button's widget. */
    public UiButton hideButton() {
        return hide;
    }

    /** The resolved title line. */
    public String titleText() {
        return title;
    }

    // ==== Focusables.

    /**
     * Inserts the tab stops in visual order: the link and hide button first when they sit on the
     * title line, then the tiles, then the link and hide button when they sit on their own row.
     */
    public void addFocusTargets(FocusChain chain) {
        // The tab order must follow the placement chosen by the last layout, so call this after
        // layout.
        if (linksOnTitleLine) {
            chain.add(seeAll);
            chain.add(hide);
        }
        for (Tile t : tiles) chain.add(t);
        if (!linksOnTitleLine) {
            chain.add(seeAll);
            chain.add(hide);
        }
    }

    /**
     * Whether the links sit on the title row, as decided by the last {@link #layout}.
     * {@code true} only while the strip promotes and the full title plus both link labels fit
     * the width with a gap between.
     */
    public boolean linksOnTitleLine() {
        return linksOnTitleLine;
    }

    // ==== Self-sizing layout.

    public int layout(UiContext ctx, int x, int y, int width) {
        refreshText(ctx);
        int right = x + width;
        boolean promote = !allInstalled;

        seeAll.setVisible(promote);
        hide.setVisible(promote);
        int hideW = hide.preferredWidth(ctx);
        int linkW = seeAll.preferredWidth(ctx);
        // The two LINK_GAP terms cancel, so linksW is just linkW + hideW and the link's right edge
        // touches the hide button. For example, linkW 40 and hideW 30 give linksW 70.
        int linksW = linkW + LINK_GAP - LINK_GAP + hideW; // link directly followed by the hide button

        // Title-line fit is measured: full title + gap + links vs. the width.
        linksOnTitleLine = promote && ctx.textWidth(title) + LINK_GAP + linksW <= width;
        if (promote && linksOnTitleLine) {
            // The 16 px button starts 4 px above y, so its bottom edge lines up with the title
            // line's bottom at y + 12.
            hide.setBounds(right - hideW, y - 4, hideW, 16);
            // Right-aligned by linksW, so the link ends exactly where the hide button starts.
            seeAll.setBounds(right - linksW, y, linkW, TITLE_H);
        }

        // Body: wrap to at most two lines; the rest is joined into the last line and trimmed.
        bodyCount = 0;
        if (promote) {
            // The max keeps the wrap width positive for a zero or negative width.
            List<String> wrapped = ctx.wrap(body, Math.max(1, width));
            bodyCount = Math.min(BODY_MAX_LINES, wrapped.size());
            for (int i = 0; i < bodyCount; i++) bodyLines[i] = wrapped.get(i);
            // bodyCount is at least 1 whenever this holds, so bodyCount - 1 is a valid index.
            // Every wrapped line from the last kept one onward is merged and trimmed to the width.
            if (wrapped.size() > bodyCount) {
                bodyLines[bodyCount - 1] = ctx.trim(String.join(" ", wrapped.subList(bodyCount - 1, wrapped.size())), width);
            }
        }
        // Rows stack as title (12), then 2 px plus 10 px per body line (BODY_H - 2, the same step
        // render uses), then 2 px. For example, two body lines put the tiles at y + 36. With
        // everything installed the body is skipped and the tiles sit at y + 14.
        int tilesY = y + TITLE_H + (promote ? 2 + bodyCount * (BODY_H - 2) : 0) + 2;

        // ==== Tiles: one row, the width split evenly between them.
        int n = tiles.length;
        // Gaps come off first and the rest is split evenly. For example, width 200 with 3 tiles:
        // usable 188, base 62, extra 2, widths 62, 63, 63, which plus two 6 px gaps fill exactly
        // 200. With no tiles the loop never runs.
        int usable = Math.max(0, width - TILE_GAP * (n - 1));
        int base = n == 0 ? 0 : usable / n;
        int extra = usable - base * n;
        int at = x;
        for (int ti = 0; ti < n; ti++) {
            // Exactly the last `extra` tiles (indices n - extra .. n - 1) get one extra pixel, so
            // the row always ends at x + width.
            int tw = base + (ti >= n - extra ? 1 : 0); // the last tiles absorb the remainder
            tiles[ti].setBounds(at, tilesY, tw, TILE_H);
            at += tw + TILE_GAP;
        }
        int bottom = tilesY + TILE_H;

        // ==== Own row below the tiles: link on the left, hide button on the right.
        if (promote && !linksOnTitleLine) {
            int rowY = bottom + BOTTOM_GAP;
            hide.setBounds(right - hideW, rowY, hideW, 16);
            // The link is offset 3 px into the 16 px row and capped at the width so a long label
            // is trimmed rather than overflowing.
            seeAll.setBounds(x, rowY + 4 - 1, Math.min(linkW, width), TITLE_H);
            bottom = rowY + 16;
        }

        // Worked heights: promoting with two body lines is 68 with the links on the title line and
        // 88 with them on their own row; everything installed is 46.
        setBounds(x, y, width, bottom + BOTTOM_GAP - y);
        return h;
    }

    /** Re-resolves the words and per-tile names when the text epoch moved (language switch). */
    private void refreshText(UiContext ctx) {
        // setInstalled resets textEpoch to Integer.MIN_VALUE, which makes this check fail and
        // forces a re-resolve.
        if (textEpoch == ctx.textEpoch()) return;
        textEpoch = ctx.textEpoch();
        // The title is the only text that depends on allInstalled, which is why setInstalled must
        // invalidate the epoch.
        title = ctx.tr(allInstalled ? KEY_SUMMARY : KEY_TITLE);
        body = ctx.tr(KEY_BODY);
        installedText = ctx.tr(KEY_INSTALLED);
        missingText = ctx.tr(KEY_NOT_INSTALLED);
        for (Tile t : tiles) t.name = ctx.tr(t.addon.key("name"));
    }

    // ==== Render + input dispatch.

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        // A language switch or setInstalled is picked up here by re-running layout with the
        // current bounds, which may change h without the surrounding layout knowing.
        if (textEpoch != ctx.textEpoch()) layout(ctx, x, y, w); // text changed since the last layout
        int right = x + w;
        // With the links on the title line the title is trimmed to end LINK_GAP before the link;
        // otherwise it may use the full width.
        int titleRoom = (linksOnTitleLine ? seeAll.x() - LINK_GAP : right) - x;
        // The max keeps the trim width non-negative when the link sits at or left of x.
        c.text(ctx.trim(title, Math.max(0, titleRoom)), x, y + 1, Theme.TEXT_PRIMARY, false);
        if (!allInstalled) {
            for (int i = 0; i < bodyCount; i++) {
                c.text(bodyLines[i], x, y + TITLE_H + 1 + i * (BODY_H - 2), Theme.TEXT_SECONDARY, false);
            }
            seeAll.draw(c, ctx);
            hide.draw(c, ctx);
        }
        fitTiles(ctx);
        for (Tile t : tiles) t.draw(c, ctx);
    }

    /**
     * Fits each tile for its current width, then normalizes across the row: if any tile puts its
     * mark on the icon, all do; the status line shows only if every tile can show it.
     */
    private void fitTiles(UiContext ctx) {
        // The row is normalized after every fit: one tile with its mark on the icon moves all
        // marks there, and one tile without room hides every status line. With no tiles neither
        // loop runs.
        boolean anyOnIcon = false, allStatus = true;
        for (Tile t : tiles) {
            t.fit(ctx);
            anyOnIcon |= t.fitMarkOnIcon;
            allStatus &= t.fitStatusShown;
        }
        for (Tile t : tiles) {
            t.markOnIcon = t.fitMarkOnIcon || anyOnIcon;
            t.statusShown = t.fitStatusShown && allStatus;
        }
    }

    /** Tile {@code i}'s mark placement after the last render's group fit. */
    public boolean markOnIcon(int i) {
        return tiles[i].markOnIcon;
    }

    /** Tile {@code i}'s status-line visibility after the last render's group fit. */
    public boolean statusShown(int i) {
        return tiles[i].statusShown;
    }

    private void seeAllClicked() {
        if (onSeeAll != null) onSeeAll.run();
    }

    private void hideClicked() {
        if (onHide != null) onHide.run();
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!isVisible()) return false;
        // The link and hide button get the press before any tile.
        if (seeAll.mouseDown(mx, my, button, ctx) || hide.mouseDown(mx, my, button, ctx)) return true;
        for (Tile t : tiles) if (t.mouseDown(mx, my, button, ctx)) return true;
        return false;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        // Unlike mouseDown there is no visibility check, so a press that began before the strip
        // was hidden can still release and clear its held flag.
        if (seeAll.mouseUp(mx, my, button, ctx) || hide.mouseUp(mx, my, button, ctx)) return true;
        for (Tile t : tiles) if (t.mouseUp(mx, my, button, ctx)) return true;
        return false;
    }

    // ==== A tile ====

    /**
     * One add-on tile: icon (bundled logo, else the fallback item), the resolved name wrapped to
     * the tile's width (see {@link #fit}), an optional status line, and an installed mark —
     * {@link Sprites#CHECK} when installed, {@link Sprites#PLUS} otherwise. Not-installed content
     * is dimmed until hovered or focused. Opens the add-on on activation.
     */
    private final class Tile extends Widget {
        private final OfficialAddon addon;
        private boolean installed;
        private String name = "";
        private float hover;               // 0 rest … 1 pointed (eased)
        private boolean held;

        private boolean iconResolved;
        private UiTexture icon;
        private UiItem item;
        // Name lines from the last fit — re-derived when the width or text epoch changes.
        private String[] nameLines = new String[0];
        // Per-tile fit result, and the row-normalized values that render actually uses.
        private boolean fitMarkOnIcon;
        private boolean fitStatusShown;
        private boolean markOnIcon;
        private boolean statusShown;
        private int fitWidth = -1;
        private int fitEpoch = Integer.MIN_VALUE;

        Tile(OfficialAddon addon) {
            this.addon = Objects.requireNonNull(addon, "addon");
            setFocusable(true);
        }

        /**
         * Decides how this tile spends its width (only when width or language changes): the name
         * on one line with the status line below; else up to two lines of whole words beside the
         * mark column, or wider with the mark moved onto the icon; else dropping leading words
         * until the rest fits; else letter-broken into at most two trimmed lines.
         */
        private void fit(UiContext ctx) {
            // Fitting is cached on width and text epoch, so fitTiles can run on every render
            // cheaply.
            if (fitWidth == w && fitEpoch == ctx.textEpoch()) return;
            fitWidth = w;
            fitEpoch = ctx.textEpoch();
            // For a 100 px tile, full is 58 (keeps the 14 px mark column) and twoLine is 68 (keeps
            // only the 4 px edge pad, so the mark must move onto the icon).
            int full = Math.max(1, w - TILE_TEXT_X - MARK_SPACE);
            int twoLine = Math.max(1, w - TILE_TEXT_X - MARK_PAD);
            // Runs of spaces are collapsed so that wholeWords' join-and-compare test can succeed.
            // With a double space the rejoined lines would never equal the name.
            String nameFit = name.trim().replaceAll(" +", " ");
            // The status line is drawn at y + 15, where a second name line would go, so it is only
            // possible when the whole name fits on one line beside the mark column.
            fitStatusShown = ctx.textWidth(nameFit) <= full;
            if (fitStatusShown) {
                nameLines = new String[] { nameFit };
                fitMarkOnIcon = false;
                return;
            }
            List<String> lines = wholeWords(ctx, nameFit, full);
            fitMarkOnIcon = false;
            if (lines == null) {
                lines = wholeWords(ctx, nameFit, twoLine);
                fitMarkOnIcon = lines != null;
            }
            String rest = nameFit;
            // Drops one leading word per pass; the name was trimmed, so a space is never at index
            // 0. A rest that fits on one line ends the loop with the mark left in its column, but
            // the status line stays hidden.
            while (lines == null && rest.indexOf(' ') > 0) {
                rest = rest.substring(rest.indexOf(' ') + 1);
                if (ctx.textWidth(rest) <= full) {
                    lines = List.of(rest);
                    fitMarkOnIcon = false;
                    continue;
                }
                lines = wholeWords(ctx, rest, twoLine);
                fitMarkOnIcon = lines != null;
            }
            // Last resort: wrap is allowed to break inside words, only the first two pieces are
            // kept, each trimmed to twoLine, and the mark goes onto the icon.
            if (lines == null) {
                List<String> broken = ctx.wrap(nameFit, twoLine);
                int count = Math.min(2, broken.size());
                lines = new ArrayList<>(count);
                for (int i = 0; i < count; i++) lines.add(ctx.trim(broken.get(i), twoLine));
                fitMarkOnIcon = true;
            }
            nameLines = lines.toArray(new String[0]);
        }

        /** The name wrapped so no line ever splits a word, or {@code null} when it will not fit two lines whole. */
        private List<String> wholeWords(UiContext ctx, String name, int width) {
            List<String> lines = ctx.wrap(name, width);
            // Rejoining with single spaces reproduces the name only when wrap split it purely at
            // spaces. A word broken across lines, or more than two lines, yields null.
            return lines.size() <= 2 && String.join(" ", lines).equals(name) ? lines : null;
        }

        @Override
        public void tick(float dtMs) {
            float t = isHovered() || isFocused() ? 1 : 0;
            if (hover != t) hover = Easing.approach(hover, t, dtMs, Theme.Motion.HOVER_TAU_MS);
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
            // The logo's existence is checked once, on first render, and not re-checked; without
            // it the fallback item is drawn.
            if (!iconResolved) {
                iconResolved = true;
                UiTexture logo = Sprites.addonIcon(addon);
                icon = ctx.platform().textureExists(logo) ? logo : null;
                item = UiItem.of(addon.fallbackItems());
            }
            int r = 2;
            // Holding gives the full background shift; hover alone gives at most half.
            int bg = Theme.lerpArgb(Theme.SURFACE_2, Theme.SURFACE_3, held ? 1 : hover * 0.5f);
            int border = Theme.lerpArgb(Theme.BORDER_SUBTLE, Theme.AMBER_LO, hover);
            Paint.roundPanel(c, x, y, w, h, r, bg, border);

            // Not-installed tiles are dimmed at rest and brighten as hover eases in.
            float dim = installed ? 1f : Easing.lerp(MISSING_ALPHA, 1f, hover);
            // Alpha is pushed only when dimming, and popped under the same flag so the push and
            // pop always pair.
            boolean faded = dim < 1f;
            if (faded) c.pushAlpha(dim);
            int iy = y + (h - TILE_ICON) / 2;
            if (icon != null) {
                Sprites.drawWhole(c, icon, x + 4, iy, TILE_ICON, TILE_ICON, Theme.WHITE);
            } else {
                c.item(item, x + 6, y + (h - 16) / 2);
            }
            for (int li = 0; li < nameLines.length; li++) {
                c.text(nameLines[li], x + TILE_TEXT_X, y + 5 + li * (BODY_H - 2), Theme.TEXT_PRIMARY, false);
            }
            if (statusShown) {
                int textRoom = Math.max(0, w - TILE_TEXT_X - MARK_SPACE);
                c.text(ctx.trim(installed ? installedText : missingText, textRoom), x + TILE_TEXT_X,
                        y + 15, installed ? Theme.GREEN_HI : Theme.TEXT_MUTED, false);
            }
            if (faded) c.popAlpha();

            // The mark stays outside the fade — it is status, not content.
            int mx = markOnIcon ? x + 4 + TILE_ICON - Sprites.CHECK.w() + 2 : x + w - MARK_PAD - Sprites.CHECK.w();
            int my = markOnIcon ? y + 2 : y + MARK_PAD;
            Sprites.draw(c, installed ? Sprites.CHECK : Sprites.PLUS, mx, my,
                    installed ? Theme.GREEN : Theme.AMBER);

            if (showsFocusRing(ctx)) Paint.focusRing(c, x, y, w, h, r);
            if (isHovered()) ctx.requestCursor(UiCursor.POINTER);
        }

        @Override
        protected void offerTooltip(UiContext ctx) {
            ctx.requestTooltip(this, name, installed ? installedText : missingText, x, y, w, h, !isHovered());
        }

        private void activate(UiContext ctx) {
            ctx.play(UiSound.CLICK);
            if (onOpenAddon != null) onOpenAddon.accept(addon);
        }

        @Override
        public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
            // Activation happens only on a release inside the tile, so dragging out before
            // releasing cancels it.
            if (button == 0 && contains(mx, my)) {
                held = true;
                ctx.capture(this, button, mx, my);
                ctx.focus().focus(this, false);
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
            // Drags are consumed for as long as a press is held.
            return held;
        }

        @Override
        public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
            if (held && button == 0) {
                held = false;
                if (contains(mx, my)) activate(ctx);
                return true;
            }
            return false;
        }

        @Override
        public void pointerCancelled(UiContext ctx) {
            held = false;
        }

        @Override
        public boolean key(int key, int mods, UiContext ctx) {
            // Activation keys with Ctrl held are left for other handlers.
            if (isFocused() && UiKeys.activate(key) && !UiKeys.ctrl(mods)) {
                activate(ctx);
                return true;
            }
            return false;
        }

        @Override
        public String narration(UiContext ctx) {
            return name;
        }
    }

    // ==== A text link ====

    /**
     * A plain action link: hover/focus tints the label and draws a hairline under it.
     * {@code key} is re-translated whenever the text epoch changes, so a language switch
     * relabels in place.
     */
    private static final class TextLink extends Widget {
        private final String key;
        private final Runnable onClick;
        private String label = "";
        private int epoch = Integer.MIN_VALUE;
        private boolean held;

        TextLink(String key, Runnable onClick) {
            this.key = key;
            this.onClick = onClick;
            setFocusable(true);
        }

        private String label(UiContext ctx) {
            // The label is translated lazily, so preferredWidth and narration also see the current
            // language.
            if (epoch != ctx.textEpoch()) {
                epoch = ctx.textEpoch();
                label = ctx.tr(key);
            }
            return label;
        }

        int preferredWidth(UiContext ctx) {
            return ctx.textWidth(label(ctx));
        }

        @Override
        protected void render(UiCanvas c, UiContext ctx) {
            // Trimmed to the bounds width, which the own-row layout may cap below the label's
            // width.
            String text = ctx.trim(label(ctx), w);
            boolean hot = isHovered() || showsFocusRing(ctx);
            int colour = hot ? Theme.AMBER_HI : Theme.AMBER;
            c.text(text, x, y + 1, colour, false);
            // The underline spans only the drawn, possibly trimmed, text, 10 px below the top.
            if (hot) Paint.hairlineH(c, x, x + ctx.textWidth(text), y + 1 + 9,
                    colour);
            if (isHovered()) ctx.requestCursor(UiCursor.POINTER);
        }

        private void activate(UiContext ctx) {
            ctx.play(UiSound.CLICK);
            onClick.run();
        }

        @Override
        public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
            if (button == 0 && contains(mx, my)) {
                held = true;
                ctx.capture(this, button, mx, my);
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
            if (held && button == 0) {
                held = false;
                if (contains(mx, my)) activate(ctx);
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
            return held;
        }

        @Override
        public void pointerCancelled(UiContext ctx) {
            held = false;
        }

        @Override
        public boolean key(int key, int mods, UiContext ctx) {
            if (isFocused() && UiKeys.activate(key) && !UiKeys.ctrl(mods)) {
                activate(ctx);
                return true;
            }
            return false;
        }

        @Override
        public String narration(UiContext ctx) {
            return label(ctx);
        }
    }
}
