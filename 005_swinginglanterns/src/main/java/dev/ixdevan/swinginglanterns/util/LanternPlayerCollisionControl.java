/*
 * Decides whether a lantern, or a vertical chain hanging above one, stops colliding with a player
 * or with a Sable sub-level world. Both paths require the config option, a side check and the
 * shared LanternChainHelper pass-through rules. A volatile flag set from outside records whether
 * the server supports pass-through and gates every client-side decision.
 */
package dev.ixdevan.swinginglanterns.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternConfig;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;

/** Decides when players and Sable sub-level worlds bypass lantern assembly collision. */
public final class LanternPlayerCollisionControl {
    private static volatile boolean clientServerSupportsPassThrough;
    /**
     * Per world class, the first Level-typed field found by reflection, or empty when none could
     * be used; cached so reflection runs once per class.
     */
    private static final Map<Class<?>, Optional<Field>> VEHICLE_LEVEL_FIELDS =
        new ConcurrentHashMap<>();

    private LanternPlayerCollisionControl() {}

    public static void setClientServerSupportsPassThrough(boolean supported) {
        clientServerSupportsPassThrough = supported;
    }

    public static boolean shouldBypassPlayerCollision(BlockState state, BlockGetter world,
            BlockPos pos, CollisionContext context) {
        if (state == null || world == null || pos == null || context == null) return false;
        if (!isPassThroughEnabledInConfig()) return false;
        // Only entity collision contexts whose entity is a player can bypass; other contexts and
        // non-player entities keep colliding.
        if (!(context instanceof EntityCollisionContext entityContext)
                || !(entityContext.getEntity() instanceof Player player)) {
            return false;
        }

        Level playerWorld = player.getCommandSenderWorld();
        // The player's own world decides the side, so a client world needs the server support
        // flag.
        if (!isSideAuthorized(playerWorld)) return false;

        return isPassThroughAssemblyBlock(
            state,
            world,
            pos,
            playerWorld.isClientSide()
        );
    }

    private static boolean isPassThroughAssemblyBlock(BlockState state, BlockGetter world,
                                                      BlockPos pos, boolean clientSide) {
        if (LanternChainHelper.isPassThroughLantern(state, clientSide)) return true;
        // A chain bypasses only when it is vertical and the run below it ends in a pass-through
        // lantern.
        return LanternChainHelper.isVerticalChain(state)
            && LanternChainHelper.isChainBelowConnectedToPassThroughLantern(
                world, pos, clientSide);
    }

    public static boolean isServerSupportingPassThrough() {
        return clientServerSupportsPassThrough;
    }

    public static boolean isPassThroughActiveForPlayers() {
        return isPassThroughEnabledInConfig() && clientServerSupportsPassThrough;
    }

    private static boolean isPassThroughEnabledInConfig() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        return cfg != null && cfg.playerPassThroughLanternColliders;
    }

    public static boolean shouldBypassSubLevelCollision(BlockState state, BlockGetter world,
                                                        BlockPos pos) {
        if (state == null || world == null || pos == null || !isPassThroughEnabledInConfig()) {
            return false;
        }
        Level vehicleLevel = vehicleLevelBehind(world);
        if (vehicleLevel == null || !isSideAuthorized(vehicleLevel)) return false;

        return isPassThroughAssemblyBlock(
            state,
            world,
            pos,
            vehicleLevel.isClientSide()
        );
    }

    private static Level vehicleLevelBehind(BlockGetter world) {
        Class<?> type = world.getClass();
        // Only worlds whose class lies in the Sable package are considered; any other world
        // returns null, so there is no bypass.
        if (!type.getName().startsWith("dev.ryanhcode.sable.")) return null;
        if (world instanceof Level direct) return direct;

        Field field = VEHICLE_LEVEL_FIELDS
            .computeIfAbsent(type, LanternPlayerCollisionControl::findLevelField)
            .orElse(null);
        if (field == null) return null;
        try {
            // Reading the field can fail at runtime; a failure or a non-Level value gives null.
            return field.get(world) instanceof Level level ? level : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Optional<Field> findLevelField(Class<?> type) {
        // Searches from the concrete class up to, but not including, Object, taking the first
        // declared field assignable to Level.
        for (Class<?> owner = type; owner != null && owner != Object.class;
             owner = owner.getSuperclass()) {
            for (Field candidate : owner.getDeclaredFields()) {
                if (!Level.class.isAssignableFrom(candidate.getType())) continue;
                try {
                    candidate.setAccessible(true);
                    return Optional.of(candidate);
                } catch (RuntimeException ignored) {
                    // If that field cannot be made accessible the search ends empty without trying
                    // later fields, and the empty result is cached.
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    private static boolean isSideAuthorized(BlockGetter world) {
        // Parsed as (server-side Level) or flag: server worlds are always authorized, while client
        // worlds and non-Level getters need the server support flag.
        return world instanceof Level liveWorld && !liveWorld.isClientSide()
            || clientServerSupportsPassThrough;
    }

}
