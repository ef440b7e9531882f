/*
 * Renders a hanging lantern and the vertical chain above it as moving blocks that swing in a
 * simulated wind. extractRenderState runs every frame and does most of the work. At intervals it
 * casts rays to decide whether the lantern is open to the wind and which way the wind blows. It
 * then eases exposure, direction, lean, weather boost and speed toward those targets in a static
 * cache keyed by dimension and position, advances a wrapped oscillator phase, and adds
 * collision-physics angles. submit turns the resulting angles into PoseStack rotations, bending
 * the chain link by link before drawing the lantern and any crack overlay. A separate static
 * method draws the same rays as debug gizmos.
 */
package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.RaycastIgnoreConfig;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Renders a hanging lantern block and its chain using MovingBlockRenderState.
 */
public final class SwingingLanternRenderer implements BlockEntityRenderer<SwingingLanternBlockEntity, SwingingLanternRenderState> {
    /**
     * The wind phase advances by speed × multiplier × 0.1 radians per tick; with both at 1 a full
     * sine cycle takes 2π / 0.1 ≈ 62.8 ticks, about 3.1 seconds.
     */
    private static final float BASE_PHASE_SPEED = 0.1f;
    /**
     * The weather boost gains this much per unit of rain gradient and per unit of thunder
     * gradient. It is also the upper clamp on the configured snow boost.
     */
    private static final float RAIN_WEATHER_BOOST = 0.6f;
    /**
     * Multiplies the target weather boost at night, before the boost is clamped to [1, 3].
     */
    private static final float NIGHT_WIND_BOOST = 1.1f;
    /**
     * Extra speed fraction added per unit of weather boost above 1 in
     * computeTargetSpeedMultiplier.
     */
    private static final float WEATHER_SPEED_MULTIPLIER = 0.35f;
    /**
     * Inclusive window of day time modulo 24000.
     */
    private static final long NIGHT_START_TICK = 13000L;
    /**
     * Inclusive upper end of the night window used by isNight.
     */
    private static final long NIGHT_END_TICK = 23000L;
    /**
     * Cache entries whose lastUpdateMs is more than 20 seconds old (wall clock) are dropped by
     * pruneExposureCache.
     */
    private static final long EXPOSURE_CACHE_TTL_MS = 20000L;
    /**
     * pruneExposureCache scans the cache at most once per 5 seconds, however often it is called.
     */
    private static final long EXPOSURE_CACHE_CLEANUP_MS = 5000L;
    /**
     * Lowest allowed wind blend. Even full suppression after a hit leaves 12% of the wind swing.
     */
    private static final float HIT_WIND_BLEND_MIN = 0.12f;
    /**
     * Rate per tick at which the wind blend drops after a physics hit; 1.0 drops to 0.12 in under one second.
     */
    private static final float HIT_WIND_BLEND_APPLY_RATE_PER_TICK = 0.16f;
    /** Rate per tick at which the wind blend recovers after a hit; much slower than the drop. */
    private static final float HIT_WIND_BLEND_RELEASE_RATE_PER_TICK = 0.025f;
    /**
     * One full oscillator period in radians.
     */
    private static final double PHASE_WRAP = Math.PI * 2.0;
    /**
     * Wind phase is a render-side oscillator argument, not a world-state value. Keep it in a
     * multi-period finite range so long client sessions retain float resolution without a periodic
     * high-amplitude visual snap.
     */
    private static final double PHASE_WRAP_PERIODS = 20.0;
    /**
     * 20 periods, 40π ≈ 125.66 radians. wrapPhase keeps the wind phase within half of this on
     * either side of zero.
     */
    private static final double PHASE_WRAP_RANGE = PHASE_WRAP * PHASE_WRAP_PERIODS;
    /**
     * Distance stepped past a skipped block's exit point, so the next clip starts outside that
     * block.
     */
    private static final double RAYCAST_ADVANCE_EPSILON = 0.01;
    /**
     * Contraption tilt limit is 8 − 0.6 × chains, clamped to [4, 8] degrees. For example, 3 chains
     * give 6.2° and 7 or more chains give 4°.
     */
    private static final float CONTRAPTION_MAX_TILT_DEGREES = 8.0f;
    private static final float CONTRAPTION_MIN_TILT_DEGREES = 4.0f;
    private static final float CONTRAPTION_TILT_REDUCTION_PER_CHAIN = 0.6f;
    private static final float DEFAULT_SNOW_WEATHER_BOOST = 0.1f;

    /**
     * Smoothed wind state for each lantern, keyed by dimension id and position. It lives outside
     * the render state, so phase, transitions and collision physics carry over between frames.
     * Entries are removed by clearExposureState when a lantern stops hanging, or by
     * pruneExposureCache once they go stale.
     */
    private static final Map<ExposureKey, ExposureState> EXPOSURE_CACHE = new HashMap<>();
    /**
     * Wall-clock time of the last prune. Its start value of 0 lets the first call prune.
     */
    private static long lastExposureCleanupMs = 0L;

    /**
     * Unit ray directions +X, −X, +Z, −Z. The samplers count hits along them as east, west, south
     * and north in that order.
     */
    private static final Vec3[] HORIZONTAL_DIRS = new Vec3[] {
        new Vec3(1.0, 0.0, 0.0),
        new Vec3(-1.0, 0.0, 0.0),
        new Vec3(0.0, 0.0, 1.0),
        new Vec3(0.0, 0.0, -1.0)
    };

    /**
     * The context is not kept. Everything per lantern lives in the render state or the static
     * cache.
     */
    public SwingingLanternRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public SwingingLanternRenderState createRenderState() {
        // extractRenderState reads back fields it wrote earlier, such as windSampleInterval,
        // lastWindSampleTick and yaw. So values left in the same object from a previous extraction
        // affect the next one.
        return new SwingingLanternRenderState();
    }

    /**
     * Marker type used for the lantern and for every chain link. extractRenderState replaces any
     * movingState that is not of this type.
     */
    private static final class FullSizeLanternMovingBlockRenderState extends MovingBlockRenderState
            implements ClientLanternRenderHelper.FullSizeMovingBlockRenderState {
    }

