/*
 * Builds the quick page from the schema's QUICK sections into one widget list, with a parallel
 * list recording each widget's section, and lays them out in that order: pickers, rows with a
 * title header whenever the section changes, and the addon strip. The strip's visibility is
 * decided afresh on every layout from the catalogue's installed states and the store's dismissed
 * flag. Dismissing it through its hide callback records the flag in the store and asks the host to
 * lay the page out again, which hides it. The strip's tiles follow the order of
 * OfficialAddons.all(), which promoTile relies on.
 */
package dev.ixdevan.swinginglanterns.client.ui.pages;

import dev.ixdevan.swinginglanterns.client.ui.addons.AddonCatalog;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddons;
import dev.ixdevan.swinginglanterns.client.ui.layout.ScreenLayout;
import dev.ixdevan.swinginglanterns.client.ui.schema.OptionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.schema.SectionSpec;
import dev.ixdevan.swinginglanterns.client.ui.widget.OptionRow;
import dev.ixdevan.swinginglanterns.client.ui.widget.PresetPicker;
import dev.ixdevan.swinginglanterns.client.ui.widget.PromoStrip;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiContext;
import dev.ixdevan.swinginglanterns.client.ui.widget.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick Setup: the sections the schema places on the quick page, in order — preset pickers,
 * option rows, and the dismissable strip advertising the official addons.
 */
public final class QuickSetupPage extends Page {
    /** The space above the addon strip. */
    public static final int STRIP_GAP = 11;

    private final List<Widget> blocks = new ArrayList<>();
    /**
     * Same index as blocks; an OPTIONS section repeats once per option it contributes.
     */
    private final List<SectionSpec> blockSections = new ArrayList<>();
    private PromoStrip promo;

    public QuickSetupPage(Page.Host host) {
        super(host, PageId.QUICK, true);
    }

    @Override
    protected void build(UiContext ctx) {
        for (SectionSpec section : host.schema().sections(PageId.QUICK)) {
            switch (section.kind()) {
                case PRESETS -> {
                    blocks.add(makePicker(section));
                    blockSections.add(section);
                }
                case OPTIONS -> {
                    for (OptionSpec option : section.options()) {
                        blocks.add(makeRow(option));
                        blockSections.add(section);
                    }
                }
                case ADDON_STRIP -> {
                    // A tile opens the addons page focused on that addon's mod id; see-all opens
                    // it with null.
                    promo = new PromoStrip(OfficialAddons.all())
                            .onOpenAddon(addon -> host.openAddonsPage(addon.modId()))
                            .onSeeAll(() -> host.openAddonsPage(null))
                            .onHide(this::hidePromo);
                    blocks.add(promo);
                    blockSections.add(section);
                }
                default -> { }
            }
        }
    }

    /** The strip widget, or null when the schema placed none. */
    public PromoStrip promoStrip() {
        return promo;
    }

    /** True when the strip is visible; it hides once dismissed unless every addon is installed. */
    public boolean promoShown() {
        return promo != null && promo.isVisible();
    }

    @Override
    protected void layoutContent(UiContext ctx, ScreenLayout layout, int x, int top, int width) {
        focusTargets.clear();
        SectionSpec lastSection = null;
        for (int i = 0; i < blocks.size(); i++) {
            Widget block = blocks.get(i);
            SectionSpec section = blockSections.get(i);
            if (block instanceof PresetPicker picker) {
                addPicker(ctx, picker, layout, x, width);
            } else if (block instanceof OptionRow row) {
                // Header only on a change of section with a title, so several options of one
                // section share one header.
                if (section != lastSection && section.titleKey() != null) addHeader(section.titleKey(), x, width, true);
                addRow(row, ctx, x, width);
            } else if (block == promo) {
                layoutPromo(ctx, x, width);
            }
            lastSection = section;
        }
    }

    private void layoutPromo(UiContext ctx, int x, int width) {
        // Installed state is read fresh from the catalogue on every layout.
        AddonCatalog catalog = host.catalog();
        // The lookup captures this layout's catalogue, so installed state reflects the catalogue
        // at layout time.
        promo.setInstalled(modId -> installed(catalog, modId));
        // Shown when not dismissed; once dismissed it stays hidden unless the strip reports every
        // addon installed.
        boolean show = promo.allInstalled() || !host.store().promoDismissed();
        promo.setVisible(show);
        // A hidden strip adds no spacer, no height and no focus target.
        if (!show) return;
        Page.Spacer gap = addSpacer(x, width, STRIP_GAP);
        // The gap, not the strip, is marked as the section break, so the break falls above the
        // spacing.
        scroll.addSectionBreak(gap);
        // Inset on both sides: a width of 300 gives a strip 284 wide starting at x + 8.
        int pad = 8;
        promo.layout(ctx, x + pad, nextTop(), Math.max(0, width - 2 * pad));
        add(promo);
        focusTargets.add(promo);
    }

    private static boolean installed(AddonCatalog catalog, String modId) {
        for (AddonCatalog.Card card : catalog.officialCards()) {
            // The first official card with a matching id decides; ids with no official card count
            // as not installed.
            if (card.modId().equals(modId)) return card.installed();
        }
        return false;
    }

    private void hidePromo() {
        host.store().dismissPromo();
        // Re-layout makes layoutPromo read the new dismissed flag and drop the strip.
        host.pageChanged(this);
    }

    /** The strip's tile for {@code addon}, or null when there is no strip or no such tile. */
    public Widget promoTile(OfficialAddon addon) {
        if (promo == null) return null;
        // Tiles are indexed in the order of OfficialAddons.all(), the list the strip was built
        // from; an unknown addon gives -1 and so null.
        int index = OfficialAddons.all().indexOf(addon);
        return index < 0 ? null : promo.tile(index);
    }
}
