package dev.ixdevan.swinginglanterns.client.ui.schema;

import dev.ixdevan.swinginglanterns.config.preset.PresetFamily;

import java.util.List;
import java.util.Objects;

/** A group of options rendered under one title: pure data. */
public final class SectionSpec {

	/** Language key prefix: a section id is its key, like {@link OptionSpec}. */
	public static final String TITLE_PREFIX = "section.swinginglanterns.";

	/** What a section renders. */
	public enum Kind {
		/** Option rows. */
		OPTIONS,
		/** The preset strip. */
		PRESETS,
		/** A one-line explanatory header ({@link #textKey()}). */
		TIP,
		/** Installed addons, compact. */
		ADDON_STRIP,
		/** Full addon cards. */
		ADDON_CARDS
	}

	private final String id;
	private final PageId page;
	private final Kind kind;
	private final boolean advanced;
	private final String titleKey;
	private final List<OptionSpec> options;
	private final PresetFamily family;
	private final String textKey;
	private final EnableRule enableRule;

	private SectionSpec(
			String id,
			PageId page,
			Kind kind,
			boolean advanced,
			String titleKey,
			List<OptionSpec> options,
			PresetFamily family,
			String textKey,
			EnableRule enableRule) {
		// id, page and enableRule are required. titleKey, family and textKey stay null for kinds
		// that do not use them.
		this.id = Objects.requireNonNull(id, "id");
		this.page = Objects.requireNonNull(page, "page");
		this.kind = kind;
		this.advanced = advanced;
		this.titleKey = titleKey;
		// Copies the rows, so later changes to the caller's list do not reach the section. A null
		// list or null row throws.
		this.options = List.copyOf(options);
		this.family = family;
		this.textKey = textKey;
		this.enableRule = Objects.requireNonNull(enableRule, "enableRule");
	}

	static SectionSpec options(PageId page, String id, boolean advanced, boolean titled, List<OptionSpec> rows) {
		// An untitled options section gets a null titleKey rather than a derived one.
		return new SectionSpec(
				id,
				page,
				Kind.OPTIONS,
				advanced,
				titled ? TITLE_PREFIX + id : null,
				rows,
				null,
				null,
				EnableRule.ALWAYS);
	}

	static SectionSpec presets(PageId page, PresetFamily family, EnableRule enableRule) {
		// The id is derived from the family. A family with id "x" yields the section id
		// "x_presets". The title comes from the family's own language key.
		return new SectionSpec(
				family.id() + "_presets",
				page,
				Kind.PRESETS,
				false,
				family.langKey(),
				List.of(),
				family,
				null,
				enableRule);
	}

	static SectionSpec tip(PageId page, String id, String textKey) {
		return new SectionSpec(id, page, Kind.TIP, false, null, List.of(), null, textKey, EnableRule.ALWAYS);
	}

	/**
	 * Accepts any kind, but carries no options, family, text or title.
	 */
	static SectionSpec block(PageId page, String id, Kind kind) {
		return new SectionSpec(id, page, kind, false, null, List.of(), null, null, EnableRule.ALWAYS);
	}

	public String id() {
		return id;
	}

	public PageId page() {
		return page;
	}

	public Kind kind() {
		return kind;
	}

	public boolean advanced() {
		return advanced;
	}

	/** The title key, or {@code null} for an untitled section. */
	public String titleKey() {
		return titleKey;
	}

	public List<OptionSpec> options() {
		return options;
	}

	/** Whether the option's home page is another page. */
	public boolean isMirror(OptionSpec option) {
		// Compares the option's home page with this section's page. It is true when the option is
		// rendered here as a mirror.
		return option.page() != page;
	}

	public PresetFamily family() {
		return family;
	}

	public String textKey() {
		return textKey;
	}

	public EnableRule enableRule() {
		return enableRule;
	}

	@Override
	public String toString() {
		return page.id() + "/" + id;
	}
}
