package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.core.Rect;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.layout.RowLayout;
import dev.ixdevan.swinginglanterns.client.ui.schema.Translator;
import dev.ixdevan.swinginglanterns.client.ui.schema.ValueFormat;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;
import dev.ixdevan.swinginglanterns.config.preset.Preset;
import dev.ixdevan.swinginglanterns.config.preset.PresetFamily;
import dev.ixdevan.swinginglanterns.config.preset.PresetMatch;
import org.lwjgl.glfw.GLFW;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A preset family shown as a row of cards, with a caption line above them that
 * names the current preset or, in the Custom state, summarizes the changes and
 * offers a link back to the base preset.
 *
 * <p>Hovering a card for 150 ms previews that preset through
 * {@link #onHoverPreview}, which receives null when the preview ends.
 */
public class PresetPicker extends Widget {
	/** The caption strip above the cards: summary, diff link and return link. */
	public static final int CAPTION_H = 12;
	public static final int CARD_H = 30;
	public static final int CARD_H_SMALL = 24;
	public static final int BOTTOM_GAP = 4;
	public static final String KEY_SHOW = "gui.swinginglanterns.needs.show";

	/** The pip strip: one filled pip per step of the preset's level. */
	private static final int PIP_W = 4;
	private static final int PIP_H = 3;
	private static final int PIP_GAP = 2;
	/** The corner-glyph inset. */
	private static final int CORNER_GLYPH_INSET = 2;
	/** Gap between neighbouring parts of the caption line. */
	private static final int LINK_GAP = 4;
	/** Label-to-rule clearance on the caption line. */
	private static final int RULE_GAP = 6;
	/** The apply flash's peak alpha. */
	private static final int FLASH_ALPHA = 96;
	private static final float DISABLED_ALPHA = 0.45f;
	private static final String OPTION_PREFIX = "option.swinginglanterns.";

	private static final int NONE = -1;
	/** {@code hoverTarget}'s codes: card indices are non-negative, so the three
	 *  caption regions encode below zero. One tracker serves hover, press,
	 *  activation and the pointer request. */
	private static final int CAPTION = -2;
	private static final int BACK = -3;
	private static final int SHOW = -4;

	private final PresetFamily family;
	private final Supplier<LanternConfig> config;
	private final List<Preset> presets;
	private final int count;
	private final int pipSlots;

	private Consumer<Preset> onApply;
	private Consumer<Preset> onHoverPreview;
	private Consumer<ConfigField> onJumpToDiff;
	private DiffText diffText;
	private boolean compact;
	private String disabledReason;
	private Runnable onShowReason;

	/** Per card, world-coordinate rects; the caption belongs to the widget rect. */
	private final int[] cardX;
	private final int[] cardY;
	private final int[] cardW;
	private int cardH = PresetPicker.CARD_H;
	private RowLayout.PresetGrid style = RowLayout.PresetGrid.ONE_ROW;

	private PresetMatch match;
	private int selectedIndex = NONE;
	/** {@code match.base()} resolved against {@linkplain PresetFamily#presets()
	 *  presets()}. */
	private int baseIndex;
	/** Bit {@code i} set = {@code base.settings().get(i)} no longer matches the
	 *  config; a change in the set means the match must be rebuilt. */
	private int mismatchMask;
	private int hoverIndex = NONE;
	/** Everything the pointer hovers, every frame: a card, a caption region, or
	 *  NONE. */
	private int hoverTarget = NONE;
	private int pressed = NONE;
	private int trackedCard = NONE;
	/** A card just applied: it must not re-preview until the pointer leaves it. */
	private int suppressedCard = NONE;
	private float hoverMs;
	private Preset previewing;
	private final float[] flash;
	/** The refused-click shake: ±2 px over 150 ms. */
	private float shakeMs = -1f;
	private int shakeCard = NONE;
	private int epoch = Integer.MIN_VALUE;
	private int labelEpoch = Integer.MIN_VALUE;
	private String familyName = "";
	private String familyLabel = "";
	private int familyLabelWidth;
	private final String[] names;
	private final String[] descriptions;
	private int widestName;
	private String caption = "";
	private int captionSelected = Integer.MIN_VALUE;
	private int captionBase = Integer.MIN_VALUE;
	private int captionCount = Integer.MIN_VALUE;
	private int captionHover = Integer.MIN_VALUE;
	private String backText = "";
	private int backBase = Integer.MIN_VALUE;
	private String showText = "";
	/** The cached diff tooltip body, rebuilt only when the text epoch, the match
	 *  or one of the differing values changes. */
	private String diffBody;
	private int diffEpoch = Integer.MIN_VALUE;
	private PresetMatch diffMatch;
	private final float[] diffValues;
	private int captionX0, captionX1, backX0, backX1, showX0, showX1;

	/**
	 * How the diff tooltip names a setting and renders its values.
	 */
	public interface DiffText {
		/** The setting's display name. */
		String label(ConfigField field);

		/** A rendered value: {@code number} for a numeric setting, or
		 * {@code choice} when it is non-null. */
		String value(ConfigField field, float number, Enum<?> choice);

		/**
		 * Option translations for labels and enum choices, and a plain number with
		 * the translator's decimal separator for the rest.
		 */
		static DiffText basic(Translator tr) {
			Objects.requireNonNull(tr, "tr");
			return new DiffText() {
				@Override
				public String label(ConfigField field) {
					return tr.tr(OPTION_PREFIX + field.id());
				}

				@Override
				public String value(ConfigField field, float number, Enum<?> choice) {
					if (choice != null) {
						// The choice name is lower-cased under Locale.ROOT, so the key doesn't
						// depend on the default locale.
						return tr.tr(OPTION_PREFIX + field.id() + "." + choice.name().toLowerCase(Locale.ROOT));
					}
					return ValueFormat.number(number, decimalsOf(field), ValueFormat.decimalSeparator(tr));
				}
			};
		}
	}

	/**
	 * @param family  the profile family this row shows
	 * @param config  the live config, read every frame
	 */
	public PresetPicker(PresetFamily family, Supplier<LanternConfig> config) {
		this.family = Objects.requireNonNull(family, "family");
		this.config = Objects.requireNonNull(config, "config");
		this.presets = family.presets();
		this.count = presets.size();
		int slots = 0;
		int settings = 0;
		for (Preset preset : presets) {
			// Every card draws the same number of pip slots: the most any preset in the family
			// uses.
			slots = Math.max(slots, preset.pips());
			settings = Math.max(settings, preset.settings().size());
		}
		this.pipSlots = slots;
		this.cardX = new int[count];
		this.cardY = new int[count];
		this.cardW = new int[count];
		this.flash = new float[count];
		this.names = new String[count];
		this.descriptions = new String[count];
		// At least one slot, so the array is never empty. It is sized by the largest settings list
		// of any preset, and the compare loop in diffBody stops at its length.
		this.diffValues = new float[Math.max(1, settings)];
		setFocusable(true);
	}

	/** The one-row height. */
	public static int heightFor(boolean compact) {
		return heightFor(compact, 1);
	}

	/**
	 * The whole height: caption strip plus the given number of card rows.
	 */
	public static int heightFor(boolean compact, int rows) {
		return RowLayout.presetRowHeight(compact ? CARD_H_SMALL : CARD_H, rows);
	}

	/**
	 * Translates (once per text epoch) and lays out the row at the given width.
	 * Returns the height the row occupies at this width.
	 */
	public int layout(UiContext ctx, int x, int y, int width, boolean compact) {
		this.compact = compact;
		translate(ctx);
		// translate runs first because the grid depends on widestName. Up to two rows are allowed
		// here, and the returned height fits the rows wanted at this width.
		RowLayout.PresetGrid wanted = RowLayout.presetGrid(Math.max(0, width), count, widestName, RowLayout.PRESET_MAX_ROWS);
		setBounds(x, y, width, heightFor(compact, wanted.rows()));
		return h;
	}

	/** The grid the last layout settled on. */
	public RowLayout.PresetGrid grid() {
		return style;
	}

	// ---- configuration --------------------------------------------------------

	public PresetPicker onApply(Consumer<Preset> onApply) {
		this.onApply = onApply;
		return this;
	}

	/** The hover-preview callback (150 ms dwell, null ends the preview). */
	public PresetPicker onHoverPreview(Consumer<Preset> onHoverPreview) {
		this.onHoverPreview = onHoverPreview;
		return this;
	}

	public PresetPicker onJumpToDiff(Consumer<ConfigField> onJumpToDiff) {
		this.onJumpToDiff = onJumpToDiff;
		return this;
	}

	/**
	 * Provides the screen's own text vocabulary: field labels, rendered current
	 * values and both preset words. {@link DiffText#basic} when never called.
	 */
	public PresetPicker diffText(DiffText diffText) {
		this.diffText = diffText;
		this.diffEpoch = Integer.MIN_VALUE;
		return this;
	}

	public void setCompact(boolean compact) {
		if (this.compact != compact) {
			this.compact = compact;
			// Cards are laid out again only on an actual change.
			layoutCards();
		}
	}

	public boolean compact() {
		return compact;
	}

	/** Disables the row with a reason: the cards grey down and the right half of
	 * the caption shows the lock, the reason and, with {@code onShow}, a link. */
	public void setDisabledReason(String reason, Runnable onShow) {
		this.disabledReason = reason;
		this.onShowReason = onShow;
		// A null reason re-enables the row, and disabling also ends any preview.
		setEnabled(reason == null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) cancelHoverPreview();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible) {
			cancelHoverPreview();
			// Hidden rows keep no hover, so the next visible frame starts fresh.
			hoverIndex = hoverTarget = NONE;
		}
	}

	// ---- read state -----------------------------------------------------------

	public PresetFamily family() { return family; }

	public PresetMatch match() { return match; }

	public String captionText() { return caption; }

	/**
	 * Empty outside the Custom state, where no return link is drawn.
	 */
	public String backToText() { return match != null && match.custom() ? backText : ""; }

	public Preset previewing() { return previewing; }

	public boolean pipsOnly() { return !style.names(); }

	/** The number of card rows in the current grid. */
	public int rows() { return style.rows(); }

	public int hoveredCard() { return hoverIndex; }

	/** A card's current on-screen rect (world coordinates). */
	public Rect cardBounds(int index) {
		return new Rect(cardX[index], cardY[index], cardW[index], cardH);
	}

	/** Ends an in-flight hover preview and reports null to the listener. */
	public void cancelHoverPreview() {
		if (previewing != null) {
			previewing = null;
			if (onHoverPreview != null) onHoverPreview.accept(null);
		}
	}

	@Override
	protected void onNotDrawn() {
		// A frame without drawing drops hover and the dwell clock, so a hidden picker can't fire
		// or hold a preview.
		hoverIndex = hoverTarget = trackedCard = NONE;
		hoverMs = 0f;
		cancelHoverPreview();
	}

	@Override
	protected void onBoundsChanged() {
		layoutCards();
	}

	private void layoutCards() {
		cardH = compact ? CARD_H_SMALL : CARD_H;
		// Two rows only when the bounds have room for them.
		int maxRows = h >= heightFor(compact, RowLayout.PRESET_MAX_ROWS) ? RowLayout.PRESET_MAX_ROWS : 1;
		// Before the first translation there are no names to measure.
		style = epoch == Integer.MIN_VALUE ? RowLayout.PresetGrid.ONE_ROW
				: RowLayout.presetGrid(w, count, widestName, maxRows);
		for (int i = 0; i < count; i++) {
			Rect card = RowLayout.presetCard(w, count, i, cardH, style);
			cardX[i] = x + card.x();
			// The cards sit below the caption strip.
			cardY[i] = y + CAPTION_H + card.y();
			cardW[i] = card.w();
		}
		captionSelected = Integer.MIN_VALUE; // the grid decides whether the caption names a hovered card
	}

	// ---- animation ------------------------------------------------------------

	@Override
	public void tick(float dtMs) {
		for (int i = 0; i < count; i++) {
			// At a 16 ms frame each step takes off about 0.053, so a flash of 1 ends after roughly
			// 19 frames.
			if (flash[i] > 0f) flash[i] = Math.max(0f, flash[i] - dtMs / Theme.Motion.PRESET_FLASH_MS); // fades out over 300 ms
		}
		if (shakeMs >= 0f) {
			shakeMs += dtMs;
			if (shakeMs >= Theme.Motion.DISABLED_SHAKE_MS) {
				shakeMs = -1f;
				shakeCard = NONE;
			}
		}
	}

	// ---- render ---------------------------------------------------------------

	@Override
	protected void render(UiCanvas c, UiContext ctx) {
		// Order matters: names must be translated before the caption uses them. The match must be
		// current before trackHover reads custom() and refreshCaption reads changeCount().
		refreshText(c, ctx);
		LanternConfig cfg = config.get();
		refreshMatch(cfg);
		trackHover(ctx);
		refreshCaption(ctx);
		boolean enabled = isEnabled();

		drawCaptionLine(c, ctx, enabled);

		// Only the cards are dimmed; the caption line keeps full strength so the reason stays
		// readable.
		if (!enabled) c.pushAlpha(DISABLED_ALPHA);
		for (int i = 0; i < count; i++) drawCard(c, ctx, i, enabled);
		if (!enabled) c.popAlpha();

		// The ring marks the selected card or, in the Custom state, the base card.
		if (showsFocusRing(ctx)) {
			int i = cursorIndex();
			Paint.focusRing(c, cardX[i], cardY[i] - lift(i), cardW[i], cardH, 2);
		}
		requestPointer(ctx, enabled);
	}

	private void refreshText(UiCanvas c, UiContext ctx) {
		translate(ctx);
		if (labelEpoch != epoch) {
			labelEpoch = epoch;
			familyLabelWidth = Paint.trackedWidth(c, familyLabel, 1);
		}
	}

	private void translate(UiContext ctx) {
		if (epoch == ctx.textEpoch()) return;
		epoch = ctx.textEpoch();
		familyName = ctx.tr(family.langKey());
		// Locale.ROOT keeps the upper-cased label independent of the default locale
		// (under Turkish, "i" would otherwise map to dotted "İ").
		familyLabel = familyName.toUpperCase(Locale.ROOT);
		widestName = 0;
		for (int i = 0; i < count; i++) {
			names[i] = ctx.tr(presets.get(i).langKey());
			descriptions[i] = ctx.tr(presets.get(i).descriptionKey());
			widestName = Math.max(widestName, ctx.textWidth(names[i]));
		}
		showText = ctx.tr(KEY_SHOW);
		// Clearing these keys forces the caption, the back text and the diff body to be rebuilt in
		// the new language.
		captionSelected = backBase = diffEpoch = Integer.MIN_VALUE;
		// The basic vocabulary is installed only here, because it needs the context's translator.
		if (diffText == null) diffText = DiffText.basic(ctx.platform());
		layoutCards(); // the grid depends on the widest translated name
	}

	/**
	 * Re-matches only when the config's relation to the presets changed —
	 * including values edited behind this picker's back.
	 */
	private void refreshMatch(LanternConfig cfg) {
		Preset selected = family.selected(cfg);
		if (selected != null) {
			// In the exact state the match is rebuilt only when the selected preset's identity
			// changes.
			if (match == null || match.selected() != selected) match = family.match(cfg);
			selectedIndex = indexOf(selected);
			// With an exact selection the base is the selected card, so the cursor, the back text
			// and the caption all point at it.
			baseIndex = selectedIndex;
			mismatchMask = 0;
			return;
		}
		Preset base = family.nearest(cfg);
		int mask = mismatchMask(base, cfg);
		// Same base and same mismatch set means the same differences.
		if (match == null || match.exact() || match.base() != base || mask != mismatchMask) {
			match = family.match(cfg);
		}
		mismatchMask = mask;
		selectedIndex = NONE;
		baseIndex = indexOf(match.base());
	}

	/** Which of the base's settings the config no longer matches. */
	private static int mismatchMask(Preset base, LanternConfig cfg) {
		int mask = 0;
		List<Preset.Setting> settings = base.settings();
		// Only the first 31 settings fit in the mask.
		for (int i = 0; i < settings.size() && i < 31; i++) {
			if (!settings.get(i).matches(cfg)) mask |= 1 << i;
		}
		return mask;
	}

	private int indexOf(Preset preset) {
		for (int i = 0; i < count; i++) if (presets.get(i) == preset) return i;
		return 0; // fallback for a preset outside this family
	}

	/** Hover + the 150 ms preview dwell, so it runs every frame: a card under a
	 * stationary mouse still needs the clock. */
	private void trackHover(UiContext ctx) {
		hoverIndex = hoverTarget = NONE;
		for (int i = 0; i < count; i++) {
			if (ctx.mouseOver(cardX[i], cardY[i], cardW[i], cardH)) {
				hoverIndex = hoverTarget = i;
				break;
			}
		}
		// The caption's links are clickable too.
		if (hoverIndex == NONE) {
			if (match != null && match.custom() && isEnabled()) {
				if (ctx.mouseOver(backX0, y, backX1 - backX0, CAPTION_H)) hoverTarget = BACK;
				else if (ctx.mouseOver(captionX0, y, captionX1 - captionX0, CAPTION_H)) hoverTarget = CAPTION;
			} else if (!isEnabled() && onShowReason != null
					&& ctx.mouseOver(showX0, y, showX1 - showX0, CAPTION_H)) {
				hoverTarget = SHOW;
			}
		}
		// A disabled row tracks no card, so no dwell accumulates and no preview can start.
		int target = isEnabled() ? hoverIndex : NONE;
		if (target != trackedCard) {
			trackedCard = target;
			hoverMs = 0f;
			cancelHoverPreview();
			// Leaving the applied card lets a fresh entry preview it again.
			if (target != suppressedCard) suppressedCard = NONE;
		} else if (target != NONE && previewing == null && target != suppressedCard) {
			hoverMs += ctx.dt();
			if (hoverMs >= Theme.Motion.PRESET_HOVER_DELAY_MS) {
				previewing = presets.get(target);
				if (onHoverPreview != null) onHoverPreview.accept(previewing);
			}
		}
	}

	private void refreshCaption(UiContext ctx) {
		// Hover renames the caption only in the pips-only grid, where cards have no visible names.
		int hoverName = style.names() || hoverIndex == NONE ? NONE : hoverIndex;
		int changes = match.changeCount();
		// Every cache key starts at Integer.MIN_VALUE, which no index or count takes. Resetting
		// captionSelected to it forces a rebuild on the next frame.
		if (captionSelected == selectedIndex && captionBase == baseIndex
				&& captionCount == changes && captionHover == hoverName) return;
		captionSelected = selectedIndex;
		captionBase = baseIndex;
		captionCount = changes;
		captionHover = hoverName;
		// Hovering an unnamed pip card names the preset in the caption.
		if (hoverName != NONE) {
			caption = ctx.tr("preset.swinginglanterns.caption", familyName, names[hoverName]);
		} else if (selectedIndex != NONE) {
			caption = ctx.tr("preset.swinginglanterns.caption", familyName, names[selectedIndex]);
		} else if (changes == 1) { // singular wording
			caption = ctx.tr("preset.swinginglanterns.custom.based.one", names[baseIndex]);
		} else {
			caption = ctx.tr("preset.swinginglanterns.custom.based", names[baseIndex], changes);
		}
		if (backBase != baseIndex) {
			backBase = baseIndex;
			backText = ctx.tr("preset.swinginglanterns.back_to", names[baseIndex]);
		}
	}

	/** The card the return-link promises, and the keys' starting point. */
	private int cursorIndex() {
		return selectedIndex != NONE ? selectedIndex : baseIndex;
	}

	/** The card's 1 px lift while hovered (not pressed) or flashing. */
	private int lift(int i) {
		return (i == hoverIndex && isEnabled() && pressed != i) || flash[i] > 0f ? 1 : 0;
	}

	private void drawCaptionLine(UiCanvas c, UiContext ctx, boolean enabled) {
		int textY = y + 1;
		Paint.trackedText(c, familyLabel, x, textY, Theme.TEXT_MUTED, 1, false);
		int labelEnd = x + familyLabelWidth;
		int right = x + w;

		int partStart;
		captionX1 = captionX0 = backX1 = backX0 = showX1 = showX0 = right; // no hit region unless drawn
		if (!enabled && disabledReason != null) {
			// Lock + the reason + an optional [show] link.
			int showW = onShowReason != null ? ctx.textWidth(showText) : 0;
			// The room is what stays after the label, the rule gap, the lock, the link gap and,
			// with a link, the show text plus 4 px.
			int room = Math.max(0, right - labelEnd - RULE_GAP
					- Sprites.LOCK.w() - LINK_GAP - (showW > 0 ? showW + 4 : 0));
			String reason = ctx.trim(disabledReason, room);
			int reasonW = ctx.textWidth(reason);
			// The reason is right-aligned, ending 4 px before the show link, or at the right edge
			// when there is none.
			int at = right - (showW > 0 ? showW + 4 : 0) - reasonW;
			c.text(reason, at, textY, Theme.TEXT_MUTED, false);
			Sprites.draw(c, Sprites.LOCK, at - LINK_GAP - Sprites.LOCK.w(), textY, Theme.TEXT_MUTED);
			partStart = at - LINK_GAP - Sprites.LOCK.w();
			if (showW > 0) {
				showX0 = right - showW;
				showX1 = right;
				drawLink(c, ctx, showText, showX0, textY, hoverTarget == SHOW);
			}
		} else if (match.custom()) {
			// Right-anchored: the [Back to …] link is trimmed last, so the caption
			// never pushes it out of reach.
			int backW = ctx.textWidth(backText);
			int room = Math.max(0, right - labelEnd - RULE_GAP);
			// The back link is trimmed only when it alone overflows. The caption gets whatever
			// room is left after the link and its gap.
			String back = backW > room ? ctx.trim(backText, room) : backText;
			backW = ctx.textWidth(back);
			String shown = ctx.trim(caption, Math.max(0, room - backW - LINK_GAP));
			int shownW = ctx.textWidth(shown);
			backX0 = right - backW;
			backX1 = right;
			// When the caption trims to nothing, no gap is left, so the caption region collapses
			// to zero width.
			captionX1 = backX0 - (shownW > 0 ? LINK_GAP : 0);
			captionX0 = captionX1 - shownW;
			c.text(shown, captionX0, textY,
					hoverTarget == CAPTION ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY, false);
			drawLink(c, ctx, back, backX0, textY, hoverTarget == BACK);
			partStart = captionX0;
		} else {
			String shown = ctx.trim(caption, Math.max(0, right - labelEnd - RULE_GAP));
			int shownW = ctx.textWidth(shown);
			c.text(shown, right - shownW, textY, Theme.TEXT_SECONDARY, false);
			partStart = right - shownW;
		}
		int ruleX0 = labelEnd + RULE_GAP;
		int ruleX1 = partStart - RULE_GAP;
		// The rule is drawn only when at least 4 px would remain between the label and the first
		// right-hand part.
		if (ruleX1 - ruleX0 >= 4) {
			// y + 5 centres the hairline in the 12 px caption strip.
			Paint.hairlineH(c, ruleX0, ruleX1, y + 5, Theme.BORDER_SUBTLE);
		}
	}

	private static void drawLink(UiCanvas c, UiContext ctx, String text, int x, int textY, boolean hot) {
		int colour = hot ? Theme.AMBER_HI : Theme.AMBER;
		c.text(text, x, textY, colour, false);
		// The underline sits 9 px below the text top and spans the text width.
		Paint.hairlineH(c, x, x + ctx.textWidth(text), textY + 9, colour);
	}

	private void drawCard(UiCanvas c, UiContext ctx, int i, boolean enabled) {
		boolean selected = i == selectedIndex;
		// The dashed base outline appears only when nothing matches exactly.
		boolean base = selectedIndex == NONE && i == baseIndex;
		boolean hovered = enabled && i == hoverIndex;
		boolean held = enabled && pressed == i && hovered;
		int cx = cardX[i] + (i == shakeCard ? shakeOffset() : 0);
		int cy = cardY[i] - lift(i);
		int cw = cardW[i];
		int radius = 2;

		// A held press wins over selection, and selection wins over the plain fill.
		int fill = held ? Theme.SURFACE_3 : selected ? Theme.CARD_SELECTED : Theme.SURFACE_2;
		if (hovered && !held) {
			Paint.dropShadow(c, cx, cy, cw, cardH, radius, Theme.SHADOW);
		}
		// In the Custom state the base card carries a dashed outline, so the
		// starting preset stays visible even while the caption names a hovered card.
		if (base) {
			Paint.roundRect(c, cx + 1, cy + 1, cw - 2, cardH - 2, radius - 1, fill);
			Paint.dashedOutline(c, cx, cy, cw, cardH, radius, Theme.AMBER);
		} else {
			int border = selected ? Theme.AMBER_HI
					: hovered ? Theme.AMBER_LO : Theme.BORDER_SUBTLE;
			Paint.roundPanel(c, cx, cy, cw, cardH, radius, fill, border);
		}
		if (flash[i] > 0f) {
			// The overlay alpha scales with the flash, so a half-faded flash of 0.5 gives 48 of
			// the 96 peak.
			Paint.roundRect(c, cx + 1, cy + 1, cw - 2, cardH - 2, radius - 1,
					Theme.withAlpha(Theme.AMBER, Math.round(FLASH_ALPHA * flash[i])));
		}

		// Without names, both edges sit at the card's centre, so the corner glyphs are tested
		// against the midpoint.
		int nameLeft = cx + cw / 2;
		int nameRight = nameLeft;
		if (style.names()) {
			// 8 px off the card width leaves 4 px of padding on each side of the name.
			String name = ctx.trim(names[i], Math.max(0, cw - 8));
			int nameW = ctx.textWidth(name);
			nameLeft = cx + (cw - nameW) / 2;
			nameRight = nameLeft + nameW;
			c.text(name, nameLeft, cy + (compact ? 5 : 6),
					selected ? Theme.AMBER_HI : Theme.TEXT_PRIMARY, false);
		}
		drawPips(c, i, cx, cy, cw);

		if (!compact) {
			int glyphY = cy + CORNER_GLYPH_INSET;
			// A corner glyph is drawn only where it can't touch the centred name.
			if (presets.get(i) == family.defaultPreset()
					&& cx + CORNER_GLYPH_INSET + Sprites.STAR.w() < nameLeft) {
				Sprites.draw(c, Sprites.STAR, cx + CORNER_GLYPH_INSET, glyphY, Theme.GOLD);
			}
			int checkX = cx + cw - CORNER_GLYPH_INSET - Sprites.CHECK.w();
			if (selected && checkX > nameRight) {
				Sprites.draw(c, Sprites.CHECK, checkX, glyphY, Theme.AMBER_HI);
			}
		}
	}

	private void drawPips(UiCanvas c, int i, int cx, int cy, int cw) {
		if (pipSlots == 0) return;
		// Five slots span 5 × 4 + 4 × 2 = 28 px.
		int total = pipSlots * PIP_W + (pipSlots - 1) * PIP_GAP;
		int px = cx + (cw - total) / 2;
		// Without names the pips are centred vertically. For a 30 px card: (30 - 3) / 2 = 13.
		int py = style.names() ? cy + (compact ? 16 : 19) : cy + (cardH - PIP_H) / 2;
		int on = presets.get(i).pips();
		for (int k = 0; k < pipSlots; k++) {
			int at = px + k * (PIP_W + PIP_GAP);
			c.fill(at, py, at + PIP_W, py + PIP_H, k < on ? Theme.AMBER : Theme.PIP_OFF);
		}
	}

	private void requestPointer(UiContext ctx, boolean enabled) {
		if (hoverIndex != NONE) {
			// A disabled card still answers hover, with a not-allowed cursor.
			ctx.requestCursor(enabled ? UiCursor.POINTER : UiCursor.NOT_ALLOWED);
		} else if (hoverTarget == CAPTION || hoverTarget == BACK || hoverTarget == SHOW) {
			// Caption targets are set only while they are live: BACK and CAPTION when enabled and
			// custom, SHOW when disabled with a handler.
			ctx.requestCursor(UiCursor.POINTER); // a live link
		}
	}

	private int shakeOffset() {
		if (shakeMs < 0f) return 0;
		float p = shakeMs / Theme.Motion.DISABLED_SHAKE_MS;
		// p runs from 0 to 1, so sin(4πp) swings through two full cycles while the 2 px amplitude
		// decays to zero. At 18.75 ms, p = 0.125 and sin = 1, so the offset is round(2 × 0.875) =
		// 2.
		return Math.round((float) Math.sin(p * 4 * Math.PI) * 2f * (1f - p));
	}

	// ---- tooltip --------------------------------------------------------------

	@Override
	protected void offerTooltip(UiContext ctx) {
		if (hoverIndex != NONE) {
			ctx.requestTooltip(presets.get(hoverIndex), names[hoverIndex], descriptions[hoverIndex],
					cardX[hoverIndex], cardY[hoverIndex], cardW[hoverIndex], cardH, false);
		} else if (hoverTarget == CAPTION) {
			// Hovering the Custom summary lists what differs from the base preset.
			String body = diffBody(ctx);
			if (body != null) {
				ctx.requestTooltip(family, null, body, captionX0, y, captionX1 - captionX0, CAPTION_H, false);
			}
		} else if (showsFocusRing(ctx)) { // keyboard users get the cursored card's tooltip
			int i = cursorIndex();
			ctx.requestTooltip(presets.get(i), names[i], descriptions[i], cardX[i], cardY[i], cardW[i], cardH, true);
		}
	}

	/** One line per differing setting: its name, the current value, the base
	 * preset's name and that preset's value. */
	private String diffBody(UiContext ctx) {
		if (match == null || match.exact()) return null;
		LanternConfig cfg = config.get();
		List<Preset.Setting> differences = match.differences();
		// The cached body is stale when any differing value moved since it was built.
		boolean stale = diffEpoch != epoch || diffMatch != match;
		for (int i = 0; i < differences.size() && i < diffValues.length; i++) {
			float value = valueKey(differences.get(i).field(), cfg);
			// Float.compare treats NaN as equal to itself, so a NaN value doesn't
			// force a rebuild every frame.
			if (Float.compare(value, diffValues[i]) != 0) {
				diffValues[i] = value;
				stale = true;
			}
		}
		// diffBody starts null, so the first hover always builds the body.
		if (!stale && diffBody != null) return diffBody;
		diffEpoch = epoch;
		diffMatch = match;
		StringBuilder body = new StringBuilder();
		String baseName = names[baseIndex];
		for (int i = 0; i < differences.size(); i++) {
			Preset.Setting setting = differences.get(i);
			ConfigField field = setting.field();
			// An enum field passes NaN as its number; only the choice matters to value().
			String now = field.isNumeric()
					? diffText.value(field, field.getNumber(cfg), null)
					: diffText.value(field, Float.NaN, field.getEnum(cfg));
			String preset = diffText.value(field, setting.number(), setting.choice());
			if (i > 0) body.append('\n');
			body.append(ctx.tr("preset.swinginglanterns.custom.diff", diffText.label(field), now, baseName, preset));
		}
		diffBody = body.toString();
		return diffBody;
	}

	/** The compare token for a field's current value: the number itself for a
	 * numeric field, the choice's ordinal for an enum one (-1 when unset). */
	private static float valueKey(ConfigField field, LanternConfig cfg) {
		if (field.isNumeric()) return field.getNumber(cfg);
		Enum<?> value = field.getEnum(cfg);
		// -1 can never equal an ordinal, which is always 0 or more. Switching between unset and
		// the first choice therefore still marks the body stale.
		return value == null ? -1f : value.ordinal();
	}

	@Override
	public String narration(UiContext ctx) {
		if (match == null) return familyName;
		// An exact caption already names the family. The Custom summary is wrapped with the family
		// name so narration still says which row it is.
		return match.exact() ? caption : ctx.tr("preset.swinginglanterns.caption", familyName, caption);
	}

	// ---- input ----------------------------------------------------------------

	/** What a press at the point lands on — one hit test for the press and the
	 * release, so they can never disagree. */
	private int targetAt(double mx, double my) {
		// Ranges are half-open, so a point on a shared edge belongs to one target only. Points
		// below the caption strip test only the cards.
		if (my >= y + CAPTION_H) {
			for (int i = 0; i < count; i++) {
				if (mx >= cardX[i] && mx < cardX[i] + cardW[i]
						&& my >= cardY[i] && my < cardY[i] + cardH) return i;
			}
			return NONE;
		}
		if (my >= y && my < y + CAPTION_H) {
			if (match != null && match.custom() && isEnabled()) {
				if (mx >= backX0 && mx < backX1) return BACK;
				if (mx >= captionX0 && mx < captionX1) return CAPTION;
			} else if (!isEnabled() && onShowReason != null && mx >= showX0 && mx < showX1) {
				return SHOW;
			}
		}
		return NONE;
	}

	@Override
	public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
		if (button != 0 || !contains(mx, my)) return false;
		int target = targetAt(mx, my);
		if (target == NONE) return false;
		// A press on a disabled card shakes it and is consumed without capture, so no release
		// follows. Caption presses fall through, which keeps the show link clickable.
		if (!isEnabled() && target >= 0) { // a card press only; the caption stays live
			shakeMs = 0f;
			shakeCard = target;
			ctx.play(UiSound.DISABLED);
			return true;
		}
		pressed = target;
		// Capture routes the release here even when it lands outside the bounds. mouseUp then
		// cancels it unless it is over the same target.
		ctx.capture(this, button, mx, my);
		// Only card presses take focus; clicking a caption link leaves focus where it was.
		if (isFocusable() && target >= 0) ctx.focus().focus(this, false);
		return true;
	}

	@Override
	public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
		// Drags are consumed only while a press is held.
		return pressed != NONE;
	}

	@Override
	public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
		if (pressed == NONE || button != 0) return false;
		int was = pressed;
		pressed = NONE;
		// The release counts only over the pressed target — dragging off cancels.
		if (targetAt(mx, my) == was) activate(was, ctx);
		return true;
	}

	@Override
	public void pointerCancelled(UiContext ctx) {
		pressed = NONE;
	}

	@Override
	public boolean key(int key, int mods, UiContext ctx) {
		// Ctrl chords are left to the host.
		if (!isFocused() || UiKeys.ctrl(mods) || match == null) return false;
		int cursor = cursorIndex();
		// 263 = left arrow, 262 = right arrow.
		if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
			// The cursor is clamped to the ends. For example, right arrow on the last card keeps
			// next equal to cursor.
			int next = Math.max(0, Math.min(count - 1, cursor + (key == GLFW.GLFW_KEY_LEFT ? -1 : 1)));
			// From the Custom state the first press applies even when the cursor
			// can't move, so the arrows never look dead.
			if (next != cursor || selectedIndex == NONE) apply(next, ctx);
			return true;
		}
		if (UiKeys.activate(key)) {
			apply(cursor, ctx);
			return true;
		}
		return false;
	}

	private void activate(int target, UiContext ctx) {
		if (target >= 0) {
			apply(target, ctx);
		} else if (target == BACK) {
			apply(baseIndex, ctx); // back to the base preset
		} else if (target == CAPTION) {
			// The state is rechecked at release, because the match may have left the Custom state
			// since the press.
			if (match != null && match.custom() && !match.differences().isEmpty() && onJumpToDiff != null) {
				ctx.playClick();
				onJumpToDiff.accept(match.differences().get(0).field());
			}
		} else if (target == SHOW && onShowReason != null) {
			ctx.playClick();
			onShowReason.run();
		}
	}

	private void apply(int index, UiContext ctx) {
		// The key path reaches this directly, so the enabled check lives here rather than in the
		// callers.
		if (!isEnabled()) return;
		// Applying ends any hover preview first.
		cancelHoverPreview();
		suppressedCard = index; // no instant re-preview of the card just applied
		// The flash starts at full strength; tick fades it to zero over 300 ms, and the card stays
		// lifted while it lasts.
		flash[index] = 1f;
		ctx.play(UiSound.PRESET_APPLIED);
		if (onApply != null) onApply.accept(presets.get(index));
	}

	/** Decimal places a numeric field's value is shown with: its step's own
	 * resolution, or 2 when the field has no positive step. */
	static int decimalsOf(ConfigField field) {
		float step = field.isNumeric() ? field.step() : 0f;
		if (step <= 0f) return 2;
		// Float.toString gives the shortest decimal form, so 0.1f reads as "0.1" rather than its
		// binary expansion. Step 0.25 gives scale 2, step 5 gives "5.0" and scale 0, and step 10
		// strips to 1E+1 with scale -1, which the max clamps to 0.
		return Math.max(0, new BigDecimal(Float.toString(step)).stripTrailingZeros().scale());
	}
}
