// Stand-in for the game class net.minecraft.client.renderer.rendertype.RenderType.
package net.minecraft.client.renderer.rendertype;

/** A named way of drawing geometry (cutout, translucent, ...). Only the name is kept. */
public class RenderType {
    private final String name;

    public RenderType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