    /**
     * Runs per frame. It samples the wind (throttled), eases the cached exposure, advances the
     * phase, mixes in physics and crack stage, and fills the moving-block states that submit
     * draws.
     */
    @Override
    public void extractRenderState(SwingingLanternBlockEntity entity, SwingingLanternRenderState state,
                                   float tickDelta, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // The interface default runs before the early return below, so it applies even to a
        // lantern that gets reset.
        BlockEntityRenderer.super.extractRenderState(entity, state, tickDelta, cameraPos, crumblingOverlay);
        Level level = entity.getLevel();
        // Virtual levels are not ClientLevel instances. In that case the main client level
        // supplies cardinalLighting further down.
        ClientLevel clientLevel = getBackingClientLevel(level);

        // Server levels, a missing client level, or a lantern that is not hanging get no swing.
        // Their cached exposure and debug samples are removed, so if the lantern hangs again later
        // its transitions start from scratch.
        if (level == null || !level.isClientSide() || clientLevel == null || !entity.isHanging()) {
            if (level != null) {
                clearExposureState(level, entity.getBlockPos());
                LanternDebugTracker.clearSamples(level, entity.getBlockPos());
            }
            reset(state);
            return;
        }

        // Virtual levels change how chains are detected and enforce a minimum wind factor. Both
        // tilts are clamped and a gravity correction is applied when drawing.
        boolean virtualRenderLevel = isVirtualRenderLevel(level);
        state.virtualRenderLevel = virtualRenderLevel;

        BlockPos pos = entity.getBlockPos();
        BlockState blockState = entity.getBlockState();
        // Only the rendered copy is changed. Forcing HANGING to true draws the hanging model even
        // when the stored block state says otherwise.
        if (blockState.hasProperty(LanternBlock.HANGING)) {
            boolean hanging = (boolean) blockState.getValue(LanternBlock.HANGING);
            if (!hanging) {
                blockState = blockState.setValue(LanternBlock.HANGING, true);
            }
        }
        // When no config is loaded, a default LanternConfig is built for this frame.
        LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();

        // Game time schedules the raycast sampling. Wall-clock render ticks drive every smoothing
        // step, so smoothing is independent of tick rate.
        long worldTime = level.getGameTime();
        double renderTimeTicks = getRenderTimeTicks();
        float raycastLength = getRaycastLength(cfg);
        // A changed interval (including the 0 that reset leaves) recomputes the per-position
        // offset and forces an immediate sample. For example, interval 40 and pos.asLong() = 123
        // give offset 3, so samples fall on game ticks 37, 77, 117 and so on. Lanterns with
        // different offsets sample on different ticks.
        int sampleInterval = getWindSampleInterval(cfg);
        if (state.windSampleInterval != sampleInterval) {
            state.windSampleInterval = sampleInterval;
            state.windSampleOffset = Math.floorMod(pos.asLong(), sampleInterval);
            state.lastWindSampleTick = Long.MIN_VALUE;
        }
        // Sampling happens on the first extraction, or on a scheduled tick. The worldTime check
        // stops several frames rendered in the same tick from each casting rays.
        boolean shouldSample = state.lastWindSampleTick == Long.MIN_VALUE
                || ((worldTime + state.windSampleOffset) % sampleInterval == 0L
                && worldTime != state.lastWindSampleTick);
        if (shouldSample) {
            // The results go into the debug fields, and updateWindExposure reads those fields as
            // its exposure and direction targets. So they drive the swing, not just the overlay,
            // and they stay fixed between samples.
            WindSample windSample = computeWindSample(level, pos, raycastLength, cfg.windSkylightCheck);
            state.debugOpenness = windSample.openness;
            state.debugWindDirX = windSample.dirX;
            state.debugWindDirZ = windSample.dirZ;
            state.debugOriginClearCount = windSample.originClearCount;
            state.debugFloorClearCount = windSample.floorClearCount;
            state.debugHasFloor = windSample.hasFloor;
            state.debugUsedFloorRays = windSample.usedFloorRays;
            state.debugRaycastLength = windSample.raycastLength;
            state.debugDownRayLength = windSample.downRayLength;
            state.debugFloorHitY = windSample.floorHitY;
            state.debugHasSkyLight = windSample.hasSkyLight;
            state.debugSkylightBlocked = windSample.skylightBlocked;
            state.lastWindSampleTick = worldTime;
        }
        // Both gradients are interpolated with tickDelta, so weather fades smoothly within a tick.
        float rainGradient = level.getRainLevel(tickDelta);
        float thunderGradient = level.getThunderLevel(tickDelta);
        // Returns the cached per-position state after easing it. The same object holds the phase,
        // hit blend and collision physics used below.
        ExposureState exposureState = updateWindExposure(level, pos, state, renderTimeTicks, rainGradient, thunderGradient);

        boolean rainActive = exposureState.rainActive;
        boolean snowActive = exposureState.snowActive;
        boolean thunderActive = exposureState.thunderActive;
        boolean outdoors = exposureState.outdoors;
        boolean applyIndoorSettings = exposureState.applyIndoorSettings;
        LanternConfig.WeatherEffectMode weatherMode = exposureState.weatherMode;

        // Counts chain blocks above the lantern, looking at most 32 blocks up.
        int chainCount = LanternChainHelper.countChainAbove(level, pos, 32, virtualRenderLevel);
        float chainFactor = getChainSwingScale(chainCount);
        float chainSpeedScale = getChainSpeedScale(chainCount);

        boolean physicsEnabled = cfg.physicsEnabled;
        // When physics is off, the cached physics state is reset, so turning it back on starts
        // from rest.
        if (physicsEnabled) {
            LanternCollisionPhysics.updateFromEntityCollisions(level, pos, exposureState.collisionPhysics, chainCount, renderTimeTicks, worldTime);
            // On a virtual level, a pending contraption attack on this lantern is consumed and
            // turned into a manual hit impulse.
            if (virtualRenderLevel && CreateCompatClientHelper.consumeContraptionAttack(level, pos, chainCount)) {
                LanternCollisionPhysics.applyManualHitImpulse(exposureState.collisionPhysics, pos, chainCount, worldTime);
            }
        } else {
            LanternCollisionPhysics.reset(exposureState.collisionPhysics);
        }

        // Wind suppression is held at 0 when physics is disabled, so the wind blend eases back to
        // 1.
        float windSuppression = physicsEnabled
                ? Mth.clamp(exposureState.collisionPhysics.windSuppression(), 0.0f, 1.0f)
                : 0.0f;
        // Fade the wind swing out after a hit and blend it back in gradually instead of snapping back.
        float targetWindBlend = Mth.lerp(windSuppression, 1.0f, HIT_WIND_BLEND_MIN);
        float windBlend = updateHitWindBlend(exposureState, renderTimeTicks, targetWindBlend);
        // Both the current and the target speed are slowed by the chain speed scale. Only the
        // current value drives the phase; the target is kept for the debug sample.
        float effectiveSpeedMultiplier = exposureState.speedMultiplier * chainSpeedScale;
        float targetSpeedMultiplierScaled = exposureState.targetSpeedMultiplier * chainSpeedScale;
        float baseSpeed = Math.max(0.0f, cfg.speed);
        // The phase advances on the wind speed only. Weather and chain length change how fast it
        // advances, not the amplitude.
        updateWindPhase(exposureState, renderTimeTicks, baseSpeed, effectiveSpeedMultiplier);
        // The entity's own phase offset is added after wrapping, so it never affects the cached
        // phase.
        float phase = (float) exposureState.windPhase + entity.getPhaseOffset();

        float windFactor = getEffectiveWindFactor(level, exposureState);

        float dirX = exposureState.windDirX;
        float dirZ = exposureState.windDirZ;
        // state.yaw still holds the yaw from the previous extraction here; it is overwritten
        // further down. The world wind direction is rotated by that yaw into the lantern's local
        // frame. Reset leaves yaw at 0, so a fresh lantern uses the world direction unchanged.
        float yawRadians = (float) Math.toRadians(state.yaw);
        float cosYaw = Mth.cos(yawRadians);
        float sinYaw = Mth.sin(yawRadians);
        float localDirX = dirX * cosYaw + dirZ * sinYaw;
        float localDirZ = -dirX * sinYaw + dirZ * cosYaw;
        // Both the configured lean and the rotation multiplier further down are clamped to [0, 2].
        float directionalLean = Mth.clamp(cfg.windDirectionalLean, 0.0f, 2.0f);
        float chainLeanScale = getChainLeanScale(chainCount);
        // Mean of |dirX| and |dirZ|. A direction of (1, 0) gives 0.5 and (1, 1) gives 1.0.
        float dirStrength = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5f, 0.0f, 1.0f);

        // X follows sin(phase) while Z follows cos(0.85·phase + 1.2). Because the frequencies
        // differ, the two axes drift in and out of step instead of tracing a fixed line.
        float windTiltX = Mth.sin(phase) * cfg.amplitudeX * windFactor;
        float windTiltZ = Mth.cos(phase * 0.85f + 1.2f) * cfg.amplitudeZ * windFactor;
        float leanScale = directionalLean * exposureState.leanFactor * chainLeanScale;
        // Lean adds a steady offset on top of the oscillation. Local Z wind pushes the X tilt and
        // local X wind pushes the Z tilt with opposite sign. It applies only while the eased lean
        // factor is positive, which is during rain or thunder outdoors.
        if (exposureState.leanFactor > 0.0f && dirStrength > 0.0f) {
            windTiltX += localDirZ * cfg.amplitudeX * windFactor * leanScale * dirStrength;
            windTiltZ -= localDirX * cfg.amplitudeZ * windFactor * leanScale * dirStrength;
        }
        // Keeps the peak wind tilt of a chained lantern inside the per-chain tilt allowance.
        if (chainCount > 0) {
            float chainTiltScale = getChainTiltScale(chainCount, cfg, windFactor, leanScale, dirStrength);
            windTiltX *= chainTiltScale;
            windTiltZ *= chainTiltScale;
        }

        // The hit blend is applied last, so right after a hit the wind contributes as little as
        // 12%.
        windTiltX *= windBlend;
        windTiltZ *= windBlend;

        // Yaw and spin use their own multiplier but the same wind factor and hit blend as the
        // tilt.
        float rotationFactor = windFactor * Mth.clamp(cfg.windRotationMultiplier, 0.0f, 2.0f) * windBlend;

        // Mirrors the cached values into the render state so the debug sample and later frames can
        // read them.
        state.hanging = true;
        state.chainCount = chainCount;
        state.windExposure = exposureState.windExposure;
        state.targetWindExposure = exposureState.targetWindExposure;
        state.speedMultiplier = effectiveSpeedMultiplier;
        state.targetSpeedMultiplier = targetSpeedMultiplierScaled;
        state.weatherBoost = exposureState.weatherBoost;
        state.windDirX = exposureState.windDirX;
        state.windDirZ = exposureState.windDirZ;
        state.leanFactor = exposureState.leanFactor;
        state.lastWindLerpTime = exposureState.lastLerpTime;
        state.windPhase = exposureState.windPhase;
        state.lastPhaseTime = exposureState.lastPhaseTime;
        state.hitWindBlend = exposureState.hitWindBlend;
        state.lastHitWindBlendTime = exposureState.lastHitWindBlendTime;
        // submit scales these again by getChainSwingScale of the final segment count when chain
        // swinging is on. For 2 chains that is 0.806 here and 0.806 again there.
        state.tiltX = windTiltX * chainFactor;
        state.tiltZ = windTiltZ * chainFactor;
        state.chainTiltX = state.tiltX;
        state.chainTiltZ = state.tiltZ;
        // Yaw and spin use different phase multipliers and offsets from the tilts, so the turning
        // motion is not locked to the swing.
        state.yaw = Mth.sin(phase * 0.5f + 0.8f) * cfg.yawAmplitude * rotationFactor * chainFactor;
        state.spin = Mth.sin(phase * 1.2f + 2.0f) * cfg.spinAmplitude * rotationFactor * chainFactor;

        // Physics angles are added after the wind has been scaled, so neither the hit blend nor
        // the chain factor reduces them. The chain and the lantern get separate angles.
        if (physicsEnabled) {
            state.chainTiltX += exposureState.collisionPhysics.chainAngleX();
            state.chainTiltZ += exposureState.collisionPhysics.chainAngleZ();
            state.tiltX += exposureState.collisionPhysics.angleX();
            state.tiltZ += exposureState.collisionPhysics.angleZ();
        }

        // On contraptions, keep the rendered chain and lantern close to vertical.
        if (virtualRenderLevel) {
            // On a virtual level all four angles are capped at the same chain-dependent limit. For
            // example, 2 chains give ±6.8°.
            state.chainTiltX = clampContraptionTilt(state.chainTiltX, chainCount);
            state.chainTiltZ = clampContraptionTilt(state.chainTiltZ, chainCount);
            state.tiltX = clampContraptionTilt(state.tiltX, chainCount);
            state.tiltZ = clampContraptionTilt(state.tiltZ, chainCount);
        }

        // Last frame's crumble stage. applyBlockHitImpulse compares it with the new stage to
        // detect a fresh hit.
        int previousCrumble = state.crumbleStage;
        int crumbleStage = -1;
        boolean crumbleFromOverlay = false;
        // The overlay progress is clamped to the number of destroy textures minus one. When there
        // is no overlay, the crack stage is read from the client level's destruction progress
        // instead. −1 means no cracks.
        int maxCrumbleStage = ModelBakery.DESTROY_TYPES.size();
        if (maxCrumbleStage > 0) {
            if (crumblingOverlay != null) {
                crumbleStage = Mth.clamp(crumblingOverlay.progress(), 0, maxCrumbleStage - 1);
                crumbleFromOverlay = true;
            }
            if (crumbleStage < 0) {
                int fallbackStage = getFallbackCrumbleStage(pos);
                if (fallbackStage >= 0) {
                    crumbleStage = Mth.clamp(fallbackStage, 0, maxCrumbleStage - 1);
                }
            }
        }
        state.crumbleStage = crumbleStage;
        if (physicsEnabled) {
            LanternCollisionPhysics.applyBlockHitImpulse(exposureState.collisionPhysics, pos, chainCount, previousCrumble, crumbleStage, worldTime);
        }

