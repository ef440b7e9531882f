/*
 * Test Fabric mod that, on the first client tick after a level is loaded, tessellates the blocks
 * at two fixed positions through Indigo's AltModelBlockRendererImpl into a QuadEmitter that only
 * counts emit calls, and prints the count for each position.
 */
package indigouser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A test Fabric mod (id indigouser) that draws two chains through Indigo on the first client tick and prints the quads emitted. */
public final class IndigoUser implements ClientModInitializer {
    /**
     * Static and set before drawing, so the tick callback that keeps firing every tick only draws
     * once per JVM.
     */
    private static boolean drawn;
    /**
     * Reset to zero for each position, so each printed count covers one block only.
     */
    private int quads;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The level is null until the client joins a world, so ticks before that do nothing.
            if (drawn || client.level == null) return;
            drawn = true;
            for (BlockPos pos : new BlockPos[] {new BlockPos(0, 69, 0), new BlockPos(3, 69, 0)}) {
                BlockState state = client.level.getBlockState(pos);
                quads = 0;
                // fromBakedQuad returns the emitter without storing anything, and each emit call
                // counts one quad.
                new AltModelBlockRendererImpl().tesselateBlock(new QuadEmitter() {
                    public QuadEmitter fromBakedQuad(BakedQuad quad) { return this; }
                    public QuadEmitter emit() { quads++; return this; }
                }, 1, 1, 1, client.level, pos, state,
                        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state), 0L);
                System.out.println("[indigo] chain at " + pos.getX() + ": " + quads + " quads");
            }
        });
    }
}
