package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.client.util.SwingingLanternRenderStateMarker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Render data for one swinging lantern. The wind fields below carry over from frame to frame
 * instead of being reset.
 */
public class SwingingLanternRenderState extends BlockEntityRenderState
        implements SwingingLanternRenderStateMarker {
    public float chainTiltX;
    public float chainTiltZ;
    public int chainCount;
    public float tiltX;
    public float tiltZ;
    public float yaw;
    public float spin;
    public MovingBlockRenderState movingState;

    /**
     * One instance shared by every state as the no-item default, so writing to it would affect all
     * of them.
     */
    public static final ItemStackRenderState NO_ITEM = new ItemStackRenderState();
    public ItemStackRenderState itemRenderState = NO_ITEM;
    /**
     * Final, so the list object lasts as long as the state and only its contents change.
     */
    public final List<ItemStackRenderState> chainItemRenderStates = new ArrayList<>();
    public int[] chainLightmapCoordinates = new int[0];
    /**
     * Shared empty default, so a state with no chains needs no array of its own.
     */
    public static final BlockState[] NO_CHAIN_STATES = new BlockState[0];
    public BlockState[] chainStates = NO_CHAIN_STATES;
    public boolean virtualRenderWorld;

    public boolean hanging;
    public boolean wallLantern;

    // Rotation pivot in block units.
    public float pivotX = 0.5f;
    /**
     * The defaults put the pivot at the top centre of the block, (0.5, 1, 0.5).
     */
    public float pivotY = 1.0f;
    public float pivotZ = 0.5f;

    // Wall lantern model orientation and the Macaw's bracket/lantern models.
    public float wallModelYaw;
    public float wallModelDrop;
    public BlockStateModel macawsBracket;
    public BlockStateModel macawsLantern;

    // Vertical offset applied to the lantern body.
    public float bodyLift = 0.03125F;
    /**
     * Same value as the bodyLift default, 1/32 of a block.
     */
    public static final float LANTERN_BODY_LIFT = 0.03125F;

    /** Whether the moving-block frame data is valid. */
    public boolean movingFrameValid;
    /** Extracted physics pose used for rendering. */
    public Object physicsPose;
    /** Whether this state may be used as a particle source. */
    public boolean particlePoseEligible;
    /** Crumble stage to render; -1 means none. */
    public int crumbleStage = -1;
    /** Whether the lantern is culled; {@link #cullBox} holds the bounds tested. */
    public boolean drawCulled;
    /**
     * Null until bounds are assigned.
     */
    public double[] cullBox;
    /** Last game tick that emitted crumble particles; -1 if none. */
    public long lastCrumbleParticleTick = -1L;

    // --- Wind animation state (persisted across frames in client state) ---
    public double lastWindLerpTime = Double.NaN;
    /** Time of the last wind phase update. */
    public double lastPhaseTime = Double.NaN;
    /** Accumulated wind phase. */
    public double windPhase = 0.0;
    /** Current wind exposure. */
    public float windExposure = 1f;  // starts fully exposed
    /** Target wind exposure. */
    public float targetWindExposure = 1f;
    /** Current effective wind speed multiplier. */
    public float speedMultiplier = 1f;
    /** Target wind speed multiplier. */
    public float targetSpeedMultiplier = 1f;
    /** Weather-based wind boost. */
    public float weatherBoost = 1f;
    /** Wind direction on the XZ plane. */
    public float windDirX = 0f;
    /**
     * Both components start at zero, so there is no wind direction until they are set.
     */
    public float windDirZ = 0f;
    /** Lean factor applied to sway. */
    public float leanFactor = 0f;

    // --- Debug HUD fields ---
    /** Raw wind-openness sample. */
    public float debugOpenness = 0f;
    /** Debug copy of {@link #windDirX}. */
    public float debugWindDirX = 0f;
    /** Debug copy of {@link #windDirZ}. */
    public float debugWindDirZ = 0f;
    /** Number of clear rays in openness sampling. */
    public int debugOriginClearCount = 0;
    /** Number of clear rays in floor detection. */
    public int debugFloorClearCount = 0;
    /** Whether floor detection found a floor. */
    public boolean debugHasFloor = false;
    /** Whether wind direction used floor-detection rays. */
    public boolean debugUsedFloorRays = false;
    /** Openness ray length. */
    public float debugRaycastLength = 0f;
    /** How far the down ray traveled to find the floor. */
    public double debugDownRayLength = 0.0;
    /** Y coordinate of the detected floor surface; NaN if none was found. */
    public double debugFloorHitY = Double.NaN;
    /** Whether the lantern's block position has sky light. */
    public boolean debugHasSkyLight = false;
    /** Whether a sky check ray was blocked. */
    public boolean debugSkylightBlocked = false;
}
