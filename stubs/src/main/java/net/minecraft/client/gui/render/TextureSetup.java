// Stand-in for the game class net.minecraft.client.gui.render.TextureSetup.
package net.minecraft.client.gui.render;

/** The textures a GUI element samples; the stand-in only tells untextured elements apart. */
public final class TextureSetup {
    private static final TextureSetup NO_TEXTURE = new TextureSetup();

    private TextureSetup() {}

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }
}
