// Stand-in for the game class net.minecraft.client.renderer.texture.SpriteContents.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** The named image a sprite was stitched from. */
public class SpriteContents {
    private final Identifier name;

    public SpriteContents(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }
}
