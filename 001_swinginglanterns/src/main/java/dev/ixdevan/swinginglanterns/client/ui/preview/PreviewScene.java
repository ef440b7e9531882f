package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.client.ui.anim.Easing;
import dev.ixdevan.swinginglanterns.client.ui.anim.Tween;
import dev.ixdevan.swinginglanterns.client.ui.state.UiStateStore;
import dev.ixdevan.swinginglanterns.client.ui.theme.Theme;
import dev.ixdevan.swinginglanterns.client.util.AddonSwingMath;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.client.util.LanternPhaseOffset;
import dev.ixdevan.swinginglanterns.config.LanternConfig;
import dev.ixdevan.swinginglanterns.config.option.ConfigField;
import dev.ixdevan.swinginglanterns.config.option.ConfigFields;
import dev.ixdevan.swinginglanterns.physics.PreviewPhysicsWorld;

import java.util.List;
import java.util.Map;

/**
 * The preview scene: resolves the set of shown bodies, steps wind and dynamics for them, and writes
 * each frame's poses onto a double-buffered {@link PreviewFrame}. Also answers hit tests and
 * pushes, gusts and blasts from the panel. All maths is float.
 */
public final class PreviewScene {

    /** The tint multiplied over the beam and bodies at full night. */
    public static final int NIGHT_TINT = 0xFF7380B3;
    /** How far the lantern model is shifted relative to its own pivot, in blocks. */
    public static final float LANTERN_BODY_LIFT = 0.03125f;
    /** The kick a gust gives each pushable body along the view right, scaled by its wind response. */
    public static final double GUST_IMPULSE = 0.035;
    /** The preview blast's speed at a Force of 1.0. */
    public static final double BLAST_SPEED = 1.46;
    /** The preview blast's reach in blocks at a Radius of 1.0. */
    public static final double BLAST_REACH = 2.5;
    /** How far below the beam the preview blast bursts. */
    public static final float BLAST_DROP = 3f;
    /** How far to the left, along the view right, the preview blast bursts. */
    public static final float BLAST_LEFT = 1.5f;
    /** The smallest on-screen hit radius of a body, so a far-zoomed body stays clickable. */
    public static final float MIN_HIT_RADIUS_PX = 7f;
    /** Padding factor applied to a body's screen reach for its hit radius and outline. */
    static final float DEMO_OUTLINE_PAD = 1.1f;
    /** The length of one chain link, in blocks. */
    private static final float CHAIN_LINK_LENGTH = 1f;
    /** How much of the camera's forward direction is mixed into a click's push direction. */
    public static final float CLICK_FORWARD_SHARE = 0.35f;
    /** Time constant the beam span eases toward its target with. */
    private static final float BEAM_TAU_MS = 60f;
    /** Duration of the hover-config blend. */
    private static final float HOVER_BLEND_MS = 250f;
    /** Duration of the night fade. */
    private static final float NIGHT_FADE_MS = 600f;

    /** The sign text line width, in pixels, below which the text is scaled up. */
    public static final float SIGN_TEXT_MAX_LINE_PX = 52f;
    /** The largest scale the sign text is given. */
    public static final float SIGN_TEXT_MAX_SCALE = 1.5f;

    // Half widths of each body kind, in blocks.
    static final float LANTERN_HALF_WIDTH = 0.1875f;
    static final float BELL_HALF_WIDTH = 0.25f;
    static final float SIGN_HALF_WIDTH = 0.4375f;
    static final float CHAIN_HALF_WIDTH = 0.09375f;
    static final float CUSTOM_HALF_WIDTH = 0.5f;
    /**
     * How far a body can swing sideways per block of its hanging depth: the beam's reach covers
     * the body's half width plus this times its depth.
     */
    static final float SWAY_ROOM_PER_BLOCK = 0.10f;
    static final float CHAIN_SWAY_ROOM_PER_BLOCK = 0.28f;
    static final float SIGN_SWAY_ROOM_PER_BLOCK = 0.05f;
    /** Half the depth of the camera's fit box around the bodies. */
    static final float BODY_HALF_DEPTH = 0.25f;
    /** Half the beam's depth. */
    static final float BEAM_HALF_DEPTH = 0.5f;
    /** The most the beam reaches past the outermost body on each side. */
    static final float BEAM_OVERHANG = 0.35f;
    static final float BEAM_FRAME_GAP_PX = 2f;
    /** How far right of the reach's far end the wind hook sits. */
    static final float HOOK_GAP = 0.35f;
    static final float HOOK_HALF_WIDTH = 0.2f;

    /**
     * The scale the sign text is drawn at: short text is scaled up toward
     * {@link #SIGN_TEXT_MAX_SCALE}, otherwise 1.
     */
    public float signTextScale() {
        // Short text is scaled up but never down. For example, 26 px gives 52 / 26 = 2, capped at
        // 1.5; 40 px gives 1.3; 104 px gives 1. A width of 0 or empty text leaves the scale at 1.
        if (signTextOwnPart() && signTextWidth > 0 && !signText.isEmpty()) {
            return Math.max(1f, Math.min(SIGN_TEXT_MAX_SCALE,
                    SIGN_TEXT_MAX_LINE_PX / signTextWidth));
        }
        return 1f;
    }

    /** Whether the sign text is drawn as a part of its own that can be scaled. */
    private boolean signTextOwnPart() {
        // With a board model the text is always its own part. Without one, it is only its own part
        // while the separate text item can be drawn.
        return capabilities.signBoardModel() || signTextApart();
    }

    /**
     * Whether the sign text is drawn as a separate SIGN_TEXT item: only without a board model,
     * with sign text available and not failed.
     */
    private boolean signTextApart() {
        return !capabilities.signBoardModel()
                && capabilities.signText()
                && !health.failed(PreviewBlock.SIGN_TEXT);
    }

    // Block-space centre the sign text is scaled about.
    static final float SIGN_TEXT_CENTRE_X = 0.5f;
    static final float SIGN_TEXT_CENTRE_Y = 0.375f;
    static final float SIGN_TEXT_CENTRE_Z = 0.5f;

    // =================================================================================================
    // COLLABORATORS
    // =================================================================================================

    private final PreviewBodies.Source source;
    private final PreviewWind wind = new PreviewWind();
    private final PreviewCamera camera = new PreviewCamera();
    private final KinematicDynamics kinematic = new KinematicDynamics();
    /** Built lazily, once physics is first enabled. */
    private PreviewDynamics physics;
    /**
     * This is always either kinematic or physics, starting as kinematic.
     */
    private PreviewDynamics active;
    /** Which blocks failed to build, shared by both frames. */
    private final PreviewFrame.Health health = new PreviewFrame.Health();

    /**
     * Writes always go to back, and frame() always reads front. Both share one health, so a failed
     * block is skipped in both.
     */
    private PreviewFrame front;
    private PreviewFrame back;

    /** Indexed by dynamics slot. */
    private final PreviewBody[] bodies = new PreviewBody[PreviewDynamics.MAX_BODIES];

    // =================================================================================================
    // PROBE INPUTS
    // =================================================================================================

