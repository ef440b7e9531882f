// Stand-in for the game class net.minecraft.client.resources.model.geometry.BakedQuad.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** One textured four-cornered face of a baked model: corner positions, packed UVs, face and material. */
public record BakedQuad(
        Vector3fc position0,
        Vector3fc position1,
        Vector3fc position2,
        Vector3fc position3,
        long packedUV0,
        long packedUV1,
        long packedUV2,
        long packedUV3,
        Direction direction,
        MaterialInfo materialInfo
) {
    public Vector3fc position(int index) {
        return switch (index) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    /** The quad's sprite and tint index (-1 when not tinted). */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex, boolean shade) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
