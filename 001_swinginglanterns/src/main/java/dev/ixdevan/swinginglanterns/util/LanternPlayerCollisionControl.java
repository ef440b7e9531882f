package dev.ixdevan.swinginglanterns.util;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.registry.AddonPassThrough;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;

/**
 * Player-specific gate for optional lantern colliders.
 *
 * <p>Lets player collision checks skip pass-through lanterns and the vertical chains connected
 * to them, in regular worlds, Create contraption worlds and Sable sub-levels. Server-side worlds
 * are always authorized; client-side worlds only when the server supports pass-through.
 */
public final class LanternPlayerCollisionControl {

    /** Whether the connected server supports player pass-through. */
    private static volatile boolean clientServerSupportsPassThrough = false;

    /** Cached declared Level field lookup per queried wrapper class. */
    private static final Map<Class<?>, Optional<Field>> VEHICLE_LEVEL_FIELDS = new ConcurrentHashMap<>();

    private LanternPlayerCollisionControl() {}

    public static void setClientServerSupportsPassThrough(boolean supported) {
        clientServerSupportsPassThrough = supported;
    }

    /**
     * Returns true for collision queries that should ignore the lantern or chain block.
     * Addon pass-through is checked first; otherwise the config must enable pass-through and
     * the query must come from a player or a Create contraption world.
     */
    public static boolean shouldBypassPlayerCollision(BlockState state, BlockGetter world, BlockPos pos,
            CollisionContext context) {
        // Any null argument means normal collision.
        if (state == null || world == null || pos == null || context == null) return false;
        // Addons are asked before the config, so they can let players through even when the config
        // disables pass-through.
        if (AddonPassThrough.anyActive() && shouldBypassAddonCollision(state, world, pos, context)) {
            return true;
        }
        if (!isPassThroughEnabledInConfig()) return false;

        // Queries without a player fall through to the contraption check, which accepts only
        // Create contraption worlds.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof Player player) {
            Level playerWorld = player.level();
            if (!isSideAuthorized(playerWorld)) return false;
            // The side comes from the player's world, not from the queried getter.
            return isPassThroughAssemblyBlock(state, world, pos, playerWorld.isClientSide());
        }
        return shouldBypassContraptionCollision(state, world, pos);
    }

    private static boolean shouldBypassAddonCollision(BlockState state, BlockGetter world,
            BlockPos pos, CollisionContext context) {
        if (!(context instanceof EntityCollisionContext entityContext)
                || !(entityContext.getEntity() instanceof Player player)) {
            return false;
        }
        boolean clientSide = player.level().isClientSide();
        if (AddonPassThrough.letsPlayersThrough(state, clientSide)) return true;
        if (!LanternChainHelper.isVerticalChain(state)) return false;
        // A chain with nothing attached below passes at once when an addon allows free-hanging
        // chains.
        if (AddonPassThrough.letsPlayersThroughHangingChains(clientSide)
                && LanternChainHelper.isFreeHangingChain(world, pos)) {
            return true;
        }
        // Walk down the chain to the first non-chain block and ask the addons about it.
        BlockPos.MutableBlockPos below = pos.mutable();
        // Only 32 links below pos are checked; a longer run of chain stays solid.
        for (int link = 0; link < LanternChainHelper.MAX_CHAIN_SEGMENTS; link++) {
            BlockState next = world.getBlockState(below.move(Direction.DOWN));
            if (!LanternChainHelper.isVerticalChain(next)) {
                return AddonPassThrough.letsPlayersThrough(next, clientSide);
            }
        }
        return false;
    }

    private static boolean shouldBypassContraptionCollision(BlockState state, BlockGetter world, BlockPos pos) {
        if (!(world instanceof Level contraptionLevel)
                || !CONTRAPTION_COLLISION_READERS.get(world.getClass())) {
            return false;
        }
        if (!isSideAuthorized(contraptionLevel)) return false;
        return isPassThroughAssemblyBlock(state, world, pos, contraptionLevel.isClientSide());
    }

    /** Encodes config state (bit 0) and server support (bit 1) as a 0..3 stamp. */
    public static int contraptionColliderStamp() {
        // Config on without server support gives 1 and both give 3, so a change in either flag
        // changes the stamp.
        return (isPassThroughEnabledInConfig() ? 1 : 0)
                | (clientServerSupportsPassThrough ? 2 : 0);
    }

    /**
     * Whether a world class is a Create contraption world, resolved once per concrete class
     * by the names of the class and its superclasses.
     */
    private static final ClassValue<Boolean> CONTRAPTION_COLLISION_READERS =
            new ClassValue<>() {
                @Override
                protected Boolean computeValue(Class<?> type) {
                    // Superclasses are checked too, so a subclass of a ContraptionWorld also
                    // matches; ClassValue computes this once per class.
                    for (Class<?> owner = type; owner != null && owner != Object.class;
                            owner = owner.getSuperclass()) {
                        String name = owner.getName();
                        // Either package root must pair with the simple name ContraptionWorld, so
                        // "com.zurrtum.create.x.ContraptionWorld" matches.
                        if ((name.startsWith("com.simibubi.create.")
                                || name.startsWith("com.zurrtum.create."))
                                && name.endsWith(".ContraptionWorld")) {
                            return true;
                        }
                    }
                    return false;
                }
            };

    private static boolean isPassThroughAssemblyBlock(BlockState state, BlockGetter world, BlockPos pos,
            boolean clientSide) {
        if (LanternChainHelper.isPassThroughLantern(state, clientSide)) return true;
        // A vertical chain counts only when the chain below leads to a pass-through lantern.
        return LanternChainHelper.isVerticalChain(state)
                && LanternChainHelper.isChainBelowConnectedToPassThroughLantern(world, pos, clientSide);
    }

    public static boolean isServerSupportingPassThrough() {
        return clientServerSupportsPassThrough;
    }

    /** Pass-through is enabled in the config and the server supports it. */
    public static boolean isPassThroughActiveForPlayers() {
        return isPassThroughEnabledInConfig() && clientServerSupportsPassThrough;
    }

    private static boolean isPassThroughEnabledInConfig() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // A config that is not loaded yet counts as disabled.
        return cfg != null && cfg.playerPassThroughLanternColliders;
    }

    /**
     * Sub-level collision bypass: uses the Sable vehicle level behind the world when there is
     * one, otherwise falls back to the player of an active pose-fit query.
     */
    public static boolean shouldBypassSubLevelCollision(BlockState state, BlockGetter world, BlockPos pos) {
        if (state == null || world == null || pos == null) return false;
        if (!isPassThroughEnabledInConfig()) return false;

        Level vehicleLevel = vehicleLevelBehind(world);
        // Without a vehicle level, only an open pose-fit bracket on this thread can allow the
        // bypass.
        if (vehicleLevel == null) return shouldBypassPoseFitCollision(state, world, pos);
        if (!isSideAuthorized(vehicleLevel)) return false;
        return isPassThroughAssemblyBlock(state, world, pos, vehicleLevel.isClientSide());
    }

    /** Player whose pose-fit collision query is running on this thread. */
    private static final ThreadLocal<Player> POSE_FIT_PLAYER = new ThreadLocal<>();

    /** Marks the player whose pose-fit collision queries run on this thread. */
    public static void beginPoseFit(Player player) {
        // Must be paired with endPoseFit on the same thread, or later sub-level queries there keep
        // using this player.
        POSE_FIT_PLAYER.set(player);
    }

    /** Ends the pose-fit bracket opened by {@link #beginPoseFit}. */
    public static void endPoseFit() {
        // This clears rather than restores, so an inner end also clears a player set by an outer
        // begin.
        POSE_FIT_PLAYER.set(null);
    }

    private static boolean shouldBypassPoseFitCollision(BlockState state, BlockGetter world, BlockPos pos) {
        Player player = POSE_FIT_PLAYER.get();
        if (player == null) return false;
        Level playerWorld = player.level();
        if (!isSideAuthorized(playerWorld)) return false;
        return isPassThroughAssemblyBlock(state, world, pos, playerWorld.isClientSide());
    }

    /**
     * Finds a wrapper's backing vehicle {@link Level}, or {@code null} when the world is not a
     * Sable class or has no readable Level field.
     */
    private static Level vehicleLevelBehind(BlockGetter world) {
        Class<?> type = world.getClass();
        if (!type.getName().startsWith("dev.ryanhcode.sable.")) return null;
        // A Sable class that is itself a Level is used directly, without reflection.
        if (world instanceof Level direct) return direct;
        // Empty results are cached too, so a class without a usable Level field is scanned only
        // once.
        Field field = VEHICLE_LEVEL_FIELDS.computeIfAbsent(type,
                LanternPlayerCollisionControl::findLevelField).orElse(null);
        if (field == null) return null;
        // A null or non-Level value, or a failed read, gives null and so the pose-fit fallback.
        try { return field.get(world) instanceof Level level ? level : null; }
        catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
    }

    // Returns the first Level-typed field in the class hierarchy, made accessible.
    private static Optional<Field> findLevelField(Class<?> type) {
        // Fields of the class itself are checked before those of its superclasses, and the first
        // Level-typed one wins.
        for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            for (Field candidate : owner.getDeclaredFields()) {
                if (Level.class.isAssignableFrom(candidate.getType())) {
                    try {
                        candidate.setAccessible(true);
                        return Optional.of(candidate);
                    } catch (RuntimeException ignored) {
                        // If the first match cannot be made accessible, the search stops instead
                        // of trying later fields.
                        return Optional.empty();
                    }
                }
            }
        }
        return Optional.empty();
    }

    private static boolean isSideAuthorized(BlockGetter world) {
        // Server worlds are always allowed; client worlds and getters that are not a Level depend
        // on server support.
        if (world instanceof Level liveWorld && !liveWorld.isClientSide()) return true;
        return clientServerSupportsPassThrough;
    }
}
