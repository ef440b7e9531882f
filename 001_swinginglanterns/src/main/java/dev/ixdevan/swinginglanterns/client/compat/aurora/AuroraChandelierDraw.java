package dev.ixdevan.swinginglanterns.client.compat.aurora;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.util.AuroraLanternsBlocks;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Routes the drawing of Aurora's Lanterns' chandeliers to a registered
 * {@link ChandelierGeometry} backend. When the backend fails, the chandeliers are handed
 * back to Aurora's Lanterns.
 */
public final class AuroraChandelierDraw {
    /**
     * Each call reads this once into a local, so its null check and its call use the same backend.
     */
    private static volatile ChandelierGeometry geometry;
    private static volatile String backend = "";
    /** Once the draw backend has failed once, the chandeliers are returned to
     * Aurora's own rendering for the rest of the session rather than retried per frame. */
    private static final AtomicBoolean ABANDONED = new AtomicBoolean();
    private static final Map<BlockState, Bodies> BODIES = new ConcurrentHashMap<>();

    private AuroraChandelierDraw() {}

    /** Installs the backend if none is installed yet; a {@code null} candidate is ignored. */
    public static void register(ChandelierGeometry candidate, String name) {
        // The first non-null backend wins, and later registrations are ignored.
        if (candidate == null || geometry != null) return;
        geometry = candidate;
        backend = name;
        // The takeover is switched on only once a backend is in place to draw it.
        AuroraLanternsBlocks.enableChandelierTakeover();
        SwingingLanterns.LOGGER.info("Aurora's Lanterns detected: its ceiling chandeliers are swung by this mod, candles drawn through {}", name);
    }

    public static Object captureRenderData(BlockEntity blockEntity) {
        ChandelierGeometry current = geometry;
        // The takeover flag is checked on every call. After abandon() clears it, the backend is
        // never reached again.
        if (current == null || blockEntity == null || !AuroraLanternsBlocks.isChandelierTakeoverEnabled()) return null;
        try {
            return current.captureRenderData(blockEntity);
        } catch (RuntimeException | LinkageError failure) {
            abandon(failure);
            return null;
        }
    }

    public static boolean submit(BlockStateModel model, MovingBlockRenderState moving, Object renderData,
                                 int light, PoseStack matrices, SubmitNodeCollector commands) {
        ChandelierGeometry current = geometry;
        if (current == null || !AuroraLanternsBlocks.isChandelierTakeoverEnabled()) return false;
        try {
            return current.submit(model, moving, renderData, light, matrices, commands);
        } catch (RuntimeException | LinkageError failure) {
            abandon(failure);
            return false;
        }
    }

    /** The body profile of a chandelier, measured from its outline: the passable form when the
     * state is a pass-through lantern, otherwise the solid form. */
    public static LanternBodyProfile body(BlockState state) {
        // Both forms are measured once per state. The pass-through check still runs on every call
        // to choose between them.
        Bodies bodies = BODIES.computeIfAbsent(state, AuroraChandelierDraw::measureBodies);
        return LanternChainHelper.isPassThroughLantern(state, true) ? bodies.passable() : bodies.solid();
    }

    private static Bodies measureBodies(BlockState state) {
        // Measured against an empty getter at the origin, so the outline depends only on the state
        // and can be cached by it.
        VoxelShape outline = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        LanternBodyProfile passable = LanternBodyProfile.ceilingHung(
                outline.min(Direction.Axis.X), outline.min(Direction.Axis.Y), outline.min(Direction.Axis.Z),
                outline.max(Direction.Axis.X), outline.max(Direction.Axis.Y), outline.max(Direction.Axis.Z));
        return new Bodies(passable, passable.keptSolid());
    }

    private record Bodies(LanternBodyProfile passable, LanternBodyProfile solid) {}

    /** Drops the measured bodies and the backend's cached parts. */
    public static void clearCaches() {
        BODIES.clear();
        ChandelierGeometry current = geometry;
        if (current != null) current.clearCaches();
    }

    private static void abandon(Throwable cause) {
        // Only the first failure disables, logs and reloads; concurrent or later failures stop
        // here.
        if (!ABANDONED.compareAndSet(false, true)) return;
        AuroraLanternsBlocks.disableChandelierTakeover();
        SwingingLanterns.LOGGER.warn("Aurora's Lanterns chandeliers could not be drawn with their candles through {}; "
                + "they are left to Aurora's Lanterns from now on", backend, cause);
        Minecraft client = Minecraft.getInstance();
        // The reload is scheduled on the client so already built chunks are rebuilt with Aurora
        // drawing the chandeliers.
        if (client != null) client.schedule(AuroraChandelierVersion::reloadTerrain);
    }
}
