// Stand-in for the game class net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final String name;
    private boolean spectator;

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    /** How far the player reaches blocks: 4.5 blocks, as in survival. */
    public double blockInteractionRange() {
        return 4.5;
    }

    /** The block the player looks at within the range, along the outline shapes. */
    public HitResult pick(double range, float partialTick, boolean includeFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(range));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    /** Spectators may act on no block; adventure players, with no break rules here, on none either. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        return gameType.isBlockPlacingRestricted();
    }

    /** Whether the player's box for the pose would fit where the player stands. */
    protected boolean canChangeIntoPose(Pose pose) {
        return true;
    }

    /** A message for this player's chat; the stand-in logs it. */
    public void sendSystemMessage(Component message) {
        LogUtils.getLogger().info("[chat {}] {}", name, message.getString());
    }
}
