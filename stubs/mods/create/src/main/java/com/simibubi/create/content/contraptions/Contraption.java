// Stands in for Create's Contraption: the blocks a moving structure carries, its entity, client copy and entity colliders.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.content.contraptions.render.ClientContraption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Contraption {
    public AbstractContraptionEntity entity;
    public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Level level;
    private final AtomicReference<ClientContraption> clientContraption = new AtomicReference<>();
    private Optional<List<AABB>> simplifiedEntityColliders = Optional.empty();

    public Contraption(Level level) {
        this.level = level;
    }

    /** Once assembled and carried by its entity: gathers its colliders. */
    public void onEntityInitialize() {
        gatherBBsOffThread();
    }

    public ClientContraption getOrCreateClientContraptionLazy() {
        ClientContraption shown = clientContraption.get();
        if (shown == null) {
            shown = new ClientContraption(this);
            clientContraption.set(shown);
        }
        return shown;
    }

    /** The boxes entities collide with, in the contraption's coordinates; empty until gathered. */
    public Optional<List<AABB>> getSimplifiedEntityColliders() {
        return simplifiedEntityColliders;
    }

    /** Gathers the collision boxes of its blocks (Create does it on a worker thread; here at once). */
    private void gatherBBsOffThread() {
        ContraptionWorld world = new ContraptionWorld(level, this);
        List<AABB> boxes = new ArrayList<>();
        blocks.forEach((pos, state) -> state.getCollisionShape(world, pos).toAabbs()
                .forEach(box -> boxes.add(box.move(pos.getX(), pos.getY(), pos.getZ()))));
        simplifiedEntityColliders = Optional.of(boxes);
    }
}
