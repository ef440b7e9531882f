package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Sprites;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;

/**
 * A button with several visual variants.
 *
 * <p>Per-variant rules:
 * <ul>
 *   <li>{@link Variant#PRIMARY} — gold gradient card with a bronze top hairline at rest and a dark
 *       label; optionally a breathing {@link Sprites#GLOW} underlay through {@link #glow}.</li>
 *   <li>{@link Variant#SECONDARY} — slate card with a hairline border; hover lifts the fill.</li>
 *   <li>{@link Variant#GHOST} — no chrome at rest; hover fills subtly, the label brightens.</li>
 *   <li>{@link Variant#DANGER_GHOST} — like GHOST with a red label.</li>
 *   <li>{@link Variant#DANGER_CONFIRM} — red fill that brightens on hover, white ink.</li>
 *   <li>{@link Variant#MODRINTH} / {@link Variant#CURSEFORGE} — brand-coloured (#1BD96A /
 *       #F16436) with a link-out glyph after the label.</li>
 *   <li>{@link Variant#ICON} — square, subtle fill plus a hairline, sprite centred; half alpha
 *       when disabled.</li>
 * </ul>
 *
 * <p>Disabled buttons show a not-allowed cursor; a click or key press that reaches one gets a
 * 150 ms horizontal shake and the {@link UiSound#DISABLED} sound. Clicks play
 * {@link UiSound#CLICK} unless {@link #sound} says otherwise.
 */
public class UiButton extends Widget {
    private static final float HOVER_BRIGHTEN = 0.10f;
    private static final float PRESS_DARKEN = 0.10f;

    private Variant variant;
    private Runnable onClick;

    /** How a {@link UiButton} looks; see the class docs for the per-variant rules. */
    public enum Variant {
        PRIMARY,
        SECONDARY,
        GHOST,
        DANGER_GHOST,
        DANGER_CONFIRM,
        MODRINTH,
        CURSEFORGE,
        ICON
    }

    private UiSound sound = UiSound.CLICK;

    private String labelKey;
    private String label = "";
    /**
     * This sentinel marks the cached label as stale; labelKey() resets it so the next labelText
     * call translates again.
     */
    private int labelEpoch = Integer.MIN_VALUE;
    private Sprites.Sprite icon;
    private boolean glow;
    private int padX = 8;

    private float hover;
    private float press;
    private boolean held;
    /**
     * A negative value means no shake is running; shake() restarts it at 0.
     */
    private float shakeMs = -1.0f;

    public UiButton(Variant variant, Runnable onClick) {
        this.variant = variant;
        this.onClick = onClick;
        setFocusable(true);
    }

    public static UiButton of(Variant variant, String labelKey, Runnable onClick) {
        return new UiButton(variant, onClick).labelKey(labelKey);
    }

    public static UiButton icon(Sprites.Sprite icon, Runnable onClick) {
        return new UiButton(Variant.ICON, onClick).icon(icon);
    }

    public UiButton labelKey(String key) {
        this.labelKey = key;
        this.labelEpoch = Integer.MIN_VALUE;
        return this;
    }

    public UiButton label(String text) {
        // Clearing the key stops labelText from overwriting this literal text with a translation.
        this.labelKey = null;
        this.label = text == null ? "" : text;
        return this;
    }

    public UiButton icon(Sprites.Sprite icon) {
        this.icon = icon;
        return this;
    }

    public UiButton sound(UiSound sound) {
        this.sound = sound;
        return this;
    }

    /** Horizontal padding, clamped at zero. */
    public UiButton padX(int padX) {
        this.padX = Math.max(0, padX);
        return this;
    }

    public int padX() {
        return padX;
    }

