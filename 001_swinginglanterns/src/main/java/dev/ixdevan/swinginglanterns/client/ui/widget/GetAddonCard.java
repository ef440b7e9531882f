package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.addons.StoreLinks;
import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiTexture;
import dev.ixdevan.swinginglanterns.client.ui.input.FocusChain;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * A card for one {@link OfficialAddon}: icon, name with a FREE badge, pitch, three feature bullets, a
 * "Try" toggle and Modrinth/CurseForge link buttons. The copy comes from the add-on's {@code addon.<id>.*}
 * keys; this class supplies only the presentation.
 *
 * <p>Layout places everything inside the given inner rect and resizes the card to its content.
 */
public class GetAddonCard extends Widget {

    public static final String KEY_FREE_BADGE = "addon.swinginglanterns.free_badge";
    public static final String KEY_COMING_SOON = "addon.swinginglanterns.coming_soon";
    public static final String KEY_TRY = "addon.swinginglanterns.try";
    public static final String KEY_TRY_STOP = "addon.swinginglanterns.try.stop";
    /** Hint taking the loader name and the Minecraft version. */
    public static final String KEY_GET_HINT = "addon.swinginglanterns.get_hint";

    /** Icon size. */
    public static final int ICON = 40;

    private static final int PAD = 6;
    private static final int ACCENT_W = 2;
    private static final int ACCENT_INSET = 4;
    private static final int TEXT_GAP = 6;
    private static final int TITLE_Y = 8;
    private static final int BADGE_GAP = 4;
    private static final int PITCH_GAP = 12;
    private static final int BULLET_GAP = 3;
    private static final int BULLET_TEXT_X = 7;
    private static final int SECTION_GAP = 4;
    private static final int BUTTON_H = 18;
    private static final int BUTTON_GAP = 4;
    private static final int RIGHT_PAD = 8;
    private static final int GLOW_SPREAD = 8;

    private static final float BOB_PX = 1.5f;
    /** The free shimmer: per-column opacity of the band, one pixel per entry. */
    private static final float[] SHIMMER = {0.12f, 0.25f, 0.4f, 0.5f, 0.4f, 0.25f, 0.12f};
    /** Duration of one shimmer sweep. */
    private static final float SHIMMER_MS = 600f;

    private static final int FEATURES = 3;

    private final OfficialAddon addon;
    private final Optional<String> modrinthUrl;
    private final Optional<String> curseforgeUrl;

    private final UiButton tryButton;
    private final UiButton modrinth;
    private final UiButton curseforge;
    private final Badge free = new Badge(Badge.Variant.FREE, KEY_FREE_BADGE);
    private final Badge comingSoon = new Badge(Badge.Variant.MUTED, KEY_COMING_SOON);

    private Consumer<OfficialAddon> onTry;
    private Consumer<String> onOpenLink;
    private boolean demoActive;
    /** The last context seen, used by the link buttons' callbacks. */
    private UiContext eventCtx;

    // ---- lazy content (epoch-stamped) ----
    private int textEpoch = Integer.MIN_VALUE;
    private String name = "";
    private String pitch = "";
    private final String[] features = new String[FEATURES];
    /** null for a coming-soon card or an unknown loader/version. */
    private String hint;

    private List<String> pitchLines = List.of();
    private final List<List<String>> featureLines = new ArrayList<>(List.of(List.of(), List.of(), List.of()));
    private final int[] featureTops = new int[FEATURES];
    private List<String> hintLines = List.of();

    // ---- lazy icon (resolved once; the bundled logo may be absent) ----
    private boolean iconResolved;
    private UiTexture iconTexture;
    private UiItem iconItem;

    // ---- layout cache for draw ----
    private int textX;
    private int pitchY;
    private int bulletsY;
    private int buttonsY;
    private int hintY;

    /** When the free shimmer started; {@code Long.MIN_VALUE} while idle. */
    private long shimmerStart = Long.MIN_VALUE;

