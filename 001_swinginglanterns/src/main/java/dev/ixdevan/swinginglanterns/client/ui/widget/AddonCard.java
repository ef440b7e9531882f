package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddons;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.core.UiTexture;
import dev.ixdevan.swinginglanterns.client.ui.input.FocusChain;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * One addon card: icon, name, state badge, an optional message, store buttons when an update is
 * needed, and setting rows while the addon is installed.
 *
 * <p>The translated text is cached and only rebuilt when {@code UiContext.textEpoch()} changes or
 * the card's state or name does.</p>
 */
public class AddonCard extends Widget {

    /**
     * The state decides the badge, the summary line, whether the header control shows, whether the
     * rows and reset button show, and whether the store row is laid out.
     */
    public enum State {
        /** content showing, the rows under the header are shown. */
        INSTALLED,
        /** {@link #KEY_OFF} badge, no summary line. */
        OFF,
        /** {@link #KEY_IDLE} badge and the idle line. */
        IDLE,
        /** mod present but under-versioned. {@link #KEY_UPDATE} badge and the two store buttons. */
        UPDATE_NEEDED
    }

    // addon state

    public static final String KEY_INSTALLED = "addon.swinginglanterns.installed";
    public static final String KEY_OFF = "addon.swinginglanterns.off";
    public static final String KEY_IDLE = "addon.swinginglanterns.idle";
    public static final String KEY_IDLE_DESC = "addon.swinginglanterns.idle.desc";
    public static final String KEY_IDLE_AMENDMENTS = "addon.swinginglanterns.idle.amendments";
    public static final String KEY_UPDATE = "addon.swinginglanterns.update";
    public static final String KEY_UPDATE_DESC = "addon.swinginglanterns.update.desc";
    public static final String KEY_UPDATE_ACTION = "addon.swinginglanterns.update.action";
    public static final String KEY_RESET_CARD = "addon.swinginglanterns.reset_card";

    /** Mod Menu's name translation key prefix. */
    public static final String MODMENU_NAME_PREFIX = "modmenu.nameTranslation.";

    /** the card icon. */
    public static final int ICON = 32;
    /** the card icon in the compact variant. */
    public static final int ICON_SMALL = 24;

    private static final int PAD = 6;
    private static final int ACCENT_W = 2;
    private static final int ACCENT_INSET = 4;
    private static final int TEXT_GAP = 6;
    private static final int NAME_Y = 8;
    private static final int SUBTITLE_GAP = 12;
    private static final int BADGE_GAP = 4;
    private static final int CONTROL_RIGHT = 8;
    private static final int CONTROL_Y = 9;
    private static final int ROW_INSET = 2;
    private static final int SUB_HEADER_H = 14;
    private static final int STORE_ROW_H = 18;
    private static final int STORE_GAP = 4;
    private static final int BOTTOM_PAD = 4;
    private static final int FOOTER_H = 20;

    /**
     * Never null; the constructor rejects null.
     */
    private final String modId;
    /**
     * Null when OfficialAddons has no entry for modId; the icon and display name then come from
     * the mod id alone.
     */
    private final OfficialAddon official;

    private State state = State.INSTALLED;
    private String typeId;
    private String nameOverride;
    private String subtitle;
    private int requiredApi;
    private int currentApi;
    private boolean compact;

    private UiItem fallbackItem;
    private Widget headerControl;
    private int controlW;
    private int controlH;

    // rows under the header

    /** a widget per row, parallel to {@link #rowHeaders}; null marks a sub-header row. */
    private final List<Widget> rowWidgets = new ArrayList<>();
    /** the heading text per row, null for a widget row. */
    private final List<String> rowHeaders = new ArrayList<>();
    /** the height per row, a widget row's own, the fixed sub-header height for a heading. */
    private final List<Integer> rowHeights = new ArrayList<>();

    /** the reset button under the rows, shown only while installed and a reset action is set. */
    private final UiButton reset;
    private Runnable onReset;

    // the update-needed store buttons

    private final UiButton modrinth;
    private final UiButton curseforge;
    private Optional<String> modrinthUrl = Optional.empty();
    private Optional<String> curseforgeUrl = Optional.empty();
    private Consumer<String> onOpenLink;

    // hover

    /** told the type id while the cursor is on the card, null once it leaves. */
    private Consumer<String> onHover;

    private final Badge badge;

