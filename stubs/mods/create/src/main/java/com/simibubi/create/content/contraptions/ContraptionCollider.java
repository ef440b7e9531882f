// Stands in for Create's ContraptionCollider: each tick, entities near a contraption collide with its simplified colliders.
package com.simibubi.create.content.contraptions;

import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class ContraptionCollider {
    private static String last;

    private ContraptionCollider() {
    }

    /** The local player near the contraption collides with its simplified colliders: prints them when they change. */
    public static void collideEntities(AbstractContraptionEntity entity) {
        Player player = Minecraft.getInstance().player;
        if (player == null || player.position().distanceTo(entity.position()) > 16) return;
        Optional<List<AABB>> colliders = entity.getContraption().getSimplifiedEntityColliders();
        if (colliders.isEmpty() || colliders.get().toString().equals(last)) return;
        last = colliders.get().toString();
        System.out.println("[create] the player collides with the contraption's boxes " + last);
    }
}
