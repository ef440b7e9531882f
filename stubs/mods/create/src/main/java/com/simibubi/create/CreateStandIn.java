// Stands in for Create's mod class: on the first client tick in a level it assembles a hanging lantern into a contraption.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.render.ClientContraption;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("create")
public final class CreateStandIn {
    private static boolean assembled;

    public CreateStandIn(FMLJavaModLoadingContext context) {
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> {
            if (assembled || Minecraft.getInstance().level == null) return;
            assembled = true;
            Contraption contraption = new Contraption(Minecraft.getInstance().level);
            contraption.blocks.put(new BlockPos(0, 2, 0), Blocks.STONE.defaultBlockState());
            contraption.blocks.put(new BlockPos(0, 1, 0), Blocks.IRON_CHAIN.defaultBlockState());
            contraption.blocks.put(BlockPos.ZERO, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
            ClientContraption shown = new ClientContraption(contraption);
            shown.renderedBlockEntities.forEach(be -> System.out.println("[create] block entity "
                    + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()) + " at " + be.getBlockPos().getY()));
            ClientContraption.RenderedBlocks blocks = shown.getRenderedBlocks();
            for (BlockPos pos : blocks.positions()) {
                System.out.println("[create] renders y " + pos.getY() + " as " + blocks.lookup().apply(pos));
            }
        });
    }
}