        boolean targeted = false;
        Minecraft mc = Minecraft.getInstance();
        // Marks whether the crosshair block is this lantern. It is used only in the debug sample.
        if (mc.hitResult instanceof BlockHitResult hit) {
            targeted = hit.getBlockPos().equals(pos);
        }
        // The −1 and false literals are fixed values for sample fields this renderer does not
        // compute.
        LanternDebugTracker.pushSample(
            level, pos, phase, state.tiltX, state.tiltZ, state.yaw, state.spin,
            state.windExposure, state.targetWindExposure, state.debugOpenness,
            state.weatherBoost, state.windDirX, state.windDirZ, state.leanFactor,
            directionalLean,
            baseSpeed, effectiveSpeedMultiplier, targetSpeedMultiplierScaled,
            baseSpeed * effectiveSpeedMultiplier,
            state.debugOriginClearCount, state.debugFloorClearCount,
            state.debugHasFloor, state.debugUsedFloorRays, state.debugRaycastLength,
            state.debugDownRayLength, state.debugFloorHitY,
            state.debugHasSkyLight, state.debugSkylightBlocked,
            thunderActive, rainActive, snowActive,
            weatherMode, cfg.windMoveIndoors, outdoors, applyIndoorSettings,
            cfg.windIndoorIntensity, cfg.windIndoorSpeed, cfg.windWeatherBoostIndoors,
            -1, cfg.windSkylightCheck, false,
            targeted, crumblingOverlay != null, crumbleStage,
            crumbleStage >= 0, crumbleFromOverlay
        );
        // The moving state is reused across frames and only replaced when it is missing or of
        // another type.
        MovingBlockRenderState moving = state.movingState;
        if (!(moving instanceof FullSizeLanternMovingBlockRenderState)) {
            moving = new FullSizeLanternMovingBlockRenderState();
            state.movingState = moving;
        }
        moving.blockState = blockState;
        moving.blockPos = pos;
        moving.randomSeedPos = pos;
        moving.biome = level.getBiome(pos);
        // Lighting comes from the backing client level, which may differ from the entity's level
        // on virtual levels.
        moving.cardinalLighting = clientLevel.cardinalLighting();
        moving.lightEngine = level.getLightEngine();

