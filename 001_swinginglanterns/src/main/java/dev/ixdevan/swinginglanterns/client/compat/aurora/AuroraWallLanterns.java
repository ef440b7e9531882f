package dev.ixdevan.swinginglanterns.client.compat.aurora;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.util.AuroraLanternsBlocks;
import dev.ixdevan.swinginglanterns.util.LanternStateFacts;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decides which Aurora's Lanterns wall lanterns this mod drives, and builds the
 * swing geometry for them. Aurora's own types are never referenced directly: the
 * held lantern and the bracket extension are only reached by name through
 * reflection.
 */
public final class AuroraWallLanterns {

    /** The family's extension property. */
    private static final String EXTENSION_PROPERTY = "extension";

    /** Name-probed pixel offset accessor on the extension value. */
    private static final String EXTENSION_OFFSET_GETTER = "getOffset";

    /** The held-state getter name-probed off the block. */
    private static final String HELD_LANTERN_GETTER = "getLanternState";

    // used when the held lantern's shape is empty.
    private static final double FALLBACK_LANTERN_MIN_Y = 0.0;
    /**
     * A shape of 9 / 16 = 0.5625 of a block, or nine pixels tall.
     */
    private static final double FALLBACK_LANTERN_MAX_Y = 9.0 / 16.0;

    /**
     * A class without the getter is cached as empty, so the reflective lookup runs once per block
     * class.
     */
    private static final Map<Class<?>, Optional<Method>> GETTERS = new ConcurrentHashMap<>();

    // built once per wall state; an unsupported state is cached as empty too.
    private static final Map<BlockState, Optional<Info>> INFO = new ConcurrentHashMap<>();
    // pixel offsets cached per extension value.
    private static final Map<Object, Integer> OFFSETS = new ConcurrentHashMap<>();

    // only the first failure is logged.
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    private AuroraWallLanterns() {}

    /**
     * Whether {@code state} is a wall lantern this mod animates and draws: physics
     * and the Aurora wall lantern option are on, the block is an Aurora wall
     * lantern not force-disabled by the overrides, and its geometry could be built.
     */
    public static boolean isDriven(BlockState state) {
        if (state == null) {
            return false;
        }
        LanternConfig cfg = SwingingLanterns.CONFIG;
        if (cfg == null || !cfg.physicsEnabled || !cfg.physicsAuroraWallLanterns) return false;
        // cheap bit test in the cached state facts before the block check.
        if ((LanternStateFacts.of(state) & StateFacts.AURORA) == 0) return false;
        if (!AuroraLanternsBlocks.isWallLantern(state.getBlock())) return false;
        LanternOverrideConfig ov = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        if (ov != null && ov.getDecision(state) == LanternOverrideConfig.Decision.FORCE_DISABLE) {
            return false;
        }
        // A state whose geometry could not be built stays undriven. Aurora then keeps its own
        // renderer for it.
        return info(state) != null;
    }

    /**
     * The same answer restricted to the client's current level; false when the
     * level is unknown or is not the client's level.
     */
    public static boolean isDrivenIn(Level level, BlockState state) {
        if (level == null) {
            return false;
        }
        if (!isDriven(state)) return false;
        // The level must be the client's level by identity, so any other level, including a
        // server-side one, is rejected.
        return Minecraft.getInstance() != null && level == Minecraft.getInstance().level;
    }

    /**
     * The takeover answer for a block entity: its wall lantern info, or null unless
     * the lantern is driven in the client's level.
     */
    public static Info takeoverInfo(BlockEntity be) {
        if (be == null) return null;
        BlockState state = be.getBlockState();
        if (!isDrivenIn(be.getLevel(), state)) return null;
        return info(state);
    }

    /**
     * The built wall-lantern geometry for {@code wall}, or null when it cannot be
     * read. Built once per state and cached, absence included.
     */
    public static Info info(BlockState wall) {
        // Failures are cached as empty, so each state is built at most once. build runs inside
        // computeIfAbsent and must never touch INFO itself.
        return INFO.computeIfAbsent(wall, AuroraWallLanterns::build).orElse(null);
    }

    /**
     * What a driven wall lantern draws and how it swings.
     *
     * @param lanternState the held lantern state, never in its hanging form
     * @param body the wall-mounted swing profile
     * @param modelYawDegrees the model's yaw for the wall facing
     * @param modelDrop the model's drop below the bracket
     */
    public record Info(
            BlockState lanternState,
            LanternBodyProfile body,
            float modelYawDegrees,
            float modelDrop) {}

