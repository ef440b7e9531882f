package dev.ixdevan.swinginglanterns.client.ui.widget;

import dev.ixdevan.swinginglanterns.client.ui.anim.AutoQuality;
import dev.ixdevan.swinginglanterns.client.ui.anim.UiClock;
import dev.ixdevan.swinginglanterns.client.ui.core.Rect;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.core.UiSound;
import dev.ixdevan.swinginglanterns.client.ui.input.FocusChain;
import dev.ixdevan.swinginglanterns.client.ui.input.PointerCapture;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Shared state for one UI surface: clock, quality tier, focus, pointer capture, the frame's
 * tooltip and cursor requests, and the text cache. The origin and hover-clip stacks return to
 * identity at the start of every frame and every event, so each traversal starts from screen
 * space.
 */
public final class UiContext {
    /** blend step used in reduced motion: large enough that animations settle in a single frame */
    public static final float REDUCED_MOTION_STEP_MS = 10_000f;

    /**
     * Depth limit for both the origin and the hover-clip stacks. Pushing past 32 throws instead of
     * growing the arrays.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * hard cap on the text-cache size. past this the cache is dropped and refilled rather than
     * tracking recency per lookup (see {@link #entry}).
     */
    private static final int MAX_TEXT_ENTRIES = 4096;

    private final UiPlatform platform;
    private final UiClock clock = new UiClock();
    private final AutoQuality quality = new AutoQuality();
    private final FocusChain focus = new FocusChain();
    private final PointerCapture pointer = new PointerCapture();
    private final TooltipRequest tooltip = new TooltipRequest();

    private final HashMap<String, TextEntry> text = new HashMap<>();
    private UiCanvas canvas;

    // ---- input: SCREEN space ----
    private double mouseX = -1_000_000, mouseY = -1_000_000;

    /**
     * Saved (x, y) origin per level, two ints per level.
     */
    private final int[] origins = new int[MAX_DEPTH * 2];
    private int originDepth;
    private int originX, originY;

    /**
     * Saved clip rect per level, four ints per level. The unpushed clip spans the whole int range,
     * so the clip test passes until a clip is pushed.
     */
    private final int[] clips = new int[MAX_DEPTH * 4];
    private int clipDepth;
    private int clipX0 = Integer.MIN_VALUE, clipY0 = Integer.MIN_VALUE;
    private int clipX1 = Integer.MAX_VALUE, clipY1 = Integer.MAX_VALUE;

    private boolean hoverBlocked;

    private UiCursor cursor = UiCursor.DEFAULT;

    private boolean reducedMotion;

    /**
     * Long.MIN_VALUE means no tick has played yet. The throttle checks for it before subtracting,
     * because now - Long.MIN_VALUE overflows to a negative number and would block the first tick.
     */
    private long lastSliderTickMs = Long.MIN_VALUE;

    private String measuredLanguage;
    /**
     * -1 means nothing measured yet. checkTextCache uses that to record the first state without
     * invalidating.
     */
    private int measuredWidth = -1, measuredHeight = -1, measuredGuiScale = -1;
    /**
     * Holders of a cached trim or wrap can compare epochs to see that measurements were dropped.
     */
    private int textEpoch;

    public UiContext(UiPlatform platform) {
        this.platform = Objects.requireNonNull(platform, "platform");
    }

    // ---- shared services ------------------------------------------------------------------

    /** platform facade for timing, translation, sound and narration */
    public UiPlatform platform() {
        return platform;
    }

    // ---- time and quality -----------------------------------------------------------------

    public UiClock clock() {
        return clock;
    }

    public long now() {
        return clock.nowMs();
    }

    /** delta since the previous rendered frame, for controllers that track accumulated time */
    public float dt() {
        return clock.dtMs();
    }

    /**
     * the blend step every widget passes to its spring targets each frame: the real dt at full
     * quality, and in reduced motion a step large enough that every spring settles in one frame, so
     * values jump to their target instead of easing.
     */
    public float stepMs() {
        return reducedMotion ? REDUCED_MOTION_STEP_MS : clock.dtMs();
    }

    public FocusChain focus() {
        return focus;
    }

    public PointerCapture pointer() {
        return pointer;
    }

    public AutoQuality quality() {
        return quality;
    }

    public boolean reducedMotion() {
        return reducedMotion;
    }

    /** ambient motion: off in reduced motion */
    public boolean ambientMotion() {
        return !reducedMotion;
    }