    private Map<PreviewBlock, Object> states = Map.of();
    private PreviewCapabilities capabilities = PreviewCapabilities.NONE;
    private String signText = "";
    private int signTextWidth;
    private String demoModId;
    private UiStateStore.Sky sky = UiStateStore.Sky.CLEAR;
    private boolean night;
    private boolean roof;
    private String focusTypeId;
    private boolean hookWanted;
    private float fitInsetBottom;

    // =================================================================================================
    // PROBE OUTPUTS
    // =================================================================================================

    private boolean probed;
    private boolean probeAgain;
    private int probedSettingsVersion;
    /**
     * -1 never equals a size, so slowTick keeps marking a probe until the first probe records the
     * real count.
     */
    private int probedTypeCount = -1;
    private List<SwingingType<?>> watched = List.of();
    private boolean[] watchedOn = new boolean[0];
    private int hiddenTypes;
    private boolean officialMissing;

    // =================================================================================================
    // CLOCK
    // =================================================================================================

    private double timeTicks;
    private long nowMs;
    private boolean firstUpdate = true;

    /** The beam's eased span along X, in blocks. */
    private float beamX0 = -1f;
    private float beamX1 = 1f;

    // =================================================================================================
    // PREVIEWED VALUES
    // =================================================================================================

    private final Tween nightBlend = new Tween(0f);
    private final Tween hoverBlend = new Tween(1f);
    private final LanternConfig hoverFrom = new LanternConfig();
    private final LanternConfig hoverTo = new LanternConfig();
    private boolean hoverFromLive = true;
    private boolean hoverToLive = true;
    private final LanternConfig blended = new LanternConfig();
    private final LanternConfig defaults = new LanternConfig();
    /**
     * This starts as defaults, so push, blast and config() have a config before the first update.
     */
    private LanternConfig lastConfig = defaults;

    // =================================================================================================
    // PER-UPDATE OUTPUTS
    // =================================================================================================

    private float hookSceneX;
    private float hookX;
    private float hookY;
    private boolean hookVisible;

    private boolean signFallback;
    private float signFallbackX;
    private float signFallbackY;
    private float signFallbackSize;

    private boolean addonsStill;

    private float blastScreenX;
    private float blastScreenY;
    private float blastScreenReach;

    // =================================================================================================
    // SCRATCH (hot path allocates nothing)
    // =================================================================================================

    private final float[] segment = new float[6];
    private final float[] work = new float[16];
    private final double[] hingePush = new double[2];
    /** Screen x of the nearest point on the body's hit path that hitDistanceSq last found. */
    private float nearestX;

    // =================================================================================================
    // LIFECYCLE
    // =================================================================================================

    public PreviewScene() {
        this(PreviewBodies.LIVE);
    }

    public PreviewScene(PreviewBodies.Source source) {
        this.source = source;
        this.front = new PreviewFrame(health);
        this.back = new PreviewFrame(health);
        this.active = kinematic;
    }

    // =================================================================================================
    // INPUTS
    // =================================================================================================

    /** Caller-registered block states; a new map marks the body set for a new probe. */
    public void setStates(Map<PreviewBlock, Object> states) {
        Map<PreviewBlock, Object> next = states != null ? states : Map.of();
        // This compares by identity. Mutating the same map and passing it again does not trigger a
        // probe, while any new instance does, even with equal contents.
        if (next != this.states) {
            this.states = next;
            probeAgain = true;
        }
    }

    /** Changed capabilities mark the body set for a new probe. */
    public void setCapabilities(PreviewCapabilities capabilities) {
        PreviewCapabilities next = PreviewCapabilities.orNone(capabilities);
        if (!next.equals(this.capabilities)) {
            this.capabilities = next;
            probeAgain = true;
        }
    }

    public PreviewCapabilities capabilities() {
        return capabilities;
    }

    public void setSignText(String text) {
        setSignText(text, 0);
    }

    /** @param textWidthPx the text's width in pixels the auto-fit scale reads; 0 turns the fit off. */
    public void setSignText(String text, int textWidthPx) {
        this.signText = text != null ? text : "";
        // A negative width becomes 0, which turns the fit off.
        this.signTextWidth = Math.max(0, textWidthPx);
    }

    /**
     * Point the preview's bodies at one mod's types; null restores every registered type. A
     * change marks the body set for a new probe.
     */
    public void setDemo(String modId) {
        // This is a null-safe inequality, so a repeated null or an equal id does not trigger a
        // probe.
        if (modId == null ? demoModId != null : !modId.equals(demoModId)) {
            demoModId = modId;
            probeAgain = true;
        }
    }

    public String demoModId() {
        return demoModId;
    }

    public void setEnvironment(UiStateStore.Sky sky, boolean night, boolean roof) {
        this.sky = sky != null ? sky : UiStateStore.Sky.CLEAR;
        this.night = night;
        this.roof = roof;
    }

    /** @param typeId the type whose body the camera focuses on, or null to fit the whole lineup. */
    public void setFocusType(String typeId) {
        this.focusTypeId = typeId;
    }

    /** Pixels at the viewport's bottom covered by something drawn over it: the fit centres in what
     * remains. */
    public void setFitInsetBottom(float px) {
        // Negative and NaN values become 0.
        this.fitInsetBottom = px > 0f ? px : 0f;
    }

    /** Whether the wind hook is shown right of the beam. */
    public void setHookWanted(boolean wanted) {
        this.hookWanted = wanted;
    }

    /**
     * Preview a hovered config, blending from the current state toward it; null blends back to the
     * live config. A re-hover continues from wherever the blend stands. {@code instant} lands
     * without easing.
     */
    public void setHoverConfig(LanternConfig config, boolean instant) {
        // This returns early when nothing changes: null while already heading to live, or a config
        // whose content equals the current target. So an equal new instance does not restart the
        // blend.
        if (config == null ? hoverToLive : !hoverToLive && hoverTo.contentEquals(config)) {
            return;
        }
        // If the blend has landed on the live config, it starts from live and follows live edits.
        // Otherwise it starts from a snapshot: the landed hover config, or the config last shown
        // mid-blend, so a re-hover continues without a jump.
        boolean landed = !hoverBlend.running(nowMs);
        if (landed && hoverToLive) {
            hoverFromLive = true;
        } else {
            // lastConfig may be the reused blended scratch, so it is copied here before the next
            // effective() overwrites it.
            hoverFrom.copyFrom(landed ? hoverTo : lastConfig);
            hoverFromLive = false;
        }
        hoverToLive = config == null;
        if (config != null) hoverTo.copyFrom(config);
        if (instant) hoverBlend.snap(1f);
        else hoverBlend.start(0f, 1f, nowMs, HOVER_BLEND_MS, Easing.LINEAR);
    }

    /** Whether a hover config is being previewed instead of the live one. */
    public boolean hoverPreviewing() {
        return !hoverToLive;
    }

    /** Marks the body set for a new probe when the number of registered types changed. */
    public void slowTick() {
        // Only the count is compared, so a registry that swaps one type for another of the same
        // count does not trigger a probe from here.
        int count = source.registeredTypes().size();
        if (count != probedTypeCount) probeAgain = true;
    }

