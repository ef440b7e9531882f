package dev.ixdevan.swinginglanterns.client.ui.core;

/// An axis-aligned rectangle in canvas units: left edge [#x], top edge [#y],
/// width [#w] and height [#h]. Immutable.
public record Rect(int x, int y, int w, int h) {
    /// The rectangle a layout hands out for a region it does not use.
    public static final Rect EMPTY = new Rect(0, 0, 0, 0);

    public int right() {
        return x + w;
    }

    public int bottom() {
        return y + h;
    }

    /// A rectangle with no width or no height covers nothing.
    public boolean isEmpty() {
        return w <= 0 || h <= 0;
    }

    public boolean contains(double px, double py) {
        return !isEmpty() && px >= x && px < x + w && py >= y && py < y + h;
    }
}
