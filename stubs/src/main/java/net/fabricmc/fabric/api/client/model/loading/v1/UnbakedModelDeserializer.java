// Stand-in for the Fabric API interface net.fabricmc.fabric.api.client.model.loading.v1.UnbakedModelDeserializer (here it reads and bakes in one step).
package net.fabricmc.fabric.api.client.model.loading.v1;

import com.google.gson.JsonObject;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.resources.Identifier;

/** Reads a model file whose "fabric:type" names it. */
public interface UnbakedModelDeserializer {
    BlockStateModel deserialize(JsonObject json);

    static void register(Identifier id, UnbakedModelDeserializer deserializer) {
        BlockStateModelSet.registerLoader(id, deserializer::deserialize);
    }
}
