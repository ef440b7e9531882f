package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.SwingListener;
import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.blockentity.SwingingLanternBlockEntity;
import dev.ixdevan.swinginglanterns.client.addon.AddonBodies;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraChandelierDraw;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.compat.fwa.FancyWorldAnimationsCompat;
import dev.ixdevan.swinginglanterns.client.compat.macaws.MacawWallLanternDraw;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.util.AddonSwingMath;
import dev.ixdevan.swinginglanterns.client.util.AddonSwingPose;
import dev.ixdevan.swinginglanterns.client.util.AssemblyCullBox;
import dev.ixdevan.swinginglanterns.client.util.ClientFreeChains;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;
import dev.ixdevan.swinginglanterns.client.util.CreateCompatClientHelper;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.client.util.LanternDrawCull;
import dev.ixdevan.swinginglanterns.client.util.LanternParticleFollow;
import dev.ixdevan.swinginglanterns.client.util.LanternParticlePosePublisher;
import dev.ixdevan.swinginglanterns.client.util.LanternParticlePoses;
import dev.ixdevan.swinginglanterns.client.util.LanternPhaseOffset;
import dev.ixdevan.swinginglanterns.client.util.LanternRenderClock;
import dev.ixdevan.swinginglanterns.client.util.MovingBlockDrawRouting;
import dev.ixdevan.swinginglanterns.client.util.NeoForgeBlockStateModelCompat;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.RaycastIgnoreConfig;
import dev.ixdevan.swinginglanterns.mixin.client.ItemRenderStateAccessor;
import dev.ixdevan.swinginglanterns.mixin.client.WorldRendererAccessor;
import dev.ixdevan.swinginglanterns.physics.LanternAttackClick;
import dev.ixdevan.swinginglanterns.util.AuroraLanternsBlocks;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternStateFacts;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.BlockModelWrapper;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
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
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Registered against the general BlockEntity type, so extractRenderState first checks what the
 * entity actually is and resets the state for anything it does not handle. The instance holds only
 * the block render dispatcher; all per-lantern memory lives in the static caches and is shared by
 * every instance.
 */
public class SwingingLanternRenderer implements BlockEntityRenderer<BlockEntity, SwingingLanternRenderState> {
    /**
     * Source of the block models used for item geometry, the crumble overlay, chandeliers and the
     * full-size model path.
     */
    private final BlockRenderDispatcher blockRenderManager;

    /**
     * The wind phase grows by speed × multiplier × 0.1 radians per tick; with speed 1 and
     * multiplier 1.5, two ticks add 0.3 radians.
     */
    private static final double PHASE_SPEED_PER_TICK = 0.1D;
    private static final double PHASE_WRAP = 6.283185307179586D;
    /**
     * Line layer used only by renderWorldRaycastDebug.
     */
    private static final RenderType DEBUG_RAY_LAYER = RenderTypes.linesTranslucent();
    /**
     * When the night option is on, the target weather boost is multiplied by 1.1 while the day
     * time modulo 24000 lies in the inclusive range 13000 to 23000.
     */
    private static final float NIGHT_WIND_BOOST = 1.1F;
    private static final long NIGHT_START_TICK = 13_000L;
    private static final long NIGHT_END_TICK = 23_000L;
    /**
     * An ExposureState not touched for 20 seconds is dropped, and each level's cache is scanned at
     * most once every 5 seconds.
     */
    private static final long EXPOSURE_CACHE_TTL_MS = 20_000L;
    private static final long EXPOSURE_CACHE_CLEANUP_MS = 5_000L;
    /**
     * Feeds computeTargetSpeedMultiplier: each unit of boost above 1 adds 35% speed on top of the
     * square-root term.
     */
    private static final float WEATHER_SPEED_MULTIPLIER = 0.35F;
    /**
     * Rain at full gradient adds 0.6 to the weather boost; snow uses the configured snow boost
     * instead.
     */
    private static final float RAIN_WEATHER_BOOST = 0.6F;
    /**
     * While physics suppresses the wind after a hit, the wind tilt is scaled toward this floor;
     * the blend falls at 0.16 per tick and recovers at 0.025 per tick, so a full drop from 1 takes
     * about 5.5 ticks and a full recovery from 0.12 about 35 ticks.
     */
    private static final float HIT_WIND_BLEND_MIN = 0.12F;
    private static final float HIT_WIND_BLEND_APPLY_RATE_PER_TICK = 0.16F;
    private static final float HIT_WIND_BLEND_RELEASE_RATE_PER_TICK = 0.025F;
    /**
     * Sky light below 4 at the lantern makes computeWindSample report the position as sheltered
     * with zero openness.
     */
    private static final int SKYLIGHT_INDOOR_THRESHOLD = 4;
    /**
     * Extra distance added when stepping a ray past an ignored block, so the next clip starts
     * strictly beyond that cell.
     */
    private static final double RAYCAST_ADVANCE_EPSILON = 0.01D;
    /**
     * Without physics in a virtual render world, tilts are clamped to 8 − 0.6 × chains degrees,
     * kept within 4 to 8; five chains give 5 degrees, seven give 3.8, which rises to 4.
     */
    private static final float CONTRAPTION_MAX_TILT_DEGREES = 8.0F;
    private static final float CONTRAPTION_MIN_TILT_DEGREES = 4.0F;
    private static final float CONTRAPTION_TILT_REDUCTION_PER_CHAIN = 0.6F;
    /**
     * Snow boost used only when the config object is absent.
     */
    private static final float DEFAULT_SNOW_WEATHER_BOOST = 0.1F;

    /**
     * Keyed weakly by level so a level no longer referenced elsewhere can be collected together
     * with its cache; inside, states are keyed by BlockPos.asLong.
     */
    private static final Map<Level, WorldExposureCache> EXPOSURE_CACHES = new WeakHashMap<>();

    /**
     * Per-frame scratch for the addon-body path, reused instead of allocating per body per frame.
     * Neither is ever retained.
     */
    private static final float[] ADDON_WIND_DIRECTION = new float[3];
    /** Default-initialised state the wind computation reads sway fields from. */
    private static final SwingingLanternRenderState ADDON_WIND_STATE = new SwingingLanternRenderState();

    /** The four horizontal sample directions, built once. */
    private static final Vec3[] HORIZONTAL_DIRS = {
        new Vec3(1, 0, 0),
        new Vec3(-1, 0, 0),
        new Vec3(0, 0, 1),
        new Vec3(0, 0, -1)
    };

    /** The wind phase wraps over several full periods so the derived harmonics stay continuous. */
    private static final double PHASE_WRAP_PERIODS = 20.0D;
    /**
     * Equals 20 × 2π. wrapPhase subtracts whole multiples of it, and because the harmonics use
     * multipliers 0.5, 0.85 and 1.2, each of which times 20 is an integer, sin and cos of every
     * harmonic are unchanged across a wrap.
     */
    private static final double PHASE_WRAP_RANGE = 125.66370614359172D;

    /**
     * claimLanterns runs every time the provider builds a renderer, not once per game.
     */
    public SwingingLanternRenderer(BlockEntityRendererProvider.Context ctx) {
        this.blockRenderManager = ctx.blockRenderDispatcher();
        FancyWorldAnimationsCompat.claimLanterns();
    }

    /**
     * Gate for the plain lantern path; wall, chandelier-takeover and free-chain bodies are
     * admitted by their own checks in extractRenderState.
     */
    private static boolean isHangingLanternState(BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }

    /**
     * The free-chain profile for a lantern that is rendering its own chain, or {@code null} when
     * it is not rendering a chain. Both the activity test and the profile come from
     * {@link AddonBodies}.
     */
    private static LanternBodyProfile freeChainBody(BlockState state) {
        SwingingType<?> type = AddonBodies.activeChainType(state);
        return type == null ? null : AddonBodies.chainProfile(type, state);
    }

    @Override
    public SwingingLanternRenderState createRenderState() {
        return new SwingingLanternRenderState();
    }

    /**
     * Runs once per lantern per frame and must complete before submit reads the same state. Order
     * matters: updateWindExposure writes speed, exposure and direction into the state before the
     * phase and tilt math reads them, the physics state receives its body and wind target before
     * it steps, and the crumble stage is settled before cacheMovingState chooses between the
     * breaking and plain moving-block states.
     */
    @Override
    public void extractRenderState(BlockEntity entity, SwingingLanternRenderState state, float tickDelta, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // The default extraction fills base fields read later here and in submit, such as
        // blockPos, blockState, lightCoords and breakProgress.
        BlockEntityRenderer.super.extractRenderState(entity, state, tickDelta, cameraPos, crumblingOverlay);
        Level world = entity.getLevel();
        // Aurora wall lanterns and chandeliers taken over by this renderer.
        AuroraWallLanterns.Info wall = AuroraWallLanterns.takeoverInfo(entity);
        // Macaw's wall lanterns: their own models are drawn, this renderer only swings them.
        MacawWallLanternDraw.Info macaws = wall == null ? MacawWallLanternDraw.info(entity) : null;
        // Free chains: the chain links above the lowest lantern form the swinging body.
        int links = wall == null && macaws == null ? ClientFreeChains.linksAboveLowest(entity) : -1;
        // links is −1 whenever a wall or MacawWallLanternDraw takeover applies or ClientFreeChains
        // reports no chain, so the free-chain profile is only looked up for a candidate chain, and
        // it is null when AddonBodies reports no active chain type.
        LanternBodyProfile freeChainBody = links >= 0 ? freeChainBody(entity.getBlockState()) : null;
        boolean freeChain = freeChainBody != null;
        // For an unsupported block or a missing level the cached exposure entry for the position
        // is discarded, so a lantern placed there later starts its wind from scratch, and the
        // reset leaves movingState null, which makes submit return at once.
        if (world == null || (wall == null && macaws == null && !freeChain && !isHangingLanternState(entity.getBlockState()))) {
            if (world != null) {
                clearExposureState(world, entity.getBlockPos());
            }
            resetState(state);
            return;
        }

        BlockPos pos = entity.getBlockPos();
        // Every body that gets past the check above is marked hanging, wall bodies included. The
        // lift set next, 0.03125 or 1/32 of a block, is added upward after the pivot rotations in
        // submit.
        state.hanging = true;
        // Free-chain and Macaw's bodies are drawn without the hanging lift.
        state.bodyLift = freeChain || macaws != null ? 0.0f : 0.03125f;
        BlockState blockState = wall != null ? wall.lanternState() : entity.getBlockState();
        // Forcing HANGING to true makes the drawn model the hanging variant whatever the block
        // state says; takeover wall states are used unchanged.
        if (wall == null && blockState.hasProperty(LanternBlock.HANGING)) {
            blockState = blockState.setValue(LanternBlock.HANGING, true);
        }

        LanternConfig cfg = SwingingLanterns.CONFIG;
        long worldTime = world.getGameTime();
        float windSmoothing = Mth.clamp(cfg.windSmoothing, 0f, 1f);
        float directionalLean = Mth.clamp(cfg.windDirectionalLean, 0f, 2f);
        float rainGradient = world.getRainLevel(tickDelta);
        float thunderGradient = world.getThunderLevel(tickDelta);
        double renderTimeTicks = getRenderTimeTicks();
        // Returns the persistent per-position entry; its item state, geometry cache, physics state
        // and moving state outlive this frame's render state and are handed to it by reference
        // below.
        ExposureState exposureState = updateWindExposure(world, pos, state, worldTime, renderTimeTicks, windSmoothing, rainGradient, thunderGradient);
        // Created lazily and then reused, so the geometry cache that guards it stays valid from
        // frame to frame.
        if (exposureState.itemState == null) {
            exposureState.itemState = new ItemStackRenderState();
        }
        state.itemRenderState = exposureState.itemState;
        // A free chain draws its own chain item as the body; a plain or takeover-wall lantern
        // draws the lantern item rebuilt from its block model.
        if (freeChain) {
            updateChainItemRenderState(state.itemRenderState, exposureState.itemGeometry, blockState, world, pos);
        } else if (macaws == null) {
            // A Macaw's lantern draws its own model in submit().
            updateLanternItemRenderState(state.itemRenderState, exposureState.itemGeometry, blockState, world, pos);
        }
        // For a split model the bracket and the lantern are drawn separately; otherwise the whole
        // model is stored as the bracket and macawsLantern stays null, which makes submit stop
        // after the bracket.
        state.macawsBracket = macaws == null ? null : (macaws.split() ? macaws.bracket() : macaws.whole());
        state.macawsLantern = macaws == null || !macaws.split() ? null : macaws.lantern();
        boolean virtualRenderWorld = isVirtualRenderWorld(world);
        state.virtualRenderWorld = virtualRenderWorld;
        // Particle poses are only captured for bodies in the level the player is in, never for
        // free chains or MacawWallLanternDraw bodies.
        state.particlePoseEligible = !virtualRenderWorld && world == Minecraft.getInstance().level && !freeChain && macaws == null;
        // Wall and MacawWallLanternDraw bodies hang without chains; a free chain uses the link
        // count it already has; a plain lantern counts chain blocks above it, searching at most 32
        // blocks.
        int chainCount = wall != null || macaws != null ? 0 : (state.hanging
                ? (freeChain ? links : LanternChainHelper.countChainAbove(world, pos, 32, virtualRenderWorld))
                : 0);
        state.chainCount = chainCount;
        updateChainItemRenderStates(state, exposureState, world, pos, chainCount, virtualRenderWorld);
        // Longer chains swing more slowly: 3 chains give 1/√1.75 ≈ 0.756, and anything beyond 6 is
        // treated as 6, giving 1/√2.5 ≈ 0.632.
        float chainSpeedScale = getChainSpeedScale(chainCount);

        LanternBodyProfile body;
        if (wall != null) body = wall.body();
        else if (macaws != null) body = macaws.body();
        else if (freeChain) body = freeChainBody;
        else {
            body = AuroraLanternsBlocks.isCeilingChandelier(blockState.getBlock())
                    ? AuroraChandelierDraw.body(blockState)
                    : LanternBodyProfile.HANGING;
        }
        state.wallLantern = wall != null;
        state.pivotX = (float)body.pivotOffsetX();
        state.pivotY = (float)body.pivotOffsetY();
        state.pivotZ = (float)body.pivotOffsetZ();
        if (wall != null) {
            // Applied after the rotations, in the mount's own frame (see submit).
            state.wallModelYaw = wall.modelYawDegrees();
            state.wallModelDrop = wall.modelDrop();
        }

        boolean physicsEnabled = false;
        float windSuppression = 0f;
        LanternCollisionPhysics.State collisionPhysics = (LanternCollisionPhysics.State) exposureState.collisionPhysics;
        // The physics state is reused across frames, so the body profile is set again every frame,
        // and the swing listener is cleared because only driveAddonBody supplies one.
        LanternCollisionPhysics.setBody(collisionPhysics, body);
        LanternCollisionPhysics.setSwingListener(collisionPhysics, null, 0L);
        physicsEnabled = cfg.physicsEnabled;
        // Resetting while physics is off means a later re-enable starts from rest rather than from
        // an old pose.
        if (!physicsEnabled) {
            LanternCollisionPhysics.reset(collisionPhysics);
        }
        windSuppression = physicsEnabled ? Mth.clamp(collisionPhysics.windSuppression(), 0f, 1f) : 0f;
        // Suppression 0 keeps the full wind (1.0), suppression 1 leaves 0.12, and 0.5 gives 0.56;
        // updateHitWindBlend then moves toward this target at a limited rate.
        float targetWindBlend = Mth.lerp(windSuppression, 1.0F, HIT_WIND_BLEND_MIN);
        float windBlend = updateHitWindBlend(exposureState, renderTimeTicks, targetWindBlend);
        float baseSpeed = Math.max(0.0F, cfg.speed);
        // state.speedMultiplier was written by updateWindExposure a few lines above; with a
        // multiplier of 1.2 and 3 chains the phase advances at 1.2 × 0.756 ≈ 0.91 of the
        // configured speed.
        float speedMultiplier = state.speedMultiplier * chainSpeedScale;
        double effectiveSpeed = baseSpeed * speedMultiplier;
        updateWindPhase(exposureState, renderTimeTicks, baseSpeed, speedMultiplier);

        state.windPhase = exposureState.windPhase;
        state.lastPhaseTime = exposureState.lastPhaseTime;
        state.speedMultiplier = speedMultiplier;
        state.targetSpeedMultiplier = exposureState.targetSpeedMultiplier * chainSpeedScale;

        float angle = (float)exposureState.windPhase;
        // A per-position offset keeps neighbouring lanterns from swinging in step.
        angle += LanternPhaseOffset.forPosition(entity.getBlockPos().getX(), entity.getBlockPos().getY(), entity.getBlockPos().getZ());
        // Free-chain bodies scale how strongly they respond to the wind.
        float windFactor = getEffectiveWindFactor(virtualRenderWorld, state) * (freeChain ? (float)freeChainBody.windResponse() : 1.0F);
        float dirX = state.windDirX;
        float dirZ = state.windDirZ;
        // Uses the yaw the state holds on entry; this method writes a new yaw further down, after
        // the wind direction has been rotated.
        float yawRad = (float)Math.toRadians(state.yaw);
        float yawCos = Mth.cos(yawRad);
        float yawSin = Mth.sin(yawRad);
        // Rotates the world wind direction into the lantern's yawed frame; at a yaw of 90 degrees
        // a wind of (1, 0) becomes local (0, −1).
        float localDirX = dirX * yawCos + dirZ * yawSin;
        float localDirZ = -dirX * yawSin + dirZ * yawCos;
        float leanFactor = state.leanFactor;
        float chainLeanScale = getChainLeanScale(chainCount);
        // Mean of the absolute components: a direction of (1, 0.5) has strength 0.75 and (0, 0)
        // has none.
        float dirStrength = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5F, 0.0F, 1.0F);
        // Two sinusoids at frequency 1 and 0.85 with a 1.2 radian offset, so the X and Z tilts
        // drift in and out of phase rather than tracing one fixed ellipse.
        float tiltX = Mth.sin(angle) * cfg.amplitudeX * windFactor;
        float tiltZ = Mth.cos(angle * 0.85F + 1.2F) * cfg.amplitudeZ * windFactor;
        float directionLean = directionalLean * leanFactor * chainLeanScale;
        // A steady lean is added on top of the oscillation: a local Z wind tilts about X, and a
        // local X wind tilts about Z with the opposite sign.
        if (leanFactor > 0) {
            if (dirStrength > 0) {
                tiltX += localDirZ * cfg.amplitudeX * windFactor * directionLean * dirStrength;
                tiltZ -= localDirX * cfg.amplitudeZ * windFactor * directionLean * dirStrength;
            }
        }
        if (chainCount > 0) {
            // Caps the largest tilt a chained lantern could reach to a chain-length dependent
            // limit; see getChainTiltScale.
            float chainScale = getChainTiltScale(chainCount, cfg, windFactor, directionLean, dirStrength);
            tiltX *= chainScale;
            tiltZ *= chainScale;
        }
        tiltX *= windBlend;
        tiltZ *= windBlend;