    public GetAddonCard(OfficialAddon addon, Optional<String> modrinthUrl, Optional<String> curseforgeUrl) {
        this.addon = Objects.requireNonNull(addon, "addon");
        // A null Optional is treated as no link.
        this.modrinthUrl = modrinthUrl == null ? Optional.empty() : modrinthUrl;
        this.curseforgeUrl = curseforgeUrl == null ? Optional.empty() : curseforgeUrl;

        tryButton = UiButton.of(UiButton.Variant.SECONDARY, KEY_TRY, this::tryClicked).icon(Sprites.EYE);
        modrinth = new UiButton(UiButton.Variant.MODRINTH, () -> open(this.modrinthUrl)).label("Modrinth");
        curseforge = new UiButton(UiButton.Variant.CURSEFORGE, () -> open(this.curseforgeUrl)).label("CurseForge");
        // Link buttons without a URL stay hidden, which is also what makes the card read as coming
        // soon.
        modrinth.setVisible(this.modrinthUrl.isPresent());
        curseforge.setVisible(this.curseforgeUrl.isPresent());
        tryButton.setVisible(true);
    }

    /** A card with the store links for this add-on on the given version and loader. */
    public static GetAddonCard forCatalogue(OfficialAddon addon, String mcVersion, String loaderName) {
        return new GetAddonCard(addon,
                StoreLinks.modrinth(addon, mcVersion, loaderName),
                StoreLinks.curseforge(addon));
    }

    public OfficialAddon addon() {
        return addon;
    }

    // ===== configuration =====

    public GetAddonCard onTry(Consumer<OfficialAddon> onTry) {
        this.onTry = onTry;
        return this;
    }

    public GetAddonCard onOpenLink(Consumer<String> onOpenLink) {
        this.onOpenLink = onOpenLink;
        return this;
    }

    /** Flips the Try button between its "try" and "stop" states. */
    public void setDemoActive(boolean active) {
        if (demoActive != active) {
            demoActive = active;
            tryButton.labelKey(active ? KEY_TRY_STOP : KEY_TRY)
                    .icon(active ? Sprites.CLOSE : Sprites.EYE);
        }
    }

    public boolean demoActive() {
        return demoActive;
    }

    /** A card with no store links reads as "coming soon". */
    public boolean comingSoon() {
        return modrinthUrl.isEmpty() && curseforgeUrl.isEmpty();
    }

    /** Starts the free shimmer now; a no-op without ambient motion. */
    public void startShimmer(UiContext ctx) {
        if (ctx.ambientMotion()) {
            shimmerStart = ctx.now();
        }
    }

    // ===== child access =====

    public UiButton tryButton() {
        return tryButton;
    }

    public UiButton modrinthButton() {
        return modrinth;
    }

    public UiButton curseforgeButton() {
        return curseforge;
    }

    public String hintText() {
        return hint;
    }

    /** Ordered tab focus: the Try button, then the store links. */
    public void addFocusTargets(FocusChain chain) {
        chain.add(tryButton);
        chain.add(modrinth);
        chain.add(curseforge);
    }

    // ===== layout / draw =====