    private static Optional<Info> build(BlockState wall) {
        try {
            if (!wall.hasProperty(HorizontalDirectionalBlock.FACING)) {
                return unsupported(wall, "it has no horizontal facing");
            }
            Direction facing = wall.getValue(HorizontalDirectionalBlock.FACING);
            int extension = extensionPixels(wall);
            // -1 means the extension property is missing or its value maps to no known offset.
            if (extension < 0) {
                return unsupported(wall, "its bracket extension is not one this mod knows");
            }

            BlockState lantern = heldLanternState(wall);
            if (lantern == null) {
                return unsupported(wall, "it did not say which lantern it holds");
            }
            // the held lantern is drawn standing on the bracket.
            if (lantern.hasProperty(LanternBlock.HANGING) && lantern.getValue(LanternBlock.HANGING)) {
                lantern = lantern.setValue(LanternBlock.HANGING, false);
            }

            // The shape is read against an empty world at the origin, so neighbours and position
            // cannot affect it.
            VoxelShape shape = lantern.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // An empty shape has no bounds, so the fixed span from 0 to 9/16 of a block is used
            // instead.
            double modelMinY = shape.isEmpty() ? FALLBACK_LANTERN_MIN_Y : shape.min(Direction.Axis.Y);
            double modelMaxY = shape.isEmpty() ? FALLBACK_LANTERN_MAX_Y : shape.max(Direction.Axis.Y);

            // the facing's steps orient both the profile and the model.
            int outwardX = facing.getStepX();
            int outwardZ = facing.getStepZ();
            LanternBodyProfile body = LanternBodyProfile.wallMounted(
                    outwardX, outwardZ, extension, modelMinY, modelMaxY);
            float modelYaw = LanternBodyProfile.wallModelYawDegrees(outwardX, outwardZ);
            float modelDrop = LanternBodyProfile.wallModelDrop(modelMinY, modelMaxY);
            return Optional.of(new Info(lantern, body, modelYaw, modelDrop));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return unsupported(wall, failure.toString());
        }
    }

    private static BlockState heldLanternState(BlockState wall)
            throws ReflectiveOperationException {
        Method held = GETTERS.computeIfAbsent(wall.getBlock().getClass(), AuroraWallLanterns::findHeldLanternGetter)
                .orElse(null);
        if (held == null) {
            return null;
        }
        // A null result or any non-BlockState result is treated as "holds no lantern".
        return held.invoke(wall.getBlock(), wall) instanceof BlockState state ? state : null;
    }

    private static Optional<Method> findHeldLanternGetter(Class<?> blockClass) {
        try {
            return Optional.of(blockClass.getMethod(HELD_LANTERN_GETTER, BlockState.class));
        } catch (NoSuchMethodException | RuntimeException | LinkageError absent) {
            return Optional.empty();
        }
    }

    private static int extensionPixels(BlockState wall) {
        Property<?> property =
                wall.getBlock().getStateDefinition().getProperty(EXTENSION_PROPERTY);
        if (property == null) return -1;
        // Offsets are cached per property value, and -1 is cached too. offsetPixels never returns
        // null, so unboxing here cannot fail.
        return OFFSETS.computeIfAbsent(wall.getValue(property), AuroraWallLanterns::offsetPixels);
    }

    private static Integer offsetPixels(Object value) {
        // prefer the extension's own pixel offset; fall back to its serialized name.
        try {
            Method getter = value.getClass().getMethod(EXTENSION_OFFSET_GETTER);
            // A getter that returns anything but an Integer falls through to the serialized name.
            if (getter.invoke(value) instanceof Integer pixels) return pixels;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
        }
        // Known names map to pixel offsets: "none" 0, "wall" 2, "low_wall" 3, "fence" 4. Any other
        // name, or a value without a serialized name, gives -1.
        return value instanceof StringRepresentable named
                ? switch (named.getSerializedName()) {
                    case "none" -> 0;
                    case "wall" -> 2;
                    case "low_wall" -> 3;
                    case "fence" -> 4;
                    default -> -1;
                }
                : -1;
    }

    private static Optional<Info> unsupported(BlockState wall, String reason) {
        // compareAndSet ensures only one thread logs, even when several builds fail at once.
        if (WARNED.compareAndSet(false, true)) {
            SwingingLanterns.LOGGER.warn(
                    "An Aurora's Lanterns wall lantern keeps Aurora's own renderer and sway: {}"
                            + " could not be read ({}); further failures are not logged",
                    wall,
                    reason);
        }
        return Optional.empty();
    }
}
