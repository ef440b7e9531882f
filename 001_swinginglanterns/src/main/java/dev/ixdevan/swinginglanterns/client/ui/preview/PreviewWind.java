package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.client.ui.state.UiStateStore;
import dev.ixdevan.swinginglanterns.config.LanternConfig;

/**
 * Minecraft-free wind model for the UI preview. It derives exposure, wind direction, lean,
 * speed and weather boost from the preview sky, time of day, roof state and config, and
 * integrates per-lantern sway through a {@link Sway} state object.
 *
 * <p>Targets are eased over the configured transition time and the weather boost is
 * smoothed, so nothing hard-cuts at a boundary.
 */
public final class PreviewWind {

    /**
     * At speed 1 and rotation 1 the phase gains 0.1 rad per tick, so sin(a) repeats about every 63
     * ticks.
     */
    public static final float BASE_PHASE_SPEED = 0.1f;
    /** Boost added by rain (and by thunder). */
    public static final float RAIN_WEATHER_BOOST = 0.60f;
    public static final float NIGHT_WIND_BOOST = 1.10f;
    /** Extra speed per unit of weather boost above 1. */
    public static final float WEATHER_SPEED_MULTIPLIER = 0.35f;
    public static final float THUNDER_SPEED_MULTIPLIER = 2.0f;
    /** Cap for the precipitation boost. */
    public static final float MAX_PRECIPITATION_BOOST = 2.20f;
    public static final float MAX_WEATHER_BOOST = 3.0f;
    public static final float MAX_ROTATION_MULTIPLIER = 2.0f;
    /** Upper bound of the configured directional lean. */
    public static final float MAX_DIRECTIONAL_LEAN = 2.0f;
    /** Lowest wind blend while a hit settles the body; it never fully freezes. */
    public static final float HIT_WIND_BLEND_MIN = 0.12f;
    /**
     * Wind blend change per tick: fast toward a hit, slow back to full wind.
     */
    public static final float HIT_WIND_BLEND_APPLY_RATE_PER_TICK = 0.16f;
    public static final float HIT_WIND_BLEND_RELEASE_RATE_PER_TICK = 0.025f;
    /** Largest time step per update, in ticks. */
    public static final double MAX_STEP_TICKS = 10.0;

    /**
     * Wrap range for the accumulated sway phase. It is a multiple of 2&pi; for every
     * periodic shape used in {@link #sway}, so wrapping stays continuous while keeping the
     * phase from growing without bound.
     */
    public static final double PHASE_WRAP_RANGE = Math.PI * 40.0;

    /** Horizontal wind direction vector at full exposure. */
    public static final float WIND_DIR_X = 0.6f;
    public static final float WIND_DIR_Z = -0.4f;

    /** Momentary gust: peak multiplier and rise/decay times in ms. */
    public static final float GUST_PEAK = 2.2f;
    public static final float GUST_RISE_MS = 250.0f;
    public static final float GUST_DECAY_MS = 1150.0f;

    private boolean initialised;
    private double lastTicks;
    private float exposure;
    private float exposureStart;
    private float exposureTarget;
    private double exposureStartTicks;
    private float dirX;
    private float dirZ;
    private float dirStartX;
    private float dirStartZ;
    private float dirTargetX;
    private float dirTargetZ;
    private double dirStartTicks;
    private float lean;
    private float leanStart;
    private float leanTarget;
    private double leanStartTicks;
    private float speedMultiplier;
    private float speedStart;
    private float speedTarget;
    private double speedStartTicks;
    private float weatherBoost = 1.0f;
    private boolean rainActive;
    private boolean snowActive;
    private boolean thunderActive;
    private boolean outdoors = true;
    /** Time in ms (ticks * 50) a momentary gust was triggered, NaN when none is active. */
    private double gustStartMs = Double.NaN;
    private float gust = 1.0f;

    /**
     * Only clears the wind state and gust; the next update snaps to fresh targets. Sway objects
     * keep their own state.
     */
    public void reset() {
        initialised = false;
        gustStartMs = Double.NaN;
        gust = 1.0f;
    }

