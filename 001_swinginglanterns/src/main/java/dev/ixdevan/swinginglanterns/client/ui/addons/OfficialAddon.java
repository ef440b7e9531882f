package dev.ixdevan.swinginglanterns.client.ui.addons;

import java.util.List;

/** One curated addon's static facts: its identity, icon, fallback items, translation prefix, and
 *  store pages.
 *
 *  <p>{@link #fallbackItems} is defensively copied. */
public record OfficialAddon(
        String modId,
        String typeId,
        String icon,
        List<String> fallbackItems,
        String langPrefix,
        String modrinthPage,
        String curseforgePage) {

    /**
     * List.copyOf stops later changes to the caller's list from reaching the record. It throws
     * NullPointerException on a null list or a null element.
     */
    public OfficialAddon {
        fallbackItems = List.copyOf(fallbackItems);
    }

    /** A translation key belonging to this addon: {@code key("blurb")} is the blurb. */
    public String key(String part) { return langPrefix + "." + part; }
}
