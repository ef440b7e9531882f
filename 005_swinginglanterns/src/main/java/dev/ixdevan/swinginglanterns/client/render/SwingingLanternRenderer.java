/*
 * Draws hanging lanterns, and wall lanterns handed over by a takeover helper, as a swaying body
 * with an optional hanging chain. Each lantern gets an ExposureState from a per-level cache keyed
 * by packed block position. render first refreshes that state: raycast openness is sampled on a
 * staggered tick interval and exposure, wind direction, lean, weather boost and speed are smoothed
 * toward targets. It then advances a wrapped wind phase and turns it into tilt, yaw and spin. When
 * physics is on, the collision solver in that state can replace the procedural angles with solved
 * segment directions. The pose is drawn either as one body about its pivot or link by link down
 * the chain, followed by the crumbling overlay; a separate static entry point draws the sampling
 * rays for the debug overlay.
 */
package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.compat.fwa.FancyWorldAnimationsCompat;
import dev.ixdevan.swinginglanterns.client.compat.shine.ShineBloomCompat;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.client.util.LanternParticleFollow;
import dev.ixdevan.swinginglanterns.client.util.LanternParticlePosePublisher;
import dev.ixdevan.swinginglanterns.client.util.LanternParticlePoses;
import dev.ixdevan.swinginglanterns.client.util.LanternPhaseOffset;
import dev.ixdevan.swinginglanterns.client.util.LanternRenderClock;
import dev.ixdevan.swinginglanterns.client.util.SableCompatClientHelper;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.RaycastIgnoreConfig;
import dev.ixdevan.swinginglanterns.mixin.client.WorldRendererAccessor;
import dev.ixdevan.swinginglanterns.physics.LanternAttackClick;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Block entity renderer that makes a swinging lantern sway in the wind.
 *
 * <p>Animation inputs:</p>
 * <ul>
 *   <li>Config values from {@link SwingingLanterns#CONFIG}.</li>
 *   <li>A per-block phase offset derived from the block position via {@link LanternPhaseOffset}.</li>
 *   <li>The render clock from {@link LanternRenderClock}.</li>
 *   <li>Optional collision physics state for hits, entity contact and moving frames.</li>
 * </ul>
 *
 * <p>Exposure logic (openness sampling):</p>
 * <ul>
 *   <li>Sample periodically at the configured rate.</li>
 *   <li>Cast 4 horizontal rays from the lantern center; if all are blocked, cast 4 more from the floor below.</li>
 *   <li>Outdoor lanterns catch wind; rain and thunder boost it; night and snow adjust it.</li>
 *   <li>Indoor lanterns use the configured indoor intensity and speed.</li>
 * </ul>
 */
public class SwingingLanternRenderer implements BlockEntityRenderer<BlockEntity> {
    /**
     * Taken from the provider context; used for model lookup, breaking textures, tessellation and
     * the single-block fallback in every draw path below.
     */
    private final BlockRenderDispatcher blockRenderManager;
    /**
     * One shared random source for damage-model tessellation; the per-position seed passed next to
     * it keeps random model variants matching the block in the world.
     */
    private static final RandomSource DAMAGE_RANDOM = RandomSource.create();

    /**
     * One ItemStack per Block, made on first use by renderBlockModelWithItemIdentity and reused on
     * later frames; keys are compared by reference.
     */
    private final java.util.Map<Block, ItemStack> blockItemIdentityStacks = new IdentityHashMap<>();

    /**
     * Radians added per tick at speed 1 and multiplier 1, so one full 2π sway cycle takes about
     * 62.8 ticks.
     */
    private static final double PHASE_SPEED_PER_TICK = 0.1D;
    private static final double PHASE_WRAP = Math.PI * 2.0D;
    private static final RenderType DEBUG_RAY_LAYER = RenderType.lines();
    /**
     * Multiplies the weather target when the night option is on; the product is clamped to 1..3
     * afterwards, so with no weather the result is 1.1.
     */
    private static final float NIGHT_WIND_BOOST = 1.1f;
    /**
     * Night spans day-time 13000 to 23000 inclusive, after reducing day time modulo 24000 in
     * isNight.
     */
    private static final long NIGHT_START_TICK = 13000L;
    private static final long NIGHT_END_TICK = 23000L;
    /**
     * A cached lantern state untouched for 20 seconds is dropped by pruneExposureCache, which
     * scans at most once every 5 seconds per level.
     */
    private static final long EXPOSURE_CACHE_TTL_MS = 20_000L;
    private static final long EXPOSURE_CACHE_CLEANUP_MS = 5_000L;
    /**
     * Extra speed per unit of weather boost above 1, applied in computeTargetSpeedMultiplier.
     */
    private static final float WEATHER_SPEED_MULTIPLIER = 0.35f;
    /**
     * Boost per unit of rain gradient when it is not snowing; full rain alone gives a weather
     * boost of 1.6.
     */
    private static final float RAIN_WEATHER_BOOST = 0.60f;
    /**
     * Lowest share of wind motion kept while a hit suppresses wind; going from 1 to 0.12 at 0.16
     * per tick takes 5.5 ticks, and coming back at 0.025 per tick takes 35.2 ticks.
     */
    private static final float HIT_WIND_BLEND_MIN = 0.12f;
    private static final float HIT_WIND_BLEND_APPLY_RATE_PER_TICK = 0.16f;
    private static final float HIT_WIND_BLEND_RELEASE_RATE_PER_TICK = 0.025f;
    /**
     * Sky light below 4 at the lantern makes computeWindSample skip the rays and report the
     * lantern as sheltered when the sky-light check is enabled.
     */
    private static final int SKYLIGHT_INDOOR_THRESHOLD = 4;
    /**
     * Minimum forward step when a ray must pass an ignored block, so the march cannot stall on the
     * same hit.
     */
    private static final double RAYCAST_ADVANCE_EPSILON = 0.01D;
    /**
     * Contraption tilt ceiling is 8 − 0.6 × chainCount, clamped to 4..8 degrees: 3 links give 6.2
     * degrees, 7 or more give 4.
     */
    private static final float CONTRAPTION_MAX_TILT_DEGREES = 8.0f;
    private static final float CONTRAPTION_MIN_TILT_DEGREES = 4.0f;
    private static final float CONTRAPTION_TILT_REDUCTION_PER_CHAIN = 0.6f;
    /**
     * Used only when no config object exists; a configured snow boost is clamped to 0..0.6
     * instead.
     */
    private static final float DEFAULT_SNOW_WEATHER_BOOST = 0.10f;
    /**
     * Weak keys let a Level that is no longer referenced elsewhere drop out of the cache with all
     * its lantern states.
     */
    private static final Map<Level, WorldExposureCache> EXPOSURE_CACHES = new WeakHashMap<>();
    /**
     * Rays cast east, west, south and north; sampleHorizontalOpenSpace tallies open directions by
     * the sign of each vector, not by its index here.
     */
    private static final Vec3[] HORIZONTAL_DIRS = new Vec3[] {
        new Vec3(1, 0, 0),
        new Vec3(-1, 0, 0),
        new Vec3(0, 0, 1),
        new Vec3(0, 0, -1)
    };
    /**
     * Times PHASE_WRAP this gives the literal range below; wrapPhase reads only the literal, so
     * both must change together.
     */
    private static final double PHASE_WRAP_PERIODS = 20.0D;
    // Wrap the phase over 20 full periods so the derived sin/cos terms stay continuous.
    private static final double PHASE_WRAP_RANGE = 125.66370614359172D;

    /**
     * Creates the renderer instance.
     *
     * @param ctx registration context provided by Minecraft
     */
    public SwingingLanternRenderer(BlockEntityRendererProvider.Context ctx) {
        // Store a reference to the vanilla block model dispatcher for rendering nested blocks.
        this.blockRenderManager = ctx.getBlockRenderDispatcher();
        // Let Fancy World Animations hand its lanterns to this renderer.
        FancyWorldAnimationsCompat.claimLanterns();
    }

    /**
     * Runs once per lantern per frame. Order matters: exposure and phase are refreshed first,
     * procedural angles are derived from them, the physics solver is fed those angles and
     * optionally overrides them, crumble progress is read, debug samples are pushed, and only then
     * is geometry drawn by the chain path or the chainless path. The pose stack is pushed and
     * popped in balance on every path that draws.
     */
    @Override
    @SuppressWarnings("resource") // Client singleton
    public void render(BlockEntity entity, float tickDelta, PoseStack matrices, MultiBufferSource vertexConsumers, int light, int overlay) {
        // A block entity without a level cannot be animated; the check below returns before any
        // cache access in that case.
        Level world = entity.getLevel();
        // Optional visual-only wall lantern takeover. The authoritative block entity remains
        // in place; Aurora and compat modules may only change what this renderer displays.
        AuroraWallLanterns.Info wall = AuroraWallLanterns.takeoverInfo(entity);
        // When the block is no longer a supported hanging lantern and no takeover applies, its
        // cached state is dropped so a lantern placed there later starts fresh instead of reusing
        // old phase and physics.
        if (world == null || (wall == null && !isHangingLanternState(entity.getBlockState()))) {
            if (world != null) {
                clearExposureState(world, entity.getBlockPos());
            }
            return;
        }

        BlockPos pos = entity.getBlockPos();
        // A takeover supplies its own lantern state to draw; otherwise the block's own state is
        // used.
        BlockState blockState = wall != null ? wall.lanternState() : entity.getBlockState();
        // Forces the hanging model variant whenever the state has that property, so the drawn body
        // matches the suspension pose; takeover states are left as given.
        if (wall == null && blockState.hasProperty(LanternBlock.HANGING)) {
            blockState = blockState.setValue(LanternBlock.HANGING, true);
        }
        // Draw the tiny static fallback model when the helper asks for it.
        renderStaticLanternMicroscopically(blockState, matrices, vertexConsumers, light, overlay);
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Game time stamps crumble particles and every physics impulse below; it advances per
        // tick, unlike the smooth render clock.
        long worldTime = world.getGameTime();

        // Config snapshot for this frame (treated as constant for the remainder of the render call).
        float windSmoothing = Mth.clamp(cfg.windSmoothing, 0.0f, 1.0f);
        // Lean multiplier range is 0..2; 0 turns off the bias toward open directions entirely.
        float directionalLean = Mth.clamp(cfg.windDirectionalLean, 0.0f, 2.0f);

        // Rain and thunder levels are interpolated with tickDelta so weather boosts ramp smoothly
        // between ticks.
        float rainGradient = world.getRainLevel(tickDelta);
        float thunderGradient = world.getThunderLevel(tickDelta);

        // Fractional ticks from the render clock, which is told whether the game is paused; all
        // smoothing and phase integration below use this value.
        double renderTimeTicks = getRenderTimeTicks();

        // Exposure sampling is cached per lantern position.
        ExposureState exposureState = updateWindExposure(world, pos, worldTime, renderTimeTicks,
            windSmoothing, rainGradient, thunderGradient);
        // Contraption and sub-level worlds take different paths for chain state, frame sampling,
        // tilt clamping and gravity correction.
        boolean virtualRenderWorld = isVirtualRenderWorld(world);
        // Captured before any swing transform, so the published pose is the block-origin pose; the
        // real block's state is passed even when a takeover draws another lantern.
        capturePoseForParticles(world, pos, entity.getBlockState(), matrices, virtualRenderWorld);

        // Chain counting is skipped entirely when chain animation is off, which makes every
        // lantern use the chainless path.
        boolean swingChains = LanternChainHelper.isChainAnimationEnabled();
        // A wall lantern deliberately has no suspension chain.
        int chainCount = wall == null && swingChains
            ? LanternChainHelper.countChainAbove(world, pos, 32, virtualRenderWorld) : 0;
        // Longer chains swing more slowly.
        float chainSpeedScale = getChainSpeedScale(chainCount);
        // Negative configured speed is treated as 0, which freezes the phase.
        float baseSpeed = Math.max(0.0f, cfg.speed);
        // Example: exposure speed 1.2 with 2 links (chain scale 1/√1.5 ≈ 0.816) gives about 0.98.
        float speedMultiplier = exposureState.speedMultiplier * chainSpeedScale;
        double effectiveSpeed = baseSpeed * speedMultiplier;
        // The phase must be advanced before the angle is read on the next line; otherwise each
        // frame would show the previous frame's phase.
        updateWindPhase(exposureState, renderTimeTicks, baseSpeed, speedMultiplier);

        // Derive a stable per-block phase offset so adjacent lanterns do not swing in perfect sync.
        float angle = (float) exposureState.windPhase + LanternPhaseOffset.forPosition(pos.getX(), pos.getY(), pos.getZ());

        // Exposure times weather boost, for example 0.5 × 1.3 = 0.65; contraption worlds lift it
        // to at least 1 so moving lanterns always sway.
        float windFactor = getEffectiveWindFactor(world, exposureState);
        float dirX = exposureState.windDirX;
        float dirZ = exposureState.windDirZ;
        float leanFactor = exposureState.leanFactor;
        float chainLeanScale = getChainLeanScale(chainCount);
        // Mean of the absolute direction components: open only to the east gives 0.5, open east
        // and south gives 1.
        float dirStrength = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5f, 0.0f, 1.0f);

        // The four curves use frequency factors 1, 0.85, 0.5 and 1.2 with fixed offsets so pitch,
        // roll, yaw and spin do not peak together.
        float windTiltX = Mth.sin(angle) * cfg.amplitudeX * windFactor; // pitch influenced by time and exposure
        float windTiltZ = Mth.cos(angle * 0.85f + 1.2f) * cfg.amplitudeZ * windFactor; // roll slightly out of phase
        float windRotationFactor = windFactor * cfg.windRotationMultiplier;
        float windYaw = Mth.sin(angle * 0.5f + 0.8f) * cfg.yawAmplitude * windRotationFactor; // yaw influenced by exposure
        float windSpin = Mth.sin(angle * 1.2f + 2.0f) * cfg.spinAmplitude * windRotationFactor; // quick twist, limited for subtlety

        // Rotate wind-relative axes into world-facing axes, then bias tilt toward wind direction.
        float yawRadians = (float) Math.toRadians(windYaw);
        // The wind direction is turned by the current yaw so the lean follows the rotated body; at
        // yaw 90 degrees (dirX, dirZ) becomes (dirZ, −dirX).
        float cosYaw = Mth.cos(yawRadians);
        float sinYaw = Mth.sin(yawRadians);
        float localDirX = dirX * cosYaw + dirZ * sinYaw;
        float localDirZ = -dirX * sinYaw + dirZ * cosYaw;

        // Lean strength is the product of the config lean, the smoothed weather lean and the chain
        // lean scale.
        float leanScale = directionalLean * leanFactor * chainLeanScale;
        // Lean only adds on top of the oscillation. Example: amplitudeX 10, windFactor 1,
        // leanScale 1, dirStrength 0.5 and localDirZ 1 add 5 degrees of pitch; wind toward +X
        // lowers roll.
        if (leanFactor > 0.0f && dirStrength > 0.0f) {
            windTiltX += localDirZ * cfg.amplitudeX * windFactor * leanScale * dirStrength;
            windTiltZ -= localDirX * cfg.amplitudeZ * windFactor * leanScale * dirStrength;
        }

        // Chainless lanterns skip this cap; their tilt is bounded only by amplitudes, wind factor
        // and lean.
        if (chainCount > 0) {
            // Pull long pendulum tilt under a hard cap before chain swing scaling reaches it.
            float chainTiltScale = getChainTiltScale(chainCount, cfg, windFactor, leanScale, dirStrength);
            windTiltX *= chainTiltScale;
            windTiltZ *= chainTiltScale;
        }

        LanternBodyProfile body = wall != null ? wall.body() : LanternBodyProfile.HANGING;
        boolean physicsEnabled = false;
        float windSuppression = 0.0f;
        // The state field is declared as Object, so it is cast back to the solver's state type at
        // each use.
        LanternCollisionPhysics.State collisionPhysics = (LanternCollisionPhysics.State) exposureState.collisionPhysics;
        // The body shape is set every frame, before any reset or impulse, so a lantern switching
        // between hanging and wall forms solves with the right pivot.
        LanternCollisionPhysics.setBody(collisionPhysics, body);
        physicsEnabled = cfg.physicsEnabled;
        // Disabling physics resets the solver so re-enabling it starts from rest rather than from
        // a stale swing.
        if (!physicsEnabled) {
            LanternCollisionPhysics.reset(collisionPhysics);
        }
        // Suppression is 0 when physics is off, which makes the target blend 1 and leaves wind
        // motion untouched.
        windSuppression = physicsEnabled ? Mth.clamp(collisionPhysics.windSuppression(), 0.0f, 1.0f) : 0.0f;

        // Suppression 0 keeps full wind, 1 leaves 12 percent, 0.5 leaves 0.56.
        float targetWindBlend = Mth.lerp(windSuppression, 1.0f, HIT_WIND_BLEND_MIN);
        // The blend eases toward that target over time so a hit damps wind quickly and lets it
        // return slowly.
        float windBlend = updateHitWindBlend(exposureState, renderTimeTicks, targetWindBlend);
        windTiltX *= windBlend;
        windTiltZ *= windBlend;
        windRotationFactor *= windBlend;
        // Yaw and spin are recomputed with the blended factor; the earlier yaw served only to
        // rotate the lean direction.
        windYaw = Mth.sin(angle * 0.5f + 0.8f) * cfg.yawAmplitude * windRotationFactor;
        windSpin = Mth.sin(angle * 1.2f + 2.0f) * cfg.spinAmplitude * windRotationFactor;

        // With 2 links swing scale is 1/1.24 ≈ 0.81 for tilt, yaw and spin; with 10 links it is ≈
        // 0.45 for tilt while yaw keeps 0.7 and spin 0.6.
        float swingScale = getChainSwingScale(chainCount);
        float yawScale = Math.max(0.7f, swingScale);
        float spinScale = Math.max(0.6f, swingScale);
        float yaw = windYaw * yawScale;
        float proceduralTiltX = windTiltX * swingScale;
        float proceduralTiltZ = windTiltZ * swingScale;
        // These zeros are used only when physics is off, in which case the procedural values are
        // selected below.
        float physicsChainTiltX = 0.0f;
        float physicsChainTiltZ = 0.0f;
        float physicsTiltX = 0.0f;
        float physicsTiltZ = 0.0f;
        boolean movingFrameValid = false;
        if (physicsEnabled) {
            LanternCollisionPhysics.State collisionPhysics2 = (LanternCollisionPhysics.State) exposureState.collisionPhysics;
            // The solver receives the procedural tilt, already chain-scaled, as the pose wind
            // pushes it toward.
            LanternCollisionPhysics.setWindTarget(collisionPhysics2, proceduralTiltX, proceduralTiltZ);
            // Contraption frames are sampled at the top of the chain, pos.y + chainCount + 1,
            // where the suspension point sits.
            if (virtualRenderWorld) {
                // Moving contraption frames feed their velocity, gravity and spin into the solver.
                CreateCompatClientHelper.FrameSample frame = CreateCompatClientHelper.sampleFrame(world, pos.getX() + 0.5D, pos.getY() + chainCount + 1.0D, pos.getZ() + 0.5D, tickDelta);
                // Position, contact velocity and local gravity feed the solver so the lantern
                // reacts to the frame's motion.
                if (frame.valid()) {
                    movingFrameValid = true;
                    Vec3 ship = frame.worldPosition();
                    Vec3 v = frame.localContactPointVelocity();
                    Vec3 g = frame.localGravityDirection();
                    LanternCollisionPhysics.setMovingFrame(collisionPhysics2, renderTimeTicks, ship.x, ship.y, ship.z,
                            v.x, v.y, v.z, g.x, g.y, g.z);
                    LanternCollisionPhysics.setMovingFrameContext(collisionPhysics2, world, frame.realWorld(), frame.entityId(), 1.0f);
                    double[] bodySpin = CreateCompatClientHelper.angularVelocityBody(world, frame.worldPosition(), 1.0f);
                    // No spin sample leaves the solver's previous spin input as it was.
                    if (bodySpin != null) {
                        LanternCollisionPhysics.setMovingFrameSpin(collisionPhysics2, bodySpin[0], bodySpin[1], bodySpin[2]);
                    }
                } else {
                    // An invalid sample clears the frame so the solver stops applying old
                    // velocity.
                    LanternCollisionPhysics.clearMovingFrame(collisionPhysics2);
                }
            } else if (SableCompatClientHelper.isAvailable()) {
                // The other frame helper is sampled at the body's pivot, which accounts for chain
                // length through pivotY.
                SableCompatClientHelper.FrameSample sableFrame = SableCompatClientHelper.sampleFrame(entity,
                        body.pivotX(pos.getX()), body.pivotY(pos.getY(), chainCount), body.pivotZ(pos.getZ()), tickDelta);
                if (sableFrame.valid()) {
                    movingFrameValid = true;
                    Vec3 ship = sableFrame.worldPosition();
                    Vec3 v = sableFrame.localVelocity();
                    Vec3 g = sableFrame.localGravityDown();
                    LanternCollisionPhysics.setMovingFrame(collisionPhysics2, renderTimeTicks, ship.x, ship.y, ship.z,
                            v.x, v.y, v.z, g.x, g.y, g.z);
                    // For this frame source the render level is passed as the real world, with no
                    // entity id, and tickDelta as the last argument.
                    LanternCollisionPhysics.setMovingFrameContext(collisionPhysics2, null, world, -1, tickDelta);
                    Vec3 bodySpin = sableFrame.localSpin();
                    if (bodySpin != null) {
                        LanternCollisionPhysics.setMovingFrameSpin(collisionPhysics2, bodySpin.x, bodySpin.y, bodySpin.z);
                    }
                    // This source also supplies a transform that the solver keeps for the frame.
                    LanternCollisionPhysics.setMovingFrameTransform(collisionPhysics2, sableFrame.transform());
                } else {
                    LanternCollisionPhysics.clearMovingFrame(collisionPhysics2);
                }
            } else {
                // A lantern on no moving frame always has its frame state cleared, so leaving a
                // frame stops frame forces.
                LanternCollisionPhysics.clearMovingFrame(collisionPhysics2);
            }
            // Entity contact is applied every frame after the frame inputs are set, with both
            // render time and game time.
            LanternCollisionPhysics.updateFromEntityCollisions(world, pos, collisionPhysics2, chainCount, renderTimeTicks, worldTime);
            // The look-ray attack runs only for lanterns on a moving frame; static lanterns
            // receive hits through the crumble-stage impulse further down.
            if (movingFrameValid) {
                // Pointing at the visible moving lantern is the client-visible proxy for a player attack impulse.
                Minecraft attackClient = Minecraft.getInstance();
                if (attackClient != null && attackClient.player != null && LanternAttackClick.pending()) {
                    Vec3 eye = attackClient.player.getEyePosition();
                    Vec3 look = attackClient.player.getViewVector(tickDelta);
                    // Reach starts at 5 blocks and shrinks to the crosshair hit distance; a block
                    // hit 3.2 blocks away limits the ray to 3.2.
                    double reach = 5.0D;
                    if (attackClient.hitResult != null) {
                        double blocked = attackClient.hitResult.getLocation().distanceTo(eye);
                        if (blocked < reach) {
                            reach = blocked;
                        }
                    }
                    // The look ray stops at whatever the crosshair already hits.
                    if (LanternCollisionPhysics.tryClaimLookRayHit(collisionPhysics2, pos, chainCount, eye.x, eye.y, eye.z,
                            look.x, look.y, look.z, reach, LanternAttackClick.knockbackLevel(), worldTime)) {
                        // Claiming marks the pending click as used, so one click is not applied
                        // again through later look-ray checks.
                        LanternAttackClick.claim();
                    }
                }
            }
            if (virtualRenderWorld) {
                // A contraption attack result for this lantern is taken once and turned into a
                // directional impulse on a given link and offset.
                CreateCompatClientHelper.ContraptionAttack attack = CreateCompatClientHelper.consumeContraptionAttackResult(world, pos, chainCount);
                if (attack != null) {
                    LanternCollisionPhysics.applyDirectionalHitImpulse(collisionPhysics2, chainCount, attack.localDirection().x, attack.localDirection().y, attack.localDirection().z, attack.linkIndex(), attack.linkOffset(), attack.knockbackLevel(), worldTime);
                }
            }
            // Chain angles drive the link rotations and render angles the lantern body; both come
            // from the solver after all impulses this frame.
            physicsChainTiltX = collisionPhysics2.chainAngleX();
            physicsChainTiltZ = collisionPhysics2.chainAngleZ();
            physicsTiltX = collisionPhysics2.renderAngleX();
            physicsTiltZ = collisionPhysics2.renderAngleZ();
        }

        // Physics output replaces procedural tilt entirely; spin always comes from the procedural
        // wind.
        float chainTiltX = physicsEnabled ? physicsChainTiltX : proceduralTiltX;
        float chainTiltZ = physicsEnabled ? physicsChainTiltZ : proceduralTiltZ;
        float tiltX = physicsEnabled ? physicsTiltX : proceduralTiltX;
        float tiltZ = physicsEnabled ? physicsTiltZ : proceduralTiltZ;
        float spin = windSpin * spinScale;

        // With physics, contraption lanterns rely on the solver instead of this ceiling.
        if (virtualRenderWorld && !physicsEnabled) {
            // Without physics, contraption lanterns get a hard tilt ceiling.
            chainTiltX = clampContraptionTilt(chainTiltX, chainCount);
            chainTiltZ = clampContraptionTilt(chainTiltZ, chainCount);
            tiltX = clampContraptionTilt(tiltX, chainCount);
            tiltZ = clampContraptionTilt(tiltZ, chainCount);
        }

        // The previous stage is kept so the block-hit impulse can compare progress before and
        // after this frame.
        int previousCrumble = exposureState.lastCrumbleStage;
        int crumbleStage = -1;
        boolean crumbleFromOverlay = false;

        // Stages are clamped to the available destroy render types; with none, no crumbling is
        // shown.
        int maxStage = ModelBakery.DESTROY_TYPES.size();
        if (maxStage > 0) {
            int fallbackStage = getFallbackCrumbleStage(pos);
            if (fallbackStage >= 0) {
                crumbleStage = Mth.clamp(fallbackStage, 0, maxStage - 1);
            }
        }
        // Only real client levels spawn particles, since the check needs a ClientLevel.
        if (crumbleStage >= 0 && world instanceof ClientLevel clientWorld) {
            // Periodic hit particles should continue even if break overlays stop updating during wind sway.
            long time = clientWorld.getGameTime();
            // A particle spawns on any stage change and then every 4 game ticks while the stage
            // holds: a stage reached at tick 100 gives particles at 100, 104, 108.
            if (crumbleStage != exposureState.lastCrumbleStage || time - exposureState.lastCrumbleParticleTick >= 4L) {
                spawnHitParticle(clientWorld, pos);
                exposureState.lastCrumbleParticleTick = time;
            }
        }
        exposureState.lastCrumbleStage = crumbleStage;
        // Skipped in contraption worlds, where attacks arrive through the contraption result
        // above.
        if (physicsEnabled && !virtualRenderWorld) {
            LanternCollisionPhysics.State collisionPhysics2 = (LanternCollisionPhysics.State) exposureState.collisionPhysics;
            LanternCollisionPhysics.applyBlockHitImpulse(collisionPhysics2, pos, chainCount, previousCrumble, crumbleStage, worldTime);
        }

        // The values below are recomputed for display only; they do not feed back into the
        // animation.
        if (LanternDebugTracker.isOverlayEnabled()) {
            boolean targeted = false;
            if (world instanceof ClientLevel) {
                Minecraft client = Minecraft.getInstance();
                HitResult target = client.hitResult;
                if (target instanceof BlockHitResult blockHit) {
                    targeted = blockHit.getBlockPos().equals(pos);
                }
            }
            // Mirrors updateWindExposure: snow cancels thunder, so the overlay reports thunder as
            // inactive while snowing.
            boolean snowActiveForDebug = rainGradient > 0.0f && isSnowingAt(world, pos);
            boolean thunderActive = thunderGradient > 0.0f && !snowActiveForDebug;
            LanternConfig.WeatherEffectMode weatherMode = cfg.weatherEffectMode != null
                ? cfg.weatherEffectMode
                : LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
            // −1 marks a dimension without sky light.
            int skylightLevel = -1;
            if (world.dimensionType().hasSkyLight()) {
                skylightLevel = world.getBrightness(LightLayer.SKY, pos);
            }
            // A missing config counts as the sky-light check being enabled.
            boolean skylightCheckEnabled = cfg == null || cfg.windSkylightCheck;
            boolean skylightIndoors = skylightCheckEnabled && skylightLevel >= 0 && skylightLevel < SKYLIGHT_INDOOR_THRESHOLD;
            float rawOpenness = Mth.clamp(exposureState.debugOpenness, 0.0f, 1.0f);
            // Openness from the sampler is 0 or 1, so any positive value means outdoors.
            boolean outdoors = rawOpenness > 0.0f;
            boolean moveIndoors = cfg.windMoveIndoors;
            boolean applyIndoorSettings = moveIndoors && !outdoors;
            float indoorIntensity = Mth.clamp(cfg.windIndoorIntensity, 0.0f, 2.0f);
            float indoorSpeed = Mth.clamp(cfg.windIndoorSpeed, 0.0f, 2.0f);
            boolean weatherBoostIndoors = cfg.windWeatherBoostIndoors;
            boolean rainActive = rainGradient > 0.0f;
            boolean snowActive = snowActiveForDebug;
            boolean chainOverlayActive = false;
            boolean breakingState = crumbleStage >= 0;
            // Passes the full per-frame state, including sampler counters and the targeted flag,
            // to the debug tracker.
            LanternDebugTracker.pushSample(world, pos, angle, tiltX, tiltZ, yaw, spin, exposureState.windExposure,
                exposureState.exposureTarget, exposureState.debugOpenness, exposureState.weatherBoost, exposureState.windDirX,
                exposureState.windDirZ, exposureState.leanFactor, directionalLean, baseSpeed, speedMultiplier,
                exposureState.targetSpeedMultiplier * chainSpeedScale, (float) effectiveSpeed,
                exposureState.debugOriginClearCount, exposureState.debugFloorClearCount, exposureState.debugHasFloor,
                exposureState.debugUsedFloorRays, exposureState.debugRaycastLength, exposureState.debugDownRayLength,
                exposureState.debugFloorHitY, exposureState.debugHasSkyLight, exposureState.debugSkylightBlocked,
                thunderActive, rainActive, snowActive, weatherMode, moveIndoors, outdoors, applyIndoorSettings,
                indoorIntensity, indoorSpeed, weatherBoostIndoors, skylightLevel, skylightCheckEnabled, skylightIndoors,
                targeted, chainOverlayActive, crumbleStage, breakingState, crumbleFromOverlay);
        }

        // The chain path draws both the links and the lantern and balances its own pose pushes, so
        // this branch returns.
        if (chainCount > 0) {
            Object renderPhysicsState = physicsEnabled ? exposureState.collisionPhysics : null;
            renderChainAndLantern(blockState, pos, world, matrices, vertexConsumers, light, overlay,
                chainCount, renderPhysicsState, yaw, chainTiltX, chainTiltZ, tiltX, tiltZ, spin, crumbleStage, movingFrameValid);
            return;
        }

        // The body profile's pivot is the point the lantern swings around.
        float pivotX = (float) body.pivotOffsetX();
        float pivotY = (float) body.pivotOffsetY();
        float pivotZ = (float) body.pivotOffsetZ();

        matrices.pushPose();

        // Keep rotations centered on the lantern body's pivot.
        matrices.translate(pivotX, pivotY, pivotZ);

        // Applied after moving to the pivot and before the swing rotations, so gravity correction
        // turns the whole body.
        applyContraptionGravityCorrection(world, movingFrameValid, matrices);

        // Apply swing rotations (order: yaw -> roll -> pitch -> spin)
        Object chainlessPose = physicsEnabled ? exposureState.collisionPhysics : null;
        // A solved pose with at least one segment orients the body along segment 0, whose
        // direction already holds the tilt; only yaw is added.
        if (chainlessPose instanceof LanternCollisionPhysics.State solvedPose
                && solvedPose.renderSegmentCount() >= 1) {
            applySolvedSegmentRotation(matrices, new Quaternionf(),
                    solvedPose.renderSegmentEndX(0) - solvedPose.renderSegmentStartX(0),
                    solvedPose.renderSegmentEndY(0) - solvedPose.renderSegmentStartY(0),
                    solvedPose.renderSegmentEndZ(0) - solvedPose.renderSegmentStartZ(0));
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
        } else {
            // Procedural order: yaw, then roll about Z, then pitch about X.
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
            matrices.mulPose(Axis.ZP.rotationDegrees(tiltZ));
            matrices.mulPose(Axis.XP.rotationDegrees(tiltX));
        }
        // Spin is applied last in both branches, about the already tilted body axis.
        matrices.mulPose(Axis.YP.rotationDegrees(spin));

        // Wall lanterns publish their particle pose about the pivot before the model yaw and
        // offset are applied.
        if (wall != null) {
            LanternParticlePosePublisher.publishBodyAboutPivot(matrices.last().pose(), pivotX, pivotY, pivotZ);
            // The model yaw is applied in the negative direction, turning the wall model toward
            // its wall before it is offset.
            matrices.mulPose(Axis.YN.rotationDegrees(wall.modelYawDegrees()));
            // Undo the vanilla wall-lantern model's own center and press it against the wall.
            matrices.translate(-0.5F, -wall.modelDrop(), -0.5F);
        } else {
            // Move back so the block is centered on its own origin
            matrices.translate(-pivotX, -pivotY, -pivotZ);
            // Apply the same lantern vertical lift used for chains so the breaking overlay matches.
            matrices.translate(0.0f, 0.03125f, 0.0f);
        }

        // Render the actual lantern blockstate
        renderLanternBlock(blockState, pos, world, matrices, vertexConsumers, light, overlay);
        // Drawn with the same pose as the body so the cracks follow the swing.
        renderCrumblingOverlay(blockState, pos, world, matrices, vertexConsumers, crumbleStage);

        matrices.popPose();
    }

    /**
     * Support is decided entirely by the chain helper.
     */
    private static boolean isHangingLanternState(BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }

    /**
     * Returning true keeps the animation running when the bounding box is off-screen.
     */
    @Override
    public boolean shouldRenderOffScreen(BlockEntity blockEntity) {
        // Keep animating even when the lantern is behind the camera.
        return true;
    }

    /**
     * Example: 12 chunks gives (12 + 1) × 16 × √2 ≈ 294.2, rounded up to 295 plus 32 = 327 blocks;
     * the result is never below 64.
     */
    @Override
    public int getViewDistance() {
        // Expand render distance to at least the chunk-corner radius, plus tolerance.
        // Without this, lanterns may stop animating even though their chunk is still loaded and ticking.
        int viewDistanceChunks = net.minecraft.client.Minecraft.getInstance().options.getEffectiveRenderDistance();
        double loadedChunkCornerDistance = (viewDistanceChunks + 1) * 16.0D * Math.sqrt(2.0D);
        return Math.max(64, (int) Math.ceil(loadedChunkCornerDistance) + 32);
    }

    /**
     * Spawns a block-hit particle at the lantern's position on a random face.
     */
    private static void spawnHitParticle(@NotNull ClientLevel world, @NotNull BlockPos pos) {
        // Without a client instance no particle is spawned.
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client != null) {
            // The face is random per call, so repeated particles scatter over the lantern.
            client.particleEngine.crack(pos, net.minecraft.core.Direction.getRandom(world.getRandom()));
        }
    }

    /**
     * Draws the cracking texture for a break stage with the current pose; stage below 0 or no
     * level draws nothing.
     */
    private void renderCrumblingOverlay(
        @NotNull BlockState state,
        @NotNull BlockPos pos,
        @Nullable Level world,
        @NotNull PoseStack matrices,
        @NotNull MultiBufferSource vertexConsumers,
        int stage
    ) {
        if (stage < 0 || world == null) {
            return;
        }

        int maxStage = ModelBakery.DESTROY_TYPES.size();
        if (maxStage == 0) {
            return;
        }

        // An out-of-range stage is clamped: stage 12 with 10 destroy types uses the last one,
        // index 9.
        int clampedStage = Mth.clamp(stage, 0, maxStage - 1);
        RenderType renderLayer = ModelBakery.DESTROY_TYPES.get(clampedStage);
        VertexConsumer vertexConsumer = vertexConsumers.getBuffer(renderLayer);
        // The wrapper runs the draw at full lantern size, which keeps the overlay matched to the
        // body whatever scale the microscopic path uses.
        ClientLanternRenderHelper.withFullSizeLanternRender(() -> {
            // Model-shaped blocks use the vanilla breaking texture path; others are tessellated
            // directly into the destroy buffer.
            if (state.getRenderShape() == RenderShape.MODEL) {
                this.blockRenderManager.renderBreakingTexture(state, pos, world, matrices, vertexConsumer);
            } else {
                renderDamageModel(state, pos, world, matrices, vertexConsumer);
            }
        });
    }

    /**
     * Tessellates the block model into the destroy-stage buffer with side culling on, using the
     * shared random and the position seed so variants match.
     */
    private void renderDamageModel(
        @NotNull BlockState state,
        @NotNull BlockPos pos,
        @NotNull Level world,
        @NotNull PoseStack matrices,
        @NotNull VertexConsumer vertexConsumer
    ) {
        BakedModel model = this.blockRenderManager.getBlockModel(state);
        long seed = state.getSeed(pos);
        this.blockRenderManager.getModelRenderer().tesselateBlock(
            world,
            model,
            state,
            pos,
            matrices,
            vertexConsumer,
            true,
            DAMAGE_RANDOM,
            seed,
            OverlayTexture.NO_OVERLAY
        );
    }

    /**
     * Procedural chain path. When the solver state holds a segment per link plus one for the
     * lantern it hands over to the physics path; otherwise it walks links from the top down,
     * spreading chain and lantern rotations along the chain.
     */
    private void renderChainAndLantern(@NotNull BlockState lanternState, @NotNull BlockPos lanternPos, @Nullable Level world, @NotNull PoseStack matrices,
                                       @NotNull MultiBufferSource vertexConsumers, int light, int overlay, int chainCount, @Nullable Object physicsStateObject,
                                       float yaw, float chainTiltX, float chainTiltZ, float lanternTiltX, float lanternTiltZ, float spin, int crumbleStage, boolean movingFrameValid) {
        if (world == null || lanternPos == null) {
            return;
        }
        // Fewer than chainCount + 1 segments means the solver has not produced a full chain, so
        // the procedural bends are used.
        if (physicsStateObject instanceof LanternCollisionPhysics.State physicsState
                && physicsState.renderSegmentCount() >= chainCount + 1) {
            renderPhysicsChainAndLantern(lanternState, lanternPos, world, matrices, vertexConsumers,
                    light, overlay, chainCount, physicsStateObject, yaw, spin, crumbleStage, movingFrameValid);
            return;
        }

        // Bend factors are cumulative; each link applies only the increase since the link above.
        float prevChainFactor = 0.0f;
        float prevLanternFactor = 0.0f;
        matrices.pushPose();

        // Each link block occupies one local Y unit, so chainCount units land exactly on the lantern's
        // hanging attachment height. The chain pivot sits at the block column center.
        matrices.translate(0.5F, 1.0F + chainCount, 0.5F);

        // Corrected at the anchor, so every link below inherits the gravity alignment.
        applyContraptionGravityCorrection(world, movingFrameValid, matrices);

        // Lantern offset is the extra tilt of the body beyond the chain's own tilt, mostly applied
        // near the bottom.
        float lanternOffsetTiltX = lanternTiltX - chainTiltX;
        float lanternOffsetTiltZ = lanternTiltZ - chainTiltZ;

        // Index chainCount − 1 is the top link; t grows from 1/chainCount there to 1 at the bottom
        // link.
        for (int index = chainCount - 1; index >= 0; index -= 1) {
            // With 4 links: index 3 gives t = 0.25, index 0 gives t = 1.
            float t = (float) (chainCount - index) / (float) chainCount;
            t = Mth.clamp(t, 0.0f, 1.0f);
            // Both factors reach 1 at t = 1, so the increments over the loop add up to the full
            // chain tilt and the full lantern offset. With 2 links the top link gets about 0.366
            // of the chain tilt and the bottom link the remaining 0.634.
            float chainFactor = getChainBendFactor(t, chainCount);
            float lanternFactor = getLanternOffsetBendFactor(t, chainCount);
            float deltaChainFactor = chainFactor - prevChainFactor;
            float deltaLanternFactor = lanternFactor - prevLanternFactor;
            prevChainFactor = chainFactor;
            prevLanternFactor = lanternFactor;

            // Links with no increment keep the current rotation.
            if (deltaChainFactor != 0.0f || deltaLanternFactor != 0.0f) {
                float stepTiltZ = chainTiltZ * deltaChainFactor + lanternOffsetTiltZ * deltaLanternFactor;
                float stepTiltX = chainTiltX * deltaChainFactor + lanternOffsetTiltX * deltaLanternFactor;
                float stepYaw = yaw * deltaChainFactor;
                float stepSpin = spin * deltaChainFactor;

                // Same order as the chainless path: yaw, roll, pitch, then spin.
                matrices.mulPose(Axis.YP.rotationDegrees(stepYaw));
                matrices.mulPose(Axis.ZP.rotationDegrees(stepTiltZ));
                matrices.mulPose(Axis.XP.rotationDegrees(stepTiltX));
                matrices.mulPose(Axis.YP.rotationDegrees(stepSpin));
            }

            // Index + 1 above the lantern, so index 0 is the link directly above it.
            BlockPos chainPos = lanternPos.above(index + 1);
            // In contraption worlds the state is coerced to a vertical chain; a block that still
            // is not one is not drawn, but the step down below still happens so spacing holds.
            BlockState chainState = getChainRenderState(world, chainPos);
            if (LanternChainHelper.isVerticalChain(chainState)) {
                matrices.pushPose();
                // Moves the block origin so the link hangs below the current pivot with its top
                // centered on it.
                matrices.translate(-0.5F, -1.0F, -0.5F);

                // Per-chain light lookup so each chain link responds to its own location.
                int chainLight = LevelRenderer.getLightColor(world, chainState, chainPos);
                renderAnimatedChainBlock(chainState, chainPos, world, matrices, vertexConsumers, chainLight, overlay);
                matrices.popPose();
            }

            // Stepping down inside the rotated frame makes each lower link follow the bend above
            // it.
            matrices.translate(0.0f, -1.0f, 0.0f);
        }

        // Applies any share of the lantern offset the loop left unapplied; the 0.0001 thresholds
        // skip rotations too small to see.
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
        // Same block offset as the links, then the one thirty-second lift used by the chainless
        // path.
        matrices.translate(-0.5F, -1.0F, -0.5F);
        matrices.translate(0.0f, 0.03125f, 0.0f);
        renderLanternBlock(lanternState, lanternPos, world, matrices, vertexConsumers, light, overlay);
        renderCrumblingOverlay(lanternState, lanternPos, world, matrices, vertexConsumers, crumbleStage);
        matrices.popPose();
        // Closes the push made before the chain anchor translate.
        matrices.popPose();
    }

    /**
     * Physics chain path: each solved segment gives a start point and direction relative to the
     * anchor, so every link is placed absolutely instead of by accumulated steps.
     */
    private void renderPhysicsChainAndLantern(@NotNull BlockState lanternState, @NotNull BlockPos lanternPos,
            @Nullable Level world, @NotNull PoseStack matrices, @NotNull MultiBufferSource vertexConsumers,
            int light, int overlay, int chainCount, @Nullable Object physicsStateObject, float yaw, float spin,
            int crumbleStage, boolean movingFrameValid) {
        if (!(physicsStateObject instanceof LanternCollisionPhysics.State physicsState)) {
            return;
        }

        matrices.pushPose();

        // The anchor sits at the block column center; each solved segment then gets its own aligned basis.
        matrices.translate(0.5f, 1.0f + chainCount, 0.5f);

        applyContraptionGravityCorrection(world, movingFrameValid, matrices);

        // One quaternion is reused for every segment, since applySolvedSegmentRotation resets it
        // before use.
        Quaternionf segmentRotation = new Quaternionf();
        // Segment 0 is the top link, lanternPos.above(chainCount); the last chain segment is the
        // link just above the lantern.
        for (int segmentIndex = 0; segmentIndex < chainCount; segmentIndex++) {
            float segmentStartX = physicsState.renderSegmentStartX(segmentIndex);
            float segmentStartY = physicsState.renderSegmentStartY(segmentIndex);
            float segmentStartZ = physicsState.renderSegmentStartZ(segmentIndex);
            float directionX = physicsState.renderSegmentEndX(segmentIndex) - segmentStartX;
            float directionY = physicsState.renderSegmentEndY(segmentIndex) - segmentStartY;
            float directionZ = physicsState.renderSegmentEndZ(segmentIndex) - segmentStartZ;
            BlockPos chainPos = lanternPos.above(chainCount - segmentIndex);
            BlockState chainState = getChainRenderState(world, chainPos);
            // Skipping a non-chain block does not shift later links, as each segment is translated
            // on its own.
            if (!LanternChainHelper.isVerticalChain(chainState)) {
                continue;
            }

            matrices.pushPose();
            matrices.translate(segmentStartX, segmentStartY, segmentStartZ);
            // Aligns the link's −Y axis with the segment direction.
            applySolvedSegmentRotation(matrices, segmentRotation, directionX, directionY, directionZ);
            // Twist grows toward the bottom: with 2 links segment 0 gets about 0.366 of yaw plus
            // spin and segment 1 all of it.
            float twistFactor = getChainBendFactor((float) (segmentIndex + 1) / chainCount, chainCount);
            matrices.mulPose(Axis.YP.rotationDegrees((yaw + spin) * twistFactor));
            matrices.translate(-0.5f, -1.0f, -0.5f);
            int chainLight = LevelRenderer.getLightColor(world, chainState, chainPos);
            renderAnimatedChainBlock(chainState, chainPos, world, matrices, vertexConsumers, chainLight, overlay);
            matrices.popPose();
        }

        // The segment after the last link is the lantern body.
        int lanternSegmentIndex = chainCount;
        float lanternStartX = physicsState.renderSegmentStartX(lanternSegmentIndex);
        float lanternStartY = physicsState.renderSegmentStartY(lanternSegmentIndex);
        float lanternStartZ = physicsState.renderSegmentStartZ(lanternSegmentIndex);
        float lanternDirectionX = physicsState.renderSegmentEndX(lanternSegmentIndex) - lanternStartX;
        float lanternDirectionY = physicsState.renderSegmentEndY(lanternSegmentIndex) - lanternStartY;
        float lanternDirectionZ = physicsState.renderSegmentEndZ(lanternSegmentIndex) - lanternStartZ;

        matrices.pushPose();
        matrices.translate(lanternStartX, lanternStartY, lanternStartZ);
        applySolvedSegmentRotation(matrices, segmentRotation, lanternDirectionX, lanternDirectionY, lanternDirectionZ);
        // The lantern itself always receives the full yaw plus spin.
        matrices.mulPose(Axis.YP.rotationDegrees(yaw + spin));
        matrices.translate(-0.5f, -1.0f, -0.5f);
        matrices.translate(0.0f, 0.03125f, 0.0f);
        renderLanternBlock(lanternState, lanternPos, world, matrices, vertexConsumers, light, overlay);
        renderCrumblingOverlay(lanternState, lanternPos, world, matrices, vertexConsumers, crumbleStage);
        matrices.popPose();
        matrices.popPose();
    }

    /**
     * Rotates the pose so −Y points along the given vector; a non-finite or near-zero vector
     * leaves the pose unchanged.
     */
    private static void applySolvedSegmentRotation(@NotNull PoseStack matrices, @NotNull Quaternionf rotation,
            float directionX, float directionY, float directionZ) {
        float lengthSq = directionX * directionX + directionY * directionY + directionZ * directionZ;
        if (!Float.isFinite(lengthSq) || lengthSq < 1.0E-8f) {
            return;
        }
        float inverseLength = Mth.invSqrt(lengthSq);
        rotation.identity().rotationTo(0.0f, -1.0f, 0.0f,
                directionX * inverseLength, directionY * inverseLength, directionZ * inverseLength);
        matrices.mulPose(rotation);
    }

    /**
     * Contraption worlds never go below a factor of 1, so sheltered readings there do not stop the
     * sway.
     */
    private static float getEffectiveWindFactor(@NotNull Level world, @NotNull ExposureState exposureState) {
        float windFactor = exposureState.windExposure * exposureState.weatherBoost;
        return isVirtualRenderWorld(world) ? Math.max(windFactor, 1.0f) : windFactor;
    }

    /**
     * Chain states from contraption worlds are converted to vertical chains so rotated
     * contraptions still show links.
     */
    private static @NotNull BlockState getChainRenderState(@NotNull Level world, @NotNull BlockPos chainPos) {
        BlockState state = world.getBlockState(chainPos);
        return isVirtualRenderWorld(world) ? LanternChainHelper.asVerticalChain(state) : state;
    }

    /**
     * Matches by level class name first; otherwise any client-side level that is not the client's
     * main level counts as virtual.
     */
    private static boolean isVirtualRenderWorld(@Nullable Level world) {
        if (world == null) {
            return false;
        }
        String className = world.getClass().getName();
        if (className.contains("VirtualRenderWorld") || className.contains("SubLevel")) {
            return true;
        }
        Minecraft client = Minecraft.getInstance();
        return client != null && client.level != null && world != client.level && world.isClientSide();
    }

    /**
     * Limit shrinks 0.6 degrees per link from 8 to a floor of 4; a tilt of 10 with 2 links becomes
     * 6.8.
     */
    private static float clampContraptionTilt(float tilt, int chainCount) {
        float limit = Mth.clamp(CONTRAPTION_MAX_TILT_DEGREES - Math.max(0, chainCount) * CONTRAPTION_TILT_REDUCTION_PER_CHAIN,
                CONTRAPTION_MIN_TILT_DEGREES, CONTRAPTION_MAX_TILT_DEGREES);
        return Mth.clamp(tilt, -limit, limit);
    }

    /**
     * Moving-frame physics already includes gravity, so the correction runs only for contraption
     * worlds without a valid solve.
     */
    private static void applyContraptionGravityCorrection(@Nullable Level world, boolean movingFrameValid, @NotNull PoseStack matrices) {
        if (!isVirtualRenderWorld(world)) {
            return;
        }
        // A valid moving-frame physics solve already contains gravity. Only the fallback
        // needs visual-world gravity restored independently of block rotations.
        if (SwingingLanterns.CONFIG.physicsEnabled && movingFrameValid) {
            return;
        }
        Quaternionf correction = getContraptionGravityCorrection(matrices);
        if (correction != null) {
            matrices.mulPose(correction);
        }
    }

    /**
     * Inverts the normal matrix to find world-down in local space and returns the rotation from
     * local −Y to it; null when the matrix is singular, the vector degenerates, or down is within
     * about 1.8 degrees (cosine 0.9995) already.
     */
    private static @Nullable Quaternionf getContraptionGravityCorrection(@NotNull PoseStack matrices) {
        Matrix3f normal = new Matrix3f(matrices.last().normal());
        if (Math.abs(normal.determinant()) < 1.0E-6f) {
            return null;
        }
        normal.invert();
        Vector3f localDown = normal.transform(new Vector3f(0.0f, -1.0f, 0.0f));
        float lengthSq = localDown.lengthSquared();
        if (!Float.isFinite(lengthSq) || lengthSq < 1.0E-6f) {
            return null;
        }
        localDown.normalize();
        if (-localDown.y() > 0.9995f) {
            return null;
        }
        return new Quaternionf().rotationTo(0.0f, -1.0f, 0.0f, localDown.x(), localDown.y(), localDown.z());
    }

    /**
     * Cubic ease 3t² − 2t³: 0 at 0, 0.5 at 0.5, 1 at 1.
     */
    private static float smoothStep(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Exponent eases from 1.45 for 3 or fewer links to 1.05 at 11 or more, so long chains bend
     * more evenly along their length.
     */
    private static float getChainBendFactor(float t, int chainCount) {
        float eased = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 1.45f, 1.05f);
        float shaped = (float) Math.pow(eased, exponent);
        return Mth.clamp(shaped, 0.0f, 1.0f);
    }

    /**
     * Steeper exponents, 2.4 down to 1.85, concentrate the lantern offset near the bottom: with 2
     * links t = 0.5 gives about 0.19.
     */
    private static float getLanternOffsetBendFactor(float t, int chainCount) {
        float eased = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 2.4f, 1.85f);
        float shaped = (float) Math.pow(eased, exponent);
        return Mth.clamp(shaped, 0.0f, 1.0f);
    }

    /**
     * 0 up to 3 links, 0.5 at 7, 1 at 11 or more.
     */
    private static float getRenderLongChainFactor(int chainCount) {
        float value = (Math.max(0, chainCount) - 3.0f) / 8.0f;
        return Mth.clamp(value, 0.0f, 1.0f);
    }

    /**
     * First call snaps to the target. Later calls move toward it with a step of rate × elapsed
     * ticks, at most 10 ticks: from 1.0 toward 0.12 with 2 ticks elapsed the blend drops 0.32 to
     * 0.68.
     */
    private static float updateHitWindBlend(@NotNull ExposureState state, double renderTimeTicks, float targetBlend) {
        float clampedTarget = Mth.clamp(targetBlend, HIT_WIND_BLEND_MIN, 1.0f);
        if (Double.isNaN(state.lastHitWindBlendTime)) {
            state.lastHitWindBlendTime = renderTimeTicks;
            state.hitWindBlend = clampedTarget;
            return clampedTarget;
        }

        double deltaTicks = renderTimeTicks - state.lastHitWindBlendTime;
        // Going backward in time or jumping far ahead is clamped so a pause or hitch cannot move
        // the blend in one step.
        if (deltaTicks < 0.0D) {
            deltaTicks = 0.0D;
        } else if (deltaTicks > 10.0D) {
            deltaTicks = 10.0D;
        }
        state.lastHitWindBlendTime = renderTimeTicks;

        float current = Mth.clamp(state.hitWindBlend, HIT_WIND_BLEND_MIN, 1.0f);
        // Within 0.0001 of the target, or with no time elapsed, the value snaps to the target.
        if (Math.abs(clampedTarget - current) <= 0.0001f || deltaTicks <= 0.0D) {
            state.hitWindBlend = clampedTarget;
            return clampedTarget;
        }

        // Hits pull wind influence down quickly, then wind gently fades back once the impulse settles.
        float rate = clampedTarget < current ? HIT_WIND_BLEND_APPLY_RATE_PER_TICK : HIT_WIND_BLEND_RELEASE_RATE_PER_TICK;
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
     * Publishes the block-origin pose for particle following only when the lantern is in the
     * active level and within the publisher's animate-tick reach of the player; otherwise the
     * pending entry is cancelled.
     */
    private static void capturePoseForParticles(@Nullable Level world, @NotNull BlockPos pos, @NotNull BlockState cachedState,
            @NotNull PoseStack matrices, boolean virtualRenderWorld) {
        Minecraft client = Minecraft.getInstance();
        // Particle follow is meaningful only for ordinary live lanterns in the active client level.
        if (!virtualRenderWorld
                && client != null
                && world == client.level
                && client.player != null
                && LanternParticlePosePublisher.withinAnimateTickReach(pos.getX(), pos.getY(), pos.getZ(),
                client.player.getBlockX(), client.player.getBlockY(), client.player.getBlockZ())) {
            LanternParticlePosePublisher.captureEntry(world, pos.asLong(), cachedState.getBlock(),
                    world.getGameTime(), matrices.last().pose());
            return;
        }
        LanternParticlePosePublisher.cancelEntry();
    }

    /**
     * Publishes the body pose for particles, then tries the optional material path, then the
     * item-identity model, then direct model rendering.
     */
    private void renderLanternBlock(@NotNull BlockState state, @NotNull BlockPos pos, @NotNull Level world, @NotNull PoseStack matrices,
                                    @NotNull MultiBufferSource vertexConsumers, int light, int overlay) {
        LanternParticlePosePublisher.publishBody(matrices.last().pose());
        // Reuse the current pass-owned vanilla buffer instead of acquiring another BufferSource.
        MultiBufferSource.BufferSource immediate = mainPassBufferSource();
        // Optional material path; when it declines, the vanilla rendering below is used.
        if (ShineBloomCompat.tessellate(blockRenderManager, state, pos, world, matrices, immediate, overlay)) {
            // After the optional path accepts the draw, its output is flushed right away.
            ShineBloomCompat.flush();
            return;
        }
        // Without the main pass buffer source, the caller's buffers are used.
        MultiBufferSource target = immediate == null ? vertexConsumers : immediate;
        if (!renderBlockModelWithItemIdentity(state, matrices, target, light, overlay)) {
            renderLanternModelDirect(state, matrices, target, light, overlay);
        }
    }

    /**
     * Returns the client's main buffer source only when the level renderer uses those same
     * buffers; null otherwise, which sends callers to their own buffers.
     */
    private static @Nullable MultiBufferSource.BufferSource mainPassBufferSource() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return null;
        RenderBuffers clientBuffers = client.renderBuffers();
        if (clientBuffers == null) return null;
        if (client.levelRenderer instanceof dev.ixdevan.swinginglanterns.mixin.client.WorldRendererAccessor accessor
                && accessor.swinginglanterns$getBufferBuilders() != clientBuffers) {
            return null;
        }
        return clientBuffers.bufferSource();
    }

    /**
     * Chain links try the optional material path, then the item-identity model, then the vanilla
     * single-block draw.
     */
    private void renderAnimatedChainBlock(@NotNull BlockState state, @NotNull BlockPos pos,
                                          @NotNull Level world, @NotNull PoseStack matrices,
                                          @NotNull MultiBufferSource vertexConsumers, int light, int overlay) {
        if (ShineBloomCompat.tessellate(blockRenderManager, state, pos, world, matrices,
                mainPassBufferSource(), overlay)) {
            return;
        }
        if (!renderBlockModelWithItemIdentity(state, matrices, vertexConsumers, light, overlay)) {
            this.blockRenderManager.renderSingleBlock(state, matrices, vertexConsumers, light, overlay);
        }
    }

    /**
     * Draws the block's model through the item renderer when the block's item maps back to the
     * same block; returns false for no client, empty stacks or custom-renderer models so callers
     * fall back.
     */
    private boolean renderBlockModelWithItemIdentity(@NotNull BlockState state, @NotNull PoseStack matrices,
                                                     @NotNull MultiBufferSource vertexConsumers, int light, int overlay) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || !(state.getBlock().asItem() instanceof BlockItem blockItem) || blockItem.getBlock() != state.getBlock()) {
            return false;
        }

        ItemStack stack = blockItemIdentityStacks.computeIfAbsent(state.getBlock(), ignored -> new ItemStack(blockItem));
        BakedModel model = this.blockRenderManager.getBlockModel(state);
        if (stack.isEmpty() || model.isCustomRenderer()) {
            return false;
        }

        matrices.pushPose();
        try {
            // Offsets by half a block to cancel the item renderer's own half-block centering,
            // keeping the model in the block cell.
            matrices.translate(0.5f, 0.5f, 0.5f);
            client.getItemRenderer().render(stack, ItemDisplayContext.NONE, false, matrices,
                    vertexConsumers, light, overlay, model);
        } finally {
            matrices.popPose();
        }
        return true;
    }

    /**
     * Draws the static model at the helper's small scale when it asks; the helper pushes the pose
     * and the finally block pops it even if drawing throws.
     */
    private void renderStaticLanternMicroscopically(@NotNull BlockState state, @NotNull PoseStack matrices,
                                                    @NotNull MultiBufferSource vertexConsumers, int light, int overlay) {
        if (!ClientLanternRenderHelper.shouldRenderStaticLanternMicroscopically(state)) return;
        ClientLanternRenderHelper.pushStaticLanternMicroScale(matrices);
        try {
            renderLanternModelDirect(state, matrices, vertexConsumers, light, overlay);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Direct model draw tinted by the block color with no level or position and tint index 0; the
     * render type is the non-fancy one for the state.
     */
    private void renderLanternModelDirect(@NotNull BlockState state, @NotNull PoseStack matrices,
                                          @NotNull MultiBufferSource vertexConsumers, int light, int overlay) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        BakedModel model = this.blockRenderManager.getBlockModel(state);
        int color = client.getBlockColors().getColor(state, null, null, 0);
        // Channels come from the packed RGB color: 0x80FF40 gives about 0.50, 1.0 and 0.25.
        float red = ((color >> 16) & 0xFF) / 255.0f;
        float green = ((color >> 8) & 0xFF) / 255.0f;
        float blue = (color & 0xFF) / 255.0f;
        VertexConsumer vertexConsumer = vertexConsumers.getBuffer(ItemBlockRenderTypes.getRenderType(state, false));
        this.blockRenderManager.getModelRenderer().renderModel(matrices.last(), vertexConsumer, state, model, red, green, blue, light, overlay);
    }

    /**
     * Tilt shrinks with chain length, 1/(1 + 0.12 × n) with a floor of 0.3: 5 links give 0.625.
     */
    private static float getChainSwingScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        float scale = 1.0f / (1.0f + chainCount * 0.12f);
        return Mth.clamp(scale, 0.30f, 1.0f);
    }

    /**
     * Only the first 6 links slow the sway: 1 link gives 1/√1.25 ≈ 0.894, 6 or more give 1/√2.5 ≈
     * 0.632.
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
     * 1/(1 + 0.45 × n) with a floor of 0.1: 1 link gives about 0.69, 4 links about 0.36, 20 links
     * 0.1.
     */
    private static float getChainLeanScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        // Long chains should drift, not kite.
        float scale = 1.0f / (1.0f + chainCount * 0.45f);
        return Mth.clamp(scale, 0.10f, 1.0f);
    }

    /**
     * Draws the wind-sampling debug rays for the lantern targeted by the debug overlay.
     * If the pose matrix carries no translation, rays are drawn relative to the camera position.
     */
    public static void renderWorldRaycastDebug(@NotNull PoseStack matrices, @NotNull MultiBufferSource consumers) {
        if (!LanternDebugTracker.isOverlayEnabled()) {
            return;
        }

        Level world = Minecraft.getInstance().level;
        if (world == null) {
            return;
        }

        BlockPos pos = LanternDebugTracker.getRaycastTarget(world);
        if (pos == null) {
            return;
        }

        if (!(world.getBlockEntity(pos) instanceof SwingingLanternBlockEntity)) {
            LanternDebugTracker.clearSamples(world, pos);
            return;
        }

        List<DebugLine> lines = collectDebugLines(world, pos);
        if (lines.isEmpty()) {
            return;
        }

        Matrix4f baseMatrix = matrices.last().pose();
        // A pose with translation is taken as already relative to the world; a pose without it
        // gets the camera position subtracted from each point.
        boolean hasTranslation = Math.abs(baseMatrix.m30()) > 0.001f || Math.abs(baseMatrix.m31()) > 0.001f || Math.abs(baseMatrix.m32()) > 0.001f;
        Vec3 cameraPos = hasTranslation ? Vec3.ZERO : Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        VertexConsumer vertexConsumer = consumers.getBuffer(DEBUG_RAY_LAYER);
        for (DebugLine line : lines) {
            drawDebugLine(matrices.last(), vertexConsumer, line, cameraPos);
        }
    }

    /**
     * Rebuilds the sampler's rays for display. Unlike sampling, the floor probe and the floor rays
     * are drawn whenever a floor exists, even if origin rays were clear.
     */
    private static List<DebugLine> collectDebugLines(@NotNull Level world, @NotNull BlockPos pos) {
        Vec3 origin = Vec3.atCenterOf(pos);
        float raycastLength = getRaycastLength();
        double downLength = getDownRayLength(raycastLength);
        List<DebugLine> lines = new ArrayList<>(16);

        for (Vec3 dir : HORIZONTAL_DIRS) {
            Vec3 horizEnd = origin.add(dir.scale(raycastLength));
            BlockHitResult hit = raycastIgnoringSoftBlocks(world, origin, horizEnd, pos);
            // A null hit counts as blocked but is drawn at full length.
            boolean clear = hit != null && hit.getType() == HitResult.Type.MISS;
            Vec3 actualEnd = clear || hit == null ? horizEnd : hit.getLocation();
            // Green = clear ray, red = blocked ray.
            int r = clear ? 64 : 255;
            int g = clear ? 255 : 64;
            int b = 64;
            lines.add(new DebugLine(origin, actualEnd, r, g, b, 220));
        }

        // The floor probe starts 0.01 above the center so its line does not overlap the horizontal
        // rays.
        Vec3 floorStart = origin.add(0.0D, 0.01D, 0.0D);
        FloorHit floorHit = findFloorBelow(world, pos, origin, downLength);
        boolean hasFloor = floorHit != null;
        Vec3 floorActualEnd = hasFloor
            ? new Vec3(pos.getX() + 0.5D, floorHit.hitY(), pos.getZ() + 0.5D)
            : floorStart.add(0.0D, -downLength, 0.0D);
        // Downward floor probe.
        lines.add(new DebugLine(floorStart, floorActualEnd, 200, 80, 255, 220));

        if (hasFloor) {
            Vec3 floorPoint = new Vec3(pos.getX() + 0.5D, floorHit.hitY() + 0.001D, pos.getZ() + 0.5D);
            for (Vec3 dir : HORIZONTAL_DIRS) {
                Vec3 horizEnd = floorPoint.add(dir.scale(raycastLength));
                // Floor rays ignore no position beyond the soft-block rules.
                BlockHitResult hit = raycastIgnoringSoftBlocks(world, floorPoint, horizEnd, null);
                boolean clear = hit != null && hit.getType() == HitResult.Type.MISS;
                Vec3 actualEnd = clear || hit == null ? horizEnd : hit.getLocation();
                int r = clear ? 64 : 255;
                int g = clear ? 255 : 64;
                int b = 64;
                lines.add(new DebugLine(floorPoint, actualEnd, r, g, b, 220));
            }
        }

        return lines;
    }

    /**
     * Subtracts the reference only when it is not the shared zero vector instance; every vertex
     * gets an upward normal.
     */
    private static void drawDebugLine(PoseStack.@NotNull Pose matrixEntry, @NotNull VertexConsumer vertexConsumer, @NotNull DebugLine line, @NotNull Vec3 reference) {
        Vec3 start = line.start;
        Vec3 end = line.end;
        if (reference != Vec3.ZERO) {
            start = start.subtract(reference);
            end = end.subtract(reference);
        }
        Matrix4f positionMatrix = matrixEntry.pose();
        vertexConsumer.addVertex(positionMatrix, (float) start.x, (float) start.y, (float) start.z)
            .setColor(line.r, line.g, line.b, line.a)
            .setNormal(matrixEntry, 0.0f, 1.0f, 0.0f);
        vertexConsumer.addVertex(positionMatrix, (float) end.x, (float) end.y, (float) end.z)
            .setColor(line.r, line.g, line.b, line.a)
            .setNormal(matrixEntry, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Endpoints in world coordinates plus an RGBA color per line.
     */
    private record DebugLine(@NotNull Vec3 start, @NotNull Vec3 end, int r, int g, int b, int a) {
    }

    /**
     * Floor block and the world Y of its collision top.
     */
    private record FloorHit(@NotNull BlockPos pos, double hitY) {
    }

    /**
     * Scale that keeps the largest possible pre-render tilt under the chain's limit. Example: 2
     * links give a limit of about 24.8 degrees; amplitude 20, windFactor 1 and lean term 0.5 give
     * 30, so the scale is about 0.83. It never drops below 0.05.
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
     * Arc limit from the gap between lantern edge and block edge over the hanging length, times
     * 1.55, clamped to 5..30 degrees: 2 links give 2 × 0.28125 / 2.5 = 0.225 rad ≈ 12.9 degrees,
     * about 20 after the factor.
     */
    private static float getChainRenderedTiltLimit(int chainCount) {
        if (chainCount <= 0) {
            return 34.0f;
        }
        float lanternRadius = 0.21875f;
        float margin = 0.5f - lanternRadius;
        float effectiveLength = chainCount + 0.5f;
        float limitRad = 2.0f * margin / Math.max(0.1f, effectiveLength);
        float limitDeg = (float) Math.toDegrees(limitRad) * 1.55f;
        return Mth.clamp(limitDeg, 5.0f, 30.0f);
    }

    /**
     * Divides by the swing scale so the tilt left after scaling matches the rendered limit: 2
     * links give about 19.98 / 0.806 ≈ 24.8 degrees, capped at 52.
     */
    private static float getChainPreRenderTiltLimit(int chainCount) {
        float renderedLimit = getChainRenderedTiltLimit(chainCount);
        float swingScale = getChainSwingScale(chainCount);
        float preRenderLimit = renderedLimit / Math.max(0.001f, swingScale);
        return Mth.clamp(preRenderLimit, renderedLimit, 52.0f);
    }

    /**
     * First call seeds the phase from absolute render time; later calls integrate speed over
     * elapsed ticks, at most 10, so speed changes alter the rate without making the phase jump.
     */
    private static void updateWindPhase(@NotNull ExposureState state, double renderTimeTicks, double baseSpeed, double speedMultiplier) {
        // Integrate phase from the smoothed speed so larger exposure changes do not snap the sway.
        if (Double.isNaN(state.lastPhaseTime)) {
            state.lastPhaseTime = renderTimeTicks;
            double clampedSpeed = Math.max(0.0D, baseSpeed) * Math.max(0.0D, speedMultiplier);
            state.windPhase = wrapPhase(renderTimeTicks * clampedSpeed * PHASE_SPEED_PER_TICK);
            return;
        }

        double deltaTicks = renderTimeTicks - state.lastPhaseTime;
        // No elapsed time only updates the timestamp, leaving the phase unchanged.
        if (deltaTicks <= 0.0D) {
            state.lastPhaseTime = renderTimeTicks;
            return;
        }

        if (deltaTicks > 10.0D) {
            deltaTicks = 10.0D;
        }

        double clampedSpeed = Math.max(0.0D, baseSpeed) * Math.max(0.0D, speedMultiplier);
        state.windPhase = wrapPhase(state.windPhase + deltaTicks * clampedSpeed * PHASE_SPEED_PER_TICK);
        state.lastPhaseTime = renderTimeTicks;
    }

    /**
     * Keeps the phase in −62.83..62.83. The frequency factors 0.5, 0.85 and 1.2 times the 40π
     * range give 20π, 34π and 48π, whole periods, so wrapping does not jump the sway; 70 wraps to
     * about −55.66.
     */
    private static double wrapPhase(double phase) {
        double wrapped = phase % PHASE_WRAP_RANGE;
        double halfRange = PHASE_WRAP_RANGE / 2.0D;
        if (wrapped >= halfRange) {
            wrapped -= PHASE_WRAP_RANGE;
        } else if (wrapped < -halfRange) {
            wrapped += PHASE_WRAP_RANGE;
        }
        return wrapped;
    }

    /**
     * Refreshes one lantern's cached state: possibly samples the rays, derives exposure,
     * direction, lean, weather and speed targets, and moves the smoothed values toward them.
     * Exposure, direction, lean and speed use linear transitions restarted on each target change;
     * weather uses exponential smoothing per tick.
     */
    private static ExposureState updateWindExposure(Level world,
                                                    BlockPos pos,
                                                    long worldTime,
                                                    double renderTimeTicks,
                                                    float smoothing,
                                                    float rainGradient,
                                                    float thunderGradient) {
        float clampedSmoothing = Mth.clamp(smoothing, 0.0f, 1.0f);
        double lerpTime = renderTimeTicks;
        long sampleTimeTicks = (long) Math.floor(renderTimeTicks);
        long nowMs = net.minecraft.Util.getMillis();
        // Pruning runs before the lookup, so the state fetched next is never removed during this
        // call.
        pruneExposureCache(world, nowMs);
        ExposureState exposureState = getExposureState(world, pos);
        // Touching the state keeps it alive for another 20 seconds of cache time.
        exposureState.lastUpdateMs = nowMs;
        LanternConfig cfg = SwingingLanterns.CONFIG;
        boolean moveIndoors = cfg != null && cfg.windMoveIndoors;
        boolean weatherBoostIndoors = cfg != null && cfg.windWeatherBoostIndoors;
        boolean nightBoost = cfg != null && cfg.windNightBoost;
        float indoorIntensity = cfg != null ? Mth.clamp(cfg.windIndoorIntensity, 0.0f, 2.0f) : 1.0f;
        float indoorSpeedScale = cfg != null ? Mth.clamp(cfg.windIndoorSpeed, 0.0f, 2.0f) : 1.0f;
        LanternConfig.WeatherEffectMode weatherMode = cfg != null && cfg.weatherEffectMode != null
            ? cfg.weatherEffectMode
            : LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        if (weatherMode == LanternConfig.WeatherEffectMode.EVERYWHERE) {
            // EVERYWHERE is treated the same as OUTDOOR_ONLY.
            weatherMode = LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        }
        boolean weatherEffectEnabled = weatherMode != LanternConfig.WeatherEffectMode.OFF;
        boolean rainActive = rainGradient > 0.0f;
        // Snow is checked only while precipitation falls; when snowing, thunder is zeroed and
        // weather lean is off.
        boolean snowActive = rainActive && isSnowingAt(world, pos);
        float adjustedThunderGradient = snowActive ? 0.0f : thunderGradient;
        boolean thunderActive = adjustedThunderGradient > 0.0f;
        boolean leanWeatherActive = !snowActive && (rainActive || thunderActive);

        int sampleInterval = getWindSampleInterval();
        // A changed interval gives the lantern a new stagger offset from its packed position,
        // 0..interval−1, so nearby lanterns sample on different ticks.
        if (exposureState.windSampleInterval != sampleInterval) {
            exposureState.windSampleInterval = sampleInterval;
            exposureState.windSampleOffset = Math.floorMod(pos.asLong(), sampleInterval);
            // Force a sample with the new interval so transitions apply immediately.
            exposureState.lastWindSampleTick = Long.MIN_VALUE;
        }
        boolean shouldSample;
        if (exposureState.lastWindSampleTick == Long.MIN_VALUE) {
            shouldSample = true;
        } else {
            // With interval 40 and offset 7 samples fall on ticks 33, 73, 113 and so on; comparing
            // with the last sample tick stops several frames in the same tick from sampling again.
            shouldSample = ((sampleTimeTicks + exposureState.windSampleOffset) % sampleInterval) == 0L
                && sampleTimeTicks != exposureState.lastWindSampleTick;
        }
        if (shouldSample) {
            // Throttle block-hitbox raycasts (expensive) while keeping updates responsive.
            WindSample sample = computeWindSample(world, pos);
            if (sample == null) {
                // No sample: treat the lantern as fully sheltered.
                exposureState.debugOpenness = 0.0f;
                exposureState.debugWindDirX = 0.0f;
                exposureState.debugWindDirZ = 0.0f;
                exposureState.debugOriginClearCount = 0;
                exposureState.debugFloorClearCount = 0;
                exposureState.debugHasFloor = false;
                exposureState.debugUsedFloorRays = false;
                exposureState.debugRaycastLength = 0.0f;
                exposureState.debugDownRayLength = 0.0f;
                exposureState.debugFloorHitY = Double.NaN;
                exposureState.debugHasSkyLight = false;
                exposureState.debugSkylightBlocked = false;
            } else {
                exposureState.debugOpenness = sample.openness();
                exposureState.debugWindDirX = sample.dirX();
                exposureState.debugWindDirZ = sample.dirZ();
                exposureState.debugOriginClearCount = sample.originClearCount();
                exposureState.debugFloorClearCount = sample.floorClearCount();
                exposureState.debugHasFloor = sample.hasFloor();
                exposureState.debugUsedFloorRays = sample.usedFloorRays();
                exposureState.debugRaycastLength = sample.raycastLength();
                exposureState.debugDownRayLength = sample.downRayLength();
                exposureState.debugFloorHitY = sample.floorHitY();
                exposureState.debugHasSkyLight = sample.hasSkyLight();
                exposureState.debugSkylightBlocked = sample.skylightBlocked();
            }
            exposureState.lastWindSampleTick = sampleTimeTicks;
        }

        // Openness is 0 or 1 from the sampler, so outdoor exposure targets full wind.
        float rawExposure = Mth.clamp(exposureState.debugOpenness, 0.0f, 1.0f);
        boolean outdoors = rawExposure > 0.0f;
        boolean indoors = !outdoors;
        boolean applyIndoorSettings = moveIndoors && indoors;
        // Indoors the target is the indoor intensity when indoor motion is on, else 0.
        float targetExposure = outdoors ? rawExposure : (moveIndoors ? indoorIntensity : 0.0f);
        // Direction comes from which horizontal rays found open space.
        float targetDirX = exposureState.debugWindDirX;
        float targetDirZ = exposureState.debugWindDirZ;

        float targetWeather = 1.0f;
        // Weather applies outdoors, or indoors only when both indoor motion and indoor weather
        // boost are on.
        boolean weatherEffectActive = weatherEffectEnabled && (outdoors || (applyIndoorSettings && weatherBoostIndoors));
        if (weatherEffectActive) {
            float snowBoost = cfg != null ? cfg.windSnowBoost : DEFAULT_SNOW_WEATHER_BOOST;
            snowBoost = Mth.clamp(snowBoost, 0.0f, 0.60f);
            float computedWeather = computeWeatherBoost(rainGradient, adjustedThunderGradient, snowActive, snowBoost);
            targetWeather = switch (weatherMode) {
                // OFF never reaches here, but keep the switch exhaustive.
                case OFF -> 1.0f;
                case OUTDOOR_ONLY, EVERYWHERE -> computedWeather;
            };
        }

        // Example: full rain alone gives 1.6; at night that becomes 1.76 before the 1..3 clamp.
        if (nightBoost && isNight(world)) {
            targetWeather *= NIGHT_WIND_BOOST;
        }
        targetWeather = Mth.clamp(targetWeather, 1.0f, 3.0f);
        // Indoor speed scale multiplies the weather-derived speed only when indoor settings apply.
        float targetSpeedMultiplier = computeTargetSpeedMultiplier(targetWeather, weatherEffectActive, thunderActive);
        if (applyIndoorSettings) {
            targetSpeedMultiplier *= indoorSpeedScale;
        }
        // Lean targets 1 only outdoors during rain or thunder without snow.
        float targetLean = (weatherEffectEnabled && leanWeatherActive && !indoors) ? 1.0f : 0.0f;
        boolean lockLeanToZero = snowActive;

        // NaN times mark values never set; each is initialized once to the current target so a new
        // lantern starts settled.
        if (Double.isNaN(exposureState.lastLerpTime)) {
            exposureState.lastLerpTime = lerpTime;
        }
        if (Double.isNaN(exposureState.exposureStartTime)) {
            exposureState.exposureStart = targetExposure;
            exposureState.exposureTarget = targetExposure;
            exposureState.exposureStartTime = lerpTime;
            exposureState.windExposure = targetExposure;
        }
        if (Double.isNaN(exposureState.dirStartTime)) {
            exposureState.dirStartX = targetDirX;
            exposureState.dirStartZ = targetDirZ;
            exposureState.dirTargetX = targetDirX;
            exposureState.dirTargetZ = targetDirZ;
            exposureState.dirStartTime = lerpTime;
            exposureState.windDirX = targetDirX;
            exposureState.windDirZ = targetDirZ;
        }
        if (Double.isNaN(exposureState.leanStartTime)) {
            exposureState.leanStart = targetLean;
            exposureState.leanTarget = targetLean;
            exposureState.leanStartTime = lerpTime;
            exposureState.leanFactor = targetLean;
        }

        // Snow holds lean at zero and restarts its transition each call, so lean eases up from
        // zero after snow stops.
        if (lockLeanToZero) {
            exposureState.leanStart = 0.0f;
            exposureState.leanTarget = 0.0f;
            exposureState.leanStartTime = lerpTime;
            exposureState.leanFactor = 0.0f;
        }

        // A new target restarts the transition from the current smoothed value, avoiding a jump.
        if (Math.abs(targetExposure - exposureState.exposureTarget) > 0.0001f) {
            exposureState.exposureStart = exposureState.windExposure;
            exposureState.exposureTarget = targetExposure;
            exposureState.exposureStartTime = lerpTime;
        }
        if (Math.abs(targetDirX - exposureState.dirTargetX) > 0.0001f || Math.abs(targetDirZ - exposureState.dirTargetZ) > 0.0001f) {
            exposureState.dirStartX = exposureState.windDirX;
            exposureState.dirStartZ = exposureState.windDirZ;
            exposureState.dirTargetX = targetDirX;
            exposureState.dirTargetZ = targetDirZ;
            exposureState.dirStartTime = lerpTime;
        }
        if (!lockLeanToZero && Math.abs(targetLean - exposureState.leanTarget) > 0.0001f) {
            exposureState.leanStart = exposureState.leanFactor;
            exposureState.leanTarget = targetLean;
            exposureState.leanStartTime = lerpTime;
        }

        // Elapsed ticks, clamped to 0..10, feed only the weather smoothing.
        double deltaTicks = lerpTime - exposureState.lastLerpTime;
        if (deltaTicks < 0.0D) {
            deltaTicks = 0.0D;
        } else if (deltaTicks > 10.0D) {
            deltaTicks = 10.0D;
        }

        // With the default 2 seconds (40 ticks), 10 ticks after a target change the exposure has
        // moved 25 percent of the way.
        float transitionTicks = getExposureTransitionTicks();
        float exposureProgress = transitionTicks <= 0.0f
            ? 1.0f
            : (float) ((lerpTime - exposureState.exposureStartTime) / transitionTicks);
        exposureProgress = Mth.clamp(exposureProgress, 0.0f, 1.0f);
        float nextExposure = Mth.lerp(exposureProgress, exposureState.exposureStart, exposureState.exposureTarget);
        // Tiny remnants snap to zero so a sheltered lantern comes fully to rest.
        if (targetExposure == 0.0f && nextExposure < 0.001f) {
            nextExposure = 0.0f;
        }

        float dirProgress = transitionTicks <= 0.0f
            ? 1.0f
            : (float) ((lerpTime - exposureState.dirStartTime) / transitionTicks);
        dirProgress = Mth.clamp(dirProgress, 0.0f, 1.0f);
        float nextDirX = Mth.lerp(dirProgress, exposureState.dirStartX, exposureState.dirTargetX);
        float nextDirZ = Mth.lerp(dirProgress, exposureState.dirStartZ, exposureState.dirTargetZ);

        float nextLean;
        if (lockLeanToZero) {
            nextLean = 0.0f;
        } else {
            float leanProgress = transitionTicks <= 0.0f
                ? 1.0f
                : (float) ((lerpTime - exposureState.leanStartTime) / transitionTicks);
            leanProgress = Mth.clamp(leanProgress, 0.0f, 1.0f);
            nextLean = Mth.lerp(leanProgress, exposureState.leanStart, exposureState.leanTarget);
        }

        float currentWeather = exposureState.weatherBoost <= 0.0f ? 1.0f : exposureState.weatherBoost;
        currentWeather = Mth.clamp(currentWeather, 1.0f, 3.0f);
        // Alpha is 1 − (1 − s)^dt, which is frame-rate independent: s = 0.1 gives 0.1 over one
        // tick and 0.19 over two; s = 0 snaps straight to the target.
        float weatherAlpha = clampedSmoothing <= 0.0f ? 1.0f : (float) (1.0D - Math.pow(1.0D - (double) clampedSmoothing, deltaTicks));
        float nextWeather = weatherAlpha >= 1.0f ? targetWeather : Mth.lerp(weatherAlpha, currentWeather, targetWeather);

        // Snaps to 1 within 0.01 when weather ends so the boost settles exactly.
        if (targetWeather == 1.0f && Math.abs(nextWeather - 1.0f) < 0.01f) {
            nextWeather = 1.0f;
        }

        exposureState.windExposure = nextExposure;
        exposureState.weatherBoost = nextWeather;
        exposureState.windDirX = Mth.clamp(nextDirX, -1.0f, 1.0f);
        exposureState.windDirZ = Mth.clamp(nextDirZ, -1.0f, 1.0f);
        exposureState.leanFactor = Mth.clamp(nextLean, 0.0f, 1.0f);
        exposureState.lastLerpTime = lerpTime;
        // Speed is updated last, with the same render time as the other transitions.
        updateSpeedMultiplier(exposureState, lerpTime, targetSpeedMultiplier);

        return exposureState;
    }

    /**
     * Clears every per-lantern cache and the shared client helpers; lanterns seen afterwards start
     * from new states.
     */
    public static void clearClientState() {
        EXPOSURE_CACHES.clear();
        LanternCollisionPhysics.clearClientState();
        LanternRenderClock.reset();
        LanternParticlePoses.clear();
        LanternParticleFollow.clear();
        LanternParticlePosePublisher.cancelEntry();
    }

    /**
     * A missing client counts as not paused.
     */
    private static double getRenderTimeTicks() {
        Minecraft client = Minecraft.getInstance();
        return LanternRenderClock.ticks(client != null && client.isPaused(), net.minecraft.Util.getMillis());
    }

    /**
     * Returns openness 0 for dimensions without sky light, and for lanterns under the sky-light
     * threshold when that check is on; otherwise runs the ray sampler.
     */
    private static WindSample computeWindSample(Level world, BlockPos pos) {
        float raycastLength = getRaycastLength();
        double downLength = getDownRayLength(raycastLength);

        boolean hasSkyLight = world.dimensionType().hasSkyLight();
        if (!hasSkyLight) {
            // The last two flags are hasSkyLight and skylightBlocked; both no-ray results report
            // skylightBlocked true.
            return new WindSample(0.0f, 0.0f, 0.0f, 0, 0, false, false, raycastLength, downLength, Double.NaN, false, true);
        }

        LanternConfig cfg = SwingingLanterns.CONFIG;
        boolean skylightCheck = (cfg == null || cfg.windSkylightCheck);
        if (skylightCheck) {
            int skylight = world.getBrightness(LightLayer.SKY, pos);
            if (skylight < SKYLIGHT_INDOOR_THRESHOLD) {
                return new WindSample(0.0f, 0.0f, 0.0f, 0, 0, false, false, raycastLength, downLength, Double.NaN, true, true);
            }
        }

        Vec3 origin = Vec3.atCenterOf(pos);
        WindRaycastSample sample = sampleHorizontalOpenSpace(world, origin, pos, raycastLength, downLength);
        return new WindSample(
            sample.openness(),
            sample.dirX(),
            sample.dirZ(),
            sample.originClearCount(),
            sample.floorClearCount(),
            sample.hasFloor(),
            sample.usedFloorRays(),
            sample.raycastLength(),
            sample.downRayLength(),
            sample.floorHitY(),
            true,
            false
        );
    }

    /**
     * Openness is 1 when any ray is clear, else 0. The four origin rays are cast first; the floor
     * rays run only when all of those are blocked and a floor exists. Direction is net open counts
     * per axis.
     */
    private static WindRaycastSample sampleHorizontalOpenSpace(Level world, Vec3 origin, BlockPos pos, float raycastLength, double downLength) {
        FloorHit floorHit = findFloorBelow(world, pos, origin, downLength);
        boolean hasFloor = floorHit != null;
        double floorHitY = hasFloor ? floorHit.hitY() : Double.NaN;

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
                if (dir.x > 0.0D) {
                    eastOpen++;
                } else if (dir.x < 0.0D) {
                    westOpen++;
                } else if (dir.z > 0.0D) {
                    southOpen++;
                } else {
                    northOpen++;
                }
            }
        }

        boolean usedFloorRays = false;
        if (!anyClear && hasFloor) {
            usedFloorRays = true;
            // Rays start 0.001 above the floor's collision top so they skim the floor surface.
            Vec3 floorPoint = new Vec3(pos.getX() + 0.5D, floorHit.hitY() + 0.001D, pos.getZ() + 0.5D);
            for (Vec3 dir : HORIZONTAL_DIRS) {
                Vec3 horizEnd = floorPoint.add(dir.scale(raycastLength));
                if (isLineClearIgnoringSoftBlocks(world, floorPoint, horizEnd, null)) {
                    anyClear = true;
                    floorClearCount++;
                    if (dir.x > 0.0D) {
                        eastOpen++;
                    } else if (dir.x < 0.0D) {
                        westOpen++;
                    } else if (dir.z > 0.0D) {
                        southOpen++;
                    } else {
                        northOpen++;
                    }
                }
            }
        }

        if (!anyClear) {
            return new WindRaycastSample(0.0f, 0.0f, 0.0f, originClearCount, floorClearCount, hasFloor, usedFloorRays, raycastLength, downLength, floorHitY);
        }

        // The divisor is 2 when a floor was found, otherwise 1: only the east origin ray clear
        // gives dirX 0.5 with a floor and 1.0 without.
        float perDirMax = hasFloor ? 2.0f : 1.0f;
        float dirX = (eastOpen - westOpen) / perDirMax;
        float dirZ = (southOpen - northOpen) / perDirMax;
        dirX = Mth.clamp(dirX, -1.0f, 1.0f);
        dirZ = Mth.clamp(dirZ, -1.0f, 1.0f);

        return new WindRaycastSample(1.0f, dirX, dirZ, originClearCount, floorClearCount, hasFloor, usedFloorRays, raycastLength, downLength, floorHitY);
    }

    /**
     * Config length clamped to 4..40 blocks, 12 without a config.
     */
    private static float getRaycastLength() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        float raycastLength = cfg != null ? cfg.windRaycastLength : 12.0f;
        return Mth.clamp(raycastLength, 4.0f, 40.0f);
    }

    /**
     * LOW, MEDIUM and HIGH sample every 80, 40 and 20 ticks; the result is never below 10.
     */
    private static int getWindSampleInterval() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        LanternConfig.WindSampleRate rate = cfg != null && cfg.windSampleRate != null
            ? cfg.windSampleRate
            : LanternConfig.WindSampleRate.MEDIUM;
        int interval = switch (rate) {
            case LOW -> 80;
            case MEDIUM -> 40;
            case HIGH -> 20;
        };
        return Math.max(10, interval);
    }

    /**
     * Seconds clamped to 0..10 and converted at 20 ticks each; 0 makes every transition instant.
     */
    private static float getExposureTransitionTicks() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        float seconds = cfg != null ? cfg.windExposureTransitionSeconds : 2.0f;
        seconds = Mth.clamp(seconds, 0.0f, 10.0f);
        return seconds * 20.0f;
    }

    /**
     * The downward probe is never longer than 10 blocks.
     */
    private static double getDownRayLength(float raycastLength) {
        return (double) Math.min(raycastLength, 10.0f);
    }

    /**
     * Scans straight down from the block below, checking ceil(downLength) + 1 blocks, and returns
     * the first with a non-empty collision shape whose top is above its base; null if none.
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
            if (maxY <= 0.0D) {
                continue;
            }
            // The floor height is the shape's top: a slab occupying the lower half gives block Y
            // plus 0.5.
            double hitY = checkPos.getY() + maxY;
            return new FloorHit(checkPos, hitY);
        }
        return null;
    }

    /**
     * A null hit counts as blocked.
     */
    private static boolean isLineClearIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos ignorePos) {
        BlockHitResult hit = raycastIgnoringSoftBlocks(world, start, end, ignorePos);
        if (hit == null) {
            return false;
        }
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * The given position is always skipped; other blocks follow the ignore config.
     */
    private static boolean isIgnoredRaycastBlock(Level world, BlockPos pos, @Nullable BlockPos ignorePos) {
        if (ignorePos != null && pos.equals(ignorePos)) {
            return true;
        }
        return isIgnoredRaycastBlock(world.getBlockState(pos));
    }

    /**
     * Without a loaded ignore config, the built-in default set decides.
     */
    private static boolean isIgnoredRaycastBlock(BlockState state) {
        RaycastIgnoreConfig ignoreConfig = SwingingLanterns.RAYCAST_IGNORE_CONFIG;
        if (ignoreConfig != null) {
            return ignoreConfig.isIgnored(state);
        }
        return RaycastIgnoreConfig.isDefaultIgnored(state);
    }

    /**
     * Marches through blocks the ignore rules skip, at most 24 times, recasting from just past
     * each one; reaching the end distance or running out of passes returns a miss at the end
     * point.
     */
    private static BlockHitResult raycastIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, @Nullable BlockPos ignorePos) {
        Vec3 direction = end.subtract(start);
        double maxDistance = direction.length();
        if (maxDistance <= 0.0001D) {
            return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
        }

        Vec3 directionNorm = direction.normalize();
        Vec3 currentStart = start;
        double travelled = 0.0D;

        for (int i = 0; i < 24; i++) {
            if (travelled >= maxDistance) {
                break;
            }
            BlockHitResult hit = raycast(world, currentStart, end);
            if (hit == null || hit.getType() == HitResult.Type.MISS) {
                return hit;
            }

            BlockPos hitPos = hit.getBlockPos();
            if (!isIgnoredRaycastBlock(world, hitPos, ignorePos)) {
                return hit;
            }

            double advance = advancePastBlock(currentStart, directionNorm, hitPos);
            // When the slab test yields no forward distance, the step falls back to the hit
            // distance plus the epsilon.
            if (!(advance > 0.0D)) {
                double hitDistance = hit.getLocation().distanceTo(currentStart);
                advance = Math.max(RAYCAST_ADVANCE_EPSILON, hitDistance + RAYCAST_ADVANCE_EPSILON);
            }

            travelled += advance;
            if (travelled >= maxDistance) {
                return BlockHitResult.miss(end, hit.getDirection(), BlockPos.containing(end));
            }
            // Each new start is measured from the original start so rounding does not build up.
            currentStart = start.add(directionNorm.scale(travelled));
        }

        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /**
     * Same march as above but skipping only one position, using outline shapes by default.
     */
    private static BlockHitResult raycastIgnoringBlock(Level world, Vec3 start, Vec3 end, @Nullable BlockPos ignorePos) {
        return raycastIgnoringBlock(world, start, end, ignorePos, ClipContext.Block.OUTLINE);
    }

    private static BlockHitResult raycastIgnoringBlock(Level world, Vec3 start, Vec3 end, @Nullable BlockPos ignorePos, ClipContext.Block shapeType) {
        if (ignorePos == null) {
            // With nothing to skip a single cast is enough.
            return raycast(world, start, end, shapeType);
        }

        Vec3 direction = end.subtract(start);
        double maxDistance = direction.length();
        if (maxDistance <= 0.0001D) {
            return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
        }

        Vec3 directionNorm = direction.normalize();
        Vec3 currentStart = start;
        double travelled = 0.0D;

        for (int i = 0; i < 24; i++) {
            if (travelled >= maxDistance) {
                break;
            }

            BlockHitResult hit = raycast(world, currentStart, end, shapeType);
            if (hit == null || hit.getType() == HitResult.Type.MISS) {
                return hit;
            }

            BlockPos hitPos = hit.getBlockPos();
            if (!hitPos.equals(ignorePos)) {
                return hit;
            }

            double advance = advancePastBlock(currentStart, directionNorm, hitPos);
            if (!(advance > 0.0D)) {
                double hitDistance = hit.getLocation().distanceTo(currentStart);
                advance = Math.max(RAYCAST_ADVANCE_EPSILON, hitDistance + RAYCAST_ADVANCE_EPSILON);
            }

            travelled += advance;
            if (travelled >= maxDistance) {
                return BlockHitResult.miss(end, hit.getDirection(), BlockPos.containing(end));
            }

            // Here the start advances from the previous start rather than from the origin.
            currentStart = currentStart.add(directionNorm.scale(advance));
        }

        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /**
     * Returns the distance along the ray to just past the exit face of the given block, or 0 if the ray misses it.
     */
    private static double advancePastBlock(Vec3 start, Vec3 directionNorm, BlockPos blockPos) {
        // Slab test: each axis narrows the interval of ray distances inside the unit cube; an
        // empty interval means the ray misses it. Example: from (0.5, 0.5, 0.5) along +X the block
        // at (2, 0, 0) gives 2.5, returned as 2.51.
        double minX = blockPos.getX();
        double minY = blockPos.getY();
        double minZ = blockPos.getZ();
        double maxX = minX + 1.0D;
        double maxY = minY + 1.0D;
        double maxZ = minZ + 1.0D;

        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;

        double dirX = directionNorm.x;
        // A near-parallel axis cannot be entered or left, so the start must already lie within
        // that slab.
        if (Math.abs(dirX) < 1.0E-12D) {
            if (start.x < minX || start.x > maxX) {
                return 0.0D;
            }
        } else {
            double t1 = (minX - start.x) / dirX;
            double t2 = (maxX - start.x) / dirX;
            double slabMin = Math.min(t1, t2);
            double slabMax = Math.max(t1, t2);
            tMin = Math.max(tMin, slabMin);
            tMax = Math.min(tMax, slabMax);
            if (tMax < tMin) {
                return 0.0D;
            }
        }

        double dirY = directionNorm.y;
        if (Math.abs(dirY) < 1.0E-12D) {
            if (start.y < minY || start.y > maxY) {
                return 0.0D;
            }
        } else {
            double t1 = (minY - start.y) / dirY;
            double t2 = (maxY - start.y) / dirY;
            double slabMin = Math.min(t1, t2);
            double slabMax = Math.max(t1, t2);
            tMin = Math.max(tMin, slabMin);
            tMax = Math.min(tMax, slabMax);
            if (tMax < tMin) {
                return 0.0D;
            }
        }

        double dirZ = directionNorm.z;
        if (Math.abs(dirZ) < 1.0E-12D) {
            if (start.z < minZ || start.z > maxZ) {
                return 0.0D;
            }
        } else {
            double t1 = (minZ - start.z) / dirZ;
            double t2 = (maxZ - start.z) / dirZ;
            double slabMin = Math.min(t1, t2);
            double slabMax = Math.max(t1, t2);
            tMin = Math.max(tMin, slabMin);
            tMax = Math.min(tMax, slabMax);
            if (tMax < tMin) {
                return 0.0D;
            }
        }

        // An exit at or behind the start means the block is not ahead, and 0 is returned.
        if (tMax < tMin || tMax <= 0.0D) {
            return 0.0D;
        }

        return tMax + RAYCAST_ADVANCE_EPSILON;
    }

    /**
     * Collision shapes by default, so blocks without collision do not stop rays.
     */
    private static BlockHitResult raycast(Level world, Vec3 start, Vec3 end) {
        return raycast(world, start, end, ClipContext.Block.COLLIDER);
    }

    /**
     * Fluids never stop the ray; the entity for the clip context comes only from the client, so
     * non-client levels always report blocked.
     */
    private static BlockHitResult raycast(Level world, Vec3 start, Vec3 end, ClipContext.Block shapeType) {
        // The clip context needs an entity; use the camera entity, or the player as fallback.
        Entity collisionEntity = null;
        if (world instanceof ClientLevel) {
            Minecraft client = Minecraft.getInstance();
            collisionEntity = client.getCameraEntity();
            if (collisionEntity == null) {
                collisionEntity = client.player;
            }
        }

        if (collisionEntity == null) {
            // Without an entity, report the ray as blocked at its end point.
            return new BlockHitResult(end, Direction.UP, BlockPos.containing(end), true);
        }

        return world.clip(new ClipContext(start, end, shapeType, ClipContext.Fluid.NONE, collisionEntity));
    }

    /**
     * Full rain and full thunder give 1 + 0.6 + 0.6 = 2.2, the cap; full snow with the default
     * snow boost gives 1.1.
     */
    private static float computeWeatherBoost(float rainGradient, float thunderGradient, boolean snowActive, float snowBoost) {
        // Vanilla precipitation gradients run 0..1; map them to a multiplicative boost for wind.
        float rainBoost = snowActive ? snowBoost : RAIN_WEATHER_BOOST;
        float boost = 1.0f + rainGradient * rainBoost + thunderGradient * 0.60f;
        return Mth.clamp(boost, 1.0f, 2.2f);
    }

    /**
     * A biome without precipitation never counts as snowing; otherwise the biome's precipitation
     * at this position decides.
     */
    private static boolean isSnowingAt(Level world, BlockPos pos) {
        Biome biome = world.getBiome(pos).value();
        if (!biome.hasPrecipitation()) {
            return false;
        }
        return biome.getPrecipitationAt(pos) == Biome.Precipitation.SNOW;
    }

    /**
     * Boost 1.6 gives √1.6 ≈ 1.26 × (1 + 0.6 × 0.35) ≈ 1.53; with thunder, weather on and boost
     * above 1 the result is fixed at 2.0, and boost 1 gives 1.
     */
    private static float computeTargetSpeedMultiplier(float weatherBoost, boolean weatherEffectEnabled, boolean thunderActive) {
        float speedMultiplier = (float) Math.sqrt(Math.max(1.0f, weatherBoost));
        speedMultiplier *= 1.0f + Math.max(0.0f, weatherBoost - 1.0f) * WEATHER_SPEED_MULTIPLIER;
        if (thunderActive && weatherEffectEnabled && weatherBoost > 1.0f) {
            speedMultiplier = 2.0f;
        }
        return speedMultiplier;
    }

    /**
     * Linear transition like exposure: a new target restarts from the current value, and progress
     * is elapsed ticks over the transition length.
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

        float transitionTicks = getExposureTransitionTicks();
        float progress = transitionTicks <= 0.0f
            ? 1.0f
            : (float) ((renderTimeTicks - state.speedStartTime) / transitionTicks);
        progress = Mth.clamp(progress, 0.0f, 1.0f);
        state.speedMultiplier = Mth.lerp(progress, state.speedStartMultiplier, state.targetSpeedMultiplier);
    }

    private static boolean isNight(Level world) {
        // Day time is reduced to one 24000-tick day before the window check.
        long timeOfDay = world.getDayTime() % 24000L;
        return timeOfDay >= NIGHT_START_TICK && timeOfDay <= NIGHT_END_TICK;
    }

    /**
     * Creates the level cache and the lantern state on first use, so the caller always receives a
     * state.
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
     * Removing the last lantern also drops the level's cache entry.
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
     * Runs at most once per 5 seconds per level and removes states not updated within 20 seconds;
     * an emptied level cache is removed too.
     */
    private static void pruneExposureCache(Level world, long nowMs) {
        WorldExposureCache cache = EXPOSURE_CACHES.get(world);
        if (cache == null) {
            return;
        }
        if (nowMs - cache.lastCleanupMs < EXPOSURE_CACHE_CLEANUP_MS) {
            return;
        }
        cache.lastCleanupMs = nowMs;
        long cutoff = nowMs - EXPOSURE_CACHE_TTL_MS;
        var iterator = cache.states.values().iterator();
        while (iterator.hasNext()) {
            ExposureState state = iterator.next();
            if (state.lastUpdateMs < cutoff) {
                iterator.remove();
            }
        }
        if (cache.states.isEmpty()) {
            EXPOSURE_CACHES.remove(world);
        }
    }

    /**
     * Reads the level renderer's destruction progress for this position and returns the last
     * entry's stage, or −1 when nothing is breaking there or the renderer cannot be read.
     */
    private static int getFallbackCrumbleStage(BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return -1;
        }
        LevelRenderer renderer = client.levelRenderer;
        if (renderer instanceof WorldRendererAccessor accessor) {
            Long2ObjectMap<SortedSet<BlockDestructionProgress>> progressions = accessor.swinginglanterns$getBlockBreakingProgressions();
            if (progressions == null) {
                return -1;
            }
            SortedSet<BlockDestructionProgress> set = progressions.get(pos.asLong());
            if (set == null || set.isEmpty()) {
                return -1;
            }
            BlockDestructionProgress info = set.last();
            return info != null ? info.getProgress() : -1;
        }
        return -1;
    }

    /**
     * Per-level map of lantern states keyed by packed block position, with the time of its last
     * pruning scan.
     */
    private static final class WorldExposureCache {
        private final Long2ObjectOpenHashMap<ExposureState> states = new Long2ObjectOpenHashMap<>();
        private long lastCleanupMs;
    }

    private static final class ExposureState {
        // Animation exposure values (smoothed), weather boost, speed and cached phase state.
        private float windExposure = 1.0f;
        private float weatherBoost = 1.0f;
        private float speedMultiplier = 1.0f;
        private float targetSpeedMultiplier = 1.0f;
        private float speedStartMultiplier = 1.0f;
        /**
         * NaN marks a transition that has not started; the first update snaps to the target.
         */
        private double speedStartTime = Double.NaN;
        private float hitWindBlend = 1.0f;
        private double lastHitWindBlendTime = Double.NaN;
        /**
         * Radians kept within the wrap range by wrapPhase.
         */
        private double windPhase = 0.0D;
        private double lastPhaseTime = Double.NaN;
        private double lastLerpTime = Double.NaN;

        // Exposure transition state for smooth target switches.
        private float exposureStart = 1.0f;
        private float exposureTarget = 1.0f;
        private double exposureStartTime = Double.NaN;

        // Wind direction + lean interpolation values.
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

        // Sampling cadence data to avoid sampling every frame.
        private int windSampleInterval = 0;
        private int windSampleOffset = 0;
        /**
         * Long.MIN_VALUE forces a sample on the next update, as after an interval change.
         */
        private long lastWindSampleTick = Long.MIN_VALUE;

        // Latest sample outputs used by overlay/animation logic.
        private float debugOpenness = 0.0f;
        private float debugWindDirX = 0.0f;
        private float debugWindDirZ = 0.0f;
        private int debugOriginClearCount = 0;
        private int debugFloorClearCount = 0;
        private boolean debugHasFloor = false;
        private boolean debugUsedFloorRays = false;
        private float debugRaycastLength = 0.0f;
        private double debugDownRayLength = 0.0f;
        private double debugFloorHitY = Double.NaN;
        private boolean debugHasSkyLight = false;
        private boolean debugSkylightBlocked = false;

        // Tracks last crumbling stage and particle tick.
        private int lastCrumbleStage = -1;
        private long lastCrumbleParticleTick = -1L;

        /**
         * Solver state lives as long as this cache entry, so pruning or clearing a lantern also
         * resets its physics.
         */
        private final Object collisionPhysics = new LanternCollisionPhysics.State();
        /**
         * Wall-clock milliseconds of the last update, read by pruneExposureCache.
         */
        private long lastUpdateMs = 0L;
    }

    /**
     * Full sample result; the last two flags tell whether the dimension has sky light and whether
     * low sky light ended sampling before any ray.
     */
    private record WindSample(float openness, float dirX, float dirZ, int originClearCount, int floorClearCount, boolean hasFloor,
                             boolean usedFloorRays, float raycastLength, double downRayLength, double floorHitY, boolean hasSkyLight, boolean skylightBlocked) {
    }

    /**
     * Ray-only result, copied into a WindSample once sky light has passed.
     */
    private record WindRaycastSample(float openness, float dirX, float dirZ, int originClearCount, int floorClearCount, boolean hasFloor,
                                     boolean usedFloorRays, float raycastLength, double downRayLength, double floorHitY) {
    }
}