        // Runs after the lantern state is filled because it copies that state's lighting. It also
        // overwrites state.chainCount with the number of chain blocks actually found.
        prepareChainRenderStates(state, level, pos, chainCount, moving, virtualRenderLevel);
    }

    @Override
    public void submit(SwingingLanternRenderState state, PoseStack matrices,
                       SubmitNodeCollector commands, CameraRenderState camera) {
        // A reset state has no moving state, so nothing is drawn.
        if (state.movingState == null) {
            return;
        }

        boolean swingChains = LanternChainHelper.isChainSwingEnabled();
        // With chain swinging off, or a lantern that is not hanging, the single-block path below
        // is used and the swing scale is 1.
        int chainCount = swingChains && state.hanging ? Math.max(0, state.chainCount) : 0;
        float swingScale = getChainSwingScale(chainCount);
        // Keep a minimum scale so lantern yaw and spin stay visible even on long chains.
        float yaw = state.yaw * Math.max(0.7f, swingScale);
        float chainTiltX = state.chainTiltX * swingScale;
        float chainTiltZ = state.chainTiltZ * swingScale;
        float lanternTiltX = state.tiltX * swingScale;
        float lanternTiltZ = state.tiltZ * swingScale;
        float spin = state.spin * Math.max(0.6f, swingScale);

        if (chainCount > 0) {
            submitChainAndLantern(state, matrices, commands, chainCount, yaw,
                    chainTiltX, chainTiltZ, lanternTiltX, lanternTiltZ, spin);
            return;
        }

        matrices.pushPose();
        // Rotations pivot around (0.5, 1, 0.5), the top centre of the block, so the lantern swings
        // from its hanging point. The order is gravity correction, yaw, Z tilt, X tilt, then spin,
        // the same as in the chain path.
        matrices.translate(0.5f, 1.0f, 0.5f);
        applyContraptionGravityCorrection(state.virtualRenderLevel, matrices);
        matrices.mulPose(Axis.YP.rotationDegrees(yaw));
        matrices.mulPose(Axis.ZP.rotationDegrees(lanternTiltZ));
        matrices.mulPose(Axis.XP.rotationDegrees(lanternTiltX));
        matrices.mulPose(Axis.YP.rotationDegrees(spin));
        matrices.translate(-0.5f, -1.0f, -0.5f);

        // Raises the model by 1/32 of a block, the same offset the chain path uses for the
        // lantern.
        matrices.translate(0.0f, 0.03125f, 0.0f);
        submitLanternModel(state, matrices, commands);
        matrices.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The renderer is drawn even when the block's own bounds are off screen.
        return true;
    }

    /**
     * Render a world-space debug overlay showing wind raycasts for the current target.
     */
    public static void renderWorldRaycastDebug(LevelRenderContext context) {
        // Nothing is drawn unless the debug overlay is on and the tracker names a target it wants
        // rays drawn for.
        if (!LanternDebugTracker.isOverlayEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        BlockPos target = LanternDebugTracker.getRaycastTarget(level);
        if (target == null) {
            return;
        }
        if (!LanternDebugTracker.shouldRenderRaycasts(level, target)) {
            return;
        }

        LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();
        float raycastLength = getRaycastLength(cfg);
        double downRayLength = getDownRayLength(raycastLength);
        // Rays start at the block centre, as in sampleHorizontalOpenSpace.
        Vec3 origin = Vec3.atCenterOf(target);

        Gizmos.point(origin, 0xFFFFD966, 4.5f);

        boolean anyClear = false;
        // The four horizontal rays ignore the target block. A clear ray is drawn green to its full
        // length; a blocked ray is drawn red up to the hit point.
        for (Vec3 dir : HORIZONTAL_DIRS) {
            Vec3 end = origin.add(dir.scale(raycastLength));
            BlockHitResult hit = raycastIgnoringSoftBlocks(level, origin, end, target);
            boolean clear = hit.getType() == HitResult.Type.MISS;
            Vec3 drawEnd = clear ? end : hit.getLocation();
            int color = clear ? 0xFF44FF77 : 0xFFFF5A5A;
            float lineWidth = clear ? 2.0f : 1.4f;
            Gizmos.line(origin, drawEnd, color, lineWidth);
            Gizmos.point(drawEnd, color, clear ? 3.0f : 2.5f);
            if (clear) {
                anyClear = true;
            }
        }

        // The floor search and the floor rays below follow the sampler. Floor rays are drawn only
        // when no ray from the origin is clear, and they start 0.001 above the floor surface.
        FloorHit floorHit = findFloorBelow(level, target, origin, downRayLength);
        if (floorHit != null) {
            Vec3 floorPoint = new Vec3(origin.x(), floorHit.hitY() + 0.001, origin.z());
            Gizmos.line(origin, floorPoint, 0xFF66D9FF, 1.5f);
            Gizmos.point(floorPoint, 0xFF66D9FF, 3.0f);

            if (!anyClear) {
                for (Vec3 dir : HORIZONTAL_DIRS) {
                    Vec3 floorEnd = floorPoint.add(dir.scale(raycastLength));
                    BlockHitResult hit = raycastIgnoringSoftBlocks(level, floorPoint, floorEnd, null);
                    boolean clear = hit.getType() == HitResult.Type.MISS;
                    Vec3 drawEnd = clear ? floorEnd : hit.getLocation();
                    int color = clear ? 0xFF33CCFF : 0xFFAA6677;
                    Gizmos.line(floorPoint, drawEnd, color, 1.3f);
                }
            }
        }
    }

    /**
     * Returns 1/(1 + 0.12n), clamped to [0.3, 1]. For example, 2 chains give 0.806, 5 give 0.625,
     * and from 20 chains on the result is 0.3.
     */
    private static float getChainSwingScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        float scale = 1.0f / (1.0f + chainCount * 0.12f);
        return Mth.clamp(scale, 0.30f, 1.0f);
    }

    /**
     * Returns 1/√(1 + 0.25·min(n, 6)). Because of the cap at 6, the smallest result is 1/√2.5 ≈
     * 0.632, so the 0.35 floor is never reached.
     */
    private static float getChainSpeedScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        int capped = Math.min(chainCount, 6);
        float scale = 1.0f / Mth.sqrt(1.0f + capped * 0.25f);
        return Mth.clamp(scale, 0.35f, 1.0f);
    }

    /**
     * Additional horizontal-lean damping for longer chains.
     * Keeps raycast direction bias responsive on short chains while reducing
     * unrealistic side sway as chain length grows.
     */
    private static float getChainLeanScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        float scale = 1.0f / (1.0f + chainCount * 0.45f);
        return Mth.clamp(scale, 0.10f, 1.0f);
    }

    /**
     * Maximum rendered tilt in degrees for a chain of the given length, derived from the
     * gap between the lantern and the block edge.
     */
    private static float getChainRenderedTiltLimit(int chainCount) {
        if (chainCount <= 0) {
            return 34.0f;
        }
        float lanternRadius = 0.21875f; // 7/32
        float margin = 0.5f - lanternRadius;
        float effectiveLength = chainCount + 0.5f;
        float limitRad = (2.0f * margin) / Math.max(0.1f, effectiveLength);
        float limitDeg = (float) Math.toDegrees(limitRad) * 1.55f;
        return Mth.clamp(limitDeg, 5.0f, 30.0f);
    }

    /**
     * Scales the wind tilt down so its peak stays within the pre-render limit for the chain length.
     */
    private static float getChainTiltScale(int chainCount, LanternConfig cfg, float windFactor, float leanScale, float dirStrength) {
        if (chainCount <= 0 || windFactor <= 0.0f) {
            return 1.0f;
        }
        float limitDeg = getChainPreRenderTiltLimit(chainCount);
        float maxLeanFactor = Mth.clamp(Math.abs(leanScale) * dirStrength, 0.0f, 3.0f);
        float maxX = cfg.amplitudeX * windFactor * (1.0f + maxLeanFactor);
        float maxZ = cfg.amplitudeZ * windFactor * (1.0f + maxLeanFactor);
        float maxTilt = Math.max(maxX, maxZ);
        if (maxTilt <= 0.001f || maxTilt <= limitDeg) {
            return 1.0f;
        }
        float scale = limitDeg / maxTilt;
        return Mth.clamp(scale, 0.05f, 1.0f);
    }

    /**
     * Convert the rendered tilt limit back into an allowance before the swing scale is applied.
     * At long chains the render scale is small, so this opens up the permitted swing instead
     * of flattening every chain back to the short-chain tilt budget.
     */
    private static float getChainPreRenderTiltLimit(int chainCount) {
        // For 4 chains, 11.1° / 0.676 ≈ 16.4°. The result never falls below the rendered limit
        // itself.
        float renderedLimit = getChainRenderedTiltLimit(chainCount);
        float swingScale = getChainSwingScale(chainCount);
        float preRenderLimit = renderedLimit / Math.max(0.001f, swingScale);
        // Cap the allowance so long chains cannot swing wide enough to overlap.
        return Mth.clamp(preRenderLimit, renderedLimit, 52.0f);
    }

    /**
     * LOW samples every 80 ticks, MEDIUM every 40 and HIGH every 20. A missing config or missing
     * rate means MEDIUM. The floor of 10 does not bind for these values.
     */
    private static int getWindSampleInterval(LanternConfig cfg) {
        LanternConfig.WindSampleRate rate = cfg == null || cfg.windSampleRate == null
            ? LanternConfig.WindSampleRate.MEDIUM
            : cfg.windSampleRate;
        int interval = switch (rate) {
            case LOW -> 80;
            case MEDIUM -> 40;
            case HIGH -> 20;
        };
        return Math.max(10, interval);
    }

    /**
     * Seconds are clamped to [0, 10] and converted at 20 ticks per second; a missing config means
     * 2 s, or 40 ticks. A value of 0 makes every transition instant.
     */
    private static float getExposureTransitionTicks(LanternConfig cfg) {
        float seconds = cfg != null ? cfg.windExposureTransitionSeconds : 2.0f;
        seconds = Mth.clamp(seconds, 0.0f, 10.0f);
        return seconds * 20.0f;
    }

    /**
     * Speed multiplier derived from the weather boost; active thunder weather forces 2.0.
     */
    private static float computeTargetSpeedMultiplier(float weatherBoost, boolean weatherEffectEnabled, boolean thunderActive) {
        float speedMultiplier = Mth.sqrt(Math.max(1.0f, weatherBoost));
        speedMultiplier *= 1.0f + Math.max(0.0f, weatherBoost - 1.0f) * WEATHER_SPEED_MULTIPLIER;
        if (thunderActive && weatherEffectEnabled && weatherBoost > 1.0f) {
            speedMultiplier = 2.0f;
        }
        return speedMultiplier;
    }

    private static boolean isNight(Level level) {
        // Uses day time, not game time, so the night check follows the day cycle. Both ends of the
        // window are included.
        long timeOfDay = level.getDayTime() % 24000L;
        return timeOfDay >= NIGHT_START_TICK && timeOfDay <= NIGHT_END_TICK;
    }

    /**
     * The first call derives the phase from absolute render time, so it starts at a time-based
     * value rather than 0. Later calls add delta × speed × 0.1. For example, speed 1 with
     * multiplier 1.5 over 2 ticks adds 0.3 rad. Deltas above 10 ticks are cut to 10, so a long gap
     * cannot jump far. A non-positive delta only resyncs the timestamp.
     */
    private static void updateWindPhase(ExposureState state, double renderTimeTicks, double baseSpeed, double speedMultiplier) {
        if (Double.isNaN(state.lastPhaseTime)) {
            state.lastPhaseTime = renderTimeTicks;
            double clampedSpeed = Math.max(0.0, baseSpeed) * Math.max(0.0, speedMultiplier);
            state.windPhase = wrapPhase(renderTimeTicks * clampedSpeed * BASE_PHASE_SPEED);
            return;
        }
        double deltaTicks = renderTimeTicks - state.lastPhaseTime;
        if (deltaTicks <= 0.0) {
            state.lastPhaseTime = renderTimeTicks;
            return;
        }
        if (deltaTicks > 10.0) {
            deltaTicks = 10.0;
        }
        double clampedSpeed = Math.max(0.0, baseSpeed) * Math.max(0.0, speedMultiplier);
        state.windPhase = wrapPhase(state.windPhase + deltaTicks * clampedSpeed * BASE_PHASE_SPEED);
        state.lastPhaseTime = renderTimeTicks;
    }

    /**
     * Java's % keeps the sign, so results at or beyond half the range are shifted by a full range.
     * For example, 70 becomes 70 − 125.66 = −55.66. The range is 40π, and the phase frequencies
     * used (1, 0.85, 0.5, 1.2) turn that into 20, 17, 10 and 24 whole periods, so the wrap leaves
     * every sine and cosine unchanged.
     */
    private static double wrapPhase(double phase) {
        double wrapped = phase % PHASE_WRAP_RANGE;
        double halfRange = PHASE_WRAP_RANGE * 0.5;
        if (wrapped >= halfRange) {
            wrapped -= PHASE_WRAP_RANGE;
        } else if (wrapped < -halfRange) {
            wrapped += PHASE_WRAP_RANGE;
        }
        return wrapped;
    }

    /**
     * The blend is clamped to [0.12, 1] and moves toward the target by a capped step each frame.
     * Falling from 1.0 to 0.12 at 0.16 per tick takes 5.5 ticks. Rising back at 0.025 per tick
     * takes 35.2 ticks, about 1.8 s. The first call snaps straight to the target.
     */
    private static float updateHitWindBlend(ExposureState state, double renderTimeTicks, float targetBlend) {
        float clampedTarget = Mth.clamp(targetBlend, HIT_WIND_BLEND_MIN, 1.0f);
        if (Double.isNaN(state.lastHitWindBlendTime)) {
            state.lastHitWindBlendTime = renderTimeTicks;
            state.hitWindBlend = clampedTarget;
            return clampedTarget;
        }
        double deltaTicks = renderTimeTicks - state.lastHitWindBlendTime;
        if (deltaTicks < 0.0) {
            deltaTicks = 0.0;
        } else if (deltaTicks > 10.0) {
            deltaTicks = 10.0;
        }
        state.lastHitWindBlendTime = renderTimeTicks;

        float current = Mth.clamp(state.hitWindBlend, HIT_WIND_BLEND_MIN, 1.0f);
        if (Math.abs(clampedTarget - current) <= 0.0001f || deltaTicks <= 0.0) {
            state.hitWindBlend = clampedTarget;
            return clampedTarget;
        }

        float rate = clampedTarget < current
                ? HIT_WIND_BLEND_APPLY_RATE_PER_TICK
                : HIT_WIND_BLEND_RELEASE_RATE_PER_TICK;
        float maxStep = rate * (float) deltaTicks;
        float next = clampedTarget < current
                ? Math.max(clampedTarget, current - maxStep)
                : Math.min(clampedTarget, current + maxStep);
        state.hitWindBlend = next;
        return next;
    }

    /**
     * Turns the last raycast sample and the current weather into targets, then eases the cached
     * state toward them. Exposure, direction, lean and speed move linearly over the transition
     * time; the weather boost uses exponential smoothing. The eased values are also copied into
     * the render state.
     */
    private static ExposureState updateWindExposure(Level level, BlockPos pos, SwingingLanternRenderState state,
                                                    double renderTimeTicks, float rainGradient, float thunderGradient) {
        long nowMs = Util.getMillis();
        pruneExposureCache(nowMs);
        ExposureState exposureState = getExposureState(level, pos);
        exposureState.lastUpdateMs = nowMs;

        LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();
        // Sampled openness is only ever 0 or 1, so outdoors simply means at least one ray was
        // clear.
        float rawExposure = Mth.clamp(state.debugOpenness, 0.0f, 1.0f);
        boolean outdoors = rawExposure > 0.0f;
        boolean indoors = !outdoors;
        boolean applyIndoorSettings = cfg.windMoveIndoors && indoors;

        // Indoors, exposure is the indoor intensity clamped to [0, 2] when indoor wind is enabled,
        // and 0 otherwise.
        float targetExposure = outdoors
            ? rawExposure
            : (cfg.windMoveIndoors ? Mth.clamp(cfg.windIndoorIntensity, 0.0f, 2.0f) : 0.0f);
        float targetDirX = state.debugWindDirX;
        float targetDirZ = state.debugWindDirZ;
        state.targetWindExposure = targetExposure;

        boolean rainActive = rainGradient > 0.0f;
        // Snow requires rain and a snowy biome at this position. While it snows, the thunder
        // gradient is treated as 0.
        boolean snowActive = rainActive && isSnowingAt(level, pos);
        float adjustedThunderGradient = snowActive ? 0.0f : thunderGradient;
        boolean thunderActive = adjustedThunderGradient > 0.0f;
        boolean precipitation = rainActive || thunderActive || snowActive;

        LanternConfig.WeatherEffectMode weatherMode = cfg.weatherEffectMode == null
            ? LanternConfig.WeatherEffectMode.OUTDOOR_ONLY
            : cfg.weatherEffectMode;
        // A missing mode defaults to OUTDOOR_ONLY. EVERYWHERE extends the boost indoors only when
        // indoor movement and the indoor weather boost are both enabled.
        boolean weatherAllowed = switch (weatherMode) {
            case OFF -> false;
            case OUTDOOR_ONLY -> outdoors;
            case EVERYWHERE -> outdoors || (applyIndoorSettings && cfg.windWeatherBoostIndoors);
        };
        boolean weatherApplies = weatherAllowed;
        float targetWeatherBoost = 1.0f;
        // For example, full rain gives 1.6 and full rain plus thunder gives 2.2. Full snow with a
        // snow boost of 0.1 gives 1.1. At night the boost is multiplied by 1.1, so 2.2 becomes
        // 2.42, still within the [1, 3] clamp.
        if (weatherApplies && precipitation) {
            float snowBoost = Mth.clamp(cfg.windSnowBoost, 0.0f, RAIN_WEATHER_BOOST);
            targetWeatherBoost = computeWeatherBoost(rainGradient, adjustedThunderGradient, snowActive, snowBoost);
        }
        if (cfg.windNightBoost && isNight(level)) {
            targetWeatherBoost *= NIGHT_WIND_BOOST;
        }
        targetWeatherBoost = Mth.clamp(targetWeatherBoost, 1.0f, 3.0f);

        float targetSpeedMultiplier = computeTargetSpeedMultiplier(targetWeatherBoost, weatherApplies, thunderActive);
        if (applyIndoorSettings) {
            targetSpeedMultiplier *= Mth.clamp(cfg.windIndoorSpeed, 0.0f, 2.0f);
        }

        // Lean aims for 1 only outdoors, under rain or thunder that the weather mode allows, and
        // never during snow.
        float targetLeanFactor = (weatherApplies && outdoors && !snowActive && (rainActive || thunderActive)) ? 1.0f : 0.0f;
        boolean lockLeanToZero = snowActive;

        // A NaN timestamp means a value was never set. Each value then snaps to its target with no
        // transition, so a new lantern does not ease in from the defaults.
        if (Double.isNaN(exposureState.lastLerpTime)) {
            exposureState.lastLerpTime = renderTimeTicks;
        }
        if (Double.isNaN(exposureState.exposureStartTime)) {
            exposureState.exposureStart = targetExposure;
            exposureState.exposureTarget = targetExposure;
            exposureState.exposureStartTime = renderTimeTicks;
            exposureState.windExposure = targetExposure;
        }
        if (Double.isNaN(exposureState.dirStartTime)) {
            exposureState.dirStartX = targetDirX;
            exposureState.dirStartZ = targetDirZ;
            exposureState.dirTargetX = targetDirX;
            exposureState.dirTargetZ = targetDirZ;
            exposureState.dirStartTime = renderTimeTicks;
            exposureState.windDirX = targetDirX;
            exposureState.windDirZ = targetDirZ;
        }
        if (Double.isNaN(exposureState.leanStartTime)) {
            exposureState.leanStart = targetLeanFactor;
            exposureState.leanTarget = targetLeanFactor;
            exposureState.leanStartTime = renderTimeTicks;
            exposureState.leanFactor = targetLeanFactor;
        }
        if (Double.isNaN(exposureState.speedStartTime)) {
            exposureState.speedStartMultiplier = targetSpeedMultiplier;
            exposureState.targetSpeedMultiplier = targetSpeedMultiplier;
            exposureState.speedStartTime = renderTimeTicks;
            exposureState.speedMultiplier = targetSpeedMultiplier;
        }
        // A non-positive stored boost is replaced by the target outright. It is then clamped to at
        // least 1 before smoothing.
        if (exposureState.weatherBoost <= 0.0f) {
            exposureState.weatherBoost = targetWeatherBoost;
        }

        // Snow cancels directional lean; clear the stored lean so a cached lantern stops leaning once snow starts.
        if (lockLeanToZero) {
            exposureState.leanStart = 0.0f;
            exposureState.leanTarget = 0.0f;
            exposureState.leanStartTime = renderTimeTicks;
            exposureState.leanFactor = 0.0f;
        }

        // When a target changes, a new transition starts from the current eased value. A change in
        // mid-transition therefore continues from where the value is instead of jumping. Changes
        // under 0.0001 are ignored.
        if (Math.abs(targetExposure - exposureState.exposureTarget) > 0.0001f) {
            exposureState.exposureStart = exposureState.windExposure;
            exposureState.exposureTarget = targetExposure;
            exposureState.exposureStartTime = renderTimeTicks;
        }
        if (Math.abs(targetDirX - exposureState.dirTargetX) > 0.0001f
            || Math.abs(targetDirZ - exposureState.dirTargetZ) > 0.0001f) {
            exposureState.dirStartX = exposureState.windDirX;
            exposureState.dirStartZ = exposureState.windDirZ;
            exposureState.dirTargetX = targetDirX;
            exposureState.dirTargetZ = targetDirZ;
            exposureState.dirStartTime = renderTimeTicks;
        }
        if (!lockLeanToZero && Math.abs(targetLeanFactor - exposureState.leanTarget) > 0.0001f) {
            exposureState.leanStart = exposureState.leanFactor;
            exposureState.leanTarget = targetLeanFactor;
            exposureState.leanStartTime = renderTimeTicks;
        }

        // This clamped delta, between 0 and 10 ticks, is used only for the weather smoothing. The
        // linear transitions measure elapsed time from their own start times.
        double deltaTicks = renderTimeTicks - exposureState.lastLerpTime;
        if (deltaTicks < 0.0) {
            deltaTicks = 0.0;
        } else if (deltaTicks > 10.0) {
            deltaTicks = 10.0;
        }

        float transitionTicks = getExposureTransitionTicks(cfg);
        // Progress is elapsed ticks over transition ticks, clamped to [0, 1]. For example, 20
        // ticks into a 40-tick transition from 1 to 0 gives 0.5.
        float exposureProgress = transitionTicks <= 0.0f
                ? 1.0f
                : Mth.clamp((float) ((renderTimeTicks - exposureState.exposureStartTime) / transitionTicks), 0.0f, 1.0f);
        float nextExposure = Mth.lerp(exposureProgress, exposureState.exposureStart, exposureState.exposureTarget);
        // Snaps exposure to exactly 0 near the end of a fade to 0, so windFactor reaches zero.
        if (targetExposure == 0.0f && nextExposure < 0.001f) {
            nextExposure = 0.0f;
        }

        float dirProgress = transitionTicks <= 0.0f
                ? 1.0f
                : Mth.clamp((float) ((renderTimeTicks - exposureState.dirStartTime) / transitionTicks), 0.0f, 1.0f);
        float nextDirX = Mth.lerp(dirProgress, exposureState.dirStartX, exposureState.dirTargetX);
        float nextDirZ = Mth.lerp(dirProgress, exposureState.dirStartZ, exposureState.dirTargetZ);
        float nextLean;
        if (lockLeanToZero) {
            nextLean = 0.0f;
        } else {
            float leanProgress = transitionTicks <= 0.0f
                    ? 1.0f
                    : Mth.clamp((float) ((renderTimeTicks - exposureState.leanStartTime) / transitionTicks), 0.0f, 1.0f);
            nextLean = Mth.lerp(leanProgress, exposureState.leanStart, exposureState.leanTarget);
        }

        float currentWeather = exposureState.weatherBoost <= 0.0f ? 1.0f : Mth.clamp(exposureState.weatherBoost, 1.0f, 3.0f);
        float smoothing = Mth.clamp(cfg.windSmoothing, 0.0f, 1.0f);
        // Smoothing that does not depend on frame rate: alpha = 1 − (1 − s)^dt. For example, s =
        // 0.1 gives 0.1 after one tick and 0.19 after two. A smoothing of 0 makes the change
        // instant, and a dt of 0 with s below 1 leaves the boost unchanged.
        float weatherAlpha = smoothing <= 0.0f ? 1.0f : (float) (1.0 - Math.pow(1.0 - smoothing, deltaTicks));
        float nextWeather = weatherAlpha >= 1.0f ? targetWeatherBoost : Mth.lerp(weatherAlpha, currentWeather, targetWeatherBoost);
        // Snaps to exactly 1 once it is within 0.01 of a target of 1, so a calm boost settles
        // fully.
        if (targetWeatherBoost == 1.0f && Math.abs(nextWeather - 1.0f) < 0.01f) {
            nextWeather = 1.0f;
        }

        exposureState.windExposure = nextExposure;
        exposureState.targetWindExposure = targetExposure;
        exposureState.weatherBoost = nextWeather;
        // Direction is kept within [−1, 1] and lean within [0, 1] after interpolation.
        exposureState.windDirX = Mth.clamp(nextDirX, -1.0f, 1.0f);
        exposureState.windDirZ = Mth.clamp(nextDirZ, -1.0f, 1.0f);
        exposureState.leanFactor = Mth.clamp(nextLean, 0.0f, 1.0f);
        exposureState.lastLerpTime = renderTimeTicks;
        exposureState.rainActive = rainActive;
        exposureState.thunderActive = thunderActive;
        exposureState.snowActive = snowActive;
        exposureState.outdoors = outdoors;
        exposureState.applyIndoorSettings = applyIndoorSettings;
        exposureState.weatherMode = weatherMode;
        updateSpeedMultiplier(exposureState, renderTimeTicks, targetSpeedMultiplier);

        state.windExposure = exposureState.windExposure;
        state.targetWindExposure = exposureState.targetWindExposure;
        state.weatherBoost = exposureState.weatherBoost;
        state.windDirX = exposureState.windDirX;
        state.windDirZ = exposureState.windDirZ;
        state.leanFactor = exposureState.leanFactor;
        state.lastWindLerpTime = exposureState.lastLerpTime;
        state.speedMultiplier = exposureState.speedMultiplier;
        state.targetSpeedMultiplier = exposureState.targetSpeedMultiplier;
        return exposureState;
    }

    /**
     * Uses the same linear transition as exposure, restarting from the current value whenever the
     * target moves. A missing config here means the 2-second default.
     */
    private static void updateSpeedMultiplier(ExposureState state, double renderTimeTicks, float targetSpeedMultiplier) {
        if (Double.isNaN(state.speedStartTime)) {
            state.speedStartMultiplier = targetSpeedMultiplier;
            state.targetSpeedMultiplier = targetSpeedMultiplier;
            state.speedStartTime = renderTimeTicks;
            state.speedMultiplier = targetSpeedMultiplier;
            return;
        }
        if (Math.abs(targetSpeedMultiplier - state.targetSpeedMultiplier) > 0.0001f) {
            state.speedStartMultiplier = state.speedMultiplier;
            state.targetSpeedMultiplier = targetSpeedMultiplier;
            state.speedStartTime = renderTimeTicks;
        }
        float transitionTicks = getExposureTransitionTicks(SwingingLanterns.CONFIG);
        float progress = transitionTicks <= 0.0f
                ? 1.0f
                : Mth.clamp((float) ((renderTimeTicks - state.speedStartTime) / transitionTicks), 0.0f, 1.0f);
        state.speedMultiplier = Mth.lerp(progress, state.speedStartMultiplier, state.targetSpeedMultiplier);
    }

    private static ExposureState getExposureState(Level level, BlockPos pos) {
        // The key holds the dimension id string and an immutable copy of the position, so a
        // mutable BlockPos passed in cannot change the key after it is inserted.
        ExposureKey key = new ExposureKey(level.dimension().identifier().toString(), pos.immutable());
        return EXPOSURE_CACHE.computeIfAbsent(key, ignored -> new ExposureState());
    }

    private static void clearExposureState(Level level, BlockPos pos) {
        ExposureKey key = new ExposureKey(level.dimension().identifier().toString(), pos.immutable());
        EXPOSURE_CACHE.remove(key);
    }

    /**
     * Throttled to one scan per 5 seconds. The scan removes entries not updated in the last 20
     * seconds, using the iterator so removal during iteration is allowed.
     */
    private static void pruneExposureCache(long nowMs) {
        if (nowMs - lastExposureCleanupMs < EXPOSURE_CACHE_CLEANUP_MS) {
            return;
        }
        lastExposureCleanupMs = nowMs;
        if (EXPOSURE_CACHE.isEmpty()) {
            return;
        }
        long cutoff = nowMs - EXPOSURE_CACHE_TTL_MS;
        var iterator = EXPOSURE_CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue().lastUpdateMs < cutoff) {
                iterator.remove();
            }
        }
    }

    /**
     * Computes 3t² − 2t³. For example, t = 0.25 gives 0.156 and t = 0.5 gives 0.5.
     */
    private static float smoothStep(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Shapes how much of the chain tilt has been applied at position t along the chain;
     * longer chains use a softer curve.
     */
    private static float getChainBendFactor(float t, int chainCount) {
        t = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 1.45f, 1.05f);
        float shaped = (float) Math.pow(t, exponent);
        return Mth.clamp(shaped, 0.0f, 1.0f);
    }

    /**
     * Shapes how the lantern's extra tilt relative to the chain is spread along the chain,
     * keeping it toward the lower links.
     */
    private static float getLanternOffsetBendFactor(float t, int chainCount) {
        t = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 2.4f, 1.85f);
        float shaped = (float) Math.pow(t, exponent);
        return Mth.clamp(shaped, 0.0f, 1.0f);
    }

    /**
     * Returns (n − 3) / 8, clamped to [0, 1]. For example, 3 chains give 0, 7 give 0.5 and 11 or
     * more give 1.
     */
    private static float getRenderLongChainFactor(int chainCount) {
        float value = (Math.max(0, chainCount) - 3.0f) / 8.0f;
        return Mth.clamp(value, 0.0f, 1.0f);
    }

    /**
     * Walks up from the block above the lantern and stops at the first block that is not a
     * vertical chain. Index 0 is the link just above the lantern. Existing list entries are
     * reused, and surplus ones are trimmed so the list size matches the segment count. On virtual
     * levels each block is converted with asVerticalChain before the check.
     */
    private static void prepareChainRenderStates(SwingingLanternRenderState state, Level level, BlockPos lanternPos,
                                           int chainCount, MovingBlockRenderState source, boolean virtualRenderLevel) {
        List<MovingBlockRenderState> chainStates = state.chainMovingStates;
        int segmentCount = 0;
        if (LanternChainHelper.isChainSwingEnabled() && chainCount > 0) {
            for (int i = 1; i <= chainCount; i++) {
                BlockPos chainPos = lanternPos.above(i);
                BlockState chainState = level.getBlockState(chainPos);
                if (virtualRenderLevel) {
                    chainState = LanternChainHelper.asVerticalChain(chainState);
                }
                if (!LanternChainHelper.isVerticalChain(chainState)) {
                    break;
                }
                MovingBlockRenderState chainMoving;
                if (segmentCount < chainStates.size()) {
                    chainMoving = chainStates.get(segmentCount);
                } else {
                    chainMoving = new FullSizeLanternMovingBlockRenderState();
                    chainStates.add(chainMoving);
                }
                chainMoving.blockState = chainState;
                chainMoving.blockPos = chainPos;
                chainMoving.randomSeedPos = chainPos;
                chainMoving.biome = level.getBiome(chainPos);
                // Links reuse the lantern's lighting sources instead of querying them per link.
                chainMoving.cardinalLighting = source.cardinalLighting;
                chainMoving.lightEngine = source.lightEngine;
                segmentCount++;
            }
        }

        while (chainStates.size() > segmentCount) {
            chainStates.remove(chainStates.size() - 1);
        }
        // This can be lower than the count from countChainAbove when a non-chain block interrupts
        // the column.
        state.chainCount = segmentCount;
    }

    /**
     * The pivot starts at the top centre of the topmost link, and links are drawn from the top
     * down. Each link applies only the increase in the bend factor since the previous link, so the
     * rotation built up at a link equals the total angle times its factor. After drawing each link
     * the pivot moves down one block in the rotated frame.
     */
    private static void submitChainAndLantern(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector commands,
                                            int chainCount, float yaw,
                                            float chainTiltX, float chainTiltZ,
                                            float lanternTiltX, float lanternTiltZ,
                                            float spin) {
        if (chainCount <= 0 || state.chainMovingStates.isEmpty()) {
            return;
        }
        // Uses whichever is smaller, the chain count passed in or the prepared list, so indexing
        // stays in range.
        int segmentCount = Math.min(chainCount, state.chainMovingStates.size());
        float prevChainFactor = 0.0f;
        float prevLanternFactor = 0.0f;

        // The lantern's tilt beyond the chain tilt is spread along the chain separately.
        float lanternOffsetTiltX = lanternTiltX - chainTiltX;
        float lanternOffsetTiltZ = lanternTiltZ - chainTiltZ;

        matrices.pushPose();
        // 1 + segmentCount is the top face of the topmost chain block, measured from the lantern
        // block's origin.
        matrices.translate(0.5f, 1.0f + segmentCount, 0.5f);
        applyContraptionGravityCorrection(state.virtualRenderLevel, matrices);

        for (int index = segmentCount - 1; index >= 0; index--) {
            // t grows from the top link down to 1.0 at the lowest link.
            float t = (float) (segmentCount - index) / (float) segmentCount;
            t = Mth.clamp(t, 0.0f, 1.0f);

            float chainFactor = getChainBendFactor(t, segmentCount);
            float lanternFactor = getLanternOffsetBendFactor(t, segmentCount);

            float deltaChainFactor = chainFactor - prevChainFactor;
            float deltaLanternFactor = lanternFactor - prevLanternFactor;
            prevChainFactor = chainFactor;
            prevLanternFactor = lanternFactor;

            if (deltaChainFactor != 0.0f || deltaLanternFactor != 0.0f) {
                // Tilt increments combine the chain share and the lantern-offset share. Yaw and
                // spin follow only the chain curve.
                float stepTiltZ = chainTiltZ * deltaChainFactor + lanternOffsetTiltZ * deltaLanternFactor;
                float stepTiltX = chainTiltX * deltaChainFactor + lanternOffsetTiltX * deltaLanternFactor;
                float stepYaw = yaw * deltaChainFactor;
                float stepSpin = spin * deltaChainFactor;
                matrices.mulPose(Axis.YP.rotationDegrees(stepYaw));
                matrices.mulPose(Axis.ZP.rotationDegrees(stepTiltZ));
                matrices.mulPose(Axis.XP.rotationDegrees(stepTiltX));
                matrices.mulPose(Axis.YP.rotationDegrees(stepSpin));
            }

            matrices.pushPose();
            // Each link is drawn one block below the pivot, so it hangs from the pivot point.
            matrices.translate(-0.5f, -1.0f, -0.5f);
            commands.submitMovingBlock(matrices, state.chainMovingStates.get(index), 0);
            matrices.popPose();
            // Moves the pivot to the bottom of the link just drawn, where the next link attaches.
            matrices.translate(0.0f, -1.0f, 0.0f);
        }

        // Apply whatever part of the lantern offset tilt the chain links did not cover.
        float remainingLanternFactor = Math.max(0.0f, 1.0f - prevLanternFactor);
        if (remainingLanternFactor > 0.0001f) {
            if (Math.abs(lanternOffsetTiltZ) > 0.0001f) {
                matrices.mulPose(Axis.ZP.rotationDegrees(lanternOffsetTiltZ * remainingLanternFactor));
            }
            if (Math.abs(lanternOffsetTiltX) > 0.0001f) {
                matrices.mulPose(Axis.XP.rotationDegrees(lanternOffsetTiltX * remainingLanternFactor));
            }
        }

        matrices.pushPose();
        // The lantern hangs one block below the final pivot, raised by the same 1/32 as in the
        // single-block path.
        matrices.translate(-0.5f, -1.0f, -0.5f);
        matrices.translate(0.0f, 0.03125f, 0.0f);
        submitLanternModel(state, matrices, commands);
        matrices.popPose();

        // Pops the outer pose pushed before the loop, so the caller's stack is left balanced.
        matrices.popPose();
    }

    /**
     * On virtual levels only, rotates the pose so the lantern's local down points along the pose
     * stack's base down axis. When no correction is needed the pose is left unchanged.
     */
    private static void applyContraptionGravityCorrection(boolean virtualRenderLevel, PoseStack matrices) {
        if (!virtualRenderLevel) {
            return;
        }
        Quaternionf correction = getContraptionGravityCorrection(matrices);
        if (correction != null) {
            matrices.mulPose(correction);
        }
    }

    private static float getEffectiveWindFactor(Level level, ExposureState exposureState) {
        float windFactor = exposureState.windExposure * exposureState.weatherBoost;
        // On virtual levels the wind factor is at least 1, so a lantern there swings at full
        // amplitude or more even when enclosed.
        return isVirtualRenderLevel(level) ? Math.max(windFactor, 1.0f) : windFactor;
    }

    private static ClientLevel getBackingClientLevel(Level level) {
        if (level instanceof ClientLevel clientLevel) {
            return clientLevel;
        }

        Minecraft mc = Minecraft.getInstance();
        // Falls back to the main client level, which may be null before a world is loaded.
        return mc == null ? null : mc.level;
    }

    private static boolean isVirtualRenderLevel(Level level) {
        if (level == null) {
            return false;
        }

        // A level counts as virtual if its class name contains either string, or if it is any
        // client-side level other than the main one.
        String className = level.getClass().getName();
        if (className.contains("VirtualRenderWorld") || className.contains("SubLevel")) {
            return true;
        }

        ClientLevel clientLevel = Minecraft.getInstance().level;
        return clientLevel != null && level != clientLevel && level.isClientSide();
    }

    private static float clampContraptionTilt(float tilt, int chainCount) {
        float limit = Mth.clamp(
                CONTRAPTION_MAX_TILT_DEGREES - Math.max(0, chainCount) * CONTRAPTION_TILT_REDUCTION_PER_CHAIN,
                CONTRAPTION_MIN_TILT_DEGREES,
                CONTRAPTION_MAX_TILT_DEGREES);
        return Mth.clamp(tilt, -limit, limit);
    }

    private static double getRenderTimeTicks() {
        // Wall-clock milliseconds divided by 50 give ticks at 20 per second. The value keeps
        // advancing even when game time does not.
        return Util.getMillis() / 50.0;
    }

    /**
     * Inverts the pose's normal matrix and applies it to (0, −1, 0), giving the base down
     * direction in local coordinates. A singular matrix or a degenerate result returns null. If
     * that direction is already within about 1.8° of local down (y below −0.9995), it also returns
     * null. Otherwise it returns the rotation carrying local −Y onto that direction.
     */
    private static Quaternionf getContraptionGravityCorrection(PoseStack matrices) {
        org.joml.Matrix3f normal = new org.joml.Matrix3f(matrices.last().normal());
        if (Math.abs(normal.determinant()) < 1.0e-6f) {
            return null;
        }

        normal.invert();
        org.joml.Vector3f localDown = normal.transform(new org.joml.Vector3f(0.0f, -1.0f, 0.0f));
        float lengthSquared = localDown.lengthSquared();
        if (!Float.isFinite(lengthSquared) || lengthSquared < 1.0e-6f) {
            return null;
        }
        localDown.normalize();
        if (-localDown.y() > 0.9995f) {
            return null;
        }
        return new Quaternionf().rotationTo(0.0f, -1.0f, 0.0f, localDown.x(), localDown.y(), localDown.z());
    }

    /**
     * Submits the block model first, then, when a crack stage is set, the breaking overlay. The
     * overlay parts are collected with a random source seeded from the position, so the same parts
     * are chosen on every frame.
     */
    private static void submitLanternModel(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector commands) {
        if (state.movingState == null) {
            return;
        }

        commands.submitMovingBlock(matrices, state.movingState, 0);
        if (state.crumbleStage < 0 || state.movingState.blockState == null || state.movingState.blockPos == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        BlockStateModelSet modelSet = mc.getModelManager().getBlockStateModelSet();
        BlockStateModel model = modelSet.get(state.movingState.blockState);
        if (model == null) {
            return;
        }
        List<BlockStateModelPart> parts = new ArrayList<>();
        RandomSource randomSource = RandomSource.create(Mth.getSeed(state.movingState.blockPos));
        model.collectParts(randomSource, parts);
        if (parts.isEmpty()) {
            return;
        }
        commands.submitBreakingBlockModel(matrices, parts, state.crumbleStage);
    }

    /**
     * Restores the defaults that extractRenderState treats as fresh. NaN times mark unset
     * transitions, the minimum sample tick forces a sample, and an interval of 0 forces the sample
     * offset to be recomputed.
     */
    private static void reset(SwingingLanternRenderState state) {
        state.hanging = false;
        state.chainCount = 0;
        state.chainMovingStates.clear();
        state.chainTiltX = 0.0f;
        state.chainTiltZ = 0.0f;
        state.tiltX = 0.0f;
        state.tiltZ = 0.0f;
        state.yaw = 0.0f;
        state.spin = 0.0f;
        state.crumbleStage = -1;
        state.movingState = null;
        state.windExposure = 0.0f;
        state.targetWindExposure = 0.0f;
        state.speedMultiplier = 1.0f;
        state.targetSpeedMultiplier = 1.0f;
        state.hitWindBlend = 1.0f;
        state.lastHitWindBlendTime = Double.NaN;
        state.lastWindSampleTick = Long.MIN_VALUE;
        state.lastWindLerpTime = Double.NaN;
        state.lastPhaseTime = Double.NaN;
        state.windPhase = 0.0;
        state.windSampleOffset = 0;
        state.windSampleInterval = 0;
        state.weatherBoost = 1.0f;
        state.windDirX = 0.0f;
        state.windDirZ = 0.0f;
        state.leanFactor = 0.0f;
        state.lastCrumbleParticleTick = -1L;
        state.debugOpenness = 0.0f;
        state.debugWindDirX = 0.0f;
        state.debugWindDirZ = 0.0f;
        state.debugOriginClearCount = 0;
        state.debugFloorClearCount = 0;
        state.debugHasFloor = false;
        state.debugUsedFloorRays = false;
        state.debugRaycastLength = 0.0f;
        state.debugDownRayLength = 0.0;
        state.debugFloorHitY = Double.NaN;
        state.debugHasSkyLight = false;
        state.debugSkylightBlocked = false;
        // This resets the physics state held in the render state. The physics used during
        // extraction lives in the cache entry, which the early return removes instead.
        LanternCollisionPhysics.reset(state.collisionPhysics);
    }

    /**
     * A missing config means 12 blocks. The length is clamped to [4, 40].
     */
    private static float getRaycastLength(LanternConfig cfg) {
        float raycastLength = cfg != null ? cfg.windRaycastLength : 12.0f;
        return Mth.clamp(raycastLength, 4.0f, 40.0f);
    }

    /**
     * The downward floor search is never longer than 10 blocks.
     */
    private static double getDownRayLength(float raycastLength) {
        return Math.min(raycastLength, 10.0f);
    }

    /**
     * In a dimension without sky light no rays are cast: openness is 0 and skylightBlocked is
     * true. Otherwise the skylight flag only records that the check is on and no ray was clear; it
     * does not change openness.
     */
    private static WindSample computeWindSample(Level world, BlockPos pos, float raycastLength, boolean skylightCheckEnabled) {
        double downRayLength = getDownRayLength(raycastLength);
        boolean hasSkyLight = world.dimensionType().hasSkyLight();
        if (!hasSkyLight) {
            return new WindSample(0.0f, 0.0f, 0.0f, 0, 0, false, false, raycastLength, downRayLength, Double.NaN, false, true);
        }

        Vec3 origin = Vec3.atCenterOf(pos);

        WindRaycastSample sample = sampleHorizontalOpenSpace(world, origin, pos, raycastLength, downRayLength);
        boolean skylightBlocked = skylightCheckEnabled && sample.openness <= 0.0f;
        return new WindSample(sample.openness, sample.dirX, sample.dirZ, sample.originClearCount, sample.floorClearCount,
            sample.hasFloor, sample.usedFloorRays, sample.raycastLength, sample.downRayLength, sample.floorHitY,
            true, skylightBlocked);
    }

    /**
     * Casts four horizontal rays from the block centre, skipping the lantern's own block and
     * ignored blocks. Only if all four are blocked and a floor exists does it cast four more from
     * just above the floor. Openness is 1 if any ray is clear, otherwise 0.
     */
    private static WindRaycastSample sampleHorizontalOpenSpace(Level world, Vec3 origin, BlockPos pos, float raycastLength, double downRayLength) {
        FloorHit floorHit = findFloorBelow(world, pos, origin, downRayLength);
        boolean hasFloor = floorHit != null;
        double floorHitY = hasFloor ? floorHit.hitY : Double.NaN;

        int eastOpen = 0;
        int westOpen = 0;
        int southOpen = 0;
        int northOpen = 0;

        int originClearCount = 0;
        int floorClearCount = 0;
        boolean anyClear = false;

        for (Vec3 dir : HORIZONTAL_DIRS) {
            Vec3 horizEnd = origin.add(dir.scale(raycastLength));
            if (isLineClearIgnoringSoftBlocks(world, origin, horizEnd, pos)) {
                anyClear = true;
                originClearCount++;
                if (dir.x() > 0.0) {
                    eastOpen++;
                } else if (dir.x() < 0.0) {
                    westOpen++;
                } else if (dir.z() > 0.0) {
                    southOpen++;
                } else {
                    northOpen++;
                }
            }
        }

        boolean usedFloorRays = false;
        if (!anyClear && hasFloor) {
            usedFloorRays = true;
            // Starts 0.001 above the floor's top surface so the ray does not begin inside the
            // floor shape.
            Vec3 floorPoint = new Vec3(pos.getX() + 0.5, floorHit.hitY + 0.001, pos.getZ() + 0.5);
            for (Vec3 dir : HORIZONTAL_DIRS) {
                Vec3 horizEnd = floorPoint.add(dir.scale(raycastLength));
                if (isLineClearIgnoringSoftBlocks(world, floorPoint, horizEnd, null)) {
                    anyClear = true;
                    floorClearCount++;
                    if (dir.x() > 0.0) {
                        eastOpen++;
                    } else if (dir.x() < 0.0) {
                        westOpen++;
                    } else if (dir.z() > 0.0) {
                        southOpen++;
                    } else {
                        northOpen++;
                    }
                }
            }
        }

        if (!anyClear) {
            return new WindRaycastSample(
                0.0f,
                0.0f,
                0.0f,
                originClearCount,
                floorClearCount,
                hasFloor,
                usedFloorRays,
                raycastLength,
                downRayLength,
                floorHitY
            );
        }

        // Each direction is counted by at most one loop, since floor rays run only when no origin
        // ray is clear. So each count is 0 or 1. When a floor exists it is divided by 2, giving
        // |dir| ≤ 0.5; without a floor a single clear east ray gives dirX = 1. East and west both
        // clear cancel to 0.
        float perDirMax = hasFloor ? 2.0f : 1.0f;
        float dirX = Mth.clamp((eastOpen - westOpen) / perDirMax, -1.0f, 1.0f);
        float dirZ = Mth.clamp((southOpen - northOpen) / perDirMax, -1.0f, 1.0f);
        return new WindRaycastSample(
            1.0f,
            dirX,
            dirZ,
            originClearCount,
            floorClearCount,
            hasFloor,
            usedFloorRays,
            raycastLength,
            downRayLength,
            floorHitY
        );
    }

    /**
     * Scans straight down from the block below the origin, ceil(downLength) + 1 blocks in all; a
     * length of 10 checks 11 blocks. The first block with a non-empty collision shape whose top is
     * above its base is the floor. For example, a bottom slab at y = 60 gives hitY = 60.5. Returns
     * null when nothing is found.
     */
    private static FloorHit findFloorBelow(Level world, BlockPos originPos, Vec3 origin, double downLength) {
        int maxSteps = (int) Math.ceil(downLength);
        int startY = originPos.getY() - 1;
        int minY = originPos.getY() - maxSteps - 1;
        for (int y = startY; y >= minY; y--) {
            BlockPos checkPos = new BlockPos(originPos.getX(), y, originPos.getZ());
            if (checkPos.equals(originPos)) {
                continue;
            }
            BlockState state = world.getBlockState(checkPos);
            VoxelShape shape = state.getCollisionShape(world, checkPos);
            if (shape.isEmpty()) {
                continue;
            }
            double maxY = shape.max(Direction.Axis.Y);
            if (maxY <= 0.0) {
                continue;
            }
            double hitY = checkPos.getY() + maxY;
            return new FloorHit(checkPos, hitY);
        }
        return null;
    }

    /**
     * A ray counts as clear only if it reaches its end without hitting a block that is not
     * ignored.
     */
    private static boolean isLineClearIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos ignorePos) {
        BlockHitResult hit = raycastIgnoringSoftBlocks(world, start, end, ignorePos);
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Clips repeatedly. Each time the hit is an ignored block, the ray restarts just past that
     * block's far side, measured from the original start. A zero-length ray, running out of
     * distance, or running out of 24 hops all return a miss at the end point, which callers count
     * as clear.
     */
    private static BlockHitResult raycastIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos ignorePos) {
        Vec3 direction = end.subtract(start);
        double maxDistance = direction.length();
        if (maxDistance <= 0.0001) {
            return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
        }

        Vec3 directionNorm = direction.normalize();
        Vec3 currentStart = start;
        double travelled = 0.0;
        int maxHops = 24;

        for (int i = 0; i < maxHops && travelled < maxDistance; i++) {
            BlockHitResult hit = raycast(world, currentStart, end);
            if (hit.getType() == HitResult.Type.MISS) {
                return hit;
            }

            BlockPos hitPos = hit.getBlockPos();
            if (!isIgnoredRaycastBlock(world, hitPos, ignorePos)) {
                return hit;
            }

            double advance = advancePastBlock(currentStart, directionNorm, hitPos);
            // If the box test finds no exit, the ray advances to just past the hit point instead.
            // This always moves forward, so the loop cannot stall.
            if (!(advance > 0.0)) {
                double hitDistance = hit.getLocation().distanceTo(currentStart);
                advance = Math.max(RAYCAST_ADVANCE_EPSILON, hitDistance + RAYCAST_ADVANCE_EPSILON);
            }
            travelled += advance;
            if (travelled >= maxDistance) {
                return BlockHitResult.miss(end, hit.getDirection(), BlockPos.containing(end));
            }
            currentStart = start.add(directionNorm.scale(travelled));
        }

        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /**
     * The position passed in as ignored is skipped first. After that, the loaded ignore config
     * decides; without one, the built-in defaults decide.
     */
    private static boolean isIgnoredRaycastBlock(Level world, BlockPos pos, BlockPos ignorePos) {
        if (ignorePos != null && pos.equals(ignorePos)) {
            return true;
        }
        RaycastIgnoreConfig ignoreConfig = SwingingLanterns.RAYCAST_IGNORE_CONFIG;
        BlockState state = world.getBlockState(pos);
        if (ignoreConfig != null) {
            return ignoreConfig.isIgnored(state);
        }
        return RaycastIgnoreConfig.isDefaultIgnored(state);
    }

    /**
     * Clips against collision shapes and ignores fluids. The collision context comes from the
     * camera entity, else the player, else an empty context.
     */
    private static BlockHitResult raycast(Level world, Vec3 start, Vec3 end) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getCameraEntity() != null) {
            return world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.getCameraEntity()));
        }
        if (mc.player != null) {
            return world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        }
        return world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    /**
     * Slab test of the ray against the unit cube at blockPos. It returns the distance to the exit
     * point plus the epsilon, or 0 if the ray misses the cube or the cube lies wholly behind the
     * start. For example, from (0.5, 64.5, 0.5) heading +X with the block at x = 3, the slab gives
     * t = 2.5 to 3.5, so it returns 3.51.
     */
    private static double advancePastBlock(Vec3 start, Vec3 directionNorm, BlockPos blockPos) {
        double minX = blockPos.getX();
        double minY = blockPos.getY();
        double minZ = blockPos.getZ();
        double maxX = minX + 1.0;
        double maxY = minY + 1.0;
        double maxZ = minZ + 1.0;

        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;

        double dirX = directionNorm.x();
        if (Math.abs(dirX) < 1.0e-12) {
            if (start.x() < minX || start.x() > maxX) {
                return 0.0;
            }
        } else {
            double t1 = (minX - start.x()) / dirX;
            double t2 = (maxX - start.x()) / dirX;
            double slabMin = Math.min(t1, t2);
            double slabMax = Math.max(t1, t2);
            tMin = Math.max(tMin, slabMin);
            tMax = Math.min(tMax, slabMax);
            if (tMax < tMin) {
                return 0.0;
            }
        }

        double dirY = directionNorm.y();
        if (Math.abs(dirY) < 1.0e-12) {
            if (start.y() < minY || start.y() > maxY) {
                return 0.0;
            }
        } else {
            double t1 = (minY - start.y()) / dirY;
            double t2 = (maxY - start.y()) / dirY;
            double slabMin = Math.min(t1, t2);
            double slabMax = Math.max(t1, t2);
            tMin = Math.max(tMin, slabMin);
            tMax = Math.min(tMax, slabMax);
            if (tMax < tMin) {
                return 0.0;
            }
        }

        double dirZ = directionNorm.z();
        if (Math.abs(dirZ) < 1.0e-12) {
            if (start.z() < minZ || start.z() > maxZ) {
                return 0.0;
            }
        } else {
            double t1 = (minZ - start.z()) / dirZ;
            double t2 = (maxZ - start.z()) / dirZ;
            double slabMin = Math.min(t1, t2);
            double slabMax = Math.max(t1, t2);
            tMin = Math.max(tMin, slabMin);
            tMax = Math.min(tMax, slabMax);
            if (tMax < tMin) {
                return 0.0;
            }
        }

        if (tMax < tMin || tMax <= 0.0) {
            return 0.0;
        }

        return tMax + RAYCAST_ADVANCE_EPSILON;
    }

    /**
     * Computes 1 + rain × rainBoost + thunder × 0.6, clamped to [1, 2.2]. While it snows,
     * rainBoost is the snow boost, limited to at most 0.6.
     */
    private static float computeWeatherBoost(float rainGradient, float thunderGradient, boolean snowActive, float snowBoost) {
        float rainBoost = snowActive ? Mth.clamp(snowBoost, 0.0f, RAIN_WEATHER_BOOST) : RAIN_WEATHER_BOOST;
        float boost = 1.0f + rainGradient * rainBoost + thunderGradient * RAIN_WEATHER_BOOST;
        return Mth.clamp(boost, 1.0f, 2.2f);
    }

    /**
     * Asks the biome for its precipitation at this position, relative to sea level. A biome
     * without precipitation never counts as snowing.
     */
    private static boolean isSnowingAt(Level world, BlockPos pos) {
        net.minecraft.world.level.biome.Biome biome = world.getBiome(pos).value();
        if (!biome.hasPrecipitation()) {
            return false;
        }
        return biome.getPrecipitationAt(pos, world.getSeaLevel()) == Biome.Precipitation.SNOW;
    }

    /**
     * Reads the crack stage for this position from the client level's destruction progress,
     * used when no crumbling overlay is supplied.
     */
    private static int getFallbackCrumbleStage(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return -1;
        }
        SortedSet<BlockDestructionProgress> set = mc.level.destructionProgress().get(pos.asLong());
        if (set == null || set.isEmpty()) {
            return -1;
        }
        BlockDestructionProgress info = set.last();
        return info != null ? info.getProgress() : -1;
    }

    /**
     * The floor block and the world Y of its collision top.
     */
    private record FloorHit(BlockPos pos, double hitY) {
    }

    /**
     * Raycast results plus the dimension's sky-light flag and the skylight-blocked flag.
     */
    private record WindSample(float openness, float dirX, float dirZ, int originClearCount, int floorClearCount,
                              boolean hasFloor, boolean usedFloorRays, float raycastLength, double downRayLength,
                              double floorHitY, boolean hasSkyLight, boolean skylightBlocked) {
    }

    private record WindRaycastSample(float openness, float dirX, float dirZ, int originClearCount,
                                     int floorClearCount, boolean hasFloor, boolean usedFloorRays,
                                     float raycastLength, double downRayLength, double floorHitY) {
    }

    /**
     * Cache key made of the dimension id string and the position.
     */
    private record ExposureKey(String dimension, BlockPos pos) {
    }

    /**
     * Cached wind state for one lantern position. Each eased value moves linearly from its start
     * to its target, beginning at its start time. A NaN time marks a value that is not yet set.
     */
    private static final class ExposureState {
        /**
         * Collision physics lives here with the cache entry, so it persists across frames for as
         * long as the entry does.
         */
        private final LanternCollisionPhysics.State collisionPhysics = new LanternCollisionPhysics.State();
        private float windExposure = 1.0f;
        private float targetWindExposure = 1.0f;
        private float weatherBoost = 1.0f;
        private float speedMultiplier = 1.0f;
        private float targetSpeedMultiplier = 1.0f;
        private float speedStartMultiplier = 1.0f;
        private double speedStartTime = Double.NaN;
        private double windPhase = 0.0;
        private double lastPhaseTime = Double.NaN;
        private double lastLerpTime = Double.NaN;
        private float exposureStart = 1.0f;
        private float exposureTarget = 1.0f;
        private double exposureStartTime = Double.NaN;
        private float windDirX = 0.0f;
        private float windDirZ = 0.0f;
        private float dirStartX = 0.0f;
        private float dirStartZ = 0.0f;
        private float dirTargetX = 0.0f;
        private float dirTargetZ = 0.0f;
        private double dirStartTime = Double.NaN;
        private float leanFactor = 0.0f;
        private float leanStart = 0.0f;
        private float leanTarget = 0.0f;
        private double leanStartTime = Double.NaN;
        private float hitWindBlend = 1.0f;
        private double lastHitWindBlendTime = Double.NaN;
        /**
         * Wall-clock time of the last update, compared against the TTL when pruning.
         */
        private long lastUpdateMs = 0L;
        private boolean rainActive;
        private boolean thunderActive;
        private boolean snowActive;
        private boolean outdoors;
        private boolean applyIndoorSettings;
        private LanternConfig.WeatherEffectMode weatherMode = LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
    }
}
