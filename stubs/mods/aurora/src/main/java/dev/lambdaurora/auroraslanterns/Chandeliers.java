// Stands in for Aurora's Lanterns' chandelier setup on NeoForge and Fabric: the ceiling chandelier, its block entity and its model loader.
package dev.lambdaurora.auroraslanterns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import dev.lambdaurora.auroraslanterns.block.chandelier.CeilingChandelierBlock;
import dev.lambdaurora.auroraslanterns.block.entity.ChandelierBlockEntity;
import dev.lambdaurora.auroraslanterns.client.model.BakedChandelierModel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Chandeliers {
    /** The model loader the chandelier's model file names. */
    public static final Identifier LOADER = Identifier.fromNamespaceAndPath("auroraslanterns", "chandelier");

    private Chandeliers() {
    }

    public static void register() {
        Identifier id = Identifier.fromNamespaceAndPath("auroraslanterns", "ceiling_chandelier");
        CeilingChandelierBlock block = Registry.register(BuiltInRegistries.BLOCK, id, new CeilingChandelierBlock(BlockBehaviour.Properties.of()));
        ChandelierBlockEntity.TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                new BlockEntityType<>(ChandelierBlockEntity::new, Set.of(block)));
    }

    /** The chandelier's model file: its body's elements, and per candle a model for each holder. */
    public static BlockStateModel bake(JsonObject json) {
        Map<Object, BlockStateModel[]> candles = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> candle : json.getAsJsonObject("candles").entrySet()) {
            BlockStateModel[] holders = new BlockStateModel[candle.getValue().getAsJsonArray().size()];
            for (int slot = 0; slot < holders.length; slot++) {
                holders[slot] = new BlockStateModelSet.ElementModel(Identifier.fromNamespaceAndPath("auroraslanterns", candle.getKey() + "_" + slot),
                        candle.getValue().getAsJsonArray().get(slot).getAsJsonObject());
            }
            candles.put(candle.getKey(), holders);
        }
        return new BakedChandelierModel(new BlockStateModelSet.ElementModel(
                Identifier.fromNamespaceAndPath("auroraslanterns", "ceiling_chandelier"), json), candles);
    }
}
