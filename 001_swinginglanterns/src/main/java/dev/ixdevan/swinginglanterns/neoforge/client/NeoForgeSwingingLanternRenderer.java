/*
 * Extends the shared lantern renderer so that NeoForge culls each lantern block entity against a
 * box covering its whole assembly rather than its block alone.
 */
package dev.ixdevan.swinginglanterns.neoforge.client;

import dev.ixdevan.swinginglanterns.client.render.AssemblyRenderBounds;
import dev.ixdevan.swinginglanterns.client.render.SwingingLanternRenderer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/** Combines the lantern renderer with NeoForge's per-block-entity render bounds. */
public class NeoForgeSwingingLanternRenderer extends SwingingLanternRenderer {
    public NeoForgeSwingingLanternRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        // The box is built from the block position and the lantern's links, so linked parts
        // outside that block still draw.
        return AssemblyRenderBounds.assembly(blockEntity.getBlockPos(), AssemblyRenderBounds.lanternLinks(blockEntity));
    }
}
