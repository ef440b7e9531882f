package dev.ixdevan.swinginglanterns.client.ui.core;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewFrame;

import java.util.List;

/// The drawing primitives the settings UI draws with. Coordinates are ints in
/// the canvas's own scaled units.
public interface UiCanvas {
    /**
     * Width and height are in canvas units, not physical pixels.
     */
    int width();

    int height();

    /// The canvas's logical GUI scale.
    int guiScale();

    /// Physical pixels per canvas unit.
    float physicalScale();

    /// Whether this backend can render a zoomed view.
    boolean supportsZoom();

    /// Solid fill.
    void fill(int x0, int y0, int x1, int y1, int color);

    /// Vertical gradient from [top] to [bottom].
    void gradientV(int x0, int y0, int x1, int y1, int top, int bottom);

    /**
     * Measures in canvas units. This is the kind of query TextFit takes.
     */
    int textWidth(String s);

    int lineHeight();

    /// The longest prefix of [s] that fits [maxWidth], with `...` marking the
    /// cut.
    String trim(String s, int maxWidth);

    /// [s] wrapped to [maxWidth].
    List<String> wrap(String s, int maxWidth);

    void text(String s, int x, int y, int color, boolean shadow);

    /// Draws a region of [texture] into the given box.
    void blit(UiTexture texture, int x, int y, int width, int height,
            float u, float v, int regionWidth, int regionHeight, int argb);

    /// Draws [item] with its top-left at ([x], [y]).
    void item(UiItem item, int x, int y);

    /// Clip drawing to the rect from ([x0], [y0]) to ([x1], [y1]) in canvas units until [#popClip].
    void pushClip(int x0, int y0, int x1, int y1);

    /**
     * Undoes the most recent pushClip. Every push needs its own pop.
     */
    void popClip();

    /// Save/restore the coordinate transform.
    void push();

    /**
     * Restores the transform saved by the matching push.
     */
    void pop();

    /**
     * Shifts the origin in the current units. Floats allow fractional offsets.
     */
    void translate(float dx, float dy);

    /// Uniform scale about the current origin.
    void scale(float factor);

    /// Multiply alpha by [alpha] until [#popAlpha].
    void pushAlpha(float alpha);

    /**
     * Undoes the most recent pushAlpha. Nested pushes multiply, so 0.5 inside 0.5 gives 0.25.
     */
    void popAlpha();

    /// Draw [body] as one batch.
    void batch(Runnable body);

    /// Draws from here to [#endOverlay] above everything drawn before it.
    void beginOverlay();

    /**
     * Closes the span opened by beginOverlay. The two calls must pair.
     */
    void endOverlay();

    /// Set the pointer shape.
    void cursor(UiCursor cursor);

    /// Draws one preview frame into the box from ([x0], [y0]) to ([x1], [y1]).
    void preview(PreviewFrame frame, int x0, int y0, int x1, int y1);
}