    public void update(LanternConfig cfg, UiStateStore.Sky sky, boolean night, boolean roof, double timeTicks) {
        // A null sky is treated as clear.
        UiStateStore.Sky displaySky = sky != null ? sky : UiStateStore.Sky.CLEAR;
        boolean outdoors = !roof;
        boolean indoorTransform = cfg.windMoveIndoors && roof;
        float targetExposure = outdoors ? 1.0f : cfg.windMoveIndoors
                ? clamp(cfg.windIndoorIntensity, 0.0f, 2.0f) : 0.0f;
        float targetDirX = outdoors ? WIND_DIR_X : 0.0f;
        float targetDirZ = outdoors ? WIND_DIR_Z : 0.0f;
        boolean precipitation = displaySky != UiStateStore.Sky.CLEAR;
        boolean snow = displaySky == UiStateStore.Sky.SNOW;
        float rainGradient = precipitation ? 1.0f : 0.0f;
        float thunderGradient = displaySky == UiStateStore.Sky.STORM ? 1.0f : 0.0f;
        boolean thunder = thunderGradient > 0.0f;
        boolean stormy = precipitation || thunder || snow;
        // A null mode behaves as OUTDOOR_ONLY.
        LanternConfig.WeatherEffectMode weatherMode = cfg.weatherEffectMode != null
                ? cfg.weatherEffectMode : LanternConfig.WeatherEffectMode.OUTDOOR_ONLY;
        boolean weatherApplies = weatherMode != LanternConfig.WeatherEffectMode.OFF
                && (outdoors || indoorTransform && cfg.windWeatherBoostIndoors);
        float targetBoost = 1.0f;
        if (weatherApplies && stormy) {
            targetBoost = precipitationBoost(rainGradient, thunderGradient,
                    snow, clamp(cfg.windSnowBoost, 0.0f, 0.6f));
        }
        // The night boost applies even when weather does not, and is clamped afterwards. For
        // example, 2.2 * 1.1 = 2.42.
        if (cfg.windNightBoost && night) targetBoost *= NIGHT_WIND_BOOST;
        targetBoost = clamp(targetBoost, 1.0f, MAX_WEATHER_BOOST);
        // With rain the boost is 1.6, so speed is sqrt(1.6) * (1 + 0.6 * 0.35), about 1.53.
        float targetSpeed = targetSpeedMultiplier(targetBoost, weatherApplies, thunder);
        if (indoorTransform) targetSpeed *= clamp(cfg.windIndoorSpeed, 0.0f, 2.0f);
        // Lean only happens outdoors in rain or storm, never in snow or indoors.
        float targetLean = weatherApplies && outdoors && !snow && (precipitation || thunder) ? 1.0f : 0.0f;

        // The first update after construction or reset snaps every eased value to its target, so
        // the preview never eases in from zero.
        if (!initialised) {
            initialised = true;
            lastTicks = timeTicks;
            exposureTarget = targetExposure;
            exposureStart = targetExposure;
            exposure = targetExposure;
            exposureStartTicks = timeTicks;
            dirTargetX = targetDirX; dirStartX = targetDirX; dirX = targetDirX;
            dirTargetZ = targetDirZ; dirStartZ = targetDirZ; dirZ = targetDirZ;
            dirStartTicks = timeTicks;
            leanTarget = targetLean; leanStart = targetLean; lean = targetLean;
            leanStartTicks = timeTicks;
            speedTarget = targetSpeed; speedStart = targetSpeed; speedMultiplier = targetSpeed;
            speedStartTicks = timeTicks;
            weatherBoost = targetBoost;
        }
        // Snow forces lean to zero at once, with no easing, and the retarget below is skipped so
        // the forced zero is not restarted from a stale lean.
        if (snow) {
            lean = 0.0f;
            leanTarget = 0.0f;
            leanStart = 0.0f;
            leanStartTicks = timeTicks;
        }
        // Retargets restart the ease from the current value, not the old start, so a change
        // mid-transition continues smoothly.
        if (Math.abs(targetExposure - exposureTarget) > 0.0001f) {
            exposureStart = exposure;
            exposureTarget = targetExposure;
            exposureStartTicks = timeTicks;
        }
        if (Math.abs(targetDirX - dirTargetX) > 0.0001f
                || Math.abs(targetDirZ - dirTargetZ) > 0.0001f) {
            dirStartX = dirX; dirStartZ = dirZ;
            dirTargetX = targetDirX; dirTargetZ = targetDirZ;
            dirStartTicks = timeTicks;
        }
        if (!snow && Math.abs(targetLean - leanTarget) > 0.0001f) {
            leanStart = lean;
            leanTarget = targetLean;
            leanStartTicks = timeTicks;
        }
        if (Math.abs(targetSpeed - speedTarget) > 0.0001f) {
            speedStart = speedMultiplier;
            speedTarget = targetSpeed;
            speedStartTicks = timeTicks;
        }

        // This step only drives the boost smoothing; the eased values use absolute time.
        double deltaTicks = clampStep(timeTicks - lastTicks);
        lastTicks = timeTicks;
        float transitionTicks = clamp(cfg.windExposureTransitionSeconds,
                0.0f, 10.0f) * 20.0f;
        float nextExposure = lerp(progress(timeTicks, exposureStartTicks, transitionTicks),
                exposureStart, exposureTarget);
        // Exposure snaps to exactly 0 so a fully sheltered preview has no residual sway.
        if (targetExposure == 0.0f && nextExposure < 0.001f) nextExposure = 0.0f;
        exposure = nextExposure;
        float dirProgress = progress(timeTicks, dirStartTicks, transitionTicks);
        dirX = clamp(lerp(dirProgress, dirStartX, dirTargetX), -1.0f, 1.0f);
        dirZ = clamp(lerp(dirProgress, dirStartZ, dirTargetZ), -1.0f, 1.0f);
        lean = snow ? 0.0f : clamp(lerp(progress(timeTicks, leanStartTicks, transitionTicks),
                leanStart, leanTarget), 0.0f, 1.0f);
        speedMultiplier = lerp(progress(timeTicks, speedStartTicks, transitionTicks), speedStart, speedTarget);

        float current = clamp(weatherBoost, 1.0f, MAX_WEATHER_BOOST);
        float smoothing = clamp(cfg.windSmoothing, 0.0f, 1.0f);
        // Frame-rate independent smoothing: with smoothing 0.1, one tick gives alpha 0.1 and two
        // ticks give 0.19. Smoothing 0 means the boost jumps to its target.
        float alpha = smoothing <= 0.0f ? 1.0f : (float) (1.0 - Math.pow(1.0 - smoothing, deltaTicks));
        float nextBoost = alpha >= 1.0f ? targetBoost : lerp(alpha, current, targetBoost);
        // Snaps the last 1% so calm weather settles exactly at 1 instead of approaching it
        // forever.
        if (targetBoost == 1.0f && Math.abs(nextBoost - 1.0f) < 0.01f) nextBoost = 1.0f;
        weatherBoost = nextBoost;
        rainActive = precipitation;
        snowActive = snow;
        thunderActive = thunder;
        this.outdoors = outdoors;
        // Gust timing runs in ms derived from ticks (50 ms per tick).
        gust = gustAt(timeTicks * 50.0);
    }

