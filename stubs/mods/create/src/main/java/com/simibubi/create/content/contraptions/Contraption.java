// Stands in for Create's Contraption: the blocks a moving structure carries, and its entity.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Contraption {
    public final Entity entity;
    public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private Optional<List<AABB>> simplifiedEntityColliders = Optional.empty();

    public Contraption(Level level) {
        entity = new Entity(level) {
        };
    }

    public Optional<List<AABB>> getSimplifiedEntityColliders() {
        return simplifiedEntityColliders;
    }

    private void gatherBBsOffThread() {
    }
}
