// Stand-in for the game class net.minecraft.client.renderer.blockentity.state.SignRenderState.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.world.level.block.entity.SignText;

/** A sign as extracted for drawing: the text on each face. */
public class SignRenderState extends BlockEntityRenderState {
    public SignText frontText = new SignText();
    public SignText backText = new SignText();
}
