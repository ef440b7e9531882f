// Stand-in for the game class net.minecraft.client.renderer.block.BlockStateModelSet.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * The baked model of every block state. The stand-in bakes each state, on first request, into a
 * unit cube whose faces carry the sprite {@code <namespace>:block/<path>} of the block's id.
 */
public class BlockStateModelSet {
    private static final Identifier BLOCK_ATLAS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, CubeModel::new);
    }

    /** A one-part unit cube. */
    public static final class CubeModel implements BlockStateModel, BlockStateModelPart {
        private final BlockState state;
        private final Material.Baked particle;
        private final Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);

        CubeModel(BlockState state) {
            this.state = state;
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath());
            TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(texture));
            this.particle = new Material.Baked(new Material(BLOCK_ATLAS, texture), sprite);
            BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(sprite, -1, true);
            for (Direction d : Direction.values()) {
                faces.put(d, List.of(face(d, info)));
            }
        }

        public BlockState state() {
            return state;
        }

        private static BakedQuad face(Direction d, BakedQuad.MaterialInfo info) {
            // Corners of the face of the unit cube that points along d.
            float[][] c = switch (d) {
                case DOWN -> new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
                case UP -> new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
                case NORTH -> new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
                case SOUTH -> new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
                case WEST -> new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
                case EAST -> new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
            };
            return new BakedQuad(new Vector3f(c[0]), new Vector3f(c[1]), new Vector3f(c[2]), new Vector3f(c[3]),
                    uv(0, 0), uv(0, 1), uv(1, 1), uv(1, 0), d, info);
        }

        private static long uv(float u, float v) {
            return ((long) Float.floatToIntBits(u) << 32) | (Float.floatToIntBits(v) & 0xFFFFFFFFL);
        }

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
            parts.add(this);
        }

        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            return direction == null ? List.of() : faces.get(direction);
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return 0;
        }

        @Override
        public String toString() {
            return "CubeModel{" + particle.material().texture() + "}";
        }
    }
}
