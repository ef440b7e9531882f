/*
 * Per-frame render state for a swinging lantern block entity, adding to the vanilla block-entity
 * state the lantern's and chain's tilt, yaw and spin, the moving-block states for lantern and
 * chain, wind sampling and smoothing values, and debug diagnostics. It holds data only; several
 * time fields start at NaN or Long.MIN_VALUE, while multipliers, blends and exposure start at 1
 * and wind direction at zero.
 */
package dev.ixdevan.swinginglanterns.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/**
 * Client-only render state for the swinging lantern block entity.
 */
public class SwingingLanternRenderState extends BlockEntityRenderState {

    /**
     * Collision physics state owned by this render state instance.
     */
    public final LanternCollisionPhysics.State collisionPhysics = new LanternCollisionPhysics.State();

    /**
     * The same list object stays for the life of this state; chainCount is a separate field from
     * its size.
     */
    public final List<MovingBlockRenderState> chainMovingStates = new ArrayList<>();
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

    public int crumbleStage = -1;

    public long lastCrumbleParticleTick = -1L;

    public long lastWindSampleTick = Long.MIN_VALUE;

    public double lastWindLerpTime = Double.NaN;

    public double lastPhaseTime = Double.NaN;
    public double windPhase = 0.0;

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

    // Debug diagnostics
    public float debugOpenness = 0.0F;
    public float debugWindDirX = 0.0F;
    public float debugWindDirZ = 0.0F;
    public int debugOriginClearCount = 0;
    public int debugFloorClearCount = 0;
    public boolean debugHasFloor = false;
    public boolean debugUsedFloorRays = false;
    public float debugRaycastLength = 0.0F;
    public double debugDownRayLength = 0.0;
    public double debugFloorHitY = Double.NaN;

    public boolean debugHasSkyLight = false;
    public boolean debugSkylightBlocked = false;
}