    /** Starts one brief, quickly decaying gust at the given time. */
    public void gust(double timeTicks) {
        // A new gust replaces any gust still running.
        gustStartMs = timeTicks * 50.0;
    }

    /** Momentary gust envelope: eases from 1 up to {@link #GUST_PEAK} and back, never below 1. */
    public float gustMultiplier() {
        return gust;
    }

    private float gustAt(double nowMs) {
        if (Double.isNaN(gustStartMs)) return 1.0f;
        double t = nowMs - gustStartMs;
        // The whole gust lasts 1400 ms (28 ticks). A start in the future reports 1 but stays
        // armed; only a finished gust is cleared.
        if (t < 0 || t >= GUST_RISE_MS + GUST_DECAY_MS) {
            if (t >= GUST_RISE_MS + GUST_DECAY_MS) gustStartMs = Double.NaN;
            return 1.0f;
        }
        float envelope;
        if (t < GUST_RISE_MS) {
            float u = (float) (t / GUST_RISE_MS);
            // Smoothstep rise: at t = 125 ms, u = 0.5 and the envelope is 0.5, giving a multiplier
            // of 1.6.
            envelope = u * u * (3.0f - 2.0f * u);
        } else {
            float u = (float) ((t - GUST_RISE_MS) / GUST_DECAY_MS);
            float inv = 1.0f - u;
            // The decay mirrors the rise with inv = 1 - u, so the envelope starts at 1 where the
            // rise ended and eases to 0 with no jump.
            envelope = inv * inv * (3.0f - 2.0f * inv);
        }
        return 1.0f + (GUST_PEAK - 1.0f) * envelope;
    }

