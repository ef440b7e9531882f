// Stands in for Sable's mod class: on the first client tick in a level it builds a sub-level, draws its blocks and collides with them.
package dev.ryanhcode.sable;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.ryanhcode.sable.neoforge.platform.SableSubLevelRenderPlatformImpl;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("sable")
public final class SableStandIn {
    private static boolean built;

    public SableStandIn(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(SableStandIn::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (built || mc.level == null) return;
        built = true;
        // Builds a fixed column of stone, chain and hanging lantern at the origin. Because built
        // is never reset, this happens once per run, and Sable itself places no such blocks.
        ClientSubLevel subLevel = new ClientSubLevel(mc.level);
        subLevel.blocks.put(new BlockPos(0, 2, 0), Blocks.STONE.defaultBlockState());
        subLevel.blocks.put(new BlockPos(0, 1, 0), Blocks.IRON_CHAIN.defaultBlockState());
        subLevel.blocks.put(BlockPos.ZERO, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        SableSubLevelRenderPlatformImpl platform = new SableSubLevelRenderPlatformImpl();
        subLevel.blocks.forEach((pos, state) -> {
            platform.tesselateBlock(subLevel, mc.getModelManager().getBlockStateModelSet().get(state), state,
                    pos, new PoseStack(), null, RandomSource.create(0L), 0L, 0, null);
            // Sable collides bodies with the sub-level's blocks through the context-free shape query.
            System.out.println("[sable] " + state.getBlock() + " collides: " + !state.getCollisionShape(subLevel, pos).isEmpty());
        });
    }
}
