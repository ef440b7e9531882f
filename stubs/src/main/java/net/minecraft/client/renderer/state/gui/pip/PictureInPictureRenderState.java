// Stand-in for the game class net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * A request to draw a picture (a 3D scene) into a window of the GUI: the window's corners in GUI
 * units, the scene's scale, the clip and the visible bounds. A registered picture-in-picture
 * renderer for the state's class draws it.
 */
public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();

    /** The window's rectangle cut to the scissor; null when nothing of it is visible. */
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, ScreenRectangle scissor) {
        ScreenRectangle window = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        return scissor != null ? scissor.intersection(window) : window;
    }
}
