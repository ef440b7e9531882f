package dev.ixdevan.swinginglanterns.client.compat.aurora;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.LanternOverrideConfig;
import dev.ixdevan.swinginglanterns.util.AuroraLanternsBlocks;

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
 * Lets Aurora's Lanterns' wall lanterns hang on this mod's simulation and be drawn by this mod.
 *
 * <p>Aurora's blocks are read <em>by name</em>: the {@code getLanternState} method and the
 * {@code extension} property are looked up reflectively, so no Aurora class is referenced.
 * A wall lantern whose layout cannot be read is left to Aurora's own renderer.
 */
public final class AuroraWallLanterns {
    /** The method on Aurora's wall-lantern block that says which lantern it holds. */
    private static final String HELD_LANTERN_GETTER = "getLanternState";
    /** The block-state property naming the bracket extension. */
    private static final String EXTENSION_PROPERTY = "extension";
    /**
     * Invoked with no arguments on the extension property's value.
     */
    private static final String EXTENSION_OFFSET_GETTER = "getOffset";

    /** Vertical extent used when the held lantern has an empty shape. */
    private static final double FALLBACK_LANTERN_MIN_Y = 0.0;
    /**
     * 0.5625 is 9 pixels of a 16-pixel block.
     */
    private static final double FALLBACK_LANTERN_MAX_Y = 0.5625;

    /** What is known about replacing the ordinary wall lantern of a wall. */
    public record Info(
            /** The lantern this wall holds, with hanging cleared. */
            BlockState lanternState,
            /** Its body profile for the wall mount. */
            LanternBodyProfile body,
            /** Horizontal model yaw for the wall's facing. */
            float modelYawDegrees,
            /** Model drop derived from the lantern's vertical extent. */
            float modelDrop) {}

    /** One getter per Aurora block class, or the recorded absence of it. */
    private static final Map<Class<?>, Optional<Method>> GETTERS = new ConcurrentHashMap<>();
    /**
     * Failures are cached as empty too, so an unreadable state is neither rebuilt nor re-warned.
     */
    private static final Map<BlockState, Optional<Info>> INFO = new ConcurrentHashMap<>();
    /** The pixels a holder extension shifts the lantern, keyed by the property value rather than
     * the state, so any number of wall-lantern states share one entry per extension value. */
    private static final Map<Object, Integer> OFFSETS = new ConcurrentHashMap<>();
    /**
     * Only the first unsupported wall lantern of the session is logged.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    private AuroraWallLanterns() {}

    /** Whether this wall lantern is one the mod takes over, given the config, overrides and
     * whether its layout could be read. */
    public static boolean isDriven(BlockState state) {
        if (state == null) return false;
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // A config that is not loaded yet counts as disabled.
        if (cfg == null || !cfg.physicsEnabled || !cfg.physicsAuroraWallLanterns) return false;
        if (!AuroraLanternsBlocks.isWallLantern(state.getBlock())) return false;
        LanternOverrideConfig overrides = SwingingLanterns.LANTERN_OVERRIDE_CONFIG;
        // Only FORCE_DISABLE removes a lantern here; every other decision falls through.
        if (overrides != null && overrides.getDecision(state) == LanternOverrideConfig.Decision.FORCE_DISABLE) return false;
        // Building the info comes last, so a layout that cannot be read leaves the lantern to
        // Aurora.
        return info(state) != null;
    }

    public static boolean isDrivenIn(Level level, BlockState state) {
        if (level == null || !isDriven(state)) return false;
        Minecraft client = Minecraft.getInstance();
        // Only the level the client is showing is driven; any other level, such as a server level,
        // returns false.
        return client != null && level == client.level;
    }

    public static Info takeoverInfo(BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        BlockState state = blockEntity.getBlockState();
        return isDrivenIn(blockEntity.getLevel(), state) ? info(state) : null;
    }

    public static Info info(BlockState wall) {
        return INFO.computeIfAbsent(wall, AuroraWallLanterns::build).orElse(null);
    }

