package dev.ixdevan.swinginglanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.SwingListener;
import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.client.addon.AddonBodies;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraChandelierDraw;
import dev.ixdevan.swinginglanterns.client.compat.aurora.AuroraWallLanterns;
import dev.ixdevan.swinginglanterns.client.compat.fwa.FancyWorldAnimationsCompat;
import dev.ixdevan.swinginglanterns.client.compat.macaws.MacawWallLanternDraw;
import dev.ixdevan.swinginglanterns.client.debug.LanternDebugTracker;
import dev.ixdevan.swinginglanterns.client.debug.LanternPerformanceTracker;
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
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.RaycastIgnoreConfig;
import dev.ixdevan.swinginglanterns.mixin.client.ItemStackRenderStateAccessor;
import dev.ixdevan.swinginglanterns.physics.LanternAttackClick;
import dev.ixdevan.swinginglanterns.util.AuroraLanternsBlocks;
import dev.ixdevan.swinginglanterns.util.LanternChainHelper;
import dev.ixdevan.swinginglanterns.util.LanternStateFacts;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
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
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Holds no per-instance data: per-lantern memory lives in EXPOSURE_CACHES, keyed by level and
 * packed block position, so a new renderer instance picks up the existing swing state.
 */
public class SwingingLanternRenderer implements BlockEntityRenderer<BlockEntity, SwingingLanternRenderState> {
    /**
     * Phase advance in radians per tick for a speed product of 1; with config speed 1 and
     * multiplier 1 the phase gains 0.1 per tick, so sin(phase) completes a cycle in about 62.8
     * ticks.
     */
    private static final float BASE_PHASE_SPEED = 0.1f;
    /**
     * Boost added per unit of rain gradient and again per unit of thunder gradient; full rain plus
     * full thunder gives 1 + 0.6 + 0.6 = 2.2, the ceiling computeWeatherBoost clamps to. It also
     * caps the configured snow boost.
     */
    private static final float RAIN_WEATHER_BOOST = 0.6f;
    /**
     * Multiplies the target weather boost at night when windNightBoost is on; a full storm's 2.2
     * becomes 2.42, still under the 3.0 clamp in updateWindExposure.
     */
    private static final float NIGHT_WIND_BOOST = 1.1f;
    /**
     * Extra speed per unit of boost above 1 in computeTargetSpeedMultiplier.
     */
    private static final float WEATHER_SPEED_MULTIPLIER = 0.35f;
    /**
     * Night window in day-time ticks, both ends inclusive, checked by isNight.
     */
    private static final long NIGHT_START_TICK = 13000L;
    private static final long NIGHT_END_TICK = 23000L;
    /**
     * A position's state not stamped by drawnExposureState for 20 seconds is dropped by the next
     * prune.
     */
    private static final long EXPOSURE_CACHE_TTL_MS = 20000L;
    /**
     * Minimum spacing between prunes of one level's cache, so the scan over all its states runs at
     * most every 5 seconds.
     */
    private static final long EXPOSURE_CACHE_CLEANUP_MS = 5000L;
    /**
     * Lowest hit wind blend: while physics fully suppresses wind, the wind tilt is scaled down to
     * 12 percent rather than to zero.
     */
    private static final float HIT_WIND_BLEND_MIN = 0.12f;
    /**
     * The blend drops toward its target at 0.16 per tick and recovers at 0.025 per tick, so going
     * from 1.0 to 0.12 takes 5.5 ticks while climbing back takes about 35 ticks.
     */
    private static final float HIT_WIND_BLEND_APPLY_RATE_PER_TICK = 0.16f;
    private static final float HIT_WIND_BLEND_RELEASE_RATE_PER_TICK = 0.025f;
    private static final double PHASE_WRAP = 6.283185307179586;
    private static final double PHASE_WRAP_PERIODS = 20.0;
    /**
     * Twenty periods of 2π, PHASE_WRAP times PHASE_WRAP_PERIODS. The phase is also used scaled by
     * 0.5, 0.85 and 1.2; 20π, 34π and 48π are all multiples of 2π, so wrapping by this range
     * leaves every derived sine and cosine unchanged.
     */
    private static final double PHASE_WRAP_RANGE = 125.66370614359172;
    /**
     * Distance stepped past a skipped block, or past a hit point when the slab test finds no exit,
     * so the next clip starts outside that block.
     */
    private static final double RAYCAST_ADVANCE_EPSILON = 0.01;
    /**
     * Tilt clamp for contraption lanterns without physics: 8 degrees minus 0.6 per link, never
     * below 4; 3 links allow 6.2 degrees, and 7 links would give 3.8, raised to 4.
     */
    private static final float CONTRAPTION_MAX_TILT_DEGREES = 8.0f;
    private static final float CONTRAPTION_MIN_TILT_DEGREES = 4.0f;
    private static final float CONTRAPTION_TILT_REDUCTION_PER_CHAIN = 0.6f;
    private static final float DEFAULT_SNOW_WEATHER_BOOST = 0.1f;
    /**
     * Keyed weakly by level, so a level no longer referenced elsewhere lets its whole cache be
     * collected; each entry maps packed block positions to that lantern's ExposureState.
     */
    private static final Map<Level, WorldExposureCache> EXPOSURE_CACHES = new WeakHashMap<>();
    /**
     * Incremented at the start of every extraction, giving each call its own number;
     * ExposureState.chainColumnCall is compared with it to tell whether the chain column array was
     * filled by the current call.
     */
    private static int extractCalls;
    /**
     * Scratch output for AddonSwingMath.windDirection in driveAddonBody; overwritten on each call.
     */
    private static final float[] ADDON_WIND_DIRECTION = new float[3];
    /**
     * Scratch render state for addon bodies: driveAddonBody writes the sampled openness and
     * direction into its debug fields, which updateWindExposure then reads as its targets.
     */
    private static final SwingingLanternRenderState ADDON_WIND_STATE = new SwingingLanternRenderState();
    /**
     * Each new renderer calls the compat claim hook and empties the chandelier and wall-lantern
     * draw caches, so their cached draw data starts empty.
     */
    public SwingingLanternRenderer(BlockEntityRendererProvider.Context ctx) {
        FancyWorldAnimationsCompat.claimLanterns();
        AuroraChandelierDraw.clearCaches();
        MacawWallLanternDraw.clearCaches();
    }
    /** Counts the chain links above the lantern and keeps each link's state in column[1..count]. */
    private static int countChainColumn(Level level, BlockPos pos, int max, boolean anyAxis, BlockState[] column) {
        // The column array must hold at least max + 1 entries; index 0 is left untouched and index
        // n holds the block n above the lantern, so callers size it MAX_CHAIN_SEGMENTS + 1.
        int count = LanternChainHelper.countChainAbove(level, pos, max, anyAxis);
        for (int link = 1; link <= count; link++) {
            column[link] = level.getBlockState(pos.above(link));
        }
        return count;
    }
    private static boolean isHangingLanternState(BlockState state) {
        return LanternChainHelper.isSupportedHangingLantern(state);
    }
    /**
     * Non-null for a block with an active chain swinging type: its body profile routes it to the
     * chain pipeline. Null otherwise.
     */
    private static LanternBodyProfile freeChainBody(BlockState state) {
        SwingingType<?> type = AddonBodies.activeChainType(state);
        return type == null ? null : AddonBodies.chainProfile(type, state);
    }
    @Override
    public SwingingLanternRenderState createRenderState() {
        return new SwingingLanternRenderState();
    }
    @Override
    public void extractRenderState(BlockEntity entity, SwingingLanternRenderState state, float tickDelta,
            Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // Taken before any early return, so the number stays unique per call even for blocks that
        // are not drawn.
        int extractCall = ++extractCalls;
        // The base extraction runs first; everything below writes this renderer's own fields on
        // top of it.
        BlockEntityRenderer.super.extractRenderState(entity, state, tickDelta, cameraPos, breakProgress);
        Level raw = entity.getLevel();
        // A level that is not a ClientLevel borrows the main client level for cardinal lighting;
        // the result is null only when no client level exists.
        ClientLevel clientLevel = getBackingClientLevel(raw);
        // Takeovers are exclusive and ordered: an aurora wall lantern wins, a macaw wall lantern
        // is checked only without one, and free-chain links are counted only when neither applies,
        // with -1 marking no free chain.
        AuroraWallLanterns.Info aurora = AuroraWallLanterns.takeoverInfo(entity);
        MacawWallLanternDraw.Info macaws = aurora == null ? MacawWallLanternDraw.info(entity) : null;
        int freeChainLinks = aurora == null && macaws == null
                ? ClientFreeChains.linksAboveLowest(entity) : -1;
        // A free-chain position draws through this path only when its block also has an active
        // chain swinging type.
        LanternBodyProfile freeChainBody = freeChainLinks >= 0 ? freeChainBody(entity.getBlockState()) : null;
        boolean freeChain = freeChainBody != null;
        // Anything else, including a server-side level or a block that is none of the four kinds,
        // falls through to the end, where the cached state is dropped and the render state reset.
        boolean drawsAsLantern = raw != null && raw.isClientSide() && clientLevel != null
                && (aurora != null || macaws != null || freeChain
                        || isHangingLanternState(entity.getBlockState()));
        if (drawsAsLantern) {
            // Start of the update timing handed to recordUpdate on both the culled and the full
            // path.
            long updateStartNs = Util.getNanos();
            boolean virtualRenderLevel = isVirtualRenderLevel(raw);
            state.virtualRenderLevel = virtualRenderLevel;
            // Particle poses only for lanterns in the main level that are not free chains or macaw lanterns.
            state.particlePoseEligible = !virtualRenderLevel && raw == Minecraft.getInstance().level
                    && !freeChain && macaws == null;
            state.particlePoseBlock = entity.getBlockState().getBlock();
            BlockPos pos = entity.getBlockPos();
            // An aurora lantern swaps in the lantern state it draws instead of the block entity's
            // own state.
            BlockState lanternState = aurora != null ? aurora.lanternState() : entity.getBlockState();
            // A standing lantern is drawn as its hanging variant, matching state.hanging being
            // forced true below; aurora states are left as given.
            if (aurora == null && lanternState.hasProperty(LanternBlock.HANGING)
                    && !lanternState.getValue(LanternBlock.HANGING)) {
                lanternState = lanternState.setValue(LanternBlock.HANGING, true);
            }
            // Falls back to default settings when the config has not been loaded yet.
            LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();
            long gameTime = raw.getGameTime();
            long now = Util.getMillis();
            // All easing below runs on this render-clock time, in ticks, rather than on game time;
            // the clock is told whether the game is paused.
            double renderTimeTicks = getRenderTimeTicks(now);
            // Also stamps this position as drawn now, which keeps it out of the next prune.
            ExposureState sampled = drawnExposureState(raw, pos, now);
            // Kept only to learn, by reference comparison, whether sampledWind produced a fresh
            // sample in this call.
            WindSample previousWind = sampled.windSample;
            WindSample wind = sampledWind(sampled, raw, pos, cfg, gameTime);
            // The level's cache cannot be absent here: drawnExposureState has just stamped this
            // position with the current time, so its prune cannot leave the cache empty and remove
            // it.
            LanternPerformanceTracker.WindMetrics windMetrics = new LanternPerformanceTracker.WindMetrics(
                    Util.getNanos() - updateStartNs, wind != previousWind, EXPOSURE_CACHES.get(raw).states.size());
            // These debug fields are more than overlay data: updateWindExposure reads
            // debugOpenness and debugWindDirX/Z as its targets, so they must be written before it
            // runs.
            state.debugOpenness = wind.openness();
            state.debugWindDirX = wind.dirX();
            state.debugWindDirZ = wind.dirZ();
            state.debugOriginClearCount = wind.originClearCount();
            state.debugFloorClearCount = wind.floorClearCount();
            state.debugHasFloor = wind.hasFloor();
            state.debugUsedFloorRays = wind.usedFloorRays();
            state.debugRaycastLength = wind.raycastLength();
            state.debugDownRayLength = wind.downRayLength();
            state.debugFloorHitY = wind.floorHitY();
            state.debugHasSkyLight = wind.hasSkyLight();
            state.debugSkylightBlocked = wind.skylightBlocked();
            // Rain and thunder levels interpolated for this frame's partial tick.
            float rainGradient = raw.getRainLevel(tickDelta);
            float thunderGradient = raw.getThunderLevel(tickDelta);
            // Eases the cached exposure, direction, lean, speed and boost and copies the results
            // into state; the weather flags read next come from this same call.
            updateWindExposure(sampled, raw, pos, state, renderTimeTicks, rainGradient, thunderGradient);
            boolean rainActive = sampled.rainActive;
            boolean snowActive = sampled.snowActive;
            boolean thunderActive = sampled.thunderActive;
            boolean outdoors = sampled.outdoors;
            boolean applyIndoorSettings = sampled.applyIndoorSettings;
            LanternConfig.WeatherEffectMode weatherMode = sampled.weatherMode;
            // Wall takeovers hang without chain, a free chain uses the links already counted, and
            // a plain lantern counts the chain blocks above it into the reusable column array,
            // allocated on first use. Stamping chainColumnCall marks the array as filled by this
            // call.
            int chainCount;
            if (aurora != null || macaws != null) {
                chainCount = 0;
            } else if (freeChain) {
                chainCount = freeChainLinks;
            } else if (sampled.chainColumn == null) {
                sampled.chainColumn = new BlockState[LanternChainHelper.MAX_CHAIN_SEGMENTS + 1];
                // Virtual levels count chains on any axis; prepareChainRenderStates later turns
                // such links vertical.
                chainCount = countChainColumn(raw, pos, LanternChainHelper.MAX_CHAIN_SEGMENTS, virtualRenderLevel, sampled.chainColumn);
                sampled.chainColumnCall = extractCall;
            } else {
                chainCount = countChainColumn(raw, pos, LanternChainHelper.MAX_CHAIN_SEGMENTS, virtualRenderLevel, sampled.chainColumn);
                sampled.chainColumnCall = extractCall;
            }
            // Both scales shrink with chain length: 3 links give a swing scale of 1/1.36 ≈ 0.735
            // and a speed scale of 1/sqrt(1.75) ≈ 0.756.
            float chainFactor = getChainSwingScale(chainCount);
            float chainSpeedScale = getChainSpeedScale(chainCount);
            // Body profile precedence follows the takeover order: aurora, macaw, free chain,
            // ceiling chandelier, and otherwise the default hanging body.
            LanternBodyProfile body = aurora != null ? aurora.body()
                    : macaws != null ? macaws.body()
                    : freeChain ? freeChainBody
                    : AuroraLanternsBlocks.isCeilingChandelier(lanternState.getBlock())
                            ? AuroraChandelierDraw.body(lanternState) : LanternBodyProfile.HANGING;
            boolean physicsEnabled = false;
            LanternPerformanceTracker.PhysicsMetrics physics = LanternPerformanceTracker.PhysicsMetrics.DISABLED;
            float physicsWindSuppression = 0.0f;
            // The field is declared as Object, but ExposureState always creates a
            // LanternCollisionPhysics.State for it, so this cast holds.
            LanternCollisionPhysics.State physicsState = (LanternCollisionPhysics.State) sampled.collisionPhysics;
            LanternCollisionPhysics.setBody(physicsState, body);
            // Plain lanterns report to no swing listener.
            LanternCollisionPhysics.setSwingListener(physicsState, null, 0L);
            // With physics off the state is reset every frame, so turning physics back on starts
            // from rest.
            physicsEnabled = cfg.physicsEnabled;
            if (!physicsEnabled) {
                LanternCollisionPhysics.reset(physicsState);
            }
            // Suppression is clamped into 0..1 and is 0 without physics.
            physicsWindSuppression = physicsEnabled
                    ? Mth.clamp(physicsState.windSuppression(), 0.0f, 1.0f) : 0.0f;
            // Target blend: 1 with no suppression, 0.12 at full suppression, 0.56 at half.
            float hitBlendTarget = Mth.lerp(physicsWindSuppression, 1.0f, HIT_WIND_BLEND_MIN);
            // The blend eases toward that target at the rates above, so a hit fades the wind sway
            // quickly and lets it return slowly.
            float hitWindBlend = updateHitWindBlend(sampled, renderTimeTicks, hitBlendTarget);
            // Chain length slows the smoothed speed; a smoothed 1.2 with 3 links gives 1.2 × 0.756
            // ≈ 0.91.
            float speedMultiplier = sampled.speedMultiplier * chainSpeedScale;
            float targetSpeedMultiplier = sampled.targetSpeedMultiplier * chainSpeedScale;
            // A negative configured speed is treated as zero, which freezes the phase.
            float baseSpeed = Math.max(0.0f, cfg.speed);
            updateWindPhase(sampled, renderTimeTicks, baseSpeed, speedMultiplier);
            // The wrapped shared phase plus an offset computed from the block coordinates gives
            // this lantern's own phase.
            float phase = (float) sampled.windPhase
                    + LanternPhaseOffset.forPosition(entity.getBlockPos().getX(),
                                                     entity.getBlockPos().getY(),
                                                     entity.getBlockPos().getZ());
            // Exposure times weather boost, floored at 1 in virtual levels and scaled by the
            // body's wind response for free chains.
            float windFactor = getEffectiveWindFactor(virtualRenderLevel, sampled)
                    * (freeChain ? (float) freeChainBody.windResponse() : 1.0f);
            float dirX = sampled.windDirX;
            float dirZ = sampled.windDirZ;
            // Directional lean is configured in world space, then rotated into lantern-local space
            // so it still points the same way once the block rotation is applied.
            float yawRad = (float) Math.toRadians(state.yaw);
            float cos = Mth.cos(yawRad);
            float sin = Mth.sin(yawRad);
            // World-to-local rotation by the yaw: at yaw 90 degrees cos is 0 and sin is 1, so a
            // world direction (1, 0) becomes local (0, -1).
            float localDirX = dirX * cos + dirZ * sin;
            float localDirZ = -dirX * sin + dirZ * cos;
            // Configured lean is limited to 0..2.
            float lean = Mth.clamp(cfg.windDirectionalLean, 0.0f, 2.0f);
            float chainLeanScale = getChainLeanScale(chainCount);
            // Average of the absolute direction components: (1, 0) gives 0.5 and (1, 1) gives 1.0.
            float dirStrength = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5f, 0.0f, 1.0f);
            // Two sinusoids with different frequency and offset, so the X and Z tilts peak at
            // different times.
            float baseTiltX = Mth.sin(phase) * cfg.amplitudeX * windFactor;
            float baseTiltZ = Mth.cos(phase * 0.85f + 1.2f) * cfg.amplitudeZ * windFactor;
            // Lean strength combines config lean, the eased rain lean factor and a chain factor
            // that fades lean on long chains.
            float leanScale = lean * sampled.leanFactor * chainLeanScale;
            // Lean is added only while rain or thunder set a lean factor and the sampled wind has
            // a direction; the X tilt takes the Z component and the Z tilt the negated X
            // component.
            if (sampled.leanFactor > 0.0f && dirStrength > 0.0f) {
                // Lean along the wind direction.
                baseTiltX += localDirZ * cfg.amplitudeX * windFactor * leanScale * dirStrength;
                baseTiltZ -= localDirX * cfg.amplitudeZ * windFactor * leanScale * dirStrength;
            }
            // getChainTiltScale shrinks both tilts together so the largest possible swing plus
            // lean stays within the chain's limit; it returns 1 when that worst case already fits.
            if (chainCount > 0) {
                // Keep chained lanterns within their tilt limit.
                float chainTiltScale = getChainTiltScale(chainCount, cfg, windFactor, leanScale, dirStrength);
                baseTiltX *= chainTiltScale;
                baseTiltZ *= chainTiltScale;
            }
            // The hit blend scales the tilt after the chain limit and is at most 1, so it only
            // ever lowers the tilt.
            baseTiltX *= hitWindBlend;
            baseTiltZ *= hitWindBlend;
            // Configured rotation multiplier limited to 0 through the config maximum.
            float rotationBlend = Mth.clamp(cfg.windRotationMultiplier, 0.0f, LanternConfig.MAX_WIND_ROTATION_MULTIPLIER);
            // Yaw and spin share the wind factor and hit blend with the tilt.
            float rotationFactor = windFactor * rotationBlend * hitWindBlend;
            state.hanging = true;
            // Plain and aurora lanterns are lifted half a pixel, 0.5/16 of a block; free chains
            // and macaw lanterns are not.
            state.bodyLift = !freeChain && macaws == null ? 0.5f / 16f : 0.0f;
            state.wallLantern = aurora != null;
            // Pivot offsets come from the body profile; submit rotates an unchained body about
            // them.
            state.pivotX = (float) body.pivotOffsetX();
            state.pivotY = (float) body.pivotOffsetY();
            state.pivotZ = (float) body.pivotOffsetZ();
            if (aurora != null) {
                state.wallModelYaw = aurora.modelYawDegrees();
                state.wallModelDrop = aurora.modelDrop();
            }
            // Provisional: prepareChainRenderStates or the cull test overwrites chainCount with
            // the links actually found.
            state.chainCount = chainCount;
            state.windExposure = sampled.windExposure;
            state.targetWindExposure = sampled.targetWindExposure;
            state.speedMultiplier = speedMultiplier;
            state.targetSpeedMultiplier = targetSpeedMultiplier;
            state.weatherBoost = sampled.weatherBoost;
            state.windDirX = sampled.windDirX;
            state.windDirZ = sampled.windDirZ;
            state.leanFactor = sampled.leanFactor;
            state.lastWindLerpTime = sampled.lastLerpTime;
            state.windPhase = sampled.windPhase;
            state.lastPhaseTime = sampled.lastPhaseTime;
            state.hitWindBlend = sampled.hitWindBlend;
            state.lastHitWindBlendTime = sampled.lastHitWindBlendTime;
            // The tilt scale was computed against a limit already divided by the chain swing
            // scale, so after this multiplication the worst-case tilt lands at or under the
            // rendered limit unless a clamp in those helpers applies.
            float proceduralTiltX = baseTiltX * chainFactor;
            float proceduralTiltZ = baseTiltZ * chainFactor;
            state.tiltX = proceduralTiltX;
            state.tiltZ = proceduralTiltZ;
            // Without physics the chain and lantern share one tilt, so the body's extra tilt
            // relative to the chain is zero in submit.
            state.chainTiltX = state.tiltX;
            state.chainTiltZ = state.tiltZ;
            // Yaw and spin use slower and faster harmonics of the phase; the floors of 0.7 and 0.6
            // keep long chains from damping rotation as much as tilt.
            state.yaw = Mth.sin(phase * 0.5f + 0.8f) * cfg.yawAmplitude * rotationFactor * Math.max(0.7f, chainFactor);
            state.spin = Mth.sin(phase * 1.2f + 2.0f) * cfg.spinAmplitude * rotationFactor * Math.max(0.6f, chainFactor);
            // Both are reset every frame and set again only when physics runs.
            state.movingFrameValid = false;
            state.physicsPose = null;
            if (physicsEnabled) {
                state.physicsPose = physicsState;
                // The procedural tilt becomes the physics target; the physics result replaces the
                // drawn tilts further down.
                LanternCollisionPhysics.setWindTarget(physicsState, proceduralTiltX, proceduralTiltZ);
                if (virtualRenderLevel) {
                    // Sample the moving frame at the chain anchor.
                    CreateCompatClientHelper.FrameSample frame = CreateCompatClientHelper.sampleFrame(
                            raw, pos.getX() + 0.5,
                            (double) pos.getY() + chainCount + 1.0,
                            pos.getZ() + 0.5, tickDelta);
                    // The frame is sampled at the top face of the highest link: a lantern at y 64
                    // with 2 links samples at y 67.0, the top of the link at y 66.
                    if (frame.valid()) {
                        state.movingFrameValid = true;
                        Vec3 worldPosition = frame.worldPosition();
                        Vec3 frameVelocity = frame.localContactPointVelocity();
                        Vec3 gravity = frame.localGravityDirection();
                        // Feeds the frame's position, contact-point velocity and local gravity
                        // into physics, stamped with render-clock time.
                        LanternCollisionPhysics.setMovingFrame(physicsState,
                                renderTimeTicks,
                                worldPosition.x, worldPosition.y, worldPosition.z,
                                frameVelocity.x, frameVelocity.y, frameVelocity.z,
                                gravity.x, gravity.y, gravity.z);
                        LanternCollisionPhysics.setMovingFrameContext(physicsState,
                                raw, frame.realLevel(), frame.entityId(), 1.0F);
                        // Angular velocity is optional; without it the frame's spin is not
                        // updated.
                        double[] frameSpin = CreateCompatClientHelper.angularVelocityBody(
                                raw, frame.worldPosition(), 1.0F);
                        if (frameSpin != null) {
                            LanternCollisionPhysics.setMovingFrameSpin(
                                physicsState, frameSpin[0], frameSpin[1], frameSpin[2]);
                        }
                    } else {
                        // A virtual level without a valid frame, like any main-level lantern,
                        // clears the moving frame.
                        LanternCollisionPhysics.clearMovingFrame(physicsState);
                    }
                } else {
                    LanternCollisionPhysics.clearMovingFrame(physicsState);
                }
                // The same dampening the procedural tilt uses, applied to pushes.
                LanternCollisionPhysics.setChainPushScale(physicsState, getChainSwingScale(chainCount));
                // Returns the physics metrics for the performance overlay.
                physics = LanternCollisionPhysics.updateFromEntityCollisions(
                        raw, pos, physicsState, chainCount, renderTimeTicks, gameTime);
                // Look-ray attack claims are tested only for lanterns riding a valid moving frame.
                if (state.movingFrameValid) {
                    Minecraft client = Minecraft.getInstance();
                    if (client != null && client.player != null && LanternAttackClick.pending()) {
                        Vec3 eye = client.player.getEyePosition();
                        Vec3 look = client.player.getViewVector(tickDelta);
                        // Reach starts at 5 blocks and shrinks to the distance of the current
                        // crosshair hit, so a block in front of the lantern stops the claim.
                        double reach = 5.0;
                        if (client.hitResult != null) {
                            double viewReach = client.hitResult.getLocation().distanceTo(eye);
                            if (viewReach < reach) {
                                reach = viewReach;
                            }
                        }
                        // The click is claimed only when its look ray hits this lantern.
                        if (LanternCollisionPhysics.tryClaimLookRayHit(
                                physicsState,
                                pos,
                                chainCount,
                                eye.x, eye.y, eye.z,
                                look.x, look.y, look.z,
                                reach,
                                LanternAttackClick.knockbackLevel(),
                                gameTime)) {
                            LanternAttackClick.claim();
                        }
                    }
                }
                if (virtualRenderLevel) {
                    // A strike on a lantern riding a contraption, in the contraption's local frame.
                    CreateCompatClientHelper.ContraptionAttack contraptionAttack =
                            CreateCompatClientHelper.consumeContraptionAttackResult(raw, pos, chainCount);
                    if (contraptionAttack != null) {
                        LanternCollisionPhysics.applyDirectionalHitImpulse(
                                physicsState,
                                chainCount,
                                contraptionAttack.localDirection().x,
                                contraptionAttack.localDirection().y,
                                contraptionAttack.localDirection().z,
                                contraptionAttack.linkIndex(),
                                contraptionAttack.linkOffset(),
                                contraptionAttack.knockbackLevel(),
                                gameTime);
                    }
                }
                // Physics angles replace the procedural ones: chain angles drive the links, render
                // angles the body.
                state.chainTiltX = physicsState.chainAngleX();
                state.chainTiltZ = physicsState.chainAngleZ();
                state.tiltX = physicsState.renderAngleX();
                state.tiltZ = physicsState.renderAngleZ();
            }
            // Virtual levels without physics keep the small contraption limit; 2 links allow ±6.8
            // degrees.
            if (virtualRenderLevel && !physicsEnabled) {
                state.chainTiltX = clampContraptionTilt(state.chainTiltX, chainCount);
                state.chainTiltZ = clampContraptionTilt(state.chainTiltZ, chainCount);
                state.tiltX = clampContraptionTilt(state.tiltX, chainCount);
                state.tiltZ = clampContraptionTilt(state.tiltZ, chainCount);
            }
            // The render state's stage from before this extraction, compared with the new one for
            // the block-hit impulse.
            int previousCrumbleStage = state.crumbleStage;
            // Vanilla crumbling overlay when present, the level's destruction progress otherwise.
            int crumbleStage = -1;
            boolean crumbleFromOverlay = false;
            // With no destroy stages loaded, no crumbling is shown; otherwise the stage is clamped
            // into the stage range.
            int maxStages = ModelBakery.DESTROY_TYPES.size();
            if (maxStages > 0) {
                if (breakProgress != null) {
                    crumbleStage = Mth.clamp(breakProgress.progress(), 0, maxStages - 1);
                    crumbleFromOverlay = true;
                }
                // Falls back to the main level's destruction progress only when the overlay gave
                // no stage.
                if (crumbleStage < 0) {
                    int fallbackStage = getFallbackCrumbleStage(pos);
                    if (fallbackStage >= 0) {
                        crumbleStage = Mth.clamp(fallbackStage, 0, maxStages - 1);
                    }
                }
            }
            state.crumbleStage = crumbleStage;
            // A change in crumble stage is turned into a hit impulse, only for lanterns in the
            // main level.
            if (physicsEnabled && !virtualRenderLevel) {
                LanternCollisionPhysics.applyBlockHitImpulse(
                        physicsState, pos, chainCount, previousCrumbleStage, crumbleStage, gameTime);
            }
            // Collects one sample per extraction for the debug overlay, flagging whether the
            // crosshair targets this lantern.
            if (LanternDebugTracker.isOverlayEnabled()) {
                boolean targeted = false;
                Minecraft client = Minecraft.getInstance();
                if (client.hitResult instanceof BlockHitResult hit) {
                    targeted = hit.getBlockPos().equals(pos);
                }
                LanternDebugTracker.pushSample(raw, pos, phase, state.tiltX, state.tiltZ, state.yaw, state.spin,
                        state.windExposure, state.targetWindExposure, state.debugOpenness,
                        state.weatherBoost, state.windDirX, state.windDirZ,
                        state.leanFactor, lean, baseSpeed, speedMultiplier, targetSpeedMultiplier,
                        baseSpeed * speedMultiplier,
                        state.debugOriginClearCount, state.debugFloorClearCount, state.debugHasFloor,
                        state.debugUsedFloorRays, state.debugRaycastLength, state.debugDownRayLength,
                        state.debugFloorHitY,
                        state.debugHasSkyLight, state.debugSkylightBlocked,
                        thunderActive, rainActive, snowActive, weatherMode,
                        cfg.windMoveIndoors, outdoors, applyIndoorSettings,
                        cfg.windIndoorIntensity, cfg.windIndoorSpeed,
                        cfg.windWeatherBoostIndoors, -1,
                        cfg.windSkylightCheck, false, targeted, breakProgress != null,
                        crumbleStage, crumbleStage >= 0, crumbleFromOverlay);
            }
            // Only a chain column filled during this very call is reused.
            BlockState[] chainColumn = aurora == null && !freeChain && sampled.chainColumnCall == extractCall
                    ? sampled.chainColumn : null;
            // Culling is tried only for plain lanterns and free chains in the main level, off any
            // moving frame.
            if (LanternDrawCull.isActive() && aurora == null && macaws == null && !virtualRenderLevel
                    && !state.movingFrameValid && raw == Minecraft.getInstance().level
                    && isOutsideView(state, sampled, raw, pos, lanternState, chainCount, chainColumn)) {
                // Culled: keep a moving state so submit still runs for particle poses.
                state.drawCulled = true;
                // A culled lantern still needs a moving state, because submit returns at once when
                // it is null; the cached one is reused.
                MovingBlockRenderState reuse = sampled.movingState;
                if (reuse == null) {
                    reuse = new FullSizeLanternMovingBlockRenderState();
                    sampled.movingState = reuse;
                }
                state.movingState = reuse;
                // Culled frames drop the kept model parts, so the next drawn frame builds a new
                // cache.
                sampled.modelParts = null;
                sampled.modelPartsModelSet = null;
                // Skips item, chain and biome preparation; submit then draws nothing but still
                // walks the pose.
                recordUpdate(updateStartNs, chainCount, windMetrics, physics);
                return;
            }
            // The moving state is cached per position and refilled every frame.
            MovingBlockRenderState movingState = sampled.movingState;
            if (movingState == null) {
                movingState = new FullSizeLanternMovingBlockRenderState();
                sampled.movingState = movingState;
            }
            state.movingState = movingState;
            // Same tick as gameTime above; it drives the 40-tick biome and item refresh.
            long biomeGameTime = raw.getGameTime();
            movingState.blockState = lanternState;
            movingState.blockPos = pos;
            movingState.randomSeedPos = pos;
            // The biome is looked up again at most every 40 ticks.
            movingState.biome = cachedBiome(sampled, raw, pos, biomeGameTime);
            movingState.cardinalLighting = clientLevel.cardinalLighting();
            movingState.lightEngine = raw.getLightEngine();
            // Chandeliers get their render data captured here for submitChandelier.
            state.chandelier = AuroraLanternsBlocks.isSwungChandelier(lanternState.getBlock());
            state.chandelierRenderData = state.chandelier ? AuroraChandelierDraw.captureRenderData(entity) : null;
            state.macaws = macaws;
            // Macaw lanterns draw through their own path and get no item state.
            if (macaws == null) {
                updateLanternItemRenderState(state, sampled, lanternState, freeChain, raw, pos, biomeGameTime);
            } else {
                state.itemRenderState = SwingingLanternRenderState.NO_ITEM;
            }
            // Model parts are kept only for the renderer-API full-size path used when there is no
            // item state; any other path drops them.
            if (macaws == null
                    && state.itemRenderState.isEmpty()
                    && MovingBlockDrawRouting.isRedrawnByRendererApi()) {
                state.modelParts = keptModelParts(sampled);
                state.modelPartsGameTime = biomeGameTime;
            } else {
                sampled.modelParts = null;
                sampled.modelPartsModelSet = null;
                state.modelParts = null;
            }
            // Fills one moving and item state per vertical link and sets chainCount to how many
            // were found.
            prepareChainRenderStates(state, sampled, raw, pos, chainCount, movingState, virtualRenderLevel,
                    biomeGameTime, chainColumn);
            recordUpdate(updateStartNs, chainCount, windMetrics, physics);
            return;
        }
        // A position that stops drawing as a lantern loses its cached state and debug samples, so
        // a new lantern there starts from scratch.
        if (raw != null) {
            clearExposureState(raw, entity.getBlockPos());
            LanternDebugTracker.clearSamples(raw, entity.getBlockPos());
        }
        // Clearing movingState makes submit draw nothing for this block.
        reset(state);
    }

    /** Hands one lantern's update time, wind sampling and physics time to the performance overlay. */
    private static void recordUpdate(long startNs, int chainCount, LanternPerformanceTracker.WindMetrics wind,
            LanternPerformanceTracker.PhysicsMetrics physics) {
        LanternPerformanceTracker.recordLanternUpdate(Util.getNanos() - startNs, chainCount > 0, wind, physics);
    }
    @Override
    public void submit(
            SwingingLanternRenderState state,
            PoseStack matrices,
            SubmitNodeCollector queue,
            CameraRenderState cameraRenderState
    ) {
        // Null after reset, meaning this block is not drawn as a lantern.
        if (state.movingState == null) {
            return;
        }
        // Opens a particle pose entry for an eligible lantern within reach and cancels any open
        // entry otherwise; this runs before the walk below, which publishes body poses.
        boolean particlePose = capturePoseForParticles(state, matrices);
        // A culled lantern still walks its pose while particles follow it.
        if (state.drawCulled && !particlePose) {
            return;
        }
        // Start of the render-side timing record.
        long renderStartNs = Util.getNanos();
        if (LanternDrawCull.ASSERT) {
            beginCullAssert(state, matrices);
        }
        boolean swingChains = LanternChainHelper.isChainAnimationEnabled();
        // Chains are drawn here only while chain animation is on and the state hangs; otherwise
        // chainCount is 0 and only the body is drawn.
        int chainCount = swingChains && state.hanging ? Math.max(0, state.chainCount) : 0;
        float baseYaw = state.yaw;
        float chainTiltX = state.chainTiltX;
        float chainTiltZ = state.chainTiltZ;
        float lanternTiltX = state.tiltX;
        float lanternTiltZ = state.tiltZ;
        float spin = state.spin;
        // Chained lanterns draw links and body together and return here.
        if (chainCount > 0) {
            submitChainAndLantern(state, matrices, queue, chainCount, baseYaw,
                    chainTiltX, chainTiltZ, lanternTiltX, lanternTiltZ, spin);
            LanternPerformanceTracker.recordLanternRender(Util.getNanos() - renderStartNs, true);
            return;
        }
        // A macaw lantern draws its bracket, or the whole lantern when unsplit, without swing;
        // only a split lantern goes on to swing its body.
        MacawWallLanternDraw.Info macaws = state.macaws;
        if (macaws != null) {
            // The bracket (or the whole unsplit lantern) is drawn unswung.
            if (!state.drawCulled) {
                MacawWallLanternDraw.submit(macaws, macaws.split() ? macaws.bracket() : macaws.whole(),
                        state.movingState.blockState, state.movingState.blockPos, state.lightCoords, matrices, queue);
            }
            if (!macaws.split()) {
                LanternPerformanceTracker.recordLanternRender(Util.getNanos() - renderStartNs, false);
                return;
            }
        }
        // Unchained body: rotate about the pivot, then move back so the model sits in its block.
        matrices.pushPose();
        matrices.translate(state.pivotX, state.pivotY, state.pivotZ);
        // Tilts a contraption lantern back toward world down when physics is not driving it.
        applyContraptionGravityCorrection(state.virtualRenderLevel, state.movingFrameValid, matrices);
        Object poseObject = physicsPose(state);
        // With at least one physics segment the body follows segment 0 and then yaws about it;
        // otherwise yaw, Z tilt and X tilt are applied in that order.
        if (hasPhysicsSegments(poseObject, 1)) {
            matrices.mulPose(segmentRotation(poseObject, 0));
            matrices.mulPose(Axis.YP.rotationDegrees(baseYaw));
        } else {
            matrices.mulPose(Axis.YP.rotationDegrees(baseYaw));
            matrices.mulPose(Axis.ZP.rotationDegrees(lanternTiltZ));
            matrices.mulPose(Axis.XP.rotationDegrees(lanternTiltX));
        }
        // Spin is the last rotation, about the body's own vertical axis.
        matrices.mulPose(Axis.YP.rotationDegrees(spin));
        // Wall lanterns publish the body pose about the pivot before their model yaw and drop are
        // applied.
        if (state.wallLantern) {
            LanternParticlePosePublisher.publishBodyAboutPivot(
                matrices.last().pose(), state.pivotX, state.pivotY, state.pivotZ);
            // Wall models are turned back by their model yaw, lowered by their drop and centred on
            // the block.
            matrices.mulPose(Axis.YN.rotationDegrees(state.wallModelYaw));
            matrices.translate(-0.5f, -state.wallModelDrop, -0.5f);
        } else {
            // Undoes the pivot move, so the rotations above happened about the pivot.
            matrices.translate(-state.pivotX, -state.pivotY, -state.pivotZ);
            matrices.translate(0.0f, state.bodyLift, 0.0f);
        }
        submitLanternModel(state, matrices, queue);
        matrices.popPose();
        LanternPerformanceTracker.recordLanternRender(Util.getNanos() - renderStartNs, false);
    }

    /**
     * Shared scratch rotation for the two addon pose helpers; mulPose applies it to the matrix at
     * once, so each call can overwrite it.
     */
    private static final Quaternionf ADDON_POSE_ROTATION = new Quaternionf();

    /** Moves the stack to an addon body's attach point, aimed along its swing direction and twisted. */
    public static void applyAddonPose(PoseStack matrices, AddonSwingPose pose) {
        // Moves to the attach point, rotates straight down onto the swing direction, twists about
        // that new axis, then shifts by the negated pivot so the body's pivot lands on the attach
        // point.
        matrices.translate(pose.attachX, pose.attachY, pose.attachZ);
        matrices.mulPose(ADDON_POSE_ROTATION.rotationTo(0.0f, -1.0f, 0.0f,
                pose.directionX, pose.directionY, pose.directionZ).rotateY(pose.twistRadians));
        matrices.translate(-pose.pivotX, -pose.pivotY, -pose.pivotZ);
    }

    /** Moves the stack to one hung link of an addon body, aimed along that link. */
    public static void applyAddonLinkPose(PoseStack matrices, AddonSwingPose pose, int index) {
        // Link arrays are flat xyz triples; link 2 reads entries 6, 7 and 8.
        int at = index * 3;
        matrices.translate(pose.linkStart[at], pose.linkStart[at + 1], pose.linkStart[at + 2]);
        matrices.mulPose(ADDON_POSE_ROTATION.rotationTo(0.0f, -1.0f, 0.0f,
                pose.linkDirection[at], pose.linkDirection[at + 1], pose.linkDirection[at + 2]));
        // Puts the top centre of the one-block link model at the link start.
        matrices.translate(-0.5f, -1.0f, -0.5f);
    }

    /**
     * Runs the wind and physics swing for an addon body and writes the result into {@code pose}.
     * Returns false when the entity is not in the main client level.
     */
    public static boolean driveAddonBody(BlockEntity entity, LanternBodyProfile body, SwingListener listener,
            float tickDelta, AddonSwingPose pose, int hungLinks) {
        // Returns false without touching the pose for a missing level, body or client, for any
        // level other than the main client level, and for virtual render levels.
        Level level = entity.getLevel();
        Minecraft client = Minecraft.getInstance();
        if (level == null || body == null || client == null || level != client.level
                || isVirtualRenderLevel(level)) {
            return false;
        }
        BlockPos pos = entity.getBlockPos();
        LanternConfig cfg = SwingingLanterns.CONFIG;
        // Negative link counts are treated as no links.
        int links = Math.max(0, hungLinks);
        long gameTime = level.getGameTime();
        long now = Util.getMillis();
        double renderTimeTicks = getRenderTimeTicks(now);
        ExposureState sampled = drawnExposureState(level, pos, now);
        // The model parts cache is renewed when the model set changes and stamped with this tick.
        pose.modelParts = keptModelParts(sampled);
        pose.modelPartsGameTime = gameTime;
        // Same staggered wind sampling as lanterns.
        WindSample wind = sampledWind(sampled, level, pos, cfg, gameTime);
        // Only the three fields updateWindExposure reads as targets are copied into the shared
        // scratch state.
        ADDON_WIND_STATE.debugOpenness = wind.openness();
        ADDON_WIND_STATE.debugWindDirX = wind.dirX();
        ADDON_WIND_STATE.debugWindDirZ = wind.dirZ();
        updateWindExposure(sampled, level, pos, ADDON_WIND_STATE, renderTimeTicks,
                level.getRainLevel(tickDelta), level.getThunderLevel(tickDelta));
        // The body's time scale joins the chain speed scale in the phase advance.
        updateWindPhase(sampled, renderTimeTicks, Math.max(0.0f, cfg.speed),
                sampled.speedMultiplier * getChainSpeedScale(links) * body.timeScale());
        float phase = (float) sampled.windPhase
                + LanternPhaseOffset.forPosition(pos.getX(), pos.getY(), pos.getZ());
        // No virtual-level floor here, because virtual levels returned above.
        float windFactor = sampled.windExposure * sampled.weatherBoost * (float) body.windResponse();
        float tiltX = Mth.sin(phase) * cfg.amplitudeX * windFactor;
        float tiltZ = Mth.cos(phase * 0.85f + 1.2f) * cfg.amplitudeZ * windFactor;
        float dirX = sampled.windDirX;
        float dirZ = sampled.windDirZ;
        float dirStrength = Mth.clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5f, 0.0f, 1.0f);
        float leanScale = Mth.clamp(cfg.windDirectionalLean, 0.0f, 2.0f) * sampled.leanFactor
                * getChainLeanScale(links);
        // Unlike lanterns, addon bodies lean along the world direction with no yaw rotation.
        if (sampled.leanFactor > 0.0f && dirStrength > 0.0f) {
            tiltX += dirZ * cfg.amplitudeX * windFactor * leanScale * dirStrength;
            tiltZ -= dirX * cfg.amplitudeZ * windFactor * leanScale * dirStrength;
        }
        // Links fold the tilt limit and the swing dampening into one factor.
        if (links > 0) {
            float chainScale = getChainTiltScale(links, cfg, windFactor, leanScale, dirStrength)
                    * getChainSwingScale(links);
            tiltX *= chainScale;
            tiltZ *= chainScale;
        }
        boolean physicsEnabled = false;
        float physicsWindSuppression = 0.0f;
        LanternCollisionPhysics.State physicsState = (LanternCollisionPhysics.State) sampled.collisionPhysics;
        LanternCollisionPhysics.setBody(physicsState, body);
        // The listener is keyed by the packed block position.
        LanternCollisionPhysics.setSwingListener(physicsState, listener, pos.asLong());
        // Pushes are dampened only when links hang.
        LanternCollisionPhysics.setChainPushScale(physicsState, links > 0 ? getChainSwingScale(links) : 1.0f);
        // Twist strength and the pivot's world coordinates let physics compute a struck twist for
        // the body.
        LanternCollisionPhysics.setStruckTwist(physicsState, (float) body.twist(), body.pivotX(pos.getX()),
                body.pivotZ(pos.getZ()));
        physicsEnabled = cfg.physicsEnabled;
        if (!physicsEnabled) {
            LanternCollisionPhysics.reset(physicsState);
        }
        physicsWindSuppression = physicsEnabled
                ? Mth.clamp(physicsState.windSuppression(), 0.0f, 1.0f) : 0.0f;
        // Same hit blend target as lanterns: 1 unsuppressed, 0.12 fully suppressed.
        float hitWindBlend = updateHitWindBlend(sampled, renderTimeTicks,
                Mth.lerp(physicsWindSuppression, 1.0f, HIT_WIND_BLEND_MIN));
        tiltX *= hitWindBlend;
        tiltZ *= hitWindBlend;
        // Twist sums the yaw and spin harmonics, scaled like lantern rotation and by the body's
        // twist strength; a body with no twist gets none.
        float twistRadians = body.twist() > 0.0
                ? (float) Math.toRadians((Mth.sin(phase * 0.5f + 0.8f) * cfg.yawAmplitude
                        + Mth.sin(phase * 1.2f + 2.0f) * cfg.spinAmplitude) * windFactor
                        * Mth.clamp(cfg.windRotationMultiplier, 0.0f, LanternConfig.MAX_WIND_ROTATION_MULTIPLIER) * hitWindBlend * (float) body.twist())
                : 0.0f;
        // Physics adds the twist from strikes.
        if (physicsEnabled && body.twist() > 0.0) {
            twistRadians += LanternCollisionPhysics.struckTwist(physicsState, renderTimeTicks);
        }
        float pivotX = (float) body.pivotOffsetX();
        float pivotY = (float) body.pivotOffsetY();
        float pivotZ = (float) body.pivotOffsetZ();
        if (physicsEnabled) {
            LanternCollisionPhysics.setWindTarget(physicsState, tiltX, tiltZ);
            LanternCollisionPhysics.clearMovingFrame(physicsState);
            LanternCollisionPhysics.updateFromEntityCollisions(level, pos, physicsState, links, renderTimeTicks,
                    gameTime);
            // Addons keep their crumble stage in the exposure state and take it from the level's
            // destruction progress only.
            int previousCrumbleStage = sampled.addonCrumbleStage;
            int crumbleStage = getFallbackCrumbleStage(pos);
            sampled.addonCrumbleStage = crumbleStage;
            LanternCollisionPhysics.applyBlockHitImpulse(physicsState, pos, links, previousCrumbleStage,
                    crumbleStage, gameTime);
            // Hung links take their positions from the physics segments.
            if (links > 0) {
                hungPoseFromPhysics(level, pos, physicsState, links, body, pose);
                return withTwist(pose, twistRadians);
            }
            // Without links the direction is segment 0's, normalised; no segment or a degenerate
            // one hangs straight down.
            float directionX = physicsState.renderSegmentEndX(0) - physicsState.renderSegmentStartX(0);
            float directionY = physicsState.renderSegmentEndY(0) - physicsState.renderSegmentStartY(0);
            float directionZ = physicsState.renderSegmentEndZ(0) - physicsState.renderSegmentStartZ(0);
            float lenSq = directionX * directionX + directionY * directionY + directionZ * directionZ;
            if (physicsState.renderSegmentCount() >= 1 && Float.isFinite(lenSq) && lenSq > 1.0e-8f) {
                float invLen = 1.0f / (float) Math.sqrt(lenSq);
                pose.set(pivotX, pivotY, pivotZ, directionX * invLen, directionY * invLen, directionZ * invLen);
            } else {
                pose.set(pivotX, pivotY, pivotZ, 0.0f, -1.0f, 0.0f);
            }
            return withTwist(pose, twistRadians);
        }
        // Without physics, the tilts are turned into a hang direction using the body's hinges and
        // angle limit.
        float[] direction = ADDON_WIND_DIRECTION;
        AddonSwingMath.windDirection(tiltX, tiltZ, body.hingeX(), body.hingeZ(), body.maxAngleRadians(), direction);
        // A hung body uses its own pivot height; rigidHungPose then lays the links straight along
        // the direction and sets the attach point.
        if (links > 0) {
            pose.set(pivotX, (float) body.ownPivotOffsetY(), pivotZ, direction[0], direction[1], direction[2]);
            rigidHungPose(level, pos, links, (float) body.hangerLength(), pose);
        } else {
            pose.set(pivotX, pivotY, pivotZ, direction[0], direction[1], direction[2]);
        }
        return withTwist(pose, twistRadians);
    }

    /**
     * Always true, so callers can return it directly.
     */
    private static boolean withTwist(AddonSwingPose pose, float twistRadians) {
        pose.twistRadians = twistRadians;
        return true;
    }

    /**
     * Scratch unit vector for segment directions; overwritten per segment.
     */
    private static final float[] HUNG_SEGMENT_SCRATCH = new float[3];

    /** Hung links and body from the physics segments; falls back to a rigid pose when segments are missing. */
    private static void hungPoseFromPhysics(Level level, BlockPos pos, LanternCollisionPhysics.State physics,
            int links, LanternBodyProfile body, AddonSwingPose pose) {
        // Physics segment starts are offsets from the chain top, which sits links blocks above the
        // body pivot.
        float originX = (float) body.pivotOffsetX();
        float originY = (float) body.pivotOffsetY() + links;
        float originZ = (float) body.pivotOffsetZ();
        // Resets the pose to hang straight down before the links are filled in.
        pose.set((float) body.pivotOffsetX(), (float) body.ownPivotOffsetY(), (float) body.pivotOffsetZ(),
                0.0f, -1.0f, 0.0f);
        // One segment per link plus one for the body is needed; fewer falls back to the rigid
        // layout.
        if (physics.renderSegmentCount() < links + 1) {
            rigidHungPose(level, pos, links, (float) body.hangerLength(), pose);
            return;
        }
        // Segment indices run from the top link down, with index links being the body.
        pose.links(links);
        float[] unit = HUNG_SEGMENT_SCRATCH;
        for (int index = 0; index < links; index++) {
            segmentDirection(physics, index, unit);
            pose.link(index, originX + physics.renderSegmentStartX(index),
                    originY + physics.renderSegmentStartY(index),
                    originZ + physics.renderSegmentStartZ(index), unit[0], unit[1], unit[2]);
        }
        // The body follows the segment after the last link.
        segmentDirection(physics, links, unit);
        pose.directionX = unit[0];
        pose.directionY = unit[1];
        pose.directionZ = unit[2];
        pose.attachAt(originX + physics.renderSegmentStartX(links),
                originY + physics.renderSegmentStartY(links),
                originZ + physics.renderSegmentStartZ(links));
        fillHungLinkLooks(level, pos, links, pose);
    }

    /** Unit direction of one physics segment, straight down when degenerate. */
    private static void segmentDirection(LanternCollisionPhysics.State physics, int segment, float[] out) {
        // Squared lengths under 1.0e-8, or non-finite ones, hang straight down.
        float x = physics.renderSegmentEndX(segment) - physics.renderSegmentStartX(segment);
        float y = physics.renderSegmentEndY(segment) - physics.renderSegmentStartY(segment);
        float z = physics.renderSegmentEndZ(segment) - physics.renderSegmentStartZ(segment);
        float lenSq = x * x + y * y + z * z;
        if (Float.isFinite(lenSq) && !(lenSq < 1.0e-8f)) {
            float inverse = 1.0f / (float) Math.sqrt(lenSq);
            out[0] = x * inverse;
            out[1] = y * inverse;
            out[2] = z * inverse;
            return;
        }
        out[0] = 0.0f;
        out[1] = -1.0f;
        out[2] = 0.0f;
    }

    /** Links laid out straight along the pose's direction. */
    private static void rigidHungPose(Level level, BlockPos pos, int links, float hanger, AddonSwingPose pose) {
        // Links start at the top of the chain and step one block along the direction; with 2
        // links, a hanger of 0.25 and straight down, the origin is pivotY + 2.25 and the attach
        // point, 2.25 along, lands back at pivotY.
        float dx = pose.directionX;
        float dy = pose.directionY;
        float dz = pose.directionZ;
        float originX = pose.pivotX;
        float originY = pose.pivotY + hanger + links;
        float originZ = pose.pivotZ;
        pose.links(links);
        for (int index = 0; index < links; index++) {
            pose.link(index, originX + dx * index, originY + dy * index, originZ + dz * index, dx, dy, dz);
        }
        float reach = links + hanger;
        pose.attachAt(originX + dx * reach, originY + dy * reach, originZ + dz * reach);
        fillHungLinkLooks(level, pos, links, pose);
    }

    /**
     * Index 0 is the top link: with 3 links, index 0 reads the block 3 above and index 2 the block
     * 1 above.
     */
    private static void fillHungLinkLooks(Level level, BlockPos pos, int links, AddonSwingPose pose) {
        for (int index = 0; index < links; index++) {
            BlockPos chainPos = pos.above(links - index);
            pose.linkState[index] = level.getBlockState(chainPos);
            pose.linkLight[index] = getPackedLight(level, chainPos);
        }
    }

    /**
     * Draws the wind rays for the overlay's target lantern with the same lengths and ignore rules
     * as computeWindSample, colouring clear and blocked rays differently.
     */
    public static void renderWorldRaycastDebug() {
        if (!LanternDebugTracker.isOverlayEnabled()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client.level;
        if (world == null) {
            return;
        }
        BlockPos target = LanternDebugTracker.getRaycastTarget(world);
        if (target == null) {
            return;
        }
        if (!LanternDebugTracker.shouldRenderRaycasts(world, target)) {
            return;
        }
        LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();
        float raycastLength = getRaycastLength(cfg);
        double downRayLength = getDownRayLength(raycastLength);
        Vec3 origin = Vec3.atCenterOf(target);
        Gizmos.point(origin, 0xFFFFD966, 4.5f);

        boolean anyClear = false;
        // Lantern-height rays skip the target's own block, as in sampling.
        for (Vec3 dir : HORIZONTAL_DIRS) {
            Vec3 end = origin.add(dir.scale(raycastLength));
            BlockHitResult hit = raycastIgnoringSoftBlocks(world, origin, end, target);
            boolean clear = hit.getType() == HitResult.Type.MISS;
            Vec3 drawEnd = clear ? end : hit.getLocation();
            int lineColor = clear ? 0xFF44FF77 : 0xFFFF5A5A;
            float lineWidth = clear ? 2.0f : 1.4f;
            Gizmos.line(origin, drawEnd, lineColor, lineWidth);
            Gizmos.point(drawEnd, lineColor, clear ? 3.0f : 2.5f);
            if (clear) {
                anyClear = true;
            }
        }

        // The floor is found by the same downward search sampling uses.
        FloorHit floorHit = findFloorBelow(world, target, origin, downRayLength);
        if (floorHit != null) {
            Vec3 floorPoint = new Vec3(origin.x(), floorHit.hitY() + 0.001, origin.z());
            Gizmos.line(origin, floorPoint, 0xFF66D9FF, 1.5f);
            Gizmos.point(floorPoint, 0xFF66D9FF, 3.0f);

            // Floor rays are drawn only when no lantern-height ray was clear, the same condition
            // under which sampling uses them.
            if (!anyClear) {
                for (Vec3 dir : HORIZONTAL_DIRS) {
                    Vec3 floorEnd = floorPoint.add(dir.scale(raycastLength));
                    BlockHitResult hit = raycastIgnoringSoftBlocks(world, floorPoint, floorEnd, null);
                    boolean clear = hit.getType() == HitResult.Type.MISS;
                    Vec3 drawEnd = clear ? floorEnd : hit.getLocation();
                    int lineColor = clear ? 0xFF33CCFF : 0xFFAA6677;
                    Gizmos.line(floorPoint, drawEnd, lineColor, 1.3f);
                }
            }
        }
    }

    // Tilt dampening for longer chains.
    private static float getChainSwingScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        // One link gives 1/1.12 ≈ 0.893 and five give 0.625; the 0.3 floor applies from 20 links.
        float scale = 1.0f / (1.0f + chainCount * 0.12f);
        return Mth.clamp(scale, 0.3f, 1.0f);
    }

    // Swing speed slows with chain length, capped at six links.
    private static float getChainSpeedScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        // With the cap the lowest scale is 1/sqrt(2.5) ≈ 0.632, reached at six or more links.
        int cappedChainCount = Math.min(chainCount, 6);
        float scale = 1.0f / Mth.sqrt(1.0f + cappedChainCount * 0.25f);
        return Mth.clamp(scale, 0.35f, 1.0f);
    }

    // Keep lean visible on short chains, but ease it off as chains grow longer.
    private static float getChainLeanScale(int chainCount) {
        if (chainCount <= 0) {
            return 1.0f;
        }
        // One link gives 1/1.45 ≈ 0.69 and four give 1/2.8 ≈ 0.357; the 0.1 floor applies from 20
        // links.
        float scale = 1.0f / (1.0f + chainCount * 0.45f);
        return Mth.clamp(scale, 0.1f, 1.0f);
    }

    /**
     * Scales the raw wind tilt down so its worst case, lean included, stays within the chain's
     * pre-render tilt limit.
     */
    private static float getChainTiltScale(int chainCount, LanternConfig cfg, float windFactor,
                                           float leanScale, float dirStrength) {
        // No chain or no wind needs no scaling.
        if (chainCount <= 0 || windFactor <= 0.0f) {
            return 1.0f;
        }
        float limitDeg = getChainPreRenderTiltLimit(chainCount);
        // Worst-case lean on top of the swing, capped at three times the amplitude.
        float maxLeanFactor = Mth.clamp(Math.abs(leanScale) * dirStrength, 0.0f, 3.0f);
        float maxX = cfg.amplitudeX * windFactor * (1.0f + maxLeanFactor);
        float maxZ = cfg.amplitudeZ * windFactor * (1.0f + maxLeanFactor);
        float maxTilt = Math.max(maxX, maxZ);
        // Example: 2 links allow about 24.8 degrees before rendering; an amplitude of 10 at wind
        // factor 1 fits and keeps 1, while 40 is scaled by 24.8/40 ≈ 0.62.
        if (maxTilt <= 0.001f || maxTilt <= limitDeg) {
            return 1.0f;
        }
        float scale = limitDeg / maxTilt;
        return Mth.clamp(scale, 0.05f, 1.0f);
    }

    /**
     * Maximum lantern-body tilt before the finite link spacing would visually overrun the model.
     */
    private static float getChainRenderedTiltLimit(int chainCount) {
        // No chain gets a flat 34 degrees.
        if (chainCount <= 0) {
            return 34.0f;
        }
        // The body's half-width is 3.5 pixels, leaving a margin of 0.28125 blocks to the block
        // edge.
        float lanternRadius = 3.5f / 16f;
        float margin = 0.5f - lanternRadius;
        float effectiveLength = chainCount + 0.5f;
        float limitRad = (2.0f * margin) / Math.max(0.1f, effectiveLength);
        // Small-angle limit from twice the margin over the length, widened by 1.55: 2 links give
        // 0.5625/2.5 = 0.225 rad ≈ 12.9 degrees, times 1.55 ≈ 20.0; 1 link gives about 33.3,
        // capped to 30; 10 links give about 4.8, raised to 5.
        float limitDeg = (float) Math.toDegrees(limitRad) * 1.55f;
        return Mth.clamp(limitDeg, 5.0f, 30.0f);
    }

    /**
     * Pre-compensates the underlying pendulum tilt for the chain dampening curve, so the
     * final rendered lantern stays inside {@link #getChainRenderedTiltLimit(int)}.
     */
    private static float getChainPreRenderTiltLimit(int chainCount) {
        // Divides by the chain swing scale: 2 links give 20.0 / 0.806 ≈ 24.8; the result stays
        // between the rendered limit and 52.
        float renderedLimit = getChainRenderedTiltLimit(chainCount);
        float swingScale = getChainSwingScale(chainCount);
        float preRenderLimit = renderedLimit / Math.max(0.001f, swingScale);
        return Mth.clamp(preRenderLimit, renderedLimit, 52.0f);
    }

    // Tick interval between wind raycast samples.
    private static int getWindSampleInterval(LanternConfig cfg) {
        // A missing config or rate uses the medium rate.
        LanternConfig.WindSampleRate rate = cfg != null && cfg.windSampleRate != null
                ? cfg.windSampleRate
                : LanternConfig.WindSampleRate.MEDIUM;
        int interval = switch (rate) {
            case LOW -> 80;
            case MEDIUM -> 40;
            case HIGH -> 20;
        };
        // LOW samples every 80 ticks, MEDIUM every 40 and HIGH every 20; the floor of 10 is below
        // all three.
        return Math.max(10, interval);
    }

    // Transition time, in ticks, for exposure, direction, lean and speed changes.
    private static float getExposureTransitionTicks(LanternConfig cfg) {
        // The default of 2 seconds gives 40 ticks; settings are limited to 0..10 seconds, and 0
        // makes changes snap at once.
        float seconds = cfg != null ? cfg.windExposureTransitionSeconds : 2.0f;
        seconds = Mth.clamp(seconds, 0.0f, 10.0f);
        return seconds * 20.0f;
    }

    /**
     * Example: a boost of 1.6 gives sqrt(1.6) ≈ 1.265 times 1 + 0.6 × 0.35 = 1.21, about 1.53;
     * boosts at or below 1 give 1.
     */
    private static float computeTargetSpeedMultiplier(float weatherBoost, boolean weatherEffectEnabled, boolean thunderActive) {
        // Square-root curve on the boost, stretched further above 1.0; thunder fixes it at 2.0.
        float speedMultiplier = Mth.sqrt(Math.max(1.0f, weatherBoost));
        speedMultiplier *= 1.0f + Math.max(0.0f, weatherBoost - 1.0f) * WEATHER_SPEED_MULTIPLIER;
        if (thunderActive && weatherEffectEnabled && weatherBoost > 1.0f) {
            speedMultiplier = 2.0f;
        }
        return speedMultiplier;
    }

    private static boolean isNight(Level world) {
        // Day time modulo a 24000-tick day; ticks 13000 through 23000 inclusive count as night.
        long t = world.getDayTime() % 24000L;
        return t >= NIGHT_START_TICK && t <= NIGHT_END_TICK;
    }

    /**
     * Advances the phase by elapsed render ticks times speed; 2 ticks at speed 1 and multiplier
     * 1.5 add 0.3 radians.
     */
    private static void updateWindPhase(ExposureState state, double renderTimeTicks, double baseSpeed, double speedMultiplier) {
        // The first call seeds the phase from absolute render time instead of zero.
        if (Double.isNaN(state.lastPhaseTime)) {
            state.lastPhaseTime = renderTimeTicks;
            double multiplier = Math.max(0.0, baseSpeed) * Math.max(0.0, speedMultiplier);
            state.windPhase = wrapPhase(renderTimeTicks * multiplier * BASE_PHASE_SPEED);
            return;
        }
        // Time that did not move forward, or moved back, only resyncs the timestamp.
        double deltaTicks = renderTimeTicks - state.lastPhaseTime;
        if (deltaTicks <= 0.0) {
            state.lastPhaseTime = renderTimeTicks;
            return;
        }
        // Cap catch-up after long gaps.
        if (deltaTicks > 10.0) {
            deltaTicks = 10.0;
        }

        // Gaps are capped at 10 ticks, so a long pause advances at most 10 ticks' worth.
        double multiplier = Math.max(0.0, baseSpeed) * Math.max(0.0, speedMultiplier);
        state.windPhase += deltaTicks * multiplier * BASE_PHASE_SPEED;
        state.windPhase = wrapPhase(state.windPhase);
        state.lastPhaseTime = renderTimeTicks;
    }

    /**
     * Wraps into [-20π, 20π): a phase of 130 becomes 130 - 125.66 ≈ 4.34, and 70 becomes about
     * -55.66.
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
     * The first call snaps to the target; later calls move toward it by at most rate times elapsed
     * ticks, with elapsed time clamped to 0..10.
     */
    private static float updateHitWindBlend(ExposureState state, double renderTimeTicks, float targetBlend) {
        float clampedTarget = Mth.clamp(targetBlend, HIT_WIND_BLEND_MIN, 1.0f);
        if (Double.isNaN(state.lastHitWindBlendTime)) {
            state.lastHitWindBlendTime = renderTimeTicks;
            state.hitWindBlend = clampedTarget;
            return state.hitWindBlend;
        }

        double deltaTicks = renderTimeTicks - state.lastHitWindBlendTime;
        if (deltaTicks < 0.0) {
            deltaTicks = 0.0;
        } else if (deltaTicks > 10.0) {
            deltaTicks = 10.0;
        }
        state.lastHitWindBlendTime = renderTimeTicks;

        float current = Mth.clamp(state.hitWindBlend, HIT_WIND_BLEND_MIN, 1.0f);
        // Within 0.0001 of the target, or with no time passed, the blend snaps to the target.
        if (Math.abs(clampedTarget - current) <= 0.0001f || deltaTicks <= 0.0) {
            state.hitWindBlend = clampedTarget;
            return state.hitWindBlend;
        }

        // Dropping uses the fast apply rate and rising the slow release rate; 2 ticks at the apply
        // rate from 1.0 toward 0.12 reach 0.68.
        float rate = clampedTarget < current
                ? HIT_WIND_BLEND_APPLY_RATE_PER_TICK
                : HIT_WIND_BLEND_RELEASE_RATE_PER_TICK;
        float maxStep = rate * (float) deltaTicks;
        float next = clampedTarget < current
                ? Math.max(clampedTarget, current - maxStep)
                : Math.min(clampedTarget, current + maxStep);
        state.hitWindBlend = next;
        return state.hitWindBlend;
    }

    /**
     * Re-samples the wind raycasts on a fixed tick interval, staggered by block position.
     */
    private static WindSample sampledWind(ExposureState cache, Level level, BlockPos pos, LanternConfig cfg, long gameTime) {
        // Changing the interval re-derives this position's offset and forces a new sample.
        int interval = getWindSampleInterval(cfg);
        if (cache.windSampleInterval != interval) {
            cache.windSampleInterval = interval;
            // floorMod keeps the offset in 0..interval-1 even for negative packed positions.
            cache.windSampleOffset = Math.floorMod(pos.asLong(), interval);
            cache.windSample = null;
        }
        // A lantern samples when it has no sample yet, or on the one tick per interval where game
        // time plus its offset is a multiple of the interval; lastWindSampleTick stops later
        // frames in that tick from sampling again.
        boolean shouldSample = false;
        if (cache.windSample == null) {
            shouldSample = true;
        } else if ((gameTime + cache.windSampleOffset) % interval == 0L && gameTime != cache.lastWindSampleTick) {
            shouldSample = true;
        }

        if (shouldSample) {
            // Replaces the cached sample; the ray length comes from config, limited to 4..40
            // blocks.
            cache.windSample = computeWindSample(level, pos, getRaycastLength(cfg), cfg.windSkylightCheck);
            cache.lastWindSampleTick = gameTime;
        }
        return cache.windSample;
    }

    /**
     * Turns the raw wind sample, held in the state's debug fields, and the weather into eased
     * values in the cache, then copies them into the state.
     */
    private static void updateWindExposure(ExposureState cache, Level world, BlockPos pos, SwingingLanternRenderState state,
            double renderTimeTicks, float rainGradient, float thunderGradient) {
        LanternConfig cfg = SwingingLanterns.CONFIG != null ? SwingingLanterns.CONFIG : new LanternConfig();
        // Openness from sampling is 0 or 1, so any clear ray counts as outdoors.
        float rawOpenness = Mth.clamp(state.debugOpenness, 0.0f, 1.0f);
        boolean outdoors = rawOpenness > 0.0f;
        boolean indoors = !outdoors;
        boolean applyIndoorSettings = cfg.windMoveIndoors && indoors;
        // Outdoors targets the openness; indoors targets the configured indoor intensity, limited
        // to 0..2, when indoor motion is on, and 0 otherwise.
        float targetExposure = outdoors ? rawOpenness : (cfg.windMoveIndoors ? Mth.clamp(cfg.windIndoorIntensity, 0.0f, 2.0f) : 0.0f);
        float targetDirX = state.debugWindDirX;
        float targetDirZ = state.debugWindDirZ;
        state.targetWindExposure = targetExposure;

        boolean rainActive = rainGradient > 0.0f;
        // Snow is checked only while it rains, and snow cancels thunder.
        boolean snowActive = rainActive && isSnowingAt(world, pos);
        float effectiveThunderGradient = snowActive ? 0.0f : thunderGradient;
        boolean thunderActive = effectiveThunderGradient > 0.0f;
        boolean precipitationActive = rainActive || thunderActive || snowActive;
        LanternConfig.WeatherEffectMode weatherMode = cfg.weatherEffectMode == null
                ? LanternConfig.WeatherEffectMode.OUTDOOR_ONLY
                : cfg.weatherEffectMode;

        boolean weatherEffectEnabled = false;
        // OUTDOOR_ONLY and EVERYWHERE enable weather under the same condition here: outdoors, or
        // indoors with indoor motion and indoor weather boost both on.
        switch (weatherMode) {
            case OFF -> weatherEffectEnabled = false;
            case OUTDOOR_ONLY -> weatherEffectEnabled = outdoors || (applyIndoorSettings && cfg.windWeatherBoostIndoors);
            case EVERYWHERE -> weatherEffectEnabled = outdoors || (applyIndoorSettings && cfg.windWeatherBoostIndoors);
        }

        float targetWeatherBoost = 1.0f;
        // Rain and thunder both use the fixed rain boost. Snow uses the separate snow boost and zeroes thunder.
        if (weatherEffectEnabled && precipitationActive) {
            // Configured snow boost is limited to 0..0.6.
            float snowBoost = Mth.clamp(cfg.windSnowBoost, 0.0f, RAIN_WEATHER_BOOST);
            targetWeatherBoost = computeWeatherBoost(rainGradient, effectiveThunderGradient, snowActive, snowBoost);
        }
        if (cfg.windNightBoost && isNight(world)) {
            targetWeatherBoost *= NIGHT_WIND_BOOST;
        }
        // The combined boost stays within 1..3.
        targetWeatherBoost = Mth.clamp(targetWeatherBoost, 1.0f, 3.0f);
        float targetSpeedMultiplier = computeTargetSpeedMultiplier(targetWeatherBoost, weatherEffectEnabled, thunderActive);
        // Indoor lanterns scale speed by the configured indoor speed, limited to 0..2.
        if (applyIndoorSettings) {
            targetSpeedMultiplier *= Mth.clamp(cfg.windIndoorSpeed, 0.0f, 2.0f);
        }

        // Rain or thunder leans lanterns only outdoors, with weather effects on and no snow.
        float targetLeanFactor = weatherEffectEnabled && outdoors && !snowActive && (rainActive || thunderActive) ? 1.0f : 0.0f;
        boolean lockLeanToZero = snowActive;

        // First sample snaps straight to its targets.
        if (Double.isNaN(cache.lastLerpTime)) {
            // Each transition starts at its target on first use, so a new lantern shows no ramp.
            cache.lastLerpTime = renderTimeTicks;
        }
        if (Double.isNaN(cache.exposureStartTime)) {
            cache.exposureStart = targetExposure;
            cache.exposureTarget = targetExposure;
            cache.exposureStartTime = renderTimeTicks;
            cache.windExposure = targetExposure;
        }
        if (Double.isNaN(cache.dirStartTime)) {
            cache.dirStartX = targetDirX;
            cache.dirStartZ = targetDirZ;
            cache.dirTargetX = targetDirX;
            cache.dirTargetZ = targetDirZ;
            cache.dirStartTime = renderTimeTicks;
            cache.windDirX = targetDirX;
            cache.windDirZ = targetDirZ;
        }
        if (Double.isNaN(cache.leanStartTime)) {
            cache.leanStart = targetLeanFactor;
            cache.leanTarget = targetLeanFactor;
            cache.leanStartTime = renderTimeTicks;
            cache.leanFactor = targetLeanFactor;
        }
        if (Double.isNaN(cache.speedStartTime)) {
            cache.speedStartMultiplier = targetSpeedMultiplier;
            cache.targetSpeedMultiplier = targetSpeedMultiplier;
            cache.speedStartTime = renderTimeTicks;
            cache.speedMultiplier = targetSpeedMultiplier;
        }
        // A fresh ExposureState starts at 1, so this only replaces a boost at or below zero.
        if (cache.weatherBoost <= 0.0f) {
            cache.weatherBoost = targetWeatherBoost;
        }
        // Snow never leans: force lean to zero immediately.
        if (lockLeanToZero) {
            // Snow pins the lean transition at zero, dropping any lean in progress.
            cache.leanStart = 0.0f;
            cache.leanTarget = 0.0f;
            cache.leanStartTime = renderTimeTicks;
            cache.leanFactor = 0.0f;
        }
        // Start a new exposure interpolation only when the target actually changes.
        if (Math.abs(targetExposure - cache.exposureTarget) > 0.0001f) {
            // A new target restarts the ramp from the exposure currently shown, so a change
            // mid-ramp does not jump.
            cache.exposureStart = cache.windExposure;
            cache.exposureTarget = targetExposure;
            cache.exposureStartTime = renderTimeTicks;
        }
        // Re-anchor wind direction transitions on wind-target changes so direction eases instead of snapping.
        if (Math.abs(targetDirX - cache.dirTargetX) > 0.0001f
                || Math.abs(targetDirZ - cache.dirTargetZ) > 0.0001f) {
            cache.dirStartX = cache.windDirX;
            cache.dirStartZ = cache.windDirZ;
            cache.dirTargetX = targetDirX;
            cache.dirTargetZ = targetDirZ;
            cache.dirStartTime = renderTimeTicks;
        }
        // With snow the lean is already pinned, so no new lean ramp is started.
        if (!lockLeanToZero && Math.abs(targetLeanFactor - cache.leanTarget) > 0.0001f) {
            cache.leanStart = cache.leanFactor;
            cache.leanTarget = targetLeanFactor;
            cache.leanStartTime = renderTimeTicks;
        }
        // Clamp the elapsed ticks so the smoothing rate stays consistent.
        double deltaTicks = renderTimeTicks - cache.lastLerpTime;
        // Elapsed ticks, clamped to 0..10, drive only the boost smoothing; the ramps below measure
        // from their own start times.
        if (deltaTicks < 0.0) {
            deltaTicks = 0.0;
        } else if (deltaTicks > 10.0) {
            deltaTicks = 10.0;
        }

        float transitionTicks = getExposureTransitionTicks(cfg);

        // Exposure does interpolation between exposureStart->exposureTarget so it's deterministic and cheap.
        float exposureProgress = transitionTicks <= 0.0F
                ? 1.0F
                : Mth.clamp((float) ((renderTimeTicks - cache.exposureStartTime) / transitionTicks), 0.0F, 1.0F);
        // Linear ramp over the transition time; with 40 ticks, 10 ticks after the start the
        // exposure is a quarter of the way to its target.
        float targetExposureOut = Mth.lerp(exposureProgress, cache.exposureStart, cache.exposureTarget);
        // Near-zero exposure snaps to zero once the target is zero.
        if (targetExposure == 0.0f && targetExposureOut < 0.001f) {
            targetExposureOut = 0.0f;
        }
        // Wind dir uses interpolation between dirStart*->dirTarget* so direction transitions stay smooth.
        float dirProgress = transitionTicks <= 0.0F
                ? 1.0F
                : Mth.clamp((float) ((renderTimeTicks - cache.dirStartTime) / transitionTicks), 0.0F, 1.0F);
        float targetDirXOut = Mth.lerp(dirProgress, cache.dirStartX, cache.dirTargetX);
        float targetDirZOut = Mth.lerp(dirProgress, cache.dirStartZ, cache.dirTargetZ);

        float targetLeanOut;
        if (lockLeanToZero) {
            targetLeanOut = 0.0f;
        } else {
            // Lean is interpolated so the lantern tilts smoothly.
            float leanProgress = transitionTicks <= 0.0F
                    ? 1.0F
                    : Mth.clamp((float) ((renderTimeTicks - cache.leanStartTime) / transitionTicks), 0.0F, 1.0F);
            targetLeanOut = Mth.lerp(leanProgress, cache.leanStart, cache.leanTarget);
        }
        // Weather boost uses exponential smoothing over the elapsed ticks.
        float smoothedWeatherBoost = cache.weatherBoost <= 0.0f ? 1.0f : Mth.clamp(cache.weatherBoost, 1.0f, 3.0f);
        // The boost closes a share 1 - (1 - s)^dt of its gap per call: smoothing 0.1 closes 10
        // percent after one tick and 19 percent after two, and smoothing 0 jumps straight to the
        // target.
        float smoothing = Mth.clamp(cfg.windSmoothing, 0.0f, 1.0f);
        float smoothingFactor = smoothing <= 0.0f
                ? 1.0f
                : (float) (1.0 - Math.pow(1.0 - smoothing, deltaTicks));
        if (smoothingFactor >= 1.0f) {
            smoothedWeatherBoost = targetWeatherBoost;
        } else {
            smoothedWeatherBoost = Mth.lerp(smoothingFactor, smoothedWeatherBoost, targetWeatherBoost);
        }
        // A boost within 0.01 of a target of 1 snaps to 1.
        if (targetWeatherBoost == 1.0f && Math.abs(smoothedWeatherBoost - 1.0f) < 0.01f) {
            smoothedWeatherBoost = 1.0f;
        }

        cache.windExposure = targetExposureOut;
        cache.targetWindExposure = targetExposure;
        cache.weatherBoost = smoothedWeatherBoost;
        // Direction stays within -1..1 and lean within 0..1.
        cache.windDirX = Mth.clamp(targetDirXOut, -1.0f, 1.0f);
        cache.windDirZ = Mth.clamp(targetDirZOut, -1.0f, 1.0f);
        cache.leanFactor = Mth.clamp(targetLeanOut, 0.0f, 1.0f);
        cache.lastLerpTime = renderTimeTicks;
        // Weather flags kept for the debug overlay.
        cache.rainActive = rainActive;
        cache.thunderActive = thunderActive;
        cache.snowActive = snowActive;
        cache.outdoors = outdoors;
        cache.applyIndoorSettings = applyIndoorSettings;
        cache.weatherMode = weatherMode;
        // The speed ramp runs last, after the flags are stored.
        updateSpeedMultiplier(cache, renderTimeTicks, targetSpeedMultiplier);

        // The render state receives the same eased values the cache now holds.
        state.windExposure = cache.windExposure;
        state.targetWindExposure = cache.targetWindExposure;
        state.weatherBoost = cache.weatherBoost;
        state.windDirX = cache.windDirX;
        state.windDirZ = cache.windDirZ;
        state.leanFactor = cache.leanFactor;
        state.lastWindLerpTime = cache.lastLerpTime;
        state.speedMultiplier = cache.speedMultiplier;
        state.targetSpeedMultiplier = cache.targetSpeedMultiplier;
    }

    /**
     * Linear ramp like exposure; a new target restarts from the current multiplier.
     */
    private static void updateSpeedMultiplier(ExposureState state, double renderTimeTicks, float targetSpeedMultiplier) {
        if (Double.isNaN(state.speedStartTime)) {
            state.speedStartMultiplier = targetSpeedMultiplier;
            state.targetSpeedMultiplier = targetSpeedMultiplier;
            state.speedStartTime = renderTimeTicks;
            state.speedMultiplier = targetSpeedMultiplier;
            return;
        }

        // Speed changes ramp through the configured wind transition duration.
        if (Math.abs(targetSpeedMultiplier - state.targetSpeedMultiplier) > 0.0001f) {
            state.speedStartMultiplier = state.speedMultiplier;
            state.targetSpeedMultiplier = targetSpeedMultiplier;
            state.speedStartTime = renderTimeTicks;
        }

        // Reads the config directly; a null config falls back to 2 seconds, which is 40 ticks.
        float transitionTicks = getExposureTransitionTicks(SwingingLanterns.CONFIG);
        float speedProgress = transitionTicks <= 0.0F
                ? 1.0F
                : Mth.clamp((float) ((renderTimeTicks - state.speedStartTime) / transitionTicks), 0.0F, 1.0F);
        state.speedMultiplier = Mth.lerp(speedProgress, state.speedStartMultiplier, state.targetSpeedMultiplier);
    }

    /** The per-position state of a drawn lantern, created on first use and marked as used now. */
    private static ExposureState drawnExposureState(Level level, BlockPos pos, long nowMs) {
        // Creates the level's cache and the position's state on first use.
        WorldExposureCache cache = EXPOSURE_CACHES.get(level);
        if (cache == null) {
            cache = new WorldExposureCache();
            EXPOSURE_CACHES.put(level, cache);
        }
        long key = pos.asLong();
        ExposureState state = cache.states.get(key);
        if (state == null) {
            state = new ExposureState();
            cache.states.put(key, state);
        }
        state.lastUpdateMs = nowMs;
        // A cache left empty by the prune is removed from the map.
        if (pruneStaleStates(cache, nowMs)) {
            EXPOSURE_CACHES.remove(level);
        }
        return state;
    }

    /**
     * Drops one position and removes the level's cache once it is empty.
     */
    private static void clearExposureState(Level level, BlockPos pos) {
        WorldExposureCache cache = EXPOSURE_CACHES.get(level);
        if (cache == null) {
            return;
        }
        cache.states.remove(pos.asLong());
        if (cache.states.isEmpty()) {
            EXPOSURE_CACHES.remove(level);
        }
    }

    /** Model parts cache, renewed whenever the block-state model set changes. */
    private static ClientLanternRenderHelper.ModelPartsCache keptModelParts(ExposureState exposureState) {
        // Compared by reference, so a reloaded model set renews the parts cache.
        BlockStateModelSet modelSet = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        if (exposureState.modelParts == null || exposureState.modelPartsModelSet != modelSet) {
            exposureState.modelParts = new ClientLanternRenderHelper.ModelPartsCache();
            exposureState.modelPartsModelSet = modelSet;
        }
        return exposureState.modelParts;
    }

    /**
     * Prunes every level's cache under the usual interval and removes caches left empty, then
     * passes the current level to the physics release.
     */
    public static void releaseLevelsLeftBehind(Level current) {
        long nowMs = Util.getMillis();
        EXPOSURE_CACHES.values().removeIf(cache -> pruneStaleStates(cache, nowMs));
        LanternCollisionPhysics.releaseLevelLeftBehind(current);
    }

    /** Drops states not drawn recently, at most once per cleanup interval; true when the cache is left empty. */
    private static boolean pruneStaleStates(WorldExposureCache cache, long nowMs) {
        // lastCleanupMs starts at 0, so the first call on a new cache prunes right away.
        if (nowMs - cache.lastCleanupMs < EXPOSURE_CACHE_CLEANUP_MS) {
            return false;
        }
        cache.lastCleanupMs = nowMs;
        // With the 20-second TTL, a prune at 60000 ms drops states last drawn before 40000 ms.
        long cutoff = nowMs - EXPOSURE_CACHE_TTL_MS;
        ObjectIterator<ExposureState> iterator = cache.states.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().lastUpdateMs < cutoff) {
                iterator.remove();
            }
        }
        return cache.states.isEmpty();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The block entity is drawn even when its block cell is off screen; this renderer's own
        // cull test decides instead.
        return true;
    }

    @Override
    public int getViewDistance() {
        // A swinging lantern reaches beyond its block, so keep it rendered out to the far corner
        // of the loaded area plus some headroom.
        int viewDistanceChunks = Minecraft.getInstance().options.getEffectiveRenderDistance();
        // At 12 chunks the corner distance is 13 × 16 × 1.414 ≈ 294.2, giving 295 + 32 = 327
        // blocks; the result is never below 64.
        double loadedChunkCornerDistance = (viewDistanceChunks + 1) * 16.0 * Math.sqrt(2.0);
        return Math.max(64, (int) Math.ceil(loadedChunkCornerDistance) + 32);
    }

    /**
     * East, west, south and north unit rays, in that order.
     */
    private static final Vec3[] HORIZONTAL_DIRS = new Vec3[] {
            new Vec3(1.0, 0.0, 0.0),
            new Vec3(-1.0, 0.0, 0.0),
            new Vec3(0.0, 0.0, 1.0),
            new Vec3(0.0, 0.0, -1.0)
    };

    private static double getRenderTimeTicks(long nowMs) {
        Minecraft client = Minecraft.getInstance();
        // The clock receives the paused flag along with the wall time.
        return LanternRenderClock.ticks(client != null && client.isPaused(), nowMs);
    }

    private static float smoothStep(float t) {
        // Cubic ease: 0 maps to 0, 0.5 to 0.5 and 1 to 1, flat at both ends.
        return t * t * (3.0f - 2.0f * t);
    }

    // Share of the chain tilt applied down to this point of the chain.
    private static float getChainBendFactor(float t, int chainCount) {
        // Eased position raised to an exponent that falls from 1.45 on chains of 3 links or fewer
        // to 1.05 from 11 links; on a short chain t = 0.5 gives 0.5^1.45 ≈ 0.37.
        float eased = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 1.45f, 1.05f);
        float shaped = (float) Math.pow(eased, exponent);
        return Mth.clamp(shaped, 0.0f, 1.0f);
    }

    // Share of the lantern's extra tilt applied down to this point of the chain.
    private static float getLanternOffsetBendFactor(float t, int chainCount) {
        // Larger exponents, 2.4 down to 1.85, keep the body's own extra tilt near the bottom of
        // the chain.
        float eased = smoothStep(t);
        float longChain = getRenderLongChainFactor(chainCount);
        float exponent = Mth.lerp(longChain, 2.4f, 1.85f);
        float shaped = (float) Math.pow(eased, exponent);
        return Mth.clamp(shaped, 0.0f, 1.0f);
    }

    private static float getRenderLongChainFactor(int chainCount) {
        // 0 up to 3 links, 0.5 at 7 and 1 from 11.
        float value = (Math.max(0, chainCount) - 3.0f) / 8.0f;
        return Mth.clamp(value, 0.0f, 1.0f);
    }

    /** Fills the per-link moving and item states for the vertical chain above the lantern. */
    private static void prepareChainRenderStates(SwingingLanternRenderState state, ExposureState cache, Level level,
            BlockPos lanternPos, int chainCount, MovingBlockRenderState source, boolean virtualRenderLevel,
            long gameTime, BlockState[] chainColumn) {
        // Link lists are refilled in place from the segment caches and trimmed to the links found;
        // the walk stops at the first block that is not a vertical chain.
        List<MovingBlockRenderState> chainStates = state.chainMovingStates;
        List<ItemStackRenderState> chainItemStates = state.chainItemRenderStates;
        // The light array only grows; entries beyond chainCount are ignored.
        if (state.chainLightCoords.length < chainCount) {
            state.chainLightCoords = new int[chainCount];
        }
        int segmentCount = 0;
        if (LanternChainHelper.isChainAnimationEnabled() && chainCount > 0) {
            for (int link = 1; link <= chainCount; link++) {
                BlockPos chainPos = linkPosition(cache, segmentCount, lanternPos, link);
                // The column array filled in this call is used when given; otherwise the level is
                // read.
                BlockState chainState = chainColumn != null ? chainColumn[link] : level.getBlockState(chainPos);
                // Virtual levels treat any chain as vertical, matching the any-axis count.
                if (virtualRenderLevel) {
                    chainState = LanternChainHelper.asVerticalChain(chainState);
                }
                if (!LanternChainHelper.isVerticalChain(chainState)) {
                    break;
                }
                // Segment caches are created as needed and kept across frames.
                while (cache.chainSegments.size() <= segmentCount) {
                    cache.chainSegments.add(new ChainSegmentCache());
                }
                ChainSegmentCache segment = cache.chainSegments.get(segmentCount);
                segment.pos = chainPos;
                MovingBlockRenderState chainMoving = segment.moving;
                if (segmentCount < chainStates.size()) {
                    chainStates.set(segmentCount, chainMoving);
                } else {
                    chainStates.add(chainMoving);
                }
                // The segment's moving state is refilled with this link's block and the lantern's
                // lighting.
                chainMoving.blockState = chainState;
                chainMoving.blockPos = chainPos;
                chainMoving.randomSeedPos = chainPos;
                chainMoving.biome = cachedBiome(segment, level, chainPos, gameTime);
                chainMoving.cardinalLighting = source.cardinalLighting;
                chainMoving.lightEngine = source.lightEngine;
                // The item state is rebuilt only when the link's state, the model set or the
                // 40-tick window changes.
                ItemStackRenderState chainItemState = cachedChainItemRenderState(segment, chainState, level,
                        chainPos, gameTime);
                if (segmentCount < chainItemStates.size()) {
                    chainItemStates.set(segmentCount, chainItemState);
                } else {
                    chainItemStates.add(chainItemState);
                }
                state.chainLightCoords[segmentCount] = getPackedLight(level, chainPos);
                segmentCount++;
            }
        }
        // Trailing entries from a longer chain in an earlier frame are removed.
        while (chainStates.size() > segmentCount) {
            chainStates.remove(chainStates.size() - 1);
        }
        while (chainItemStates.size() > segmentCount) {
            chainItemStates.remove(chainItemStates.size() - 1);
        }
        // Final link count, which submit uses; it can be lower than the counted column.
        state.chainCount = segmentCount;
    }

    /** Reuses the segment's kept BlockPos when it still names the same link. */
    private static BlockPos linkPosition(ExposureState cache, int segment, BlockPos lanternPos, int link) {
        // Returns the segment's kept position when it already names the block link blocks above
        // the lantern, otherwise a new one.
        if (segment < cache.chainSegments.size()) {
            BlockPos kept = cache.chainSegments.get(segment).pos;
            if (kept != null && kept.getX() == lanternPos.getX() && kept.getY() == lanternPos.getY() + link
                    && kept.getZ() == lanternPos.getZ()) {
                return kept;
            }
        }
        return lanternPos.above(link);
    }

    // Draw cull: skips drawing lanterns whose measured, swung assembly lies outside the view.

    private static final double[] CULL_BOX = new double[6];

    /**
     * The unit block cell in block-local coordinates, for the first test.
     */
    private static final double[] BLOCK_CELL = new double[] { 0.0, 0.0, 0.0, 1.0, 1.0, 1.0 };

    /**
     * Whether the lantern and its measured chain links lie outside the view. Any missing or stale
     * measurement keeps the lantern drawn.
     */
    private static boolean isOutsideView(SwingingLanternRenderState state, ExposureState cache, Level level,
            BlockPos pos, BlockState lanternState, int chainCount, BlockState[] chainColumn) {
        // If even the bare block cell is in view, the lantern is drawn without measuring, unless
        // the assert mode wants the box anyway.
        boolean assertCover = LanternDrawCull.ASSERT;
        if (!assertCover && !LanternDrawCull.isOutside(pos, BLOCK_CELL)) {
            return false;
        }
        // Aurora-flagged states and lanterns not drawn where they stand are never culled.
        if ((LanternStateFacts.of(lanternState) & StateFacts.AURORA) != 0
                || !LanternDrawCull.isDrawnWhereItStands(pos)) {
            return false;
        }
        Object modelSet = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        // The body's measured extent must match the current state and model set; otherwise the
        // lantern is drawn.
        if (!cache.itemExtentValid
                || cache.itemBlockState != lanternState
                || cache.itemModel != modelSet) {
            return false;
        }
        int measured = 0;
        double linkRadius = 0.0;
        // Measures links upward from the lantern while they are vertical chains, keeping the
        // widest link radius.
        if (LanternChainHelper.isChainAnimationEnabled() && chainCount > 0) {
            for (int link = 1; link <= chainCount; link++) {
                BlockState linkState = chainColumn != null
                        ? chainColumn[link]
                        : level.getBlockState(linkPosition(cache, measured, pos, link));
                if (!LanternChainHelper.isVerticalChain(linkState)) {
                    break;
                }
                if (measured >= cache.chainSegments.size()) {
                    return false; // a link with no cached geometry: fail safe, draw
                }
                ChainSegmentCache segment = cache.chainSegments.get(measured);
                if (!segment.itemExtentValid
                        || segment.itemBlockState != linkState
                        || segment.itemModel != modelSet) {
                    return false;
                }
                linkRadius = Math.max(linkRadius, segment.itemRadius);
                measured++;
            }
        }
        // First box for the resting assembly, with zero extra reach.
        if (!AssemblyCullBox.assemblyBox(
                measured, 0.0, linkRadius, cache.itemExtent,
                state.bodyLift, state.pivotX, state.pivotY, state.pivotZ,
                AssemblyCullBox.MARGIN, CULL_BOX)) {
            return false;
        }
        boolean own = LanternDrawCull.isOutside(pos, CULL_BOX);
        // Same gate as submit: the physics pose counts only while physics is on.
        Object poseObject = physicsPose(state);
        // A physics pose can reach further than the resting chain; widen the box for it.
        if ((own || assertCover)
                && measured > 0
                && hasPhysicsSegments(poseObject, measured + 1)) {
            // Physics reach beyond the resting length widens the box; the lantern is culled only
            // if the wider box is also outside.
            double reach = physicsReach(poseObject, measured);
            if (!(reach <= measured)) {
                if (!AssemblyCullBox.assemblyBox(
                        measured, reach, linkRadius, cache.itemExtent,
                        state.bodyLift, state.pivotX, state.pivotY, state.pivotZ,
                        AssemblyCullBox.MARGIN, CULL_BOX)) {
                    return false;
                }
                own = LanternDrawCull.isOutside(pos, CULL_BOX);
            }
        }
        // In assert mode a kept lantern stores a copy of its box for the per-part check in submit.
        if (!own) {
            if (assertCover) {
                state.cullBox = CULL_BOX.clone();
            }
            return false;
        }
        // A culled lantern keeps only the measured links, which submit then walks without drawing.
        state.chainCount = measured;
        return true;
    }

    /** How far the physics pose reaches along the given number of links. */
    private static double physicsReach(Object pose, int chainCount) {
        // Zero for anything that is not a physics state.
        return pose instanceof LanternCollisionPhysics.State state ? state.renderReach(chainCount) : 0.0;
    }

    // Scratch for the cull assert: the inverted entry pose, the cull box, and a part's quad extent.
    private static final Matrix4f CULL_ASSERT_ENTRY = new Matrix4f();
    /**
     * Box of the lantern being checked, or null when the check is off for it.
     */
    private static double[] cullAssertBox;
    private static final float[] CULL_ASSERT_QUADS = new float[6];

    /**
     * Checks only drawn lanterns that kept a box; the inverted entry pose maps each part's pose
     * back into the lantern's entry frame.
     */
    private static void beginCullAssert(SwingingLanternRenderState state, PoseStack matrices) {
        cullAssertBox = state.drawCulled ? null : state.cullBox;
        if (cullAssertBox != null) {
            CULL_ASSERT_ENTRY.set(matrices.last().pose()).invert();
        }
    }

    /** Quad-level cover check for one drawn part, no-op while the assert is off. */
    private static void checkCullAssert(SwingingLanternRenderState state, PoseStack matrices,
            ItemStackRenderState part, BlockState partState, BlockPos partPos, String label) {
        // Does nothing while no box is set or the part has no state or position.
        if (cullAssertBox == null || partState == null || partPos == null) {
            return;
        }
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(
                Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(partState));
        if (model == null) {
            return; // nothing drawn
        }
        // Gathers quads from every part, unculled and for each face, into one extent.
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(Mth.getSeed(partPos)), parts);
        AssemblyCullBox.clear(CULL_ASSERT_QUADS);
        for (BlockStateModelPart modelPart : parts) {
            includeQuads(CULL_ASSERT_QUADS, modelPart.getQuads(null));
            for (Direction direction : Direction.values()) {
                includeQuads(CULL_ASSERT_QUADS, modelPart.getQuads(direction));
            }
        }
        LanternDrawCull.checkDrawnPart(
                cullAssertBox, CULL_ASSERT_ENTRY, matrices.last().pose(), part,
                CULL_ASSERT_QUADS, state.blockPos, label);
    }

    private static void includeQuads(float[] extent, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            // Every baked quad has four vertices.
            for (int vertex = 0; vertex < 4; vertex++) {
                Vector3fc position = quad.position(vertex);
                AssemblyCullBox.include(extent, position.x(), position.y(), position.z());
            }
        }
    }
    /**
     * Packs block light into bits 4 to 7 and sky light into bits 20 to 23; full light in both
     * gives 0xF000F0.
     */
    private static int getPackedLight(Level world, BlockPos pos) {
        int blockLight = world.getBrightness(LightLayer.BLOCK, pos);
        int skyLight = world.getBrightness(LightLayer.SKY, pos);
        return (blockLight << 4) | (skyLight << 20);
    }
    private static void submitChainAndLantern(SwingingLanternRenderState state, PoseStack matrices,
                                              SubmitNodeCollector queue, int chainCount, float baseYaw,
                                              float chainTiltX, float chainTiltZ, float lanternTiltX,
                                              float lanternTiltZ, float spin) {
        // A culled lantern walks its pose without link states; a drawn one needs its links.
        if (chainCount <= 0 || !state.drawCulled && state.chainMovingStates.isEmpty()) {
            return;
        }
        // A culled lantern walks all measured links; a drawn one walks no more than the prepared
        // link states.
        int drawCount = state.drawCulled ? chainCount : Math.min(chainCount, state.chainMovingStates.size());
        Object poseObject = physicsPose(state);
        // The physics path needs one segment per link plus one for the body.
        if (hasPhysicsSegments(poseObject, drawCount + 1)) {
            submitPhysicalChainAndLantern(state, matrices, queue, drawCount, baseYaw, spin, poseObject);
            return;
        }
        float prevChainFactor = 0.0f;
        float prevLanternFactor = 0.0f;
        // Keep lantern rotation relative to the chain.
        float lanternOffsetTiltX = lanternTiltX - chainTiltX;
        // The body's extra tilt over the chain; zero on the procedural path, where both tilts are
        // equal.
        float lanternOffsetTiltZ = lanternTiltZ - chainTiltZ;
        matrices.pushPose();
        // Starts at the top face of the highest link, centred: with 2 links that is 3 blocks above
        // the lantern block's origin.
        matrices.translate(0.5f, 1.0f + drawCount, 0.5f);
        applyContraptionGravityCorrection(state.virtualRenderLevel, state.movingFrameValid, matrices);
        // Walks from the top link, the highest index, down to index 0 right above the lantern.
        for (int index = drawCount - 1; index >= 0; index--) {
            // t runs from 1/n at the top link to 1 at the bottom; with 2 links, 0.5 then 1.
            float t = (float) (drawCount - index) / (float) drawCount;
            t = Mth.clamp(t, 0.0f, 1.0f);
            float chainFactor = getChainBendFactor(t, drawCount);
            float lanternFactor = getLanternOffsetBendFactor(t, drawCount);
            // Each link applies only the growth of the bend factors since the link above, so the
            // rotations add up to the full factor by the bottom link.
            float chainStep = chainFactor - prevChainFactor;
            float lanternStep = lanternFactor - prevLanternFactor;
            prevChainFactor = chainFactor;
            prevLanternFactor = lanternFactor;
            // Bend steps that are both zero add no rotation.
            if (chainStep != 0.0f || lanternStep != 0.0f) {
                // Chain phase bending.
                float stepTiltZ = chainTiltZ * chainStep + lanternOffsetTiltZ * lanternStep;
                float stepTiltX = chainTiltX * chainStep + lanternOffsetTiltX * lanternStep;

                // Spin and yaw curve in over the same arc
                float stepYaw = baseYaw * chainStep;
                float stepSpin = spin * chainStep;
                matrices.mulPose(Axis.YP.rotationDegrees(stepYaw));
                matrices.mulPose(Axis.ZP.rotationDegrees(stepTiltZ));
                matrices.mulPose(Axis.XP.rotationDegrees(stepTiltX));
                matrices.mulPose(Axis.YP.rotationDegrees(stepSpin));
            }
            matrices.pushPose();
            // Each link hangs one block below its top pivot.
            matrices.translate(-0.5f, -1.0f, -0.5f);
            submitChainModel(state, index, matrices, queue);
            matrices.popPose();
            // Moves down one block to the next link's pivot.
            matrices.translate(0.0f, -1.0f, 0.0f);
        }
        // Whatever share of the body's extra tilt the links did not apply is added before the
        // body.
        float remainingLantern = Math.max(0.0f, 1.0f - prevLanternFactor);
        if (remainingLantern > 0.0001f) {
            if (Math.abs(lanternOffsetTiltZ) > 0.0001f) {
                matrices.mulPose(Axis.ZP.rotationDegrees(lanternOffsetTiltZ * remainingLantern));
            }
            if (Math.abs(lanternOffsetTiltX) > 0.0001f) {
                matrices.mulPose(Axis.XP.rotationDegrees(lanternOffsetTiltX * remainingLantern));
            }
        }

        matrices.pushPose();
        // The body hangs one block below the last pivot, lifted by bodyLift.
        matrices.translate(-0.5f, -1.0f, -0.5f);
        matrices.translate(0.0f, state.bodyLift, 0.0f);
        submitLanternModel(state, matrices, queue);
        matrices.popPose();
        // Closes the body push, then the push made at the chain top.
        matrices.popPose();
    }


    private static void submitPhysicalChainAndLantern(SwingingLanternRenderState state, PoseStack matrices,
            SubmitNodeCollector queue, int chainCount, float baseYaw, float spin, Object poseObject) {
        // Only a physics state carries segments; anything else draws nothing here.
        if (!(poseObject instanceof LanternCollisionPhysics.State physics)) {
            return;
        }

        matrices.pushPose();
        // Segment starts are offsets from the chain top, as in hungPoseFromPhysics.
        matrices.translate(0.5f, 1.0f + chainCount, 0.5f);
        applyContraptionGravityCorrection(state.virtualRenderLevel, state.movingFrameValid, matrices);
        for (int segment = 0; segment < chainCount; segment++) {
            // Segment 0 is the top link, whose states sit at index chainCount - 1.
            int chainIndex = chainCount - 1 - segment;
            matrices.pushPose();
            matrices.translate(physics.renderSegmentStartX(segment),
                    physics.renderSegmentStartY(segment),
                    physics.renderSegmentStartZ(segment));
            // Rotates the link from straight down onto its segment's direction.
            matrices.mulPose(segmentRotation(poseObject, segment));
            matrices.translate(-0.5f, -1.0f, -0.5f);
            submitChainModel(state, chainIndex, matrices, queue);
            matrices.popPose();
        }

        // The segment after the last link is the body.
        int lanternSegment = chainCount;
        matrices.pushPose();
        matrices.translate(physics.renderSegmentStartX(lanternSegment),
                physics.renderSegmentStartY(lanternSegment),
                physics.renderSegmentStartZ(lanternSegment));
        matrices.mulPose(segmentRotation(poseObject, lanternSegment));
        // Yaw and spin are combined into one turn about the body's axis.
        matrices.mulPose(Axis.YP.rotationDegrees(baseYaw + spin));
        matrices.translate(-0.5f, -1.0f, -0.5f);
        matrices.translate(0.0f, state.bodyLift, 0.0f);
        submitLanternModel(state, matrices, queue);
        matrices.popPose();
        matrices.popPose();
    }

    private static Object physicsPose(SwingingLanternRenderState state) {
        // Gated by the current config, so a pose kept from before physics was turned off is
        // ignored.
        return SwingingLanterns.CONFIG.physicsEnabled ? state.physicsPose : null;
    }

    private static boolean hasPhysicsSegments(Object poseObject, int requiredSegments) {
        return poseObject instanceof LanternCollisionPhysics.State physics
                && physics.renderSegmentCount() >= requiredSegments;
    }

    /**
     * Shared scratch; mulPose applies the returned rotation at once, and the next call overwrites
     * it.
     */
    private static final Quaternionf SEGMENT_ROTATION = new Quaternionf();

    private static Quaternionf segmentRotation(Object poseObject, int segment) {
        if (poseObject instanceof LanternCollisionPhysics.State physics) {
            float dx = physics.renderSegmentEndX(segment) - physics.renderSegmentStartX(segment);
            float dy = physics.renderSegmentEndY(segment) - physics.renderSegmentStartY(segment);
            float dz = physics.renderSegmentEndZ(segment) - physics.renderSegmentStartZ(segment);
            float lenSq = dx * dx + dy * dy + dz * dz;
            // A degenerate or non-finite segment yields no rotation.
            if (Float.isFinite(lenSq) && lenSq >= 1.0e-8f) {
                float invLen = Mth.invSqrt(lenSq);
                return SEGMENT_ROTATION.rotationTo(0.0f, -1.0f, 0.0f, dx * invLen, dy * invLen, dz * invLen);
            }
        }
        return SEGMENT_ROTATION.identity();
    }
    private static void applyContraptionGravityCorrection(boolean virtualRenderLevel, boolean movingFrameValid,
                                                          PoseStack matrices) {
        // Only virtual levels are corrected, and not while physics has a valid moving frame.
        if (!virtualRenderLevel) {
            return;
        }
        if (SwingingLanterns.CONFIG.physicsEnabled && movingFrameValid) {
            return;
        }
        Quaternionf correction = getContraptionGravityCorrection(matrices);
        if (correction != null) {
            matrices.mulPose(correction);
        }
    }

    /** Rotation that turns the pose's local down back toward world down; null when already aligned or degenerate. */
    private static Quaternionf getContraptionGravityCorrection(PoseStack matrices) {
        // Works on a copy of the normal matrix; a singular one gives no correction.
        Matrix3f normal = new Matrix3f(matrices.last().normal());
        if (Math.abs(normal.determinant()) < 1.0e-6f) {
            return null;
        }
        normal.invert();
        // Maps world down into the pose's local frame.
        Vector3f localDown = normal.transform(new Vector3f(0.0f, -1.0f, 0.0f));
        float lenSq = localDown.lengthSquared();
        if (!Float.isFinite(lenSq) || lenSq < 1.0e-6f) {
            return null;
        }
        localDown.normalize();
        // Within about 1.8 degrees of local down, a cosine of 0.9995, no correction is applied.
        if (-localDown.y() > 0.9995f) {
            return null;
        }
        return new Quaternionf().rotationTo(0.0f, -1.0f, 0.0f, localDown.x(), localDown.y(), localDown.z());
    }
    private static float getEffectiveWindFactor(boolean virtualRenderLevel, ExposureState exposureState) {
        float windFactor = exposureState.windExposure * exposureState.weatherBoost;
        // Virtual levels swing at least at factor 1, so a contraption lantern with no open sky
        // still moves.
        return virtualRenderLevel ? Math.max(windFactor, 1.0f) : windFactor;
    }
    private static ClientLevel getBackingClientLevel(Level world) {
        if (world instanceof ClientLevel clientWorld) {
            return clientWorld;
        }
        // Falls back to the main client level, or null with no client.
        Minecraft client = Minecraft.getInstance();
        return client == null ? null : client.level;
    }

    private static boolean isVirtualRenderLevel(Level world) {
        if (world == null) {
            return false;
        }
        // Known virtual level classes match first; any other client-side level that is not the
        // main one also counts.
        if (VIRTUAL_RENDER_LEVEL_CLASS.get(world.getClass())) {
            return true;
        }
        // Any other client-side level besides the main one counts as virtual too.
        ClientLevel clientLevel = Minecraft.getInstance().level;
        return clientLevel != null && world != clientLevel && world.isClientSide();
    }

    /** Cached by concrete level class: render-state prep is hot path. */
    private static final ClassValue<Boolean> VIRTUAL_RENDER_LEVEL_CLASS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            String className = type.getName();
            // Matched by substrings of the fully qualified class name and computed once per class.
            return className.contains("VirtualRenderWorld") || className.contains("SubLevel");
        }
    };
    private static float clampContraptionTilt(float tilt, int chainCount) {
        // Example: 2 links allow 8 - 1.2 = 6.8 degrees either way.
        float limit = CONTRAPTION_MAX_TILT_DEGREES - Math.max(0, chainCount) * CONTRAPTION_TILT_REDUCTION_PER_CHAIN;
        limit = Mth.clamp(limit, CONTRAPTION_MIN_TILT_DEGREES, CONTRAPTION_MAX_TILT_DEGREES);
        return Mth.clamp(tilt, -limit, limit);
    }

    /**
     * Empties every per-level cache, the physics state, the render clock, the particle registries
     * and the compat and cull caches.
     */
    public static void clearClientState() {
        EXPOSURE_CACHES.clear();
        LanternCollisionPhysics.clearClientState();
        LanternRenderClock.reset();
        // Particle pose registries refer to lanterns of the old world.
        LanternParticlePoses.clear();
        LanternParticleFollow.clear();
        // Drop any pose capture left open.
        LanternParticlePosePublisher.cancelEntry();
        AuroraChandelierDraw.clearCaches();
        MacawWallLanternDraw.clearCaches();
        LanternDrawCull.clear();
    }

    /**
     * Biome lookups and prepared item states are reused for up to 40 game ticks.
     */
    private static final long PREPARED_STATE_REFRESH_TICKS = 40L;

    /**
     * One level's lantern states by packed position, with the time of its last prune.
     */
    private static final class WorldExposureCache {
        private final Long2ObjectOpenHashMap<ExposureState> states = new Long2ObjectOpenHashMap<>();
        private long lastCleanupMs;
    }

    /**
     * Everything kept for one lantern position between frames; times holding NaN mark a transition
     * or clock not yet started.
     */
    private static final class ExposureState {
        private float windExposure = 1.0f;
        private float targetWindExposure = 1.0f;
        private float weatherBoost = 1.0f;
        private float speedMultiplier = 1.0f;
        private float targetSpeedMultiplier = 1.0f;
        private float speedStartMultiplier = 1.0f;
        /**
         * Ramp start time for the speed multiplier; NaN until first use.
         */
        private double speedStartTime = Double.NaN;

        private double windPhase = 0.0;
        /**
         * NaN until the first phase update seeds the phase.
         */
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
         * 0 never equals a real interval, so the first sampledWind call sets the offset and
         * samples.
         */
        private int windSampleInterval = 0;
        private int windSampleOffset = 0;
        /**
         * Starts below any real tick, so the first scheduled tick is never mistaken for one
         * already sampled.
         */
        private long lastWindSampleTick = Long.MIN_VALUE;
        private WindSample windSample;
        /**
         * Starts at full wind.
         */
        private float hitWindBlend = 1.0f;
        private double lastHitWindBlendTime = Double.NaN;
        /**
         * Wall time of the last draw, compared against the TTL by the prune.
         */
        private long lastUpdateMs = 0L;
        private boolean rainActive;
        private boolean thunderActive;
        private boolean snowActive;
        private boolean outdoors;
        private boolean applyIndoorSettings;
        private LanternConfig.WeatherEffectMode weatherMode = LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;

        /**
         * Measured model extent of the body, valid only while itemExtentValid is set and the state
         * and model set still match.
         */
        private float[] itemExtent;
        private boolean itemExtentValid;
        private final List<ChainSegmentCache> chainSegments = new ArrayList<>();
        /**
         * Reused for each count; sized MAX_CHAIN_SEGMENTS + 1 on first use.
         */
        private BlockState[] chainColumn;
        /** The extraction call that last filled {@link #chainColumn}. */
        private int chainColumnCall;
        private ClientLanternRenderHelper.ModelPartsCache modelParts;
        private BlockStateModelSet modelPartsModelSet;
        /**
         * State, model set and tick the item state was prepared for, checked by stillPrepared and
         * the cull test.
         */
        private BlockState itemBlockState;
        private Object itemModel;
        private long itemPreparedTick;
        /**
         * Reused every frame, also while culled.
         */
        private MovingBlockRenderState movingState;
        private ItemStackRenderState itemState;
        private Holder<Biome> biome;
        private long biomeTick;
        /**
         * Physics simulation state
         */
        private final Object collisionPhysics = new LanternCollisionPhysics.State();
        /**
         * -1 means no stage, matching getFallbackCrumbleStage.
         */
        private int addonCrumbleStage = -1;
    }

    /**
     * Per-link cache, kept in order from the link just above the lantern upward.
     */
    private static final class ChainSegmentCache {
        private BlockPos pos;
        /**
         * Created once per segment and refilled each frame.
         */
        private final MovingBlockRenderState moving = new FullSizeLanternMovingBlockRenderState();
        private ItemStackRenderState itemState;
        private BlockState itemBlockState;
        private Object itemModel;
        private long itemPreparedTick;
        private float[] itemExtent;
        private boolean itemExtentValid;
        /** Link radius taken from the measured extent. */
        private double itemRadius;
        private Holder<Biome> biome;
        private long biomeTick;
    }

    /**
     * Marks moving states the helper draws at full lantern size; it adds no members.
     */
    private static final class FullSizeLanternMovingBlockRenderState extends MovingBlockRenderState
            implements ClientLanternRenderHelper.FullSizeMovingBlockRenderState {
    }

    private static ItemStack createLanternItemStack(Block block) {
        return new ItemStack(block);
    }

    /**
     * Built on first access to the holder class.
     */
    private static final class LanternItemStacksHolder {
        private static final Map<Block, ItemStack> STACKS = createLanternItemStacks();
    }

    /** An empty stack is a valid mapping here - blocks with no item form must not re-create. */
    private static final class ChainItemStacksHolder {
        /**
         * Filled lazily for any block drawn as a chain link or chain body.
         */
        private static final Map<Block, ItemStack> STACKS = new IdentityHashMap<>();

        private static ItemStack get(Block block) {
            return STACKS.computeIfAbsent(block, SwingingLanternRenderer::createLanternItemStack);
        }
    }

    // Lantern blocks drawn through item render states.
    private static Map<Block, ItemStack> createLanternItemStacks() {
        // The ten vanilla lanterns: plain, soul and the eight copper variants, waxed and unwaxed.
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
        // The map is read-only after creation.
        return Collections.unmodifiableMap(stacks);
    }

    private static void putLanternItemStack(Map<Block, ItemStack> stacks, Block block) {
        stacks.put(block, createLanternItemStack(block));
    }
    /**
     * Builds or reuses the body's item state; a block without a stack in its map gets NO_ITEM and
     * draws through the moving-block path.
     */
    private static void updateLanternItemRenderState(
            SwingingLanternRenderState state,
            ExposureState cache,
            BlockState blockState,
            boolean chainBody,
            Level world,
            BlockPos pos,
            long preparedGameTime
    ) {
        // Chain bodies use the lazy map, which maps any block; plain lanterns use the fixed map
        // and get null for other blocks.
        ItemStack stack = chainBody
                ? ChainItemStacksHolder.get(blockState.getBlock())
                : LanternItemStacksHolder.STACKS.get(blockState.getBlock());
        if (stack == null) {
            state.itemRenderState = SwingingLanternRenderState.NO_ITEM;
            return;
        }

        Object blockStateModelSet = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        ItemStackRenderState itemState = cache.itemState;
        // A missing state is always built; a cached one is reused while still prepared.
        if (itemState == null) {
            itemState = new ItemStackRenderState();
            cache.itemState = itemState;
        } else if (stillPrepared(itemState, cache.itemBlockState, cache.itemModel,
                cache.itemPreparedTick, blockState, blockStateModelSet, preparedGameTime)) {
            state.itemRenderState = itemState;
            return;
        }
        // Resolves the item model, seeded with the position's hash, and then swaps its geometry
        // for the block-state model's quads.
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                itemState,
                stack,
                ItemDisplayContext.NONE,
                world,
                null,
                pos.hashCode()
        );
        // Extents are measured only while the draw cull is enabled.
        boolean measure = LanternDrawCull.isEnabled();
        if (measure && cache.itemExtent == null) {
            cache.itemExtent = AssemblyCullBox.newExtent();
        }
        boolean replaced = replaceItemGeometryWithBlockStateModel(
                itemState, blockState, world, pos, measure ? cache.itemExtent : null);
        // The extent is valid only when the geometry was replaced and measured.
        cache.itemExtentValid = measure && replaced
                && LanternDrawCull.measureItem(itemState, cache.itemExtent);
        // Records what this state was prepared for.
        cache.itemBlockState = blockState;
        cache.itemModel = blockStateModelSet;
        cache.itemPreparedTick = preparedGameTime;
        state.itemRenderState = itemState;
    }

    /** One chain link's item state through its segment cache, rebuilt only when no longer prepared. */
    private static ItemStackRenderState cachedChainItemRenderState(
            ChainSegmentCache segment,
            BlockState chainState,
            Level world,
            BlockPos chainPos,
            long preparedGameTime
    ) {
        Object blockStateModelSet = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        ItemStackRenderState itemState = segment.itemState;
        if (itemState == null) {
            itemState = new ItemStackRenderState();
            segment.itemState = itemState;
        } else if (stillPrepared(itemState, segment.itemBlockState, segment.itemModel,
                segment.itemPreparedTick, chainState, blockStateModelSet, preparedGameTime)) {
            return itemState;
        }
        boolean measure = LanternDrawCull.isEnabled();
        if (measure && segment.itemExtent == null) {
            segment.itemExtent = AssemblyCullBox.newExtent();
        }
        // Same preparation for a link; an empty stack clears the state.
        boolean replaced = updateChainItemRenderState(
                itemState, chainState, world, chainPos, measure ? segment.itemExtent : null);
        segment.itemExtentValid = measure && replaced
                && LanternDrawCull.measureItem(itemState, segment.itemExtent);
        // The radius is taken only from a valid extent, else 0.
        segment.itemRadius = segment.itemExtentValid ? AssemblyCullBox.linkRadius(segment.itemExtent) : 0.0;
        segment.itemBlockState = chainState;
        segment.itemModel = blockStateModelSet;
        segment.itemPreparedTick = preparedGameTime;
        return itemState;
    }

    /**
     * A prepared item state is reused for the same block state and model set while it is not
     * animated, for up to {@link #PREPARED_STATE_REFRESH_TICKS} ticks.
     */
    private static boolean stillPrepared(ItemStackRenderState itemState,
            BlockState preparedState, Object preparedModel, long preparedTick,
            BlockState blockState, Object blockStateModelSet, long preparedGameTime) {
        // Example: prepared at tick 100, the state is reused through tick 139 and rebuilt at 140;
        // an earlier tick such as 90 also forces a rebuild.
        return preparedState == blockState
                && preparedModel == blockStateModelSet
                && !itemState.isAnimated()
                && preparedGameTime >= preparedTick
                && preparedGameTime - preparedTick < PREPARED_STATE_REFRESH_TICKS;
    }

    private static Holder<Biome> cachedBiome(ExposureState cache, Level level, BlockPos pos, long preparedGameTime) {
        // A missing biome, time running backwards or 40 elapsed ticks trigger a fresh lookup.
        if (cache.biome == null
                || preparedGameTime < cache.biomeTick
                || preparedGameTime - cache.biomeTick >= PREPARED_STATE_REFRESH_TICKS) {
            cache.biome = level.getBiome(pos);
            cache.biomeTick = preparedGameTime;
        }
        return cache.biome;
    }

    /**
     * The same rule for one chain link's cache.
     */
    private static Holder<Biome> cachedBiome(ChainSegmentCache cache, Level level, BlockPos pos, long preparedGameTime) {
        if (cache.biome == null
                || preparedGameTime < cache.biomeTick
                || preparedGameTime - cache.biomeTick >= PREPARED_STATE_REFRESH_TICKS) {
            cache.biome = level.getBiome(pos);
            cache.biomeTick = preparedGameTime;
        }
        return cache.biome;
    }

    private static boolean updateChainItemRenderState(
            ItemStackRenderState itemRenderState,
            BlockState chainState,
            Level world,
            BlockPos pos,
            float[] chainExtent
    ) {
        ItemStack stack = ChainItemStacksHolder.get(chainState.getBlock());
        // A block with no item form clears the state, and the link is then drawn as a moving
        // block.
        if (stack.isEmpty()) {
            itemRenderState.clear();
            return false;
        }

        Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                itemRenderState,
                stack,
                ItemDisplayContext.NONE,
                world,
                null,
                pos.hashCode()
        );
        return replaceItemGeometryWithBlockStateModel(itemRenderState, chainState, world, pos, chainExtent);
    }

    /**
     * Replaces the item's quads with the block-state model's quads and block tints, measuring them
     * into {@code extent} when given. Clears the item and returns false when there is nothing to draw.
     */
    private static boolean replaceItemGeometryWithBlockStateModel(
            ItemStackRenderState itemRenderState,
            BlockState blockState,
            Level world,
            BlockPos pos,
            float[] extent
    ) {
        // An item state that resolved to nothing is left as it is.
        if (itemRenderState.isEmpty()) {
            return false;
        }

        // The block's model is used, unwrapped by the helper; without one the state is cleared.
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(
                Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(blockState));
        if (model == null) {
            itemRenderState.clear();
            return false;
        }

        List<BlockStateModelPart> parts = new ArrayList<>();
        // Seeded from the position, so the same parts are picked every frame.
        RandomSource random = RandomSource.create(Mth.getSeed(pos));
        model.collectParts(random, parts);
        if (parts.isEmpty()) {
            itemRenderState.clear();
            return false;
        }

        // Reaches the item state's layers through a mixin accessor; a count that the layer array
        // cannot hold clears it.
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) itemRenderState;
        int layerCount = accessor.swinginglanterns$getActiveLayerCount();
        ItemStackRenderState.LayerRenderState[] layers = accessor.swinginglanterns$getLayers();
        if (layerCount <= 0 || layers.length < layerCount) {
            itemRenderState.clear();
            return false;
        }

        // Every active layer is emptied; all block quads then go into layer 0 only, with the block
        // model's particle material.
        for (int i = 0; i < layerCount; i++) {
            layers[i].prepareQuadList().clear();
            layers[i].tintLayers().clear();
            layers[i].setParticleMaterial(model.particleMaterial());
        }

        // Unculled quads first, then each face in Direction order.
        List<BakedQuad> quads = layers[0].prepareQuadList();
        for (BlockStateModelPart part : parts) {
            quads.addAll(part.getQuads(null));
            for (Direction direction : Direction.values()) {
                quads.addAll(part.getQuads(direction));
            }
        }
        if (quads.isEmpty()) {
            itemRenderState.clear();
            return false;
        }

        // Tints come from the block's tint sources rather than the item's.
        applyBlockTints(layers[0], quads, blockState, world, pos);
        // The extent is rebuilt from the final quads when measuring.
        if (extent != null) {
            AssemblyCullBox.clear(extent);
            includeQuads(extent, quads);
        }
        return true;
    }

    private static void applyBlockTints(
            ItemStackRenderState.LayerRenderState layer,
            List<BakedQuad> quads,
            BlockState blockState,
            Level world,
            BlockPos pos
    ) {
        // One tint entry is written for every index up to the highest used: quads with indices 0
        // and 2 give three entries, and any index without a source gets -1.
        int maxTintIndex = -1;
        for (BakedQuad quad : quads) {
            if (quad.materialInfo().isTinted()) {
                maxTintIndex = Math.max(maxTintIndex, quad.materialInfo().tintIndex());
            }
        }
        if (maxTintIndex < 0) {
            return;
        }

        List<BlockTintSource> sources = Minecraft.getInstance().getBlockColors().getTintSources(blockState);
        // World tints when the level is a tint getter, otherwise the state's plain tint.
        BlockAndTintGetter tintGetter = world instanceof BlockAndTintGetter blockAndTintGetter ? blockAndTintGetter : null;
        IntList tintLayers = layer.tintLayers();
        for (int i = 0; i <= maxTintIndex; i++) {
            BlockTintSource source = i < sources.size() ? sources.get(i) : null;
            int color = source == null
                    ? -1
                    : (tintGetter == null
                            ? source.color(blockState)
                            : source.colorInWorld(blockState, tintGetter, pos));
            tintLayers.add(color);
        }
    }
    /**
     * Puts the state back to not drawn, with no moving state; the NaN times mark the easing as not
     * started.
     */
    private static void reset(SwingingLanternRenderState state) {
        state.hanging = false;
        state.wallLantern = false;
        state.particlePoseEligible = false;
        // The same half-pixel lift the drawn path uses.
        state.bodyLift = 0.5f / 16f;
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
        state.drawCulled = false;
        state.cullBox = null;
        state.movingState = null;
        state.modelParts = null;
        state.macaws = null;
        state.chandelier = false;
        state.chandelierRenderData = null;
        state.itemRenderState = SwingingLanternRenderState.NO_ITEM;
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
     * Culled lanterns draw no links; a link with a non-empty item state draws through it,
     * otherwise as a moving block.
     */
    private static void submitChainModel(SwingingLanternRenderState state, int index, PoseStack matrices, SubmitNodeCollector queue) {
        if (state.drawCulled) {
            return;
        }
        if (index < state.chainItemRenderStates.size()) {
            ItemStackRenderState itemRenderState = state.chainItemRenderStates.get(index);
            if (!itemRenderState.isEmpty()) {
                matrices.pushPose();
                try {
                    // Item states draw about the block center.
                    matrices.translate(0.5f, 0.5f, 0.5f);
                    if (LanternDrawCull.ASSERT) {
                        MovingBlockRenderState link = state.chainMovingStates.get(index);
                        checkCullAssert(state, matrices, itemRenderState,
                                link.blockState, link.blockPos, "link " + index);
                    }
                    // Each link uses its own packed light, falling back to the lantern's.
                    int chainLight = index < state.chainLightCoords.length
                            ? state.chainLightCoords[index]
                            : state.lightCoords;
                    itemRenderState.submit(matrices, queue, chainLight, OverlayTexture.NO_OVERLAY, 0);
                } finally {
                    matrices.popPose();
                }
                return;
            }
        }
        // Links without a non-empty item state draw their moving block.
        queue.submitMovingBlock(matrices, state.chainMovingStates.get(index), 0);
    }
    /**
     * Eligible lanterns within animate-tick reach of the player open a pose entry keyed by packed
     * position and game time; anything else cancels the open entry and returns false.
     */
    private static boolean capturePoseForParticles(SwingingLanternRenderState state, PoseStack matrices) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client == null ? null : client.level;
        if (state.particlePoseEligible
                && level != null
                && client.player != null
                && state.blockPos != null
                && state.particlePoseBlock != null
                && LanternParticlePosePublisher.withinAnimateTickReach(
                state.blockPos.getX(),
                state.blockPos.getY(),
                state.blockPos.getZ(),
                client.player.getBlockX(),
                client.player.getBlockY(),
                client.player.getBlockZ())) {
            LanternParticlePosePublisher.captureEntry(
                    level,
                    state.blockPos.asLong(),
                    state.particlePoseBlock,
                    level.getGameTime(),
                    matrices.last().pose()
            );
            return true;
        }
        LanternParticlePosePublisher.cancelEntry();
        return false;
    }

    private static void submitLanternModel(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector queue) {
        if (state.movingState == null) {
            return;
        }
        // The body pose is published before the cull check, so culled lanterns still feed
        // particles.
        LanternParticlePosePublisher.publishBody(matrices.last().pose());
        if (state.drawCulled) {
            return;
        }
        // Draw order: macaw lantern part, then item state, then chandelier, then the renderer-API
        // full-size model, then the plain moving block.
        if (state.macaws != null) {
            MacawWallLanternDraw.submit(state.macaws, state.macaws.lantern(),
                    state.movingState.blockState, state.movingState.blockPos, state.lightCoords, matrices, queue);
            return;
        }
        if (!state.itemRenderState.isEmpty()) {
            matrices.pushPose();
            try {
                // Item states draw about the block center.
                matrices.translate(0.5f, 0.5f, 0.5f);
                if (LanternDrawCull.ASSERT) {
                    checkCullAssert(state, matrices, state.itemRenderState,
                            state.movingState.blockState, state.movingState.blockPos, "body");
                }
                state.itemRenderState.submit(matrices, queue, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            } finally {
                matrices.popPose();
            }
        } else if (!state.chandelier || !submitChandelier(state, matrices, queue)) {
            // Reached with no item state when the lantern is not a chandelier or the chandelier
            // draw returned false.
            if (MovingBlockDrawRouting.isRedrawnByRendererApi()) {
                ClientLanternRenderHelper.submitFullSizeModel(
                        state.movingState, state.lightCoords, matrices, queue,
                        state.modelParts, ClientLanternRenderHelper.ModelPartsCache.FULL_SIZE_LANTERN, state.modelPartsGameTime);
            } else {
                queue.submitMovingBlock(matrices, state.movingState, 0);
            }
        }

        // The crumbling overlay draws the block model's parts at the current stage, skipped with
        // no stage, state or position.
        if (state.crumbleStage < 0 || state.movingState.blockState == null || state.movingState.blockPos == null) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        BlockStateModelSet modelSet = client.getModelManager().getBlockStateModelSet();
        BlockStateModel stateModel = ClientLanternRenderHelper.unwrapMicroscopic(
                modelSet.get(state.movingState.blockState));
        if (stateModel == null) {
            return;
        }
        List<BlockStateModelPart> parts = new ArrayList<>();
        // Same position seed as the model, so the overlay covers the same parts.
        RandomSource random = RandomSource.create(Mth.getSeed(state.movingState.blockPos));
        stateModel.collectParts(random, parts);
        if (parts.isEmpty()) {
            return;
        }
        queue.submitBreakingBlockModel(matrices, parts, state.crumbleStage);
    }

    /** Returns whether a chandelier body was drawn; a {@code false} falls back to the moving-block path. */
    private static boolean submitChandelier(SwingingLanternRenderState state, PoseStack matrices, SubmitNodeCollector queue) {
        // Returns false without a client or a block state, so the caller falls back.
        Minecraft client = Minecraft.getInstance();
        if (client == null || state.movingState.blockState == null) {
            return false;
        }
        BlockStateModel model = ClientLanternRenderHelper.unwrapMicroscopic(
                client.getModelManager().getBlockStateModelSet().get(state.movingState.blockState));
        return AuroraChandelierDraw.submit(model, state.movingState,
                state.chandelierRenderData, state.lightCoords, matrices, queue);
    }

    private static float getRaycastLength(LanternConfig cfg) {
        // Default 12 blocks; settings limited to 4..40.
        float raycastLength = cfg != null ? cfg.windRaycastLength : 12.0f;
        return Mth.clamp(raycastLength, 4.0f, 40.0f);
    }

    private static double getDownRayLength(float raycastLength) {
        // At most 10 blocks: a 12-block ray length gives 10, a 6-block one gives 6.
        return Math.min(raycastLength, 10.0f);
    }

    /**
     * Dimensions without sky light are treated as closed: openness 0, no direction, and
     * skylightBlocked set.
     */
    private static WindSample computeWindSample(Level world, BlockPos pos, float raycastLength, boolean skylightCheckEnabled) {
        double downRayLength = getDownRayLength(raycastLength);
        boolean hasSkyLight = world.dimensionType().hasSkyLight();
        if (!hasSkyLight) {
            return new WindSample(
                    0.0f, 0.0f, 0.0f, 0, 0, false, false, raycastLength, downRayLength, Double.NaN, false,
                    true
            );
        }
        // Rays start at the centre of the lantern's block.
        Vec3 origin = Vec3.atCenterOf(pos);

        WindRaycastSample sample = sampleHorizontalOpenSpace(world, origin, pos, raycastLength, downRayLength);

        // Reported as blocked only when the check is on and no ray found open space.
        boolean skylightBlocked = skylightCheckEnabled && sample.openness() <= 0.0f;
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
                skylightBlocked
        );
    }

    /**
     * Counts clear rays per direction at lantern height and, only when none is clear, again from
     * just above the floor; the result is open (1) or closed (0), with a direction from the
     * counts.
     */
    private static WindRaycastSample sampleHorizontalOpenSpace(Level world, Vec3 origin, BlockPos pos, float raycastLength, double downRayLength) {
        // The floor is searched first, since it also decides the direction scale.
        FloorHit floorHit = findFloorBelow(world, pos, origin, downRayLength);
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
            // The lantern's own block is skipped on these rays.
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

        // Nothing open at lantern height: retry the rays just above the floor below.
        boolean usedFloorRays = false;
        if (!anyClear && hasFloor) {
            usedFloorRays = true;
            // 0.001 above the floor top, centred on the lantern's column.
            Vec3 floorPoint = new Vec3(pos.getX() + 0.5, floorHit.hitY() + 0.001, pos.getZ() + 0.5);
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

        // No clear ray at either height: closed, with no direction.
        if (!anyClear) {
            return new WindRaycastSample(
                    0.0f, 0.0f, 0.0f, originClearCount, floorClearCount, hasFloor, usedFloorRays, raycastLength, downRayLength, floorHitY
            );
        }

        // Direction is the difference of opposite counts, halved when a floor was found: with only
        // east open, a floor gives dirX 0.5 and no floor gives 1.0.
        float perDirMax = hasFloor ? 2.0f : 1.0f;
        float dirX = Mth.clamp((eastOpen - westOpen) / perDirMax, -1.0f, 1.0f);
        float dirZ = Mth.clamp((southOpen - northOpen) / perDirMax, -1.0f, 1.0f);
        return new WindRaycastSample(
                1.0f, dirX, dirZ, originClearCount, floorClearCount, hasFloor, usedFloorRays, raycastLength, downRayLength, floorHitY
        );
    }

    private static FloorHit findFloorBelow(Level world, BlockPos originPos, Vec3 origin, double downLength) {
        // Scans from the block below down to ceil(length) + 1 blocks below; a length of 10 checks
        // the 11 blocks from y - 1 to y - 11.
        int maxSteps = (int) Math.ceil(downLength);
        int startY = originPos.getY() - 1;
        int minY = originPos.getY() - maxSteps - 1;
        for (int y = startY; y >= minY; y--) {
            BlockPos checkPos = new BlockPos(originPos.getX(), y, originPos.getZ());
            if (checkPos.equals(originPos)) {
                continue;
            }
            BlockState state = world.getBlockState(checkPos);
            // Blocks without collision, or whose shape tops out at or below its base, are passed
            // over.
            VoxelShape collisionShape = state.getCollisionShape(world, checkPos);
            if (collisionShape.isEmpty()) {
                continue;
            }
            double hitY = collisionShape.max(Direction.Axis.Y);
            if (hitY <= 0.0) {
                continue;
            }
            // The returned height is absolute: a bottom slab at y 60 gives 60.5.
            hitY = checkPos.getY() + hitY;
            return new FloorHit(checkPos, hitY);
        }
        return null;
    }

    private static boolean isLineClearIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos ignorePos) {
        BlockHitResult hit = raycastIgnoringSoftBlocks(world, start, end, ignorePos);
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Re-clips up to 24 times, stepping past each ignored block; reaching the end or running out
     * of steps counts as a miss.
     */
    private static BlockHitResult raycastIgnoringSoftBlocks(Level world, Vec3 start, Vec3 end, BlockPos ignorePos) {
        Vec3 direction = end.subtract(start);
        double maxDistance = direction.length();
        // A ray of near-zero length is a miss at its end.
        if (maxDistance <= 1.0e-4) {
            return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
        }

        Vec3 directionNorm = direction.normalize();
        Vec3 currentStart = start;
        double travelled = 0.0;
        for (int i = 0; i < 24 && travelled < maxDistance; i++) {
            // Each clip runs from the current start to the fixed end.
            BlockHitResult hit = raycast(world, currentStart, end);
            if (hit.getType() == HitResult.Type.MISS) {
                return hit;
            }

            BlockPos hitPos = hit.getBlockPos();
            // The first block that is not ignored ends the ray as a hit.
            if (!isIgnoredRaycastBlock(world, hitPos, ignorePos)) {
                return hit;
            }

            // Steps to where the ray leaves the hit block's cell; if the slab test finds no exit,
            // steps just past the hit point instead.
            double advance = advancePastBlock(currentStart, directionNorm, hitPos);
            if (!(advance > 0.0)) {
                double hitDistance = hit.getLocation().distanceTo(currentStart);
                advance = Math.max(RAYCAST_ADVANCE_EPSILON, hitDistance + RAYCAST_ADVANCE_EPSILON);
            }
            travelled += advance;
            // Passing the ray's length turns the rest into a miss.
            if (travelled >= maxDistance) {
                return BlockHitResult.miss(end, hit.getDirection(), BlockPos.containing(end));
            }
            // Restarts at the original start plus the total distance travelled along the
            // normalised direction.
            currentStart = start.add(directionNorm.scale(travelled));
        }

        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /**
     * The ignored position, when given, is always skipped; other blocks follow the raycast ignore
     * config, or its defaults when it is not loaded.
     */
    private static boolean isIgnoredRaycastBlock(Level world, BlockPos pos, BlockPos ignorePos) {
        if (ignorePos != null && pos.equals(ignorePos)) {
            return true;
        }
        RaycastIgnoreConfig ignoreConfig = SwingingLanterns.RAYCAST_IGNORE_CONFIG;
        BlockState state = world.getBlockState(pos);
        return ignoreConfig != null ? ignoreConfig.isIgnored(state) : RaycastIgnoreConfig.isDefaultIgnored(state);
    }

    private static BlockHitResult raycast(Level world, Vec3 start, Vec3 end) {
        // Every clip is counted for the performance overlay.
        LanternPerformanceTracker.recordWindRaycast();
        Minecraft client = Minecraft.getInstance();
        // The collision context comes from the camera entity, else the player, else an empty
        // context.
        if (client.getCameraEntity() != null) {
            return world.clip(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    client.getCameraEntity()
            ));
        }
        if (client.player != null) {
            return world.clip(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    client.player
            ));
        }
        return world.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()
        ));
    }

    /**
     * Slab test against the block's unit cell: returns the distance at which the ray leaves it
     * plus the epsilon, or 0 when the ray misses the cell or the cell lies behind the start. From
     * (0.5, 64.5, 0.5) heading +x, the cell at (3, 64, 0) gives an exit at t 3.5 and an advance of
     * 3.51.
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
        // A ray parallel to this axis misses unless the start lies within the slab.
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
     * Example: full rain with half thunder gives 1 + 0.6 + 0.3 = 1.9; with snow the rain term uses
     * the snow boost instead. The result is capped at 2.2.
     */
    private static float computeWeatherBoost(float rainGradient, float thunderGradient, boolean snowActive, float snowBoost) {
        float rainBoost = snowActive ? Mth.clamp(snowBoost, 0.0f, RAIN_WEATHER_BOOST) : RAIN_WEATHER_BOOST;
        float boost = 1.0f + rainGradient * rainBoost + thunderGradient * RAIN_WEATHER_BOOST;
        return Mth.clamp(boost, 1.0f, 2.2f);
    }

    private static boolean isSnowingAt(Level world, BlockPos pos) {
        Biome biome = world.getBiome(pos).value();
        // Biomes without precipitation never snow; otherwise the biome's precipitation at this
        // position and the level's sea level decide.
        if (!biome.hasPrecipitation()) {
            return false;
        }
        return biome.getPrecipitationAt(pos, world.getSeaLevel()) == Biome.Precipitation.SNOW;
    }

    /**
     * Stage of the last entry in the main level's destruction set for this position, or -1 when
     * there is none or no level.
     */
    private static int getFallbackCrumbleStage(BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return -1;
        }
        SortedSet<BlockDestructionProgress> states = client.level.destructionProgress().get(pos.asLong());
        if (states == null || states.isEmpty()) {
            return -1;
        }
        BlockDestructionProgress info = states.last();
        return info != null ? info.getProgress() : -1;
    }

    /**
     * One raycast wind sample with the counts and lengths shown on the debug overlay; openness is
     * 0 or 1 as produced by sampling.
     */
    private record WindSample(float openness, float dirX, float dirZ, int originClearCount, int floorClearCount,
                              boolean hasFloor, boolean usedFloorRays, float raycastLength,
                              double downRayLength, double floorHitY, boolean hasSkyLight, boolean skylightBlocked) {
    }

    /**
     * Raycast result before the sky-light flags are added.
     */
    private record WindRaycastSample(float openness, float dirX, float dirZ, int originClearCount, int floorClearCount,
                                     boolean hasFloor, boolean usedFloorRays, float raycastLength,
                                     double downRayLength, double floorHitY) {
    }

    /**
     * Floor block and the absolute height of its collision top.
     */
    private record FloorHit(BlockPos pos, double hitY) {
    }
}