    /** the context of the last event or draw, used to open a link when no {@code onOpenLink} is set. */
    private UiContext eventCtx;
    /** whether the cursor was on the card when it was last drawn, so a move off it is seen once. */
    private boolean wasHovered;
    /** the context text epoch the text was built for, reset to force a rebuild. */
    private int textEpoch = Integer.MIN_VALUE;

    private String name = "";
    /** the summary, null in the installed and off states. */
    private String message;
    private String updateAction = "";

    // render state
    private List<String> messageLines = List.of();
    private boolean iconResolved;
    private UiTexture iconTexture;
    private UiItem iconItem;
    private int iconSize = ICON;
    private int textX;
    private int headerH;
    private int messageY;
    /**
     * -1 means there is no store row; render only draws the action line and the store buttons when
     * this is 0 or more.
     */
    private int storeRowY = -1;
    private boolean badgeBelow;

    /** the accent colour per state. */
    private int accentColour() {
        return switch (state) {
            case INSTALLED -> Theme.GREEN;
            case OFF, IDLE -> Theme.TEXT_MUTED;
            case UPDATE_NEEDED -> Theme.DANGER;
        };
    }

    /**
     * @param modId the addon's id, the official addon and the icon come from it
     */
    public AddonCard(String modId) {
        this.modId = java.util.Objects.requireNonNull(modId, "modId");
        this.official = OfficialAddons.byModId(modId).orElse(null);
        this.badge = new Badge(Badge.Variant.INSTALLED, KEY_INSTALLED);
        this.reset = UiButton.icon(Sprites.RESET, this::resetClicked);
        this.modrinth = new UiButton(UiButton.Variant.MODRINTH, () -> openLink(modrinthUrl)).label("Modrinth");
        this.curseforge = new UiButton(UiButton.Variant.CURSEFORGE, () -> openLink(curseforgeUrl)).label("CurseForge");
        // Hidden until layout decides, so nothing shows before the first layout.
        reset.setVisible(false);
        modrinth.setVisible(false);
        curseforge.setVisible(false);
    }

    public String modId() {
        return modId;
    }