    /** Per-lantern integrator state. */
    public static final class Sway {
        double phase;
        double lastTicks = Double.NaN;
        double lastBlendTicks = Double.NaN;
        /**
         * Smoothed observed-contact wind multiplier. It eases into hit settling instead of
         * snapping back to 1.0 when the body stops being blended down.
         */
        float windBlend = 1.0f;
        // Outputs, read back by the renderer.
        public float tiltX;
        public float tiltZ;
        public float yawDegrees;
        public float spinDegrees;
        public float twistDegrees;
        public float windFactor;

        public void reset() {
            phase = 0.0;
            lastTicks = Double.NaN;
            lastBlendTicks = Double.NaN;
            windBlend = 1.0f;
            tiltX = tiltZ = yawDegrees = spinDegrees = twistDegrees = windFactor = 0.0f;
        }

        public double phase() {
            return phase;
        }

        public float windBlend() {
            return windBlend;
        }
    }

    /**
     * Advance one lantern and write its sway into {@code sway}. {@code chainLinks > 0}
     * dials the body response down, while {@code windSuppression} blends the wind down
     * toward {@link #HIT_WIND_BLEND_MIN}. For non-lantern bodies {@code twist} scales the
     * combined yaw+spin twist.
     */
    public void sway(Sway sway, LanternConfig cfg, double timeTicks, int chainLinks,
            double windResponse, double timeScale, float phaseOffset, float windSuppression,
            double twist, boolean lantern) {
        float rotationSpeed = speedMultiplier * chainSpeedScale(chainLinks) * (float) timeScale;
        // The phase advances by elapsed ticks times speed, so changes in speed never jump the shape.
        double speedScale = Math.max(0.0f, cfg.speed);
        // The first call on a Sway starts its phase at 0 without advancing. Later calls with no
        // elapsed time or a backward step leave the phase unchanged.
        if (Double.isNaN(sway.lastTicks)) {
            sway.lastTicks = timeTicks;
            sway.phase = 0.0;
        } else {
            double dtTicks = timeTicks - sway.lastTicks;
            sway.lastTicks = timeTicks;
            if (dtTicks > 0.0) {
                // Capped so a long pause does not leap the phase forward.
                dtTicks = Math.min(dtTicks, MAX_STEP_TICKS);
                sway.phase = wrapPhase(sway.phase + dtTicks * speedScale
                        * Math.max(0.0f, rotationSpeed) * BASE_PHASE_SPEED);
            }
        }
        // Suppression 0 keeps the full wind (1) and suppression 1 gives HIT_WIND_BLEND_MIN.
        float direct = lerp(clamp(windSuppression, 0.0f, 1.0f),
                1.0f, HIT_WIND_BLEND_MIN);
        float blend = updateWindBlend(sway, timeTicks, direct);
        float a = (float) sway.phase + phaseOffset;
        float wind = exposure * weatherBoost * (float) windResponse * gust;

        float tiltX = (float) Math.sin(a) * cfg.amplitudeX * wind;
        float tiltZ = (float) Math.cos(a * 0.85f + 1.2f) * cfg.amplitudeZ * wind;

        float dirMag = clamp((Math.abs(dirX) + Math.abs(dirZ)) * 0.5f, 0.0f, 1.0f);
        float leanGain = clamp(cfg.windDirectionalLean, 0.0f, MAX_DIRECTIONAL_LEAN) * lean
                * chainLeanScale(chainLinks);
        if (lean > 0.0f && dirMag > 0.0f) {
            // Lean adds a tilt about the axis across the wind: dirZ drives tiltX and -dirX drives
            // tiltZ. At full exposure dirMag is (0.6 + 0.4) / 2 = 0.5.
            tiltX += dirZ * cfg.amplitudeX * wind * leanGain * dirMag;
            tiltZ -= dirX * cfg.amplitudeZ * wind * leanGain * dirMag;
        }
        float chainFactor = chainSwingScale(chainLinks);
        if (chainLinks > 0) {
            // Both axes get the same scale, so the swing direction is kept and only its size is
            // limited.
            tiltX *= chainTiltScale(chainLinks, cfg.amplitudeX, cfg.amplitudeZ, wind, leanGain, dirMag) * chainFactor;
            tiltZ *= chainTiltScale(chainLinks, cfg.amplitudeX, cfg.amplitudeZ, wind, leanGain, dirMag) * chainFactor;
        }
        // Scale both swing axes by the hit blend.
        tiltX *= blend;
        tiltZ *= blend;
        // Rotation (yaw + spin) follows the total wind factor, capped by config and scaled by the hit blend.
        float rot = wind * clamp(cfg.windRotationMultiplier, 0.0f, MAX_ROTATION_MULTIPLIER) * blend;
        sway.tiltX = tiltX;
        sway.tiltZ = tiltZ;
        if (lantern) {
            // The floors keep some yaw and spin on long chains even when chainFactor drops toward
            // 0.30.
            sway.yawDegrees = (float) Math.sin(a * 0.5f + 0.8f) * cfg.yawAmplitude * rot * Math.max(0.7f, chainFactor);
            sway.spinDegrees = (float) Math.sin(a * 1.2f + 2.0f) * cfg.spinAmplitude * rot * Math.max(0.6f, chainFactor);
            sway.twistDegrees = sway.yawDegrees + sway.spinDegrees;
        } else {
            // Non-lantern bodies get no yaw/spin, only a combined twist scaled by twist.
            sway.yawDegrees = 0.0f;
            sway.spinDegrees = 0.0f;
            // A twist of zero or below gives no twist.
            sway.twistDegrees = twist > 0.0
                    ? ((float) Math.sin(a * 0.5f + 0.8f) * cfg.yawAmplitude
                            + (float) Math.sin(a * 1.2f + 2.0f) * cfg.spinAmplitude) * rot * (float) twist
                    : 0.0f;
        }
        sway.windFactor = wind;
    }

