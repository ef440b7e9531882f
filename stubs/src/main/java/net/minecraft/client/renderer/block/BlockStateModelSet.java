// Stand-in for the game class net.minecraft.client.renderer.block.BlockStateModelSet.
package net.minecraft.client.renderer.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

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
 * The baked model of every block state. The stand-in bakes each state, on first request, from the
 * block model {@code assets/<namespace>/models/block/<path>.json} that a mod jar ships for the
 * block's id (its textures and the faces of its elements); without one, into a unit cube whose
 * faces carry the sprite {@code <namespace>:block/<path>}. A model file that names a loader is read
 * by the loader a mod registered under that id.
 */
public class BlockStateModelSet {
    private static final Identifier BLOCK_ATLAS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    /** The model loaders mods registered (NeoForge's custom loaders, Fabric API's model deserializers). */
    private static final Map<Identifier, Function<JsonObject, BlockStateModel>> LOADERS = new ConcurrentHashMap<>();
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public static void registerLoader(Identifier id, Function<JsonObject, BlockStateModel> loader) {
        LOADERS.put(id, loader);
    }

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, s -> {
            Identifier id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
            URL file = BlockStateModelSet.class.getClassLoader()
                    .getResource("assets/" + id.getNamespace() + "/models/block/" + id.getPath() + ".json");
            if (file == null) return new CubeModel(s);
            JsonObject json;
            try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // NeoForge names a custom loader by "loader", Fabric API by "fabric:type".
            JsonElement loaderId = json.has("loader") ? json.get("loader") : json.get("fabric:type");
            if (loaderId == null) return new ElementModel(id, json);
            Function<JsonObject, BlockStateModel> loader = LOADERS.get(Identifier.parse(loaderId.getAsString()));
            return loader == null ? new CubeModel(s) : loader.apply(json);
        });
    }

    private static TextureAtlasSprite sprite(Identifier texture) {
        return new TextureAtlasSprite(new SpriteContents(texture));
    }

    private static Material.Baked material(Identifier texture) {
        return new Material.Baked(new Material(BLOCK_ATLAS, texture), sprite(texture));
    }

    /** A model of one part, its own particle sprite and no material flags. */
    private abstract static class OnePartModel implements BlockStateModel, BlockStateModelPart {
        final Material.Baked particle;

        OnePartModel(Material.Baked particle) {
            this.particle = particle;
        }

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
            parts.add(this);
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
    }

    /** A one-part model baked from a block model file: each face of each element, with its texture. */
    public static final class ElementModel extends OnePartModel {
        private final Identifier id;
        private final List<BakedQuad> quads = new ArrayList<>();

        public ElementModel(Identifier id, JsonObject json) {
            super(material(Identifier.parse(json.getAsJsonObject("textures").get("particle").getAsString())));
            this.id = id;
            JsonObject textures = json.getAsJsonObject("textures");
            for (JsonElement e : json.getAsJsonArray("elements")) {
                JsonObject element = e.getAsJsonObject();
                Vector3f from = vector(element.getAsJsonArray("from"));
                Vector3f to = vector(element.getAsJsonArray("to"));
                for (Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
                    String ref = face.getValue().getAsJsonObject().get("texture").getAsString().substring(1);
                    BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(
                            sprite(Identifier.parse(textures.get(ref).getAsString())), -1, true);
                    quads.add(CubeModel.face(Direction.valueOf(face.getKey().toUpperCase(Locale.ROOT)), info, from, to));
                }
            }
        }

        /** A position in the model file's sixteenths of a block, as a fraction of the block. */
        private static Vector3f vector(JsonArray a) {
            return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()).div(16);
        }

        /** Every face is unculled. */
        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            return direction == null ? quads : List.of();
        }

        @Override
        public String toString() {
            return "ElementModel{" + id + "}";
        }
    }

    /** A one-part unit cube. */
    public static final class CubeModel extends OnePartModel {
        private final BlockState state;
        private final Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);

        CubeModel(BlockState state) {
            super(material(BuiltInRegistries.BLOCK.getKey(state.getBlock()).withPrefix("block/")));
            this.state = state;
            BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(particle.sprite(), -1, true);
            for (Direction d : Direction.values()) {
                faces.put(d, List.of(face(d, info, new Vector3f(0, 0, 0), new Vector3f(1, 1, 1))));
            }
        }

        public BlockState state() {
            return state;
        }

        /** The face pointing along d of the box from {@code from} to {@code to}. */
        static BakedQuad face(Direction d, BakedQuad.MaterialInfo info, Vector3f from, Vector3f to) {
            // Corners of the face of the unit cube that points along d, then moved onto the box.
            float[][] c = switch (d) {
                case DOWN -> new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
                case UP -> new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
                case NORTH -> new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
                case SOUTH -> new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
                case WEST -> new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
                case EAST -> new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
            };
            Vector3f[] v = new Vector3f[4];
            for (int i = 0; i < 4; i++) v[i] = new Vector3f(to).sub(from).mul(new Vector3f(c[i])).add(from);
            return new BakedQuad(v[0], v[1], v[2], v[3],
                    uv(0, 0), uv(0, 1), uv(1, 1), uv(1, 0), d, info);
        }

        private static long uv(float u, float v) {
            return ((long) Float.floatToIntBits(u) << 32) | (Float.floatToIntBits(v) & 0xFFFFFFFFL);
        }

        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            return direction == null ? List.of() : faces.get(direction);
        }

        @Override
        public String toString() {
            return "CubeModel{" + particle.material().texture() + "}";
        }
    }
}
