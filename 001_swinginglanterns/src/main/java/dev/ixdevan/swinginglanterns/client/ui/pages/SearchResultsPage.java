package dev.ixdevan.swinginglanterns.client.ui.pages;

import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddons;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.layout.ScreenLayout;
import dev.ixdevan.swinginglanterns.client.ui.schema.AddonSchema;
import dev.ixdevan.swinginglanterns.client.ui.schema.OptionSpec;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.schema.SectionSpec;
import dev.ixdevan.swinginglanterns.client.ui.widget.AddonCard;
import dev.ixdevan.swinginglanterns.client.ui.widget.OptionRow;
import dev.ixdevan.swinginglanterns.client.ui.widget.UiContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A synthetic search page. It holds no schema of its own: it resolves the query against every
 * page's options and every addon card's options, and lists the matches grouped by where they live.
 */
public final class SearchResultsPage extends Page {
    public static final String KEY_RESULTS = "gui.swinginglanterns.search.results";
    public static final String KEY_NONE = "gui.swinginglanterns.search.none";

    private static final String PATH = " › ";

    private String query = "";
    private String typed = "";
    // textEpoch when results were matched; translated text changes with the locale, so results
    // must resolve against the current one.
    private int resolvedEpoch = Integer.MIN_VALUE;
    private final List<OptionSpec> results = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private final List<OptionRow> resultRows = new ArrayList<>();
    private TextLine none;

    public SearchResultsPage(Host host) {
        super(host, null, false);
    }

    @Override
    protected String titleKey() {
        return KEY_RESULTS;
    }

    @Override
    protected String descriptionKey() {
        return null;
    }

    @Override
    protected void build(UiContext ctx) {
    }

    /** The lowercased, trimmed query this page is resolved for. */
    public String query() {
        return query;
    }

    /** Every option matching the query: core options first, then addon options in card order. */
    public List<OptionSpec> results() {
        return Collections.unmodifiableList(results);
    }

    /**
     * Points the page at a new query and reports whether it was a change. An identical query whose
     * rows are already resolved for the current text epoch re-resolves nothing, so the content tree
     * is left standing.
     */
    public boolean setQuery(String text, UiContext ctx) {
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // An identical query is skipped only when it produced rows under the current text epoch; a
        // query that matched nothing is resolved again on every call.
        if (q.equals(query) && !resultRows.isEmpty() && resolvedEpoch == ctx.textEpoch()) {
            return false;
        }
        query = q;
        // The query is lowercased for matching, but the no-results line echoes what the user
        // typed, so the trimmed original case is kept separately.
        typed = text == null ? "" : text.trim();
        resolve(ctx);
        return true;
    }

    private void resolve(UiContext ctx) {
        String q = query;
        resolvedEpoch = ctx.textEpoch();
        // Forget the old rows before clear() discards them.
        forgetRows();
        results.clear();
        groups.clear();
        resultRows.clear();
        UiPlatform platform = ctx.platform();
        if (!q.isEmpty()) {
            for (OptionSpec option : host.schema().options()) {
                if (matches(option, q, platform)) {
                    results.add(option);
                    groups.add(groupOf(option, platform));
                }
            }
            // Addon options come from the addon cards, not the schema. Cards are visited in page
            // order and options within a card keep declared order, so the group strings come out
            // in the order the page renders them — header dedup in layoutContent depends on that.
            for (AddonSchema.Card card : addonCardsInPageOrder()) {
                for (OptionSpec option : card.options()) {
                    if (matches(option, q, platform)) {
                        results.add(option);
                        groups.add(addonGroupOf(option, platform));
                    }
                }
            }
        }
        for (OptionSpec option : results) {
            OptionRow row = makeRow(option);
            row.setHighlight(q);
            resultRows.add(row);
        }
        // Built even for an empty query; layoutContent shows it only when the query is non-empty.
        none = new TextLine(KEY_NONE, typed);
    }