    private static float updateWindBlend(Sway sway, double timeTicks, float target) {
        float clampedTarget = clamp(target, HIT_WIND_BLEND_MIN, 1.0f);
        if (Double.isNaN(sway.lastBlendTicks)) {
            sway.lastBlendTicks = timeTicks;
            sway.windBlend = clampedTarget;
            return clampedTarget;
        }
        double dtTicks = clampStep(timeTicks - sway.lastBlendTicks);
        sway.lastBlendTicks = timeTicks;
        float current = clamp(sway.windBlend, HIT_WIND_BLEND_MIN, 1.0f);
        // When no time has passed, the blend goes straight to its target instead of stepping.
        if (Math.abs(clampedTarget - current) <= 0.0001f || dtTicks <= 0.0) {
            sway.windBlend = clampedTarget;
            return clampedTarget;
        }
        // From 0.12, release to 1 takes about 35 ticks, while applying from 1 takes about 5.5
        // ticks.
        float rate = clampedTarget < current
                ? HIT_WIND_BLEND_APPLY_RATE_PER_TICK
                : HIT_WIND_BLEND_RELEASE_RATE_PER_TICK;
        float step = rate * (float) dtTicks;
        sway.windBlend = clampedTarget < current
                ? Math.max(clampedTarget, current - step)
                : Math.min(clampedTarget, current + step);
        return sway.windBlend;
    }

    public float exposure() {
        return exposure;
    }

    public float weatherBoost() {
        return weatherBoost;
    }

    public float speedMultiplier() {
        return speedMultiplier;
    }

    public float leanFactor() {
        return lean;
    }

    public float windDirX() {
        return dirX;
    }

    public float windDirZ() {
        return dirZ;
    }

    public boolean rainActive() {
        return rainActive;
    }

    public boolean snowActive() {
        return snowActive;
    }

    public boolean thunderActive() {
        return thunderActive;
    }

    public boolean outdoors() {
        return outdoors;
    }

    public static float precipitationBoost(float rainGradient, float thunderGradient,
            boolean snow, float snowBoost) {
        float rainBoost = snow ? clamp(snowBoost, 0.0f, 0.6f)
                : RAIN_WEATHER_BOOST;
        // Snow replaces the rain boost and thunder adds on top, so a storm gives 1 + 0.6 + 0.6 =
        // 2.2, the cap.
        float boost = 1.0f + rainGradient * rainBoost + thunderGradient * RAIN_WEATHER_BOOST;
        return clamp(boost, 1.0f, MAX_PRECIPITATION_BOOST);
    }