    private static Optional<Info> build(BlockState wall) {
        try {
            if (!wall.hasProperty(HorizontalDirectionalBlock.FACING)) return unsupported(wall, "it has no horizontal facing");
            Direction facing = wall.getValue(HorizontalDirectionalBlock.FACING);
            // -1 marks an extension this mod cannot size.
            int extensionPixels = extensionPixels(wall);
            if (extensionPixels < 0) return unsupported(wall, "its bracket extension is not one this mod knows");
            BlockState held = heldLanternState(wall);
            if (held == null) return unsupported(wall, "it did not say which lantern it holds");
            // The held lantern is used in its standing form.
            if (held.hasProperty(LanternBlock.HANGING) && held.getValue(LanternBlock.HANGING)) {
                held = held.setValue(LanternBlock.HANGING, false);
            }
            VoxelShape outline = held.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // An empty outline falls back to 0 to 9 pixels high.
            double minY = outline.isEmpty() ? FALLBACK_LANTERN_MIN_Y : outline.min(Direction.Axis.Y);
            double maxY = outline.isEmpty() ? FALLBACK_LANTERN_MAX_Y : outline.max(Direction.Axis.Y);
            int stepX = facing.getStepX();
            int stepZ = facing.getStepZ();
            return Optional.of(new Info(held,
                    LanternBodyProfile.wallMounted(stepX, stepZ, extensionPixels, minY, maxY),
                    LanternBodyProfile.wallModelYawDegrees(stepX, stepZ),
                    LanternBodyProfile.wallModelDrop(minY, maxY)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return unsupported(wall, failure.toString());
        }
    }

    private static BlockState heldLanternState(BlockState wall) throws ReflectiveOperationException {
        // The lookup is cached per block class, including its absence, so reflection runs once per
        // class.
        Method getter = GETTERS.computeIfAbsent(wall.getBlock().getClass(), AuroraWallLanterns::findHeldLanternGetter)
                .orElse(null);
        if (getter == null) return null;
        // A result that is not a BlockState, including null, counts as no lantern held.
        return getter.invoke(wall.getBlock(), wall) instanceof BlockState held ? held : null;
    }

    private static Optional<Method> findHeldLanternGetter(Class<?> blockClass) {
        try {
            // Only a public method, declared or inherited, that takes exactly one BlockState is
            // matched.
            return Optional.of(blockClass.getMethod(HELD_LANTERN_GETTER, BlockState.class));
        } catch (NoSuchMethodException | RuntimeException | LinkageError missing) {
            return Optional.empty();
        }
    }

    /** The holder extension's pixel reach, or {@code -1} when the block carries no property
     * this mod understands. The value is read by invoking its own {@code getOffset()} rather
     * than importing the enum, falling back to its serialized name. */
    private static int extensionPixels(BlockState wall) {
        Property<?> extension = wall.getBlock().getStateDefinition().getProperty(EXTENSION_PROPERTY);
        if (extension == null) return -1;
        // Keyed by the property value, so -1 for an unknown value is cached as well.
        return OFFSETS.computeIfAbsent(wall.getValue(extension), AuroraWallLanterns::offsetPixels);
    }

    private static Integer offsetPixels(Object extension) {
        try {
            // Only a boxed Integer result is used; any other result or a failure falls back to the
            // names.
            if (extension.getClass().getMethod(EXTENSION_OFFSET_GETTER).invoke(extension) instanceof Integer pixels) {
                return pixels;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        // Fallback: the known serialized names of the extension values.
        if (extension instanceof StringRepresentable named) {
            return switch (named.getSerializedName()) {
                case "none" -> 0;
                case "wall" -> 2;
                case "low_wall" -> 3;
                case "fence" -> 4;
                // An unknown name gives -1, which build() reports as unsupported.
                default -> -1;
            };
        }
        return -1;
    }

    private static Optional<Info> unsupported(BlockState wall, String reason) {
        if (WARNED.compareAndSet(false, true)) {
            SwingingLanterns.LOGGER.warn("An Aurora's Lanterns wall lantern keeps Aurora's own renderer and sway: {} could not be read ({}); further failures are not logged",
                    wall, reason);
        }
        return Optional.empty();
    }
}