        // Yaw and spin use the rotation multiplier clamped to 0–2 and share the hit wind blend
        // with the tilts.
        float windRotationFactor = windFactor * Mth.clamp(cfg.windRotationMultiplier, 0f, 2f) * windBlend;
        float yaw = Mth.sin(angle * 0.5F + 0.8F) * cfg.yawAmplitude * windRotationFactor;
        float spin = Mth.sin(angle * 1.2F + 2.0F) * cfg.spinAmplitude * windRotationFactor;

        // 1 / (1 + 0.12 × chains), kept within 0.3 to 1; 5 chains give 0.625.
        float renderSwingScale = getChainSwingScale(chainCount);
        float procTiltX = tiltX * renderSwingScale;
        float procTiltZ = tiltZ * renderSwingScale;

        float chainTiltX = 0f;
        float chainTiltZ = 0f;
        float renderTiltX = 0f;
        float renderTiltZ = 0f;
        state.movingFrameValid = false;
        state.physicsPose = null;
        // With physics on, the procedural tilt becomes only the wind target; the angles that are
        // drawn come back from the physics state after it has stepped.
        if (physicsEnabled) {
            state.physicsPose = collisionPhysics;
            LanternCollisionPhysics.setWindTarget(collisionPhysics, procTiltX, procTiltZ);
            if (virtualRenderWorld) {
                // The frame is sampled at the top of the chain, the point the assembly hangs from,
                // so the physics sees that point's velocity, gravity direction and rotation.
                CreateCompatClientHelper.FrameSample frame = CreateCompatClientHelper.sampleFrame(
                        world,
                        pos.getX() + 0.5D,
                        pos.getY() + chainCount + 1.0D,
                        pos.getZ() + 0.5D,
                        tickDelta);
                if (frame.valid()) {
                    state.movingFrameValid = true;
                    Vec3 worldPosition = frame.worldPosition();
                    Vec3 frameVelocity = frame.localContactPointVelocity();
                    Vec3 gravity = frame.localGravityDirection();
                    LanternCollisionPhysics.setMovingFrame(collisionPhysics,
                            renderTimeTicks,
                            worldPosition.x,
                            worldPosition.y,
                            worldPosition.z,
                            frameVelocity.x,
                            frameVelocity.y,
                            frameVelocity.z,
                            gravity.x,
                            gravity.y,
                            gravity.z);
                    LanternCollisionPhysics.setMovingFrameContext(
                            collisionPhysics,
                            world,
                            frame.realWorld(),
                            frame.entityId(),
                            1.0F);
                    double[] frameSpin = CreateCompatClientHelper.angularVelocityBody(
                            world, frame.worldPosition(),
                            1.0F);
                    if (frameSpin != null) {
                        LanternCollisionPhysics.setMovingFrameSpin(collisionPhysics,
                                frameSpin[0], frameSpin[1], frameSpin[2]);
                    }
                } else {
                    LanternCollisionPhysics.clearMovingFrame(collisionPhysics);
                }
            } else {
                LanternCollisionPhysics.clearMovingFrame(collisionPhysics);
            }
            // Same swing scale as the procedural path, so pushes on long chains move them less.
            LanternCollisionPhysics.setChainPushScale(collisionPhysics, getChainSwingScale(chainCount));
            LanternCollisionPhysics.updateFromEntityCollisions(world, pos, collisionPhysics, chainCount, renderTimeTicks, worldTime, false);
            // On a moving frame, a pending attack click is resolved against the player's look ray.
            if (state.movingFrameValid) {
                Minecraft attackClient = Minecraft.getInstance();
                // When the physics claims the look-ray hit, LanternAttackClick.claim consumes the
                // pending click so this lantern takes it.
                if (attackClient != null && attackClient.player != null && LanternAttackClick.pending()) {
                    Vec3 attackEye = attackClient.player.getEyePosition();
                    Vec3 attackLook = attackClient.player.getViewVector(tickDelta);
                    // Reach starts at 5 blocks and is shortened to the crosshair's current hit
                    // distance, so a lantern behind a closer block is not struck.
                    double attackReach = 5.0;
                    if (attackClient.hitResult != null) {
                        // Anything the crosshair already hits closer shortens the reach.
                        double blocked = attackClient.hitResult.getLocation().distanceTo(attackEye);
                        if (blocked < attackReach) attackReach = blocked;
                    }
                    if (LanternCollisionPhysics.tryClaimLookRayHit(collisionPhysics, pos, chainCount,
                            attackEye.x, attackEye.y, attackEye.z,
                            attackLook.x, attackLook.y, attackLook.z,
                            attackReach,
                            LanternAttackClick.knockbackLevel(),
                            worldTime)) {
                        LanternAttackClick.claim();
                    }
                }
            }
            if (virtualRenderWorld) {
                // Attacks on the moving frame are looked up by lantern position and chain count
                // and turned into a directional impulse on the reported link.
                CreateCompatClientHelper.ContraptionAttack attack = CreateCompatClientHelper.consumeContraptionAttackResult(world, pos, chainCount);
                if (attack != null) {
                    LanternCollisionPhysics.applyDirectionalHitImpulse(collisionPhysics, chainCount,
                            attack.localDirection().x, attack.localDirection().y, attack.localDirection().z,
                            attack.linkIndex(), attack.linkOffset(), attack.knockbackLevel(), worldTime);
                }
            }
            // Chain angles drive the links and render angles drive the body; without physics both
            // come from the same procedural tilt.
            chainTiltX = collisionPhysics.chainAngleX();
            chainTiltZ = collisionPhysics.chainAngleZ();
            renderTiltX = collisionPhysics.renderAngleX();
            renderTiltZ = collisionPhysics.renderAngleZ();
        }

        state.chainTiltX = physicsEnabled ? chainTiltX : procTiltX;
        state.chainTiltZ = physicsEnabled ? chainTiltZ : procTiltZ;
        state.tiltX = physicsEnabled ? renderTiltX : procTiltX;
        state.tiltZ = physicsEnabled ? renderTiltZ : procTiltZ;
        // Clamped only in a virtual render world without physics, where nothing else limits how
        // far the assembly swings.
        if (virtualRenderWorld && !physicsEnabled) {
            state.chainTiltX = clampContraptionTilt(state.chainTiltX, chainCount);
            state.chainTiltZ = clampContraptionTilt(state.chainTiltZ, chainCount);
            state.tiltX = clampContraptionTilt(state.tiltX, chainCount);
            state.tiltZ = clampContraptionTilt(state.tiltZ, chainCount);
        }
        // Yaw and spin are scaled less than the tilts: the scale applied to them does not drop
        // below 0.7 and 0.6 respectively.
        state.yaw = yaw * Math.max(0.7F, renderSwingScale);
        state.spin = spin * Math.max(0.6F, renderSwingScale);
        int previousCrumbleStage = state.crumbleStage;
        int crumbleStage = -1;
        boolean crumblingOverlayPresent = false;
        // With no destroy types there is no overlay to draw, so the stage stays −1.
        int maxStage = ModelBakery.DESTROY_TYPES.size();
        if (maxStage > 0) {
            if (state.breakProgress != null) {
                // A crumbling overlay from the renderer gives the stage directly, clamped to the
                // available destroy types; a hit particle is spawned at once on a stage change and
                // otherwise whenever 4 game ticks have passed since the last one.
                crumbleStage = Mth.clamp(state.breakProgress.progress(), 0, maxStage - 1);
                crumblingOverlayPresent = true;
                if (world instanceof ClientLevel clientWorld) {
                    long time = clientWorld.getGameTime();
                    if (crumbleStage != previousCrumbleStage || time - state.lastCrumbleParticleTick >= 4L) {
                        spawnHitParticle(clientWorld, pos);
                        state.lastCrumbleParticleTick = time;
                    }
                }
            }
            if (crumbleStage < 0) {
                // Otherwise the stage is read from the level renderer's destruction progress for
                // this position; crumblingOverlayPresent stays false so the debug sample shows the
                // stage came from that fallback.
                int fallbackStage = getFallbackCrumbleStage(pos);
                if (fallbackStage >= 0) {
                    crumbleStage = Mth.clamp(fallbackStage, 0, maxStage - 1);
                    crumblingOverlayPresent = false;
                }
            }
        }
        state.crumbleStage = crumbleStage;
        // The moving state is kept on the cache entry and reused across frames; cacheMovingState
        // switches between the breaking and plain kinds as the stage crosses −1.
        exposureState.movingState = cacheMovingState(exposureState.movingState, blockState, pos, world, state.breakProgress, crumbleStage);
        state.movingState = exposureState.movingState;

        // Crumble stage transitions give the lantern a hit impulse.
        if (physicsEnabled && !virtualRenderWorld) {
            LanternCollisionPhysics.State physics = collisionPhysics;
            // Both the previous and current stage are passed so the physics can tell a new stage
            // from an unchanged one; no impulse is requested in a virtual render world.
            LanternCollisionPhysics.applyBlockHitImpulse(physics, pos, chainCount,
                    previousCrumbleStage, crumbleStage, worldTime);
        }

        // Everything in this block only feeds the debug overlay; it repeats parts of
        // updateWindExposure's decisions so the overlay can show them, and does not change the
        // swing.
        if (LanternDebugTracker.isOverlayEnabled()) {
            boolean targeted = false;
            if (world instanceof ClientLevel) {
                Minecraft client = Minecraft.getInstance();
                HitResult target = client.hitResult;
                if (target instanceof BlockHitResult blockHit) {
                    targeted = blockHit.getBlockPos().equals(pos);
                }
            }
            boolean snowActive = rainGradient > 0.0F && isSnowingAt(world, pos);
            boolean thunderActive = thunderGradient > 0.0F && !snowActive;
            LanternConfig.WeatherEffectMode weatherEffectMode = cfg.weatherEffectMode == null
                    ? LanternConfig.WeatherEffectMode.OUTDOOR_ONLY
                    : cfg.weatherEffectMode;
            int skyLight = -1;
            if (world.dimensionType().hasSkyLight()) {
                skyLight = world.getBrightness(LightLayer.SKY, pos);
            }
            boolean windSkylightCheck = cfg == null || cfg.windSkylightCheck;
            boolean skylightBlocked = windSkylightCheck && skyLight >= 0 && skyLight < SKYLIGHT_INDOOR_THRESHOLD;
            float openness = Mth.clamp(state.debugOpenness, 0.0F, 1.0F);
            boolean outdoors = openness > 0.0F;
            boolean windMoveIndoors = cfg.windMoveIndoors;
            boolean applyIndoorWind = windMoveIndoors && !outdoors;
            float indoorWindIntensity = Mth.clamp(cfg.windIndoorIntensity, 0f, 2f);
            float indoorWindSpeed = Mth.clamp(cfg.windIndoorSpeed, 0f, 2f);
            boolean windWeatherBoostIndoors = cfg.windWeatherBoostIndoors;
            boolean rainActive = rainGradient > 0.0F;
            boolean snowActiveForDebug = snowActive;
            boolean crumblingActive = state.breakProgress != null;
            boolean breakingState = state.movingState instanceof LanternBreakingRenderState;
            LanternDebugTracker.pushSample(
                    world,
                    pos,
                    angle,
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
                    directionalLean,
                    baseSpeed,
                    speedMultiplier,
                    state.targetSpeedMultiplier,
                    (float)effectiveSpeed,
                    state.debugOriginClearCount,
                    state.debugFloorClearCount,
                    state.debugHasFloor,
                    state.debugUsedFloorRays,
                    state.debugRaycastLength,
                    state.debugDownRayLength,
                    state.debugFloorHitY,
                    state.debugHasSkyLight,
                    state.debugSkylightBlocked,
                    thunderActive,
                    rainActive,
                    snowActiveForDebug,
                    weatherEffectMode,
                    windMoveIndoors,
                    outdoors,
                    applyIndoorWind,
                    indoorWindIntensity,
                    indoorWindSpeed,
                    windWeatherBoostIndoors,
                    skyLight,
                    windSkylightCheck,
                    skylightBlocked,
                    targeted,
                    crumblingActive,
                    crumbleStage,
                    breakingState,
                    crumblingOverlayPresent);
        }

