// Stand-in for the game class net.minecraft.client.renderer.blockentity.BellRenderer.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;

/** Draws bells; the mod uses its texture. */
public final class BellRenderer {
    public static final Material BELL_TEXTURE = new Material(
            Identifier.withDefaultNamespace("textures/atlas/blocks.png"), Identifier.withDefaultNamespace("entity/bell/bell_body"));

    private BellRenderer() {}
}
