// Stands in for Create's mod class: it assembles a hanging lantern under a chain and a stone into a contraption, then moves it.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionCollider;
import com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer;
import com.simibubi.create.content.contraptions.render.ContraptionVisual;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("create")
public final class CreateStandIn {
    /** The contraption moves east this far per tick for its first ticks, then stops. */
    private static final Vec3 MOTION = new Vec3(0.25, 0, 0);
    private static final int MOVING_TICKS = 10;
    private static AbstractContraptionEntity entity;
    private static final ContraptionEntityRenderer RENDERER = new ContraptionEntityRenderer();
    private static int age;

    public CreateStandIn(FMLJavaModLoadingContext context) {
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Unlike Create, where a player assembles contraptions, this stub builds one itself on the
        // first client tick that has a level and a player: a hanging lantern under a chain under
        // stone, anchored at 0 65 -4.
        if (entity == null) {
            Contraption contraption = new Contraption(mc.level);
            contraption.blocks.put(new BlockPos(0, 2, 0), Blocks.STONE.defaultBlockState());
            contraption.blocks.put(new BlockPos(0, 1, 0), Blocks.IRON_CHAIN.defaultBlockState());
            contraption.blocks.put(BlockPos.ZERO, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
            entity = new AbstractContraptionEntity(mc.level, contraption, new Vec3(0, 65, -4));
            contraption.onEntityInitialize();
            new ContraptionVisual(entity);
        }
        // Moves 0.25 east per tick for ten ticks, 2.5 blocks in all, then stays put.
        entity.setDeltaMovement(age++ < MOVING_TICKS ? MOTION : Vec3.ZERO);
        entity.tick();
        ContraptionCollider.collideEntities(entity);
        RENDERER.render(entity, 1.0F, mc.player.getEyePosition());
    }
}
