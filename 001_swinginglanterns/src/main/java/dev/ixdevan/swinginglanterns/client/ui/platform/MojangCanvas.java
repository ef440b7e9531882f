package dev.ixdevan.swinginglanterns.client.ui.platform;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.render.LanternPreviewPictureInPictureState;
import dev.ixdevan.swinginglanterns.client.ui.core.FillRun;
import dev.ixdevan.swinginglanterns.client.ui.core.TextFit;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCanvas;
import dev.ixdevan.swinginglanterns.client.ui.core.UiCursor;
import dev.ixdevan.swinginglanterns.client.ui.core.UiItem;
import dev.ixdevan.swinginglanterns.client.ui.core.UiTexture;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewFrame;
import dev.ixdevan.swinginglanterns.mixin.client.GuiGraphicsExtractorAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * The live {@link UiCanvas}, drawing through Minecraft's {@link GuiGraphicsExtractor}.
 *
 * <p>Clip, pose and alpha state is kept per frame between {@link #begin} and {@link #end};
 * drawing calls made outside that bracket are ignored.
 */
public final class MojangCanvas implements UiCanvas {
    /**
     * Alpha pushes beyond this depth are still counted, but the alpha each one replaces is not
     * saved.
     */
    private static final int MAX_ALPHA_DEPTH = 32;
    /**
     * Text whose composed alpha is below this value, out of 255, is not drawn at all.
     */
    private static final int TEXT_ALPHA_FLOOR = 8;
    /**
     * Once this many visual orders are cached, the whole map is cleared before the next one is
     * added.
     */
    private static final int MAX_VISUAL_ORDERS = 512;
    private final Minecraft minecraft;
    private final Font font;
    private final ToIntFunction<String> width;

    private GuiGraphicsExtractor graphics;
    private final float[] alphaStack = new float[MAX_ALPHA_DEPTH];
    private int alphaDepth;
    private float alpha = 1F;
    /** Screen-space copy of the scissor stack, used by batched fills and the preview. */
    private final ScreenRectangle[] clipMirror = new ScreenRectangle[64];
    private int clipDepth;
    private int poseDepth;
    private int overlayDepth;
    private boolean previewSubmitted;
    private boolean duplicatePreviewLogged;
    /** Block-entity renderers used by the preview. */
    private final MojangPreviewBlockEntities previewBlockEntities = new MojangPreviewBlockEntities();

    // -- the GUI-stratum fill run -------------------------------------------------------
    // Solid fills are held in a run and submitted as one batch. The run is flushed before
    // anything that may draw over it or change the pose, clip or alpha it was recorded under.
    private final FillRun fills = new FillRun();
    private final FillTarget fillTarget = new FillTarget();
    /** Whether no scissor was active when the frame began, so the mirrored clip stack is complete. */
    private boolean scissorKnown;
    /** The GUI pose the held run was recorded under; any other pose flushes the run. */
    private float runM00, runM01, runM10, runM11, runM20, runM21;
    /** The clip depth the held run was recorded under; any other depth flushes the run. */
    private int runClipDepth;
    /** Whether a failed flush has already been logged. */
    private boolean fillFlushFailedLogged;

    /**
     * VISUAL-order forms of drawn strings, so right-to-left text reaches the screen in
     * drawing order. Forms are tied to the loaded {@link Language} (a change discards them)
     * and the map is bounded (it is cleared when full).
     */
    private final HashMap<String, FormattedCharSequence> visualOrders = new HashMap<>();

    private Language visualOrderLanguage;

    public MojangCanvas(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        // Bound once so TextFit measures through textWidth, where null and empty strings count as
        // zero width without reaching the font.
        this.width = this::textWidth;
    }

    public void begin(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
        alphaDepth = 0;
        alpha = 1F;
        clipDepth = 0;
        poseDepth = 0;
        overlayDepth = 0;
        previewSubmitted = false;
        fills.clear();
        // A point at the minimum int corner lies inside the scissor only when no scissor is
        // active. True therefore means every clip in this frame is known from the mirror.
        scissorKnown = graphics.containsPointInScissor(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Ends the frame: flushes the held fills, unwinds the clips and poses left open,
     * drops the graphics and resets the alpha and overlay state.
     */
    public void end() {
        GuiGraphicsExtractor g = graphics;
        if (g != null) {
            // A failed flush drops the run and is logged once.
            try {
                flushFills();
            } catch (RuntimeException | LinkageError failure) {
                if (!fillFlushFailedLogged) {
                    fillFlushFailedLogged = true;
                    SwingingLanterns.LOGGER.warn("Settings screen: the last fills of a frame could not be drawn", failure);
                }
            }
            // The run is cleared even when the flush threw, so no fill carries over into the next
            // frame.
            fills.clear();
            // Scissors and poses still open are popped so the graphics stacks are balanced when
            // the frame ends.
            while (clipDepth > 0) {
                clipDepth--;
                clipMirror[clipDepth] = null;
                g.disableScissor();
            }
            while (poseDepth > 0) {
                poseDepth--;
                g.pose().popMatrix();
            }
        }
        graphics = null;
        alphaDepth = 0;
        alpha = 1F;
        overlayDepth = 0;
    }

    @Override
    public int width() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    @Override
    public int height() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    @Override
    public int guiScale() {
        // Never below 1, so callers may divide by it.
        return Math.max(1, minecraft.getWindow().getGuiScale());
    }

    @Override
    public float physicalScale() {
        // One GUI unit covers guiScale() backing pixels.
        return guiScale();
    }

    @Override
    public boolean supportsZoom() {
        return false;
    }

    // -- fills and images ----------------------------------------------------------------

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Empty or inverted rectangles, and calls outside a frame, draw nothing.
        if (graphics == null || x1 <= x0 || y1 <= y0) {
            return;
        }
        int c = mulAlpha(argb);
        if (c >>> 24 == 0) {
            return;
        }
        Matrix3x2fc pose = graphics.pose();
        // Fills that cannot be batched (unknown outer scissor, clip depth beyond the mirror,
        // rotated or sheared pose) are drawn immediately.
        if (!scissorKnown || clipDepth > clipMirror.length || pose.m01() != 0F || pose.m10() != 0F) {
            // Held fills go out first so they stay below this one.
            flushFills();
            graphics.fill(x0, y0, x1, y1, c);
            return;
        }
        // A fill under a different pose or clip depth starts a new run.
        if (!fills.isEmpty() && (clipDepth != runClipDepth || !isRunPose(pose))) {
            flushFills();
        }
        // The first fill of a run fixes the pose and clip depth that every later fill in the run
        // must match.
        if (fills.isEmpty()) {
            runM00 = pose.m00();
            runM01 = pose.m01();
            runM10 = pose.m10();
            runM11 = pose.m11();
            runM20 = pose.m20();
            runM21 = pose.m21();
            runClipDepth = clipDepth;
        }
        fills.add(x0, y0, x1, y1, c);
    }

    @Override
    public void gradientV(int x0, int y0, int x1, int y1, int argbTop, int argbBottom) {
        if (graphics == null || x1 <= x0 || y1 <= y0) {
            return;
        }
        int top = mulAlpha(argbTop);
        int bottom = mulAlpha(argbBottom);
        if (top >>> 24 == 0 && bottom >>> 24 == 0) {
            return;
        }
        flushFills(); // gradients are not part of the fill run
        graphics.fillGradient(x0, y0, x1, y1, top, bottom);
    }

    // -- text --------------------------------------------------------------------------

    @Override
    public int textWidth(String s) {
        return s == null || s.isEmpty() ? 0 : font.width(s);
    }

    @Override
    public int lineHeight() {
        return font.lineHeight;
    }

    @Override
    public String trim(String s, int maxWidth) {
        return TextFit.trim(s, maxWidth, width);
    }

    @Override
    public List<String> wrap(String s, int maxWidth) {
        return TextFit.wrap(s, maxWidth, width);
    }

    @Override
    public void text(String s, int x, int y, int argb, boolean shadow) {
        if (graphics == null || s == null || s.isEmpty()) {
            return;
        }
        int c = mulAlpha(argb);
        // nearly transparent text is skipped
        if (c >>> 24 < TEXT_ALPHA_FLOOR) {
            return;
        }
        flushFills();
        graphics.text(font, visualOrder(s), x, y, c, shadow);
    }

    private FormattedCharSequence visualOrder(String s) {
        Language language = Language.getInstance();
        if (language != visualOrderLanguage) { // identity comparison
            visualOrders.clear();
            visualOrderLanguage = language;
        }
        FormattedCharSequence order = visualOrders.get(s);
        if (order == null) {
            // Clearing the whole map keeps it to at most 512 entries; strings drawn afterwards are
            // computed again.
            if (visualOrders.size() >= MAX_VISUAL_ORDERS) {
                visualOrders.clear();
            }
            // Computed once per string and language; later draws reuse the cached sequence.
            order = language.getVisualOrder(FormattedText.of(s));
            visualOrders.put(s, order);
        }
        return order;
    }

    // -- fills and images (continued) -----------------------------------------------------

    @Override
    public void blit(UiTexture t, int x, int y, int w, int h, float u, float v, int regionW, int regionH, int argb) {
        if (graphics == null || t == null || w <= 0 || h <= 0 || regionW <= 0 || regionH <= 0) {
            return;
        }
        Identifier id = identifier(t);
        if (id == null) {
            return;
        }
        int c = mulAlpha(argb);
        if (c >>> 24 == 0) {
            return;
        }
        flushFills();
        graphics.blit(RenderPipelines.GUI_TEXTURED, id, x, y, u, v, w, h, regionW, regionH, t.width(), t.height(), c);
    }

    // -- items --------------------------------------------------------------------------

    @Override
    public void item(UiItem item, int x, int y) {
        // graphics.item takes no color, so items cannot fade; below half alpha they are left out
        // entirely.
        if (graphics == null || item == null || alpha < 0.5F) {
            return;
        }
        ItemIcon icon = icon(item);
        if (icon.item == null || icon.failed) {
            return;
        }
        flushFills(); // the item renders over the fills recorded before it
        try {
            // The stack is cached across frames: it is dropped while the item's components
            // are unbound and rebuilt when the bound component map changes.
            Holder.Reference<Item> holder = icon.item.builtInRegistryHolder();
            // While the components are unbound no stack is built, and the flat texture is tried
            // instead.
            if (!holder.areComponentsBound()) {
                icon.stack = null;
            } else if (icon.stack == null || icon.boundTo != holder.components()) {
                icon.boundTo = holder.components();
                icon.stack = new ItemStack(icon.item);
            }
            if (icon.stack != null) {
                graphics.item(icon.stack, x, y);
            } else if (spriteExists(icon)) {
                // fall back to the item's flat texture
                graphics.blit(RenderPipelines.GUI_TEXTURED, icon.sprite, x, y, 0, 0, 16, 16, 16, 16, 16, 16,
                        mulAlpha(-1));
            }
        } catch (RuntimeException | LinkageError failure) {
            // a failing item is not drawn again
            icon.failed = true;
            SwingingLanterns.LOGGER.warn("Settings screen: the item {} could not be drawn and is left out", item,
                    failure);
        }
    }

    // -- clips and transforms -------------------------------------------------------

    @Override
    public void pushClip(int x0, int y0, int x1, int y1) {
        if (graphics == null) {
            return;
        }
        flushFills(); // held fills belong to the previous clip
        // Inverted corners give zero size rather than a negative one: x0 = 10 and x1 = 4 give rx1
        // = 10 and width 0.
        int rx1 = Math.max(x0, x1);
        int ry1 = Math.max(y0, y1);
        // The mirror holds screen-space rectangles, so the local rectangle is mapped through the
        // current pose.
        ScreenRectangle rect = new ScreenRectangle(x0, y0, rx1 - x0, ry1 - y0)
                .transformAxisAligned(graphics.pose());
        if (clipDepth > 0) {
            ScreenRectangle below = clipMirror[clipDepth - 1];
            ScreenRectangle both = below.intersection(rect);
            // Disjoint clips nest as an empty rectangle, so everything inside them stays clipped
            // out.
            rect = both != null ? both : ScreenRectangle.empty();
        }
        graphics.enableScissor(x0, y0, rx1, ry1);
        // Beyond 64 levels the depth still counts but nothing is mirrored; fills at that depth are
        // then drawn directly.
        if (clipDepth < clipMirror.length) {
            clipMirror[clipDepth] = rect;
        }
        clipDepth++;
    }

    @Override
    public void popClip() {
        if (graphics == null || clipDepth == 0) {
            return;
        }
        flushFills(); // held fills belong to the clip being removed
        clipDepth--;
        // Only mirrored levels are cleared, matching pushClip.
        if (clipDepth < clipMirror.length) {
            clipMirror[clipDepth] = null;
        }
        graphics.disableScissor();
    }

    @Override
    public void push() {
        if (graphics == null) {
            return;
        }
        flushFills();
        graphics.pose().pushMatrix();
        poseDepth++;
    }

    @Override
    public void pop() {
        if (graphics == null || poseDepth == 0) {
            return;
        }
        flushFills(); // the held run is bound to the pose being popped
        poseDepth--;
        graphics.pose().popMatrix();
    }

    @Override
    public void translate(float dx, float dy) {
        if (graphics != null) {
            flushFills(); // the pose is the run's binding
            graphics.pose().translate(dx, dy);
        }
    }

    @Override
    public void scale(float s) {
        if (graphics != null) {
            flushFills(); // the pose is the run's binding
            graphics.pose().scale(s, s);
        }
    }

    @Override
    public void pushAlpha(float a) {
        flushFills(); // fills composed their color under the alpha in force when recorded
        // NaN counts as fully transparent
        float clamped = a != a ? 0F : Math.max(0F, Math.min(1F, a));
        if (alphaDepth < MAX_ALPHA_DEPTH) {
            alphaStack[alphaDepth] = alpha;
        }
        alphaDepth++;
        alpha *= clamped;
    }

    @Override
    public void popAlpha() {
        flushFills();
        if (alphaDepth == 0) {
            return;
        }
        alphaDepth--;
        // Levels popped beyond the saved depth keep the current alpha until popping reaches the
        // saved entries.
        alpha = alphaDepth < MAX_ALPHA_DEPTH ? alphaStack[alphaDepth] : alpha;
        if (alphaDepth == 0) {
            // Back at the base level the alpha is exactly 1, whatever was saved.
            alpha = 1F;
        }
    }

    @Override
    public void batch(Runnable sameLayerFills) {
        // fills are already batched by the held run
        sameLayerFills.run();
    }

    // -- overlays -------------------------------------------------------------------

    @Override
    public void beginOverlay() {
        if (graphics == null) {
            return;
        }
        flushFills(); // held fills belong below the overlay
        graphics.nextStratum();
        overlayDepth++;
    }

    @Override
    public void endOverlay() {
        // a close with no open overlay is ignored
        flushFills();
        if (overlayDepth > 0) {
            overlayDepth--;
        }
    }

    // -- cursor ------------------------------------------------------------------------------

    @Override
    public void cursor(UiCursor c) {
        if (graphics == null || c == null) {
            return;
        }
        flushFills();
        // This switch covers every UiCursor constant with no default, so a new constant fails to
        // compile until it is mapped here.
        CursorType type = switch (c) {
            case POINTER -> CursorTypes.POINTING_HAND;
            case TEXT -> CursorTypes.IBEAM;
            case RESIZE_EW -> CursorTypes.RESIZE_EW;
            case MOVE -> CursorTypes.RESIZE_ALL;
            case NOT_ALLOWED -> CursorTypes.NOT_ALLOWED;
            case DEFAULT -> CursorType.DEFAULT;
        };
        graphics.requestCursor(type);
    }

    // -- preview ----------------------------------------------------------------------------

    @Override
    public void preview(PreviewFrame frame, int x0, int y0, int x1, int y1) {
        if (graphics == null || frame == null || x1 - x0 < 1 || y1 - y0 < 1
                || frame.scale() <= 0F || frame.count() == 0) {
            return;
        }
        // begin resets previewSubmitted but not duplicatePreviewLogged, so this warning appears
        // once per canvas.
        if (previewSubmitted) { // only one preview per frame is drawn
            if (!duplicatePreviewLogged) {
                duplicatePreviewLogged = true;
                SwingingLanterns.LOGGER.warn("Settings preview: a second preview in one frame was ignored");
            }
            return;
        }
        flushFills(); // held fills are drawn before the preview
        try {
            ScreenRectangle rect = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
            // The preview's scissor is its own rectangle cut to the innermost mirrored clip.
            // Disjoint rectangles give null.
            ScreenRectangle scissor = clipDepth > 0 && clipDepth <= clipMirror.length
                    ? clipMirror[clipDepth - 1].intersection(rect) : rect;
            if (scissor == null || scissor.width() <= 0 || scissor.height() <= 0) {
                return; // fully clipped away
            }
            ((GuiGraphicsExtractorAccessor) graphics).swinginglanterns$getGuiRenderState().addPicturesInPictureState(
                    LanternPreviewPictureInPictureState.of(frame, previewBlockEntities, x0, y0, x1, y1, scissor));
            previewSubmitted = true;
        } catch (RuntimeException | LinkageError failure) {
            // the preview is turned off for this screen; the failure is logged once
            if (frame.health().markBackendFailed()) {
                SwingingLanterns.LOGGER.warn(
                        "Settings preview could not be handed to the game and is turned off for this screen", failure);
            }
        }
    }

    // -- the fill run ---------------------------------------------------------------------------

    private void flushFills() {
        // After end the graphics are null, so nothing is flushed; begin clears the leftover run.
        if (!fills.isEmpty() && graphics != null) {
            fills.flush(fillTarget);
        }
    }

    /** Whether {@code pose} is the exact transform the held run was recorded under. */
    private boolean isRunPose(Matrix3x2fc pose) {
        // Comparing raw bits makes the match exact: 0.0 and -0.0 differ, and a NaN entry matches
        // itself.
        return Float.floatToRawIntBits(pose.m00()) == Float.floatToRawIntBits(runM00)
                && Float.floatToRawIntBits(pose.m01()) == Float.floatToRawIntBits(runM01)
                && Float.floatToRawIntBits(pose.m10()) == Float.floatToRawIntBits(runM10)
                && Float.floatToRawIntBits(pose.m11()) == Float.floatToRawIntBits(runM11)
                && Float.floatToRawIntBits(pose.m20()) == Float.floatToRawIntBits(runM20)
                && Float.floatToRawIntBits(pose.m21()) == Float.floatToRawIntBits(runM21);
    }

    /** How the held fills reach the graphics: directly when possible, batched otherwise. */
    private final class FillTarget implements FillRun.Target {
        @Override
        public void fillOne(int x0, int y0, int x1, int y1, int argb) {
            // draw directly while the clip depth and pose still match the run;
            // otherwise go through the batched path with the run's recorded state
            if (clipDepth == runClipDepth && isRunPose(graphics.pose())) {
                graphics.fill(x0, y0, x1, y1, argb);
            } else {
                fillRun(new int[] {x0, y0, x1, y1, argb}, 1);
            }
        }

        @Override
        public void fillRun(int[] rects, int count) {
            // The batch is placed by the run's recorded pose, not by the current one.
            Matrix3x2f pose = new Matrix3x2f(
                    runM00, runM01, runM10, runM11, runM20, runM21);
            ScreenRectangle clip = runClipDepth > 0 ? clipMirror[runClipDepth - 1] : null;
            ScreenRectangle scissor = FillRunRenderState.scissorFor(clip, graphics);
            // keep only the shapes the scissor leaves visible and gather their bounds
            int kept = 0;
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = 0; i < count; i++) {
                // Each rectangle takes five ints: x0, y0, x1, y1 and color.
                int at = i * FillRun.INTS;
                int rx0 = rects[at];
                int ry0 = rects[at + 1];
                ScreenRectangle b = new ScreenRectangle(
                        rx0, ry0, rects[at + 2] - rx0, rects[at + 3] - ry0).transformMaxBounds(pose);
                if (scissor != null) {
                    b = scissor.intersection(b);
                }
                if (b == null) {
                    continue;
                }
                if (kept != i) {
                    // Survivors are packed to the front in their original order, so the first kept
                    // entries hold the batch.
                    System.arraycopy(rects, at, rects, kept * FillRun.INTS, FillRun.INTS);
                }
                kept++;
                left = Math.min(left, b.left());
                top = Math.min(top, b.top());
                right = Math.max(right, b.right());
                bottom = Math.max(bottom, b.bottom());
            }
            if (kept == 0) {
                return; // every shape lies outside the clip
            }
            // The element's bounds are the union of the visible parts, e.g. parts spanning 0..10
            // and 20..30 give 0..30.
            ScreenRectangle bounds = new ScreenRectangle(left, top, right - left, bottom - top);
            ((GuiGraphicsExtractorAccessor) graphics).swinginglanterns$getGuiRenderState().addGuiElement(
                    new FillRunRenderState(pose, rects, kept, scissor, bounds));
        }
    }

    // -- helpers -------------------------------------------------------------------------------

    private int mulAlpha(int argb) {
        if (alpha >= 1F) {
            return argb;
        }
        int a = Math.round((argb >>> 24) * alpha);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * The resource id behind {@code t}, parsed once and cached on the texture;
     * an unparsable id is remembered as unresolved.
     */
    private static Identifier identifier(UiTexture t) {
        Object handle = t.adapterHandle();
        if (handle instanceof Identifier id) {
            return id;
        }
        // The sentinel marks an id already found unparsable, so the parse is not retried each
        // frame; a null handle means not yet tried.
        if (handle == Unresolved.INSTANCE) {
            return null;
        }
        Identifier id = Identifier.tryParse(t.id());
        t.setAdapterHandle(id != null ? id : Unresolved.INSTANCE);
        return id;
    }

    /**
     * The item behind {@code item}, resolved once and cached on the token: the first
     * of its ids found in the item registry wins.
     */
    private static ItemIcon icon(UiItem item) {
        if (item.adapterHandle() instanceof ItemIcon icon) {
            return icon;
        }
        // When no id is in the registry, the shared NONE is cached and item draws nothing for this
        // token.
        ItemIcon resolved = ItemIcon.NONE;
        for (String id : item.ids()) {
            Identifier rid = Identifier.tryParse(id);
            if (rid != null && BuiltInRegistries.ITEM.containsKey(rid)) {
                resolved = new ItemIcon(BuiltInRegistries.ITEM.getValue(rid),
                        Identifier.fromNamespaceAndPath(rid.getNamespace(), "textures/item/" + rid.getPath() + ".png"));
                break;
            }
        }
        item.setAdapterHandle(resolved);
        return resolved;
    }

    /** Whether the item's flat texture exists, probed once per item instead of per frame. */
    private boolean spriteExists(ItemIcon icon) {
        if (icon.spriteState == 0) {
            // The lookup result is stored, so a missing texture is not probed again.
            icon.spriteState = minecraft.getResourceManager().getResource(icon.sprite).isPresent() ? 1 : -1;
        }
        return icon.spriteState > 0;
    }

    /** The resolved form of a logical item id, carrying the cross-frame stack cache. */
    private static final class ItemIcon {
        /**
         * NONE has no item, so item returns before touching its stack or failure fields.
         */
        static final ItemIcon NONE = new ItemIcon(null, null);
        final Item item;
        final Identifier sprite;
        ItemStack stack;
        /** The component binding {@link #stack} captured; a mismatch means the stack is stale. */
        DataComponentMap boundTo;
        /** 0 unprobed, 1 present, -1 absent. */
        int spriteState;
        boolean failed;

        ItemIcon(Item item, Identifier sprite) {
            this.item = item;
            this.sprite = sprite;
        }
    }

    private enum Unresolved {
        INSTANCE
    }
}