    /**
     * Lays out at {@code (x, y)} within a {@code width}-wide inner rect and resizes to fit. Returns the
     * resolved height.
     */
    public int layout(UiContext ctx, int x, int y, int width) {
        refreshText(ctx);

        int right = x + width;
        textX = x + PAD + ICON + TEXT_GAP;
        // Width is kept at least 1 so wrapping never receives zero or a negative width.
        int textW = Math.max(1, right - RIGHT_PAD - textX);

        // Pitch: wrapped below the title row.
        pitchY = y + TITLE_Y + PITCH_GAP;
        pitchLines = ctx.wrap(pitch, textW);
        // Text lines are 10 px apart. With y = 0 and two pitch lines, pitchY is 20 and bulletsY is
        // 20 + 20 + 4 = 44.
        bulletsY = pitchY + pitchLines.size() * 10 + SECTION_GAP;

        // Feature bullets: each wraps at the bullet's own indent so continuation lines align under
        // the text, not under the marker.
        int bulletRoom = Math.max(1, right - RIGHT_PAD - textX - BULLET_TEXT_X);
        int bulletLines = 0;
        for (int i = 0; i < FEATURES; i++) {
            List<String> lines = ctx.wrap(features[i], bulletRoom);
            featureLines.set(i, lines);
            // featureTops holds each bullet's first line index, and an empty bullet still takes
            // one line. For example, bullets wrapping to 2, 1 and 0 lines get tops 0, 2 and 3, for
            // 4 lines in all.
            featureTops[i] = bulletLines;
            bulletLines += Math.max(1, lines.size());
        }

        int textBottom = bulletsY + bulletLines * 10;
        // The button row starts below both the icon block and the text block.
        buttonsY = Math.max(y + PAD + ICON, textBottom) + SECTION_GAP;

        // The Try button takes the wider of its two labels, so its width stays the same when it
        // flips between try and stop.
        int tryW = tryButton.isVisible() ? Math.max(tryButton.preferredWidth(ctx), widestTryLabel(ctx)) : 0;
        tryButton.setBounds(x + PAD, buttonsY, tryW, BUTTON_H);

        int mw = modrinth.isVisible() ? modrinth.preferredWidth(ctx) : 0;
        int cw = curseforge.isVisible() ? curseforge.preferredWidth(ctx) : 0;
        int storesW = mw + cw + (mw > 0 && cw > 0 ? BUTTON_GAP : 0);
        // Without store links the "Coming soon" badge takes their place at the row's right end.
        if (comingSoon()) {
            storesW = comingSoon.preferredWidth(ctx);
        }

        // Right-align the link buttons; when the row cannot fit they wrap to their own line.
        int storesY = buttonsY;
        int left = x + PAD + (tryW > 0 ? tryW + BUTTON_GAP : 0);
        // If the Try button and the links together overrun the right pad, the links drop one row
        // plus a gap lower.
        if (left + storesW > right - RIGHT_PAD) {
            storesY = buttonsY + BUTTON_H + BUTTON_GAP;
        }
        int at = right - RIGHT_PAD;
        if (comingSoon()) {
            // Centred vertically on the button row.
            comingSoon.setBounds(at - storesW, storesY + 4, storesW, 10);
        }
        // Buttons are placed right to left: the second link sits at the far right, and the first
        // sits left of it after a gap.
        if (cw > 0) {
            at -= cw;
            curseforge.setBounds(at, storesY, cw, BUTTON_H);
            at -= BUTTON_GAP;
        }
        if (mw > 0) {
            at -= mw;
            modrinth.setBounds(at, storesY, mw, BUTTON_H);
        }

        boolean anyRow = tryW > 0 || storesW > 0;
        // With no button row at all, the bottom is pulled up by the gap that would have preceded
        // it.
        int bottom = anyRow ? Math.max(buttonsY, storesY) + BUTTON_H : buttonsY - BUTTON_GAP;

        // Loader/version hint below the buttons, when there is one.
        hintY = bottom + SECTION_GAP;
        // The hint wraps across the whole inner width from the left pad, not from textX.
        hintLines = hint == null ? List.of() : ctx.wrap(hint, Math.max(1, width - PAD - RIGHT_PAD));
        bottom = hintLines.isEmpty() ? bottom + PAD : hintY + hintLines.size() * 10 + PAD - 2;

        setBounds(x, y, width, bottom - y);
        // h is read after setBounds, so this is the height just applied.
        return h;
    }

    /** Stable width for the Try button: the wider of its two labels plus icon and padding. */
    private int widestTryLabel(UiContext ctx) {
        int widest = Math.max(ctx.textWidth(ctx.tr(KEY_TRY)), ctx.textWidth(ctx.tr(KEY_TRY_STOP)));
        return widest + Sprites.EYE.w() + 4 + 16;
    }

    /** Resolves name/pitch/bullets/hint for the current language and loader. */
    private void refreshText(UiContext ctx) {
        // Text is resolved once per text epoch. Loader and version are read again only when the
        // epoch changes.
        if (textEpoch == ctx.textEpoch()) {
            return;
        }
        textEpoch = ctx.textEpoch();
        name = ctx.tr(addon.key("name"));
        pitch = ctx.tr(addon.key("pitch"));
        for (int i = 0; i < FEATURES; i++) {
            features[i] = ctx.tr(addon.key("f" + (i + 1)));
        }
        String loader = loaderDisplayName(ctx.platform().loaderName());
        String version = ctx.platform().minecraftVersion();
        // There is no hint for a coming-soon card, an unknown loader, or a missing or empty
        // version.
        hint = !comingSoon() && loader != null && version != null && !version.isEmpty()
                ? ctx.tr(KEY_GET_HINT, loader, version) : null;
    }

