package dev.ixdevan.swinginglanterns.client.render;

import dev.ixdevan.swinginglanterns.client.compat.macaws.MacawWallLanternDraw;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.client.util.SwingingLanternRenderStateMarker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.level.block.Block;

/**
 * Per-frame render data for a hanging lantern's chain and lantern body.
 */
public class SwingingLanternRenderState extends BlockEntityRenderState
        implements SwingingLanternRenderStateMarker {
    /** Per-link chain rendering states. */
    public final List<MovingBlockRenderState> chainMovingStates = new ArrayList<>();
    public final List<ItemStackRenderState> chainItemRenderStates = new ArrayList<>();
    /** Per-link light coordinates parallel to chainMovingStates. */
    public int[] chainLightCoords = new int[0];
    /**
     * One instance shared by every state as the no-item default, so writing to it would affect all
     * of them.
     */
    public static final ItemStackRenderState NO_ITEM = new ItemStackRenderState();
    public ItemStackRenderState itemRenderState = NO_ITEM;
    public float chainTiltX;
    public float chainTiltZ;
    /** Number of chain segments to draw (0 = no chain). */
    public int chainCount;
    public float tiltX;
    public float tiltZ;
    public float yaw;
    /** Body spin. */
    public float spin;
    public MovingBlockRenderState movingState;
    public boolean chandelier;
    public Object chandelierRenderData;
    public boolean hanging;
    public boolean wallLantern;
    /**
     * Defaults match the pivot offsets of LanternBodyProfile.HANGING: the top center of the block.
     */
    public float pivotX = 0.5f;
    public float pivotY = 1.0f;
    public float pivotZ = 0.5f;
    public float wallModelYaw;
    public float wallModelDrop;
    /** Macaw's wall lantern parts, or null for other lanterns. */
    public MacawWallLanternDraw.Info macaws;
    // Vertical offset applied to the lantern body.
    public float bodyLift = 0.03125F;
    /** Cached model parts of the body and links; null when the item or moving-block path draws. */
    public ClientLanternRenderHelper.ModelPartsCache modelParts;
    /** Game time the model parts are resolved against. */
    public long modelPartsGameTime;
    /** True when this render state was extracted from a virtual render level. */
    public boolean virtualRenderLevel = false;
    /** True only when movingState was populated for the current frame. */
    public boolean movingFrameValid = false;
    /** Cached physics pose; {@code null} means no valid pose. */
    public Object physicsPose;
    /** Whether the cached pose is eligible for particle following. */
    public boolean particlePoseEligible;
    /** Block type for the cached pose. */
    public Block particlePoseBlock;
    /**
     * Stays -1 until a crumble stage is set.
     */
    public int crumbleStage = -1;
    /** Whether the lantern is culled; {@link #cullBox} holds the bounds tested. */
    public boolean drawCulled;
    /**
     * Null until bounds are assigned.
     */
    public double[] cullBox;
    public long lastCrumbleParticleTick = -1L;
    /**
     * NaN until the first update. NaN compares false with everything, so readers must test it with
     * isNaN rather than by comparison.
     */
    public double lastWindLerpTime = Double.NaN;
    public double lastPhaseTime = Double.NaN;
    public double windPhase = 0.0;
    /**
     * Each current value starts equal to its target at 1.0, so the first frame has nothing to move
     * toward.
     */
    public float windExposure = 1.0f;
    public float targetWindExposure = 1.0f;
    public float speedMultiplier = 1.0f;
    public float targetSpeedMultiplier = 1.0f;
    public float hitWindBlend = 1.0F;
    public double lastHitWindBlendTime = Double.NaN;
    public float weatherBoost = 1.0f;
    public float windDirX = 0.0f;
    public float windDirZ = 0.0f;
    public float leanFactor = 0.0f;
    public float debugOpenness = 0.0f;
    public float debugWindDirX = 0.0f;
    public float debugWindDirZ = 0.0f;
    public int debugOriginClearCount = 0;
    public int debugFloorClearCount = 0;
    public boolean debugHasFloor = false;
    public boolean debugUsedFloorRays = false;
    public float debugRaycastLength = 0.0f;
    public double debugDownRayLength = 0.0;
    public double debugFloorHitY = Double.NaN;
    public boolean debugHasSkyLight = false;
    public boolean debugSkylightBlocked = false;
}
