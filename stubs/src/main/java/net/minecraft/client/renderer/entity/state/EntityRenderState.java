// Stand-in for the game class net.minecraft.client.renderer.entity.state.EntityRenderState.
package net.minecraft.client.renderer.entity.state;

/** An entity as extracted for drawing; the built code only passes it and its parts on. */
public class EntityRenderState {
    /** One piece of an entity's shadow. */
    public static class ShadowPiece {
    }

    /** A leash drawn from an entity. */
    public static class LeashState {
    }
}
