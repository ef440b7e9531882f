// Stands in for Sable's mod class: on the first client tick in a level it draws a hanging lantern and a stone block of a sub-level.
package dev.ryanhcode.sable;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("sable")
public final class SableStandIn {
    private static boolean drawn;

    public SableStandIn(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(SableStandIn::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (drawn || mc.level == null) return;
        drawn = true;
        SableSubLevelRenderPlatformImpl platform = new SableSubLevelRenderPlatformImpl();
        for (BlockState state : new BlockState[] {
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true), Blocks.STONE.defaultBlockState()}) {
            PoseStack pose = new PoseStack();
            platform.tesselateBlock(mc.level, mc.getModelManager().getBlockStateModelSet().get(state), state,
                    BlockPos.ZERO, pose, null, RandomSource.create(0L), 0L, 0, null);
        }
    }
}