    /**
     * The loader's display name, or {@code null} for a loader without a known name.
     */
    public static String loaderDisplayName(String loaderName) {
        if (loaderName == null) {
            return null;
        }
        // Lower-casing with Locale.ROOT keeps the match independent of the user's locale casing
        // rules.
        return switch (loaderName.toLowerCase(Locale.ROOT)) {
            case "fabric" -> "Fabric";
            case "neoforge" -> "NeoForge";
            case "forge" -> "Forge";
            default -> null;
        };
    }

    /** The bundled icon is used only if the platform reports it exists; otherwise a fallback item. */
    private void resolveIcon(UiContext ctx) {
        if (iconResolved) {
            return;
        }
        // The flag is set before the lookups, so resolution runs once even when no bundled icon
        // exists.
        iconResolved = true;
        UiTexture bundled = Sprites.addonIcon(addon);
        iconTexture = ctx.platform().textureExists(bundled) ? bundled : null;
        iconItem = UiItem.of(addon.fallbackItems());
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        // The link button callbacks take no context, so the last one seen here is kept for them.
        eventCtx = ctx;
        // A language change since the last layout triggers a fresh layout at the current bounds
        // before drawing.
        if (textEpoch != ctx.textEpoch()) {
            layout(ctx, x, y, w);
        }
        resolveIcon(ctx);

        // Shell: panel with a hover border, plus the accent stripe on the card's left edge.
        Paint.roundPanel(c, x, y, w, h, 3, Theme.PANEL, isHovered() ? Theme.BORDER_STRONG : Theme.BORDER_SUBTLE);
        c.fill(x, y + ACCENT_INSET, x + ACCENT_W, y + h - ACCENT_INSET, Theme.AMBER);

        // Icon block over a glow; both bob gently when ambient motion is on.
        boolean ambient = ctx.ambientMotion();
        // The wave value (0 to 1) is stretched to ±1.5 px and rounded. A value of 0 gives
        // round(-1.5) = -1 px, and 1 gives round(1.5) = 2 px.
        int bob = ambient ? Math.round((Easing.wave01(ctx.now(), Theme.Motion.GET_CARD_BOB_MS) * 2f - 1f) * BOB_PX) : 0;
        int ix = x + PAD;
        int iy = y + PAD + bob;
        // The glow overhangs the icon by GLOW_SPREAD on every side: 40 + 2 × 8 = 56 px square.
        Sprites.drawWhole(c, Sprites.GLOW, ix - GLOW_SPREAD, iy - GLOW_SPREAD,
                ICON + 2 * GLOW_SPREAD, ICON + 2 * GLOW_SPREAD, Theme.GLOW);
        if (iconTexture != null) {
            Sprites.drawWhole(c, iconTexture, ix, iy, ICON, ICON, Theme.WHITE);
        } else {
            Paint.roundRect(c, ix, iy, ICON, ICON, 3, Theme.INSET);
            // A 16 px item is centred in the 40 px block at an offset of (40 - 16) / 2 = 12.
            c.item(iconItem, ix + (ICON - 16) / 2, iy + (ICON - 16) / 2);
        }

        // Title row: the add-on's name, then the FREE badge right after it.
        int right = x + w;
        int freeW = free.preferredWidth(ctx);
        // The name is trimmed to leave room for the badge and its gap.
        int nameMax = Math.max(0, right - RIGHT_PAD - textX - freeW - BADGE_GAP);
        String shownName = ctx.trim(name, nameMax);
        int nameW = ctx.textWidth(shownName);
        c.text(shownName, textX, y + TITLE_Y, Theme.TEXT_PRIMARY, false);
        // The badge follows the trimmed name's actual width, so it sits right after the visible
        // text.
        free.setBounds(textX + nameW + BADGE_GAP, y + TITLE_Y - 1, freeW, 10);
        free.draw(c, ctx);
        drawShimmer(c, ctx, textX, y + TITLE_Y, nameW);

        // Pitch.
        for (int i = 0; i < pitchLines.size(); i++) {
            c.text(pitchLines.get(i), textX, pitchY + i * 10, Theme.TEXT_SECONDARY, false);
        }

        // Feature bullets: a small diamond, then the wrapped text.
        for (int i = 0; i < FEATURES; i++) {
            int ly = bulletsY + featureTops[i] * 10;
            Sprites.draw(c, Sprites.DIAMOND, textX, ly + BULLET_GAP, Theme.AMBER);
            List<String> lines = featureLines.get(i);
            for (int j = 0; j < lines.size(); j++) {
                c.text(lines.get(j), textX + BULLET_TEXT_X, ly + j * 10, Theme.TEXT_SECONDARY, false);
            }
        }

        // Buttons (placed in layout; drawn here). An active demo outlines the Try button.
        tryButton.draw(c, ctx);
        if (demoActive && tryButton.isVisible()) {
            // The outline shifts with the press offset so it follows the button's pressed face.
            Paint.roundBorder(c, tryButton.x(), tryButton.y() + tryButton.pressOffset(),
                    tryButton.width(), tryButton.height() - tryButton.pressOffset(), 2, Theme.AMBER);
        }
        modrinth.draw(c, ctx);
        curseforge.draw(c, ctx);
        if (comingSoon()) {
            comingSoon.draw(c, ctx);
        }

        // Loader/version hint.
        for (int i = 0; i < hintLines.size(); i++) {
            c.text(hintLines.get(i), x + PAD, hintY + i * 10, Theme.TEXT_MUTED, false);
        }
    }

