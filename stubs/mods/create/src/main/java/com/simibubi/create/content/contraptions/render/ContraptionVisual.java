// Stands in for Create's ContraptionVisual: Flywheel's instanced view of a contraption, which sets up its structure once.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ContraptionVisual {
    private final AbstractContraptionEntity entity;

    public ContraptionVisual(AbstractContraptionEntity entity) {
        this.entity = entity;
        setupStructure();
    }

    /** Builds the structure model from the rendered blocks, each looked up once. */
    private void setupStructure() {
        ClientContraption.RenderedBlocks blocks = entity.getContraption().getOrCreateClientContraptionLazy().getRenderedBlocks();
        List<String> meshed = new ArrayList<>();
        for (BlockPos pos : blocks.positions()) {
            BlockState state = blocks.lookup().apply(pos);
            meshed.add("y " + pos.getY() + " " + state.getBlock());
        }
        System.out.println("[create] visual structure " + meshed);
    }
}
