package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.ui.core.FillRun;
import dev.ixdevan.swinginglanterns.client.ui.core.TextFit;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiTexture;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewFrame;
import dev.ixdevan.swinginglanterns.mixin.client.DrawContextAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * UI canvas backed by {@link GuiGraphics}.
 *
 * <p>Alpha composes multiplicatively through {@link #alphaStack}; text below a
 * small alpha floor and item icons below half alpha are skipped. Consecutive
 * axis-aligned fills sharing one pose and clip are batched and submitted as a
 * single GUI element when the run ends.
 */
public final class YarnCanvas implements UiCanvas
  {
    /* The alpha-stack depth is bounded; deeper pushes still compose, but the
       alpha they replace is not saved. */
    private static final int MAX_ALPHA_DEPTH = 32;

    /* Text whose composed alpha falls below this floor is not drawn. */
    private static final int TEXT_ALPHA_FLOOR = 8;

    /* Bound of the visual-order cache; once reached the cache is cleared and
       rebuilt. */
    private static final int MAX_VISUAL_ORDERS = 512;

    private final Minecraft minecraft;
    private final Font font;
    private final ToIntFunction<String> width;

    private GuiGraphics graphics;
    private final float[] alphaStack = new float[MAX_ALPHA_DEPTH];
    private int alphaDepth;
    private float alpha = 1f;

    private final ScreenRectangle[] clipMirror = new ScreenRectangle[64];
    private int clipDepth;
    private int poseDepth; /* push() minus pop(), bracketed to one frame */
    private int overlayDepth;

    /* One preview per frame. */
    private boolean previewDrawn;
    /**
     * Not reset in begin(), so the warning appears once for the canvas's lifetime.
     */
    private boolean duplicatePreviewLogged;
    private final PreviewSpecialState previewState = new PreviewSpecialState();
    private PreviewSpecialRenderer previewRenderer;

    /* Run of consecutive fills with one pose and clip depth, submitted as a
       single GUI element on the first call that breaks the run. */
    private final FillRun fills = new FillRun();
    private final FillTarget fillTarget = new FillTarget();
    /* Probed once per frame in begin(); fills are only batched when set. */
    private boolean scissorKnown;
    /* Pose the open run was started with, compared by bit pattern
       (Float.floatToRawIntBits) rather than ==. */
    private float runM00, runM01;
    private float runM10, runM11;
    private float runM20, runM21;
    private int runClipDepth;
    private boolean fillFlushFailedLogged;

    /* Visual-order cache, scoped to the language it was built for. */
    private final HashMap<String, FormattedCharSequence> visualOrders = new HashMap<>();
    private Language visualOrderLanguage;

    public YarnCanvas(final Minecraft minecraft)
      {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        // TextFit measures through textWidth, so trimming and wrapping share its null and empty
        // handling.
        this.width = this::textWidth;
      }

    public void begin(final GuiGraphics graphics)
      {
        this.graphics = graphics;
        this.alphaDepth = 0;
        this.alpha = 1f;
        this.clipDepth = 0;
        this.poseDepth = 0;
        this.overlayDepth = 0;
        this.previewDrawn = false;
        this.fills.clear();
        // Probing a point no clip can contain reads true only when no scissor is active, so fills
        // are batched only if the frame starts unclipped; the run's clip comes from clipMirror,
        // which knows only this canvas's own pushes.
        this.scissorKnown = graphics.containsPointInScissor(Integer.MIN_VALUE, Integer.MIN_VALUE);
      }

    public void end()
      {
        final GuiGraphics g = this.graphics;
        if (g != null)
          {
            /* A failed flush must not leave the next frame with stale pose,
               scissor or alpha state. */
            try
              {
                this.flushFills();
              }
            catch (RuntimeException | LinkageError e)
              {
                /* The stack rebalancing below still runs. Logged only once. */
                if (!this.fillFlushFailedLogged)
                  {
                    this.fillFlushFailedLogged = true;
                    SwingingLanterns.LOGGER.warn("Settings screen: the last fills of a frame could not be drawn", e);
                  }
              }
            // The run is dropped even if the flush threw, so it cannot carry into the next frame.
            this.fills.clear();
            /* Balance every push the screen left open (a thrown paint pass can
               skip its pops). */
            while (this.clipDepth > 0)
              {
                // Decrement first: the open clip sits at index clipDepth - 1.
                this.clipDepth--;
                if (this.clipDepth < this.clipMirror.length) this.clipMirror[this.clipDepth] = null;
                g.disableScissor();
              }
            while (this.poseDepth > 0)
              {
                this.poseDepth--;
                g.pose().popMatrix();
              }
          }
        this.graphics = null;
        this.alphaDepth = 0;
        this.alpha = 1f;
        this.overlayDepth = 0;
      }

    public void closePreview()
      {
        final PreviewSpecialRenderer renderer = this.previewRenderer;
        // The field is cleared before close, so a close that throws is not retried.
        this.previewRenderer = null;
        this.previewState.clearFrame();
        if (renderer == null) return;

        try
          {
            renderer.close();
          }
        catch (RuntimeException | LinkageError closeFailure)
          {
            SwingingLanterns.LOGGER.warn("Settings preview: its textures could not be released", closeFailure);
          }
      }

    @Override
    public int width()
      {
        return this.minecraft.getWindow().getGuiScaledWidth();
      }

    @Override
    public int height()
      {
        return this.minecraft.getWindow().getGuiScaledHeight();
      }

    @Override
    public int guiScale()
      {
        // Never below 1.
        return Math.max(1, this.minecraft.getWindow().getGuiScale());
      }

    @Override
    public float physicalScale()
      {
        // Without zoom the physical scale always equals the GUI scale.
        return this.guiScale();
      }

    @Override
    public boolean supportsZoom()
      {
        return false;
      }

    @Override
    public void fill(final int x0, final int y0, final int x1, final int y1, final int argb)
      {
        if (this.graphics == null || x1 <= x0 || y1 <= y0) return;
        final int c = this.mulAlpha(argb);
        // A fill made fully transparent by the fade is dropped.
        if ((c >>> 24) == 0) return;

        final Matrix3x2fc pose = this.graphics.pose();
        /* Only non-rotated fills join a run; a change of pose or clip depth
           flushes the open run first. */
        if (this.scissorKnown && this.clipDepth <= this.clipMirror.length
          && pose.m01() == 0f && pose.m10() == 0f)
          {
            // A run holds fills of one pose and clip depth only; a mismatch submits the open run
            // before this fill starts a new one.
            if (!this.fills.isEmpty() && (this.clipDepth != this.runClipDepth || !this.isRunPose(pose)))
              this.flushFills();
            if (this.fills.isEmpty())
              {
                this.runM00 = pose.m00();
                this.runM01 = pose.m01();
                this.runM10 = pose.m10();
                this.runM11 = pose.m11();
                this.runM20 = pose.m20();
                this.runM21 = pose.m21();
                this.runClipDepth = this.clipDepth;
              }
            this.fills.add(x0, y0, x1, y1, c);
            return;
          }

        this.flushFills();
        this.graphics.fill(x0, y0, x1, y1, c);
      }

    @Override
    public void gradientV(final int x0, final int y0, final int x1, final int y1,
                          final int argbTop, final int argbBottom)
      {
        if (this.graphics == null || x1 <= x0 || y1 <= y0) return;
        final int top = this.mulAlpha(argbTop);
        final int bottom = this.mulAlpha(argbBottom);
        // Skipped only when both ends are fully transparent.
        if ((top >>> 24) == 0 && (bottom >>> 24) == 0) return;

        this.flushFills();
        this.graphics.fillGradient(x0, y0, x1, y1, top, bottom);
      }

    @Override
    public int textWidth(final String s)
      {
        // Null and empty strings measure 0 without reaching the font.
        return (s == null || s.isEmpty()) ? 0 : this.font.width(s);
      }

    @Override
    public int lineHeight()
      {
        return this.font.lineHeight;
      }

    @Override
    public String trim(final String s, final int maxWidth)
      {
        return TextFit.trim(s, maxWidth, this.width);
      }

    @Override
    public List<String> wrap(final String s, final int maxWidth)
      {
        return TextFit.wrap(s, maxWidth, this.width);
      }

    @Override
    public void text(final String s, final int x, final int y, final int argb, final boolean shadow)
      {
        if (this.graphics == null || s == null || s.isEmpty()) return;
        final int c = this.mulAlpha(argb);
        // At a composed alpha of 0.02, opaque text gets round(5.1) = 5, below the floor, and is
        // skipped.
        if ((c >>> 24) < TEXT_ALPHA_FLOOR) return;

        this.flushFills();

        /* Ordering is delegated to the current language, cached per string. */
        this.graphics.drawString(this.font, this.visualOrder(s), x, y, c, shadow);
      }

    /**
     * One visual-order copy per string while the language stays the same,
     * rebuilt wholesale when it changes or the cache bound is reached.
     */
    private FormattedCharSequence visualOrder(final String s)
      {
        final Language language = Language.getInstance();
        // Compared by identity: a new Language instance discards every cached order.
        if (language != this.visualOrderLanguage)
          {
            this.visualOrders.clear();
            this.visualOrderLanguage = language;
          }
        FormattedCharSequence order = this.visualOrders.get(s);
        if (order == null)
          {
            // A full cache is dropped whole, so it never holds more than MAX_VISUAL_ORDERS
            // entries.
            if (this.visualOrders.size() >= MAX_VISUAL_ORDERS) this.visualOrders.clear();
            order = language.getVisualOrder(FormattedText.of(s));
            this.visualOrders.put(s, order);
          }
        return order;
      }

    @Override
    public void blit(final UiTexture t, final int x, final int y, final int w, final int h,
                     final float u, final float v, final int regionW, final int regionH, final int argb)
      {
        if (this.graphics == null || t == null || w <= 0 || h <= 0 || regionW <= 0 || regionH <= 0) return;
        final Identifier id = identifier(t);
        if (id == null) return;
        final int c = this.mulAlpha(argb);
        if ((c >>> 24) == 0) return;

        this.flushFills();
        // The texture's full size lets blit turn u, v and the region into texture coordinates.
        this.graphics.blit(RenderPipelines.GUI_TEXTURED, id, x, y, u, v, w, h, regionW, regionH, t.width(), t.height(), c);
      }

    @Override
    public void item(final UiItem item, final int x, final int y)
      {
        // renderItem takes no color, so the fade cannot be applied; icons are drawn at full
        // opacity or not at all.
        if (this.graphics == null || item == null || this.alpha < 0.5f) return;
        final ItemIcon icon = icon(item);
        if (icon.stack == null || icon.failed) return;

        this.flushFills();
        try
          {
            this.graphics.renderItem(icon.stack, x, y);
          }
        catch (RuntimeException | LinkageError e)
          {
            /* Keep the fault inside this one slot: the icon is marked failed
               and skipped from now on, so it is logged only once. */
            icon.failed = true;
            SwingingLanterns.LOGGER.warn("Settings screen: the item {} could not be drawn and is left out", item, e);
          }
      }

    @Override
    public void pushClip(final int x0, final int y0, final int x1, final int y1)
      {
        if (this.graphics == null) return;
        this.flushFills();
        /* Inverted bounds are clamped to an empty clip. The mirror keeps the
           transformed clip intersected with the one below it. */
        final int rx1 = Math.max(x0, x1);
        final int ry1 = Math.max(y0, y1);
        ScreenRectangle rect = new ScreenRectangle(x0, y0, rx1 - x0, ry1 - y0)
            .transformAxisAligned(this.graphics.pose());
        // With nothing below, or deeper than the mirror, the rect is kept as transformed.
        if (this.clipDepth > 0 && this.clipDepth <= this.clipMirror.length)
          {
            final ScreenRectangle below = this.clipMirror[this.clipDepth - 1];
            final ScreenRectangle both = below.intersection(rect);
            rect = (both != null) ? both : ScreenRectangle.empty();
          }
        // GuiGraphics receives the untransformed bounds; the mirror holds the same clip in screen
        // space so runs and the preview can be clipped without asking it.
        this.graphics.enableScissor(x0, y0, rx1, ry1);
        if (this.clipDepth < this.clipMirror.length) this.clipMirror[this.clipDepth] = rect;
        this.clipDepth++;
      }

    @Override
    public void popClip()
      {
        if (this.graphics == null) return;
        // Unmatched pops are ignored, so clipDepth never goes negative and end() never disables a
        // scissor it did not enable.
        if (this.clipDepth == 0) return;
        this.flushFills();
        this.clipDepth--;
        if (this.clipDepth < this.clipMirror.length) this.clipMirror[this.clipDepth] = null;
        this.graphics.disableScissor();
      }

    @Override
    public void push()
      {
        if (this.graphics == null) return;
        this.flushFills();
        this.graphics.pose().pushMatrix();
        this.poseDepth++;
      }

    @Override
    public void pop()
      {
        if (this.graphics == null) return;
        // Unmatched pops are ignored for the same reason, keeping the pose stack of GuiGraphics
        // balanced.
        if (this.poseDepth == 0) return;
        this.flushFills();
        this.poseDepth--;
        this.graphics.pose().popMatrix();
      }

    @Override
    public void translate(final float dx, final float dy)
      {
        if (this.graphics == null) return;
        this.flushFills();
        this.graphics.pose().translate(dx, dy);
      }

    @Override
    public void scale(final float s)
      {
        if (this.graphics == null) return;
        this.flushFills();
        this.graphics.pose().scale(s, s);
      }

    @Override
    public void pushAlpha(final float a)
      {
        this.flushFills();
        // a != a holds only for NaN, which is treated as fully transparent.
        final float clamped = a != a ? 0f : Math.max(0f, Math.min(1f, a));
        // Beyond MAX_ALPHA_DEPTH the depth still counts, but the alpha being replaced is lost.
        if (this.alphaDepth < MAX_ALPHA_DEPTH) this.alphaStack[this.alphaDepth] = this.alpha;
        this.alphaDepth++;
        this.alpha *= clamped;
      }

    @Override
    public void popAlpha()
      {
        this.flushFills();
        if (this.alphaDepth == 0) return; /* unmatched pop is ignored */
        this.alphaDepth--;
        // A pop from beyond the saved depth keeps the current alpha, because there is nothing to
        // restore.
        this.alpha = (this.alphaDepth < MAX_ALPHA_DEPTH) ? this.alphaStack[this.alphaDepth] : this.alpha;
        // The outermost pop always restores exactly 1, so mulAlpha takes its fast path again even
        // after an overflowed stack.
        if (this.alphaDepth == 0) this.alpha = 1f;
      }

    @Override
    public void batch(final Runnable sameLayerFills)
      {
        // Fills are batched in fill() anyway, so the runnable is simply run.
        sameLayerFills.run();
      }

    @Override
    public void beginOverlay()
      {
        if (this.graphics == null) return;
        this.flushFills();
        this.graphics.nextStratum();
        this.overlayDepth++;
      }

    @Override
    public void endOverlay()
      {
        this.flushFills();
        // Never drops below zero on an unmatched end.
        if (this.overlayDepth > 0) this.overlayDepth--;
      }

    @Override
    public void cursor(final UiCursor c)
      {
        if (this.graphics == null || c == null) return;
        this.flushFills();
        // The switch covers every UiCursor constant, with no default branch.
        this.graphics.requestCursor(switch (c)
          {
            case POINTER -> CursorTypes.POINTING_HAND;
            case TEXT -> CursorTypes.IBEAM;
            case RESIZE_EW -> CursorTypes.RESIZE_EW;
            case MOVE -> CursorTypes.RESIZE_ALL;
            case NOT_ALLOWED -> CursorTypes.NOT_ALLOWED;
            case DEFAULT -> CursorType.DEFAULT;
          });
      }

    @Override
    public void preview(final PreviewFrame frame, final int x0, final int y0, final int x1, final int y1)
      {
        // !(scale > 0f) also rejects a NaN scale.
        if (this.graphics == null || frame == null || x1 - x0 < 1 || y1 - y0 < 1
          || !(frame.scale() > 0f) || frame.count() == 0)
          {
            return;
          }
        if (this.previewDrawn)
          {
            if (!this.duplicatePreviewLogged)
              {
                this.duplicatePreviewLogged = true;
                SwingingLanterns.LOGGER.warn("Settings preview: a second preview in one frame was ignored");
              }
            return;
          }

        this.flushFills();
        boolean rootOpened = false;
        try
          {
            final ScreenRectangle rect = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
            final ScreenRectangle scissor = this.clipDepth > 0 && this.clipDepth <= this.clipMirror.length
              ? this.clipMirror[this.clipDepth - 1].intersection(rect)
              : rect;
            // A null intersection means the preview lies wholly outside the active clip.
            if (scissor == null || scissor.width() <= 0 || scissor.height() <= 0) return;

            this.previewState.set(frame, x0, y0, x1, y1, scissor);
            final PreviewSpecialRenderer renderer = this.renderer();
            /* The preview gets its own stratum, closed again in finally. */
            this.graphics.nextStratum();
            // Set directly after the stratum opens, so finally opens a closing stratum only when
            // one was opened.
            rootOpened = true;
            // An early return on an empty scissor leaves this false, so a later preview in the
            // same frame may still draw.
            this.previewDrawn = true;
            renderer.prepare(this.previewState,
              ((DrawContextAccessor) this.graphics).swinginglanterns$getState(),
              this.guiScale());
          }
        catch (RuntimeException | LinkageError e)
          {
            /* A failed preview must not take the screen frame down; the output
               overrides an interrupted prepare may have set are reset. */
            RenderSystem.outputColorTextureOverride = null;
            RenderSystem.outputDepthTextureOverride = null;
            /* Warn only when the preview is first turned off. */
            if (frame.health().markBackendFailed())
              {
                SwingingLanterns.LOGGER.warn("Settings preview could not be drawn and is turned off for this screen", e);
              }
          }
        finally
          {
            // The preview state holds frame data only while prepare runs.
            this.previewState.clearFrame();
            if (rootOpened) this.graphics.nextStratum();
          }
      }

    private PreviewSpecialRenderer renderer()
      {
        PreviewSpecialRenderer renderer = this.previewRenderer;
        if (renderer == null)
          {
            renderer = new PreviewSpecialRenderer(this.minecraft);
            this.previewRenderer = renderer;
          }
        return renderer;
      }

    /**
     * Draws and forgets the open fill run. Called before every non-fill
     * primitive and every pose/scissor change.
     */
    private void flushFills()
      {
        if (!this.fills.isEmpty() && this.graphics != null) this.fills.flush(this.fillTarget);
      }

    /**
     * Whether the pose matches the run-opening pose bit for bit.
     */
    private boolean isRunPose(final Matrix3x2fc pose)
      {
        // Raw bits make a NaN entry equal to itself and tell -0.0 from 0.0; with == a NaN pose
        // would never match and would flush on every fill.
        return Float.floatToRawIntBits(pose.m00()) == Float.floatToRawIntBits(this.runM00)
          && Float.floatToRawIntBits(pose.m01()) == Float.floatToRawIntBits(this.runM01)
          && Float.floatToRawIntBits(pose.m10()) == Float.floatToRawIntBits(this.runM10)
          && Float.floatToRawIntBits(pose.m11()) == Float.floatToRawIntBits(this.runM11)
          && Float.floatToRawIntBits(pose.m20()) == Float.floatToRawIntBits(this.runM20)
          && Float.floatToRawIntBits(pose.m21()) == Float.floatToRawIntBits(this.runM21);
      }

    /**
     * Replays a flushed run: a single fill goes straight to graphics.fill while
     * the live pose and clip still match the run; otherwise the rects are
     * submitted as one GUI element with the run's pose and clip.
     */
    private final class FillTarget implements FillRun.Target
      {
        @Override
        public void fillOne(final int x0, final int y0, final int x1, final int y1, final int argb)
          {
            // The live pose can already differ from the run's, because fill() flushes after the
            // pose has changed; only a match lets the single rect skip the replay.
            if (YarnCanvas.this.clipDepth == YarnCanvas.this.runClipDepth
              && YarnCanvas.this.isRunPose(YarnCanvas.this.graphics.pose()))
              {
                YarnCanvas.this.graphics.fill(x0, y0, x1, y1, argb);
                return;
              }
            final int[] rects = { x0, y0, x1, y1, argb };
            this.fillRun(rects, 1);
          }

        @Override
        public void fillRun(final int[] rects, final int count)
          {
            // Matrix3x2f takes its entries in the order m00, m01, m10, m11, m20, m21, matching the
            // saved run pose.
            final Matrix3x2f pose = new Matrix3x2f(YarnCanvas.this.runM00, YarnCanvas.this.runM01,
              YarnCanvas.this.runM10, YarnCanvas.this.runM11, YarnCanvas.this.runM20, YarnCanvas.this.runM21);
            final ScreenRectangle scissor =
              YarnCanvas.this.runClipDepth > 0 ? YarnCanvas.this.clipMirror[YarnCanvas.this.runClipDepth - 1] : null;
            /* Cull clipped-out records in place (5 ints each) and collect one
               bounding box over the kept ones. */
            int kept = 0;
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < count; i++)
              {
                final int at = i * 5;
                final int rx0 = rects[at];
                final int ry0 = rects[at + 1];
                // The bounding box of the transformed rect is used both for culling and for the
                // run's bounds.
                ScreenRectangle b = new ScreenRectangle(rx0, ry0, rects[at + 2] - rx0, rects[at + 3] - ry0)
                  .transformMaxBounds(pose);
                if (scissor != null) b = scissor.intersection(b);
                if (b == null) continue; /* clipped to nothing */
                // Records are compacted toward the front; kept never exceeds i, so a copy never
                // overwrites a record not yet read.
                if (kept != i) System.arraycopy(rects, at, rects, kept * 5, 5);
                kept++;
                left = Math.min(left, b.left());
                top = Math.min(top, b.top());
                right = Math.max(right, b.right());
                bottom = Math.max(bottom, b.bottom());
              }
            // A run clipped away entirely submits nothing.
            if (kept == 0) return;
            // Union of the kept boxes; for example, boxes (0,0)-(10,10) and (20,5)-(30,15) give a
            // 30 by 15 rectangle at (0,0).
            final ScreenRectangle bounds = new ScreenRectangle(left, top, right - left, bottom - top);
            ((DrawContextAccessor) YarnCanvas.this.graphics).swinginglanterns$getState()
              .submitGuiElement(new FillRunRenderState(pose, rects, kept, scissor, bounds));
          }
      }

    /**
     * Multiplies the ARGB alpha channel by the current composed alpha.
     * Fast-returns when no fade is active.
     */
    private int mulAlpha(final int argb)
      {
        // Only an alpha of exactly 1 or more skips the multiply.
        if (this.alpha >= 1f) return argb;
        // For example, an alpha byte of 0xFF at an alpha of 0.5 rounds 127.5 up to 128 (0x80).
        final int a = Math.round((argb >>> 24) * this.alpha);
        return (a << 24) | (argb & 0x00FFFFFF);
      }

    private static Identifier identifier(final UiTexture t)
      {
        final Object handle = t.adapterHandle();
        if (handle instanceof Identifier id) return id;
        // The sentinel caches a parse failure, so tryParse runs at most once per texture.
        if (handle == Unresolved.INSTANCE) return null;
        final Identifier parsed = Identifier.tryParse(t.id());
        t.setAdapterHandle(parsed != null ? parsed : Unresolved.INSTANCE);
        return parsed;
      }

    /* The resolved icon is cached on the item itself; the first registered id
       wins. */
    private static ItemIcon icon(final UiItem item)
      {
        final Object handle = item.adapterHandle();
        if (handle instanceof ItemIcon icon) return icon;
        // If no id parses to a registered item, NONE is cached and the item is never drawn.
        ItemIcon resolved = ItemIcon.NONE;
        try
          {
            for (final String id : item.ids())
              {
                final Identifier rid = Identifier.tryParse(id);
                if (rid == null || !BuiltInRegistries.ITEM.containsKey(rid)) continue;
                resolved = new ItemIcon(new ItemStack(BuiltInRegistries.ITEM.getValue(rid)));
                break;
              }
          }
        catch (RuntimeException | LinkageError e)
          {
            /* Cache the NONE sentinel: one warning per item, then no retry. */
            resolved = ItemIcon.NONE;
            SwingingLanterns.LOGGER.warn("Settings screen: the item {} could not be made and is left out", item, e);
          }
        // Stored even when resolution fails, so every later call returns the cached icon.
        item.setAdapterHandle(resolved);
        return resolved;
      }

    /** Item stack cached on the owning item, with its draw-failure flag. */
    private static final class ItemIcon
      {
        /**
         * The shared sentinel has a null stack; item() skips it.
         */
        static final ItemIcon NONE = new ItemIcon(null);

        final ItemStack stack;
        boolean failed;

        ItemIcon(final ItemStack stack) { this.stack = stack; }
      }

    private enum Unresolved { INSTANCE }
  }
