package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiKeys;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.input.FocusChain;
import dev.ixdevan.swinginglanterns.client.ui.theme.Paint;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import org.lwjgl.glfw.GLFW;

import java.util.List;
import java.util.Objects;

/**
 * A cancel/confirm dialog drawn over the screen.<br>
 *
 * One reusable scrim/card pair keeps focus trapping, button bounds, dispatch order and the 120ms entrance
 * coherent. Callers may pass their own confirm label.
 */
public class ModalLayer extends Widget {
    /** Card width before the margin clamp. */
    public static final int CARD_W = 220;

    private static final int SCREEN_MARGIN = 8;
    private static final int PAD = 10;
    private static final int TITLE_GAP = 6;
    private static final int BUTTON_GAP = 6;
    /** Gap between the paragraph and the buttons. */
    private static final int BODY_GAP = 10;
    private static final int MIN_BUTTON_W = 56;

    private static final int RISE_PX = 4;
    private static final float APPEAR_MS = 120.0f;

    public static final String KEY_CANCEL = "gui.swinginglanterns.cancel";
    public static final String KEY_RESET_CONFIRM = "gui.swinginglanterns.reset.confirm";

    private final UiButton cancel;
    private final UiButton confirm;

    private UiContext ctx;
    private boolean open;
    private String title = "";
    private String body = "";
    private Runnable onConfirm;

    /** 0 = hidden, 1 = fully in. */
    private float appear;

    private int layoutEpoch = Integer.MIN_VALUE;
    private int layoutW = -1;
    private int layoutH = -1;
    private int cardX;
    private int cardY;
    private int cardWidth;
    private int cardH;
    private List<String> titleLines = List.of();
    private List<String> bodyLines = List.of();

    public ModalLayer() {
        this.cancel = UiButton.of(UiButton.Variant.SECONDARY, KEY_CANCEL, this::close);
        this.confirm = UiButton.of(UiButton.Variant.DANGER_CONFIRM, KEY_RESET_CONFIRM, this::confirmed)
                .sound(UiSound.RESET_CONFIRMED);
        setVisible(false);
    }

    /** Open a reset-shaped dialog. Nothing underneath is reachable until it closes. */
    public void open(UiContext ctx, String title, String body, Runnable onConfirm) {
        open(ctx, title, body, KEY_RESET_CONFIRM, onConfirm);
    }

    /**
     * Opens with the caller's own confirm wording.
     *
     * The card is laid out right away when a canvas is available; otherwise it is laid out on render.
     */
    public void open(UiContext ctx, String title, String body, String confirmKey, Runnable onConfirm) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        this.title = title == null ? "" : title;
        this.body = body == null ? "" : body;
        this.onConfirm = onConfirm;
        confirm.labelKey(confirmKey);
        // Invalidates the cached layout so the new title and body get re-wrapped.
        layoutEpoch = Integer.MIN_VALUE;

