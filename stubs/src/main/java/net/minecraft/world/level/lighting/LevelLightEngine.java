// Stand-in for the game class net.minecraft.world.level.lighting.LevelLightEngine.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import java.util.HashMap;
import java.util.Map;

/** Block and sky light per position; unset block light is 0, unset sky light is 15. */
public class LevelLightEngine {
    private final Map<Long, Integer> blockLight = new HashMap<>();
    private final Map<Long, Integer> skyLight = new HashMap<>();

    public void setLight(LightLayer layer, BlockPos pos, int value) {
        (layer == LightLayer.SKY ? skyLight : blockLight).put(pos.asLong(), Math.max(0, Math.min(15, value)));
    }

    public int getLayerLight(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? skyLight.getOrDefault(pos.asLong(), 15) : blockLight.getOrDefault(pos.asLong(), 0);
    }
}