    /** Whether a PRIMARY button breathes the gold {@link Sprites#GLOW} underlay. */
    public UiButton glow(boolean glow) {
        this.glow = glow;
        return this;
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    public Variant variant() {
        return variant;
    }

    /** Swaps the variant. */
    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    public boolean glowing() {
        return glow;
    }

    /** Resolved (and cached by {@link UiContext#textEpoch}) label text. */
    public String labelText(UiContext ctx) {
        if (labelKey != null && labelEpoch != ctx.textEpoch()) {
            label = ctx.tr(labelKey);
            labelEpoch = ctx.textEpoch();
        }
        return label;
    }

    /**
     * Natural width for a flow row: ICON is a fixed 18 px; everything else is label + icon +
     * store glyph + padding.
     */
    public int preferredWidth(UiContext ctx) {
        if (variant == Variant.ICON) {
            return 18;
        }
        // For example, padX 8, a 40 px label, no icon and a store variant give 16 + 40 + 4 + the
        // LINK_OUT width.
        return 2 * padX + contentWidth(ctx.textWidth(labelText(ctx)));
    }

    /** Fires the click (used by mouse-up and the focused key path). */
    public void activate(UiContext ctx) {
        if (!isEnabled()) {
            return; // the shake+buzz feedback is the input paths' job
        }
        ctx.play(sound);
        if (onClick != null) {
            onClick.run();
        }
    }

    public boolean isHeld() {
        return held;
    }

    /** The 1 px press-down offset currently applied (0 at rest). */
    public int pressOffset() {
        // press falls from 1 to 0 over 80 ms after release, so the 1 px sink lasts that long past
        // mouse-up.
        return press > 0.0f ? 1 : 0;
    }

    /** The disabled-click shake offset currently applied (0 when settled). */
    public int shakeOffset() {
        if (shakeMs < 0.0f) {
            return 0;
        }
        float p = shakeMs / Theme.Motion.DISABLED_SHAKE_MS;
        // This is two full sine cycles over 150 ms, with a 2 px amplitude that decays linearly to
        // 0. For example, at 18.75 ms p is 0.125, sin is 1, 2 × 0.875 rounds to 2.
        return Math.round((float) Math.sin(p * 4.0 * Math.PI) * 2.0f * (1.0f - p));
    }

    @Override
    public void tick(float dtMs) {
        // A disabled button eases back to the unhovered look even while the pointer is over it.
        float target = isHovered() && isEnabled() ? 1.0f : 0.0f;
        if (hover != target) {
            hover = Easing.approach(hover, target, dtMs, Theme.Motion.HOVER_TAU_MS);
        }
        if (!held && press > 0.0f) {
            // While held, press stays at 1; decay starts only once held is cleared.
            press = Math.max(0.0f, press - dtMs / Theme.Motion.PRESS_RETURN_MS);
        }
        if (shakeMs >= 0.0f) {
            shakeMs += dtMs;
            if (shakeMs >= Theme.Motion.DISABLED_SHAKE_MS) {
                // Resetting to -1 ends the shake, so shakeOffset returns 0 from here on.
                shakeMs = -1.0f;
            }
        }
    }

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        boolean enabled = isEnabled();
        int dy = pressOffset();
        int bx = x + shakeOffset();
        int by = y + dy;
        // Shrinking the height by the sink keeps the bottom edge fixed while the top moves down 1
        // px.
        int bh = h - dy;
        int textColour;
        int radius = 2;

        // The breathing halo sits under a glowing PRIMARY card, bleeding 10 px sideways and
        // 8 px vertically.
        if (glow && enabled && variant == Variant.PRIMARY) {
            float breath = ctx.ambientMotion()
                    ? Easing.wave01(ctx.now(), Theme.Motion.DONE_GLOW_MS) : 0.5f;
            Sprites.drawWhole(c, Sprites.GLOW,
                    x - 10, y - 8, w + 20, h + 16, Theme.mulAlpha(Theme.GLOW, 0.6f + 0.4f * breath));
        }

        switch (variant) {
            case PRIMARY -> {
                if (enabled) {
                    int top = sink(Theme.lerpArgb(Theme.AMBER_TOP, Theme.AMBER_HI, hover));
                    int bottom = sink(Theme.lerpArgb(Theme.AMBER, Theme.AMBER_HI, hover * 0.5f));
                    Paint.roundGradientV(c, bx, by, w, bh, radius, top, bottom,
                            dy == 0 ? Theme.AMBER_LO : 0);
                    textColour = Theme.TEXT_ON_ACCENT;
                }
                else {
                    Paint.roundRect(c, bx, by, w, bh, radius, Theme.SURFACE_3);
                    textColour = Theme.TEXT_MUTED;
                }
            }
            case SECONDARY -> {
                int fill = enabled ? sink(Theme.lerpArgb(Theme.SURFACE_2, Theme.SURFACE_3, hover)) : Theme.SURFACE_2;
                Paint.roundPanel(c, bx, by, w, bh, radius, fill, enabled ? Theme.BORDER_STRONG : Theme.BORDER_SUBTLE);
                textColour = enabled ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED;
            }
            case GHOST, DANGER_GHOST -> {
                // No chrome at rest — the fill is a transient hover wash.
                Paint.roundRect(c, bx, by, w, bh, radius, Theme.mulAlpha(Theme.SURFACE_2, hover));
                int idle = variant == Variant.GHOST ? Theme.TEXT_SECONDARY : Theme.DANGER;
                int hot = variant == Variant.GHOST ? Theme.TEXT_PRIMARY : Theme.DANGER;
                textColour = enabled ? Theme.lerpArgb(idle, hot, hover) : Theme.TEXT_MUTED;
            }
            case DANGER_CONFIRM -> {
                Paint.roundRect(c, bx, by, w, bh, radius,
                        enabled ? sink(Theme.brighten(Theme.DANGER, HOVER_BRIGHTEN * hover))
                                : Theme.SURFACE_3);
                textColour = enabled ? Theme.WHITE : Theme.TEXT_MUTED;
            }
            case MODRINTH, CURSEFORGE -> {
                boolean modrinth = variant == Variant.MODRINTH;
                int brand = modrinth ? Theme.STORE_MODRINTH : Theme.STORE_CURSEFORGE;
                Paint.roundRect(c, bx, by, w, bh, radius,
                        enabled ? sink(Theme.brighten(brand, HOVER_BRIGHTEN * hover)) : Theme.SURFACE_3);
                textColour = enabled ? (modrinth ? Theme.STORE_MODRINTH_TEXT : Theme.STORE_CURSEFORGE_TEXT) : Theme.TEXT_MUTED;
            }
            case ICON -> {
                // ICON returns from inside its case, so this push and the pop below must stay
                // paired within it.
                if (!enabled) {
                    c.pushAlpha(0.5f);
                }
                int fill = enabled ? sink(Theme.lerpArgb(Theme.SURFACE_2, Theme.SURFACE_3, hover)) : Theme.SURFACE_2;
                Paint.roundPanel(c, bx, by, w, bh, radius, fill, Theme.BORDER_SUBTLE);
                if (icon != null) {
                    int tint = enabled ? Theme.lerpArgb(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hover) : Theme.TEXT_MUTED;
                    // The icon is centred in the full height, then moved down by the press offset.
                    Sprites.draw(c, icon, bx + (w - icon.w()) / 2, y + (h - icon.h()) / 2 + dy, tint);
                }
                if (!enabled) {
                    c.popAlpha();
                }
                // ICON skips drawContent but still needs the focus ring and cursor request.
                finish(c, ctx, bx, by, bh);
                return;
            }
            // This fails loudly if a variant is added without a case.
            default -> throw new AssertionError(variant);
        }
        drawContent(c, ctx, bx, dy, textColour);
        finish(c, ctx, bx, by, bh);
    }