    public static float targetSpeedMultiplier(float weatherBoost, boolean weatherApplies,
            boolean thunder) {
        // Speed grows with the square root of the boost plus a gentle linear term;
        // active thunder pins it to a fixed speed.
        float speed = (float) Math.sqrt(Math.max(1.0f, weatherBoost));
        speed *= 1.0f + Math.max(0.0f, weatherBoost - 1.0f) * WEATHER_SPEED_MULTIPLIER;
        // Thunder pins the speed to 2.0, replacing the computed value, but only while weather
        // applies and the boost is above 1.
        if (thunder && weatherApplies && weatherBoost > 1.0f) speed = THUNDER_SPEED_MULTIPLIER;
        return speed;
    }

    public static float chainSwingScale(int chainLinks) {
        if (chainLinks <= 0) return 1.0f;
        // One link gives 1 / 1.12 = 0.89. The 0.30 floor is reached at 20 links.
        return clamp(1.0f / (1.0f + chainLinks * 0.12f), 0.30f, 1.0f);
    }

    public static float chainSpeedScale(int chainLinks) {
        if (chainLinks <= 0) return 1.0f;
        int capped = Math.min(chainLinks, 6);
        // Links are capped at 6, so the scale bottoms out at 1 / sqrt(2.5), about 0.63.
        return clamp(1.0f / (float) Math.sqrt(1.0f + capped * 0.25f), 0.35f, 1.0f);
    }

    public static float chainLeanScale(int chainLinks) {
        if (chainLinks <= 0) return 1.0f;
        // One link gives 0.69. The 0.10 floor is reached at 20 links.
        return clamp(1.0f / (1.0f + chainLinks * 0.45f), 0.10f, 1.0f);
    }

    /**
     * Pre-render guardrail for long chains: scales the tilt down so the strongest swing,
     * including lean, stays within the chain's pre-render tilt limit.
     */
    public static float chainTiltScale(int chainLinks, float amplitudeX, float amplitudeZ,
            float wind, float lean, float directional) {
        if (chainLinks <= 0 || wind <= 0.0f) return 1.0f;
        float limitDegrees = chainPreRenderTiltLimit(chainLinks);
        // The lean term is capped at 3, so the strongest swing assumed is four times the amplitude
        // times wind.
        float strongestLean = clamp(Math.abs(lean) * directional, 0.0f, 3.0f);
        float maxTilt = Math.max(amplitudeX * wind * (1.0f + strongestLean),
                amplitudeZ * wind * (1.0f + strongestLean));
        if (maxTilt <= 0.001f || maxTilt <= limitDegrees) return 1.0f;
        return clamp(limitDegrees / maxTilt, 0.05f, 1.0f);
    }

    static float chainRenderedTiltLimit(int chainLinks) {
        if (chainLinks <= 0) return 34.0f;
        float renderedRadius = 0.28125f;
        float archSpan = chainLinks + 0.5f;
        // With 1 link the span is 1.5, the sag 0.375 rad (21.5 degrees), and times 1.55 that gives
        // 33.3, clamped to 30. With 4 links the result is about 11.1 degrees.
        float signedSag = 2.0f * renderedRadius / Math.max(0.1f, archSpan);
        return clamp((float) Math.toDegrees(signedSag) * 1.55f, 5.0f, 30.0f);
    }

    static float chainPreRenderTiltLimit(int chainLinks) {
        float renderedLimit = chainRenderedTiltLimit(chainLinks);
        // The tilt limit is applied before chainFactor scales the tilt, so it is divided by that
        // factor. With 4 links, 11.1 / 0.676 gives about 16.4 degrees.
        float preRenderLimit = renderedLimit / Math.max(0.001f, chainSwingScale(chainLinks));
        return clamp(preRenderLimit, renderedLimit, 52.0f);
    }

    /** Keep total phase travel bounded to a wide scalar range without making shapes discontinuous. */
    static double wrapPhase(double phase) {
        // Java's % keeps the dividend's sign, so both branches are needed to fold the result into
        // [-20π, 20π).
        double wrapped = phase % PHASE_WRAP_RANGE;
        double half = PHASE_WRAP_RANGE * 0.5;
        if (wrapped >= half) {
            wrapped -= PHASE_WRAP_RANGE;
        } else if (wrapped < -half) {
            wrapped += PHASE_WRAP_RANGE;
        }
        return wrapped;
    }

    private static double clampStep(double dt) {
        // A backward time step counts as zero.
        return dt < 0.0 ? 0.0 : Math.min(dt, MAX_STEP_TICKS);
    }

    private static float progress(double now, double start, float span) {
        return span <= 0.0f ? 1.0f : clamp((float) ((now - start) / span), 0.0f, 1.0f);
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
