/*
 * Holds the mutable per-lantern values one render pass needs: chain render states and light
 * values, lantern tilt, yaw and spin, a moving-block state, timing and wind smoothing values, and
 * debug readouts. Every field is public and has no accessors, so the code that fills the state and
 * the code that draws it share the fields directly.
 */
package dev.ixdevan.swinginglanterns.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public class SwingingLanternRenderState extends BlockEntityRenderState {
    /**
     * Final lists, so users clear and refill them instead of assigning new ones.
     */
    public final List<MovingBlockRenderState> chainMovingStates = new ArrayList<>();
    public final List<ItemStackRenderState> chainItemRenderStates = new ArrayList<>();
    /**
     * Starts as an empty array rather than null, so reading its length works before anything fills
     * it.
     */
    public int[] chainLightCoords = new int[0];
    /**
     * Created once per render state and reused instead of being replaced.
     */
    public final ItemStackRenderState itemRenderState = new ItemStackRenderState();

    public float chainTiltX;
    public float chainTiltZ;

    public int chainCount;
    public float tiltX;
    public float tiltZ;
    public float yaw;
    public float spin;
    public MovingBlockRenderState movingState;
    public boolean hanging;
    public boolean virtualRenderLevel = false;
    public boolean movingFrameValid = false;

    /**
     * Declared as Object, so readers must cast it to the type the writer stored.
     */
    public Object physicsPose;
    /**
     * -1 is the starting value before any stage is assigned.
     */
    public int crumbleStage = -1;
    public long lastCrumbleParticleTick = -1L;

    // Cached wind sampling and smoothing state.
    public long lastWindSampleTick = Long.MIN_VALUE;
    /**
     * NaN compares false with every number, so code testing these times must check Double.isNaN
     * before comparing.
     */
    public double lastWindLerpTime = Double.NaN;
    public double lastPhaseTime = Double.NaN;
    public double windPhase = 0.0D;
    /**
     * Each current and target pair starts equal at 1.0.
     */
    public float windExposure = 1.0F;
    public float targetWindExposure = 1.0F;
    public float speedMultiplier = 1.0F;
    public float targetSpeedMultiplier = 1.0F;
    public float hitWindBlend = 1.0F;
    public double lastHitWindBlendTime = Double.NaN;
    public int windSampleOffset = 0;

    public int windSampleInterval = 0;

    public float weatherBoost = 1.0F;

    public float windDirX = 0.0F;
    public float windDirZ = 0.0F;

    public float leanFactor = 0.0F;

    /**
     * Debug values start at zero, false or NaN.
     */
    public float debugOpenness = 0.0F;
    public float debugWindDirX = 0.0F;
    public float debugWindDirZ = 0.0F;
    public int debugOriginClearCount = 0;
    public int debugFloorClearCount = 0;
    public boolean debugHasFloor = false;
    public boolean debugUsedFloorRays = false;
    public float debugRaycastLength = 0.0F;
    public double debugDownRayLength = 0.0D;
    public double debugFloorHitY = Double.NaN;
    public boolean debugHasSkyLight = false;
    public boolean debugSkylightBlocked = false;
}
