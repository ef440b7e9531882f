// Stand-in for the NeoForge loader interface net.neoforged.neoforge.client.model.UnbakedModelLoader (here it reads and bakes in one step).
package net.neoforged.neoforge.client.model;

import com.google.gson.JsonObject;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;

public interface UnbakedModelLoader {
    BlockStateModel read(JsonObject json);
}
