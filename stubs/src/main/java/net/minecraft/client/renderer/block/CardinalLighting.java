// Stand-in for the game class net.minecraft.client.renderer.block.CardinalLighting.
package net.minecraft.client.renderer.block;

import net.minecraft.core.Direction;

/** The shade applied to faces by the way they face. */
public record CardinalLighting(float down, float up, float northSouth, float westEast) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.6F);

    public float byFace(Direction direction) {
        return switch (direction) {
            case DOWN -> down;
            case UP -> up;
            case NORTH, SOUTH -> northSouth;
            case WEST, EAST -> westEast;
        };
    }
}