    /** optional frame work: skipped in reduced motion and when the quality tier disables extras */
    public boolean extrasRun() {
        return !reducedMotion && quality.extrasEnabled();
    }

    public UiCanvas canvas() {
        return canvas;
    }

    /** ties the text cache to a canvas/viewport outside a rendered frame (event-only hosts) */
    public void attachCanvas(UiCanvas canvas) {
        this.canvas = canvas;
        checkTextCache(canvas);
    }

    // ---- frame ----------------------------------------------------------------------------

    /** start of a render frame: advances the clock, zeroes every stack, resets the cursor request */
    public void beginFrame(UiCanvas canvas, int mouseX, int mouseY) {
        this.canvas = canvas;
        // The clock advances before quality.frame, so quality sees this frame's raw dt.
        clock.beginFrame(platform.millis());
        quality.frame(clock.rawDtMs());
        reducedMotion = platform.reducedMotion();
        // The cache check runs before any widget measures text this frame, so no stale widths from
        // an old language or scale are served.
        checkTextCache(canvas);
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        resetStacks();
        hoverBlocked = false;
        tooltip.clear();
        cursor = UiCursor.DEFAULT;
    }

    /** end of a render frame: applies the requested cursor */
    public void endFrame(UiCanvas canvas) {
        // Applied once per frame, so the last requestCursor call wins.
        canvas.cursor(cursor);
    }

    /**
     * start of an input event: the pointer moves to the event position and every stack folds back
     * to identity, since an event is a fresh traversal whatever the render pass left behind.
     */
    public void beginEvent(double screenX, double screenY, boolean pointerPress) {
        this.mouseX = screenX;
        this.mouseY = screenY;
        resetStacks();
        if (pointerPress) {
            // Only presses notify the focus chain. Moves and releases do not.
            focus.pointerUsed();
        }
    }

    /** start of a key or char event: nothing pointer shaped, just the fresh stacks */
    public void beginKeyEvent() {
        // The pointer position is left as the last event or frame set it.
        resetStacks();
    }

    // ---- coordinate stacks ----------------------------------------------------------------

    /** absolute-to-local shift (scroll content, zoom, a moved panel): pairs with popOrigin() */
    public void pushOrigin(int dx, int dy) {
        if (originDepth >= MAX_DEPTH) {
            throw new IllegalStateException("origin stack overflow");
        }
        // The current origin is saved before shifting, so offsets accumulate. push(10, 0) then
        // push(5, 3) gives origin (15, 3), and one pop returns to (10, 0).
        origins[originDepth * 2] = originX;
        origins[originDepth * 2 + 1] = originY;
        originDepth++;
        originX += dx;
        originY += dy;
    }

    public void popOrigin() {
        if (originDepth == 0) {
            throw new IllegalStateException("popOrigin without pushOrigin");
        }
        originDepth--;
        originX = origins[originDepth * 2];
        originY = origins[originDepth * 2 + 1];
    }

    public int originX() {
        return originX;
    }

    public int originY() {
        return originY;
    }

    /** cursor in the current local frame */
    public double mouseX() {
        return mouseX - originX;
    }

    public double mouseY() {
        return mouseY - originY;
    }

    /** cursor in screen space, unshifted */
    public double screenMouseX() {
        return mouseX;
    }

    public double screenMouseY() {
        return mouseY;
    }

    /**
     * intersects the hover-visibility clip with a local-frame rect (over a scrolled pane only the
     * visible strip is hoverable). pairs with popHoverClip(). clipped rendering is untouched.
     */
    public void pushHoverClip(int localX0, int localY0, int localX1, int localY1) {
        if (clipDepth >= MAX_DEPTH) {
            throw new IllegalStateException("hover clip stack overflow");
        }
        int base = clipDepth * 4;
        clips[base] = clipX0;
        clips[base + 1] = clipY0;
        clips[base + 2] = clipX1;
        clips[base + 3] = clipY1;
        clipDepth++;

        // The rect is converted to screen space with the current origin, so the clip stays correct
        // under later origin pushes. Intersection only narrows. Clip x [0, 100) and local [50,
        // 200) at origin 20 become screen [70, 220) and clip [70, 100). A disjoint rect leaves x0
        // >= x1, and then nothing hovers.
        int sx0 = localX0 + originX, sy0 = localY0 + originY;
        int sx1 = localX1 + originX, sy1 = localY1 + originY;
        clipX0 = Math.max(clipX0, sx0);
        clipY0 = Math.max(clipY0, sy0);
        clipX1 = Math.min(clipX1, sx1);
        clipY1 = Math.min(clipY1, sy1);
    }