        // Reopening while open only swaps text, label and action. The focus trap and the entrance
        // are not restarted, so the chain never gets the buttons twice.
        if (!open) {
            open = true;
            appear = 0.0f;
            setVisible(true);
            ctx.narrate(this.title);

            FocusChain focus = ctx.focus();
            // Read before trapping, so a dialog opened from the keyboard keeps the focus ring
            // visible.
            boolean keyboard = focus.ringVisible();
            focus.trap(); // keep focus navigation inside the card
            focus.add(cancel);
            focus.add(confirm);
            focus.focus(cancel, keyboard); // default to the non-destructive action
        }
        if (ctx.canvas() != null) {
            layoutCard(ctx); // a canvas is in hand: lay out the buttons now, not a frame later
        }
    }

    public void close() {
        if (!open) {
            return;
        }
        open = false;
        setVisible(false);
        onConfirm = null;
        if (ctx != null) {
            // Only a grab held by these buttons is ended; a grab owned elsewhere is left alone.
            if (ctx.pointer().isOwner(cancel) || ctx.pointer().isOwner(confirm)) {
                ctx.pointer().end(); // a closed card dropped from under the pointer latches nothing
            }
            ctx.focus().release();
        }
    }

    public boolean isOpen() {
        return open;
    }

    public String title() {
        return title;
    }

    public String body() {
        return body;
    }

    public UiButton cancelButton() {
        return cancel;
    }

    public UiButton confirmButton() {
        return confirm;
    }

    // ---- logic --------------------------------------------------------------------

    private void confirmed() {
        // Captured first because close() clears onConfirm.
        Runnable action = onConfirm;
        close(); // close first: the action may reopen a dialog, and that must win
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void tick(float dtMs) {
        if (appear < 1.0f) {
            // Linear ramp to 1 over APPEAR_MS. With 16ms ticks that takes 8 ticks: 120 / 16 = 7.5.
            appear = Math.min(1.0f, appear + dtMs / APPEAR_MS);
        }
    }

    // ---- render -------------------------------------------------------------------

    @Override
    protected void render(UiCanvas c, UiContext ctx) {
        layoutCard(ctx);

        if (appear > 0.0f) {
            c.fill(x, y, x + w, y + h, Theme.mulAlpha(Theme.SCRIM, appear));
        }

        // The card carries the motion (rise + fade), not the scrim: the world behind must hold still.
        int rise = Math.round((1.0f - appear) * RISE_PX);
        c.pushAlpha(appear);
        c.push();
        c.translate(0.0f, rise);
        ctx.pushOrigin(0, rise); // hit tests agree with what is on screen for the whole entrance

        Paint.dropShadow(c, cardX, cardY, cardWidth, cardH, 3, Theme.SHADOW);
        Paint.roundPanel(c, cardX, cardY, cardWidth, cardH, 3, Theme.PANEL, Theme.BORDER_STRONG);

        int ty = cardY + PAD;
        for (int i = 0; i < titleLines.size(); i++) {
            c.text(titleLines.get(i), cardX + PAD, ty, Theme.TEXT_PRIMARY, false);
            ty += 10;
        }
        ty += TITLE_GAP;
        for (int i = 0; i < bodyLines.size(); i++) {
            c.text(bodyLines.get(i), cardX + PAD, ty, Theme.TEXT_SECONDARY, false);
            ty += 10;
        }

        cancel.draw(c, ctx);
        confirm.draw(c, ctx);

        // Unwound in the reverse order of the pushes above.
        ctx.popOrigin();
        c.pop();
        c.popAlpha();

    }

    private void layoutCard(UiContext ctx) {
        // The cached layout holds while the text epoch and the screen size are unchanged.
        if (layoutEpoch == ctx.textEpoch() && layoutW == w && layoutH == h) {
            return;
        }
        layoutEpoch = ctx.textEpoch();
        layoutW = w;
        layoutH = h;

        // Keeps SCREEN_MARGIN on each side on narrow screens. For example, w = 200 gives 184.
        cardWidth = Math.max(0, Math.min(CARD_W, w - SCREEN_MARGIN * 2));
        // At least 1, so wrapping always gets a positive width even when cardWidth is 0.
        int inner = Math.max(1, cardWidth - PAD * 2);
        titleLines = title.isEmpty() ? List.of() : ctx.wrap(title, inner);
        bodyLines = body.isEmpty() ? List.of() : ctx.wrap(body, inner);

        int buttonH = h < 270 ? 16 : 20;
        // For one title line, two body lines and h >= 270: 10 + 9 + 6 + 19 + 10 + 20 + 10 = 84.
        cardH = PAD + textHeight(titleLines) + TITLE_GAP + textHeight(bodyLines)
                + BODY_GAP + buttonH + PAD;
        cardX = x + (w - cardWidth) / 2;
        cardY = y + Math.max(0, (h - cardH) / 2); // top-clamped: a long body grows downward, not off-screen

        int confirmW = Math.max(MIN_BUTTON_W, confirm.preferredWidth(ctx));
        int cancelW = Math.max(MIN_BUTTON_W, cancel.preferredWidth(ctx));
        int buttonY = cardY + cardH - PAD - buttonH;
        int confirmX = cardX + cardWidth - PAD - confirmW;
        confirm.setBounds(confirmX, buttonY, confirmW, buttonH);
        // Cancel sits left of confirm but never past the card's left padding.
        cancel.setBounds(Math.max(cardX + PAD, confirmX - BUTTON_GAP - cancelW), buttonY, cancelW, buttonH);
    }

    private static int textHeight(List<String> lines) {
        // No gap after the last line, so 3 lines take 29px.
        return lines.isEmpty() ? 0 : lines.size() * 10 - 1;
    }

    // ---- input --------------------------------------------------------------------

    private boolean onCard(double mx, double my) {
        return mx >= cardX && my >= cardY && mx < cardX + cardWidth && my < cardY + cardH;
    }

    @Override
    public boolean mouseDown(double mx, double my, int button, UiContext ctx) {
        if (!open) {
            return false; // closed modal lets page input pass through.
        }
        // Off-card presses never reach the page underneath.
        if (!onCard(mx, my)) {
            if (button == 0) {
                close(); // outside left click cancels; other buttons are swallowed
            }
            return true;
        }
        // Only one button takes a press, with cancel tried first.
        if (!cancel.mouseDown(mx, my, button, ctx)) {
            confirm.mouseDown(mx, my, button, ctx);
        }
        return true;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button, UiContext ctx) {
        if (!open) {
            return false;
        }
        if (!cancel.mouseUp(mx, my, button, ctx)) {
            confirm.mouseUp(mx, my, button, ctx);
        }
        return true;
    }

    @Override
    public boolean mouseDrag(double mx, double my, int button, double dx, double dy, UiContext ctx) {
        return open; // contained while open; closed, grabs built elsewhere must be able to finish
    }

    @Override
    public boolean scroll(double mx, double my, double dx, double dy, UiContext ctx) {
        return open;
    }

    @Override
    public boolean key(int key, int mods, UiContext ctx) {
        if (!open) {
            return false; // closed consumes nothing
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) { // Escape
            close();
            return true;
        }
        if (ctx.focus().handleKey(key, mods)) {
            return true; // focus navigation stays inside the card
        }
        // A focused button gets the key first; an unhandled Enter falls back to cancel, and every key
        // is consumed while open.
        Widget focused = ctx.focus().focused();
        if ((focused == cancel || focused == confirm) && focused.key(key, mods, ctx)) {
            return true;
        }
        if (UiKeys.enter(key) && !UiKeys.ctrl(mods)) {
            cancel.activate(ctx); // Ctrl+Enter never activates the dialog
        }
        return true;
    }

    @Override
    public boolean charTyped(int codepoint, UiContext ctx) {
        return open; // contained for the same reason as drags
    }

    // ---- narration ----------------------------------------------------------------

    @Override
    public String narration(UiContext ctx) {
        return title;
    }
}