    private void drawContent(UiCanvas c, UiContext ctx, int bx, int dy, int colour) {
        String full = labelText(ctx);
        // Keep the label shrinkable inside cramped rows so an icon can never be forced past the
        // button's left edge.
        int iconSpace = contentWidth(1) - 1;
        int maxLabel = Math.max(0, w - 2 * padX - iconSpace);
        String shown = ctx.trim(full, maxLabel);
        int labelWidth = ctx.textWidth(shown);
        int content = contentWidth(labelWidth);
        int cx = bx + (w - content) / 2;
        // This centres 8 px tall content vertically and applies the press offset.
        int ty = y + (h - 8) / 2 + dy;
        if (icon != null) {
            Sprites.draw(c, icon, cx, ty, colour);
            // The 4 px gap is added only when a label follows, matching contentWidth.
            cx += icon.w() + (labelWidth > 0 ? 4 : 0);
        }
        if (labelWidth > 0) {
            c.text(shown, cx, ty, colour, false);
            cx += labelWidth;
        }
        if (isStore()) {
            Sprites.draw(c, Sprites.LINK_OUT, cx + 4, ty, colour);
        }
    }

    private void finish(UiCanvas c, UiContext ctx, int bx, int by, int bh) {
        if (showsFocusRing(ctx)) {
            Paint.focusRing(c, bx, by, w, bh, 2);
        }
        if (isHovered()) {
            ctx.requestCursor(isEnabled() ? UiCursor.POINTER : UiCursor.NOT_ALLOWED);
        }
    }