        // Only plain lanterns in the live level, not on a moving frame, are culled; the test
        // uses the measured bounds of the bodies that will actually be drawn.
        state.drawCulled = LanternDrawCull.isActive()
                && wall == null
                && macaws == null
                && !virtualRenderWorld
                && !state.movingFrameValid
                && world == Minecraft.getInstance().level
                && isOutsideView(state, exposureState, pos, blockState, chainCount);
        // Light for the chain links in the live level is computed only when the assembly will be
        // drawn; in a virtual render world updateChainItemRenderStates already filled it.
        if (!virtualRenderWorld && !state.drawCulled) {
            fillChainLight(state, world, pos, chainCount);
        }
    }

    /**
     * Draws from the extracted state only; every path pushes and pops the pose it changes, so the
     * caller's pose is left as it came in.
     */
    @Override
    public void submit(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector commands, CameraRenderState cameraState) {
        // A null moving state marks a reset state: an unsupported block or a missing level.
        if (state.movingState == null) {
            return;
        }
        // Particle poses are captured before the cull check, so particles follow culled lanterns too.
        boolean particlePose = capturePoseForParticles(state, matrices);
        // A culled lantern that is eligible for particles still walks the pose transforms below so
        // its body pose is published, but each model submit returns before drawing when drawCulled
        // is set.
        if (state.drawCulled && !particlePose) {
            return;
        }
        if (LanternDrawCull.ASSERT) {
            beginCullAssert(state, matrices);
        }

        MovingBlockRenderState movingState = state.movingState;
        boolean swingChains = LanternChainHelper.isChainAnimationEnabled();
        // When chain animation is off the links are not drawn by this method and the body swings
        // alone about its pivot.
        int chainCount = swingChains && state.hanging ? Math.max(0, state.chainCount) : 0;
        float yaw = state.yaw;
        float chainTiltX = state.chainTiltX;
        float chainTiltZ = state.chainTiltZ;
        float bodyTiltX = state.tiltX;
        float bodyTiltZ = state.tiltZ;
        float spin = state.spin;

        if (chainCount > 0) {
            renderChainAndLantern(state, matrices, commands, movingState, chainCount, yaw, chainTiltX, chainTiltZ, bodyTiltX, bodyTiltZ, spin);
            return;
        }

        // Macaw's split case: the bracket is drawn unrotated, separately from the lantern body.
        if (state.macawsBracket != null) {
            if (!state.drawCulled) {
                submitMacawsModel(state, matrices, commands, state.macawsBracket);
            }
            if (state.macawsLantern == null) {
                return;
            }
        }

        // A non-hanging body pivots at half a block's height.
        float pivotY = state.hanging ? state.pivotY : 0.5F;

        matrices.pushPose();
        matrices.translate(state.pivotX, pivotY, state.pivotZ);
        if (state.hanging) {
            // Only lanterns in a virtual render world get the gravity correction, and not when
            // physics already follows a moving frame.
            applyContraptionGravityCorrection(state.virtualRenderWorld, state.movingFrameValid, matrices);
        }
        Object segmentPose = physicsPose(state);
        // With a settled physics segment the body is turned from straight down onto that segment's
        // direction and then yawed; otherwise the yaw, Z tilt and X tilt rotations are applied in
        // that order.
        if (state.hanging && hasPhysicsSegments(segmentPose, 1)) {
            matrices.mulPose(segmentRotation(segmentPose, 0));
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
        } else {
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
            matrices.mulPose(Axis.ZP.rotationDegrees(bodyTiltZ));
            matrices.mulPose(Axis.XP.rotationDegrees(bodyTiltX));
        }
        // Spin comes last, about the body's own vertical axis after tilting.
        matrices.mulPose(Axis.YP.rotationDegrees(spin));
        // A wall body publishes its pose about the pivot for particles before its model yaw and
        // drop are applied; any other body undoes the pivot translation and, when hanging, rises
        // by bodyLift.
        if (state.wallLantern) {
            LanternParticlePosePublisher.publishBodyAboutPivot(matrices.last().pose(), state.pivotX, pivotY, state.pivotZ);
            // The wall model is yawed and dropped in the mount's frame, after the swing rotations.
            matrices.mulPose(Axis.YN.rotationDegrees(state.wallModelYaw));
            matrices.translate(-0.5F, -state.wallModelDrop, -0.5F);
        } else {
            matrices.translate(-state.pivotX, -pivotY, -state.pivotZ);
            if (state.hanging) {
                matrices.translate(0.0F, state.bodyLift, 0.0F);
            }
        }
        submitLanternModel(state, matrices, commands);
        renderCrumblingOverlay(commands, matrices, state);
        matrices.popPose();
    }

    /**
     * Drives a swinging body for an addon lantern and writes the resulting pose.
     *
     * <p>Returns {@code false} when there is no level or body, or the level is a virtual render
     * world.
     */
    public static boolean driveAddonBody(BlockEntity entity, LanternBodyProfile body,
                                         SwingListener listener, float tickDelta, AddonSwingPose pose, int links) {
        Level world = entity.getLevel();
        if (world == null || body == null || isVirtualRenderWorld(world)) {
            return false;
        }
        BlockPos pos = entity.getBlockPos();
        LanternConfig cfg = SwingingLanterns.CONFIG;

        // Negative link counts are treated as zero.
        int links0 = Math.max(0, links);
        long worldTime = world.getGameTime();
        double renderTimeTicks = getRenderTimeTicks();
        // ADDON_WIND_STATE is one shared scratch, so its fields are overwritten by each addon
        // body; the values that persist per body are those in the returned ExposureState.
        ExposureState exposure = updateWindExposure(world, pos, ADDON_WIND_STATE, worldTime, renderTimeTicks,
                Mth.clamp(cfg.windSmoothing, 0f, 1f), world.getRainLevel(tickDelta), world.getThunderLevel(tickDelta));
        // Besides the chain speed scale, the body's own timeScale speeds up or slows its phase.
        updateWindPhase(exposure, renderTimeTicks, Math.max(0f, cfg.speed),
                exposure.speedMultiplier * getChainSpeedScale(links0) * body.timeScale());

        float angle = (float)exposure.windPhase
                + LanternPhaseOffset.forPosition(pos.getX(), pos.getY(), pos.getZ());
        // No floor of 1 here, unlike getEffectiveWindFactor, because virtual render worlds are
        // rejected above.
        float windFactor = exposure.windExposure * exposure.weatherBoost * (float)body.windResponse();
        float windTiltX = Mth.sin(angle) * cfg.amplitudeX * windFactor;
        float windTiltZ = Mth.cos(angle * 0.85F + 1.2F) * cfg.amplitudeZ * windFactor;

        float dirX = exposure.windDirX;
        float dirZ = exposure.windDirZ;
        float dirStrength = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5F, 0.0F, 1.0F);
        // Unlike the block-entity path, the lean uses the world wind direction without rotating it
        // by a yaw.
        float directionLean = Mth.clamp(cfg.windDirectionalLean, 0f, 2f) * exposure.leanFactor * getChainLeanScale(links0);
        // Lean along the world wind direction.
        if (exposure.leanFactor > 0 && dirStrength > 0) {
            windTiltX += dirZ * cfg.amplitudeX * windFactor * directionLean * dirStrength;
            windTiltZ -= dirX * cfg.amplitudeZ * windFactor * directionLean * dirStrength;
        }

        if (links0 > 0) {
            // The chain tilt limit and swing scale are folded into one factor here, whereas
            // extractRenderState applies the swing scale separately.
            float chainScale = getChainTiltScale(links0, cfg, windFactor, directionLean, dirStrength) * getChainSwingScale(links0);
            windTiltX *= chainScale;
            windTiltZ *= chainScale;
        }

        boolean physicsEnabled = false;
        float windSuppression = 0f;
        LanternCollisionPhysics.State physicsInstance = null;
        physicsInstance = (LanternCollisionPhysics.State) exposure.collisionPhysics;
        LanternCollisionPhysics.setBody(physicsInstance, body);
        // The listener is registered with the position's long form, tying its swing events to this
        // body.
        LanternCollisionPhysics.setSwingListener(physicsInstance, listener, pos.asLong());
        LanternCollisionPhysics.setChainPushScale(physicsInstance, links0 > 0 ? getChainSwingScale(links0) : 1f);
        // Passes the body's twist factor and its pivot in world X and Z, which struckTwist uses
        // below when a hit turns the body.
        LanternCollisionPhysics.setStruckTwist(physicsInstance, (float)body.twist(),
                body.pivotX(pos.getX()), body.pivotZ(pos.getZ()));
        physicsEnabled = cfg.physicsEnabled;
        if (!physicsEnabled) {
            LanternCollisionPhysics.reset(physicsInstance);
        }

        windSuppression = physicsEnabled
                ? Mth.clamp(physicsInstance.windSuppression(), 0f, 1f) : 0f;
        // Same blend rule as extractRenderState: suppression 0 keeps full wind, suppression 1
        // leaves 0.12.
        float hitBlend = updateHitWindBlend(exposure, renderTimeTicks, Mth.lerp(windSuppression, 1.0F, HIT_WIND_BLEND_MIN));
        windTiltX *= hitBlend;
        windTiltZ *= hitBlend;

        // Bodies with a twist factor also turn about their hanging axis with the wind.
        float twistRadians = body.twist() > 0.0
                ? (float)Math.toRadians((Mth.sin(angle * 0.5F + 0.8F) * cfg.yawAmplitude
                + Mth.sin(angle * 1.2F + 2.0F) * cfg.spinAmplitude)
                * windFactor * Mth.clamp(cfg.windRotationMultiplier, 0f, 2f) * hitBlend * (float)body.twist())
                : 0.0F;
        // A body with twist also gets the physics contribution from recent strikes, read on the
        // same render clock.
        if (physicsEnabled && body.twist() > 0.0) {
            twistRadians += LanternCollisionPhysics.struckTwist(physicsInstance, renderTimeTicks);
        }

        float pivotX = (float)body.pivotOffsetX();
        float pivotY = (float)body.pivotOffsetY();
        float pivotZ = (float)body.pivotOffsetZ();
        if (physicsEnabled) {
            LanternCollisionPhysics.setWindTarget(physicsInstance, windTiltX, windTiltZ);
            LanternCollisionPhysics.clearMovingFrame(physicsInstance);
            LanternCollisionPhysics.updateFromEntityCollisions(world, pos, physicsInstance, links0, renderTimeTicks, worldTime, false);
            // The previous stage is remembered on the cache entry, so the physics can see a
            // transition between consecutive calls.
            int prevStage = exposure.addonCrumbleStage;
            int newStage = getFallbackCrumbleStage(pos);
            exposure.addonCrumbleStage = newStage;
            LanternCollisionPhysics.applyBlockHitImpulse(physicsInstance, pos, links0, prevStage, newStage, worldTime);

            // With links, the full chain and attach point come from the physics segments, or from
            // a rigid layout if too few segments exist.
            if (links0 > 0) {
                hungPoseFromPhysics(world, pos, physicsInstance, links0, body, pose);
                pose.twistRadians = twistRadians;
                return true;
            }

            // The first segment's direction, normalised with invSqrt, points the body; no
            // segments, a non-finite value or a squared length at or below 1e-8 leaves it hanging
            // straight down.
            float dirsX = physicsInstance.renderSegmentEndX(0) - physicsInstance.renderSegmentStartX(0);
            float dirsY = physicsInstance.renderSegmentEndY(0) - physicsInstance.renderSegmentStartY(0);
            float dirsZ = physicsInstance.renderSegmentEndZ(0) - physicsInstance.renderSegmentStartZ(0);
            float sq = dirsX * dirsX + dirsY * dirsY + dirsZ * dirsZ;
            if (physicsInstance.renderSegmentCount() >= 1
                    && Float.isFinite(sq) && sq > 0.00000001F) {
                float invDist = Mth.invSqrt(sq);
                pose.set(pivotX, pivotY, pivotZ, dirsX * invDist, dirsY * invDist, dirsZ * invDist);
            } else {
                // No usable segment: hang straight down.
                pose.set(pivotX, pivotY, pivotZ, 0.0F, -1.0F, 0.0F);
            }
            pose.twistRadians = twistRadians;
            return true;
        }

        // Without physics the wind tilts are turned into a hanging direction by AddonSwingMath
        // using the body's hinge axes and maximum angle, written into the shared scratch array.
        float[] dir = ADDON_WIND_DIRECTION;
        AddonSwingMath.windDirection(windTiltX, windTiltZ, body.hingeX(), body.hingeZ(),
                body.maxAngleRadians(), dir);

        // A hung body starts the rigid layout from its own pivot height, while an unchained body
        // uses the pivot offset directly.
        if (links0 > 0) {
            pose.set(pivotX, (float)body.ownPivotOffsetY(), pivotZ, dir[0], dir[1], dir[2]);
            rigidHungPose(world, pos, links0, (float)body.hangerLength(), pose);
        } else {
            pose.set(pivotX, pivotY, pivotZ, dir[0], dir[1], dir[2]);
        }
        pose.twistRadians = twistRadians;
        return true;
    }

    /** Reusable scratch for one segment's unit direction. */
    private static final float[] HUNG_SEGMENT_SCRATCH = new float[3];

    /**
     * Builds the chain links and the lantern attach point of a hung addon body from the settled
     * physics segments, one link per chain block. Falls back to the rigid pose when there are too
     * few segments.
     */
    private static void hungPoseFromPhysics(Level world, BlockPos pos,
                                            LanternCollisionPhysics.State physics, int links,
                                            LanternBodyProfile body, AddonSwingPose pose) {
        float originX = (float)body.pivotOffsetX();
        // Segments are relative to the top of the chain, `links` blocks above the lantern.
        float originY = (float)body.pivotOffsetY() + links;
        float originZ = (float)body.pivotOffsetZ();
        // The pose is reset to straight down first, so the rigid fallback below lays the chain
        // vertically.
        pose.set(
                (float)body.pivotOffsetX(), (float)body.ownPivotOffsetY(), (float)body.pivotOffsetZ(),
                0.0F, -1.0F, 0.0F
        );
        // One segment per link plus one for the lantern are needed; with 3 links, at least 4
        // segments must exist.
        if (physics.renderSegmentCount() < links + 1) {
            rigidHungPose(world, pos, links, (float)body.hangerLength(), pose);
            return;
        }
        pose.links(links);
        float[] local = HUNG_SEGMENT_SCRATCH;
        // Link i starts where segment i starts, with i = 0 the topmost link.
        for (int i = 0; i < links; i++) {
            segmentDirection(physics, i, local);
            pose.link(
                    i,
                    originX + physics.renderSegmentStartX(i),
                    originY + physics.renderSegmentStartY(i),
                    originZ + physics.renderSegmentStartZ(i),
                    local[0], local[1], local[2]
            );
        }
        // The lantern segment gives the body direction and attach point.
        segmentDirection(physics, links, local);
        pose.directionX = local[0];
        pose.directionY = local[1];
        pose.directionZ = local[2];
        // The lantern segment's start point is where the body attaches to the last link.
        pose.attachAt(
                originX + physics.renderSegmentStartX(links),
                originY + physics.renderSegmentStartY(links),
                originZ + physics.renderSegmentStartZ(links)
        );
        fillHungLinkLooks(world, pos, links, pose);
    }

    /** Unit direction of one settled segment; a degenerate or non-finite span hangs straight down. */
    private static void segmentDirection(LanternCollisionPhysics.State physics, int i, float[] out) {
        // A threshold of 1e-8 on the squared length means spans shorter than 1e-4 blocks count as
        // degenerate.
        float dx = physics.renderSegmentEndX(i) - physics.renderSegmentStartX(i);
        float dy = physics.renderSegmentEndY(i) - physics.renderSegmentStartY(i);
        float dz = physics.renderSegmentEndZ(i) - physics.renderSegmentStartZ(i);
        float length2 = dx * dx + dy * dy + dz * dz;
        if (!Float.isFinite(length2) || length2 < 0.00000001F) {
            out[0] = 0.0F;
            out[1] = -1.0F;
            out[2] = 0.0F;
            return;
        }
        float invDist = 1.0F / (float)Math.sqrt(length2);
        out[0] = dx * invDist;
        out[1] = dy * invDist;
        out[2] = dz * invDist;
    }

    /**
     * Without settled segments the chain is laid out rigidly along the pose's current direction.
     */
    private static void rigidHungPose(Level world, BlockPos pos, int links, float hanger, AddonSwingPose pose) {
        // Links are laid end to end along the current pose direction from a top point hanger +
        // links above the pivot. With 2 links, hanger 0.5, pivotY 0.5 and a straight-down
        // direction, the top is at 3.0, the links start at 3.0 and 2.0, and the attach point at
        // 3.0 − 2.5 = 0.5 is the pivot again.
        float directionX = pose.directionX;
        float directionY = pose.directionY;
        float directionZ = pose.directionZ;
        float originX = pose.pivotX;
        float originY = pose.pivotY + hanger + links;
        float originZ = pose.pivotZ;
        pose.links(links);
        for (int i = 0; i < links; i++) {
            pose.link(
                    i,
                    originX + directionX * i,
                    originY + directionY * i,
                    originZ + directionZ * i,
                    directionX, directionY, directionZ
            );
        }
        float contactDistance = links + hanger;
        pose.attachAt(
                originX + directionX * contactDistance,
                originY + directionY * contactDistance,
                originZ + directionZ * contactDistance
        );
        fillHungLinkLooks(world, pos, links, pose);
    }

    /** Gives every link the block state and light of its own chain cell. */
    private static void fillHungLinkLooks(Level world, BlockPos pos, int links, AddonSwingPose pose) {
        // Link 0 is the topmost: with 3 links, link 0 reads the cell three blocks above the
        // lantern and link 2 the cell directly above it.
        for (int i = 0; i < links; i++) {
            BlockPos linkPos = pos.above(links - i);
            pose.linkState[i] = world.getBlockState(linkPos);
            pose.linkLight[i] = LevelRenderer.getLightColor(world, linkPos);
        }
    }

    /**
     * Returning true keeps the game from culling the block entity by its block bounds, which a
     * swinging assembly can reach outside; isOutsideView makes the cull decision instead.
     */
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        // Reaches the farthest corner of the loaded area plus a margin: at 12 chunks, 13 × 16 × √2
        // ≈ 294.2 rounds up to 295, plus 32 gives 327; the result is at least 64.
        int viewDistanceChunks = Minecraft.getInstance().options.getEffectiveRenderDistance();
        double loadedChunkCornerDistance = (viewDistanceChunks + 1) * 16.0D * Math.sqrt(2.0D);
        return Math.max(64, (int)Math.ceil(loadedChunkCornerDistance) + 32);
    }

    /**
     * Reuses the existing moving state when its kind fits, so allocation only happens on a kind
     * change or, for the plain kind, a block state change.
     */
    private static MovingBlockRenderState cacheMovingState(
        MovingBlockRenderState existing,
        BlockState state,
        BlockPos pos,
        Level world,
        ModelFeatureRenderer.CrumblingOverlay crumblingOverlay,
        int crumbleStage
    ) {
        ClientLevel clientWorld = world instanceof ClientLevel cw ? cw : null;
        // The breaking kind needs a client level, so a crumble stage in any other level falls back
        // to the plain kind.
        boolean wantsCrumble = crumbleStage >= 0 && clientWorld != null;

        if (wantsCrumble) {
            LanternBreakingRenderState renderState;
            if (existing instanceof LanternBreakingRenderState breakingState) {
                renderState = breakingState;
            } else {
                renderState = new LanternBreakingRenderState(clientWorld, pos, crumbleStage);
            }
            renderState.progress = crumbleStage;
            renderState.blockState = state;
            renderState.biome = world.getBiome(pos);
            renderState.randomSeedPos = pos;
            renderState.blockPos = pos;
            renderState.level = world;
            return renderState;
        } else {
            FullSizeLanternMovingBlockRenderState renderState;
            // A plain state is reused only for an equal block state; a new one starts with no
            // biome, which forces the lookup below.
            if (existing instanceof FullSizeLanternMovingBlockRenderState kept
                    && kept.blockState != null
                    && kept.blockState.equals(state)) {
                renderState = kept;
            } else {
                renderState = new FullSizeLanternMovingBlockRenderState();
                renderState.blockState = state;
            }
            // The biome holder is cached and re-resolved every 40 ticks.
            long gameTime = world.getGameTime();
            // The check gameTime < biomeTick also refreshes after game time moves backwards.
            if (renderState.biome == null || gameTime < renderState.biomeTick || gameTime - renderState.biomeTick >= 40L) {
                renderState.biome = world.getBiome(pos);
                renderState.biomeTick = gameTime;
            }
            renderState.randomSeedPos = pos;
            renderState.blockPos = pos;
            renderState.level = world;
            return renderState;
        }
    }

    private static void spawnHitParticle(ClientLevel world, BlockPos pos) {
        world.addBreakingBlockEffect(pos, Direction.getRandom(world.getRandom()));
    }

    /**
     * Draws the crack texture over the body's block model in the current pose; culled lanterns and
     * stage −1 draw nothing.
     */
    private void renderCrumblingOverlay(SubmitNodeCollector commands, PoseStack matrices, SwingingLanternRenderState state) {
        if (state.crumbleStage < 0 || state.drawCulled) {
            return;
        }
        MovingBlockRenderState movingState = state.movingState;
        if (movingState == null || movingState.level == null || movingState.blockPos == null || movingState.blockState == null) {
            return;
        }
        int maxStage = ModelBakery.DESTROY_TYPES.size();
        if (maxStage == 0) {
            return;
        }
        int stage = Mth.clamp(state.crumbleStage, 0, maxStage - 1);
        RenderType renderLayer = ModelBakery.DESTROY_TYPES.get(stage);
        BlockState blockState = movingState.blockState;
        BlockPos blockPos = movingState.blockPos;
        BlockRenderDispatcher renderManager = blockRenderManager;
        // The geometry is built inside the callback with the pose entry the collector passes in,
        // not from the stack at submit time.
        commands.submitCustomGeometry(
                matrices,
                renderLayer,
                (matrixEntry, vertexConsumer) -> {
                    // A fresh stack seeded from the callback's entry lets tesselateBlock use its
                    // usual stack API without touching the caller's matrices.
                    PoseStack stack = new PoseStack();
                    stack.last().pose().set(matrixEntry.pose());
                    stack.last().normal().set(matrixEntry.normal());
                    BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(renderManager.getBlockModel(blockState));
                    List<BlockModelPart> parts = new ArrayList<>();
                    RandomSource random = RandomSource.create();
                    // Seeding with the block's position seed picks the same model variants as the
                    // block drawn in place.
                    random.setSeed(blockState.getSeed(blockPos));
                    model.collectParts(random, parts);
                    if (parts.isEmpty()) {
                        return;
                    }
                    ModelBlockRenderer modelRenderer = renderManager.getModelRenderer();
                    // The decal generator maps the crack texture onto each face in this pose's
                    // space, at scale 1.
                    VertexConsumer overlayConsumer = new SheetedDecalTextureGenerator(vertexConsumer, stack.last(), 1.0F);
                    modelRenderer.tesselateBlock(movingState, parts, blockState, blockPos, stack, overlayConsumer, true, OverlayTexture.NO_OVERLAY);
                }
        );
    }

    /**
     * Spreads the chain and body rotations over the links from the top down when physics segments
     * are not available, so the chain bends gradually instead of pivoting as one rod.
     */
    private void renderChainAndLantern(
        SwingingLanternRenderState state,
        PoseStack matrices,
        SubmitNodeCollector commands,
        MovingBlockRenderState movingState,
        int chainCount,
        float yaw,
        float chainTiltX,
        float chainTiltZ,
        float lanternTiltX,
        float lanternTiltZ,
        float spin
    ) {
        BlockAndTintGetter world = movingState.level;
        BlockPos lanternPos = movingState.blockPos;
        if (world == null || lanternPos == null) {
            return;
        }
        Object physicsPose = physicsPose(state);
        // Needs a segment per link plus one for the lantern; fewer falls back to the rigid bend
        // below.
        if (hasPhysicsSegments(physicsPose, chainCount + 1)) {
            renderPhysicalChainAndLantern(state, matrices, commands, movingState, chainCount, yaw, spin, physicsPose);
            return;
        }
        float prevChainFactor = 0f;
        float prevLanternFactor = 0f;

        matrices.pushPose();
        // Starts at the top face of the topmost chain block, at the centre of the column.
        matrices.translate(0.5F, 1.0F + chainCount, 0.5F);
        applyContraptionGravityCorrection(state.virtualRenderWorld, state.movingFrameValid, matrices);

        // The body's extra tilt beyond the chain's, spread over the links by its own, later-rising
        // curve.
        float lanternOffsetTiltX = lanternTiltX - chainTiltX;
        float lanternOffsetTiltZ = lanternTiltZ - chainTiltZ;

        // Link index counts from the lantern upward, so the loop walks from the top link down,
        // with t running from 1/chainCount at the top to 1 at the bottom. Each step applies only
        // the increase of the cumulative bend factor, so the rotation after all links is the full
        // chain tilt plus the body offset times the last lantern factor.
        for (int index = chainCount - 1; index >= 0; index--) {
            float t = (float)(chainCount - index) / chainCount;
            t = Mth.clamp(t, 0.0F, 1.0F);
            // Example with 2 chains: the chain exponent is 1.45 and the lantern exponent 2.4; at t
            // = 0.5 the eased value is 0.5, giving 0.366 and 0.189, so the top link takes about
            // 37% of the chain tilt and the bottom link the remaining 63%.
            float chainFactor = getChainBendFactor(t, chainCount);
            float lanternFactor = getLanternOffsetBendFactor(t, chainCount);
            float deltaChainFactor = chainFactor - prevChainFactor;
            float deltaLanternFactor = lanternFactor - prevLanternFactor;
            prevChainFactor = chainFactor;
            prevLanternFactor = lanternFactor;

            if (deltaChainFactor != 0 || deltaLanternFactor != 0) {
                float stepTiltZ = chainTiltZ * deltaChainFactor + lanternOffsetTiltZ * deltaLanternFactor;
                float stepTiltX = chainTiltX * deltaChainFactor + lanternOffsetTiltX * deltaLanternFactor;
                float stepYaw = yaw * deltaChainFactor;
                float stepSpin = spin * deltaChainFactor;
                // Order per step is yaw, Z tilt, X tilt, spin, each scaled by this step's share.
                matrices.mulPose(Axis.YP.rotationDegrees(stepYaw));
                matrices.mulPose(Axis.ZP.rotationDegrees(stepTiltZ));
                matrices.mulPose(Axis.XP.rotationDegrees(stepTiltX));
                matrices.mulPose(Axis.YP.rotationDegrees(stepSpin));
            }

            BlockState chainState = state.chainStates[index];
            // A missing or non-vertical chain state is not drawn, but the stack still moves down a
            // block for it.
            if (chainState != null && LanternChainHelper.isVerticalChain(chainState)) {
                matrices.pushPose();
                // Shifts from the column centre at the link's top to the link cell's corner.
                matrices.translate(-0.5F, -1.0F, -0.5F);
                submitChainModel(state, index, matrices, commands, chainState, lanternPos, world, movingState.biome);
                matrices.popPose();
            }

            matrices.translate(0.0F, -1.0F, 0.0F);
        }

        // Whatever share of the body offset the loop has not applied is applied here, once, before
        // the body.
        float remainingLanternFactor = Math.max(0.0F, 1.0F - prevLanternFactor);
        if (remainingLanternFactor > 0.0001F) {
            if (Math.abs(lanternOffsetTiltZ) > 0.0001F) {
                matrices.mulPose(Axis.ZP.rotationDegrees(lanternOffsetTiltZ * remainingLanternFactor));
            }
            if (Math.abs(lanternOffsetTiltX) > 0.0001F) {
                matrices.mulPose(Axis.XP.rotationDegrees(lanternOffsetTiltX * remainingLanternFactor));
            }
        }

        matrices.pushPose();
        // The body sits one block below the last link's top, and rises by bodyLift when hanging.
        matrices.translate(-0.5F, -1.0F, -0.5F);
        if (state.hanging) {
            matrices.translate(0.0F, state.bodyLift, 0.0F);
        }
        submitLanternModel(state, matrices, commands);
        renderCrumblingOverlay(commands, matrices, state);
        matrices.popPose();

        matrices.popPose();
    }

    /**
     * Places each link and the body at the start point and direction of its own physics segment,
     * relative to the top of the chain, so the links can separate and bend as the physics sets
     * them.
     */
    private void renderPhysicalChainAndLantern(
        SwingingLanternRenderState state,
        PoseStack matrices,
        SubmitNodeCollector commands,
        MovingBlockRenderState movingState,
        int chainCount,
        float yaw,
        float spin,
        Object poseObject
    ) {
        if (!(poseObject instanceof LanternCollisionPhysics.State pose)) {
            return;
        }
        BlockAndTintGetter world = movingState.level;
        BlockPos lanternPos = movingState.blockPos;
        int segments = chainCount;

        matrices.pushPose();
        matrices.translate(0.5F, 1.0F + chainCount, 0.5F);
        applyContraptionGravityCorrection(state.virtualRenderWorld, state.movingFrameValid, matrices);
        for (int segment = 0; segment < segments; segment++) {
            // Segment 0 is the topmost link, which is chain index chainCount − 1.
            int chainIndex = chainCount - 1 - segment;
            BlockState chainState = state.chainStates[chainIndex];
            if (chainState == null || !LanternChainHelper.isVerticalChain(chainState)) {
                continue;
            }
            matrices.pushPose();
            matrices.translate(
                pose.renderSegmentStartX(segment),
                pose.renderSegmentStartY(segment),
                pose.renderSegmentStartZ(segment)
            );
            // segmentRotation returns a shared quaternion, consumed right away by mulPose before
            // the next call.
            matrices.mulPose(segmentRotation(pose, segment));
            matrices.translate(-0.5F, -1.0F, -0.5F);
            submitChainModel(state, chainIndex, matrices, commands, chainState, lanternPos, world, movingState.biome);
            matrices.popPose();
        }

        int lanternSegment = chainCount;
        matrices.pushPose();
        matrices.translate(
            pose.renderSegmentStartX(lanternSegment),
            pose.renderSegmentStartY(lanternSegment),
            pose.renderSegmentStartZ(lanternSegment)
        );
        matrices.mulPose(segmentRotation(pose, lanternSegment));
        // Yaw and spin are combined into one turn about the body's own axis after it has been
        // aligned with its segment.
        matrices.mulPose(Axis.YP.rotationDegrees(yaw + spin));
        matrices.translate(-0.5F, -1.0F, -0.5F);
        if (state.hanging) {
            matrices.translate(0.0F, state.bodyLift, 0.0F);
        }
        submitLanternModel(state, matrices, commands);
        renderCrumblingOverlay(commands, matrices, state);
        matrices.popPose();
        matrices.popPose();
    }

    /**
     * Prefers the link's cached item render state, drawn at the cell centre where the item frame's
     * origin sits; an empty item state falls back to a moving block at the link's cell.
     */
    private static void submitChainModel(
        SwingingLanternRenderState state,
        int index,
        PoseStack matrices,
        SubmitNodeCollector commands,
        BlockState chainState,
        BlockPos lanternPos,
        BlockAndTintGetter world,
        Holder<Biome> biome
    ) {
        if (state.drawCulled) {
            return;
        }
        if (index < state.chainItemRenderStates.size()) {
            ItemStackRenderState itemRenderState = state.chainItemRenderStates.get(index);
            if (!itemRenderState.isEmpty()) {
                if (LanternDrawCull.ASSERT) {
                    checkCullAssert(state, matrices, chainState, lanternPos.above(index + 1),
                            "link " + index);
                }
                matrices.pushPose();
                try {
                    matrices.translate(0.5F, 0.5F, 0.5F);
                    // Uses the link's own light when one is stored for its index and the lantern's
                    // light otherwise.
                    int light = index < state.chainLightmapCoordinates.length ? state.chainLightmapCoordinates[index] : state.lightCoords;
                    itemRenderState.submit(matrices, commands, light, OverlayTexture.NO_OVERLAY, 0);
                } finally {
                    matrices.popPose();
                }
                return;
            }
        }
        // The fallback builds a new moving state for the link's cell on every call.
        commands.submitMovingBlock(
                matrices,
                createChainMovingState(chainState, lanternPos.above(index + 1), world, biome)
        );
    }

    /**
     * Captures the pose at the start of submit, before any swing transforms, together with the
     * block and game time; an ineligible lantern cancels any pending entry instead.
     */
    private static boolean capturePoseForParticles(SwingingLanternRenderState state, PoseStack matrices) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client == null ? null : client.level;
        if (!state.particlePoseEligible || world == null || client.player == null
            || state.blockPos == null || state.blockState == null
            // Only lanterns within the player's animateTick reach produce particles.
            || !LanternParticlePosePublisher.withinAnimateTickReach(
                state.blockPos.getX(), state.blockPos.getY(), state.blockPos.getZ(),
                client.player.getBlockX(), client.player.getBlockY(), client.player.getBlockZ())) {
            LanternParticlePosePublisher.cancelEntry();
            return false;
        }
        LanternParticlePosePublisher.captureEntry(
                world,
                state.blockPos.asLong(),
                state.blockState.getBlock(),
                world.getGameTime(),
                matrices.last().pose()
        );
        return true;
    }

    /**
     * Tries each draw path in turn and stops at the first that applies: the macawsLantern model,
     * the cached item render state, the AuroraChandelierDraw path, the full-size model when
     * MovingBlockDrawRouting routes moving blocks to the renderer API, and finally a plain moving
     * block.
     */
    private void submitLanternModel(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector commands) {
        // Publish the body pose for particles before any cull return.
        LanternParticlePosePublisher.publishBody(matrices.last().pose());
        if (state.drawCulled) {
            return;
        }
        // Macaw's lantern: draw its own model.
        if (state.macawsLantern != null) {
            submitMacawsModel(state, matrices, commands, state.macawsLantern);
            return;
        }
        if (!state.itemRenderState.isEmpty()) {
            if (LanternDrawCull.ASSERT && state.movingState != null) {
                checkCullAssert(state, matrices, state.movingState.blockState, state.movingState.blockPos,
                        "body");
            }
            matrices.pushPose();
            try {
                matrices.translate(0.5F, 0.5F, 0.5F);
                state.itemRenderState.submit(matrices, commands, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            } finally {
                matrices.popPose();
            }
            return;
        }
        // Aurora swung chandeliers have their own draw path.
        MovingBlockRenderState movingState = state.movingState;
        if (movingState != null && movingState.blockState != null
                && AuroraLanternsBlocks.isSwungChandelier(movingState.blockState.getBlock())
                && AuroraChandelierDraw.submit(
                        ClientLanternRenderHelper.unwrapMicroscopic(
                                blockRenderManager.getBlockModel(movingState.blockState)),
                        movingState, state.lightCoords, matrices, commands)) {
            return;
        }
        if (MovingBlockDrawRouting.isRedrawnByRendererApi()) {
            submitFullSizeLanternModel(state, matrices, commands);
            return;
        }
        commands.submitMovingBlock(matrices, state.movingState);
    }

    /** Submits the baked block model directly, tinted with the block color of tint index 0. */
    private void submitFullSizeLanternModel(SwingingLanternRenderState state, PoseStack matrices,
            SubmitNodeCollector commands) {
        MovingBlockRenderState movingState = state.movingState;
        Minecraft client = Minecraft.getInstance();
        if (movingState == null || movingState.blockState == null || client == null) {
            return;
        }
        BlockState blockState = movingState.blockState;
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(blockRenderManager.getBlockModel(blockState));
        if (model == null) {
            return;
        }
        // The tint index 0 colour is unpacked from 0xRRGGBB; 0xFF8040 gives red 1.0, green ≈ 0.502
        // and blue ≈ 0.251.
        int color = client.getBlockColors().getColor(blockState, movingState, movingState.blockPos, 0);
        float red = (color >> 16 & 255) / 255.0F;
        float green = (color >> 8 & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        commands.submitBlockModel(matrices, ItemBlockRenderTypes.getRenderType(blockState), model,
                red, green, blue, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
    }

    /** Submits a Macaw's model untinted. */
    private void submitMacawsModel(SwingingLanternRenderState state, PoseStack matrices,
            SubmitNodeCollector commands, BlockStateModel model) {
        MovingBlockRenderState movingState = state.movingState;
        if (movingState == null || movingState.blockState == null) {
            return;
        }
        // The render type comes from the lantern's block state, while the geometry is the model
        // passed in.
        commands.submitBlockModel(matrices, ItemBlockRenderTypes.getRenderType(movingState.blockState),
                model, 1.0F, 1.0F, 1.0F, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
    }

    /**
     * Makes the render state's chain lists line up with the chainCount cells above the lantern,
     * reusing the cached item states and geometry entries per link index; links past chainCount
     * are trimmed from the render state but stay cached.
     */
    private void updateChainItemRenderStates(
        SwingingLanternRenderState state,
        ExposureState stateCache,
        Level world,
        BlockPos lanternPos,
        int chainCount,
        boolean virtualRenderWorld
    ) {
        // The array only grows, so it may be longer than chainCount; readers index by link.
        if (state.chainLightmapCoordinates.length < chainCount) {
            state.chainLightmapCoordinates = new int[chainCount];
        }
        // Reallocated only when the chain grows.
        if (stateCache.chainStates.length < chainCount) {
            stateCache.chainStates = Arrays.copyOf(stateCache.chainStates, chainCount);
        }
        // The render state shares the cache's array rather than a copy; entries past chainCount
        // keep whatever they last held.
        state.chainStates = stateCache.chainStates;
        for (int index = 0; index < chainCount; index++) {
            while (stateCache.chainItemStates.size() <= index) {
                stateCache.chainItemStates.add(new ItemStackRenderState());
                stateCache.chainItemGeometry.add(new ItemGeometryCacheEntry());
            }

            ItemStackRenderState itemRenderState = stateCache.chainItemStates.get(index);
            if (index < state.chainItemRenderStates.size()) {
                state.chainItemRenderStates.set(index, itemRenderState);
            } else {
                state.chainItemRenderStates.add(itemRenderState);
            }

            BlockPos chainPos = lanternPos.above(index + 1);
            BlockState rawChainState = world.getBlockState(chainPos);
            // In a virtual render world the stored state is converted to a vertical chain, while
            // light is still computed from the raw state.
            BlockState chainState = virtualRenderWorld ? LanternChainHelper.asVerticalChain(rawChainState) : rawChainState;
            state.chainStates[index] = chainState;
            updateChainItemRenderState(itemRenderState, stateCache.chainItemGeometry.get(index), chainState, world, chainPos);
            if (virtualRenderWorld) {
                state.chainLightmapCoordinates[index] = LevelRenderer.getLightColor(
                    LevelRenderer.BrightnessGetter.DEFAULT,
                    world,
                    rawChainState,
                    chainPos
                );
            }
        }
        while (state.chainItemRenderStates.size() > chainCount) {
            state.chainItemRenderStates.remove(state.chainItemRenderStates.size() - 1);
        }
    }

    /**
     * Shared scratch, overwritten on each call to fillChainLight.
     */
    private static final BlockPos.MutableBlockPos CHAIN_LIGHT_POS = new BlockPos.MutableBlockPos();
    /**
     * Cached item geometry is rebuilt at least every 40 game ticks even when nothing else changes.
     */
    private static final long PREPARED_STATE_REFRESH_TICKS = 40L;

    /**
     * Relies on updateChainItemRenderStates having sized chainLightmapCoordinates and filled
     * chainStates for this chainCount.
     */
    private static void fillChainLight(SwingingLanternRenderState state, Level world, BlockPos lanternPos, int chainCount) {
        BlockPos.MutableBlockPos chainPos = CHAIN_LIGHT_POS;
        for (int index = 0; index < chainCount; index++) {
            chainPos.set(lanternPos.getX(), lanternPos.getY() + index + 1, lanternPos.getZ());
            state.chainLightmapCoordinates[index] = LevelRenderer.getLightColor(
                LevelRenderer.BrightnessGetter.DEFAULT,
                world,
                state.chainStates[index],
                chainPos
            );
        }
    }

    /**
     * Rebuilds the lantern's item render state only when the geometry cache is stale. The lantern
     * item is resolved first to set up the item state's layers, then its quads are replaced by the
     * block model's own quads; blocks outside the lantern table, or models that give no quads,
     * leave the item state empty so later draw paths take over.
     */
    private void updateLanternItemRenderState(ItemStackRenderState itemRenderState, ItemGeometryCacheEntry itemGeometry, BlockState state, Level world, BlockPos pos) {
        // The model lookup is cheap; the quad rebuild below only runs when the cache is stale.
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(blockRenderManager.getBlockModel(state));
        if (isItemGeometryCurrent(itemGeometry, itemRenderState, state, model, world, pos)) {
            return;
        }
        // Only the vanilla and copper lantern blocks listed in createLanternItemStacks have an
        // entry; any other block gets null.
        ItemStack stack = LanternItemStacksHolder.STACKS.get(state.getBlock());
        // Marks the extent unmeasured until replaceItemGeometry measures it again, so the cull
        // does not use a stale box.
        itemGeometry.extentValid = false;
        if (stack == null) {
            itemRenderState.clear();
            rememberItemGeometry(itemGeometry, itemRenderState, state, model, world, pos);
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.getItemModelResolver().updateForTopItem(
            itemRenderState,
            stack,
            ItemDisplayContext.NONE,
            world,
            null,
            (int)state.getSeed(pos)
        );
        if (!replaceItemGeometry(itemRenderState, state, model, world, pos, client, itemGeometry)) {
            itemRenderState.clear();
        }
        // The outcome is remembered even when empty, so an unrenderable block is not retried until
        // the cache expires or its inputs change.
        rememberItemGeometry(itemGeometry, itemRenderState, state, model, world, pos);
    }

    /**
     * Same flow as the lantern version, but the stack comes from the lazily filled chain table; a
     * block whose item is air gives an empty stack.
     */
    private void updateChainItemRenderState(ItemStackRenderState itemRenderState, ItemGeometryCacheEntry itemGeometry, BlockState state, Level world, BlockPos pos) {
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(blockRenderManager.getBlockModel(state));
        if (isItemGeometryCurrent(itemGeometry, itemRenderState, state, model, world, pos)) {
            return;
        }
        ItemStack stack = ChainItemStacksHolder.get(state.getBlock());
        itemGeometry.extentValid = false;
        if (stack.isEmpty()) {
            itemRenderState.clear();
            rememberItemGeometry(itemGeometry, itemRenderState, state, model, world, pos);
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.getItemModelResolver().updateForTopItem(
            itemRenderState,
            stack,
            ItemDisplayContext.NONE,
            world,
            null,
            (int)state.getSeed(pos)
        );
        if (!replaceItemGeometry(itemRenderState, state, model, world, pos, client, itemGeometry)) {
            itemRenderState.clear();
        }
        rememberItemGeometry(itemGeometry, itemRenderState, state, model, world, pos);
    }

    private static boolean isItemGeometryCurrent(
        ItemGeometryCacheEntry itemGeometry,
        ItemStackRenderState itemRenderState,
        BlockState state,
        BlockStateModel model,
        Level world,
        BlockPos pos
    ) {
        // A context-aware model whose item state is animated is rebuilt every frame.
        if (itemGeometry.contextual && itemRenderState.isAnimated()) {
            return false;
        }
        // Renderable is part of the key, so an item state that became empty or non-empty since the
        // last build counts as stale.
        return itemGeometry.matches(state, model, world, pos.asLong(), !itemRenderState.isEmpty(), world.getGameTime());
    }

    private static void rememberItemGeometry(
        ItemGeometryCacheEntry itemGeometry,
        ItemStackRenderState itemRenderState,
        BlockState state,
        BlockStateModel model,
        Level world,
        BlockPos pos
    ) {
        itemGeometry.update(state, model, world, pos.asLong(), !itemRenderState.isEmpty(), world.getGameTime());
    }

    /**
     * Swaps the item state's model for the block model: collects parts through the context-aware
     * path or, if that declines, the plain one, gathers every face's quads plus the unculled ones,
     * and puts them all into a single layer with a block atlas render type, block lighting,
     * extents, tints and the animated flag. Returns false when any step produces nothing, and the
     * caller then clears the item state.
     */
    private boolean replaceItemGeometry(
        ItemStackRenderState itemRenderState,
        BlockState state,
        BlockStateModel model,
        Level world,
        BlockPos pos,
        Minecraft client,
        ItemGeometryCacheEntry itemGeometry
    ) {
        if (model == null) {
            return false;
        }

        itemGeometry.contextual = NeoForgeBlockStateModelCompat.isContextAware(model);
        RandomSource random = RandomSource.create();
        random.setSeed(state.getSeed(pos));
        List<BlockModelPart> parts = new ArrayList<>();
        if (!NeoForgeBlockStateModelCompat.collectParts(model, world, pos, state, random, parts)) {
            model.collectParts(random, parts);
        }
        if (parts.isEmpty()) {
            return false;
        }

        List<BakedQuad> quads = new ArrayList<>();
        for (BlockModelPart part : parts) {
            for (Direction direction : Direction.values()) {
                quads.addAll(part.getQuads(direction));
            }
            quads.addAll(part.getQuads(null));
        }
        if (quads.isEmpty()) {
            return false;
        }

        ItemRenderStateAccessor accessor = (ItemRenderStateAccessor) itemRenderState;
        int layerCount = accessor.swinginglanterns$getLayerCount();
        ItemStackRenderState.LayerRenderState[] layers = accessor.swinginglanterns$getLayers();
        // Reuses layer 0 made by the item model resolver, so nothing can be built if the resolver
        // made no layer.
        if (layerCount <= 0 || layers == null || layers.length == 0 || layers[0] == null) {
            return false;
        }
        // Every existing layer is cleared and the count set to 1, so only the block quads are
        // drawn.
        for (int i = 0; i < layerCount && i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].clear();
            }
        }
        accessor.swinginglanterns$setLayerCount(1);

        ItemStackRenderState.LayerRenderState layer = layers[0];
        layer.prepareQuadList().addAll(quads);
        // Blocks in the translucent chunk layer use the translucent item sheet, everything else
        // the cutout sheet.
        layer.setRenderType(getBlockAtlasItemLayer(state));
        layer.setUsesBlockLight(true);
        layer.setParticleIcon(model.particleIcon());
        // Extents are computed once here and captured by the supplier.
        Vector3fc[] vertices = BlockModelWrapper.computeExtents(quads);
        layer.setExtents(() -> vertices);
        applyBlockTints(layer, quads, state, world, pos, client);
        if (hasAnimatedSprite(quads)) {
            itemRenderState.setAnimated();
        }
        measureItemGeometry(itemGeometry, quads);
        return true;
    }

    /**
     * Measures the extent of the drawn body (lantern or chain link) in the item frame, for the
     * draw cull.
     */
    private static void measureItemGeometry(ItemGeometryCacheEntry itemGeometry, List<BakedQuad> quads) {
        // When the draw cull is disabled, extentValid stays false, as updateLanternItemRenderState
        // and updateChainItemRenderState left it.
        if (!LanternDrawCull.isEnabled()) {
            return; // only the draw cull reads the extent
        }
        if (itemGeometry.extent == null) {
            itemGeometry.extent = AssemblyCullBox.newExtent();
        }
        AssemblyCullBox.clear(itemGeometry.extent);
        includeQuads(itemGeometry.extent, quads);
        // An unusable box leaves the extent invalid, and isOutsideView then keeps the lantern
        // drawn.
        itemGeometry.extentValid = AssemblyCullBox.isUsable(itemGeometry.extent);
        itemGeometry.linkRadius = itemGeometry.extentValid ? AssemblyCullBox.linkRadius(itemGeometry.extent) : 0.0D;
    }

    private static void includeQuads(float[] box, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            // Each baked quad has four vertices, all included in the box.
            for (int vertex = 0; vertex < 4; vertex++) {
                Vector3fc position = quad.position(vertex);
                AssemblyCullBox.include(box, position.x(), position.y(), position.z());
            }
        }
    }

    private static RenderType getBlockAtlasItemLayer(BlockState state) {
        return ItemBlockRenderTypes.getChunkRenderType(state) == ChunkSectionLayer.TRANSLUCENT
            ? Sheets.translucentBlockItemSheet()
            : Sheets.cutoutBlockSheet();
    }

    /**
     * Fills one tint slot per index up to the highest one used, asking the block colours at the
     * lantern's position. A colour with zero alpha gets full alpha, so 0x48B518 becomes
     * 0xFF48B518, while −1 is kept as is.
     */
    private static void applyBlockTints(ItemStackRenderState.LayerRenderState layer, List<BakedQuad> quads, BlockState state, Level world, BlockPos pos, Minecraft client) {
        int maxTintIndex = -1;
        for (BakedQuad quad : quads) {
            if (quad.isTinted()) {
                maxTintIndex = Math.max(maxTintIndex, quad.tintIndex());
            }
        }
        if (maxTintIndex < 0) {
            return;
        }

        int[] tints = layer.prepareTintLayers(maxTintIndex + 1);
        for (int tintIndex = 0; tintIndex <= maxTintIndex; tintIndex++) {
            int tint = client.getBlockColors().getColor(state, world, pos, tintIndex);
            if (tint != -1 && (tint & 0xFF000000) == 0) {
                tint |= 0xFF000000;
            }
            tints[tintIndex] = tint;
        }
    }

    /**
     * One animated sprite is enough to mark the whole item state animated, which also makes a
     * context-aware cache entry rebuild each frame.
     */
    private static boolean hasAnimatedSprite(List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            if (quad.sprite().contents().isAnimated()) {
                return true;
            }
        }
        return false;
    }

    private static ItemStack createLanternItemStack(ItemLike item) {
        return new ItemStack(item);
    }

    /**
     * Built on first access through class initialisation, then only read.
     */
    private static final class LanternItemStacksHolder {
        private static final Map<Block, ItemStack> STACKS = createLanternItemStacks();
    }

    private static final class ChainItemStacksHolder {
        /**
         * Grows by one entry for each distinct chain block seen, keyed by block identity.
         */
        private static final Map<Block, ItemStack> STACKS = new IdentityHashMap<>();

        private static ItemStack get(Block block) {
            return STACKS.computeIfAbsent(block, SwingingLanternRenderer::createLanternItemStack);
        }
    }

    /**
     * Remembers the inputs the item state was last built from; all must match by identity, and the
     * build must be under 40 game ticks old, for the state to be reused.
     */
    private static final class ItemGeometryCacheEntry {
        private BlockState state;
        private BlockStateModel model;
        private WeakReference<Level> world;
        private long pos;
        private boolean renderable;
        private long preparedTick;
        private boolean initialized;
        private boolean contextual;
        // This layer's extent in the item frame.
        private float[] extent;
        private boolean extentValid;
        private double linkRadius;

        /**
         * With preparedTick 100 the entry matches for game times 100 through 139, and a time
         * before 100 forces a rebuild.
         */
        private boolean matches(BlockState state, BlockStateModel model, Level world, long pos, boolean renderable, long gameTime) {
            return initialized
                && this.state == state
                && this.model == model
                && this.world.get() == world
                && this.pos == pos
                && this.renderable == renderable
                && gameTime >= preparedTick
                && gameTime - preparedTick < PREPARED_STATE_REFRESH_TICKS;
        }

        private void update(BlockState state, BlockStateModel model, Level world, long pos, boolean renderable, long gameTime) {
            this.state = state;
            this.model = model;
            // A new weak reference is made only when the level changes, and the entry holds the
            // level only through it.
            if (this.world == null || this.world.get() != world) {
                this.world = new WeakReference<>(world);
            }
            this.pos = pos;
            this.renderable = renderable;
            this.preparedTick = gameTime;
            this.initialized = true;
        }
    }

    /**
     * Identity map over the lantern, the soul lantern and every copper lantern variant, waxed or
     * not, wrapped as unmodifiable.
     */
    private static Map<Block, ItemStack> createLanternItemStacks() {
        Map<Block, ItemStack> stacks = new IdentityHashMap<>();
        putLanternItemStack(stacks, Blocks.LANTERN);
        putLanternItemStack(stacks, Blocks.SOUL_LANTERN);
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.unaffected());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.exposed());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.weathered());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.oxidized());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.waxed());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.waxedExposed());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.waxedWeathered());
        putLanternItemStack(stacks, Blocks.COPPER_LANTERN.waxedOxidized());
        return Collections.unmodifiableMap(stacks);
    }

    private static void putLanternItemStack(Map<Block, ItemStack> stacks, Block block) {
        stacks.put(block, createLanternItemStack(block));
    }

    /** Scratch for this frame's lantern-local cull box, shared by every lantern. */
    private static final double[] CULL_BOX = new double[6];

    /** The lantern block's own cell. */
    private static final double[] BLOCK_CELL = {0, 0, 0, 1, 1, 1};

    /**
     * Decides whether the lantern assembly lies outside the view, using the measured extents of
     * the body and its chain links. Any missing measurement keeps the lantern drawn.
     */
    private static boolean isOutsideView(
        SwingingLanternRenderState state,
        ExposureState stateCache,
        BlockPos pos,
        BlockState blockState,
        int chainCount
    ) {
        // With the cull assertion on, the cheap early return is skipped so the full box is always
        // built and kept for checking.
        boolean ownsGeometry = LanternDrawCull.ASSERT; // keep the body box for the cull assertion
        // Cheapest reject first: the lantern's own cell is in view.
        if (!ownsGeometry && !LanternDrawCull.isOutside(pos, BLOCK_CELL)) {
            return false;
        }
        // States whose facts carry bit 0x400 are always kept drawn.
        if ((LanternStateFacts.of(blockState) & 0x400) != 0) {
            return false;
        }
        if (!LanternDrawCull.isDrawnWhereItStands(pos)) {
            return false;
        }

        // The box is built from the measured item geometry, so an empty item state keeps the
        // lantern drawn.
        if (state.itemRenderState.isEmpty()) {
            return false;
        }
        if (!stateCache.itemGeometry.extentValid) {
            return false;
        }

        // Links only count when chain animation is on; each vertical link must be renderable with
        // a measured extent, and the widest link radius is used for the whole chain.
        int links = LanternChainHelper.isChainAnimationEnabled() ? chainCount : 0;
        double linkRadius = 0.0D;
        for (int i = 0; i < links; i++) {
            BlockState chainState = state.chainStates[i];
            if (chainState == null || !LanternChainHelper.isVerticalChain(chainState)) {
                continue;
            }
            if (i >= state.chainItemRenderStates.size() || i >= stateCache.chainItemGeometry.size()
                    || state.chainItemRenderStates.get(i).isEmpty()) {
                return false;
            }
            ItemGeometryCacheEntry link = stateCache.chainItemGeometry.get(i);
            if (!link.extentValid) {
                return false;
            }
            linkRadius = Math.max(linkRadius, link.linkRadius);
        }

        double[] box = CULL_BOX;
        // The first box assumes a rigid chain with no extra reach.
        if (!AssemblyCullBox.assemblyBox(
                links, 0.0D, linkRadius, stateCache.itemGeometry.extent,
                state.bodyLift, state.pivotX, state.pivotY, state.pivotZ, 0.5D, box)) {
            return false;
        }
        // A physics pose may reach beyond the rigid chain length; widen the box to that reach.
        boolean outside = LanternDrawCull.isOutside(pos, box);
        Object physicsPose = physicsPose(state);
        // A physics reach beyond the rigid length, or a NaN reach, rebuilds the box with that
        // reach and tests again, so a chain stretched out of the rigid box is not culled while
        // still visible.
        if ((outside || ownsGeometry) && links > 0 && hasPhysicsSegments(physicsPose, links + 1)) {
            double reach = physicsReach(physicsPose, links);
            if (!(reach <= links)) {
                if (!AssemblyCullBox.assemblyBox(
                        links, reach, linkRadius, stateCache.itemGeometry.extent,
                        state.bodyLift, state.pivotX, state.pivotY, state.pivotZ, 0.5D, box)) {
                    return false;
                }
                outside = LanternDrawCull.isOutside(pos, box);
            }
        }
        if (outside) {
            return true;
        }
        if (ownsGeometry) {
            // Kept so the cull assertion can check the drawn parts against this box.
            state.cullBox = box.clone();
        }
        return false;
    }

    /**
     * Reach of the physics segments over the chain; zero without a physics state.
     */
    private static double physicsReach(Object poseObject, int chainCount) {
        if (poseObject instanceof LanternCollisionPhysics.State pose) {
            return pose.renderReach(chainCount);
        }
        return 0.0D;
    }

    /** Scratch state for the cull assertion. */
    private static final Matrix4f CULL_ASSERT_ENTRY = new Matrix4f();
    /**
     * Set per lantern by beginCullAssert and read by checkCullAssert for that same lantern's
     * parts.
     */
    private static double[] cullAssertBox;
    private static final float[] CULL_ASSERT_QUADS = new float[6];

    /**
     * Stores the inverse of the pose at submit entry, so checkCullAssert can bring each drawn part
     * back into that frame.
     */
    private static void beginCullAssert(SwingingLanternRenderState state, PoseStack matrices) {
        // A culled lantern has no geometry to check.
        cullAssertBox = state.drawCulled ? null : state.cullBox;
        if (cullAssertBox != null) {
            CULL_ASSERT_ENTRY.set(matrices.last().pose()).invert();
        }
    }

    /**
     * Measures the block model quads of one drawn part and asks LanternDrawCull to check them
     * against the kept cull box under the current pose.
     */
    private static void checkCullAssert(
        SwingingLanternRenderState state,
        PoseStack matrices,
        BlockState partState,
        BlockPos partPos,
        String part
    ) {
        if (cullAssertBox == null || partState == null || partPos == null) {
            return;
        }

        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(Minecraft.getInstance().getBlockRenderer().getBlockModel(partState));
        if (model == null) {
            return;
        }
        RandomSource random = RandomSource.create();
        random.setSeed(partState.getSeed(partPos));
        List<BlockModelPart> parts = new ArrayList<>();
        model.collectParts(random, parts);
        AssemblyCullBox.clear(CULL_ASSERT_QUADS);
        for (BlockModelPart modelPart : parts) {
            for (Direction direction : Direction.values()) {
                includeQuads(CULL_ASSERT_QUADS, modelPart.getQuads(direction));
            }
            includeQuads(CULL_ASSERT_QUADS, modelPart.getQuads(null));
        }
        LanternDrawCull.checkDrawnPart(cullAssertBox, CULL_ASSERT_ENTRY, matrices.last().pose(),
                CULL_ASSERT_QUADS, state.blockPos, part);
    }

    /**
     * Reads the live config, so turning physics off takes effect in submit even for a state
     * extracted with a pose.
     */
    private static Object physicsPose(SwingingLanternRenderState state) {
        return SwingingLanterns.CONFIG.physicsEnabled ? state.physicsPose : null;
    }

    private static boolean hasPhysicsSegments(Object poseObject, int segments) {
        return poseObject instanceof LanternCollisionPhysics.State pose && pose.renderSegmentCount() >= segments;
    }

    /**
     * Shared result of segmentRotation, overwritten by each call.
     */
    private static final Quaternionf SEGMENT_ROTATION = new Quaternionf();

    /**
     * The rotation that takes straight down (0, −1, 0) onto the segment's unit direction; a
     * missing pose or a degenerate span gives identity.
     */
    private static Quaternionf segmentRotation(Object poseObject, int segment) {
        if (poseObject instanceof LanternCollisionPhysics.State pose) {
            float dirsX = pose.renderSegmentEndX(segment) - pose.renderSegmentStartX(segment);
            float dirsY = pose.renderSegmentEndY(segment) - pose.renderSegmentStartY(segment);
            float dirsZ = pose.renderSegmentEndZ(segment) - pose.renderSegmentStartZ(segment);
            float sq = dirsX * dirsX + dirsY * dirsY + dirsZ * dirsZ;
            if (Float.isFinite(sq) && sq >= 0.00000001F) {
                float invDist = Mth.invSqrt(sq);
                return SEGMENT_ROTATION.rotationTo(0f, -1f, 0f, dirsX * invDist, dirsY * invDist, dirsZ * invDist);
            }
        }
        return SEGMENT_ROTATION.identity();
    }

    /**
     * Exposure times weather boost: exposure 0.5 and boost 1.6 give 0.8, which is raised to 1 in a
     * virtual render world.
     */
    private static float getEffectiveWindFactor(boolean virtualRenderWorld, SwingingLanternRenderState state) {
        float windFactor = state.windExposure * state.weatherBoost;
        return virtualRenderWorld ? Math.max(windFactor, 1.0F) : windFactor;
    }

    /**
     * The class-name test runs once per level class and is then cached.
     */
    private static final ClassValue<Boolean> VIRTUAL_RENDER_WORLD_CLASS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            String className = type.getName();
            return className.contains("VirtualRenderWorld") || className.contains("SubLevel");
        }
    };

    /**
     * Counts as virtual a level whose class name matches, or any other client-side level that is
     * not the player's current level.
     */
    private static boolean isVirtualRenderWorld(BlockAndTintGetter world) {
        if (world instanceof Level liveWorld) {
            if (VIRTUAL_RENDER_WORLD_CLASS.get(liveWorld.getClass())) {
                return true;
            }
            Minecraft client = Minecraft.getInstance();
            return client != null
                && client.level != null
                && liveWorld != client.level
                && liveWorld.isClientSide();
        }
        return false;
    }

    /**
     * The limit is 8 − 0.6 × chains, clamped to 4–8, and the tilt is then clamped to ±limit.
     */
    private static float clampContraptionTilt(float tilt, int chainCount) {
        float limit = Mth.clamp(
            CONTRAPTION_MAX_TILT_DEGREES - Math.max(0, chainCount) * CONTRAPTION_TILT_REDUCTION_PER_CHAIN,
            CONTRAPTION_MIN_TILT_DEGREES,
            CONTRAPTION_MAX_TILT_DEGREES
        );
        return Mth.clamp(tilt, -limit, limit);
    }

    private static void applyContraptionGravityCorrection(boolean virtualRenderWorld, boolean movingFrameValid, PoseStack matrices) {
        if (!virtualRenderWorld || (SwingingLanterns.CONFIG.physicsEnabled && movingFrameValid)) {
            return;
        }

        Quaternionf correction = getContraptionGravityCorrection(matrices);
        if (correction != null) {
            matrices.mulPose(correction);
        }
    }

    /**
     * Transforms world down into the current pose's local frame through the inverted normal matrix
     * and returns the rotation that maps local down onto it. It returns null for a singular
     * matrix, a degenerate result, or when the two already lie within about 1.8 degrees (cosine
     * 0.9995), so small offsets are left alone.
     */
    private static Quaternionf getContraptionGravityCorrection(PoseStack matrices) {
        Matrix3f normal = new Matrix3f(matrices.last().normal());
        if (Math.abs(normal.determinant()) < 1.0e-6F) {
            return null;
        }
        normal.invert();
        Vector3f localDown = normal.transform(new Vector3f(0.0F, -1.0F, 0.0F));
        float lengthSquared = localDown.lengthSquared();
        if (!Float.isFinite(lengthSquared) || lengthSquared < 1.0e-6F) {
            return null;
        }
        localDown.normalize();
        if (-localDown.y() > 0.9995F) {
            return null;
        }
        return new Quaternionf().rotationTo(0.0F, -1.0F, 0.0F, localDown.x(), localDown.y(), localDown.z());
    }

    /**
     * Allocates a new state on each call, for the fallback chain draw.
     */
    private static MovingBlockRenderState createChainMovingState(BlockState state, BlockPos pos, BlockAndTintGetter world, Holder<Biome> biome) {
        MovingBlockRenderState renderState = new FullSizeLanternMovingBlockRenderState();
        renderState.blockState = state;
        renderState.biome = biome;
        renderState.randomSeedPos = pos;
        renderState.blockPos = pos;
        renderState.level = world;
        return renderState;
    }

    /**
     * biomeTick holds the game time of the last biome lookup made by cacheMovingState.
     */
    private static final class FullSizeLanternMovingBlockRenderState extends MovingBlockRenderState implements ClientLanternRenderHelper.FullSizeMovingBlockRenderState {
        private long biomeTick;
    }

    /**
     * Cubic ease 3t² − 2t³: 0 at 0, 1 at 1, and 0.15625 at 0.25.
     */
    private static float smoothStep(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Longer chains get an exponent nearer 1, spreading the bend more evenly; short chains bend
     * more toward the bottom.
     */
    private static float getChainBendFactor(float t, int chainCount) {
        float eased = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 1.45F, 1.05F);
        float shaped = (float)Math.pow(eased, exponent);
        return Mth.clamp(shaped, 0.0F, 1.0F);
    }

    /**
     * Rises later than the chain factor, so the body's own extra tilt collects near the lowest
     * links.
     */
    private static float getLanternOffsetBendFactor(float t, int chainCount) {
        float eased = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 2.4F, 1.85F);
        float shaped = (float)Math.pow(eased, exponent);
        return Mth.clamp(shaped, 0.0F, 1.0F);
    }

    /**
     * 0 for up to 3 chains and 1 from 11 chains; 7 chains give 0.5, making the exponents 1.25 for
     * the chain and 2.125 for the lantern.
     */
    private static float getRenderLongChainFactor(int chainCount) {
        float value = (Math.max(0, chainCount) - 3.0F) / 8.0F;
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    /**
     * 1 chain gives ≈ 0.893, 10 chains ≈ 0.455, and the 0.3 floor applies from 20 chains.
     */
    private static float getChainSwingScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0F;
        }
        float scale = 1.0F / (1.0F + chainCount * 0.12F);
        return Mth.clamp(scale, 0.3F, 1.0F);
    }

    /**
     * Chains beyond 6 count as 6, so the slowest scale reached is 1/√2.5 ≈ 0.632.
     */
    private static float getChainSpeedScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0F;
        }
        int capped = Math.min(chainCount, 6);
        float scale = 1.0F / Mth.sqrt(1.0F + capped * 0.25F);
        return Mth.clamp(scale, 0.35F, 1.0F);
    }

    /**
     * 2 chains give 1/1.9 ≈ 0.526, and the 0.1 floor is reached at 20 chains.
     */
    private static float getChainLeanScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0F;
        }
        float scale = 1.0F / (1.0F + chainCount * 0.45F);
        return Mth.clamp(scale, 0.1F, 1.0F);
    }

    /**
     * Draws the raycasts for the lantern the debug tracker targets, in world space; if that
     * position no longer holds a SwingingLanternBlockEntity, its samples are cleared instead.
     */
    public static void renderWorldRaycastDebug(PoseStack matrices, MultiBufferSource consumers) {
        if (!LanternDebugTracker.isOverlayEnabled()) {
            return;
        }
        if (matrices == null) {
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

        // Lines are in world coordinates; when the incoming pose carries no camera translation,
        // the camera position is subtracted here instead.
        Matrix4f baseMatrix = matrices.last().pose();
        // Any translation component above 0.001 in absolute value counts as the pose already
        // carrying the camera offset.
        boolean hasTranslation = Math.abs(baseMatrix.m30()) > 0.001F
            || Math.abs(baseMatrix.m31()) > 0.001F
            || Math.abs(baseMatrix.m32()) > 0.001F;
        Vec3 cameraPos = hasTranslation ? Vec3.ZERO : Minecraft.getInstance().gameRenderer.getMainCamera().position();

        float minLineWidth = Minecraft.getInstance().getWindow().getAppropriateLineWidth();
        // Five times the window's suggested line width, and at least 1.
        float lineWidth = Math.max(1.0F, minLineWidth * 5.0F);
        VertexConsumer vertexConsumer = consumers.getBuffer(DEBUG_RAY_LAYER);
        for (DebugLine line : lines) {
            drawDebugLine(matrices.last(), vertexConsumer, line, cameraPos, lineWidth);
        }
    }

    /**
     * Rebuilds the rays sampleHorizontalOpenSpace casts: green for a clear ray, red for a blocked
     * one ending at the hit, and a purple ray down to the floor. Unlike the sample, the floor rays
     * are drawn whenever a floor exists.
     */
    private static List<DebugLine> collectDebugLines(Level world, BlockPos pos) {
        Vec3 origin = Vec3.atCenterOf(pos);
        float raycastLength = getRaycastLength();
        double downLength = getDownRayLength(raycastLength);

        List<DebugLine> lines = new ArrayList<>(16);
        for (Vec3 dir : HORIZONTAL_DIRS) {
            Vec3 horizEnd = origin.add(dir.scale(raycastLength));
            BlockHitResult hit = raycastIgnoringSoftBlocks(world, origin, horizEnd, pos);
            boolean clear = hit != null && hit.getType() == HitResult.Type.MISS;
            Vec3 actualEnd = clear || hit == null ? horizEnd : hit.getLocation();
            int r = clear ? 64 : 255;
            int g = clear ? 255 : 64;
            int b = 64;
            lines.add(new DebugLine(origin, actualEnd, r, g, b, 220));
        }

        // Nudged 0.01 up so the downward line starts just above the centre.
        Vec3 floorStart = origin.add(0.0D, 0.01D, 0.0D);
        FloorHit floorHit = findFloorBelow(world, pos, origin, downLength);
        boolean hasFloor = floorHit != null;
        Vec3 floorActualEnd = hasFloor
            ? new Vec3(pos.getX() + 0.5D, floorHit.hitY(), pos.getZ() + 0.5D)
            : floorStart.add(0.0D, -downLength, 0.0D);
        lines.add(new DebugLine(floorStart, floorActualEnd, 200, 80, 255, 220));
        if (hasFloor) {
            Vec3 floorPoint = new Vec3(pos.getX() + 0.5D, floorHit.hitY() + 0.001D, pos.getZ() + 0.5D);
            for (Vec3 dir : HORIZONTAL_DIRS) {
                Vec3 horizEnd = floorPoint.add(dir.scale(raycastLength));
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
     * The reference is compared by identity with Vec3.ZERO, which is what the caller passes when
     * no subtraction is wanted.
     */
    private static void drawDebugLine(PoseStack.Pose matrixEntry, VertexConsumer vertexConsumer, DebugLine line, Vec3 reference, float lineWidth) {
        Vec3 start = line.start;
        Vec3 end = line.end;
        if (reference != Vec3.ZERO) {
            start = start.subtract(reference);
            end = end.subtract(reference);
        }

        Matrix4f positionMatrix = matrixEntry.pose();
        vertexConsumer.addVertex(positionMatrix, (float)start.x, (float)start.y, (float)start.z)
            .setColor(line.r, line.g, line.b, line.a)
            .setNormal(matrixEntry, 0.0F, 1.0F, 0.0F)
            .setLineWidth(lineWidth);
        vertexConsumer.addVertex(positionMatrix, (float)end.x, (float)end.y, (float)end.z)
            .setColor(line.r, line.g, line.b, line.a)
            .setNormal(matrixEntry, 0.0F, 1.0F, 0.0F)
            .setLineWidth(lineWidth);
    }

    private record DebugLine(Vec3 start, Vec3 end, int r, int g, int b, int a) {
    }

    private record FloorHit(BlockPos pos, double hitY) {
    }

    /**
     * Returns every field to its neutral value; chain lists are emptied, shared empty placeholders
     * replace the item and chain arrays, and a null movingState makes submit skip drawing.
     */
    private static void resetState(SwingingLanternRenderState state) {
        state.hanging = false;
        state.wallLantern = false;
        state.particlePoseEligible = false;
        state.bodyLift = 0.03125f;
        state.movingState = null;
        state.itemRenderState = SwingingLanternRenderState.NO_ITEM;
        state.chainItemRenderStates.clear();
        state.chainStates = SwingingLanternRenderState.NO_CHAIN_STATES;
        state.virtualRenderWorld = false;
        state.crumbleStage = -1;
        state.drawCulled = false;
        state.cullBox = null;
        state.chainCount = 0;
        state.lastCrumbleParticleTick = -1L;
        state.chainTiltX = 0f;
        state.chainTiltZ = 0f;
        state.tiltX = 0f;
        state.tiltZ = 0f;
        state.yaw = 0f;
        state.spin = 0f;
        state.lastWindLerpTime = Double.NaN;
        state.lastPhaseTime = Double.NaN;
        state.windPhase = 0.0;
        state.windExposure = 1.0F;
        state.targetWindExposure = 1.0F;
        state.speedMultiplier = 1.0F;
        state.targetSpeedMultiplier = 1.0F;
        state.weatherBoost = 1.0F;
        state.windDirX = 0.0F;
        state.windDirZ = 0.0F;
        state.leanFactor = 0.0F;
        state.debugOpenness = 0.0F;
        state.debugWindDirX = 0.0F;
        state.debugWindDirZ = 0.0F;
        state.debugOriginClearCount = 0;
        state.debugFloorClearCount = 0;
        state.debugHasFloor = false;
        state.debugUsedFloorRays = false;
        state.debugRaycastLength = 0.0F;
        state.debugDownRayLength = 0.0D;
        state.debugFloorHitY = Double.NaN;
        state.debugHasSkyLight = false;
        state.debugSkylightBlocked = false;
    }

    /**
     * Scales the tilt down so the largest tilt wind and lean could give stays within the chain's
     * limit. With 2 chains the rendered limit is ≈ 19.98 degrees and the pre-render limit ≈ 24.78;
     * amplitude 15, wind factor 1.5 and a lean term of 0.5 give a maximum of 33.75, so the scale
     * is ≈ 0.734.
     */
    private static float getChainTiltScale(int chainCount, LanternConfig cfg, float windFactor, float directionLean, float dirStrength) {
        if (chainCount <= 0 || windFactor <= 0.0F) {
            return 1.0F;
        }

        float limitDeg = getChainPreRenderTiltLimit(chainCount);
        float maxLeanFactor = Mth.clamp(Math.abs(directionLean) * dirStrength, 0.0F, 3.0F);
        float maxX = cfg.amplitudeX * windFactor * (1.0F + maxLeanFactor);
        float maxZ = cfg.amplitudeZ * windFactor * (1.0F + maxLeanFactor);
        float maxTilt = Math.max(maxX, maxZ);
        if (maxTilt <= 0.001F || maxTilt <= limitDeg) {
            return 1.0F;
        }
        float scale = limitDeg / maxTilt;
        return Mth.clamp(scale, 0.05F, 1.0F);
    }

    /**
     * For n chains the limit is 2 × (0.5 − 3.5/16) / (n + 0.5) radians, converted to degrees,
     * times 1.55 and clamped to 5–30; 2 chains give ≈ 19.98 and 10 chains ≈ 4.76, raised to 5.
     */
    private static float getChainRenderedTiltLimit(int chainCount) {
        if (chainCount <= 0) {
            return 34.0F;
        }
        float lanternRadius = 3.5F / 16.0F;
        float margin = 0.5F - lanternRadius;
        float effectiveLength = chainCount + 0.5F;
        float limitRad = 2.0F * margin / Math.max(0.1F, effectiveLength);
        float limitDeg = (float)Math.toDegrees(limitRad) * 1.55F;
        return Mth.clamp(limitDeg, 5.0F, 30.0F);
    }

    /**
     * Divides by the swing scale because the tilt is multiplied by it afterwards, so the drawn
     * tilt lands near the rendered limit; the result stays between that limit and 52.
     */
    private static float getChainPreRenderTiltLimit(int chainCount) {
        float renderedLimit = getChainRenderedTiltLimit(chainCount);
        float swingScale = getChainSwingScale(chainCount);
        float preRenderLimit = renderedLimit / Math.max(0.001F, swingScale);
        return Mth.clamp(preRenderLimit, renderedLimit, 52.0F);
    }

    /**
     * The first call sets the phase from absolute render time, so lanterns starting together share
     * a phase apart from their position offset. Later calls add elapsed ticks × speed × 0.1, with
     * the step capped at 10 ticks so a long stall does not jump the swing; a non-positive step
     * only moves the reference time.
     */
    private static void updateWindPhase(ExposureState state, double renderTimeTicks, double baseSpeed, double speedMultiplier) {
        if (Double.isNaN(state.lastPhaseTime)) {
            state.lastPhaseTime = renderTimeTicks;
            double clampedSpeed = Math.max(0.0D, baseSpeed) * Math.max(0.0D, speedMultiplier);
            state.windPhase = wrapPhase(renderTimeTicks * clampedSpeed * PHASE_SPEED_PER_TICK);
            return;
        }

        double deltaTicks = renderTimeTicks - state.lastPhaseTime;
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
     * The result lies in [−62.83, 62.83): 70 becomes 70 − 125.66 ≈ −55.66, and −70 becomes ≈
     * 55.66.
     */
    private static double wrapPhase(double phase) {
        double wrapped = phase % PHASE_WRAP_RANGE;
        double halfRange = PHASE_WRAP_RANGE * 0.5D;
        if (wrapped >= halfRange) {
            wrapped -= PHASE_WRAP_RANGE;
        } else if (wrapped < -halfRange) {
            wrapped += PHASE_WRAP_RANGE;
        }
        return wrapped;
    }

    /**
     * Advances one position's cached wind and copies the eased values into the given render state.
     * Sampling runs on a per-position staggered tick; exposure, direction, lean and speed ease
     * linearly over the configured transition time from wherever they were when their target last
     * changed, while the weather boost follows frame-rate independent exponential smoothing.
     */
    private static ExposureState updateWindExposure(
        Level world,
        BlockPos pos,
        SwingingLanternRenderState state,
        long worldTime,
        double renderTimeTicks,
        float smoothing,
        float rainGradient,
        float thunderGradient
    ) {
        float clampedSmoothing = Mth.clamp(smoothing, 0f, 1f);
        double lerpTime = renderTimeTicks;
        long sampleTimeTicks = (long) Math.floor(renderTimeTicks);
        long nowMs = Util.getMillis();
        // Stale entries are pruned before this position's entry is fetched and marked as used now.
        pruneExposureCache(world, nowMs);
        ExposureState exposureState = getExposureState(world, pos);
        exposureState.lastUpdateMs = nowMs;
        LanternConfig cfg = SwingingLanterns.CONFIG;
        boolean windIndoors = cfg != null && cfg.windMoveIndoors;
        boolean windWeatherBoostIndoors = cfg != null && cfg.windWeatherBoostIndoors;
        boolean windNightBoost = cfg != null && cfg.windNightBoost;
        float windIndoorIntensity = cfg != null ? Mth.clamp(cfg.windIndoorIntensity, 0f, 2f) : 1f;
        float windIndoorSpeed = cfg != null ? Mth.clamp(cfg.windIndoorSpeed, 0f, 2f) : 1f;
        LanternConfig.WeatherEffectMode weatherEffectMode = cfg != null && cfg.weatherEffectMode != null
            ? cfg.weatherEffectMode
            : LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        // EVERYWHERE is handled like OUTDOOR_ONLY, so only OFF changes the weather handling.
        if (weatherEffectMode == LanternConfig.WeatherEffectMode.EVERYWHERE) {
            weatherEffectMode = LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        }
        boolean weatherEffectEnabled = weatherEffectMode != LanternConfig.WeatherEffectMode.OFF;
        boolean rainActive = rainGradient > 0.0F;
        boolean snowActive = rainActive && isSnowingAt(world, pos);
        // Snow removes thunder's share of the boost and turns the lean off.
        float thunderGradientForEffect = snowActive ? 0.0F : thunderGradient;
        boolean leanWeatherActive = !snowActive && (rainActive || thunderGradient > 0.0F);
        int sampleInterval = getWindSampleInterval();
        if (exposureState.windSampleInterval != sampleInterval) {
            exposureState.windSampleInterval = sampleInterval;
            // The offset spreads sampling across ticks: with interval 40 and offset 7, samples
            // fall on ticks 33, 73, 113 and so on. Changing the rate resets the schedule and
            // forces a sample.
            exposureState.windSampleOffset = Math.floorMod(pos.asLong(), sampleInterval);
            exposureState.lastWindSampleTick = Long.MIN_VALUE;
        }

        // The first call always samples; afterwards only on the scheduled tick, and only once per
        // tick even when several frames fall within it.
        boolean shouldSample = exposureState.lastWindSampleTick == Long.MIN_VALUE
            || ((sampleTimeTicks + exposureState.windSampleOffset) % sampleInterval == 0L
                && sampleTimeTicks != exposureState.lastWindSampleTick);
        if (shouldSample) {
            exposureState.windSample = computeWindSample(world, pos);
            exposureState.lastWindSampleTick = sampleTimeTicks;
        }

        WindSample sample = exposureState.windSample;
        // With no sample the fields read as fully sheltered with no direction.
        if (sample == null) {
            state.debugOpenness = 0.0F;
            state.debugWindDirX = 0.0F;
            state.debugWindDirZ = 0.0F;
            state.debugOriginClearCount = 0;
            state.debugFloorClearCount = 0;
            state.debugHasFloor = false;
            state.debugUsedFloorRays = false;
            state.debugRaycastLength = 0.0F;
            state.debugDownRayLength = 0.0D;
            state.debugFloorHitY = Double.NaN;
            state.debugHasSkyLight = false;
            state.debugSkylightBlocked = false;
        } else {
            state.debugOpenness = sample.openness;
            state.debugWindDirX = sample.dirX;
            state.debugWindDirZ = sample.dirZ;
            state.debugOriginClearCount = sample.originClearCount;
            state.debugFloorClearCount = sample.floorClearCount;
            state.debugHasFloor = sample.hasFloor;
            state.debugUsedFloorRays = sample.usedFloorRays;
            state.debugRaycastLength = sample.raycastLength;
            state.debugDownRayLength = sample.downRayLength;
            state.debugFloorHitY = sample.floorHitY;
            state.debugHasSkyLight = sample.hasSkyLight;
            state.debugSkylightBlocked = sample.skylightBlocked;
        }

        // Openness from a sample is 0 or 1; any openness counts as outdoors, where the target
        // exposure is the openness itself, while indoors it is the indoor intensity if indoor wind
        // is on and 0 otherwise.
        float openness = Mth.clamp(state.debugOpenness, 0.0F, 1.0F);
        boolean outdoors = openness > 0.0F;
        boolean indoors = !outdoors;
        boolean applyIndoorWind = windIndoors && indoors;
        float targetExposure = outdoors
            ? openness
            : windIndoors
            ? windIndoorIntensity
            : 0.0F;
        state.targetWindExposure = targetExposure;

        float targetDirX = state.debugWindDirX;
        float targetDirZ = state.debugWindDirZ;
        float targetWeatherBoost = 1.0F;
        // Weather reaches a sheltered lantern only when both indoor wind and the indoor weather
        // boost are on.
        boolean applyWeatherEffect = weatherEffectEnabled && (outdoors || applyIndoorWind && windWeatherBoostIndoors);
        if (applyWeatherEffect) {
            float snowBoost = cfg != null ? cfg.windSnowBoost : DEFAULT_SNOW_WEATHER_BOOST;
            snowBoost = Mth.clamp(snowBoost, 0f, 0.6f);
            float weatherBoost = computeWeatherBoost(rainGradient, thunderGradientForEffect, snowActive, snowBoost);
            targetWeatherBoost = switch (weatherEffectMode) {
                case OFF -> 1.0F;
                case OUTDOOR_ONLY, EVERYWHERE -> weatherBoost;
            };
        }
        if (windNightBoost && isNight(world)) {
            targetWeatherBoost *= NIGHT_WIND_BOOST;
        }

        // The boost stays within 1–3, so the night factor on a calm boost gives 1.1.
        targetWeatherBoost = Mth.clamp(targetWeatherBoost, 1.0F, 3.0F);
        float targetSpeedMultiplier = computeTargetSpeedMultiplier(targetWeatherBoost, applyWeatherEffect, thunderGradientForEffect > 0.0F);
        if (applyIndoorWind) {
            targetSpeedMultiplier *= windIndoorSpeed;
        }
        // Lean needs rain or thunder without snow, weather effects enabled, and an outdoor
        // position.
        float targetLean = weatherEffectEnabled && leanWeatherActive && !indoors ? 1.0F : 0.0F;
        boolean forceNoLean = snowActive;

        // A NaN start time means the value has never been set, so it jumps straight to its target
        // instead of easing in.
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
        // Snow zeroes the lean at once and holds it there, since the retarget below is skipped
        // while it lasts.
        if (forceNoLean) {
            exposureState.leanStart = 0.0F;
            exposureState.leanTarget = 0.0F;
            exposureState.leanStartTime = lerpTime;
            exposureState.leanFactor = 0.0F;
        }

        // A new target restarts the ease from the current value, so a change mid-transition does
        // not snap.
        if (Math.abs(targetExposure - exposureState.exposureTarget) > 0.0001F) {
            exposureState.exposureStart = exposureState.windExposure;
            exposureState.exposureTarget = targetExposure;
            exposureState.exposureStartTime = lerpTime;
        }
        if (Math.abs(targetDirX - exposureState.dirTargetX) > 0.0001F
            || Math.abs(targetDirZ - exposureState.dirTargetZ) > 0.0001F) {
            exposureState.dirStartX = exposureState.windDirX;
            exposureState.dirStartZ = exposureState.windDirZ;
            exposureState.dirTargetX = targetDirX;
            exposureState.dirTargetZ = targetDirZ;
            exposureState.dirStartTime = lerpTime;
        }
        if (!forceNoLean
            && Math.abs(targetLean - exposureState.leanTarget) > 0.0001F) {
            exposureState.leanStart = exposureState.leanFactor;
            exposureState.leanTarget = targetLean;
            exposureState.leanStartTime = lerpTime;
        }

        // Only the boost smoothing uses this step, kept within 0–10 ticks.
        double deltaTicks = lerpTime - exposureState.lastLerpTime;
        if (deltaTicks < 0.0D) {
            deltaTicks = 0.0D;
        } else if (deltaTicks > 10.0D) {
            deltaTicks = 10.0D;
        }
        float transitionTicks = getExposureTransitionTicks();
        // Linear progress from the start time: with a 2 second transition (40 ticks), 10 ticks in
        // gives 25% of the way.
        float exposureProgress = transitionTicks <= 0.0F
            ? 1.0F
            : (float)((lerpTime - exposureState.exposureStartTime) / transitionTicks);
        exposureProgress = Mth.clamp(exposureProgress, 0.0F, 1.0F);
        float nextExposure = Mth.lerp(exposureProgress, exposureState.exposureStart, exposureState.exposureTarget);
        // Snaps tiny exposures to exactly 0 when the target is 0.
        if (targetExposure == 0.0F && nextExposure < 0.001F) {
            nextExposure = 0.0F;
        }

        float dirProgress = transitionTicks <= 0.0F
            ? 1.0F
            : (float)((lerpTime - exposureState.dirStartTime) / transitionTicks);
        dirProgress = Mth.clamp(dirProgress, 0.0F, 1.0F);
        float nextDirX = Mth.lerp(dirProgress, exposureState.dirStartX, exposureState.dirTargetX);
        float nextDirZ = Mth.lerp(dirProgress, exposureState.dirStartZ, exposureState.dirTargetZ);
        float nextLean = forceNoLean
            ? 0.0F
            : Mth.lerp(
                transitionTicks <= 0.0F
                    ? 1.0F
                    : Mth.clamp((float)((lerpTime - exposureState.leanStartTime) / transitionTicks), 0.0F, 1.0F),
                exposureState.leanStart,
                exposureState.leanTarget
            );
        float currentBoost = exposureState.weatherBoost <= 0.0F ? 1.0F : exposureState.weatherBoost;
        currentBoost = Mth.clamp(currentBoost, 1.0F, 3.0F);
        // 1 − (1 − s)^Δt: with smoothing 0.1, one tick covers 10% of the gap and two ticks 19%,
        // whatever the frame rate; smoothing 0 jumps straight to the target.
        float boostAlpha = clampedSmoothing <= 0.0F ? 1.0F : (float)(1.0D - Math.pow(1.0D - clampedSmoothing, deltaTicks));
        float nextBoost = boostAlpha >= 1.0F ? targetWeatherBoost : Mth.lerp(boostAlpha, currentBoost, targetWeatherBoost);
        // Snaps to exactly 1 when within 0.01 of a target of 1.
        if (targetWeatherBoost == 1.0F && Math.abs(nextBoost - 1.0F) < 0.01F) {
            nextBoost = 1.0F;
        }

        exposureState.windExposure = nextExposure;
        exposureState.weatherBoost = nextBoost;
        exposureState.windDirX = Mth.clamp(nextDirX, -1.0F, 1.0F);
        exposureState.windDirZ = Mth.clamp(nextDirZ, -1.0F, 1.0F);
        exposureState.leanFactor = Mth.clamp(nextLean, 0.0F, 1.0F);
        exposureState.lastLerpTime = lerpTime;
        updateSpeedMultiplier(exposureState, lerpTime, targetSpeedMultiplier);

        state.windExposure = exposureState.windExposure;
        state.weatherBoost = exposureState.weatherBoost;
        state.windDirX = exposureState.windDirX;
        state.windDirZ = exposureState.windDirZ;
        state.lastWindLerpTime = exposureState.lastLerpTime;
        state.speedMultiplier = exposureState.speedMultiplier;
        state.targetSpeedMultiplier = exposureState.targetSpeedMultiplier;
        state.leanFactor = exposureState.leanFactor;
        return exposureState;
    }

    /**
     * Drops every per-level exposure cache and resets the physics, clock, particle and draw
     * caches, so the next frame starts from scratch.
     */
    public static void clearClientState() {
        EXPOSURE_CACHES.clear();
        LanternCollisionPhysics.clearClientState();
        LanternRenderClock.reset();
        LanternParticlePoses.clear();
        LanternParticleFollow.clear();
        LanternParticlePosePublisher.cancelEntry();
        AuroraChandelierDraw.clearCaches();
        MacawWallLanternDraw.clearCaches();
        LanternDrawCull.clear();
    }

    /**
     * Render time in ticks, on a clock that holds still while the game is paused. See
     * {@link LanternRenderClock}.
     */
    private static double getRenderTimeTicks() {
        // A missing client counts as not paused.
        Minecraft client = Minecraft.getInstance();
        return LanternRenderClock.ticks(client != null && client.isPaused(), Util.getMillis());
    }

    /**
     * A dimension without sky light reports hasSkyLight false and skylightBlocked true; sky light
     * under the threshold, when that check is on, reports both true; either gives zero openness.
     * Otherwise the raycast sample decides.
     */
    private static WindSample computeWindSample(Level world, BlockPos pos) {
        float raycastLength = getRaycastLength();
        double downLength = getDownRayLength(raycastLength);
        boolean hasSkyLight = world.dimensionType().hasSkyLight();
        if (!hasSkyLight) {
            return new WindSample(0.0F, 0.0F, 0.0F, 0, 0, false, false, raycastLength, downLength, Double.NaN, false, true);
        }
        LanternConfig cfg = SwingingLanterns.CONFIG;
        boolean windSkylightCheck = cfg == null || cfg.windSkylightCheck;
        if (windSkylightCheck) {
            int skyLight = world.getBrightness(LightLayer.SKY, pos);
            if (skyLight < SKYLIGHT_INDOOR_THRESHOLD) {
                return new WindSample(0.0F, 0.0F, 0.0F, 0, 0, false, false, raycastLength, downLength, Double.NaN, true, true);
            }
        }

        Vec3 origin = Vec3.atCenterOf(pos);
        WindRaycastSample sample = sampleHorizontalOpenSpace(world, origin, pos, raycastLength, downLength);
        return new WindSample(sample.openness, sample.dirX, sample.dirZ, sample.originClearCount, sample.floorClearCount, sample.hasFloor, sample.usedFloorRays, sample.raycastLength, sample.downRayLength, sample.floorHitY, true, false);
    }

    /**
     * Casts four horizontal rays from the lantern centre, ignoring the lantern's own block; only
     * if none is clear and a floor exists are four more cast just above the floor. Openness is 1
     * if any ray is clear and 0 otherwise, and the direction points toward the clear sides.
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
            return new WindRaycastSample(0.0F, 0.0F, 0.0F, originClearCount, floorClearCount, hasFloor, usedFloorRays, raycastLength, downLength, floorHitY);
        }

        // Each direction is counted at most once, so with a floor the components are halved: east
        // clear alone gives dirX 1 without a floor and 0.5 with one.
        float perDirMax = hasFloor ? 2.0F : 1.0F;
        float dirX = (eastOpen - westOpen) / perDirMax;
        float dirZ = (southOpen - northOpen) / perDirMax;
        dirX = Mth.clamp(dirX, -1.0F, 1.0F);
        dirZ = Mth.clamp(dirZ, -1.0F, 1.0F);
        return new WindRaycastSample(1.0F, dirX, dirZ, originClearCount, floorClearCount, hasFloor, usedFloorRays, raycastLength, downLength, floorHitY);
    }

    /**
     * The configured length is kept within 4–40 blocks; 12 without a config.
     */
    private static float getRaycastLength() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        float raycastLength = cfg != null ? cfg.windRaycastLength : 12.0F;
        return Mth.clamp(raycastLength, 4.0F, 40.0F);
    }

    /**
     * LOW, MEDIUM and HIGH give 80, 40 and 20 ticks, i.e. 4, 2 and 1 second.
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
     * Configured seconds are clamped to 0–10 and converted at 20 ticks per second, so at most 200
     * ticks; 0 makes every transition instant.
     */
    private static float getExposureTransitionTicks() {
        LanternConfig cfg = SwingingLanterns.CONFIG;
        float seconds = cfg != null ? cfg.windExposureTransitionSeconds : 2.0F;
        seconds = Mth.clamp(seconds, 0.0F, 10.0F);
        return seconds * 20.0F;
    }

    /**
     * The downward length is at most 10 blocks.
     */
    private static double getDownRayLength(float raycastLength) {
        return Math.min(raycastLength, 10.0D);
    }

    /**
     * Scans ceil(downLength) + 1 cells of the column below the lantern: with 10, from y − 1 down
     * to y − 11. The first cell with a non-empty collision shape whose top is above its base is
     * the floor, at the cell's y plus that top, so a bottom slab at y − 3 gives y − 2.5.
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
            double hitY = checkPos.getY() + maxY;
            return new FloorHit(checkPos, hitY);
        }
        return null;
    }

    /**
     * Only a miss counts as clear.
     */
    private static boolean isLineClearIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos ignorePos) {
        BlockHitResult hit = raycastIgnoringSoftBlocks(world, start, end, ignorePos);
        if (hit == null) {
            return false;
        }
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * The optional position, the lantern's own when the caller passes it, is skipped like a soft
     * block.
     */
    private static boolean isIgnoredRaycastBlock(Level world, BlockPos pos, BlockPos ignorePos) {
        if (ignorePos != null && pos.equals(ignorePos)) {
            return true;
        }
        return isIgnoredRaycastBlock(world.getBlockState(pos));
    }

    private static boolean isIgnoredRaycastBlock(BlockState state) {
        RaycastIgnoreConfig ignoreConfig = SwingingLanterns.RAYCAST_IGNORE_CONFIG;
        if (ignoreConfig != null) {
            return ignoreConfig.isIgnored(state);
        }
        return RaycastIgnoreConfig.isDefaultIgnored(state);
    }

    /**
     * Clips repeatedly, stepping past each ignored block's cell and clipping again from the point
     * reached, at most 24 times. Distance is measured from the original start, so reaching the end
     * point yields a miss; the first hit on a block that is not ignored is returned.
     */
    private static BlockHitResult raycastIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos ignorePos) {
        Vec3 direction = end.subtract(start);
        double maxDistance = direction.length();
        if (maxDistance <= 0.0001D) {
            return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
        }
        Vec3 directionNorm = direction.normalize();
        Vec3 currentStart = start;
        double travelled = 0.0D;

        for (int i = 0; i < 24 && travelled < maxDistance; i++) {
            BlockHitResult hit = raycast(world, currentStart, end);
            if (hit == null || hit.getType() == HitResult.Type.MISS) {
                return hit;
            }
            BlockPos hitPos = hit.getBlockPos();
            if (!isIgnoredRaycastBlock(world, hitPos, ignorePos)) {
                return hit;
            }
            // When the cell test finds no exit ahead, the step falls back to just past the hit
            // point, at least 0.01.
            double advance = advancePastBlock(currentStart, directionNorm, hitPos);
            if (!(advance > 0.0D)) {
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

    private static BlockHitResult raycastIgnoringBlock(Level world, Vec3 start, Vec3 end, BlockPos ignorePos) {
        return raycastIgnoringBlock(world, start, end, ignorePos, ClipContext.Block.OUTLINE);
    }

    /**
     * Same stepping as raycastIgnoringSoftBlocks, but it skips only ignorePos, uses outline shapes
     * by default and moves forward from the current start; with no position to ignore it is a
     * single clip.
     */
    private static BlockHitResult raycastIgnoringBlock(Level world, Vec3 start, Vec3 end, BlockPos ignorePos, ClipContext.Block shapeType) {
        if (ignorePos == null) {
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

        for (int i = 0; i < 24 && travelled < maxDistance; i++) {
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
            currentStart = currentStart.add(directionNorm.scale(advance));
        }

        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /**
     * Slab test of the ray against the unit cell: returns the distance to where the ray leaves the
     * cell plus 0.01, or 0 when the ray misses it or the exit is not ahead. From (0.5, 0.5, 0.5)
     * heading +X against the cell at x = 3 with the same y and z, the exit is at 3.5 and the
     * result 3.51.
     */
    private static double advancePastBlock(Vec3 start, Vec3 directionNorm, BlockPos blockPos) {
        double minX = blockPos.getX();
        double minY = blockPos.getY();
        double minZ = blockPos.getZ();
        double maxX = minX + 1.0D;
        double maxY = minY + 1.0D;
        double maxZ = minZ + 1.0D;

        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;

        double dirX = directionNorm.x;
        if (Math.abs(dirX) < 1.0e-12D) {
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
        if (Math.abs(dirY) < 1.0e-12D) {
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
        if (Math.abs(dirZ) < 1.0e-12D) {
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

        if (tMax < tMin || tMax <= 0.0D) {
            return 0.0D;
        }
        return tMax + RAYCAST_ADVANCE_EPSILON;
    }

    /**
     * Wind rays use collision shapes, so blocks without collision do not block them.
     */
    private static BlockHitResult raycast(Level world, Vec3 start, Vec3 end) {
        return raycast(world, start, end, ClipContext.Block.COLLIDER);
    }

    /**
     * The clip context needs an entity: the camera entity, else the player. Without one, or in a
     * non-client level, the result is a block hit at the end point, which callers then test like
     * any other hit.
     */
    private static BlockHitResult raycast(Level world, Vec3 start, Vec3 end, ClipContext.Block shapeType) {
        Entity ctx = null;
        if (world instanceof ClientLevel) {
            Minecraft client = Minecraft.getInstance();
            ctx = client.getCameraEntity();
            if (ctx == null) {
                ctx = client.player;
            }
        }
        if (ctx == null) {
            return new BlockHitResult(end, Direction.UP, BlockPos.containing(end), true);
        }
        return world.clip(new ClipContext(start, end, shapeType, ClipContext.Fluid.NONE, ctx));
    }

    /**
     * 1 + rain × rain boost + thunder × 0.6, clamped to 1–2.2: full rain gives 1.6, full rain and
     * thunder 2.2, full snow with boost 0.1 gives 1.1.
     */
    private static float computeWeatherBoost(float rainGradient, float thunderGradient, boolean snowActive, float snowBoost) {
        float rainBoost = snowActive ? snowBoost : RAIN_WEATHER_BOOST;
        float boost = 1.0F + rainGradient * rainBoost + thunderGradient * 0.6F;
        return Mth.clamp(boost, 1.0F, 2.2F);
    }

    /**
     * Snow is decided by the biome's precipitation at this position and the level's sea level.
     */
    private static boolean isSnowingAt(Level world, BlockPos pos) {
        Biome biome = world.getBiome(pos).value();
        if (!biome.hasPrecipitation()) {
            return false;
        }
        return biome.getPrecipitationAt(pos, world.getSeaLevel()) == Biome.Precipitation.SNOW;
    }

    /**
     * √boost × (1 + (boost − 1) × 0.35): boost 1.6 gives ≈ 1.265 × 1.21 ≈ 1.53. Active thunder
     * with weather effects and a boost above 1 fixes it at 2.
     */
    private static float computeTargetSpeedMultiplier(float weatherBoost, boolean weatherEffectEnabled, boolean thunderActive) {
        float speedMultiplier = (float)Math.sqrt(Math.max(1.0F, weatherBoost));
        speedMultiplier *= 1.0F + Math.max(0.0F, weatherBoost - 1.0F) * WEATHER_SPEED_MULTIPLIER;
        if (thunderActive && weatherEffectEnabled && weatherBoost > 1.0F) {
            speedMultiplier = 2.0F;
        }
        return speedMultiplier;
    }

    /**
     * Eases linearly from the current multiplier to a new target over the exposure transition
     * time, like the exposure itself; the first call jumps to the target.
     */
    private static void updateSpeedMultiplier(ExposureState state, double renderTimeTicks, float targetSpeedMultiplier) {
        if (Double.isNaN(state.speedStartTime)) {
            state.speedStartMultiplier = targetSpeedMultiplier;
            state.targetSpeedMultiplier = targetSpeedMultiplier;
            state.speedStartTime = renderTimeTicks;
            state.speedMultiplier = targetSpeedMultiplier;
            return;
        }

        if (Math.abs(targetSpeedMultiplier - state.targetSpeedMultiplier) > 0.0001F) {
            state.speedStartMultiplier = state.speedMultiplier;
            state.targetSpeedMultiplier = targetSpeedMultiplier;
            state.speedStartTime = renderTimeTicks;
        }

        float transitionTicks = getExposureTransitionTicks();
        float progress = transitionTicks <= 0.0F
            ? 1.0F
            : (float)((renderTimeTicks - state.speedStartTime) / transitionTicks);
        progress = Mth.clamp(progress, 0.0F, 1.0F);
        state.speedMultiplier = Mth.lerp(progress, state.speedStartMultiplier, state.targetSpeedMultiplier);
    }

    /**
     * Moves the stored blend toward a target clamped to 0.12–1 by at most rate × elapsed ticks:
     * 0.16 per tick when falling, 0.025 when rising. With the blend at 1, a target of 0.12 and 2
     * ticks elapsed, the result is 0.68. Elapsed time is capped at 10 ticks, and the first call
     * jumps straight to the target.
     */
    private static float updateHitWindBlend(ExposureState state, double renderTimeTicks, float targetBlend) {
        float clampedTarget = Mth.clamp(targetBlend, HIT_WIND_BLEND_MIN, 1.0F);
        if (Double.isNaN(state.lastHitWindBlendTime)) {
            state.lastHitWindBlendTime = renderTimeTicks;
            state.hitWindBlend = clampedTarget;
            return clampedTarget;
        }

        double deltaTicks = renderTimeTicks - state.lastHitWindBlendTime;
        if (deltaTicks < 0.0D) {
            deltaTicks = 0.0D;
        } else if (deltaTicks > 10.0D) {
            deltaTicks = 10.0D;
        }
        state.lastHitWindBlendTime = renderTimeTicks;

        float current = Mth.clamp(state.hitWindBlend, HIT_WIND_BLEND_MIN, 1.0F);
        if (Math.abs(clampedTarget - current) <= 0.0001F || deltaTicks <= 0.0D) {
            state.hitWindBlend = clampedTarget;
            return clampedTarget;
        }

        float rate = clampedTarget < current
            ? HIT_WIND_BLEND_APPLY_RATE_PER_TICK
            : HIT_WIND_BLEND_RELEASE_RATE_PER_TICK;
        float maxStep = rate * (float)deltaTicks;
        float next = clampedTarget < current
            ? Math.max(clampedTarget, current - maxStep)
            : Math.min(clampedTarget, current + maxStep);
        state.hitWindBlend = next;
        return next;
    }

    /**
     * Day time modulo 24000 between 13000 and 23000, both inclusive.
     */
    private static boolean isNight(Level world) {
        long timeOfDay = world.getDayTime() % 24000L;
        return timeOfDay >= NIGHT_START_TICK && timeOfDay <= NIGHT_END_TICK;
    }

    /**
     * Creates the level's cache and the position's entry on first use.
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
     * Removes the level's cache once its last entry goes.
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
     * Drops the whole level cache when pruning leaves it empty.
     */
    private static void pruneExposureCache(Level world, long nowMs) {
        WorldExposureCache cache = EXPOSURE_CACHES.get(world);
        if (cache == null) {
            return;
        }
        if (pruneStaleStates(cache, nowMs)) {
            EXPOSURE_CACHES.remove(world);
        }
    }

    /**
     * Prunes stale entries in every cached level, subject to the 5 second throttle per cache, and
     * drops caches that end up empty; current is passed only to the physics release.
     */
    public static void releaseLevelsLeftBehind(Level current) {
        long nowMs = Util.getMillis();
        EXPOSURE_CACHES.values().removeIf(cache -> pruneStaleStates(cache, nowMs));
        LanternCollisionPhysics.releaseLevelLeftBehind(current);
    }

    /**
     * Returns false while throttled, even for an empty cache; otherwise removes entries last used
     * more than 20 seconds ago and reports whether the cache is now empty.
     */
    private static boolean pruneStaleStates(WorldExposureCache cache, long nowMs) {
        if (nowMs - cache.lastCleanupMs < EXPOSURE_CACHE_CLEANUP_MS) {
            return false;
        }
        cache.lastCleanupMs = nowMs;
        long cutoff = nowMs - EXPOSURE_CACHE_TTL_MS;
        ObjectIterator<ExposureState> iterator = cache.states.values().iterator();
        while (iterator.hasNext()) {
            ExposureState state = iterator.next();
            if (state.lastUpdateMs < cutoff) {
                iterator.remove();
            }
        }
        return cache.states.isEmpty();
    }

    /** The breaking stage the level renderer tracks for this position, or -1. */
    private static int getFallbackCrumbleStage(BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return -1;
        }
        LevelRenderer renderer = client.levelRenderer;
        if (!(renderer instanceof WorldRendererAccessor accessor)) {
            return -1;
        }
        Long2ObjectMap<SortedSet<BlockDestructionProgress>> progressions = accessor.swinginglanterns$getBlockBreakingProgressions();
        if (progressions == null) {
            return -1;
        }
        SortedSet<BlockDestructionProgress> set = progressions.get(pos.asLong());
        if (set == null || set.isEmpty()) {
            return -1;
        }
        // Uses the last entry in the set's ordering.
        BlockDestructionProgress info = set.last();
        return info != null ? info.getProgress() : -1;
    }

    /**
     * One per level: the position-keyed entries plus the time of the last prune.
     */
    private static final class WorldExposureCache {
        private final Long2ObjectOpenHashMap<ExposureState> states = new Long2ObjectOpenHashMap<>();
        private long lastCleanupMs;
    }

    /**
     * Everything one lantern position carries between frames. NaN start times and Long.MIN_VALUE
     * for the sample tick mark values that have never been set.
     */
    private static final class ExposureState {
        /**
         * Crumble stage seen by the previous driveAddonBody call, −1 for none.
         */
        private int addonCrumbleStage = -1;
        private float windExposure = 1.0F;
        private float weatherBoost = 1.0F;
        private float speedMultiplier = 1.0F;
        private float targetSpeedMultiplier = 1.0F;
        private float speedStartMultiplier = 1.0F;
        private double speedStartTime = Double.NaN;
        private double windPhase = 0.0D;
        private double lastPhaseTime = Double.NaN;
        private double lastLerpTime = Double.NaN;
        private float exposureStart = 1.0F;
        private float exposureTarget = 1.0F;
        private double exposureStartTime = Double.NaN;
        private float windDirX = 0.0F;
        private float windDirZ = 0.0F;
        private float dirStartX = 0.0F;
        private float dirStartZ = 0.0F;
        private float dirTargetX = 0.0F;
        private float dirTargetZ = 0.0F;
        private double dirStartTime = Double.NaN;
        private float leanFactor = 0.0F;
        private float leanStart = 0.0F;
        private float leanTarget = 0.0F;
        private double leanStartTime = Double.NaN;
        private int windSampleInterval = 0;
        private int windSampleOffset = 0;
        private long lastWindSampleTick = Long.MIN_VALUE;
        private WindSample windSample;
        private float hitWindBlend = 1.0F;
        private double lastHitWindBlendTime = Double.NaN;
        /**
         * Held as Object and cast to LanternCollisionPhysics.State where it is used.
         */
        private final Object collisionPhysics = new LanternCollisionPhysics.State();
        /**
         * Wall-clock time of the last update, compared against the 20 second limit when pruning.
         */
        private long lastUpdateMs = 0L;
        private ItemStackRenderState itemState;
        private final ItemGeometryCacheEntry itemGeometry = new ItemGeometryCacheEntry();
        private MovingBlockRenderState movingState;
        private final List<ItemStackRenderState> chainItemStates = new ArrayList<>();
        private final List<ItemGeometryCacheEntry> chainItemGeometry = new ArrayList<>();
        /**
         * Shared with the render state by reference; updateChainItemRenderStates grows it by
         * copying into a longer array.
         */
        private BlockState[] chainStates = SwingingLanternRenderState.NO_CHAIN_STATES;
    }

    /**
     * Result of one sample; its fields are copied into the render state's debug fields on every
     * update.
     */
    private record WindSample(
        float openness,
        float dirX,
        float dirZ,
        int originClearCount,
        int floorClearCount,
        boolean hasFloor,
        boolean usedFloorRays,
        float raycastLength,
        double downRayLength,
        double floorHitY,
        boolean hasSkyLight,
        boolean skylightBlocked
    ) {
    }

    /**
     * Raycast result before the sky-light flags are added.
     */
    private record WindRaycastSample(
        float openness,
        float dirX,
        float dirZ,
        int originClearCount,
        int floorClearCount,
        boolean hasFloor,
        boolean usedFloorRays,
        float raycastLength,
        double downRayLength,
        double floorHitY
    ) {
    }
}