    // =================================================================================================
    // THE PER-FRAME UPDATE
    // =================================================================================================

    /**
     * Advance the whole preview one frame: probe if dirty, ease values, step wind and dynamics,
     * write the poses onto the back frame, then swap the frames.
     *
     * @param config        the panel's live config
     * @param dtMs          this frame's delta
     * @param nowMs         this frame's wall-clock, the eased values' time base
     * @param reducedMotion when on, eased values land on their targets at once
     * @param ambient       passed on to the camera update
     */
    public void update(LanternConfig config, float dtMs, long nowMs, int x0, int y0, int x1, int y1,
            boolean reducedMotion, boolean ambient) {
        this.nowMs = nowMs;
        LanternConfig live = config != null ? config : defaults;
        LanternConfig cfg = effective(live, nowMs);
        this.lastConfig = cfg;

        chooseBackend(cfg);
        // A new body set is resolved on the first update, after an input change, after a settings
        // version change, or when a watched type's switch flips.
        if (!probed || probeAgain || source.settingsVersion() != probedSettingsVersion || switchesMoved()) {
            probe();
        }

        // Under reduced motion, a 10000 ms step makes presence fades land at once. timeTicks still
        // advances by the real delta, so the wind keeps moving.
        float step = reducedMotion ? 10000f : Math.max(0f, dtMs);
        // One tick is 50 ms, so a 16 ms frame adds 0.32 ticks. Negative deltas add nothing.
        timeTicks += Math.max(0f, dtMs) / 50.0;

        // With reduced motion the fade has zero duration, so it lands at once.
        nightBlend.retarget(night ? 1f : 0f, nowMs, reducedMotion ? 0f : NIGHT_FADE_MS, Easing.LINEAR);

        wind.update(cfg, sky, night, roof, timeTicks);

        // A body that is no longer wanted is removed once its presence has faded out. Every other
        // body takes its sway from the wind; lanterns and chains sway on the lantern path.
        boolean stillAddons = false;
        addonsStill = false;
        for (int i = 0; i < bodies.length; i++) {
            PreviewBody body = bodies[i];
            if (body == null) continue;
            body.presence.step(step);
            // A body is dropped only when it is unwanted, its fade has settled and it is
            // effectively zero. Its slot is cleared in both backends, so a body that later reuses
            // the index starts from a clean state.
            if (!body.wanted && body.presence.settled() && body.presence.value() <= 0.001f) {
                kinematic.clearBody(i);
                // Physics is built lazily, so it may not exist yet.
                if (physics != null) physics.clearBody(i);
                bodies[i] = null;
                continue;
            }
            LanternBodyProfile profile = body.profile;
            boolean lanternPath = swaysLikeALantern(body.kind());
            // Bodies on the lantern path ignore their own time scale and use 1.0.
            wind.sway(body.sway, cfg, timeTicks, body.links, profile.windResponse(),
                    lanternPath ? 1.0 : profile.timeScale(), body.phaseOffset(),
                    active.windSuppression(i), profile.twist(), lanternPath);
            if (!lanternPath && stillAddons) {
                addonsStill = true;
                active.setWind(i, 0f, 0f);
                body.twistRadians = 0f;
            } else {
                active.setWind(i, body.sway.tiltX, body.sway.tiltZ);
                // Sway twist comes in degrees, and the poses take radians.
                body.twistRadians = (float) Math.toRadians(body.sway.twistDegrees);
            }
        }

        // Advance runs once every body's wind has been set for this frame.
        active.advance(timeTicks, cfg);

        int width = Math.max(1, x1 - x0);
        int height = Math.max(1, y1 - y0);
        // Fit into the part of the viewport not covered at the bottom, capped at a quarter of it.
        float inset = Math.max(0f, Math.min(fitInsetBottom, height * 0.25f));
        // For example, with a height of 400 and an inset of 150, the inset is capped at 100, the
        // fit height is 300, and the centre moves up by 50 px.
        int fitHeight = Math.max(1, Math.round(height - inset));
        layOutBeam(step, reducedMotion, width, fitHeight);
        camera.update(nowMs, Math.max(0f, dtMs), width, fitHeight, (x0 + x1) * 0.5f,
                (y0 + y1) * 0.5f - inset * 0.5f, ambient);

        writeFrame(x0, y0, x1, y1);

        firstUpdate = false;
    }

    /** The current published frame. */
    public PreviewFrame frame() {
        return front;
    }

    public PreviewFrame.Health health() {
        return health;
    }

    /** Whether a body of this kind sways on the lantern path: lanterns and chains. */
    static boolean swaysLikeALantern(PreviewBody.Kind kind) {
        return kind == PreviewBody.Kind.LANTERN
                || kind == PreviewBody.Kind.CHAIN;
    }

    // =================================================================================================
    // EASED VALUES
    // =================================================================================================

    private LanternConfig effective(LanternConfig live, long now) {
        LanternConfig target = hoverToLive ? live : hoverTo;
        float t = hoverBlend.value(now);
        // Once landed, the target itself is returned. Otherwise the reused blended object is
        // returned, so a config() read is only valid until the next update.
        if (t >= 1f) return target;
        // Other fields switch at the halfway point; ungated float fields interpolate.
        LanternConfig from = hoverFromLive ? live : hoverFrom;
        // Fields that are not floats, or are gated, take the 'from' side before t = 0.5 and the
        // target from there on. Ungated floats are then overwritten with a linear mix. For
        // example, at t = 0.25 a field going from 2 to 6 reads 3.
        blended.copyFrom(t < 0.5f ? from : target);
        List<ConfigField> fields = ConfigFields.ALL;
        for (int i = 0, n = fields.size(); i < n; i++) {
            ConfigField field = fields.get(i);
            if (field.kind() != ConfigField.Kind.FLOAT || field.gate() != ConfigField.Gate.NONE) {
                continue;
            }
            float a = field.getNumber(from);
            float b = field.getNumber(target);
            field.setNumber(blended, a + (b - a) * t);
        }
        return blended;
    }

    // =================================================================================================
    // BACKEND SELECTION
    // =================================================================================================

    private void chooseBackend(LanternConfig cfg) {
        boolean wantPhysics = cfg.physicsEnabled;
        // The physics world is built the first time physics is enabled and kept afterwards, so
        // turning physics off and on again reuses it.
        if (wantPhysics && physics == null) physics = new PreviewPhysicsWorld();
        PreviewDynamics next = wantPhysics && physics != null ? physics : kinematic;
        if (next == active) return;
        active = next;
        // Switching backends resets the new one and registers every body it holds, including ones
        // still fading out, in their current slots.
        active.reset();
        for (int i = 0; i < bodies.length; i++) {
            PreviewBody body = bodies[i];
            if (body != null) {
                active.setBody(i, body.profile, body.links, body.kind() == PreviewBody.Kind.LANTERN);
            }
        }
    }

    // =================================================================================================
    // THE PROBE (registry + watched switches + block states -> the body set)
    // =================================================================================================