    /**
     * The addon cards in display order: cards of declared addons in {@code OfficialAddons.all()}
     * sequence, then undeclared cards in their original order. Every card survives: this only
     * permutes, never filters.
     */
    private List<AddonSchema.Card> addonCardsInPageOrder() {
        List<AddonSchema.Card> cards = host.addonSchema().cards();
        List<AddonSchema.Card> ordered = new ArrayList<>(cards.size());
        for (OfficialAddon addon : OfficialAddons.all()) {
            for (AddonSchema.Card card : cards) {
                // A card whose mod id matches several declared addons is added once for each of
                // them.
                if (card.modId().equals(addon.modId())) ordered.add(card);
            }
        }
        for (AddonSchema.Card card : cards) {
            if (!ordered.contains(card)) ordered.add(card);
        }
        return ordered;
    }

    /** The breadcrumb each result renders under, index-aligned with {@link #results()}. */
    public List<String> groups() {
        return Collections.unmodifiableList(groups);
    }

    /**
     * Label and description are matched case-insensitively through their translated text. Keywords
     * are used as stored, so only lowercase keywords can match the lowercased query.
     */
    static boolean matches(OptionSpec option, String query, UiPlatform platform) {
        if (platform.tr(option.labelKey()).toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        if (option.descKey() != null
                && platform.tr(option.descKey()).toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        for (String keyword : option.keywords()) {
            if (keyword.contains(query)) {
                return true;
            }
        }
        return false;
    }

    // A result should say where it lives, or two "Enabled" rows in different pages are
    // indistinguishable. Core results read "Page › Section", card results "Addons › <card name>".

    private String groupOf(OptionSpec option, UiPlatform platform) {
        String page = platform.tr(option.page().titleKey());
        SectionSpec section = host.schema().homeSection(option);
        // A section without a title adds nothing, so the breadcrumb is just the page title.
        if (section != null && section.titleKey() != null) {
            return page + PATH + platform.tr(section.titleKey());
        }
        return page;
    }

    private String addonGroupOf(OptionSpec option, UiPlatform platform) {
        String page = platform.tr(PageId.ADDONS.titleKey());
        String typeId = option.addonTypeId();
        // The first card with the option's type id names the group. If no card matches, the
        // breadcrumb falls back to the Addons page title alone.
        for (AddonSchema.Card card : host.addonSchema().cards()) {
            if (card.typeId().equals(typeId)) {
                return page + PATH + AddonCard.displayName(platform, card.modId());
            }
        }
        return page;
    }

    @Override
    protected void layoutContent(UiContext ctx, ScreenLayout layout, int x, int top, int width) {
        // An empty query matches nothing, so an epoch change needs no re-resolve for it.
        if (!query.isEmpty() && resolvedEpoch != ctx.textEpoch()) {
            // The text changed since the last match; re-resolve rather than show stale results.
            resolve(ctx);
        }
        // Focus targets are rebuilt on every layout, so rows from a previous layout cannot stay
        // focusable.
        focusTargets.clear();
        if (resultRows.isEmpty()) {
            if (none != null && !query.isEmpty()) {
                none.layout(ctx, x, nextTop(), width);
                add(none);
            }
            return;
        }
        String group = null;
        for (int i = 0; i < resultRows.size(); i++) {
            String g = groups.get(i);
            // A header is emitted only when the group differs from the previous row's group.
            // Results of one group must therefore be contiguous, or the same header repeats.
            if (!g.equals(group)) {
                group = g;
                SectionHeader header = SectionHeader.literal(g);
                header.setBounds(x, nextTop(), width, SectionHeader.HEIGHT);
                add(header);
                // Pinned so the current group's breadcrumb stays visible while its rows scroll
                // under it.
                scroll.addPinnedHeader(header);
            }
            addRow(resultRows.get(i), ctx, x, width);
        }
    }

    public TextLine noResultsLine() {
        return none;
    }
}