    public OfficialAddon official() {
        return official;
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = java.util.Objects.requireNonNull(state, "state");
        // The text is keyed by state, so force a rebuild.
        textEpoch = Integer.MIN_VALUE;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setName(String name) {
        this.nameOverride = name;
        // The name is cached text, so the override only shows after the forced rebuild.
        textEpoch = Integer.MIN_VALUE;
    }

    /**
     * Not part of the cached text. It takes effect on the next layout, which sets messageY from
     * it.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Both numbers go into KEY_UPDATE_DESC, required first, then current.
     */
    public void setUpdateNeeded(int requiredApi, int currentApi) {
        this.requiredApi = requiredApi;
        this.currentApi = currentApi;
        setState(State.UPDATE_NEEDED);
    }

    public void setCompact(boolean compact) {
        // Read only by layout, so call layout again after changing it.
        this.compact = compact;
    }

    /** the item drawn where there is no icon texture. {@code null} takes the addon's own list. */
    public void setFallbackItem(UiItem fallbackItem) {
        this.fallbackItem = fallbackItem;
        // Forces resolveIcon to pick the icon again on the next render.
        this.iconResolved = false;
    }

    /** the header control and its size. */
    public void setHeaderControl(Widget control, int width, int height) {
        // The control's width also narrows nameRoom, so lay out again after setting it.
        this.headerControl = control;
        this.controlW = width;
        this.controlH = height;
    }

    /** appends a row. the card sizes to them. */
    public void addRow(Widget row, int height) {
        // Rejects null, because a null widget marks a sub-header row.
        rowWidgets.add(java.util.Objects.requireNonNull(row, "row"));
        rowHeaders.add(null);
        rowHeights.add(height);
    }

    /** appends a sub-header line. */
    public void addSubHeader(String text) {
        rowWidgets.add(null);
        // Null becomes "", so render never trims a null heading.
        rowHeaders.add(text == null ? "" : text);
        rowHeights.add(SUB_HEADER_H);
    }

    public void clearRows() {
        rowWidgets.clear();
        rowHeaders.clear();
        rowHeights.clear();
    }

    public AddonCard onReset(Runnable onReset) {
        this.onReset = onReset;
        return this;
    }

    /**
     * The store links, shown under an under-versioned card. {@link Optional#empty} hides that
     * button rather than leaving a dead one.
     */
    public void setStoreLinks(Optional<String> modrinthUrl, Optional<String> curseforgeUrl) {
        // Null is treated as empty, so later isPresent checks never see a null Optional.
        this.modrinthUrl = modrinthUrl == null ? Optional.empty() : modrinthUrl;
        this.curseforgeUrl = curseforgeUrl == null ? Optional.empty() : curseforgeUrl;
    }

    /**
     * Where a store button sends. Unset, the button asks the {@link UiPlatform}.
     */
    public AddonCard onOpenLink(Consumer<String> onOpenLink) {
        this.onOpenLink = onOpenLink;
        return this;
    }

    /**
     * Called with the type id when the cursor moves onto the card, and with null when it leaves,
     * the card stops being drawn or is hidden.
     */
    public AddonCard onHover(Consumer<String> onHover) {
        this.onHover = onHover;
        return this;
    }

    public Badge badge() {
        return badge;
    }

    public UiButton resetButton() {
        return reset;
    }

    public UiButton modrinthButton() {
        return modrinth;
    }

    public UiButton curseforgeButton() {
        return curseforge;
    }

    /** the title drawn, the override when there is one, the mod's own name otherwise. */
    public String shownName() {
        return name;
    }

    /** the mod's name as its own mod menu page would show it. */
    public static String displayName(UiPlatform platform, String modId) {
        // Lookup order: Mod Menu's name key (for mod id "foo" that is
        // "modmenu.nameTranslation.foo"), then the official addon's name key, then the raw mod id.
        String override = MODMENU_NAME_PREFIX + modId;
        if (platform.has(override)) {
            return platform.tr(override);
        }
        java.util.Optional<OfficialAddon> addon = OfficialAddons.byModId(modId);
        if (addon.isPresent() && platform.has(addon.get().key("name"))) {
            return platform.tr(addon.get().key("name"));
        }
        return modId;
    }

    /**
     * The card's keyboard controls, header control then the rows, then modrinth, curseforge and
     * the reset button, the order the card reads in.
     */
    public void addFocusTargets(FocusChain chain) {
        if (headerControl != null && showsControl()) {
            chain.add(headerControl);
        }
        // Rows join the chain only while installed, the same rule layout uses to show them.
        if (state == State.INSTALLED) {
            for (Widget row : rowWidgets) {
                if (row != null) {
                    chain.add(row);
                }
            }
        }
        chain.add(modrinth);
        chain.add(curseforge);
        chain.add(reset);
    }

    /** lays the card out at the given box and returns its height. call before {@link #draw}. */
    public int layout(UiContext ctx, int x, int y, int width) {
        // This runs first because the name and badge widths below depend on the rebuilt text.
        refreshText(ctx);
        this.iconSize = compact ? ICON_SMALL : ICON;
        // Example: 6 + 32 + 6 puts the text at x + 44, or x + 36 when compact.
        this.textX = x + PAD + iconSize + TEXT_GAP;

        int right = x + width;
        // The smallest header is the icon plus the accent: y + 6 + 32 + 2 = y + 40.
        int by = y + PAD + iconSize + ACCENT_W;

        // the badge moves under the name when both do not fit on the title line
        this.badgeBelow = ctx.textWidth(name) + BADGE_GAP + badge.preferredWidth(ctx) > nameRoom(right);
        boolean secondLine = (subtitle != null && !subtitle.isEmpty()) || badgeBelow;

        // The description wraps to the room left of the right padding.
        this.messageY = y + NAME_Y + SUBTITLE_GAP + (secondLine ? 10 : 0);
        // The wrap width is at least 1, so a very narrow card never wraps at zero or a negative
        // width.
        this.messageLines = message == null ? List.of() : ctx.wrap(message, Math.max(1, right - PAD - textX));
        if (!messageLines.isEmpty()) {
            // the card grows to fit the wrapped lines.
            by = Math.max(by, messageY + messageLines.size() * 10 + ACCENT_W);
        }

        if (headerControl != null) {
            // Bounds are set even while the control is hidden, so it sits in place when the state
            // brings it back.
            headerControl.setVisible(showsControl());
            headerControl.setBounds(right - CONTROL_RIGHT - controlW, y + CONTROL_Y, controlW, controlH);
        }

        // Two buttons in a right-aligned row under the description.
        this.storeRowY = -1;
        boolean storeRow = state == State.UPDATE_NEEDED;
        modrinth.setVisible(storeRow && modrinthUrl.isPresent());
        curseforge.setVisible(storeRow && curseforgeUrl.isPresent());
        if (storeRow) {
            storeRowY = by + ROW_INSET;
            // Buttons are placed right to left: CurseForge nearest the right edge, then Modrinth 4
            // pixels to its left.
            int cursor = right - CONTROL_RIGHT;
            if (curseforge.isVisible()) {
                int cw = curseforge.preferredWidth(ctx);
                cursor -= cw;
                curseforge.setBounds(cursor, storeRowY, cw, STORE_ROW_H);
                cursor -= STORE_GAP;
            }
            if (modrinth.isVisible()) {
                int mw = modrinth.preferredWidth(ctx);
                cursor -= mw;
                modrinth.setBounds(cursor, storeRowY, mw, STORE_ROW_H);
            }
            by = storeRowY + STORE_ROW_H + STORE_GAP;
        }
        // Render starts the sub-headers at y + headerH, so this must be where the rows start
        // below.
        this.headerH = by - y;

        // rows under the header. the card grows with them.
        boolean rowsShown = state == State.INSTALLED;
        int rowY = by;
        for (int i = 0; i < rowWidgets.size(); i++) {
            Widget row = rowWidgets.get(i);
            int rowH = rowHeights.get(i);
            if (row != null) {
                // Rows only show while the addon is installed.
                row.setVisible(rowsShown);
                if (rowsShown) {
                    row.setBounds(x + ROW_INSET, rowY, width - ROW_INSET * 2, rowH);
                }
            }
            // Hidden rows and sub-headers add no height outside the installed state.
            if (rowsShown) {
                rowY += rowH;
            }
        }
        // The reset button needs both the installed state and a reset action.
        reset.setVisible(rowsShown && onReset != null);
        if (reset.isVisible()) {
            int size = 16;
            reset.setBounds(right - PAD - size, rowY, size, size);
            reset.setTooltip(ctx.tr(KEY_RESET_CARD), null);
            // FOOTER_H keeps 20 pixels for the 16-pixel reset button.
            rowY += FOOTER_H;
        }

        by = rowY + BOTTOM_PAD;
        setBounds(x, y, width, by - y);
        return h;
    }

    /** whether to show the header control, which the idle and update-needed states do not have. */
    private boolean showsControl() {
        // IDLE and UPDATE_NEEDED have no header control.
        return state == State.INSTALLED || state == State.OFF;
    }

    @Override
    protected void onNotDrawn() {
        // The card draws its rows itself, so it passes the not-drawn notice on to them.
        for (int i = 0; i < rowWidgets.size(); i++) {
            Widget row = rowWidgets.get(i);
            if (row != null) {
                row.notDrawn();
            }
        }
        if (wasHovered) {
            // a card that is not drawn is no longer hovered
            wasHovered = false;
            if (onHover != null) onHover.accept(null);
        }
    }

    /** the width the name has before the badge has to give way to it, in pixels. */
    private int nameRoom(int right) {
        // Example: with x = 0, width 200, the full icon and a 40-pixel control, the name gets 200
        // - 44 - (40 + 8 + 4) = 104 pixels.
        return right - textX - (headerControl != null && showsControl() ? controlW + CONTROL_RIGHT + BADGE_GAP : PAD);
    }

    /**
     * Whether the badge has been moved under the name, because the name would not fit beside it.
     */
    public boolean badgeBelowName() {
        return badgeBelow;
    }

    /** rebuilds the name, badge and message when the context's text epoch has changed. */
    private void refreshText(UiContext ctx) {
        // The text is rebuilt at most once per epoch; setState and setName reset the epoch to
        // force a rebuild.
        if (textEpoch == ctx.textEpoch()) return;
        textEpoch = ctx.textEpoch();

        UiPlatform platform = ctx.platform();
        name = nameOverride != null ? nameOverride : displayName(platform, modId);

        switch (state) {
            case INSTALLED -> {
                badge.setVariant(Badge.Variant.INSTALLED);
                badge.setKey(KEY_INSTALLED);
                message = null;
            }
            case OFF -> {
                badge.setVariant(Badge.Variant.OFF);
                badge.setKey(KEY_OFF);
                message = null;
            }
            case IDLE -> {
                badge.setVariant(Badge.Variant.IDLE);
                badge.setKey(KEY_IDLE);
                // The SIGNS addon gets its own idle text; every other addon shares one.
                message = ctx.tr(OfficialAddons.SIGNS.modId().equals(modId)
                        ? KEY_IDLE_AMENDMENTS : KEY_IDLE_DESC);
            }
            case UPDATE_NEEDED -> {
                badge.setVariant(Badge.Variant.UPDATE_NEEDED);
                badge.setKey(KEY_UPDATE);
                // required before installed.
                message = ctx.tr(KEY_UPDATE_DESC, requiredApi, currentApi);
            }
        }
        // Built in every state, though it is only drawn with the store row.
        updateAction = ctx.tr(KEY_UPDATE_ACTION);
    }

    /**
     * The icon is picked once until setFallbackItem resets it. The texture is kept only if the
     * platform has it. The item goes fallback, then the official fallbacks, then a lantern.
     */
    private void resolveIcon(UiPlatform platform) {
        if (iconResolved) {
            return;
        }
        iconResolved = true;
        UiTexture candidate = official != null ? Sprites.addonIcon(official) : Sprites.modIcon(modId);
        iconTexture = platform.textureExists(candidate) ? candidate : null;
        if (fallbackItem != null) {
            iconItem = fallbackItem;
        } else if (official != null) {
            iconItem = UiItem.of(official.fallbackItems());
        } else {
            iconItem = UiItem.LANTERN;
        }
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        // Kept so a store button can still open a link when no onOpenLink was given.
        eventCtx = ctx;
        // The text changed since the last layout, lay out again with it.
        if (textEpoch != ctx.textEpoch()) {
            // Lays out again in the same box, so the card's bounds keep the same x, y and width.
            layout(ctx, x, y, w);
        }
        resolveIcon(ctx.platform());

        boolean hovered = isHovered();
        // Only changes are reported, so onHover hears each enter and leave once.
        if (hovered != wasHovered) {
            wasHovered = hovered;
            if (onHover != null) {
                onHover.accept(hovered ? typeId : null);
            }
        }
        // the panel, the accent strip down its left edge, the icon.
        Paint.roundPanel(c, x, y, w, h, 3,
                Theme.PANEL, hovered ? Theme.BORDER_STRONG : Theme.BORDER_SUBTLE);
        // A strip 2 pixels wide, 4 pixels short of the top and bottom edges.
        c.fill(x, y + ACCENT_INSET, x + ACCENT_W, y + h - ACCENT_INSET, accentColour());
        drawIcon(c, x + PAD, y + PAD);

        // the name, the badge beside it or under it.
        int right = x + w;
        int nameRoom = nameRoom(right);
        int badgeW = badge.preferredWidth(ctx);
        int nameY = y + NAME_Y;
        int subtitleX = textX;
        // Below the name, the name gets the whole room, the badge width is capped at that room,
        // and the subtitle moves right of the badge.
        if (badgeBelow) {
            c.text(ctx.trim(name, Math.max(0, nameRoom)), textX, nameY, Theme.TEXT_PRIMARY, false);
            badge.setBounds(textX, nameY + 12 - 1, Math.min(badgeW, Math.max(0, nameRoom)), 10);
            subtitleX = textX + badgeW + BADGE_GAP;
        } else {
            // Beside the name, the name gives up the badge width plus the gap. The badge is placed
            // after the trimmed name's real width.
            String shownName = ctx.trim(name, Math.max(0, nameRoom - badgeW - BADGE_GAP));
            c.text(shownName, textX, nameY, Theme.TEXT_PRIMARY, false);
            badge.setBounds(textX + ctx.textWidth(shownName) + BADGE_GAP, nameY - 1, badgeW, 10);
        }
        badge.draw(c, ctx);

        if (subtitle != null && !subtitle.isEmpty()) {
            // The subtitle ends where the name's room ends. It is skipped when a moved badge
            // leaves no room.
            int room = (textX + nameRoom) - subtitleX;
            if (room > 0) {
                c.text(ctx.trim(subtitle, room), subtitleX, nameY + SUBTITLE_GAP, Theme.TEXT_SECONDARY, false);
            }
        }

        for (int i = 0; i < messageLines.size(); i++) {
            c.text(messageLines.get(i), textX, messageY + i * 10, Theme.TEXT_SECONDARY, false);
        }

        if (storeRowY >= 0) {
            // The action line stops before the leftmost visible store button, or at the right
            // padding when neither button shows.
            int leftOf = modrinth.isVisible() ? modrinth.x()
                    : curseforge.isVisible() ? curseforge.x() : right - PAD;
            int actionRoom = Math.max(0, leftOf - BADGE_GAP - textX);
            String action = ctx.trim(updateAction, actionRoom);
            c.text(action, textX, storeRowY + 4 + 1, Theme.TEXT_MUTED, false);
            modrinth.draw(c, ctx);
            curseforge.draw(c, ctx);
        }

        if (headerControl != null) {
            headerControl.draw(c, ctx);
        }

        // Heading rows are placed by adding up heights from headerH, the same sums layout used for
        // the widget rows.
        if (state == State.INSTALLED) {
            int rowY = y + headerH;
            for (int i = 0; i < rowWidgets.size(); i++) {
                Widget row = rowWidgets.get(i);
                if (row != null) {
                    row.draw(c, ctx);
                } else {
                    String header = rowHeaders.get(i);
                    c.text(ctx.trim(header, Math.max(0, w - PAD * 4)), x + ROW_INSET + 8, rowY + 3,
                            Theme.TEXT_MUTED, false);
                }
                rowY += rowHeights.get(i);
            }
        }
        reset.draw(c, ctx);
    }

    /** paints the addon's icon texture, or the fallback item on a dark square when there is none. */
    private void drawIcon(UiCanvas c, int ix, int iy) {
        if (iconTexture != null) {
            Sprites.drawWhole(c, iconTexture, ix, iy, iconSize, iconSize, Theme.WHITE);
            return;
        }
        Paint.roundRect(c, ix, iy, iconSize, iconSize, 3, Theme.INSET);
        if (iconItem != null) {
            // The item is taken as 16 pixels square. The offset is 8 for a 32 icon and 4 for a 24
            // icon.
            int off = (iconSize - 16) / 2;
            c.item(iconItem, ix + off, iy + off);
        }
    }

    private void resetClicked() {
        if (onReset != null) {
            onReset.run();
        }
    }

    /** {@link #onOpenLink} when the screen wired one, the platform otherwise. */
    private void openLink(Optional<String> url) {
        // An empty link does nothing, even when the button is clicked.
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
        // Presses outside the card reach none of its parts.
        if (!contains(mx, my)) {
            return false;
        }
        // Order of priority: header control, then the rows (installed only), then Modrinth,
        // CurseForge and reset. The first that takes the press stops the rest.
        if (headerControl != null && headerControl.isVisible() && headerControl.mouseDown(mx, my, button, ctx)) {
            return true;
        }
        if (state == State.INSTALLED) {
            for (Widget row : rowWidgets) {
                if (row != null && row.isVisible() && row.mouseDown(mx, my, button, ctx)) {
                    return true;
                }
            }
        }
        return modrinth.mouseDown(mx, my, button, ctx)
                || curseforge.mouseDown(mx, my, button, ctx)
                || reset.mouseDown(mx, my, button, ctx);
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        eventCtx = ctx;
        // Unlike mouseDown, there is no bounds or state check here, so a press on the control or a
        // row is still ended off the card.
        if (headerControl != null && headerControl.mouseUp(mx, my, button, ctx)) {
            return true;
        }
        for (Widget row : rowWidgets) {
            if (row != null && row.mouseUp(mx, my, button, ctx)) {
                return true;
            }
        }
        // passed on wherever the release is, so a press that started on a button always ends.
        return modrinth.mouseUp(mx, my, button, ctx)
                || curseforge.mouseUp(mx, my, button, ctx)
                || reset.mouseUp(mx, my, button, ctx);
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        // There is no bounds check, so a drag keeps reaching its target after the cursor leaves
        // the card.
        if (headerControl != null && headerControl.mouseDrag(mx, my, button, dx, dy, ctx)) {
            return true;
        }
        for (Widget row : rowWidgets) {
            if (row != null && row.mouseDrag(mx, my, button, dx, dy, ctx)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible && wasHovered) {
            // A hidden card can no longer be hovered, so drop the hover.
            wasHovered = false;
            if (onHover != null) onHover.accept(null);
        }
    }

    @Override
    public String narration(UiContext ctx) {
        // The name as last rebuilt. It is empty before the first layout or draw.
        return name;
    }
}