    private boolean switchesMoved() {
        for (int i = 0; i < watchedOn.length; i++) {
            // watched and watchedOn come from the same probe result, so they line up by index.
            if (source.switchedOn(watched.get(i)) != watchedOn[i]) return true;
        }
        return false;
    }

    private void probe() {
        boolean first = !probed;
        probed = true;
        probeAgain = false;
        probedSettingsVersion = source.settingsVersion();
        probedTypeCount = source.registeredTypes().size();

        PreviewBodies.Result result = PreviewBodies.resolve(source, states, capabilities.signBoardModel(), demoModId);

        watched = result.watched();
        watchedOn = result.watchedOn();
        hiddenTypes = result.hiddenTypes();
        officialMissing = result.officialMissing();

        // Every body is unwanted until the new set names it; unwanted ones fade out.
        for (PreviewBody body : bodies) {
            if (body != null) body.wanted = false;
        }
        for (PreviewBodies.Spec spec : result.specs()) {
            PreviewBody body = find(spec);
            if (body == null) {
                int index = freeIndex();
                // With all six slots taken, the spec is skipped for this probe. It can take a slot
                // on a later probe, once a faded body has been dropped.
                if (index < 0) continue;
                body = new PreviewBody(spec.kind(), spec.slot(), index,
                        LanternPhaseOffset.forPosition(spec.slot() * 3, 64, 7));
                bodies[index] = body;
                // Lanterns and every body of the first probe appear at once; later ones fade in.
                body.presence.snap(first || spec.kind() == PreviewBody.Kind.LANTERN ? 1f : 0f);
            }
            body.wanted = true;
            // A body that was fading out and is named again turns back toward full presence from
            // wherever its fade stands.
            body.presence.setTarget(1f);
            // Take everything from the current spec, so a changed type doesn't keep old values.
            body.profile = spec.profile();
            body.links = spec.links();
            body.typeId = spec.typeId();
            body.modId = spec.modId();
            body.demo = spec.demo();
            body.customState = spec.customState();
            boolean lantern = spec.kind() == PreviewBody.Kind.LANTERN;
            // Both backends get the body, so a later backend switch finds it registered. Physics
            // only gets it once it has been built.
            kinematic.setBody(body.dynamicsIndex(), spec.profile(), spec.links(), lantern);
            if (physics != null) physics.setBody(body.dynamicsIndex(), spec.profile(), spec.links(), lantern);
        }
        for (PreviewBody body : bodies) {
            if (body != null && !body.wanted) body.presence.setTarget(0f);
        }
    }

    private PreviewBody find(PreviewBodies.Spec spec) {
        for (PreviewBody body : bodies) {
            // A body is matched by kind, slot, demo flag and type id. A changed type id creates a
            // new body, and the old one fades out.
            if (body != null && body.kind() == spec.kind() && body.slot() == spec.slot()
                    && body.demo == spec.demo()
                    && (spec.typeId() == null ? body.typeId == null
                    : spec.typeId().equals(body.typeId))) {
                return body;
            }
        }
        return null;
    }