    /** The free shimmer: a narrow band, shaded by {@link #SHIMMER}, sweeps once across the name. */
    private void drawShimmer(UiCanvas c, UiContext ctx, int tx, int ty, int titleW) {
        if (shimmerStart == Long.MIN_VALUE) {
            return;
        }
        long elapsed = ctx.now() - shimmerStart;
        if (!ctx.ambientMotion() || elapsed >= SHIMMER_MS || elapsed < 0L) {
            // Finished or motion off: stop; a start still in the future stays pending.
            shimmerStart = elapsed < 0L ? shimmerStart : Long.MIN_VALUE;
            return;
        }
        float t = Easing.IN_OUT_SINE.apply(elapsed / SHIMMER_MS);
        int band = SHIMMER.length;
        // The band slides from fully left of the name to fully past it. With titleW 50 and a 7 px
        // band, it starts at tx - 7 when t is 0 and at tx + 50 when t is 1. The clip keeps it on
        // the name.
        int start = tx - band + Math.round(t * (titleW + band));
        c.pushClip(tx, ty - 1, tx + titleW, ty + 9);
        for (int i = 0; i < band; i++) {
            int col = start + i;
            c.fill(col, ty - 1, col + 1, ty + 9, Theme.withAlpha(Theme.AMBER_HI, SHIMMER[i]));
        }
        c.popClip();
    }

    // ===== input =====

    private void tryClicked() {
        if (onTry != null) {
            onTry.accept(addon);
        }
    }

    private void open(Optional<String> url) {
        if (url.isEmpty()) {
            return;
        }
        if (onOpenLink != null) {
            onOpenLink.accept(url.get());
        } else if (eventCtx != null) {
            eventCtx.platform().openLink(url.get());
        }
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        eventCtx = ctx;
        if (!contains(mx, my)) {
            return false;
        }
        // Only the child buttons take presses.
        return tryButton.mouseDown(mx, my, button, ctx)
                || modrinth.mouseDown(mx, my, button, ctx)
                || curseforge.mouseDown(mx, my, button, ctx);
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        eventCtx = ctx;
        // Releases are not bounds-checked, so a release outside the card still reaches the
        // buttons.
        return tryButton.mouseUp(mx, my, button, ctx)
                || modrinth.mouseUp(mx, my, button, ctx)
                || curseforge.mouseUp(mx, my, button, ctx);
    }

    @Override
    public String narration(UiContext ctx) {
        return name;
    }
}