    private int contentWidth(int labelWidth) {
        int width = labelWidth;
        if (icon != null) {
            width += icon.w() + (labelWidth > 0 ? 4 : 0);
        }
        if (isStore()) {
            width += 4 + Sprites.LINK_OUT.w();
        }
        return width;
    }

    /** The press-down sink: darken the fill while pressed. */
    private int sink(int argb) {
        // The fill darkens by up to 10 %, scaled by the press value as it decays.
        return press > 0.0f ? Theme.darken(argb, PRESS_DARKEN * press) : argb;
    }

    private boolean isStore() {
        return variant == Variant.MODRINTH || variant == Variant.CURSEFORGE;
    }

    private void shake(UiContext ctx) {
        shakeMs = 0.0f;
        ctx.play(UiSound.DISABLED);
    }

    // --- input ----------------------------------------------------------------------------

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (button != 0 || !contains(mx, my)) {
            return false;
        }
        // A disabled button still consumes the click, so it does not fall through to widgets
        // underneath.
        if (!isEnabled()) {
            shake(ctx);
            return true; // consumed, inert
        }
        held = true;
        press = 1.0f;
        // Capturing the pointer routes drag and release back here even after the pointer leaves
        // the bounds.
        ctx.capture(this, button, mx, my);
        if (isFocusable()) {
            ctx.focus().focus(this, false);
        }
        return true;
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        return held; // keep the press view while dragging out; release fires iff still over us
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        if (!held || button != 0) {
            return false;
        }
        held = false;
        // The click fires only if the release lands inside the button; dragging out cancels it.
        if (contains(mx, my)) {
            activate(ctx);
        }
        return true;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        // Ctrl-modified activation keys are left unconsumed for other handlers.
        if (!isFocused() || !UiKeys.activate(key) || UiKeys.ctrl(mods)) {
            return false;
        }
        if (!isEnabled()) {
            shake(ctx);
            return true;
        }
        // held is not set here, so tick decays this into an 80 ms press flash.
        press = 1.0f;
        activate(ctx);
        return true;
    }

    @Override
    public void pointerCancelled(UiContext ctx) {
        // This drops the hold without firing; press then decays as it would after a release.
        held = false;
    }

    @Override
    public String narration(UiContext ctx) {
        String text = labelText(ctx);
        if (!text.isEmpty()) {
            return text;
        }
        return tooltipTitle(); // icon-only buttons narrate their tooltip title
    }
}
