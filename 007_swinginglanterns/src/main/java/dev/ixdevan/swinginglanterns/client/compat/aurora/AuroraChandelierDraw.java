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
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Draws Aurora's Lanterns' ceiling chandeliers through a registered {@link ChandelierGeometry} backend. If the
 * backend fails once, the takeover is switched off and the chandeliers are left to Aurora's Lanterns.
 */
public final class AuroraChandelierDraw {

    /**
     * Written once, by the first successful register, and read into a local on each draw so the
     * null check and the call see the same backend.
     */
    private static volatile ChandelierGeometry geometry;
    private static volatile String backend = "";
    /**
     * Makes abandon's work run at most once, even if several draws fail at the same time.
     */
    private static final AtomicBoolean ABANDONED = new AtomicBoolean();
    private static final Map<BlockState, Bodies> BODIES = new ConcurrentHashMap<>();

    private AuroraChandelierDraw() {
    }

    /**
     * Registers the first non-{@code null} backend and enables the chandelier takeover; later calls are ignored.
     */
    public static void register(ChandelierGeometry candidate, String name) {
        // The first non-null backend wins, and a null candidate never turns the takeover on.
        if (candidate == null || geometry != null) {
            return;
        }
        geometry = candidate;
        backend = name;
        AuroraLanternsBlocks.enableChandelierTakeover();
        SwingingLanterns.LOGGER.info("Aurora's Lanterns detected: its ceiling chandeliers are swung by this mod, candles drawn through {}", name);
    }

    /**
     * Draws the chandelier through the registered backend.
     *
     * @return {@code true} if the backend drew it; {@code false} if there is no backend, the takeover is disabled,
     *         or the backend failed (which abandons the takeover).
     */
    public static boolean submit(BlockStateModel model, MovingBlockRenderState moving, int light, PoseStack matrices,
                                 SubmitNodeCollector commands) {
        // Read once, so a concurrent register cannot swap the backend between the check and the
        // call.
        ChandelierGeometry current = geometry;
        if (current == null || !AuroraLanternsBlocks.isChandelierTakeoverEnabled()) {
            return false;
        }
        try {
            return current.submit(model, moving, light, matrices, commands);
        } catch (RuntimeException | LinkageError failure) {
            abandon(failure);
            return false;
        }
    }

    /**
     * The body of a chandelier state, measured from its outline: the pass-through variant for pass-through
     * lanterns, otherwise the solid one.
     */
    public static LanternBodyProfile body(BlockState state) {
        // The outline is measured once per state. Both variants are cached because the
        // pass-through test below is made again on every call.
        Bodies bodies = BODIES.computeIfAbsent(state, AuroraChandelierDraw::measureBodies);
        return LanternChainHelper.isPassThroughLantern(state, true) ? bodies.passable() : bodies.solid();
    }

    private static Bodies measureBodies(BlockState state) {
        VoxelShape outline = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        LanternBodyProfile passable = LanternBodyProfile.ceilingHung(
                outline.min(Direction.Axis.X), outline.min(Direction.Axis.Y), outline.min(Direction.Axis.Z),
                outline.max(Direction.Axis.X), outline.max(Direction.Axis.Y), outline.max(Direction.Axis.Z));
        // The solid body is always derived from the passable one, so the two share the same
        // outline bounds.
        return new Bodies(passable, passable.keptSolid());
    }

    private record Bodies(LanternBodyProfile passable, LanternBodyProfile solid) {
    }

    /**
     * Drops the cached bodies.
     */
    public static void clearCaches() {
        BODIES.clear();
    }

    private static void abandon(Throwable cause) {
        if (!ABANDONED.compareAndSet(false, true)) {
            return;
        }
        // Disabled before the terrain reload is scheduled, so rebuilt chunks no longer route
        // chandeliers here.
        AuroraLanternsBlocks.disableChandelierTakeover();
        SwingingLanterns.LOGGER.warn("Aurora's Lanterns chandeliers could not be drawn with their candles through {}; they are left to Aurora's Lanterns from now on", backend, cause);
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            // Deferred to the client thread instead of running inside the render call that failed.
            client.schedule(AuroraChandelierVersion::reloadTerrain);
        }
    }
}
