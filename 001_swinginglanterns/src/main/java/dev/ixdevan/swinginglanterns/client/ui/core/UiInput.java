package dev.ixdevan.swinginglanterns.client.ui.core;

/// Routes a backend's input events into the settings UI. Pointer coordinates
/// are in the canvas's own units.
public interface UiInput {
    /**
     * Width and height are in canvas units, the same as the pointer coordinates.
     */
    void layout(int width, int height);

    /// Draws one frame with the pointer at ([mouseX], [mouseY]).
    void render(UiCanvas canvas, int mouseX, int mouseY);

    /// Advances timed behaviour. Called once per tick.
    void tick();

    /**
     * Positions are doubles, so they can fall between canvas units.
     */
    boolean mouseDown(double mouseX, double mouseY, int button);

    boolean mouseUp(double mouseX, double mouseY, int button);

    boolean mouseDrag(double mouseX, double mouseY, int button, double dx, double dy);

    boolean scroll(double mouseX, double mouseY, double scrollX, double scrollY);

    boolean key(int keyCode, int scanCode);

    /// Returns whether the character was consumed.
    boolean charTyped(int codePoint);
}
