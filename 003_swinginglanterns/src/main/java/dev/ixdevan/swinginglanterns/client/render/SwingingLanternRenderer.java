/*
 * Renders supported hanging lanterns, and wall lanterns handed over by the takeover lookup, as
 * swinging models together with the chain links above them. extractRenderState runs once per block
 * entity per frame. It keeps a per-level, per-position ExposureState in a static cache and
 * refreshes a staggered raycast wind sample. It eases exposure, direction, lean, weather boost and
 * speed toward their targets on the render clock, then advances a wrapped phase that becomes tilt,
 * yaw and spin, optionally through the collision physics state. It also fills reusable
 * moving-block and item states for the lantern and every link. submit reads only that render
 * state, walks a pose stack down the chain along physics segments or a bend curve, and draws;
 * static helpers handle debug ray drawing and clearing all client state.
 */
package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraChandelierDraw;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.compat.fwa.FancyWorldAnimationsCompat;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.client.util.LanternParticleFollow;
import dev.ixdevan.swinginglanterns.client.util.LanternParticlePosePublisher;
import dev.ixdevan.swinginglanterns.client.util.LanternParticlePoses;
import dev.ixdevan.swinginglanterns.client.util.LanternPhaseOffset;
import dev.ixdevan.swinginglanterns.client.util.LanternRenderClock;
import dev.ixdevan.swinginglanterns.client.util.MovingBlockDrawRouting;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.RaycastIgnoreConfig;
import dev.ixdevan.swinginglanterns.mixin.client.ItemStackRenderStateAccessor;
import dev.ixdevan.swinginglanterns.physics.LanternAttackClick;
import dev.ixdevan.swinginglanterns.util.AuroraLanternsBlocks;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SwingingLanternRenderer implements BlockEntityRenderer<BlockEntity, SwingingLanternRenderState> {
    /**
     * Phase advance per render tick at speed 1 and multiplier 1 is 0.1 radians, so one full cycle
     * of sin(t) takes about 63 ticks.
     */
    private static final float BASE_PHASE_SPEED = 0.1f;
    /**
     * Boost added per unit of rain level and per unit of thunder level in computeWeatherBoost.
     * Full rain alone gives 1.6; full rain plus full thunder gives 2.2.
     */
    private static final float RAIN_WEATHER_BOOST = 0.6f;
    /**
     * Multiplies the weather-boost target at night when windNightBoost is on. For example, 1.6
     * becomes 1.76 before the 1..3 clamp.
     */
    private static final float NIGHT_WIND_BOOST = 1.1f;
    // Rain/storm speed boost should follow wind boost, but at a slower factor.
    private static final float WEATHER_SPEED_MULTIPLIER = 0.35f;
    /**
     * Night window bounds in day-time ticks, both inclusive, checked by isNight.
     */
    private static final long NIGHT_START_TICK = 13000L;
    private static final long NIGHT_END_TICK = 23000L;
    /**
     * States not touched for 20 seconds are dropped by pruneExposureCache, which itself runs at
     * most once every 5 seconds per level.
     */
    private static final long EXPOSURE_CACHE_TTL_MS = 20000L;
    private static final long EXPOSURE_CACHE_CLEANUP_MS = 5000L;
    /**
     * Lowest wind weight kept while the physics reports wind suppression. The weight falls at 0.16
     * per tick and recovers at 0.025 per tick, so a full drop from 1 takes 5.5 ticks and recovery
     * about 35 ticks.
     */
    private static final float HIT_WIND_BLEND_MIN = 0.12f;
    private static final float HIT_WIND_BLEND_APPLY_RATE_PER_TICK = 0.16f;
    private static final float HIT_WIND_BLEND_RELEASE_RATE_PER_TICK = 0.025f;
    /**
     * The phase wraps over 20 whole periods (40π ≈ 125.66) rather than one. That way t×0.5, t×0.85
     * and t×1.2, used for yaw, Z tilt and spin, also jump by whole multiples of 2π (10, 17 and 24
     * periods) and stay continuous across a wrap.
     */
    private static final double PHASE_WRAP = Math.PI * 2.0;
    private static final double PHASE_WRAP_PERIODS = 20.0;
    private static final double PHASE_WRAP_RANGE = PHASE_WRAP * PHASE_WRAP_PERIODS;
    /**
     * Extra distance added past a block exit so the next clip starts strictly beyond the ignored
     * block's face.
     */
    private static final double RAYCAST_ADVANCE_EPSILON = 0.01;
    /**
     * Tilt caps for virtual-world lanterns without physics: 8 degrees minus 0.6 per chain link,
     * never below 4. Three links give 6.2 degrees.
     */
    private static final float CONTRAPTION_MAX_TILT_DEGREES = 8.0f;
    private static final float CONTRAPTION_MIN_TILT_DEGREES = 4.0f;
    private static final float CONTRAPTION_TILT_REDUCTION_PER_CHAIN = 0.6f;
    private static final float DEFAULT_SNOW_WEATHER_BOOST = 0.1f;

    /**
     * Per-level cache of per-position exposure state. The WeakHashMap holds the Level weakly, so
     * an unreferenced level's entry can be collected; clearClientState also empties it outright.
     */
    private static final Map<Level, WorldExposureCache> EXPOSURE_CACHES = new WeakHashMap<>();

    /**
     * Ray directions for the openness sample and the debug drawing, in the order east (+X), west
     * (-X), south (+Z), north (-Z).
     */
    private static final Vec3[] HORIZONTAL_DIRS = new Vec3[] {
            new Vec3(1.0, 0.0, 0.0),
            new Vec3(-1.0, 0.0, 0.0),
            new Vec3(0.0, 0.0, 1.0),
            new Vec3(0.0, 0.0, -1.0)
    };

    /**
     * Runs when the renderer is built: claims lanterns in the animation compat hook and empties
     * the chandelier draw caches.
     */
    public SwingingLanternRenderer(BlockEntityRendererProvider.Context ctx) {
        FancyWorldAnimationsCompat.claimLanterns();
        AuroraChandelierDraw.clearCaches();
    }

    /**
     * Only states accepted by LanternChainHelper count as hanging lanterns here; wall lanterns
     * reach the renderer through the takeover lookup instead.
     */
    private static boolean isHangingLanternState(BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }

    @Override
    public SwingingLanternRenderState createRenderState() {
        return new SwingingLanternRenderState();
    }

    /**
     * Fills every field submit reads. Eased values, phase and physics live in the static cache
     * keyed by level and position, not in the render state. The yaw and crumbleStage read back
     * from the render state hold whatever it carried on entry.
     */
    @Override
    public void extractRenderState(BlockEntity entity, SwingingLanternRenderState state,
            float tickDelta, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // The base extraction runs first; blockPos and lightCoords, which submit reads, are not
        // assigned anywhere in this class.
        BlockEntityRenderer.super.extractRenderState(entity, state, tickDelta, cameraPos, crumblingOverlay);

        Level world = entity.getLevel();
        // A level that is not a ClientLevel, such as a renderer virtual world, borrows the main
        // client level for cardinal lighting. The result is null only when neither is available.
        ClientLevel backingClientLevel = getBackingClientLevel(world);
        // Wall lanterns taken over by Aurora supply their own lantern state and body profile.
        AuroraWallLanterns.Info wallLanternInfo = AuroraWallLanterns.takeoverInfo(entity);
        // Anything not drawn as a swinging lantern drops its cached exposure and debug samples and
        // gets a reset state. Because reset nulls movingState, submit then returns at once.
        if (world == null || !world.isClientSide() || backingClientLevel == null
                || (wallLanternInfo == null && !isHangingLanternState(entity.getBlockState()))) {
            if (world != null) {
                clearExposureState(world, entity.getBlockPos());
                LanternDebugTracker.clearSamples(world, entity.getBlockPos());
            }
            reset(state);
            return;
        }
        boolean virtualRenderLevel = isVirtualRenderLevel(world);
        state.virtualRenderLevel = virtualRenderLevel;
        // Particle poses are only published for lanterns in the main client level, never for
        // virtual worlds.
        state.particlePoseEligible = !virtualRenderLevel && world == Minecraft.getInstance().level;
        state.particlePoseBlock = entity.getBlockState().getBlock();

        BlockPos pos = entity.getBlockPos();
        BlockState lanternState = wallLanternInfo != null
                ? wallLanternInfo.lanternState()
                : entity.getBlockState();
        // Lanterns standing on a floor are drawn with HANGING forced true, so the swung model is
        // the hanging variant. Wall takeovers keep the state they supplied.
        if (wallLanternInfo == null && lanternState.hasProperty(LanternBlock.HANGING) && !lanternState.getValue(LanternBlock.HANGING)) {
            lanternState = lanternState.setValue(LanternBlock.HANGING, true);
        }
        // With no loaded config a default LanternConfig is used, so every tunable below falls back
        // to its default value.
        LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();
        long worldTime = world.getGameTime();
        double renderTimeTicks = getRenderTimeTicks();
        float maxRaycastLength = getRaycastLength(cfg);
        int windSampleInterval = getWindSampleInterval(cfg);
        ExposureState exposureState = getExposureState(world, pos);
        exposureState.lastUpdateMs = Util.getMillis();
        // A changed interval restarts sampling. The offset is the packed position modulo the
        // interval, which spreads lanterns over different ticks: interval 40 with offset 7 samples
        // at ticks 33, 73, 113 and so on. Clearing the sample forces a fresh one right away.
        if (exposureState.windSampleInterval != windSampleInterval) {
            exposureState.windSampleInterval = windSampleInterval;
            exposureState.windSampleOffset = Math.floorMod(pos.asLong(), windSampleInterval);
            exposureState.windSample = null;
        }

        // && binds tighter than ||. A sample is therefore taken when none exists, or when this
        // lantern's staggered tick comes up and it has not already sampled on that same tick; many
        // frames can share one game tick.
        boolean windSampleDue = exposureState.windSample == null
                || ((worldTime + exposureState.windSampleOffset) % windSampleInterval == 0)
                        && worldTime != exposureState.lastWindSampleTick;
        if (windSampleDue) {
            exposureState.windSample = computeWindSample(world, pos, maxRaycastLength, cfg.windSkylightCheck);
            exposureState.lastWindSampleTick = worldTime;
        }
        // Never null here, because a missing sample always triggers computeWindSample above.
        // updateWindExposure reads openness and direction back from these debug fields, so the
        // copy must happen first.
        WindSample sample = exposureState.windSample;
        state.debugOpenness = sample.openness();
        state.debugWindDirX = sample.dirX();
        state.debugWindDirZ = sample.dirZ();
        state.debugOriginClearCount = sample.originClearCount();
        state.debugFloorClearCount = sample.floorClearCount();
        state.debugHasFloor = sample.hasFloor();
        state.debugUsedFloorRays = sample.usedFloorRays();
        state.debugRaycastLength = sample.raycastLength();
        state.debugDownRayLength = sample.downRayLength();
        state.debugFloorHitY = sample.floorHitY();
        state.debugHasSkyLight = sample.hasSkyLight();
        state.debugSkylightBlocked = sample.skylightBlocked();

        float rainLevel = world.getRainLevel(tickDelta);
        float thunderLevel = world.getThunderLevel(tickDelta);
        // Eases the cached exposure values and copies them into the render state. The returned
        // state carries the weather flags read just below.
        ExposureState effectiveExposureState = updateWindExposure(world, pos, state, renderTimeTicks, rainLevel,
                thunderLevel);
        boolean raining = effectiveExposureState.rainActive;
        boolean snowing = effectiveExposureState.snowActive;
        boolean thundering = effectiveExposureState.thunderActive;
        boolean outdoors = effectiveExposureState.outdoors;
        boolean indoorApplied = effectiveExposureState.applyIndoorSettings;
        LanternConfig.WeatherEffectMode weatherMode = effectiveExposureState.weatherMode;
        // Counts vertical chain blocks above the lantern, up to 32. Wall lanterns hang from no
        // chain and use 0.
        int chainCount = wallLanternInfo != null
                ? 0
                : LanternChainHelper.countChainAbove(world, pos, 32, virtualRenderLevel);
        // Longer chains swing smaller and slower. Five links scale tilt by 0.625, and
        // chainSpeedScale gives 0.632 for six or more.
        float chainSwingScale = getChainSwingScale(chainCount);
        float chainSpeedScale = getChainSpeedScale(chainCount);

        // The body profile sets the swing pivot and the physics body. Wall lanterns use the
        // takeover's own profile, ceiling chandeliers a chandelier profile, and everything else
        // the standard hanging profile.
        LanternBodyProfile bodyProfile = wallLanternInfo != null
                ? wallLanternInfo.body()
                : AuroraLanternsBlocks.isCeilingChandelier(lanternState.getBlock())
                        ? AuroraChandelierDraw.body(lanternState)
                        : LanternBodyProfile.HANGING;
        boolean swingPhysicsActive = false;
        float windImpactFactor = 0.0f;
        LanternCollisionPhysics.State collisionState = (LanternCollisionPhysics.State) effectiveExposureState.collisionPhysics;
        // The body is set before the enabled check, so it is current even when physics is off and
        // the state is reset.
        LanternCollisionPhysics.setBody(collisionState, bodyProfile);
        swingPhysicsActive = cfg.physicsEnabled;
        if (!swingPhysicsActive) {
            LanternCollisionPhysics.reset(collisionState);
        }
        // Wind suppression reported by the physics, clamped to 0..1. It is 0 whenever physics is
        // off.
        windImpactFactor = swingPhysicsActive ? Mth.clamp(collisionState.windSuppression(), 0.0f, 1.0f) : 0.0f;

        // Maps suppression to a wind weight. At 0 full wind (1.0) is kept, at 1 only the 0.12
        // floor remains, and at 0.5 the weight is 0.56. updateHitWindBlend then eases toward this
        // target.
        float targetBlend = Mth.lerp(windImpactFactor, 1.0f, HIT_WIND_BLEND_MIN);
        float hitWindBlend = updateHitWindBlend(effectiveExposureState, renderTimeTicks, targetBlend);

        // Both the eased multiplier and its target are damped by chain length; only the eased one
        // drives the phase.
        float speedMultiplier = effectiveExposureState.speedMultiplier * chainSpeedScale;
        float targetSpeedMultiplier = effectiveExposureState.targetSpeedMultiplier * chainSpeedScale;

        // Animation time stays on the renderer timeline.
        float baseSpeed = Math.max(0.0f, cfg.speed);
        updateWindPhase(effectiveExposureState, renderTimeTicks, baseSpeed, speedMultiplier);
        // Adds an offset computed from the block coordinates on top of the phase, which all
        // lanterns advance at the same rate.
        float t = (float) effectiveExposureState.windPhase + LanternPhaseOffset.forPosition(
                entity.getBlockPos().getX(), entity.getBlockPos().getY(), entity.getBlockPos().getZ());
        // Swing scale is the eased exposure times the weather boost. Virtual worlds are raised to
        // at least 1, so carried lanterns always move.
        float scale = getEffectiveWindFactor(world, effectiveExposureState);
        float windDirX = effectiveExposureState.windDirX;
        float windDirZ = effectiveExposureState.windDirZ;

        // Transform global wind direction into lantern-local space so directional push stays
        // stable while the lantern spins/yaws in world space.
        float yawRad = (float) Math.toRadians(state.yaw);
        float cosYaw = Mth.cos(yawRad);
        float sinYaw = Mth.sin(yawRad);
        // Rotates the world wind vector by -yaw. At a yaw of 90 degrees, wind (1, 0) becomes local
        // (0, -1).
        float localWindX = windDirX * cosYaw + windDirZ * sinYaw;
        float localWindZ = -windDirX * sinYaw + windDirZ * cosYaw;
        // Configured directional lean, limited to 0..2.
        float dirStrength = Mth.clamp(cfg.windDirectionalLean, 0.0f, 2.0f);
        float chainLeanScale = getChainLeanScale(chainCount);
        // The lean is scaled by the overall wind strength, not by the local vector. A pure east
        // wind (1, 0) gives 0.5; a diagonal (1, 1) gives 1.
        float leanFactor = Mth.clamp((Math.abs(windDirX) + Math.abs(windDirZ)) * 0.5f, 0.0f, 1.0f);
        // Procedural sway: tilt about X follows sin(t), while tilt about Z follows a cosine at
        // 0.85 of the rate with a 1.2-radian shift, so the two axes drift in and out of step.
        float tiltX = Mth.sin(t) * cfg.amplitudeX * scale;
        float tiltZ = Mth.cos(t * 0.85f + 1.2f) * cfg.amplitudeZ * scale;

        // Lean strength is the directional lean times the eased lean factor times chain damping.
        // For two links that is 1 × 1 × 0.526.
        float lean = dirStrength * effectiveExposureState.leanFactor * chainLeanScale;
        // Lean is only added while the eased lean factor and the wind strength are both non-zero.
        // Local Z wind adds tilt about X, and local X wind subtracts tilt about Z.
        if (effectiveExposureState.leanFactor > 0.0f && leanFactor > 0.0f) {
            tiltX += localWindZ * cfg.amplitudeX * scale * lean * leanFactor;
            tiltZ -= localWindX * cfg.amplitudeZ * scale * lean * leanFactor;
        }
        // For chained lanterns, scales the tilt down by the ratio of the pre-render limit to the
        // largest tilt the current settings could produce.
        if (chainCount > 0) {
            float maxTiltFactor = getChainTiltScale(chainCount, cfg, scale, lean, leanFactor);
            tiltX *= maxTiltFactor;
            tiltZ *= maxTiltFactor;
        }
        // Applied after all other shaping, so an impact scales sway, lean and the chain cap
        // together.
        tiltX *= hitWindBlend;
        tiltZ *= hitWindBlend;

        // Yaw reuses the sway phase so rotation follows wind.
        float rotationWindScale = scale * Mth.clamp(cfg.windRotationMultiplier, 0.0f, 2.0f);
        rotationWindScale *= hitWindBlend;
        // Every lantern that gets this far is drawn as hanging, including wall takeovers.
        state.hanging = true;
        state.wallLantern = wallLanternInfo != null;
        // The swing pivot comes from the lantern's body profile.
        state.pivotX = (float) bodyProfile.pivotOffsetX();
        state.pivotY = (float) bodyProfile.pivotOffsetY();
        state.pivotZ = (float) bodyProfile.pivotOffsetZ();
        if (wallLanternInfo != null) {
            state.wallModelYaw = wallLanternInfo.modelYawDegrees();
            state.wallModelDrop = wallLanternInfo.modelDrop();
        }

        state.chainCount = chainCount;
        // Eased wind values are mirrored into the render state for debug output; submit in this
        // class does not read them.
        state.windExposure = effectiveExposureState.windExposure;
        state.targetWindExposure = effectiveExposureState.targetWindExposure;
        state.speedMultiplier = speedMultiplier;
        state.targetSpeedMultiplier = targetSpeedMultiplier;
        state.weatherBoost = effectiveExposureState.weatherBoost;
        state.windDirX = effectiveExposureState.windDirX;
        state.windDirZ = effectiveExposureState.windDirZ;
        state.leanFactor = effectiveExposureState.leanFactor;
        state.lastWindLerpTime = effectiveExposureState.lastLerpTime;
        state.windPhase = effectiveExposureState.windPhase;
        state.lastPhaseTime = effectiveExposureState.lastPhaseTime;
        state.hitWindBlend = effectiveExposureState.hitWindBlend;
        state.lastHitWindBlendTime = effectiveExposureState.lastHitWindBlendTime;

        // Chain damping is applied last. Chain and lantern start with the same tilt and only
        // diverge when physics supplies separate angles.
        float baseTiltX = tiltX * chainSwingScale;
        float baseTiltZ = tiltZ * chainSwingScale;
        state.tiltX = baseTiltX;
        state.tiltZ = baseTiltZ;
        state.chainTiltX = state.tiltX;
        state.chainTiltZ = state.tiltZ;
        // Yaw runs at half the sway rate and spin at 1.2 times it. Chain damping is floored at 0.7
        // for yaw and 0.6 for spin, so even a 0.30 chain scale still turns the lantern.
        state.yaw = Mth.sin(t * 0.5f + 0.8f) * cfg.yawAmplitude * rotationWindScale * Math.max(0.7f, chainSwingScale);
        state.spin = Mth.sin(t * 1.2f + 2.0f) * cfg.spinAmplitude * rotationWindScale * Math.max(0.6f, chainSwingScale);
        // The moving-frame flag and the physics pose are cleared every frame and set again below
        // only when they apply.
        state.movingFrameValid = false;
        state.physicsPose = null;
        if (swingPhysicsActive) {
            LanternCollisionPhysics.State physicsState = (LanternCollisionPhysics.State) effectiveExposureState.collisionPhysics;
            state.physicsPose = physicsState;
            // The procedural tilt becomes the physics target, so the wind still drives the
            // simulated chain.
            LanternCollisionPhysics.setWindTarget(physicsState, baseTiltX, baseTiltZ);
            // In renderer virtual worlds, sample the moving frame the lantern is carried by.
            if (virtualRenderLevel) {
                // The frame is sampled at the chain's top anchor: the horizontal block centre,
                // chainCount + 1 blocks above the lantern block's origin.
                CreateCompatClientHelper.FrameSample frame = CreateCompatClientHelper.sampleFrame(
                        world,
                        pos.getX() + 0.5,
                        pos.getY() + chainCount + 1.0,
                        pos.getZ() + 0.5,
                        tickDelta);
                if (frame.valid()) {
                    state.movingFrameValid = true;
                    Vec3 worldPos = frame.worldPosition();
                    Vec3 anchorVelocity = frame.localContactPointVelocity();
                    Vec3 gravityDir = frame.localGravityDirection();
                    LanternCollisionPhysics.setMovingFrame(physicsState, renderTimeTicks,
                            worldPos.x, worldPos.y, worldPos.z,
                            anchorVelocity.x, anchorVelocity.y, anchorVelocity.z,
                            gravityDir.x, gravityDir.y, gravityDir.z);
                    LanternCollisionPhysics.setMovingFrameContext(physicsState, world, frame.realLevel(), frame.entityId(), 1.0f);
                    // Angular velocity of the moving frame, when available.
                    double[] angularVelocity = CreateCompatClientHelper.angularVelocityBody(
                            world, frame.worldPosition(), 1.0f);
                    // Spin is set only when the helper returns a vector; otherwise no spin call is
                    // made this frame.
                    if (angularVelocity != null) {
                        LanternCollisionPhysics.setMovingFrameSpin(
                                physicsState, angularVelocity[0], angularVelocity[1], angularVelocity[2]);
                    }
                } else {
                    // When sampling fails, or the level is not virtual, the moving frame on this
                    // physics state is cleared.
                    LanternCollisionPhysics.clearMovingFrame(physicsState);
                }
            } else {
                LanternCollisionPhysics.clearMovingFrame(physicsState);
            }
            LanternCollisionPhysics.updateFromEntityCollisions(world, pos, physicsState, chainCount, renderTimeTicks, worldTime);
            // Aim-ray hit: moving-frame lanterns only, after the entity-collision step. Reach is
            // shortened to Minecraft's block hit when that is nearer.
            if (state.movingFrameValid) {
                Minecraft attackMinecraft = Minecraft.getInstance();
                if (attackMinecraft != null && attackMinecraft.player != null
                        && LanternAttackClick.pending()) {
                    Vec3 eye = attackMinecraft.player.getEyePosition();
                    Vec3 look = attackMinecraft.player.getViewVector(tickDelta);
                    // Reach defaults to 5 blocks and is cut to the distance of the current
                    // crosshair hit when that is nearer, so the ray stops at the targeted block.
                    double reach = 5.0;
                    if (attackMinecraft.hitResult != null) {
                        double blockReach = attackMinecraft.hitResult.getLocation().distanceTo(eye);
                        if (blockReach < reach) {
                            reach = blockReach;
                        }
                    }
                    // The pending click is claimed only when this lantern's physics accepts the
                    // look ray.
                    if (LanternCollisionPhysics.tryClaimLookRayHit(physicsState, pos, chainCount,
                            eye.x, eye.y, eye.z, look.x, look.y, look.z, reach,
                            LanternAttackClick.knockbackLevel(), worldTime)) {
                        LanternAttackClick.claim();
                    }
                }
            }
            // Directional hits reported for contraption lanterns (renderer virtual worlds only).
            if (virtualRenderLevel) {
                // Queued attacks are looked up by position and chain count; null means nothing is
                // queued for this lantern.
                CreateCompatClientHelper.ContraptionAttack attack = CreateCompatClientHelper.consumeContraptionAttackResult(
                        world, pos, chainCount);
                if (attack != null) {
                    LanternCollisionPhysics.applyDirectionalHitImpulse(physicsState, chainCount,
                            attack.localDirection().x, attack.localDirection().y, attack.localDirection().z,
                            attack.linkIndex(), attack.linkOffset(), attack.knockbackLevel(),
                            worldTime);
                }
            }
            // With physics on, the simulation replaces the procedural angles: chain angles drive
            // the links and render angles drive the lantern body.
            state.chainTiltX = physicsState.chainAngleX();
            state.chainTiltZ = physicsState.chainAngleZ();
            state.tiltX = physicsState.renderAngleX();
            state.tiltZ = physicsState.renderAngleZ();
        }
        // Without physics, every angle of a virtual-world lantern is clamped to the contraption
        // limit, for example ±6.2 degrees with three links.
        if (virtualRenderLevel && !swingPhysicsActive) {
            state.chainTiltX = clampContraptionTilt(state.chainTiltX, chainCount);
            state.chainTiltZ = clampContraptionTilt(state.chainTiltZ, chainCount);
            state.tiltX = clampContraptionTilt(state.tiltX, chainCount);
            state.tiltZ = clampContraptionTilt(state.tiltZ, chainCount);
        }
        // The previous stage is read before it is overwritten, so the block-hit step below gets
        // both values.
        int previousCrumbleStage = state.crumbleStage;
        int crumbleStage = -1;
        boolean crumbleStageFromOverlay = false;
        // Stage -1 means no breaking overlay. Overlay progress wins; otherwise the level's
        // destruction progress at this position is used. Either value is clamped to the available
        // destroy textures.
        int crumbleStages = ModelBakery.DESTROY_TYPES.size();
        if (crumbleStages > 0) {
            if (crumblingOverlay != null) {
                crumbleStage = Mth.clamp(crumblingOverlay.progress(), 0, crumbleStages - 1);
                crumbleStageFromOverlay = true;
            }
            if (crumbleStage < 0) {
                int fallbackStage = getFallbackCrumbleStage(pos);
                if (fallbackStage >= 0) {
                    crumbleStage = Mth.clamp(fallbackStage, 0, crumbleStages - 1);
                }
            }
        }
        state.crumbleStage = crumbleStage;
        // Block-hit impulses run only outside virtual worlds and receive both the previous and the
        // current crumble stage.
        if (swingPhysicsActive && !virtualRenderLevel) {
            LanternCollisionPhysics.State physicsState = (LanternCollisionPhysics.State) effectiveExposureState.collisionPhysics;
            LanternCollisionPhysics.applyBlockHitImpulse(physicsState, pos, chainCount, previousCrumbleStage, crumbleStage, worldTime);
        }

        // Debug samples record the whole pipeline for this lantern; the -1 and false literals fill
        // slots this renderer does not compute.
        if (LanternDebugTracker.isOverlayEnabled()) {
            boolean targetBlock = false;
            Minecraft mc = Minecraft.getInstance();
            if (mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult blockHit) {
                targetBlock = blockHit.getBlockPos().equals(pos);
            }
            LanternDebugTracker.pushSample(
                    world,
                    pos,
                    t,
                    state.tiltX,
                    state.tiltZ,
                    state.yaw,
                    state.spin,
                    state.windExposure,
                    state.targetWindExposure,
                    state.debugOpenness,
                    state.weatherBoost,
                    state.windDirX,
                    state.windDirZ,
                    state.leanFactor,
                    dirStrength,
                    baseSpeed,
                    speedMultiplier,
                    targetSpeedMultiplier,
                    baseSpeed * speedMultiplier,
                    state.debugOriginClearCount,
                    state.debugFloorClearCount,
                    state.debugHasFloor,
                    state.debugUsedFloorRays,
                    state.debugRaycastLength,
                    state.debugDownRayLength,
                    state.debugFloorHitY,
                    state.debugHasSkyLight,
                    state.debugSkylightBlocked,
                    thundering,
                    raining,
                    snowing,
                    weatherMode,
                    cfg.windMoveIndoors,
                    outdoors,
                    indoorApplied,
                    cfg.windIndoorIntensity,
                    cfg.windIndoorSpeed,
                    cfg.windWeatherBoostIndoors,
                    -1,
                    cfg.windSkylightCheck,
                    false,
                    targetBlock,
                    crumblingOverlay != null,
                    crumbleStage,
                    crumbleStage >= 0,
                    crumbleStageFromOverlay);
        }

        // The moving state is reused across frames and only replaced when it is not the full-size
        // subclass, which happens on the first frame or after reset nulls it.
        MovingBlockRenderState moving = state.movingState;
        if (!(moving instanceof FullSizeLanternMovingBlockRenderState)) {
            moving = new FullSizeLanternMovingBlockRenderState();
            state.movingState = moving;
        }
        moving.blockState = lanternState;
        moving.blockPos = pos;
        moving.randomSeedPos = pos;
        moving.biome = world.getBiome(pos);
        // Cardinal lighting comes from the backing client level found earlier, which can differ
        // from world.
        moving.cardinalLighting = backingClientLevel.cardinalLighting();
        moving.lightEngine = world.getLightEngine();
        // Only swung chandeliers capture chandelier render data; everything else clears it.
        state.chandelier = AuroraLanternsBlocks.isSwungChandelier(lanternState.getBlock());
        state.chandelierRenderData = state.chandelier ? AuroraChandelierDraw.captureRenderData(entity) : null;
        // The order matters here: the chain states copy cardinal lighting and the light engine
        // from the moving state filled just above.
        updateLanternItemRenderState(state, lanternState, world, pos);
        prepareChainRenderStates(state, world, pos, chainCount, moving, virtualRenderLevel);
    }

    /**
     * Draws from the render state alone. Chained lanterns take the chain path. Otherwise the pose
     * is moved to the pivot, rotated by the physics segment or by yaw, Z tilt and X tilt, spun,
     * then moved back so the model turns about its pivot.
     */
    @Override
    public void submit(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector commands, CameraRenderState camera) {
        // Null after reset, that is, for block entities that are not swinging lanterns.
        if (state.movingState == null) {
            return;
        }

        // The particle entry is captured from the untransformed block pose; the swung body pose is
        // published later from submitLanternModel.
        capturePoseForParticles(state, matrices);

        boolean swingChains = LanternChainHelper.isChainAnimationEnabled();
        // Chains are only drawn when chain animation is on. Otherwise a chained lantern is drawn
        // alone about its own pivot.
        int chainCount = swingChains && state.hanging ? Math.max(0, state.chainCount) : 0;
        float yaw = state.yaw;
        float chainTiltX = state.chainTiltX;
        float chainTiltZ = state.chainTiltZ;
        float lanternTiltX = state.tiltX;
        float lanternTiltZ = state.tiltZ;
        float spin = state.spin;

        if (chainCount > 0) {
            submitChainAndLantern(state, matrices, commands, chainCount, yaw, chainTiltX, chainTiltZ, lanternTiltX, lanternTiltZ, spin);
            return;
        }

        matrices.pushPose();
        matrices.translate(state.pivotX, state.pivotY, state.pivotZ);
        applyContraptionGravityCorrection(state.virtualRenderLevel, state.movingFrameValid, matrices);
        Object physicsPose = physicsPose(state);
        // One physics segment is enough for a lone lantern: its direction replaces the procedural
        // tilts, and yaw is applied after it.
        if (hasPhysicsSegments(physicsPose, 1)) {
            matrices.rotate(segmentRotation(physicsPose, 0));
            matrices.rotate(Axis.YP.rotationDegrees(yaw));
        } else {
            matrices.rotate(Axis.YP.rotationDegrees(yaw));
            matrices.rotate(Axis.ZP.rotationDegrees(lanternTiltZ));
            matrices.rotate(Axis.XP.rotationDegrees(lanternTiltX));
        }
        matrices.rotate(Axis.YP.rotationDegrees(spin));
        if (state.wallLantern) {
            // Publish the body pose about the pivot, before the wall model offset is applied.
            LanternParticlePosePublisher.publishBodyAboutPivot(
                    matrices.last().pose(), state.pivotX, state.pivotY, state.pivotZ);
            // Turn the wall model to its facing yaw and drop it below the pivot.
            matrices.rotate(Axis.YN.rotationDegrees(state.wallModelYaw));
            // The wall model is centred on the pivot in X and Z and lowered by wallModelDrop,
            // instead of being moved back by the pivot offset.
            matrices.translate(-0.5f, -state.wallModelDrop, -0.5f);
        } else {
            // Undoing the pivot translation makes the rotations act about the pivot while the
            // model stays at its usual place; the lift that follows is 0.03125, half a pixel.
            matrices.translate(-state.pivotX, -state.pivotY, -state.pivotZ);
            // Small upward offset for the lantern model.
            matrices.translate(0.0f, 0.03125f, 0.0f);
        }
        submitLanternModel(state, matrices, commands);
        matrices.popPose();
    }

    /**
     * Returning true keeps this renderer drawing when the lantern block itself lies outside the
     * view, since its chain can extend up to 32 blocks above it.
     */
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Follows the client render distance. For 12 chunks: (12 + 1) × 16 × √2 ≈ 294.2, rounded up to
     * 295, plus 32, giving 327 blocks. The result is never below 64.
     */
    @Override
    public int getViewDistance() {
        int renderDistanceChunks = Minecraft.getInstance().options.getEffectiveRenderDistance();
        // Reach the far corner of the outermost loaded chunk.
        double renderedChunkCornerDistance = (renderDistanceChunks + 1) * 16.0 * Math.sqrt(2.0);
        // Keep some headroom beyond that corner.
        return Math.max(64, (int) Math.ceil(renderedChunkCornerDistance) + 32);
    }

    /**
     * Debug world drawing for the lantern picked by the debug tracker. It shows the four
     * horizontal rays from the block centre, the downward floor ray, and, when no horizontal ray
     * is clear, the four floor-level rays, following what sampleHorizontalOpenSpace tests. Colour
     * and width tell clear rays from blocked ones.
     */
    public static void renderWorldRaycastDebug() {
        if (!LanternDebugTracker.isOverlayEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) {
            return;
        }
        BlockPos lanternPos = LanternDebugTracker.getRaycastTarget(world);
        if (lanternPos == null) {
            return;
        }
        if (!LanternDebugTracker.shouldRenderRaycasts(world, lanternPos)) {
            return;
        }

        LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();
        float maxRaycastLength = getRaycastLength(cfg);
        double downRayLength = getDownRayLength(maxRaycastLength);

        Vec3 origin = Vec3.atCenterOf(lanternPos);
        Gizmos.point(origin, -9882, 4.5f);

        boolean anyClear = false;
        // The lantern's own block is skipped, as it is in sampling.
        for (Vec3 dir : HORIZONTAL_DIRS) {
            Vec3 end = origin.add(dir.scale(maxRaycastLength));
            BlockHitResult r = raycastIgnoringSoftBlocks(world, origin, end, lanternPos);
            boolean clear = r.getType() == HitResult.Type.MISS;
            // Make misses visible but obviously "no block". If the ray ends early (hits a block),
            // draw to the hit point so it's clear what blocked it.
            Vec3 hitPos = clear ? end : r.getLocation();
            int color = clear ? -12255369 : -42406;
            float lineWidth = clear ? 2.0f : 1.4f;
            Gizmos.line(origin, hitPos, color, lineWidth);
            Gizmos.point(hitPos, color, clear ? 3.0f : 2.5f);
            if (clear) {
                anyClear = true;
            }
        }

        FloorHit floorHit = findFloorBelow(world, lanternPos, origin, downRayLength);
        if (floorHit != null) {
            // The floor point sits 0.001 above the floor top, the same origin the floor rays use
            // during sampling.
            Vec3 down = new Vec3(origin.x(), floorHit.hitY() + 0.001, origin.z());
            Gizmos.line(origin, down, -10036737, 1.5f);
            Gizmos.point(down, -10036737, 3.0f);
            if (!anyClear) {
                for (Vec3 dir : HORIZONTAL_DIRS) {
                    Vec3 end = down.add(dir.scale(maxRaycastLength));
                    // Floor rays pass null, so the lantern block is not skipped, matching
                    // sampling.
                    BlockHitResult r = raycastIgnoringSoftBlocks(world, down, end, null);
                    boolean clear = r.getType() == HitResult.Type.MISS;
                    Vec3 hitPos = clear ? end : r.getLocation();
                    int color = clear ? -13382401 : -5609865;
                    Gizmos.line(down, hitPos, color, 1.3f);
                }
            }
        }
    }

    /**
     * Tilt damping by chain length: 1/(1 + 0.12n). Five links give 0.625, and the 0.30 floor is
     * reached from 20 links.
     */
    private static float getChainSwingScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        float scale = 1.0f / (1.0f + chainCount * 0.12f);
        return Mth.clamp(scale, 0.30f, 1.0f);
    }

    /**
     * Speed damping: 1/√(1 + 0.25·min(n, 6)). Four links give 0.707, and six or more give 0.632.
     */
    private static float getChainSpeedScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        int clamped = Math.min(chainCount, 6);
        float scale = 1.0f / Mth.sqrt(1.0f + clamped * 0.25f);
        return Mth.clamp(scale, 0.35f, 1.0f);
    }

    /**
     * Lean damping: 1/(1 + 0.45n). Two links give 0.526, and the 0.10 floor is reached at 20
     * links.
     */
    private static float getChainLeanScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        float scale = 1.0f / (1.0f + chainCount * 0.45f);
        return Mth.clamp(scale, 0.10f, 1.0f);
    }

    /**
     * Returns the factor that brings the largest reachable procedural tilt, amplitude × wind × (1
     * + lean with lean capped at 3), down to the pre-render limit. With amplitude 30, wind 1, no
     * lean and three links, the limit is 19.41, so the factor is 19.41 / 30 = 0.647. Results stay
     * within 0.05..1.
     */
    private static float getChainTiltScale(int chainCount, LanternConfig cfg, float windFactor, float lean,
            float leanFactor) {
        if (chainCount <= 0 || windFactor <= 0.0f) {
            return 1.0f;
        }
        float maxTilt = getChainPreRenderTiltLimit(chainCount);

        float leanScale = Mth.clamp(Math.abs(lean) * leanFactor, 0.0f, 3.0f);
        float tiltX = cfg.amplitudeX * windFactor * (1.0f + leanScale);
        float tiltZ = cfg.amplitudeZ * windFactor * (1.0f + leanScale);
        float maxProcTilt = Math.max(tiltX, tiltZ);
        if (maxProcTilt <= 0.001f || maxProcTilt <= maxTilt) {
            return 1.0f;
        }
        float factor = maxTilt / maxProcTilt;
        return Mth.clamp(factor, 0.05f, 1.0f);
    }

    /**
     * Degrees of tilt the drawn chain may reach; 34 without a chain. For n links the slope is 2 ×
     * 0.28125 / (n + 0.5) radians, widened by 1.55. One link gives 33.3, clamped to 30; three give
     * 14.27; ten give 4.76, raised to 5.
     */
    private static float getChainRenderedTiltLimit(int chainCount) {
        if (chainCount <= 0) {
            return 34.0f;
        }

        // Keep the lantern body (radius 3.5px => 0.21875 blocks) from swinging too far
        // sideways under the chain: the tilt is limited by the free margin in the block.
        float lanternHalfSize = 0.21875f;
        float anchorY = 0.5f;
        float freeVertical = anchorY - lanternHalfSize;
        float linkLength = chainCount + 0.5f;
        float maxSlopeRad = (freeVertical * 2.0f) / Math.max(0.1f, linkLength);
        float chainMaxDeg = (float) Math.toDegrees(maxSlopeRad);

        // Widen the geometric limit by a fixed factor.
        chainMaxDeg *= 1.55f;

        return Mth.clamp(chainMaxDeg, 5.0f, 30.0f);
    }

    /**
     * Limit before chain damping: the rendered limit divided by the swing scale, so that damping
     * brings it back to the rendered limit. Three links give 14.27 / 0.735 = 19.41. The result is
     * never below the rendered limit or above 52.
     */
    private static float getChainPreRenderTiltLimit(int chainCount) {
        float renderedLimit = getChainRenderedTiltLimit(chainCount);
        float chainSwingScale = getChainSwingScale(chainCount);
        float preRenderLimit = renderedLimit / Math.max(0.001f, chainSwingScale);
        return Mth.clamp(preRenderLimit, renderedLimit, 52.0f);
    }

    /**
     * Game ticks between wind samples: 80, 40 or 20 for LOW, MEDIUM and HIGH, with MEDIUM used
     * when unset, and never under 10.
     */
    private static int getWindSampleInterval(LanternConfig cfg) {
        LanternConfig.WindSampleRate rate = cfg != null && cfg.windSampleRate != null
                ? cfg.windSampleRate
                : LanternConfig.WindSampleRate.MEDIUM;
        int baseInterval = switch (rate) {
            case LOW -> 80;
            case MEDIUM -> 40;
            case HIGH -> 20;
        };
        return Math.max(10, baseInterval);
    }

    /**
     * Configured seconds, clamped to 0..10, converted to render ticks at 20 per second, so the
     * 2-second default is 40. Zero makes transitions instant.
     */
    private static float getExposureTransitionTicks(LanternConfig cfg) {
        float seconds = cfg != null ? cfg.windExposureTransitionSeconds : 2.0f;
        seconds = Mth.clamp(seconds, 0.0f, 10.0f);
        return seconds * 20.0f;
    }

    /**
     * Speed grows with √boost, times 1 plus 0.35 per unit of boost above 1. Boost 1.6 gives 1.265
     * × 1.21 ≈ 1.53, and any boost up to 1 gives 1. The caller passes thunderActive as the storm
     * flag; during thunder with weather applying and a boost above 1, the result is exactly 2.
     */
    private static float computeTargetSpeedMultiplier(float weatherBoost, boolean scaleWithWeather,
            boolean stormActive) {
        float speedMultiplier = Mth.sqrt(Math.max(1.0f, weatherBoost));
        speedMultiplier *= 1.0f + Math.max(0.0f, weatherBoost - 1.0f) * WEATHER_SPEED_MULTIPLIER;
        if (stormActive && scaleWithWeather && weatherBoost > 1.0f) {
            speedMultiplier = 2.0f;
        }
        return speedMultiplier;
    }

    /**
     * Uses the time of day modulo a 24000-tick day, with both ends of the night window included.
     */
    private static boolean isNight(Level world) {
        long timeOfDay = world.getDayTime() % 24000L;
        return timeOfDay >= NIGHT_START_TICK && timeOfDay <= NIGHT_END_TICK;
    }

    /**
     * Advances the phase by elapsed render ticks × speed × 0.1. The first call seeds the phase
     * from absolute render time. A clock that runs backwards only resyncs the timestamp, and gaps
     * above 10 ticks count as 10. Speed 1 with multiplier 1.5 over 2 ticks adds 0.3 radians.
     */
    private static void updateWindPhase(ExposureState state, double renderTimeTicks, double baseSpeed, double speedMultiplier) {
        if (Double.isNaN(state.lastPhaseTime)) {
            state.lastPhaseTime = renderTimeTicks;
            double speed = Math.max(0.0, baseSpeed) * Math.max(0.0, speedMultiplier);
            state.windPhase = wrapPhase(renderTimeTicks * speed * BASE_PHASE_SPEED);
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

        double speed = Math.max(0.0, baseSpeed) * Math.max(0.0, speedMultiplier);
        state.windPhase = wrapPhase(state.windPhase + deltaTicks * speed * BASE_PHASE_SPEED);
        state.lastPhaseTime = renderTimeTicks;
    }

    /**
     * Folds the phase into [-20π, 20π). A phase of 70 becomes 70 - 125.66 = -55.66, which is the
     * same angle for every sway term.
     */
    private static double wrapPhase(double phase) {
        double wrapped = phase % PHASE_WRAP_RANGE;
        double half = PHASE_WRAP_RANGE * 0.5;
        if (wrapped >= half) {
            wrapped -= PHASE_WRAP_RANGE;
        } else if (wrapped < -half) {
            wrapped += PHASE_WRAP_RANGE;
        }
        return wrapped;
    }

    /**
     * Eases the impact wind weight toward a target clamped to 0.12..1, falling at 0.16 per tick
     * and rising at 0.025 per tick, with elapsed time clamped to 0..10 ticks. The first call, or a
     * target within 0.0001, snaps straight to it. Going from 1.0 toward 0.12 over 2 ticks gives
     * 1.0 - 0.32 = 0.68.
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
        float next;
        if (clampedTarget < current) {
            next = Math.max(clampedTarget, current - maxStep);
        } else {
            next = Math.min(clampedTarget, current + maxStep);
        }
        state.hitWindBlend = next;
        return next;
    }

    /**
     * Turns the current sample and weather into targets and eases the stored values toward them.
     * Exposure, direction, lean and speed move linearly over the transition time, starting from
     * wherever they were when their target last changed. Weather boost uses per-tick exponential
     * smoothing instead. Results are written to the cached state, which is returned, and to the
     * render state.
     */
    private static ExposureState updateWindExposure(Level world, BlockPos pos, SwingingLanternRenderState state,
            double renderTimeTicks, float rainLevel, float thunderLevel) {
        long nowMs = Util.getMillis();
        pruneExposureCache(world, nowMs);
        ExposureState exposureState = getExposureState(world, pos);
        exposureState.lastUpdateMs = nowMs;
        LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();

        // Sampled openness is either 0 or 1, so a single clear ray marks the lantern as outdoors.
        float targetRawExposure = Mth.clamp(state.debugOpenness, 0.0f, 1.0f);
        boolean outdoors = targetRawExposure > 0.0f;
        boolean indoors = !outdoors;
        boolean indoorApplied = cfg.windMoveIndoors && indoors;
        // Indoors, the target is the configured indoor intensity (0..2) when indoor movement is
        // on, and otherwise 0, which stills the lantern.
        float targetExposure = outdoors
                ? targetRawExposure
                : cfg.windMoveIndoors
                        ? Mth.clamp(cfg.windIndoorIntensity, 0.0f, 2.0f)
                        : 0.0f;
        float currentDirX = state.debugWindDirX;
        float currentDirZ = state.debugWindDirZ;
        state.targetWindExposure = targetExposure;

        boolean rainActive = rainLevel > 0.0f;
        // Snow means rain at a position whose biome precipitates snow there; thunder is ignored
        // while it snows.
        boolean snowActive = rainActive && isSnowingAt(world, pos);
        float effectiveThunderLevel = snowActive ? 0.0f : thunderLevel;
        boolean thunderActive = effectiveThunderLevel > 0.0f;
        boolean stormActive = rainActive || thunderActive || snowActive;
        LanternConfig.WeatherEffectMode weatherMode = cfg.weatherEffectMode != null
                ? cfg.weatherEffectMode
                : LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        // Under EVERYWHERE, indoor lanterns still need both indoor movement and the indoor weather
        // flag before weather boosts them.
        boolean weatherApplies = switch (weatherMode) {
            case OFF -> false;
            case OUTDOOR_ONLY -> outdoors;
            case EVERYWHERE -> outdoors || (indoorApplied && cfg.windWeatherBoostIndoors);
        };
        float weatherBoostTarget = 1.0f;
        if (weatherApplies && stormActive) {
            // The snow boost, limited to 0..0.6, stands in for the rain boost only while snowing.
            float rainBoost = Mth.clamp(cfg.windSnowBoost, 0.0f, 0.6f);
            weatherBoostTarget = computeWeatherBoost(rainLevel, effectiveThunderLevel, snowActive, rainBoost);
        }
        // The night boost applies even without weather: a calm night gives 1.1, and a rainy night
        // 1.6 × 1.1 = 1.76.
        if (cfg.windNightBoost && isNight(world)) {
            weatherBoostTarget *= NIGHT_WIND_BOOST;
        }
        weatherBoostTarget = Mth.clamp(weatherBoostTarget, 1.0f, 3.0f);
        float speedTarget = computeTargetSpeedMultiplier(weatherBoostTarget, weatherApplies, thunderActive);
        if (indoorApplied) {
            speedTarget *= Mth.clamp(cfg.windIndoorSpeed, 0.0f, 2.0f);
        }
        // Directional lean needs weather to apply, an outdoor lantern, and rain or thunder without
        // snow.
        float leanTarget = weatherApplies && outdoors && !snowActive && (rainActive || thunderActive) ? 1.0f : 0.0f;
        boolean forceNoLean = snowActive;

        // A NaN start time marks a channel that has never been eased. Each such channel is seeded
        // directly at its target, so a new lantern starts out settled.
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
            exposureState.dirStartX = currentDirX;
            exposureState.dirStartZ = currentDirZ;
            exposureState.dirTargetX = currentDirX;
            exposureState.dirTargetZ = currentDirZ;
            exposureState.dirStartTime = renderTimeTicks;
            exposureState.windDirX = currentDirX;
            exposureState.windDirZ = currentDirZ;
        }
        if (Double.isNaN(exposureState.leanStartTime)) {
            exposureState.leanStart = leanTarget;
            exposureState.leanTarget = leanTarget;
            exposureState.leanStartTime = renderTimeTicks;
            exposureState.leanFactor = leanTarget;
        }
        if (Double.isNaN(exposureState.speedStartTime)) {
            exposureState.speedStartMultiplier = speedTarget;
            exposureState.targetSpeedMultiplier = speedTarget;
            exposureState.speedStartTime = renderTimeTicks;
            exposureState.speedMultiplier = speedTarget;
        }
        if (exposureState.weatherBoost <= 0.0f) {
            exposureState.weatherBoost = weatherBoostTarget;
        }

        // Snow pins the lean at 0 every frame and also skips the lean retarget check below.
        if (forceNoLean) {
            exposureState.leanStart = 0.0f;
            exposureState.leanTarget = 0.0f;
            exposureState.leanStartTime = renderTimeTicks;
            exposureState.leanFactor = 0.0f;
        }

        // A changed target restarts that channel's transition from its current eased value, so
        // retargeting mid-transition stays continuous.
        if (Math.abs(targetExposure - exposureState.exposureTarget) > 0.0001f) {
            exposureState.exposureStart = exposureState.windExposure;
            exposureState.exposureTarget = targetExposure;
            exposureState.exposureStartTime = renderTimeTicks;
        }
        if (Math.abs(currentDirX - exposureState.dirTargetX) > 0.0001f
                || Math.abs(currentDirZ - exposureState.dirTargetZ) > 0.0001f) {
            exposureState.dirStartX = exposureState.windDirX;
            exposureState.dirStartZ = exposureState.windDirZ;
            exposureState.dirTargetX = currentDirX;
            exposureState.dirTargetZ = currentDirZ;
            exposureState.dirStartTime = renderTimeTicks;
        }
        if (!forceNoLean && Math.abs(leanTarget - exposureState.leanTarget) > 0.0001f) {
            exposureState.leanStart = exposureState.leanFactor;
            exposureState.leanTarget = leanTarget;
            exposureState.leanStartTime = renderTimeTicks;
        }

        // Elapsed ticks since the last update, clamped to 0..10; only the boost smoothing uses
        // this.
        double dt = renderTimeTicks - exposureState.lastLerpTime;
        if (dt < 0.0) {
            dt = 0.0;
        } else if (dt > 10.0) {
            dt = 10.0;
        }

        float transitionTicks = getExposureTransitionTicks(cfg);
        // Linear progress since the target changed. With 40 transition ticks, 10 ticks in gives
        // alpha 0.25, so exposure going from 1 to 0 reads 0.75.
        float exposureAlpha = transitionTicks <= 0.0f
                ? 1.0f
                : Mth.clamp((float) ((renderTimeTicks - exposureState.exposureStartTime) / transitionTicks), 0.0f, 1.0f);
        float newExposure = Mth.lerp(exposureAlpha, exposureState.exposureStart, exposureState.exposureTarget);
        // When the target is zero, exposure below 0.001 snaps to exactly 0.
        if (targetExposure == 0.0f && newExposure < 0.001f) {
            newExposure = 0.0f;
        }

        float dirAlpha = transitionTicks <= 0.0f
                ? 1.0f
                : Mth.clamp((float) ((renderTimeTicks - exposureState.dirStartTime) / transitionTicks), 0.0f, 1.0f);
        float dirX = Mth.lerp(dirAlpha, exposureState.dirStartX, exposureState.dirTargetX);
        float dirZ = Mth.lerp(dirAlpha, exposureState.dirStartZ, exposureState.dirTargetZ);
        float leanFactor;
        if (forceNoLean) {
            leanFactor = 0.0f;
        } else {
            float leanAlpha = transitionTicks <= 0.0f
                    ? 1.0f
                    : Mth.clamp((float) ((renderTimeTicks - exposureState.leanStartTime) / transitionTicks), 0.0f, 1.0f);
            leanFactor = Mth.lerp(leanAlpha, exposureState.leanStart, exposureState.leanTarget);
        }

        float lastBoost = exposureState.weatherBoost <= 0.0f
                ? 1.0f
                : Mth.clamp(exposureState.weatherBoost, 1.0f, 3.0f);
        float smoothing = Mth.clamp(cfg.windSmoothing, 0.0f, 1.0f);
        // Frame-rate independent smoothing: a per-tick factor s becomes 1 - (1 - s)^dt. For
        // example, s = 0.1 over 5 ticks gives 1 - 0.9^5 ≈ 0.41. Smoothing 0 takes the target
        // directly.
        float alpha = smoothing <= 0.0f ? 1.0f : (float) (1.0 - Math.pow(1.0 - smoothing, dt));
        float newBoost = alpha >= 1.0f ? weatherBoostTarget : Mth.lerp(alpha, lastBoost, weatherBoostTarget);
        // Within 0.01 of a calm target of 1, the boost snaps to exactly 1.
        if (weatherBoostTarget == 1.0f && Math.abs(newBoost - 1.0f) < 0.01f) {
            newBoost = 1.0f;
        }

        exposureState.windExposure = newExposure;
        exposureState.targetWindExposure = targetExposure;
        exposureState.weatherBoost = newBoost;
        // Direction components are clamped to -1..1 and lean to 0..1 before they are stored.
        exposureState.windDirX = Mth.clamp(dirX, -1.0f, 1.0f);
        exposureState.windDirZ = Mth.clamp(dirZ, -1.0f, 1.0f);
        exposureState.leanFactor = Mth.clamp(leanFactor, 0.0f, 1.0f);
        exposureState.lastLerpTime = renderTimeTicks;
        exposureState.rainActive = rainActive;
        exposureState.thunderActive = thunderActive;
        exposureState.snowActive = snowActive;
        exposureState.outdoors = outdoors;
        exposureState.applyIndoorSettings = indoorApplied;
        exposureState.weatherMode = weatherMode;
        // Speed eases last, after the other channels are stored; its result is copied into the
        // render state just below.
        updateSpeedMultiplier(exposureState, renderTimeTicks, speedTarget);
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
     * Same linear retargeting as exposure: a target more than 0.0001 away restarts the transition
     * from the current multiplier. It reads SwingingLanterns.CONFIG directly, and
     * getExposureTransitionTicks treats null as the 2-second default.
     */
    private static void updateSpeedMultiplier(ExposureState exposureState, double renderTimeTicks, float target) {
        if (Double.isNaN(exposureState.speedStartTime)) {
            exposureState.speedStartMultiplier = target;
            exposureState.targetSpeedMultiplier = target;
            exposureState.speedStartTime = renderTimeTicks;
            exposureState.speedMultiplier = target;
            return;
        }
        if (Math.abs(target - exposureState.targetSpeedMultiplier) > 0.0001f) {
            exposureState.speedStartMultiplier = exposureState.speedMultiplier;
            exposureState.targetSpeedMultiplier = target;
            exposureState.speedStartTime = renderTimeTicks;
        }
        float transitionTicks = getExposureTransitionTicks(SwingingLanterns.CONFIG);
        float alpha = transitionTicks <= 0.0f
                ? 1.0f
                : Mth.clamp((float) ((renderTimeTicks - exposureState.speedStartTime) / transitionTicks), 0.0f, 1.0f);
        exposureState.speedMultiplier = Mth.lerp(alpha, exposureState.speedStartMultiplier, exposureState.targetSpeedMultiplier);
    }

    /**
     * Creates the level cache and the position entry on first use. Keys are BlockPos.asLong, so
     * each position has one state per level.
     */
    private static ExposureState getExposureState(Level world, BlockPos pos) {
        WorldExposureCache cache = EXPOSURE_CACHES.get(world);
        if (cache == null) {
            cache = new WorldExposureCache();
            EXPOSURE_CACHES.put(world, cache);
        }
        long key = pos.asLong();
        ExposureState state = cache.states.get(key);
        if (state == null) {
            state = new ExposureState();
            cache.states.put(key, state);
        }
        return state;
    }

    /**
     * Drops one position, and drops the level entry too if that empties its map.
     */
    private static void clearExposureState(Level world, BlockPos pos) {
        WorldExposureCache cache = EXPOSURE_CACHES.get(world);
        if (cache == null) {
            return;
        }
        cache.states.remove(pos.asLong());
        if (cache.states.isEmpty()) {
            EXPOSURE_CACHES.remove(world);
        }
    }

    /**
     * Runs at most once every 5000 ms per level. It removes states idle for more than 20000 ms,
     * then the level entry if nothing is left. A level with no cache yet is skipped.
     */
    private static void pruneExposureCache(Level world, long nowMs) {
        WorldExposureCache cache = EXPOSURE_CACHES.get(world);
        if (cache == null || nowMs - cache.lastCleanupMs < EXPOSURE_CACHE_CLEANUP_MS) {
            return;
        }
        cache.lastCleanupMs = nowMs;
        long cutoff = nowMs - EXPOSURE_CACHE_TTL_MS;
        Iterator<ExposureState> it = cache.states.values().iterator();
        while (it.hasNext()) {
            if (it.next().lastUpdateMs < cutoff) {
                it.remove();
            }
        }
        if (cache.states.isEmpty()) {
            EXPOSURE_CACHES.remove(world);
        }
    }

    /**
     * Cubic ease 3t² - 2t³: 0 and 1 map to themselves, 0.5 stays 0.5, and 0.25 becomes 0.156.
     */
    private static float smoothStep(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Cumulative share of the chain rotation reached at fraction t down the chain. The exponent
     * moves from 1.45 for short chains to 1.05 for long ones; at t = 0.5 a short chain has reached
     * 0.5^1.45 ≈ 0.37.
     */
    private static float getChainBendFactor(float t, int chainCount) {
        float ease = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 1.45f, 1.05f);
        float bent = (float) Math.pow(ease, exponent);
        return Mth.clamp(bent, 0.0f, 1.0f);
    }

    /**
     * Same curve with a steeper exponent, 2.4 down to 1.85. At t = 0.5 on a short chain, only
     * 0.5^2.4 ≈ 0.19 of the lantern-only tilt has been applied.
     */
    private static float getLanternOffsetBendFactor(float t, int chainCount) {
        // Delay the lantern's own offset tilt toward the lower links; longer chains
        // bring it in earlier.
        float ease = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 2.4f, 1.85f);
        float bent = (float) Math.pow(ease, exponent);
        return Mth.clamp(bent, 0.0f, 1.0f);
    }

    /**
     * 0 for up to three links, rising by 1/8 per link to 1 at eleven or more; seven links give
     * 0.5.
     */
    private static float getRenderLongChainFactor(int chainCount) {
        float t = (Math.max(0, chainCount) - 3.0f) / 8.0f;
        return Mth.clamp(t, 0.0f, 1.0f);
    }

    /**
     * Builds one moving-block state and one item state for each vertical chain block directly
     * above, reusing list entries from earlier frames. It stops at the first block that is not a
     * vertical chain, trims both lists to the count found, and writes that count back into
     * chainCount so submit never indexes past them. Index 0 is the link just above the lantern.
     */
    private static void prepareChainRenderStates(SwingingLanternRenderState state, Level world, BlockPos pos,
            int chainCount, MovingBlockRenderState template, boolean virtualRenderLevel) {
        List<MovingBlockRenderState> chainRenders = state.chainMovingStates;
        List<ItemStackRenderState> chainItemRenders = state.chainItemRenderStates;
        // The light array only grows; submit reads it only at indexes below chainCount.
        if (state.chainLightCoords.length < chainCount) {
            state.chainLightCoords = new int[chainCount];
        }
        int used = 0;
        // With chain animation off or no chain, both lists are emptied and chainCount becomes 0.
        if (!LanternChainHelper.isChainAnimationEnabled() || chainCount <= 0) {
            while (chainRenders.size() > used) {
                chainRenders.remove(chainRenders.size() - 1);
            }
            while (chainItemRenders.size() > used) {
                chainItemRenders.remove(chainItemRenders.size() - 1);
            }
            state.chainCount = used;
            return;
        }
        for (int i = 1; i <= chainCount; i++) {
            BlockPos chainPos = pos.above(i);
            BlockState chainState = world.getBlockState(chainPos);
            // In renderer virtual worlds, normalize the chain above to a vertical chain state.
            if (virtualRenderLevel) {
                chainState = LanternChainHelper.asVerticalChain(chainState);
            }
            if (!LanternChainHelper.isVerticalChain(chainState)) {
                break;
            }
            MovingBlockRenderState chainState2;
            if (used < chainRenders.size()) {
                chainState2 = chainRenders.get(used);
            } else {
                chainState2 = new FullSizeLanternMovingBlockRenderState();
                chainRenders.add(chainState2);
            }
            chainState2.blockState = chainState;
            chainState2.blockPos = chainPos;
            chainState2.randomSeedPos = chainPos;
            chainState2.biome = world.getBiome(chainPos);
            chainState2.cardinalLighting = template.cardinalLighting;
            chainState2.lightEngine = template.lightEngine;
            ItemStackRenderState chainItemState;
            if (used < chainItemRenders.size()) {
                chainItemState = chainItemRenders.get(used);
            } else {
                chainItemState = new ItemStackRenderState();
                chainItemRenders.add(chainItemState);
            }
            updateChainItemRenderState(chainItemState, chainState, world, chainPos);
            // Light is sampled per link, since each link can sit in different light from the
            // lantern.
            state.chainLightCoords[used] = getPackedLight(world, chainPos);
            used++;
        }
        while (chainRenders.size() > used) {
            chainRenders.remove(chainRenders.size() - 1);
        }
        while (chainItemRenders.size() > used) {
            chainItemRenders.remove(chainItemRenders.size() - 1);
        }
        state.chainCount = used;
    }

    /**
     * Packs block light into bits 4 to 7 and sky light into bits 20 to 23, the usual lightmap
     * layout. Full light in both gives 240 | 15728640 = 15728880.
     */
    private static int getPackedLight(Level world, BlockPos pos) {
        return world.getBrightness(LightLayer.BLOCK, pos) << 4 | world.getBrightness(LightLayer.SKY, pos) << 20;
    }

    /**
     * Chain path used when physics offers no segments. It starts at the top of the highest link
     * and walks down one block per link, rotating at each link only by the bend added since the
     * link above. Both bend curves reach 1 at the bottom, so the stacked rotations total the full
     * chain tilt, yaw and spin plus the lantern's extra tilt.
     */
    private static void submitChainAndLantern(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector commands,
            int chainCount, float yaw, float chainTiltX, float chainTiltZ, float lanternTiltX, float lanternTiltZ, float spin) {
        if (chainCount <= 0 || state.chainMovingStates.isEmpty()) {
            return;
        }
        // Never draws more links than were prepared.
        int chainCountClamped = Math.min(chainCount, state.chainMovingStates.size());
        Object physicsPose = physicsPose(state);
        // Physics needs one segment per link plus one for the lantern.
        if (hasPhysicsSegments(physicsPose, chainCountClamped + 1)) {
            submitPhysicalChainAndLantern(state, matrices, commands, chainCountClamped, yaw, spin, physicsPose);
            return;
        }
        float prevChainBend = 0.0f;
        float prevOffsetBend = 0.0f;
        // Tilt the lantern has beyond the chain; zero when both come from the same procedural
        // value.
        float lanternOnlyTiltX = lanternTiltX - chainTiltX;
        float lanternOnlyTiltZ = lanternTiltZ - chainTiltZ;

        matrices.pushPose();
        // The origin is the horizontal centre at the top of the highest link, 1 + n blocks above
        // the lantern block's origin.
        matrices.translate(0.5f, 1.0f + chainCountClamped, 0.5f);
        applyContraptionGravityCorrection(state.virtualRenderLevel, state.movingFrameValid, matrices);
        for (int i = chainCountClamped - 1; i >= 0; i--) {
            // Distributed bend progression to emulate chain sag.
            float t = (float) (chainCountClamped - i) / chainCountClamped;
            t = Mth.clamp(t, 0.0f, 1.0f);
            float chainBend = getChainBendFactor(t, chainCountClamped);
            float offsetBend = getLanternOffsetBendFactor(t, chainCountClamped);
            // Only the increment is used, because each rotation stacks on those applied for the
            // links above.
            float segChainBend = chainBend - prevChainBend;
            float segOffsetBend = offsetBend - prevOffsetBend;
            prevChainBend = chainBend;
            prevOffsetBend = offsetBend;

            if (segChainBend != 0.0f || segOffsetBend != 0.0f) {
                float segTiltZ = chainTiltZ * segChainBend + lanternOnlyTiltZ * segOffsetBend;
                float segTiltX = chainTiltX * segChainBend + lanternOnlyTiltX * segOffsetBend;
                float segYaw = yaw * segChainBend;
                float segSpin = spin * segChainBend;

                matrices.rotate(Axis.YP.rotationDegrees(segYaw));
                matrices.rotate(Axis.ZP.rotationDegrees(segTiltZ));
                matrices.rotate(Axis.XP.rotationDegrees(segTiltX));
                matrices.rotate(Axis.YP.rotationDegrees(segSpin));
            }

            // Each link model is drawn from its block corner one block below the current hinge;
            // the hinge then moves down one block for the next link.
            matrices.pushPose();
            matrices.translate(-0.5f, -1.0f, -0.5f);
            submitChainModel(state, i, matrices, commands);
            matrices.popPose();
            matrices.translate(0.0f, -1.0f, 0.0f);
        }

        // Applies whatever share of the lantern-only tilt the link curves did not hand out.
        float tailBend = Math.max(0.0f, 1.0f - prevOffsetBend);
        if (tailBend > 0.0001f) {
            if (Math.abs(lanternOnlyTiltZ) > 0.0001f) {
                matrices.rotate(Axis.ZP.rotationDegrees(lanternOnlyTiltZ * tailBend));
            }
            if (Math.abs(lanternOnlyTiltX) > 0.0001f) {
                matrices.rotate(Axis.XP.rotationDegrees(lanternOnlyTiltX * tailBend));
            }
        }

        // The lantern hangs below the last hinge with the same half-pixel lift used by the
        // lone-lantern path.
        matrices.pushPose();
        matrices.translate(-0.5f, -1.0f, -0.5f);
        matrices.translate(0.0f, 0.03125f, 0.0f);
        submitLanternModel(state, matrices, commands);
        matrices.popPose();
        matrices.popPose();
    }

    /**
     * Physics path: each link is placed on its own at its segment start and turned from straight
     * down to its segment direction, so the links follow the simulated curve. Segment 0 is the top
     * link, which is prepared index n - 1. The lantern uses segment n and then turns by yaw +
     * spin.
     */
    private static void submitPhysicalChainAndLantern(SwingingLanternRenderState state, PoseStack matrices,
            SubmitNodeCollector commands, int chainCount, float yaw, float spin, Object physicsPoseRef) {
        if (!(physicsPoseRef instanceof LanternCollisionPhysics.State physicsPose)) {
            return;
        }

        matrices.pushPose();
        matrices.translate(0.5f, 1.0f + chainCount, 0.5f);
        applyContraptionGravityCorrection(state.virtualRenderLevel, state.movingFrameValid, matrices);
        for (int segment = 0; segment < chainCount; segment++) {
            int visualIndex = chainCount - 1 - segment;
            matrices.pushPose();
            matrices.translate(
                    physicsPose.renderSegmentStartX(segment),
                    physicsPose.renderSegmentStartY(segment),
                    physicsPose.renderSegmentStartZ(segment));
            matrices.rotate(segmentRotation(physicsPose, segment));
            matrices.translate(-0.5f, -1.0f, -0.5f);
            submitChainModel(state, visualIndex, matrices, commands);
            matrices.popPose();
        }

        int lanternSegment = chainCount;
        matrices.pushPose();
        matrices.translate(
                physicsPose.renderSegmentStartX(lanternSegment),
                physicsPose.renderSegmentStartY(lanternSegment),
                physicsPose.renderSegmentStartZ(lanternSegment));
        matrices.rotate(segmentRotation(physicsPose, lanternSegment));
        matrices.rotate(Axis.YP.rotationDegrees(yaw + spin));
        matrices.translate(-0.5f, -1.0f, -0.5f);
        matrices.translate(0.0f, 0.03125f, 0.0f);
        submitLanternModel(state, matrices, commands);
        matrices.popPose();
        matrices.popPose();
    }

    /**
     * The physics pose is ignored whenever physics is off in config, even if the render state
     * still holds one.
     */
    private static Object physicsPose(SwingingLanternRenderState state) {
        return SwingingLanterns.CONFIG.physicsEnabled ? state.physicsPose : null;
    }

    private static boolean hasPhysicsSegments(Object physicsPose, int requiredSegments) {
        return physicsPose instanceof LanternCollisionPhysics.State state && state.renderSegmentCount() >= requiredSegments;
    }

    /**
     * Rotation taking model down (0, -1, 0) onto the segment's direction. A segment that is
     * zero-length or not finite gives identity, and a segment pointing along +X gives a 90-degree
     * turn about Z.
     */
    private static Quaternionf segmentRotation(Object physicsPose, int segment) {
        if (!(physicsPose instanceof LanternCollisionPhysics.State state)) {
            return new Quaternionf();
        }
        float dx = state.renderSegmentEndX(segment) - state.renderSegmentStartX(segment);
        float dy = state.renderSegmentEndY(segment) - state.renderSegmentStartY(segment);
        float dz = state.renderSegmentEndZ(segment) - state.renderSegmentStartZ(segment);
        float lenSq = dx * dx + dy * dy + dz * dz;
        if (!Float.isFinite(lenSq) || lenSq < 1.0e-8f) {
            return new Quaternionf();
        }
        float invLen = Mth.invSqrt(lenSq);
        return new Quaternionf().rotationTo(
                0.0f, -1.0f, 0.0f,
                dx * invLen, dy * invLen, dz * invLen);
    }

    /**
     * In virtual worlds, when physics is off or no moving frame was found, the pose is turned so
     * the model's down points along world down.
     */
    private static void applyContraptionGravityCorrection(boolean virtualRenderLevel, boolean movingFrameValid, PoseStack matrices) {
        if (virtualRenderLevel && (!SwingingLanterns.CONFIG.physicsEnabled || !movingFrameValid)) {
            Quaternionf worldDownRotation = getContraptionGravityCorrection(matrices);
            if (worldDownRotation != null) {
                matrices.rotate(worldDownRotation);
            }
        }
    }

    /**
     * Virtual-world lanterns get at least 1, so they sway even when sampled as indoors.
     */
    private static float getEffectiveWindFactor(Level world, ExposureState effectiveExposureState) {
        float scale = effectiveExposureState.windExposure * effectiveExposureState.weatherBoost;
        if (isVirtualRenderLevel(world)) {
            return Math.max(scale, 1.0f);
        }
        return scale;
    }

    /**
     * A ClientLevel is used as is; any other level falls back to the main client level.
     */
    private static ClientLevel getBackingClientLevel(Level world) {
        if (world instanceof ClientLevel clientLevel) {
            return clientLevel;
        }
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.level;
    }

    /**
     * A level counts as virtual when its class name contains VirtualRenderWorld or SubLevel, or
     * when it is a client-side level other than the main client level.
     */
    private static boolean isVirtualRenderLevel(Level world) {
        if (world == null) {
            return false;
        }
        String className = world.getClass().getName();
        if (className.contains("VirtualRenderWorld") || className.contains("SubLevel")) {
            return true;
        }

        ClientLevel mainWorld = Minecraft.getInstance().level;
        return mainWorld != null && world != mainWorld && world.isClientSide();
    }

    /**
     * Limit is 8 degrees minus 0.6 per link, kept within 4..8: three links give ±6.2, and seven or
     * more give ±4.
     */
    private static float clampContraptionTilt(float angle, int chainCount) {
        float maxAngle = Mth.clamp(
                CONTRAPTION_MAX_TILT_DEGREES - Math.max(0, chainCount) * CONTRAPTION_TILT_REDUCTION_PER_CHAIN,
                CONTRAPTION_MIN_TILT_DEGREES,
                CONTRAPTION_MAX_TILT_DEGREES);
        return Mth.clamp(angle, -maxAngle, maxAngle);
    }

    /**
     * Clears all static client lantern state: exposure caches, physics, the render clock, particle
     * poses and follows, any pending particle entry, and the chandelier caches.
     */
    public static void clearClientState() {
        EXPOSURE_CACHES.clear();
        LanternCollisionPhysics.clearClientState();
        LanternRenderClock.reset();
        LanternParticlePoses.clear();
        LanternParticleFollow.clear();
        LanternParticlePosePublisher.cancelEntry();
        AuroraChandelierDraw.clearCaches();
    }

    /**
     * Eased values run on the lantern render clock, which is told whether the game is paused,
     * rather than on world game time.
     */
    private static double getRenderTimeTicks() {
        Minecraft mc = Minecraft.getInstance();
        boolean paused = mc != null && mc.isPaused();
        return LanternRenderClock.ticks(paused, Util.getMillis());
    }

    /**
     * Finds world down in the current pose's local space by inverting the normal matrix, then
     * returns the rotation from local down onto it. It returns null for a singular matrix, a
     * degenerate result, or when local down is already within about 1.8 degrees (cosine 0.9995) of
     * world down.
     */
    private static Quaternionf getContraptionGravityCorrection(PoseStack matrices) {
        Matrix3f inverseNormal = new Matrix3f(matrices.last().normal());
        if (Math.abs(inverseNormal.determinant()) < 1.0e-6f) {
            return null;
        }
        inverseNormal.invert();
        Vector3f worldDown = inverseNormal.transform(new Vector3f(0.0f, -1.0f, 0.0f));
        float lenSq = worldDown.lengthSquared();
        if (!Float.isFinite(lenSq) || lenSq < 1.0e-6f) {
            return null;
        }
        worldDown.normalize();
        if (-worldDown.y() > 0.9995f) {
            return null;
        }
        return new Quaternionf().rotationTo(0.0f, -1.0f, 0.0f, worldDown.x(), worldDown.y(), worldDown.z());
    }

    /**
     * Draws one link. When its item state holds geometry, the link is drawn from it, centred by
     * the half-block offset and lit with its own light, or with the lantern's light if none was
     * stored. Otherwise it is drawn as a moving block.
     */
    private static void submitChainModel(SwingingLanternRenderState state, int visualIndex, PoseStack matrices, SubmitNodeCollector commands) {
        if (visualIndex < state.chainItemRenderStates.size()) {
            ItemStackRenderState itemState = state.chainItemRenderStates.get(visualIndex);
            if (!itemState.isEmpty()) {
                matrices.pushPose();
                try {
                    matrices.translate(0.5F, 0.5F, 0.5F);
                    int light = visualIndex < state.chainLightCoords.length ? state.chainLightCoords[visualIndex] : state.lightCoords;
                    itemState.submit(matrices, commands, light, OverlayTexture.NO_OVERLAY, 0);
                } finally {
                    matrices.popPose();
                }
                return;
            }
        }
        commands.submitMovingBlock(matrices, state.chainMovingStates.get(visualIndex), 0);
    }

    /**
     * Every submitted lantern either captures or cancels the publisher entry, so no entry is left
     * over from a lantern drawn earlier.
     */
    private static void capturePoseForParticles(SwingingLanternRenderState state, PoseStack matrices) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel world = minecraft == null ? null : minecraft.level;
        // Only main-world lanterns within animateTick reach of the player publish a particle pose.
        if (state.particlePoseEligible && world != null
                && minecraft.player != null && state.blockPos != null && state.particlePoseBlock != null
                && LanternParticlePosePublisher.withinAnimateTickReach(
                        state.blockPos.getX(), state.blockPos.getY(), state.blockPos.getZ(),
                        minecraft.player.getBlockX(), minecraft.player.getBlockY(),
                        minecraft.player.getBlockZ())) {
            LanternParticlePosePublisher.captureEntry(
                    world, state.blockPos.asLong(), state.particlePoseBlock,
                    world.getGameTime(), matrices.last().pose());
        } else {
            LanternParticlePosePublisher.cancelEntry();
        }
    }

    /**
     * Publishes the final body pose for particles, then draws by the first path that applies: item
     * state with block geometry, chandelier draw, full-size model redraw, or plain moving-block
     * submission. The breaking overlay is drawn on top from the model's parts.
     */
    private static void submitLanternModel(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector commands) {
        if (state.movingState == null) {
            return;
        }
        LanternParticlePosePublisher.publishBody(matrices.last().pose());
        if (!state.itemRenderState.isEmpty()) {
            matrices.pushPose();
            try {
                matrices.translate(0.5F, 0.5F, 0.5F);
                state.itemRenderState.submit(matrices, commands, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            } finally {
                matrices.popPose();
            }
        } else if (state.chandelier && submitChandelier(state, matrices, commands)) {
            // Chandelier branch handled it.
        } else {
            if (MovingBlockDrawRouting.isRedrawnByRendererApi()) {
                ClientLanternRenderHelper.submitFullSizeModel(state.movingState, state.lightCoords, matrices, commands);
            } else {
                commands.submitMovingBlock(matrices, state.movingState, 0);
            }
        }
        // Draw the breaking overlay over the swung model.
        if (state.crumbleStage >= 0 && state.movingState.blockState != null && state.movingState.blockPos != null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return;
            }
            BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
            BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(models.get(state.movingState.blockState));
            if (model == null) {
                return;
            }
            List<BlockStateModelPart> parts = new ArrayList<>();
            // Seeded from the position so the overlay picks the same parts as the drawn model.
            RandomSource random = RandomSource.create(Mth.getSeed(state.movingState.blockPos));
            model.collectParts(random, parts);
            if (parts.isEmpty()) {
                return;
            }
            commands.submitBreakingBlockModel(matrices, parts, state.crumbleStage, true);
        }
    }

    /**
     * Returns false when no client or block state is available, letting the caller fall back to
     * the regular model path; otherwise it returns the chandelier drawer's own result.
     */
    private static boolean submitChandelier(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector commands) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || state.movingState.blockState == null) {
            return false;
        }
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(mc.getModelManager().getBlockStateModelSet().get(state.movingState.blockState));
        return AuroraChandelierDraw.submit(model, state.movingState, state.chandelierRenderData, state.lightCoords, matrices, commands);
    }

    private static ItemStack createLanternItemStack(Block block) {
        return new ItemStack(block);
    }

    /**
     * Holder class, so the lantern stack map is built the first time it is used rather than when
     * this renderer class loads.
     */
    private static final class LanternItemStacksHolder {
        private static final Map<Block, ItemStack> STACKS = createLanternItemStacks();
    }

    /**
     * Chain stacks are created on demand per block and kept; the identity map matches Block
     * instances by reference.
     */
    private static final class ChainItemStacksHolder {
        private static final Map<Block, ItemStack> STACKS = new IdentityHashMap<>();

        private static ItemStack get(Block block) {
            return STACKS.computeIfAbsent(block, SwingingLanternRenderer::createLanternItemStack);
        }
    }

    /**
     * Fixed, unmodifiable map from the vanilla lantern, the soul lantern, and every copper and
     * waxed copper stage to an item stack. Only these blocks are drawn through the item path.
     */
    private static Map<Block, ItemStack> createLanternItemStacks() {
        Map<Block, ItemStack> stacks = new IdentityHashMap<>();
        putLanternItemStack(stacks, Blocks.LANTERN);
        putLanternItemStack(stacks, Blocks.SOUL_LANTERN);
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.weathering().unaffected());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.weathering().exposed());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.weathering().weathered());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.weathering().oxidized());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.waxed().unaffected());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.waxed().exposed());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.waxed().weathered());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.waxed().oxidized());
        return Collections.unmodifiableMap(stacks);
    }

    private static void putLanternItemStack(Map<Block, ItemStack> stacks, Block block) {
        stacks.put(block, createLanternItemStack(block));
    }

    /**
     * Lanterns missing from the map get a cleared item state and fall back to the chandelier or
     * moving-block path. The others get a resolved item model whose geometry is then swapped for
     * the block-state model.
     */
    private static void updateLanternItemRenderState(SwingingLanternRenderState state, BlockState lanternState, Level world, BlockPos pos) {
        ItemStack stack = LanternItemStacksHolder.STACKS.get(lanternState.getBlock());
        if (stack == null) {
            state.itemRenderState.clear();
            return;
        }
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                state.itemRenderState,
                stack,
                ItemDisplayContext.NONE,
                world,
                null,
                pos.hashCode());
        replaceItemGeometryWithBlockStateModel(state.itemRenderState, lanternState, world, pos);
    }

    /**
     * A block with no item form gives an empty stack, which clears the state and sends the link to
     * moving-block drawing.
     */
    private static void updateChainItemRenderState(ItemStackRenderState itemState, BlockState chainState, Level world, BlockPos pos) {
        ItemStack stack = ChainItemStacksHolder.get(chainState.getBlock());
        if (stack.isEmpty()) {
            itemState.clear();
            return;
        }
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                itemState,
                stack,
                ItemDisplayContext.NONE,
                world,
                null,
                pos.hashCode());
        replaceItemGeometryWithBlockStateModel(itemState, chainState, world, pos);
    }

    /**
     * Replaces the item geometry in the first layer with the block-state model's quads, clears the
     * other active layers, and fills the layer's tint list for the tinted quads.
     */
    private static void replaceItemGeometryWithBlockStateModel(ItemStackRenderState itemState, BlockState state, Level world, BlockPos pos) {
        if (itemState.isEmpty()) {
            return;
        }

        // A missing model, no parts, unusable layer data or no quads all clear the state, which
        // makes the caller draw the block another way.
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state));
        if (model == null) {
            itemState.clear();
            return;
        }

        List<BlockStateModelPart> parts = new ArrayList<>();
        // Parts are picked with the position seed, matching the breaking overlay.
        model.collectParts(RandomSource.create(Mth.getSeed(pos)), parts);
        if (parts.isEmpty()) {
            itemState.clear();
            return;
        }

        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) itemState;
        int layerCount = accessor.swinginglanterns$getActiveLayerCount();
        ItemStackRenderState.LayerRenderState[] layers = accessor.swinginglanterns$getLayers();
        if (layerCount <= 0 || layers.length < layerCount) {
            itemState.clear();
            return;
        }
        for (int i = 0; i < layerCount; i++) {
            layers[i].setQuads(ItemQuads.EMPTY);
            layers[i].tintLayers().clear();
            layers[i].setParticleMaterial(model.particleMaterial());
        }
        List<BakedQuad> quads = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            // Unculled quads (null face) plus all six face lists make up the full model.
            quads.addAll(part.getQuads(null));
            for (Direction direction : Direction.values()) {
                quads.addAll(part.getQuads(direction));
            }
        }
        if (quads.isEmpty()) {
            itemState.clear();
            return;
        }
        layers[0].setQuads(ItemQuads.split(quads));
        applyBlockTints(layers[0], quads, state, world, pos);
    }

    /**
     * Adds one tint entry for each index from 0 to the highest tint index used. Quads with tint
     * indices 0 and 2 produce three entries, index 1 included. With no tinted quads the list stays
     * empty.
     */
    private static void applyBlockTints(ItemStackRenderState.LayerRenderState layer, List<BakedQuad> quads,
            BlockState state, Level world, BlockPos pos) {
        int maxTint = -1;
        for (BakedQuad quad : quads) {
            if (quad.materialInfo().isTinted()) {
                maxTint = Math.max(maxTint, quad.materialInfo().tintIndex());
            }
        }
        if (maxTint < 0) {
            return;
        }
        List<BlockTintSource> sources = Minecraft.getInstance().getBlockColors().getTintSources(state);
        BlockAndTintGetter tintGetter = world instanceof BlockAndTintGetter getter ? getter : null;
        IntList tints = layer.tintLayers();
        for (int index = 0; index <= maxTint; index++) {
            // Indices without a tint source get -1 (untinted); known sources use the world
            // color when the level can provide it.
            BlockTintSource source = index < sources.size() ? sources.get(index) : null;
            int argb = source == null
                    ? -1
                    : tintGetter == null ? source.color(state) : source.colorInWorld(state, tintGetter, pos);
            tints.add(argb);
        }
    }

    /**
     * Implements the helper's full-size marker interface; extractRenderState replaces movingState
     * whenever it is not this type.
     */
    private static final class FullSizeLanternMovingBlockRenderState extends MovingBlockRenderState implements ClientLanternRenderHelper.FullSizeMovingBlockRenderState {
    }

    /**
     * Returns the render state to a non-lantern baseline: no moving state, so submit draws
     * nothing; NaN timestamps; and neutral multipliers.
     */
    private static void reset(SwingingLanternRenderState state) {
        state.hanging = false;
        state.wallLantern = false;
        state.particlePoseEligible = false;
        state.particlePoseBlock = null;
        state.chainCount = 0;
        state.chainMovingStates.clear();
        state.chainItemRenderStates.clear();
        state.chainTiltX = 0.0f;
        state.chainTiltZ = 0.0f;
        state.tiltX = 0.0f;
        state.tiltZ = 0.0f;
        state.yaw = 0.0f;
        state.spin = 0.0f;
        state.crumbleStage = -1;
        state.movingState = null;
        state.chandelier = false;
        state.chandelierRenderData = null;
        state.itemRenderState.clear();
        state.windExposure = 0.0f;
        state.targetWindExposure = 0.0f;
        state.speedMultiplier = 1.0f;
        state.targetSpeedMultiplier = 1.0f;
        state.hitWindBlend = 1.0f;
        state.lastHitWindBlendTime = Double.NaN;
        state.lastWindLerpTime = Double.NaN;
        state.lastPhaseTime = Double.NaN;
        state.windPhase = 0.0;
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
    }

    /**
     * 12 blocks when there is no config; clamped to 4..40.
     */
    private static float getRaycastLength(LanternConfig cfg) {
        float length = cfg != null ? cfg.windRaycastLength : 12.0f;
        return Mth.clamp(length, 4.0f, 40.0f);
    }

    /**
     * The downward floor search reaches at most 10 blocks.
     */
    private static double getDownRayLength(float maxRaycastLength) {
        return Math.min(maxRaycastLength, 10.0f);
    }

    /**
     * Dimensions without sky light report openness 0 and skylightBlocked true without casting any
     * ray. Otherwise, with the check enabled, skylightBlocked is set when no ray was clear.
     */
    private static WindSample computeWindSample(Level world, BlockPos pos, float maxRaycastLength, boolean skylightCheckEnabled) {
        double downRayLength = getDownRayLength(maxRaycastLength);
        boolean hasSkyLight = world.dimensionType().hasSkyLight();
        if (!hasSkyLight) {
            return new WindSample(0.0f, 0.0f, 0.0f, 0, 0, false, false, maxRaycastLength, downRayLength, Double.NaN, false, true);
        }

        Vec3 basePos = Vec3.atCenterOf(pos);
        WindRaycastSample raycastSample = sampleHorizontalOpenSpace(world, basePos, pos, maxRaycastLength, downRayLength);
        boolean skylightBlocked = skylightCheckEnabled && raycastSample.openness() <= 0.0f;

        return new WindSample(raycastSample.openness(), raycastSample.dirX(), raycastSample.dirZ(),
                raycastSample.originClearCount(), raycastSample.floorClearCount(), raycastSample.hasFloor(),
                raycastSample.usedFloorRays(), raycastSample.raycastLength(), raycastSample.downRayLength(),
                raycastSample.floorHitY(), true, skylightBlocked);
    }

    /**
     * Casts four rays from the block centre, skipping the lantern's own block. Only when none is
     * clear and a floor exists does it cast four more from just above the floor top. Openness is 1
     * if any ray is clear, else 0. Direction is the difference between clear sides, halved when a
     * floor exists: only east clear gives dirX 1 without a floor and 0.5 with one.
     */
    private static WindRaycastSample sampleHorizontalOpenSpace(Level world, Vec3 basePos, BlockPos pos, float maxRaycastLength, double downRayLength) {
        FloorHit floorHit = findFloorBelow(world, pos, basePos, downRayLength);
        boolean hasFloor = floorHit != null;
        double floorHitY = hasFloor ? floorHit.hitY() : Double.NaN;

        int eastOpen = 0;
        int westOpen = 0;
        int southOpen = 0;
        int northOpen = 0;
        int originClear = 0;
        int floorClear = 0;

        boolean anyClear = false;
        for (Vec3 dir : HORIZONTAL_DIRS) {
            Vec3 end = basePos.add(dir.scale(maxRaycastLength));
            if (isLineClearIgnoringSoftBlocks(world, basePos, end, pos)) {
                anyClear = true;
                originClear++;
                if (dir.x() > 0) {
                    eastOpen++;
                } else if (dir.x() < 0) {
                    westOpen++;
                } else if (dir.z() > 0) {
                    southOpen++;
                } else {
                    northOpen++;
                }
            }
        }

        boolean usedFloorRays = false;
        if (!anyClear && hasFloor) {
            usedFloorRays = true;
            Vec3 floorOrigin = new Vec3(pos.getX() + 0.5, floorHit.hitY() + 0.001, pos.getZ() + 0.5);
            for (Vec3 dir : HORIZONTAL_DIRS) {
                Vec3 end = floorOrigin.add(dir.scale(maxRaycastLength));
                if (isLineClearIgnoringSoftBlocks(world, floorOrigin, end, null)) {
                    anyClear = true;
                    floorClear++;
                    if (dir.x() > 0) {
                        eastOpen++;
                    } else if (dir.x() < 0) {
                        westOpen++;
                    } else if (dir.z() > 0) {
                        southOpen++;
                    } else {
                        northOpen++;
                    }
                }
            }
        }

        if (!anyClear) {
            return new WindRaycastSample(0.0f, 0.0f, 0.0f, originClear, floorClear, hasFloor, usedFloorRays,
                    maxRaycastLength, downRayLength, floorHitY);
        }

        // Lanterns with a floor below get their directional response halved.
        float perDirMax = hasFloor ? 2.0f : 1.0f;
        // Each side is counted at most once, because floor rays run only when no origin ray was
        // clear, so the difference lies within -1..1 before division.
        float dirX = Mth.clamp((eastOpen - westOpen) / perDirMax, -1.0f, 1.0f);
        float dirZ = Mth.clamp((southOpen - northOpen) / perDirMax, -1.0f, 1.0f);

        return new WindRaycastSample(1.0f, dirX, dirZ, originClear, floorClear, hasFloor, usedFloorRays,
                maxRaycastLength, downRayLength, floorHitY);
    }

    /**
     * Scans straight down from the block below the lantern through ceil(maxDistance) + 1 blocks,
     * 11 for the 10-block default. It returns the first block with a non-empty collision shape
     * whose top is above its base, with hitY at that top; a bottom slab at y 60 gives 60.5.
     */
    private static FloorHit findFloorBelow(Level world, BlockPos pos, Vec3 start, double maxDistance) {
        int maxDown = (int) Math.ceil(maxDistance);
        int startY = pos.getY() - 1;
        int endY = pos.getY() - maxDown - 1;
        for (int y = startY; y >= endY; y--) {
            BlockPos check = new BlockPos(pos.getX(), y, pos.getZ());
            if (check.equals(pos)) {
                continue;
            }
            BlockState state = world.getBlockState(check);
            VoxelShape shape = state.getCollisionShape(world, check);
            if (shape.isEmpty()) {
                continue;
            }
            double localHeight = shape.max(Direction.Axis.Y);
            if (localHeight <= 0.0) {
                continue;
            }
            double hitY = check.getY() + localHeight;
            return new FloorHit(check, hitY);
        }
        return null;
    }

    private static boolean isLineClearIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos lanternPos) {
        BlockHitResult result = raycastIgnoringSoftBlocks(world, start, end, lanternPos);
        return result.getType() == HitResult.Type.MISS;
    }

    /**
     * Block raycast that skips the lantern's own block and config-ignored blocks. On an ignored
     * hit it steps just past that block's cube and clips again from there. At most 24 hits are
     * skipped; a ray still blocked only by ignored blocks after that is reported as a miss.
     */
    private static BlockHitResult raycastIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos lanternPos) {
        Vec3 current = start;
        Vec3 vec = end.subtract(start);
        double length = vec.length();
        // A zero-length ray counts as clear.
        if (length <= 0.0001) {
            return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
        }

        Vec3 dir = vec.normalize();
        double traveled = 0.0;

        // Hard cap on how far we're willing to skip through ignorable blocks in one ray.
        // This prevents excessive work if someone configures an extremely large raycast length
        // in a world fully filled with config-ignored blocks.
        final int MAX_PASSES = 24;

        for (int pass = 0; pass < MAX_PASSES && traveled < length; pass++) {
            BlockHitResult hit = raycast(world, current, end);
            if (hit.getType() == HitResult.Type.MISS) {
                return hit;
            }
            BlockPos hitPos = hit.getBlockPos();
            if (!isIgnoredRaycastBlock(world, hitPos, lanternPos)) {
                return hit;
            }

            // Continue forward along the ray until we're fully past this block. We do this in
            // world-space continuous distance (not just per-pass "one block") so large raycast
            // lengths can traverse multiple ignorable blocks.
            double segment = advancePastBlock(current, dir, hitPos);
            // The slab step returns 0 when the ray does not cross the hit cube ahead of current.
            if (segment <= 0.0) {
                // Fallback: nudge forward using the hit distance (slightly inflated so we can't
                // get stuck forever on pathological shapes/precision).
                double hitDist = hit.getLocation().distanceTo(current);
                segment = Math.max(RAYCAST_ADVANCE_EPSILON, hitDist + RAYCAST_ADVANCE_EPSILON);
            }
            traveled += segment;
            // Stepping past the end means nothing solid lies before it, so the ray is a miss.
            if (traveled >= length) {
                return BlockHitResult.miss(end, hit.getDirection(), BlockPos.containing(end));
            }
            current = start.add(dir.scale(traveled));
        }
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /**
     * The lantern's own block is always skipped when a lantern position is given; every other
     * block follows the ignore config, or the built-in default when no config is loaded.
     */
    private static boolean isIgnoredRaycastBlock(Level world, BlockPos blockPos, BlockPos lanternPos) {
        if (lanternPos != null && blockPos.equals(lanternPos)) {
            return true;
        }
        RaycastIgnoreConfig cfg = SwingingLanterns.RAYCAST_IGNORE_CONFIG;
        BlockState state = world.getBlockState(blockPos);
        if (cfg != null) {
            return cfg.isIgnored(state);
        }
        return RaycastIgnoreConfig.isDefaultIgnored(state);
    }

    /**
     * Clips against collider shapes only, ignoring fluids. The collision context comes from the
     * camera entity, else the player, else an empty context.
     */
    private static BlockHitResult raycast(Level world, Vec3 start, Vec3 end) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getCameraEntity() != null) {
            return world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    mc.getCameraEntity()));
        }
        if (mc.player != null) {
            return world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    mc.player));
        }
        return world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
    }

    /**
     * Distance from origin along dir to where the ray leaves the unit cube at blockPos, plus 0.01.
     * Returns 0 when the ray misses the cube or the exit lies behind the origin. Origin (0.5, 0.5,
     * 0.5) heading +X toward block (3, 0, 0) enters at 2.5 and exits at 3.5, giving 3.51.
     */
    private static double advancePastBlock(Vec3 origin, Vec3 dir, BlockPos blockPos) {
        double minX = blockPos.getX();
        double minY = blockPos.getY();
        double minZ = blockPos.getZ();
        double maxX = minX + 1.0;
        double maxY = minY + 1.0;
        double maxZ = minZ + 1.0;

        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;

        // Slab intersection for a unit cube.
        // X
        double dx = dir.x();
        if (Math.abs(dx) < 1.0e-12) {
            if (origin.x() < minX || origin.x() > maxX) return 0.0;
        } else {
            double t1 = (minX - origin.x()) / dx;
            double t2 = (maxX - origin.x()) / dx;
            double tNear = Math.min(t1, t2);
            double tFar = Math.max(t1, t2);
            tMin = Math.max(tMin, tNear);
            tMax = Math.min(tMax, tFar);
            if (tMax < tMin) return 0.0;
        }

        // Y
        double dy = dir.y();
        if (Math.abs(dy) < 1.0e-12) {
            if (origin.y() < minY || origin.y() > maxY) return 0.0;
        } else {
            double t1 = (minY - origin.y()) / dy;
            double t2 = (maxY - origin.y()) / dy;
            double tNear = Math.min(t1, t2);
            double tFar = Math.max(t1, t2);
            tMin = Math.max(tMin, tNear);
            tMax = Math.min(tMax, tFar);
            if (tMax < tMin) return 0.0;
        }

        // Z
        double dz = dir.z();
        if (Math.abs(dz) < 1.0e-12) {
            if (origin.z() < minZ || origin.z() > maxZ) return 0.0;
        } else {
            double t1 = (minZ - origin.z()) / dz;
            double t2 = (maxZ - origin.z()) / dz;
            double tNear = Math.min(t1, t2);
            double tFar = Math.max(t1, t2);
            tMin = Math.max(tMin, tNear);
            tMax = Math.min(tMax, tFar);
            if (tMax < tMin) return 0.0;
        }

        // Require an intersection whose exit point lies ahead of the origin along the ray.
        if (tMax < tMin || tMax <= 0.0) {
            return 0.0;
        }

        // Add a tiny epsilon to step just past the block boundary and avoid re-hitting the same face.
        return tMax + RAYCAST_ADVANCE_EPSILON;
    }

    /**
     * Boost is 1 plus rain level × 0.6 (or the snow boost, at most 0.6, while snowing) plus
     * thunder level × 0.6, clamped to 1..2.2. Rain at 0.5 without thunder gives 1.3.
     */
    private static float computeWeatherBoost(float rainLevel, float thunderLevel, boolean snowing, float rainBoost) {
        float effectiveRainBoost = snowing ? Mth.clamp(rainBoost, 0.0f, RAIN_WEATHER_BOOST) : RAIN_WEATHER_BOOST;
        float rainContribution = rainLevel * effectiveRainBoost;
        float thunderContribution = thunderLevel * RAIN_WEATHER_BOOST;
        float boost = 1.0f + rainContribution + thunderContribution;
        return Mth.clamp(boost, 1.0f, 2.2f);
    }

    /**
     * Biomes without precipitation never count as snowing; otherwise the biome decides by position
     * and sea level.
     */
    private static boolean isSnowingAt(Level world, BlockPos pos) {
        var biome = world.getBiome(pos).value();
        if (!biome.hasPrecipitation()) {
            return false;
        }
        return biome.getPrecipitationAt(pos, world.getSeaLevel()) == Biome.Precipitation.SNOW;
    }

    /**
     * Fallback stage taken from the client level's destruction progress at this position, using
     * the set's last entry; -1 when there is none.
     */
    private static int getFallbackCrumbleStage(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return -1;
        }
        var progress = mc.level.destructionProgress();
        SortedSet<BlockDestructionProgress> set = progress.get(pos.asLong());
        if (set == null || set.isEmpty()) {
            return -1;
        }
        BlockDestructionProgress info = set.last();
        return info != null ? info.getProgress() : -1;
    }

    /**
     * Wind raycast result kept per lantern between samples, plus sky-light flags; it is copied
     * into the debug fields each frame.
     */
    private record WindSample(float openness, float dirX, float dirZ, int originClearCount, int floorClearCount,
                              boolean hasFloor, boolean usedFloorRays, float raycastLength, double downRayLength,
                              double floorHitY, boolean hasSkyLight, boolean skylightBlocked) {
    }

    private record WindRaycastSample(float openness, float dirX, float dirZ, int originClearCount, int floorClearCount,
                                     boolean hasFloor, boolean usedFloorRays, float raycastLength, double downRayLength,
                                     double floorHitY) {
    }

    /**
     * The floor block and the world Y of its collision top.
     */
    private record FloorHit(BlockPos pos, double hitY) {
    }

    /**
     * Per-level map from packed position to state, plus the time of the last prune.
     */
    private static final class WorldExposureCache {
        private final Long2ObjectOpenHashMap<ExposureState> states = new Long2ObjectOpenHashMap<>();
        private long lastCleanupMs;
    }

    /**
     * Everything carried between frames for one lantern position. NaN time fields mean the channel
     * has not been seeded yet; each start/target pair holds the from and to values of an active
     * linear transition.
     */
    private static final class ExposureState {
        /**
         * Physics state owned by this entry; it is typed as Object and cast at each use.
         */
        private final Object collisionPhysics = new LanternCollisionPhysics.State();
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
        /**
         * 0 never equals a real interval (at least 10), so the first extraction sets the offset
         * and samples immediately.
         */
        private int windSampleInterval = 0;
        private int windSampleOffset = 0;
        /**
         * Long.MIN_VALUE, so no world tick can equal it before the first sample.
         */
        private long lastWindSampleTick = Long.MIN_VALUE;
        private WindSample windSample;
        private float hitWindBlend = 1.0f;
        private double lastHitWindBlendTime = Double.NaN;
        /**
         * Wall-clock milliseconds of the last touch, compared against the cutoff in
         * pruneExposureCache.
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