    private int freeIndex() {
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] == null) return i;
        }
        return -1;
    }

    // =================================================================================================
    // THE BEAM + THE CAMERA FIT
    // =================================================================================================

    /** Fits the camera to the wanted bodies' reach, eases the beam span and places the hook. */
    private void layOutBeam(float step, boolean reducedMotion, int width, int height) {
        // The reach along X covers each wanted body's half width plus its sway room per block of
        // depth; slots are 1.1 blocks apart.
        float reachX0 = Float.POSITIVE_INFINITY;
        float reachX1 = Float.NEGATIVE_INFINITY;
        // Starting at 1 keeps at least one block of depth in the fit box, even with no bodies.
        int maxDepth = 1;
        for (PreviewBody body : bodies) {
            if (body == null || !body.wanted) continue;
            int depth = body.links + 1;
            float x = (float) (body.slot() * PreviewBodies.SLOT_SPACING);
            // For example, a lantern in slot 2 with 1 link has depth 2, sits at x = 2.2 and
            // reaches 0.1875 + 0.1 × 2 = 0.3875 each side, giving a reach from 1.8125 to 2.5875.
            float half = halfWidth(body.kind()) + swayRoom(body.kind()) * depth;
            reachX0 = Math.min(reachX0, x - half);
            reachX1 = Math.max(reachX1, x + half);
            maxDepth = Math.max(maxDepth, depth);
        }
        // With no wanted bodies, the bounds stay infinite, so the reach falls back to one lantern
        // width around x = 0.
        if (reachX0 > reachX1) {
            reachX0 = -LANTERN_HALF_WIDTH;
            reachX1 = LANTERN_HALF_WIDTH;
        }
        hookVisible = hookWanted;
        // The hook's place is computed even when the hook is hidden, so hookSceneX always follows
        // the reach.
        float hook = reachX1 + HOOK_GAP;
        if (hookVisible) reachX1 = hook + HOOK_HALF_WIDTH;
        // The fit box runs from the deepest body's depth up to the beam top at y = 1. It snaps on
        // the first update and under reduced motion.
        camera.setFitBox(reachX0, -maxDepth, -BODY_HALF_DEPTH, reachX1, 1f, BODY_HALF_DEPTH,
                nowMs, firstUpdate || reducedMotion);
        // The beam reaches past the outermost bodies by a capped overhang, as far as the view allows.
        float overhang = Math.max(0f,
                Math.min(BEAM_OVERHANG,
                        camera.spareAlongX(width, height, 0.5f, BEAM_FRAME_GAP_PX)));
        // The overhang lies between 0 and BEAM_OVERHANG, limited by the spare width the camera
        // reports.
        float targetX0 = reachX0 - overhang;
        float targetX1 = reachX1 + overhang;
        if (firstUpdate || reducedMotion) {
            beamX0 = targetX0;
            beamX1 = targetX1;
        } else {
            // Each end eases toward its target with a 60 ms time constant.
            beamX0 = Easing.approach(beamX0, targetX0, step, BEAM_TAU_MS);
            beamX1 = Easing.approach(beamX1, targetX1, step, BEAM_TAU_MS);
        }
        // Focus the camera on the focused type's body, halfway down its hanging depth.
        PreviewBody focused = focusTypeId != null ? bodyOfType(focusTypeId) : null;
        if (focused != null) {
            // The focus point is halfway down the body's hanging depth. For example, with 3 links
            // it sits at y = -2.
            float depth = focused.links + 1;
            camera.focusOn((float) (focused.slot() * PreviewBodies.SLOT_SPACING), -depth * 0.5f, 0f,
                    nowMs, reducedMotion);
        } else {
            camera.clearFocus(nowMs, reducedMotion);
        }
        hookSceneX = hook;
    }

    /** Per-block sideways swing room of a body kind. */
    static float swayRoom(PreviewBody.Kind kind) {
        return switch (kind) {
            case CHAIN -> CHAIN_SWAY_ROOM_PER_BLOCK;
            case SIGN -> SIGN_SWAY_ROOM_PER_BLOCK;
            default -> SWAY_ROOM_PER_BLOCK;
        };
    }

    /** Half the width of a body kind, in blocks. */
    static float halfWidth(PreviewBody.Kind kind) {
        return switch (kind) {
            case CHAIN -> CHAIN_HALF_WIDTH;
            case SIGN -> SIGN_HALF_WIDTH;
            case LANTERN -> LANTERN_HALF_WIDTH;
            case BELL -> BELL_HALF_WIDTH;
            default -> CUSTOM_HALF_WIDTH;
        };
    }

    /** The first wanted body of a type, or null when none is shown. */
    private PreviewBody bodyOfType(String typeId) {
        for (PreviewBody body : bodies) {
            if (body != null && body.wanted && typeId.equals(body.typeId)) return body;
        }
        return null;
    }

    // =================================================================================================
    // THE FRAME WRITE (project, place, publish)
    // =================================================================================================

    private void writeFrame(int x0, int y0, int x1, int y1) {
        PreviewFrame frame = back;
        float[] view = camera.view();
        frame.begin(x0, y0, x1, y1, camera.scale(), camera.originX(), camera.originY(), view, signText);
        // The tint is lerped from -1, which has every channel full and leaves colours unchanged.
        float night = nightBlend.value(nowMs);
        // The night tint dims everything; with night light on, past half night the light drops too.
        int tint = night > 0f ? Theme.lerpArgb(-1, NIGHT_TINT, night) : -1;
        // Only with the night-light capability, and only past half night, do the beam and bodies
        // take the lower light value. The lantern never does (see its case below).
        int light = capabilities.nightLight() && night >= 0.5f
                ? PreviewFrame.NIGHT_LIGHT
                : PreviewFrame.FULL_BRIGHT;

        // The beam gets whatever of the 20 frame items the bodies leave over.
        int bodyParts = 0;
        for (PreviewBody body : bodies) {
            if (body != null) bodyParts += partsOf(body);
        }
        // The span is floored at 0.5 blocks, so the block width stays positive.
        float span = Math.max(0.5f, beamX1 - beamX0);
        // The frame holds at most 20 items, and the beam gets what the bodies leave. For example,
        // a span of 4.6 rounds to 5 blocks; if the bodies use 17 items, that drops to 3 blocks of
        // 1.53 each. The beam never gets fewer than 1 block, even when the bodies already use all
        // 20, and then frame.add may refuse it.
        int beamBlocks = Math.max(1, Math.min(Math.round(span), PreviewFrame.MAX_PARTS - bodyParts));
        if (!health.failed(PreviewBlock.BEAM)) {
            float blockWidth = span / beamBlocks;
            for (int i = 0; i < beamBlocks; i++) {
                int at = frame.add(PreviewBlock.BEAM, light, tint, null);
                if (at < 0) break;
                float[] poses = frame.poses();
                PreviewMath.copy(view, 0, poses, at);
                PreviewMath.translate(poses, at, beamX0 + i * blockWidth, 0f, -0.5f);
                // Only X is scaled, so each beam block is stretched to blockWidth while keeping
                // full height and depth.
                PreviewMath.scale(poses, at, blockWidth, 1f, 1f);
            }
        }

        // Reset before the bodies write, since a sign without a drawn board sets it below.
        signFallback = false;

        for (PreviewBody body : bodies) {
            if (body != null) writeBody(frame, body, light, tint);
        }

        // The wind hook follows the reach's right end on screen.
        if (hookVisible) {
            hookX = camera.screenX(hookSceneX, 0f, 0f);
            hookY = camera.screenY(hookSceneX, 0f, 0f);
        }

        // Publish: swap the frames.
        PreviewFrame done = back;
        back = front;
        front = done;
    }

    /** How many frame items a body takes this frame. */
    private int partsOf(PreviewBody body) {
        return switch (body.kind()) {
            // These counts must match what writeBody adds for each kind, or the beam's share of
            // the 20 items is wrong. Bodies still fading out are counted too.
            case CHAIN, LANTERN -> body.links + 1;
            // Board, renderer and separate text are counted under the same tests writeBody uses,
            // so a failed block frees its item for the beam.
            case SIGN -> { boolean board = signBoardDrawn(); boolean renderer = signRendererShown(board);
                    yield (board ? 1 : 0) + (renderer ? 1 : 0) + (renderer && signTextApart() ? 1 : 0); }
            case BELL -> 1 + (bellBodyDrawn() ? 1 : 0);
            default   -> 1 + body.links;
        };
    }

    // The draw tests below are shared by partsOf and writeBody.
    private boolean bellBodyDrawn() {
        return capabilities.blockEntityParts() && !health.failed(PreviewBlock.BELL_BODY);
    }

    private boolean signRendererDrawn() {
        // With a board model, the renderer needs the sign-text capability. Without one, it needs
        // block entity parts.
        return capabilities.signBoardModel()
            ? capabilities.signText() && !health.failed(PreviewBlock.SIGN_BER)
            : capabilities.blockEntityParts() && !health.failed(PreviewBlock.SIGN_BER);
    }

    /** Whether the sign's board model is drawn. */
    private boolean signBoardDrawn() {
        return capabilities.signBoardModel() && !health.failed(PreviewBlock.SIGN_BOARD);
    }

    /** Whether the sign's renderer part is drawn: with a board model only over a drawn board. */
    private boolean signRendererShown(boolean board) {
        // With a board model, the renderer is only drawn over a drawn board.
        return signRendererDrawn() && (board || !capabilities.signBoardModel());
    }

    /** Writes one body's parts into the frame and updates its screen position, hit radius and outline. */
    private void writeBody(PreviewFrame frame, PreviewBody body, int light, int tint) {
        int index = body.dynamicsIndex();
        LanternBodyProfile profile = body.profile;
        int links = body.links;
        float slotX = (float) (body.slot() * PreviewBodies.SLOT_SPACING);
        float blockX = slotX - 0.5f;
        // The body's block sits links + 1 below the beam. For example, with 2 links it is at y =
        // -3.
        float blockY = -(links + 1);
        float blockZ = -0.5f;

        // A body that is not fully present is lifted up by the missing share of its depth.
        float presence = Math.max(0f, Math.min(1f, body.presence.value()));
        // A body that is not fully present hangs higher by the missing share of its depth. For
        // example, presence 0.25 with 1 link lifts it by 0.75 × 2 = 1.5 blocks. Segments that then
        // start above the beam top are skipped in addHung, so a fading body sinks into the beam.
        body.lift = (1f - presence) * (links + 1);

        body.pivotX = blockX + (float) profile.pivotOffsetX();
        body.pivotY = blockY + links + (float) profile.pivotOffsetY() + body.lift;
        body.pivotZ = blockZ + (float) profile.pivotOffsetZ();

        // Copy the dynamics' segments (start and direction each), up to 8.
        int count = Math.min(active.segmentCount(index), PreviewDynamics.MAX_SEGMENTS);
        body.segmentCount = count;
        for (int s = 0; s < count; s++) {
            active.segment(index, s, segment);
            System.arraycopy(segment, 0, body.segments, s * 6, 6);
        }
        body.shown = false;
        body.screenPathPoints = 0;
        // Without segments, the body is not shown and has no path. Its screen position, radius and
        // outline keep their last values.
        if (count == 0) return;

        PreviewBlock linkBlock = PreviewBlock.CHAIN_LINK;
        boolean linksOk = !health.failed(linkBlock);

        // Every segment but the last is a chain link.
        int bodySegment = count - 1;
        // Every link block hangs from the top centre of its own block (0.5, 1, 0.5).
        for (int s = 0; s < bodySegment; s++) {
            if (linksOk) {
                addHung(frame, linkBlock, body, s, 0.5f, 1f, 0.5f, 0f, light, tint, null);
            }
        }

        // The last segment carries the body itself.
        int at = bodySegment * 6;
        float startX = body.pivotX + body.segments[at];
        float startY = body.pivotY + body.segments[at + 1];
        float startZ = body.pivotZ + body.segments[at + 2];
        float dirX = body.segments[at + 3];
        float dirY = body.segments[at + 4];
        float dirZ = body.segments[at + 5];
        // The body centre sits between 0.05 and 2 blocks along the last segment's direction.
        float suspension = (float) Math.max(0.05, Math.min(2.0, profile.suspensionLength()));
        body.centreX = startX + dirX * suspension;
        body.centreY = startY + dirY * suspension;
        body.centreZ = startZ + dirZ * suspension;

        float ownPivotX = (float) profile.pivotOffsetX();
        // The body's own pivot takes its X and Z from the shared pivot offset, but its Y from
        // ownPivotOffsetY.
        float ownPivotY = (float) profile.ownPivotOffsetY();
        float ownPivotZ = (float) profile.pivotOffsetZ();
        float twist = body.twistRadians;

        switch (body.kind()) {
            case CHAIN -> {
                if (linksOk) {
                    addHung(frame, linkBlock, body, bodySegment, 0.5f, 1f, 0.5f, twist, light, tint, null);
                }
                body.shown = linksOk;
            }
            case SIGN -> {
                boolean board = signBoardDrawn();
                if (board) {
                    addHung(frame, PreviewBlock.SIGN_BOARD, body, bodySegment, ownPivotX, ownPivotY, ownPivotZ,
                             twist, light, tint, null);
                }
                boolean renderer = signRendererShown(board);
                if (renderer) {
                    int rendererAt = addHung(frame, PreviewBlock.SIGN_BER, body, bodySegment,
                             ownPivotX, ownPivotY, ownPivotZ, twist, light, tint, null);
                    // With a board model the text is part of the renderer item; otherwise it may
                    // be a separate SIGN_TEXT item.
                    int textAt = capabilities.signBoardModel() ? rendererAt : -1;
                    if (rendererAt >= 0 && signTextApart()) {
                        textAt = addHung(frame, PreviewBlock.SIGN_TEXT, body, bodySegment, ownPivotX, ownPivotY, ownPivotZ,
                                 twist, light, tint, null);
                        // This records whether the separate text item got a place in the frame.
                        frame.setSignTextApart(textAt >= 0);
                    }
                    // Scale the text about its centre.
                    float k = signTextScale();
                    if (textAt >= 0 && k != 1f) {
                        float[] poses = frame.poses();
                        // These three steps scale about the text centre, which matches the
                        // SIGN_TEXT_CENTRE constants. Z is left at 1, so the text stays on the
                        // board's plane.
                        PreviewMath.translate(poses, textAt, SIGN_TEXT_CENTRE_X, SIGN_TEXT_CENTRE_Y, SIGN_TEXT_CENTRE_Z);
                        PreviewMath.scale(poses, textAt, k, k, 1f);
                        PreviewMath.translate(poses, textAt, -SIGN_TEXT_CENTRE_X, -SIGN_TEXT_CENTRE_Y, -SIGN_TEXT_CENTRE_Z);
                    }
                }
                // Without a drawn board a fallback is shown at the body centre, at 80% of a block.
                boolean boardShown = board || (renderer && !capabilities.signBoardModel());
                // A board counts as shown if its model is drawn, or if the renderer stands in for
                // it without a board model.
                if (!boardShown) {
                    signFallback = true;
                    signFallbackX = camera.screenX(body.centreX, body.centreY, body.centreZ);
                    signFallbackY = camera.screenY(body.centreX, body.centreY, body.centreZ);
                    // The fallback is 80% of a block, in pixels at the current zoom.
                    signFallbackSize = camera.scale() * 0.8f;
                }
                body.shown = true;
            }
            case LANTERN -> {
                if (!health.failed(PreviewBlock.LANTERN)) {
                    // The lantern always uses the daytime light value and no tint, so it is never
                    // dimmed at night. Lowering its pivot by LANTERN_BODY_LIFT raises the model by
                    // that amount.
                    addHung(frame, PreviewBlock.LANTERN, body, bodySegment,
                             ownPivotX, ownPivotY - LANTERN_BODY_LIFT, ownPivotZ, twist, PreviewFrame.FULL_BRIGHT, PreviewFrame.NO_TINT, null);
                }
                // A lantern counts as shown if either its links or its model can draw.
                body.shown = linksOk || !health.failed(PreviewBlock.LANTERN);
            }
            case BELL -> {
                // The bell frame stands at the body's block, unless lifted above the beam.
                if (!health.failed(PreviewBlock.BELL_FRAME) && blockY + body.lift + 1f <= 1.001f) {
                    // The bell frame is placed at the body's block and lifted with it, but it is
                    // not hung from a segment, so it does not swing.
                    int frameAt = frame.add(PreviewBlock.BELL_FRAME, light, tint, null);
                    if (frameAt >= 0) {
                        float[] poses = frame.poses();
                        PreviewMath.copy(camera.view(), 0, poses, frameAt);
                        PreviewMath.translate(poses, frameAt, blockX, blockY + body.lift, blockZ);
                    }
                }
                if (bellBodyDrawn()) {
                    addHung(frame, PreviewBlock.BELL_BODY, body, bodySegment,
                             ownPivotX, ownPivotY, ownPivotZ, twist, light, tint, null);
                }
                body.shown = bellBodyDrawn();
            }
            default -> {
                if (!health.failed(PreviewBlock.CUSTOM)) {
                    addHung(frame, PreviewBlock.CUSTOM, body, bodySegment, ownPivotX, ownPivotY, ownPivotZ,
                             twist, light, tint, body.customState);
                }
                body.shown = !health.failed(PreviewBlock.CUSTOM);
            }
        }

        // Screen position, hit radius (with a floor so small bodies stay clickable) and outline.
        body.screenX = camera.screenX(body.centreX, body.centreY, body.centreZ);
        body.screenY = camera.screenY(body.centreX, body.centreY, body.centreZ);
        body.screenDepth = camera.depth(body.centreX, body.centreY, body.centreZ);
        float reach = (float) (profile.capsuleRadius() + profile.capsuleHalfLength());
        // For example, with a capsule radius of 0.2 and half length of 0.15 at 40 px per block,
        // the radius is 0.35 × 40 × 1.1 = 15.4 px and the outline pad is 16.94 px. The radius is
        // never below 7 px.
        body.screenRadius = Math.max(MIN_HIT_RADIUS_PX, reach * camera.scale() * DEMO_OUTLINE_PAD);
        float pad = body.screenRadius * DEMO_OUTLINE_PAD;
        body.outlineLeft = body.screenX - pad;
        body.outlineTop = body.screenY - pad;
        body.outlineRight = body.screenX + pad;
        body.outlineBottom = body.screenY + pad;

        // Chains are hit along their path instead of at their centre.
        if (body.kind() == PreviewBody.Kind.CHAIN) {
            // This replaces the circle outline and radius with ones fitted to the chain's path.
            layOutChainPath(body, bodySegment, startX, startY, startZ, dirX, dirY, dirZ);
        }
    }

    /**
     * Projects the chain's path (each segment start plus the last link's end) into the body's screen
     * path that {@link #hitDistanceSq} reads, and sets the hit radius and outline from it.
     */
    private void layOutChainPath(PreviewBody body, int bodySegment, float startX, float startY,
            float startZ, float dirX, float dirY, float dirZ) {
        float[] path = body.screenPath;
        int points = 0;
        // The path holds at most 8 segment starts plus the end point, so screenPath needs 18
        // floats.
        for (int s = 0; s <= bodySegment && points < PreviewDynamics.MAX_SEGMENTS; s++, points++) {
            int at = s * 6;
            float x = body.pivotX + body.segments[at];
            float y = body.pivotY + body.segments[at + 1];
            float z = body.pivotZ + body.segments[at + 2];
            path[points * 2] = camera.screenX(x, y, z);
            path[points * 2 + 1] = camera.screenY(x, y, z);
        }
        // The end point is one link length along the last segment from its start.
        path[points * 2] = camera.screenX(startX + dirX * CHAIN_LINK_LENGTH, startY + dirY * CHAIN_LINK_LENGTH,
                startZ + dirZ * CHAIN_LINK_LENGTH);
        path[points * 2 + 1] = camera.screenY(startX + dirX * CHAIN_LINK_LENGTH, startY + dirY * CHAIN_LINK_LENGTH,
                startZ + dirZ * CHAIN_LINK_LENGTH);
        points++;
        body.screenPathPoints = points;

        // The chain's radius uses only the capsule radius, since its length is covered by the
        // path.
        float radius = Math.max(MIN_HIT_RADIUS_PX, (float) body.profile.capsuleRadius() * camera.scale()
                * DEMO_OUTLINE_PAD);
        body.screenPathRadius = radius;
        float pad = radius * DEMO_OUTLINE_PAD;
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int p = 0; p < points; p++) {
            left = Math.min(left, path[p * 2]);
            right = Math.max(right, path[p * 2]);
            top = Math.min(top, path[p * 2 + 1]);
            bottom = Math.max(bottom, path[p * 2 + 1]);
        }
        body.outlineLeft = left - pad;
        body.outlineTop = top - pad;
        body.outlineRight = right + pad;
        body.outlineBottom = bottom + pad;
    }

    /**
     * Squared screen distance from a point to a body: to its screen path when it has one, otherwise
     * to its screen centre. Sets {@link #nearestX} to the screen x of the nearest point.
     */
    private float hitDistanceSq(PreviewBody body, double x, double y) {
        // With fewer than 2 points there is no path segment, so the hit uses the centre.
        if (body.screenPathPoints < 2) {
            nearestX = body.screenX;
            float dx = (float) (x - body.screenX);
            float dy = (float) (y - body.screenY);
            return dx * dx + dy * dy;
        }
        float best = Float.MAX_VALUE;
        float[] path = body.screenPath;
        for (int p = 0; p + 1 < body.screenPathPoints; p++) {
            float ax = path[p * 2], ay = path[p * 2 + 1];
            float ex = path[p * 2 + 2] - ax, ey = path[p * 2 + 3] - ay;
            float length = ex * ex + ey * ey;
            // A segment of near-zero length projects to its start. Clamping t keeps the nearest
            // point on the segment.
            float t = length > 1e-6f ? (float) (((x - ax) * ex + (y - ay) * ey) / length) : 0f;
            t = Math.max(0f, Math.min(1f, t));
            float px = ax + ex * t, py = ay + ey * t;
            float dx = (float) (x - px), dy = (float) (y - py);
            float d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                nearestX = px;
            }
        }
        return best;
    }

    /** The screen hit radius of a body: its path radius when it has a path, otherwise its circle's. */
    private static float hitRadius(PreviewBody body) {
        return body.screenPathPoints >= 2 ? body.screenPathRadius : body.screenRadius;
    }

    /**
     * Adds one part hung from segment {@code s}: view * translate(segment start) *
     * rotate(down to segment direction) * twist * translate(-ownPivot). Returns the pose offset in
     * the frame, or -1 when the segment starts above the beam, the pose is not finite or the frame
     * is full.
     */
    private int addHung(PreviewFrame frame, PreviewBlock part, PreviewBody body, int s,
            float ownPivotX, float ownPivotY, float ownPivotZ,
            float twist, int light, int tint, Object customState) {
        int at = s * 6;
        float startX = body.pivotX + body.segments[at];
        float startY = body.pivotY + body.segments[at + 1];
        float startZ = body.pivotZ + body.segments[at + 2];
        // The 1.001 bound is the beam top (y = 1) plus a small tolerance. Parts whose segment
        // starts above it are not drawn, which hides the lifted share of a fading body.
        if (startY > 1.001f) return -1;
        float[] pose = work;
        PreviewMath.copy(camera.view(), 0, pose, 0);
        PreviewMath.translate(pose, 0, startX, startY, startZ);
        PreviewMath.rotateDownTo(pose, 0, body.segments[at + 3], body.segments[at + 4], body.segments[at + 5]);
        if (twist != 0f) PreviewMath.rotateY(pose, 0, twist);
        PreviewMath.translate(pose, 0, -ownPivotX, -ownPivotY, -ownPivotZ);
        // A non-finite pose is refused before frame.add, so it uses no frame item.
        if (!PreviewMath.isFinite(pose, 0)) return -1;

        // frame.add returns -1 once the frame is full, and no pose is copied then.
        int offset = frame.add(part, light, tint, customState);
        if (offset >= 0) PreviewMath.copy(pose, 0, frame.poses(), offset);
        return offset;
    }

    // =================================================================================================
    // HIT TESTING + INTERACTION
    // =================================================================================================

    /** Whether the active dynamics simulate. */
    public boolean simulates() {
        return active.simulates();
    }

    /** The pushable body under a screen point, the one nearest the camera on overlap; null if none. */
    public PreviewBody bodyAt(double x, double y) {
        PreviewBody best = null;
        for (PreviewBody body : bodies) {
            if (body == null || !body.pushable()) continue;
            float radius = hitRadius(body);
            if (hitDistanceSq(body, x, y) <= radius * radius) {
                // On overlap, the smaller screen depth wins; this is taken as nearer the camera.
                if (best == null || body.screenDepth < best.screenDepth) best = body;
            }
        }
        return best;
    }

    /** Pushes a body away from the side of it that was clicked. */
    public boolean push(PreviewBody body, double clickX, double clickY, LanternConfig config) {
        if (body == null || !body.pushable()) return false;
        // nearestX is shared scratch that any earlier hit test may have set, so it is recomputed
        // for this body and click.
        hitDistanceSq(body, clickX, clickY); // refresh nearestX against the current projection
        float radius = hitRadius(body);
        // The click's offset from the nearest hit point is measured in hit radii. For example,
        // with a radius of 10 px, a click 5 px right of it gives 0.5, and the body is pushed
        // toward the view's left.
        float off = radius > 0f ? (float) ((clickX - nearestX) / radius) : 0f;
        return pushAway(body, off, config);
    }

    /**
     * Pushes a body along the view right, away from the clicked side, with a share of the camera's
     * forward mixed in; a hinged body is pushed across its hinge.
     *
     * @param offsetX the click's offset from the nearest hit point, in hit radii; positive is right
     */
    private boolean pushAway(PreviewBody body, float offsetX, LanternConfig config) {
        // An offset of 0, as testPush passes, counts as a click on the left and pushes along the
        // view right.
        float side = offsetX > 0f ? -1f : 1f;
        float dirX = camera.rightX() * side + camera.forwardX() * CLICK_FORWARD_SHARE;
        float dirZ = camera.rightZ() * side + camera.forwardZ() * CLICK_FORWARD_SHARE;
        LanternBodyProfile profile = body.profile;
        // A hinged body's push direction is replaced by one across its hinge, before normalising.
        if (profile != null && profile.hinged()) {
            AddonSwingMath.acrossHinge(dirX, dirZ, profile.hingeX(), profile.hingeZ(), hingePush);
            dirX = (float) hingePush[0];
            dirZ = (float) hingePush[1];
        }
        float length = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        // The negated comparison also returns false for a NaN length, so no hit is sent with a
        // non-finite direction.
        if (!(length > 1e-6f)) return false;
        // The push is horizontal only; its y component is always zero.
        return active.hit(body.dynamicsIndex(), dirX / length, 0.0, dirZ / length,
                config != null ? config : lastConfig);
    }

    /** Starts a wind gust and, when simulating, kicks every pushable body along the view right. */
    public void gust() {
        wind.gust(timeTicks);
        // The wind gust always starts, but bodies are only kicked when the backend simulates.
        if (!active.simulates()) return;
        for (PreviewBody body : bodies) {
            if (body != null && body.pushable()) {
                // For example, a body with a wind response of 2 is kicked with 0.07.
                active.gust(body.dynamicsIndex(), camera.rightX(), camera.rightZ(),
                        GUST_IMPULSE * body.profile.windResponse());
            }
        }
    }

    /**
     * Sets off an explosion burst below and to the left of the beam that pushes every pushable
     * body, when simulating and the burst is enabled. Returns whether it burst.
     */
    public boolean blast(LanternConfig config) {
        LanternConfig cfg = config != null ? config : lastConfig;
        if (!active.simulates() || !cfg.physicsExplosionBurstEnabled) return false;
        // The burst origin turns with the camera's right. For example, with right = (1, 0), it
        // sits at (-1.5, -3, 0).
        float originX = -BLAST_LEFT * camera.rightX();
        float originY = -BLAST_DROP;
        float originZ = -BLAST_LEFT * camera.rightZ();
        // Force and Radius are clamped to the range 0 to 3, and a non-finite value counts as 1.
        // For example, a Force of 2 gives a speed of 2.92.
        double speed = BLAST_SPEED * clampScale(cfg.physicsExplosionBurstForce);
        double reach = BLAST_REACH * clampScale(cfg.physicsExplosionBurstRadius);
        for (PreviewBody body : bodies) {
            if (body == null || !body.pushable()) continue;
            // Each body gets its offset from the burst origin to its centre.
            active.blast(body.dynamicsIndex(), body.centreX - originX, body.centreY - originY,
                    body.centreZ - originZ, reach, speed);
        }
        // The burst's position and reach on screen at the current zoom.
        blastScreenX = camera.screenX(originX, originY, originZ);
        blastScreenY = camera.screenY(originX, originY, originZ);
        // Reach in blocks times pixels per block gives the on-screen radius.
        blastScreenReach = (float) reach * camera.scale();
        return true;
    }

    private static double clampScale(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(3f, value)) : 1;
    }

    /** Pushes the lantern body, if there is one. */
    public boolean testPush(LanternConfig config) {
        PreviewBody lantern = lantern();
        if (lantern == null) return false;
        return pushAway(lantern, 0f, config);
    }

    /** Resets the dynamics, the wind and every body's sway. */
    public void resetSimulation() {
        // Only the active backend is reset. Presence and the body set stay as they are.
        active.reset();
        wind.reset();
        for (PreviewBody body : bodies) {
            if (body != null) body.sway.reset();
        }
    }

    /** Releases the states held by both frames. */
    public void release() {
        front.releaseStates();
        back.releaseStates();
    }

    // =================================================================================================
    // ACCESSORS
    // =================================================================================================

    public PreviewCamera camera() {
        return camera;
    }

    public PreviewWind wind() {
        return wind;
    }

    public LanternConfig config() {
        return lastConfig;
    }

    public double timeTicks() {
        return timeTicks;
    }

    public float nightAmount() {
        return nightBlend.value(nowMs);
    }

    public PreviewBody body(int index) {
        // The index runs from 0 to 5 and matches the dynamics slot. Empty slots return null.
        return bodies[index];
    }

    /** The first lantern body, or null when there is none. */
    public PreviewBody lantern() {
        for (PreviewBody body : bodies) {
            if (body != null && body.kind() == PreviewBody.Kind.LANTERN) return body;
        }
        return null;
    }

    /** The first body of a kind, or null when there is none. */
    public PreviewBody body(PreviewBody.Kind kind) {
        for (PreviewBody body : bodies) {
            if (body != null && body.kind() == kind) return body;
        }
        return null;
    }

    /** The first wanted demo body, or null when there is none. */
    public PreviewBody demoBody() {
        for (PreviewBody body : bodies) {
            if (body != null && body.demo && body.wanted) return body;
        }
        return null;
    }

    public int hiddenTypes() {
        return hiddenTypes;
    }

    public boolean officialMissing() {
        return officialMissing;
    }

    public boolean hookVisible() {
        return hookVisible;
    }

    public float hookScreenX() {
        return hookX;
    }

    public float hookScreenY() {
        return hookY;
    }

    /** Whether a sign without a drawn board needs a fallback drawn this frame. */
    public boolean signFallback() {
        return signFallback;
    }

    public float signFallbackX() {
        return signFallbackX;
    }

    public float signFallbackY() {
        return signFallbackY;
    }

    public float signFallbackSize() {
        return signFallbackSize;
    }

    /** Whether non-lantern bodies were held still this frame. */
    public boolean addonsStill() {
        return addonsStill;
    }

    /** The last blast's screen position and reach, in pixels. */
    public float blastScreenX() {
        return blastScreenX;
    }

    public float blastScreenY() {
        return blastScreenY;
    }

    public float blastScreenReach() {
        return blastScreenReach;
    }
}