    public void popHoverClip() {
        if (clipDepth == 0) {
            throw new IllegalStateException("popHoverClip without pushHoverClip");
        }
        clipDepth--;
        int base = clipDepth * 4;
        clipX0 = clips[base];
        clipY0 = clips[base + 1];
        clipX1 = clips[base + 2];
        clipY1 = clips[base + 3];
    }

    /**
     * suppresses hover everywhere while true, so widgets underneath a modal or overlay do not light
     * up. rendering is untouched.
     */
    public void setHoverBlocked(boolean blocked) {
        this.hoverBlocked = blocked;
    }

    public boolean hoverBlocked() {
        return hoverBlocked;
    }

    /** true when the cursor is inside the hover clip and over the local-frame rect (x, y, w, h) */
    public boolean mouseOver(int x, int y, int w, int h) {
        // The clip test is in screen space and the rect test is in local space. Right and bottom
        // edges are exclusive, so a zero width or height never hovers.
        if (hoverBlocked || mouseX < clipX0 || mouseY < clipY0 || mouseX >= clipX1 || mouseY >= clipY1) {
            return false;
        }
        double lx = mouseX - originX;
        double ly = mouseY - originY;
        return lx >= x && ly >= y && lx < x + w && ly < y + h;
    }

    /** lets a just-pressed widget follow the cursor outside its own bounds */
    public void capture(Widget widget, int button, double localMx, double localMy) {
        // The current origin goes along with the press point, since the point alone is local to
        // this frame.
        pointer.begin(widget, button, localMx, localMy, originX, originY);
    }

    // ---- text: measured once, revalidated when the world under the text changes --------------

    /**
     * cached width of an un-trimmed string. the whole cache is dropped when it outgrows its cap and
     * when language, surface size or GUI scale change.
     */
    public int textWidth(String text) {
        // Null and empty return 0 without touching the cache or the canvas, so they work before
        // any canvas is attached.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        TextEntry entry = entry(text);
        // -1 marks unmeasured. A measured width of 0 is cached like any other.
        if (entry.width < 0) {
            entry.width = measurer().textWidth(text);
        }
        return entry.width;
    }

    public int lineHeight() {
        return measurer().lineHeight();
    }

