package dev.ixdevan.swinginglanterns.client.ui.schema;

import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;

/** A configuration page: a tab in the tuner. */
public enum PageId {

	/**
	 * The id feeds every derived key and byId lookups. Renaming one changes the page's language
	 * keys.
	 */
	QUICK("quick", UiItem.LANTERN),
	SWING("swing", UiItem.FEATHER),
	WEATHER("weather", UiItem.WATER_BUCKET),
	PHYSICS("physics", UiItem.SLIME_BALL),
	PERFORMANCE("performance", UiItem.REDSTONE),
	/** The addon page. */
	ADDONS("addons", UiItem.BELL);

	private static final String PAGE_PREFIX = "gui.swinginglanterns.page.";

	private final String id;
	private final UiItem icon;
	private final String titleKey, descKey, foldKey;

	PageId(String id, UiItem icon) {
		this.id = id;
		this.icon = icon;
		// For SWING the keys are "gui.swinginglanterns.page.swing", that plus ".desc", and the
		// unprefixed "swing.advanced".
		titleKey = PAGE_PREFIX + id;
		descKey = titleKey + ".desc";
		foldKey = id + ".advanced";
	}

	/** The stable page id. */
	public String id() {
		return id;
	}

	/** The tab icon. */
	public UiItem icon() {
		return icon;
	}

	public String titleKey() {
		return titleKey;
	}

	/** The line under the title. */
	public String descKey() {
		return descKey;
	}

	/** This page's advanced-fold key. */
	public String foldKey() {
		return foldKey;
	}

	/** Finds a page by its id, or {@code null} when none matches. */
	public static PageId byId(String id) {
		// Linear scan over the few constants. An unknown id or a null id returns null.
		for (var page : values()) if (page.id.equals(id)) return page;
		return null;
	}
}