    /** trims to fit, cached per (text, maxWidth) for the two most recent widths a string is drawn at */
    public String trim(String text, int maxWidth) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        TextEntry entry = entry(text);
        // The null check keeps a fresh slot from matching, even when maxWidth equals the
        // Integer.MIN_VALUE sentinel.
        if (entry.trimWidth0 == maxWidth && entry.trim0 != null) {
            return entry.trim0;
        }
        if (entry.trimWidth1 == maxWidth && entry.trim1 != null) {
            return entry.trim1;
        }
        String trimmed = measurer().trim(text, maxWidth);
        // Misses alternate slots, so a third width replaces the older of the two results. Widths
        // 100, 80, 60 leave 80 and 60 cached.
        if (entry.trimSlot == 0) {
            entry.trimWidth0 = maxWidth;
            entry.trim0 = trimmed;
        } else {
            entry.trimWidth1 = maxWidth;
            entry.trim1 = trimmed;
        }
        entry.trimSlot ^= 1;
        return trimmed;
    }

    /**
     * wraps to the given width, cached per (text, maxWidth) for the two most recent widths, as
     * {@link #trim} does. the returned list is immutable.
     */
    public List<String> wrap(String text, int maxWidth) {
        // Unlike trim, null becomes "" and still goes through the cache and the measurer, so it
        // needs a canvas.
        if (text == null) {
            text = "";
        }
        TextEntry entry = entry(text);
        if (entry.wrapWidth0 == maxWidth && entry.wrap0 != null) {
            return entry.wrap0;
        }
        if (entry.wrapWidth1 == maxWidth && entry.wrap1 != null) {
            return entry.wrap1;
        }
        // List.copyOf makes the cached list immutable and throws if the measurer returns a null
        // line.
        List<String> lines = List.copyOf(measurer().wrap(text, maxWidth));
        if (entry.wrapSlot == 0) {
            entry.wrapWidth0 = maxWidth;
            entry.wrap0 = lines;
        } else {
            entry.wrapWidth1 = maxWidth;
            entry.wrap1 = lines;
        }
        entry.wrapSlot ^= 1;
        return lines;
    }

    /** bumps whenever the text cache is invalidated */
    public int textEpoch() {
        return textEpoch;
    }

    /** drops every measurement */
    public void invalidateText() {
        text.clear();
        textEpoch++;
    }

    // ---- shared requests: tooltip, cursor, sound --------------------------------------------

    /** translates a key through the platform */
    public String tr(String key, Object... args) {
        return platform.tr(key, args);
    }

    /**
     * requests the single tooltip of this frame, in local coordinates. ignored without an owner or
     * without any text.
     */
    public void requestTooltip(Object owner, String title, String body, int x, int y, int w, int h) {
        requestTooltip(owner, title, body, x, y, w, h, false);
    }

    /** as {@link #requestTooltip(Object, String, String, int, int, int, int)}, with the delay bypass */
    public void requestTooltip(Object owner, String title, String body, int x, int y, int w, int h, boolean immediate) {
        // && binds tighter: this ignores a missing owner, or a title and body that are both null.
        if (owner == null || title == null && body == null) {
            return;
        }
        // Stored as screen-space corners. Each call overwrites the earlier request, and set resets
        // any anchored placement.
        tooltip.set(owner, title, body, x + originX, y + originY, x + w + originX, y + h + originY, immediate);
    }

    /** convenience for one rect, in the same local frame */
    public void requestTooltip(Object owner, String title, String body, Rect anchor) {
        requestTooltip(owner, title, body, anchor.x(), anchor.y(), anchor.w(), anchor.h(), false);
    }

    /** requests a tooltip anchored above one line of text, placed within the anchor width */
    public void requestTooltipAbove(Object owner, String body, int anchorX, int anchorWidth, int lineY) {
        if (owner == null || body == null) {
            return;
        }
        // The anchor has zero height, y0 == y1 on the text line.
        tooltip.set(owner, null, body, anchorX + originX, lineY + originY, anchorX + anchorWidth + originX, lineY + originY, false);
        // Must follow set, which clears withinWidth and below.
        tooltip.placeWithin(anchorWidth, false);
    }

    /** the mirrored case: a tooltip anchored below one line of text, placed within the anchor width */
    public void requestTooltipBelow(Object owner, String body, int anchorX, int anchorWidth, int lineTopY) {
        if (owner == null || body == null) {
            return;
        }
        tooltip.set(owner, null, body, anchorX + originX, lineTopY + originY, anchorX + anchorWidth + originX, lineTopY + originY, false);
        tooltip.placeWithin(anchorWidth, true);
    }

    public TooltipRequest tooltip() {
        return tooltip;
    }

    /** last setter for the frame wins; null means the default cursor */
    public void requestCursor(UiCursor shape) {
        cursor = shape == null ? UiCursor.DEFAULT : shape;
    }

    /** the cursor request so far; endFrame applies it */
    public UiCursor cursorRequest() {
        return cursor;
    }

    public void play(UiSound sound) {
        if (sound != null) {
            platform.playSound(sound.id(), sound.pitch(), sound.volume());
        }
    }

    /** a sound with its pitch shifted */
    public void play(UiSound sound, float pitchOffset) {
        if (sound != null) {
            platform.playSound(sound.id(), sound.pitch() + pitchOffset, sound.volume());
        }
    }

    /** a bare click sound */
    public void playClick() {
        play(UiSound.CLICK);
    }

    /**
     * throttled drag tick, rate limited regardless of slider count (a group drag moves several at
     * once): at most one tick per 40 ms. returns whether it played.
     */
    public boolean playSliderTick(float normalized) {
        long now = platform.millis();
        // The throttle reads platform.millis rather than the frame clock, so it also holds between
        // frames while drag events arrive.
        if (lastSliderTickMs != Long.MIN_VALUE && now - lastSliderTickMs < UiSound.SLIDER_TICK_MIN_GAP_MS) {
            return false;
        }
        lastSliderTickMs = now;
        platform.playSound(UiSound.UI_CLICK, UiSound.sliderTickPitch(normalized), UiSound.SLIDER_TICK_VOLUME);
        return true;
    }

    /** forwards to the platform narrator; null or empty text is ignored */
    public void narrate(String text) {
        if (text != null && !text.isEmpty()) {
            platform.narrate(text);
        }
    }

    // ---- internals --------------------------------------------------------------------------

    private void resetStacks() {
        // Only depths and current values reset. Stale array slots are overwritten on the next
        // push, so unbalanced pushes from a previous pass do not leak.
        originDepth = 0;
        originX = 0;
        originY = 0;
        clipDepth = 0;
        clipX0 = Integer.MIN_VALUE;
        clipY0 = Integer.MIN_VALUE;
        clipX1 = Integer.MAX_VALUE;
        clipY1 = Integer.MAX_VALUE;
    }

    /** drops the text cache when the language or the measuring world changed since the last check */
    private void checkTextCache(UiCanvas canvas) {
        // Without a canvas the recorded language and size stay, and the next real canvas is
        // compared against them.
        if (canvas == null) {
            return;
        }
        String language = platform.languageCode();
        if (!Objects.equals(language, measuredLanguage)
                || canvas.width() != measuredWidth
                || canvas.height() != measuredHeight
                || canvas.guiScale() != measuredGuiScale) {
            // The first check only records. There is nothing to drop yet.
            if (measuredWidth >= 0) {
                invalidateText();
            }
            measuredLanguage = language;
            measuredWidth = canvas.width();
            measuredHeight = canvas.height();
            measuredGuiScale = canvas.guiScale();
        }
    }

    private UiCanvas measurer() {
        if (canvas == null) {
            throw new IllegalStateException("no canvas to measure text with yet: attachCanvas or beginFrame first");
        }
        return canvas;
    }

    private TextEntry entry(String text) {
        TextEntry entry = this.text.get(text);
        if (entry == null) {
            // At the cap the whole map is cleared instead of evicting one entry. This path does
            // not bump textEpoch.
            if (this.text.size() >= MAX_TEXT_ENTRIES) {
                this.text.clear();
            }
            entry = new TextEntry();
            this.text.put(text, entry);
        }
        return entry;
    }

    /**
     * Integer.MIN_VALUE marks an empty width slot, and the slot index picks the next slot to
     * overwrite.
     */
    private static final class TextEntry {
        int width = -1;
        int trimWidth0 = Integer.MIN_VALUE, trimWidth1 = Integer.MIN_VALUE;
        String trim0, trim1;
        int trimSlot;
        int wrapWidth0 = Integer.MIN_VALUE, wrapWidth1 = Integer.MIN_VALUE;
        List<String> wrap0, wrap1;
        int wrapSlot;
    }

    /** the one tooltip requested this frame */
    public static final class TooltipRequest {
        private boolean active;
        private Object owner;
        private String title;
        private String body;
        /** anchor rect in screen space */
        private int x0, y0, x1, y1;

        private boolean immediate;
        /** anchored placement: the width to stay within, and the side to prefer */
        private int withinWidth;
        private boolean below;

        void set(Object owner, String title, String body, int x0, int y0, int x1, int y1, boolean immediate) {
            this.active = true;
            this.owner = owner;
            this.title = title;
            this.body = body;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.immediate = immediate;
            this.withinWidth = 0;
            this.below = false;
        }

        /** records an anchored placement: the width to stay within (at least 1) and the preferred side */
        void placeWithin(int paneWidth, boolean preferBelow) {
            // The floor of 1 keeps a zero or negative pane width anchored, because the within
            // checks test withinWidth > 0.
            this.withinWidth = Math.max(1, paneWidth);
            this.below = preferBelow;
        }

        /**
         * Coordinates are left as they were. active == false is what marks no request.
         */
        void clear() {
            this.active = false;
            this.owner = null;
            this.title = null;
            this.body = null;
            this.immediate = false;
            this.withinWidth = 0;
            this.below = false;
        }

        public boolean aboveWithin() {
            return withinWidth > 0 && !below;
        }

        public boolean belowWithin() {
            return withinWidth > 0 && below;
        }

        public int withinWidth() {
            return withinWidth;
        }

        public boolean active() {
            return active;
        }

        public Object owner() {
            return owner;
        }

        public String title() {
            return title;
        }

        public String body() {
            return body;
        }

        public int x0() {
            return x0;
        }

        public int y0() {
            return y0;
        }

        public int x1() {
            return x1;
        }

        public int y1() {
            return y1;
        }

        public boolean immediate() {
            return immediate;
        }
    }
}
