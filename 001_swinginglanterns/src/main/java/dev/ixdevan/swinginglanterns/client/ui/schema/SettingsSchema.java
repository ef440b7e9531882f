/*
 * Builds an immutable, data-only layout of the settings screen for one Features set and answers
 * questions about it. The constructor first lets the nested Rows class declare every OptionSpec
 * row once. The page methods (quickSetup, swing, weather, physics, performance) then place those
 * rows into per-page SectionSpec lists, dropping rows whose feature gate is off and any section
 * left empty. From that layout it derives the pages in PageId order, the rows each page owns as
 * home, the shown rows and each page's advanced-row count, and the query methods only read these.
 * standard() caches the BUILD schema once across threads, while build() makes a fresh schema on
 * each call.
 */
package dev.ixdevan.swinginglanterns.client.ui.schema;

import dev.ixdevan.swinginglanterns.config.option.ConfigField;
import dev.ixdevan.swinginglanterns.config.option.ConfigFields;
import dev.ixdevan.swinginglanterns.config.preset.PresetFamily;
import dev.ixdevan.swinginglanterns.config.preset.Presets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A declarative description of the settings screen: every page, every section on it, every row in
 * that section, and the rule that enables that row. It is built from the {@link Features} it is given
 * and holds data only.
 *
 * <p>A row reaches the screen only through a section declared here, and each row names its one home
 * page with {@link OptionSpec#page()}; other pages may show it as a mirror.
 */
public final class SettingsSchema {

    /** Lazily built schema for {@link Features#BUILD}. */
    private static volatile SettingsSchema standard;

    /**
     * Which optional features this build has. {@code physics()} decides where the pass-through row
     * appears, while {@code playerPassThrough()} decides whether rows gated on it are shown at all.
     */
    public record Features(boolean physics, boolean playerPassThrough, boolean debugOverlay, boolean addonsUi) {

        /** The feature set this build ships with. */
        public static final Features BUILD = new Features(true, true, false, false);

        /** Same as the full constructor with the add-ons UI shown. */
        public Features(boolean physics, boolean playerPassThrough, boolean debugOverlay) {
            // Fills addonsUi with true, so a set made this way shows the add-ons strip on the
            // Quick page, unlike BUILD, which passes false.
            this(physics, playerPassThrough, debugOverlay, true);
        }

        /**
         * Returns a new set that differs only in addonsUi; records are immutable, so the receiver
         * is unchanged.
         */
        public Features withAddonsUi(boolean addonsUi) {
            return new Features(physics, playerPassThrough, debugOverlay, addonsUi);
        }

        /**
         * Exhaustive switch expression over the gate enum with no default, so a new Gate constant
         * will not compile until it gets a case here. NONE passes in every feature set. addOptions
         * calls this to drop rows whose gate is off.
         */
        public boolean has(ConfigField.Gate gate) {
            return switch (gate) {
                case NONE -> true;
                case PHYSICS -> physics;
                case PASS_THROUGH -> playerPassThrough;
                case DEBUG_OVERLAY -> debugOverlay;
            };
        }
    }

    /** Section ids. */
    public static final String ESSENTIALS = "essentials";
    /**
     * Section ids are unique only within a page. PHYSICS names a section on both the physics and
     * performance pages, and PLAYERS names one on the swing or physics page, so every lookup by id
     * also needs the page. Some string values differ from their constant names, for example
     * SWING_ADVANCED is "advanced", and lookups compare the strings.
     */
    public static final String MOVEMENT = "movement";
    public static final String PLAYERS = "players";
    public static final String SWING_ADVANCED = "advanced";
    public static final String WEATHER_AND_NIGHT = "weather";
    public static final String INDOORS = "indoors";
    public static final String FADES = "fades";
    public static final String PHYSICS = "physics";
    public static final String HITS = "hits";
    public static final String EXPLOSIONS = "physics_explosions";
    public static final String PENDULUM = "physics_pendulum";
    public static final String HITS_IN_DETAIL = "physics_hand";
    public static final String PHYSICS_TIMING = "physics_timing";
    public static final String SKY_CHECK = "sky_check";
    public static final String DIAGNOSTICS = "diagnostics";
    public static final String TIP = "tip";
    public static final String ADDON_STRIP = "addon_strip";
    public static final String ADDON_CARDS = "cards";
    /**
     * Lang key of the text in the performance page's tip section, which is added only when the
     * build has physics.
     */
    public static final String KEY_TIP_PERFORMANCE = "gui.swinginglanterns.tip.performance";

    // ----- the field inventory -----------------------------------------------------------------
    /** Config fields that are stored in the file but have no control on the screen. */
    public static final List<String> FILE_ONLY_FIELDS = ConfigFields.FILE_ONLY_FIELD_NAMES;

    // ----- construction ------------------------------------------------------------------------

    private final Features features;
    /**
     * Every row Rows built, in add order, including rows whose gate fails or whose home page has
     * no layout.
     */
    private final List<OptionSpec> declared;
    /**
     * Id-to-row map over every declared row; the ids are checked for uniqueness while it is
     * filled.
     */
    private final Map<String, OptionSpec> byId;
    /**
     * Pages that have a layout, in PageId ordinal order.
     */
    private final List<PageId> pages;
    /**
     * Holds a key only for laid-out pages; a missing page reads as null here, and sections() turns
     * that into an empty list.
     */
    private final Map<PageId, List<SectionSpec>> sections;
    /**
     * Rows that their home page lists in one of its sections, ordered by page, then section, then
     * row, each row once.
     */
    private final List<OptionSpec> options;
    private final Map<PageId, List<OptionSpec>> homeOptions;
    /**
     * Per page, the count of every row placed in an advanced section of that page, mirrored rows
     * included.
     */
    private final Map<PageId, Integer> advancedCounts;
    /**
     * The same rule instance Rows gives the physics-dependent rows and the weight presets.
     */
    private final EnableRule physicsRule;

    private SettingsSchema(Features features) {
        // Assigned first because the page methods and addOptions, called below, read features.
        this.features = features;
        // Rows declares every row even when its gate fails; filtering by gate happens later, in
        // addOptions.
        Rows r = new Rows(features);
        this.declared = r.all;

        // Every row needs a unique id; rows are looked up by it.
        Map<String, OptionSpec> ids = new LinkedHashMap<>();
        for (OptionSpec o : declared) {
            // Map.put returns the row already stored under that id, so a non-null result means a
            // duplicate. For example, if the second and ninth rows share an id, the ninth put
            // returns the second, and construction fails with that id in the message.
            if (ids.put(o.id(), o) != null) {
                throw new IllegalStateException("Two rows share the id " + o.id());
            }
        }
        // Map.copyOf gives an unmodifiable map with unspecified iteration order; this map is used
        // only for lookups.
        this.byId = Map.copyOf(ids);
        this.physicsRule = r.physicsOn;

        // Pages keep the PageId order; the physics page exists only when the build has physics.
        Map<PageId, List<SectionSpec>> layout = new EnumMap<>(PageId.class);
        // EnumMap iterates its keys in PageId declaration order whatever the put order, so the
        // page list built below follows enum order.
        layout.put(PageId.QUICK, quickSetup(r));
        layout.put(PageId.SWING, swing(r));
        layout.put(PageId.WEATHER, weather(r));
        // Without physics the PHYSICS key is absent. shows(PHYSICS) is then false, and rows homed
        // there never count as shown, even when other pages list them as mirrors.
        if (features.physics()) {
            layout.put(PageId.PHYSICS, physics(r));
        }
        layout.put(PageId.PERFORMANCE, performance(r));
        // The add-ons page is laid out in every feature set, as one ADDON_CARDS block. addonsUi
        // controls only the strip on the Quick page.
        layout.put(PageId.ADDONS, List.of(SectionSpec.block(PageId.ADDONS, ADDON_CARDS, SectionSpec.Kind.ADDON_CARDS)));
        // Read from the EnumMap before copying, because Map.copyOf does not keep the enum order.
        this.pages = List.copyOf(layout.keySet());
        this.sections = Map.copyOf(layout);

        // Per page: the rows it owns, in declaration order, and how many rows sit in advanced sections.
        Set<OptionSpec> inOrder = new LinkedHashSet<>();
        // inOrder, a LinkedHashSet, keeps first-insertion order and drops repeats, so a row listed
        // in two sections of its own home page still appears once in options.
        Map<PageId, List<OptionSpec>> homes = new EnumMap<>(PageId.class);
        Map<PageId, Integer> advanced = new EnumMap<>(PageId.class);
        // Iterating pages rather than the map gives PageId order, so options ends up ordered by
        // page, then section, then row within its section.
        for (PageId page : pages) {
            List<OptionSpec> home = new ArrayList<>();
            int opts = 0;
            for (SectionSpec s : layout.get(page)) {
                for (OptionSpec o : s.options()) {
                    // The test uses the home page set by the row's at(...) call in Rows. If that
                    // page disagrees with the page methods that list the row, no page lists it as
                    // home, and it drops out of options and out of every homeOptions list.
                    if (o.page() == page) { // a mirrored row is listed only on its home page
                        inOrder.add(o);
                        home.add(o);
                    }
                    // Counted for every row in an advanced section, mirrors included. For example,
                    // with every gate passing, the physics page counts 4 pendulum rows plus 5
                    // hit-detail rows, giving 9.
                    if (s.advanced()) {
                        opts++;
                    }
                }
            }
            // Copied per page into an unmodifiable list. A page holding only mirrors or blocks,
            // such as Quick or the add-ons page, maps to an empty list.
            homes.put(page, List.copyOf(home));
            advanced.put(page, opts);
        }
        this.options = List.copyOf(inOrder);
        this.homeOptions = Map.copyOf(homes);
        this.advancedCounts = Map.copyOf(advanced);
    }

    /** The schema for {@link Features#BUILD}; it is built once. */
    public static SettingsSchema standard() {
        // Double-checked locking. The fast path makes one volatile read into a local, and the
        // second check inside the lock means racing threads build only one schema. The volatile
        // field makes the fully built schema visible to threads that skip the lock.
        SettingsSchema s = standard;
        if (s == null) {
            synchronized (SettingsSchema.class) {
                s = standard;
                if (s == null) {
                    s = new SettingsSchema(Features.BUILD);
                    standard = s;
                }
            }
        }
        return s;
    }

    /** A schema for any other feature set. */
    public static SettingsSchema build(Features features) {
        // Not cached: each call builds and checks a fresh schema with its own Rows.
        return new SettingsSchema(features);
    }

    // ===== questions =====================================================================================

    public Features features() {
        return features;
    }

    /**
     * Unmodifiable and in PageId order; the physics page is included only when features.physics()
     * is true.
     */
    public List<PageId> pages() {
        return pages;
    }

    /** Whether this schema draws {@code page} at all. */
    public boolean shows(PageId page) {
        // Checks the layout keys, so ADDONS is always shown and PHYSICS only in physics builds.
        return sections.containsKey(page);
    }

    public List<SectionSpec> sections(PageId page) {
        // Never null: a page with no layout yields an empty list, so callers may iterate the
        // sections of any PageId.
        List<SectionSpec> list = sections.get(page);
        return list != null ? list : List.of();
    }

    /** The section with this id on {@code page}, or null. */
    public SectionSpec section(PageId page, String sectionId) {
        // Linear scan that returns the first match. It returns null when the page has no layout,
        // or when addOptions omitted the section because all of its rows were filtered out.
        for (SectionSpec s : sections(page)) {
            if (s.id().equals(sectionId)) {
                return s;
            }
        }
        return null;
    }

    /** The section on the row's home page that holds it, or null. */
    public SectionSpec homeSection(OptionSpec option) {
        // Looks on the home page only, so a mirror section elsewhere is never returned. Gives null
        // when that home page or section was not laid out.
        return section(option.page(), option.sectionId());
    }

    /** Every option the screen shows, in declaration order. */
    public List<OptionSpec> options() {
        // A row counts as shown when its home page lists it. This is also the list that
        // shows(OptionSpec) and langKeys() search.
        return options;
    }

    /** Every declared row, including any shown on no page. */
    public List<OptionSpec> declaredOptions() {
        // Ordered by the add calls in Rows.
        return declared;
    }

    /**
     * Null for an unknown id.
     */
    public OptionSpec option(String id) {
        return byId.get(id);
    }

    /** The row bound to {@code field}, or null if no row is declared for it. */
    public OptionSpec option(ConfigField field) {
        // Finds a row only when it was stored under the field's id. byId holds every declared row,
        // so this can return a row that no page shows.
        return byId.get(field.id());
    }

    /** Whether this schema draws {@code option} at all. */
    public boolean shows(OptionSpec option) {
        // Linear search of the shown list. A declared row that is gated out, or whose home page
        // has no layout, gives false.
        return options.contains(option);
    }

    /** The rows a page owns as their home, without mirrors from other pages. */
    public List<OptionSpec> homeOptions(PageId page) {
        // Empty rather than null for pages without a layout.
        List<OptionSpec> list = homeOptions.get(page);
        return list != null ? list : List.of();
    }

    /**
     * The rows this tab's reset-to-defaults button restores: the Quick tab resets its
     * {@code essentials} section, every other tab its home rows.
     */
    public List<OptionSpec> resetOptions(PageId page) {
        // Quick owns no home rows, since its essentials are mirrors, so it resets the essentials
        // section's rows instead, and those rows belong to other pages. If gating dropped the
        // essentials section, the result is an empty list.
        if (page == PageId.QUICK) {
            SectionSpec ess = section(PageId.QUICK, ESSENTIALS);
            return ess != null ? ess.options() : List.of();
        }
        // Other pages reset only the rows they own. For example, the performance page does not
        // reset the physics switch it mirrors, because that row's home is the physics page.
        return homeOptions(page);
    }

    /** The preset families shown on this tab; only the Quick tab has any. */
    public List<PresetFamily> resetFamilies(PageId page) {
        // Every other page gets an empty list, even though swing, physics and performance also
        // hold preset sections.
        if (page != PageId.QUICK) {
            return List.of();
        }
        List<PresetFamily> out = new ArrayList<>();
        // Collected in section order: wind, then weight (only with physics), then performance.
        for (SectionSpec s : sections(PageId.QUICK)) {
            if (s.kind() == SectionSpec.Kind.PRESETS) {
                out.add(s.family());
            }
        }
        return List.copyOf(out);
    }

    /** How many rows on {@code page} sit in an {@code advanced} section. */
    public int advancedCount(PageId page) {
        // Returns 0 for pages with no layout, since advancedCounts has no entry for them.
        Integer n = advancedCounts.get(page);
        return n != null ? n : 0;
    }

    /** The rule that enables the physics rows. */
    public EnableRule physicsRule() {
        return physicsRule;
    }

    /** Every lang key the shown pages, sections, rows and their enable reasons can use. */
    public Set<String> langKeys() {
        // Returns a new mutable LinkedHashSet on each call. Keys used many times, such as reason
        // keys shared by several rows, appear once.
        Set<String> keys = new LinkedHashSet<>();
        // Only laid-out pages and their sections are visited. Section reasons come from each
        // section's own enable rule, for example physicsOn on the weight presets.
        for (PageId page : pages) {
            keys.add(page.titleKey());
            keys.add(page.descKey());
            for (SectionSpec s : sections(page)) {
                if (s.titleKey() != null) {
                    keys.add(s.titleKey());
                }
                if (s.textKey() != null) {
                    keys.add(s.textKey());
                }
                addReasonKeys(keys, s.enableRule());
            }
        }
        // Only shown rows contribute, so keys of gated-out rows, or of rows homed on an absent
        // page, are not collected.
        for (OptionSpec o : options) {
            SettingsSchema.addOptionKeys(keys, o);
        }
        return keys;
    }

    /**
     * Static, so it needs no schema instance. Label and description keys are always added; the
     * help key is added only when it is non-null.
     */
    static void addOptionKeys(Set<String> keys, OptionSpec o) {
        keys.add(o.labelKey());
        keys.add(o.descKey());
        if (o.helpKey() != null) {
            keys.add(o.helpKey());
        }
        keys.addAll(o.choiceKeys());
        addReasonKeys(keys, o.enableRule());
    }

    /**
     * Walks every reason of the rule and adds its key and the keys of its arguments; the set keeps
     * the shared show phrase as a single entry.
     */
    private static void addReasonKeys(Set<String> keys, EnableRule rule) {
        for (EnableRule.Reason reason : rule.reasons()) {
            keys.add(reason.key());
            keys.addAll(reason.argKeys());
            // A reason that points at another row also needs the generic "show" phrase.
            if (reason.showOptionId() != null) {
                keys.add("gui.swinginglanterns.needs.show");
            }
        }
    }

    // ===== the shipped pages =============================================================================

    private List<SectionSpec> quickSetup(Rows r) {
        // Sections are drawn in list order, so the preset families come first, then the
        // essentials, and the add-ons strip last.
        List<SectionSpec> s = new ArrayList<>();
        // Preset families first; the weight presets only exist with physics.
        s.add(SectionSpec.presets(PageId.QUICK, Presets.WIND, EnableRule.ALWAYS));
        // The weight presets take physicsOn as their rule, so the physics switch controls them.
        if (features.physics()) {
            s.add(SectionSpec.presets(PageId.QUICK, Presets.WEIGHT, r.physicsOn));
        }
        s.add(SectionSpec.presets(PageId.QUICK, Presets.PERFORMANCE, EnableRule.ALWAYS));
        // The essentials are mirrors of rows whose home is on another page.
        OptionSpec presetPair = r.weatherEffect;
        // Every essentials row is a mirror. weatherEffect and moveIndoors are homed on weather,
        // swingChains on swing, physicsEnabled on physics, and passThrough on physics or swing.
        OptionSpec indoors = r.moveIndoors;
        // Not advanced, drawn with a divider. addOptions still drops rows whose gate this feature
        // set lacks, so the essentials can shrink or disappear.
        addOptions(s, PageId.QUICK, ESSENTIALS, false, true,
                presetPair, indoors, r.swingChains, r.physicsEnabled, r.passThrough);
        // With addonsUi off, as in BUILD, the Quick page has no add-ons strip, while the add-ons
        // page itself stays.
        if (features.addonsUi()) {
            s.add(SectionSpec.block(PageId.QUICK, ADDON_STRIP, SectionSpec.Kind.ADDON_STRIP));
        }
        return List.copyOf(s);
    }

    private List<SectionSpec> swing(Rows r) {
        List<SectionSpec> s = new ArrayList<>();
        // The wind presets appear here as well as on Quick, but resetFamilies reports presets for
        // Quick only.
        s.add(SectionSpec.presets(PageId.SWING, Presets.WIND, EnableRule.ALWAYS));
        // swingChains is homed here and mirrored on Quick.
        addOptions(s, PageId.SWING, MOVEMENT, false, true,
                r.speed, r.amplitudeX, r.amplitudeZ,
                r.yaw, r.spin,
                r.swingChains);
        // Without physics the pass-through row lives here instead of on the physics page.
        if (!features.physics()) {
            // This must agree with the home page that Rows gives passThrough: physics when
            // features.physics() is true, otherwise swing. If they disagree, the row is listed
            // only as a mirror and drops out of options.
            addOptions(s, PageId.SWING, PLAYERS, false, true, r.passThrough);
        }
        OptionSpec rotation = r.rotation;
        // Advanced but without a divider, unlike the other advanced sections. If its gate passes,
        // it adds one row to the swing page's advanced count.
        addOptions(s, PageId.SWING, SWING_ADVANCED, true, false, rotation);
        return List.copyOf(s);
    }

    private List<SectionSpec> weather(Rows r) {
        List<SectionSpec> s = new ArrayList<>();
        // weatherEffect is homed here, and lean and snowBoost depend on it through needsWeather.
        addOptions(s, PageId.WEATHER, WEATHER_AND_NIGHT, false, true,
                r.weatherEffect, r.lean, r.snowBoost, r.nightBoost);
        // moveIndoors is the switch that the other indoor rows need.
        addOptions(s, PageId.WEATHER, INDOORS, false, true, r.moveIndoors, r.indoorIntensity, r.indoorSpeed, r.weatherIndoors);
        // Advanced, so both fade rows add to the weather page's advanced count.
        addOptions(s, PageId.WEATHER, FADES, true, true, r.weatherFade, r.exposureFade);
        return List.copyOf(s);
    }

    private List<SectionSpec> physics(Rows r) {
        List<SectionSpec> s = new ArrayList<>();
        PageId physicsPage = PageId.PHYSICS;
        // The same weight family as on Quick, with the same physicsOn rule.
        s.add(SectionSpec.presets(physicsPage, Presets.WEIGHT, r.physicsOn));
        addOptions(s, physicsPage, PHYSICS, false, true, r.physicsEnabled);
        addOptions(s, physicsPage, HITS, false, true, r.hitStrength, r.remoteHits);
        // The home section of passThrough in physics builds; the Quick essentials only mirror it.
        addOptions(s, physicsPage, PLAYERS, false, true, r.passThrough);
        addOptions(s, physicsPage, EXPLOSIONS, false, true, r.blastEnabled, r.blastForce, r.blastRadius);
        // The pendulum and hit-detail sections are the advanced part of this page.
        addOptions(s, physicsPage, PENDULUM, true, true, r.gravity, r.damping, r.lag, r.lanternDamping);
        addOptions(s, physicsPage, HITS_IN_DETAIL, true, true,
                r.punchForce, r.knockback, r.punchWobble, r.punchChainDamping, r.punchLanternDamping);
        return List.copyOf(s);
    }

    private List<SectionSpec> performance(Rows r) {
        List<SectionSpec> s = new ArrayList<>();
        s.add(SectionSpec.presets(PageId.PERFORMANCE, Presets.PERFORMANCE, EnableRule.ALWAYS));
        // physicsEnabled is a mirror here, so simulationDistance is the only row in this section
        // that the page owns.
        addOptions(s, PageId.PERFORMANCE, PHYSICS, false, true, r.physicsEnabled, r.simulationDistance);
        if (features.physics()) {
            // Added only in physics builds, between the physics section and the advanced sections.
            s.add(SectionSpec.tip(PageId.PERFORMANCE, TIP, KEY_TIP_PERFORMANCE));
        }
        addOptions(s, PageId.PERFORMANCE, PHYSICS_TIMING, true, true, r.wakeTime);
        addOptions(s, PageId.PERFORMANCE, SKY_CHECK, true, true, r.sampleRate, r.skylightCheck, r.raycastLength);
        // If every row here fails its gate, addOptions adds no diagnostics section.
        addOptions(s, PageId.PERFORMANCE, DIAGNOSTICS, true, true, r.debugKey);
        return List.copyOf(s);
    }

    /**
     * Adds a section holding those of {@code rows} whose gate this feature set has. A section left
     * with no rows is omitted, not drawn empty.
     */
    private void addOptions(List<SectionSpec> into, PageId page, String sectionId,
                            boolean advanced, boolean divider, OptionSpec... rows) {
        // Filters in the given order, so the section keeps the row order of the call.
        List<OptionSpec> shown = new ArrayList<>();
        for (OptionSpec o : rows) {
            if (features.has(o.gate())) {
                shown.add(o);
            }
        }
        // A dropped section makes section(...) and homeSection return null for it, and it adds
        // nothing to the page's advanced count.
        if (!shown.isEmpty()) {
            into.add(SectionSpec.options(page, sectionId, advanced, divider, shown));
        }
    }

    // -------------------------------------------------------------------------- the declared rows

    /** The binding for a config field. */
    private static Binding bind(ConfigField field) {
        // Every row and every enable rule reads and writes config through a Binding made here.
        return ConfigBinding.of(field);
    }

    /** Every option row, declared exactly once. */
    private static final class Rows {

        /**
         * Filled by add in call order; the schema keeps this list as its declared rows.
         */
        final List<OptionSpec> all = new ArrayList<>();

        /**
         * Rule that requires the physics switch. It is built once and shared by the physics rows,
         * the weight presets and physicsRule().
         */
        final EnableRule physicsOn;

        /**
         * One field per row, so the page methods can place the same OptionSpec in its home section
         * and in mirror sections.
         */
        final OptionSpec speed;
        final OptionSpec amplitudeX;
        final OptionSpec amplitudeZ;
        final OptionSpec yaw;
        final OptionSpec spin;
        final OptionSpec swingChains;
        final OptionSpec rotation;

        final OptionSpec weatherEffect;
        final OptionSpec lean;
        final OptionSpec snowBoost;
        final OptionSpec nightBoost;

        final OptionSpec moveIndoors;
        final OptionSpec indoorIntensity;
        final OptionSpec indoorSpeed;
        final OptionSpec weatherIndoors;

        final OptionSpec weatherFade;
        final OptionSpec exposureFade;

        /**
         * Placed on three pages: physics as its home, Quick and performance as mirrors.
         */
        final OptionSpec physicsEnabled;
        final OptionSpec hitStrength;
        final OptionSpec remoteHits;
        final OptionSpec passThrough;

        final OptionSpec blastEnabled;
        final OptionSpec blastForce;
        final OptionSpec blastRadius;

        final OptionSpec gravity;
        final OptionSpec damping;
        final OptionSpec lag;
        final OptionSpec lanternDamping;

        final OptionSpec punchForce;
        final OptionSpec knockback;
        final OptionSpec punchWobble;
        final OptionSpec punchChainDamping;
        final OptionSpec punchLanternDamping;

        final OptionSpec simulationDistance;
        final OptionSpec wakeTime;
        final OptionSpec sampleRate;
        final OptionSpec skylightCheck;
        final OptionSpec raycastLength;
        final OptionSpec debugKey;

        /**
         * Builds the rows in a fixed order, which becomes the declared order. features is read
         * only to choose passThrough's home page.
         */
        Rows(Features features) {
            // The switches that other rows depend on.
            Binding weatherOn = bind(ConfigFields.WEATHER_EFFECT_MODE);
            // Each switch binding is made once and reused both as a toggle row's binding and
            // inside enable rules, so a toggle and the rules that depend on it share one Binding.
            Binding indoorsOn = bind(ConfigFields.WIND_MOVE_INDOORS);
            Binding nightOn = bind(ConfigFields.WIND_NIGHT_BOOST);
            Binding physicsSwitch = bind(ConfigFields.PHYSICS_ENABLED);
            Binding blastsOn = bind(ConfigFields.PHYSICS_EXPLOSION_BURST_ENABLED);

            // needsWeather gates lean and snowBoost. needsIndoors gates the indoor sliders and,
            // combined with weatherOn, the indoor weather toggle.
            EnableRule needsWeather = EnableRule.needs(weatherOn);
            EnableRule needsIndoors = EnableRule.needs(indoorsOn);
            // Assigned before any row is built, because many rows below take physicsOn.
            // needsBlasts chains onto it, so explosion tuning needs both switches.
            this.physicsOn = EnableRule.needs(physicsSwitch);
            // Explosion tuning needs both the physics switch and the explosion switch.
            EnableRule needsBlasts = this.physicsOn.andNeeds(blastsOn);

            // Swing movement.
            speed = add(OptionSpec.slider(bind(ConfigFields.SPEED), ValueFormat.MULTIPLIER)
                    .range(0.1f, 3.0f).step(0.05f)
                    .at(PageId.SWING, MOVEMENT)
                    .keywords("swing speed"));
            // Both tilt amplitudes share the 0 to 10 range with step 0.1, which is (10 - 0) / 0.1
            // = 100 steps.
            amplitudeX = add(OptionSpec.slider(bind(ConfigFields.AMPLITUDE_X), ValueFormat.DEGREES)
                    .range(0.0f, 10.0f).step(0.1f)
                    .at(PageId.SWING, MOVEMENT)
                    .keywords("tilt forward/back", "amplitude", "pitch"));
            amplitudeZ = add(OptionSpec.slider(bind(ConfigFields.AMPLITUDE_Z), ValueFormat.DEGREES)
                    .range(0.0f, 10.0f).step(0.1f)
                    .at(PageId.SWING, MOVEMENT)
                    .keywords("tilt left/right", "amplitude", "roll"));
            // Yaw and spin feed anyTurning below, which enables rotation only while at least one
            // of them is non-zero.
            yaw = add(OptionSpec.slider(bind(ConfigFields.YAW_AMPLITUDE), ValueFormat.DEGREES)
                    .range(0.0f, 5.0f).step(0.1f)
                    .at(PageId.SWING, MOVEMENT)
                    .keywords("yaw rotation", "yaw"));
            spin = add(OptionSpec.slider(bind(ConfigFields.SPIN_AMPLITUDE), ValueFormat.DEGREES)
                    .range(0.0f, 5.0f).step(0.1f)
                    .at(PageId.SWING, MOVEMENT)
                    .keywords("extra spin"));
            // Carries the REBUILD_CHUNKS effect; homed on swing and mirrored on Quick.
            swingChains = add(OptionSpec.toggle(bind(ConfigFields.WIND_SWING_CHAINS))
                    .at(PageId.SWING, MOVEMENT)
                    .mirror(PageId.QUICK)
                    .effect(OptionSpec.Effect.REBUILD_CHUNKS)
                    .keywords("swing chains", "chain"));

            // Rotation strength only matters while yaw or spin is non-zero; the reason points at yaw.
            EnableRule anyTurning = EnableRule.when(
                    () -> !ConfigFields.YAW_AMPLITUDE.matches(ConfigBinding.config(), 0.0f)
                            || !ConfigFields.SPIN_AMPLITUDE.matches(ConfigBinding.config(), 0.0f),
                    new EnableRule.Reason("gui.swinginglanterns.reason.no_turning",
                            List.of(), ConfigFields.YAW_AMPLITUDE.id()));
            // anyTurning is a when rule whose lambda reads the live config each time it is
            // evaluated, not the value at build time. For example, yaw 0 with spin 0.5 enables
            // rotation, while yaw 0 with spin 0 disables it. Its reason has no arguments and
            // points at the yaw row, which also brings the generic show phrase into langKeys.
            rotation = add(OptionSpec.slider(bind(ConfigFields.WIND_ROTATION_MULTIPLIER), ValueFormat.PERCENT)
                    .range(0.0f, 2.0f).step(0.05f)
                    .at(PageId.SWING, SWING_ADVANCED)
                    .advanced()
                    .enabledWhen(anyTurning)
                    .keywords("rotation strength (yaw/spin)", "yaw", "spin"));

            // Weather and night.
            weatherEffect = add(OptionSpec.toggle(weatherOn)
                    .at(PageId.WEATHER, WEATHER_AND_NIGHT)
                    .mirror(PageId.QUICK)
                    .keywords("weather boost", "rain", "thunder", "storm"));
            // weatherEffect above uses the weatherOn binding directly, so lean and snowBoost
            // follow that same toggle through needsWeather.
            lean = add(OptionSpec.slider(bind(ConfigFields.WIND_DIRECTIONAL_LEAN), ValueFormat.PERCENT)
                    .range(0.0f, 2.0f).step(0.05f)
                    .at(PageId.WEATHER, WEATHER_AND_NIGHT)
                    .enabledWhen(needsWeather)
                    .keywords("directional lean", "rain"));
            // Range 0 to 0.6 in steps of 0.01, which is 60 steps.
            snowBoost = add(OptionSpec.slider(bind(ConfigFields.WIND_SNOW_BOOST), ValueFormat.PERCENT_PLUS)
                    .range(0.0f, 0.6f).step(0.01f)
                    .at(PageId.WEATHER, WEATHER_AND_NIGHT)
                    .enabledWhen(needsWeather)
                    .keywords("snow wind boost", "snow boost"));
            // nightOn matters only to weatherFade, which is enabled while either nightOn or
            // weatherOn is on.
            nightBoost = add(OptionSpec.toggle(nightOn)
                    .at(PageId.WEATHER, WEATHER_AND_NIGHT)
                    .keywords("night wind boost", "night"));

            // Indoors.
            moveIndoors = add(OptionSpec.toggle(indoorsOn)
                    .at(PageId.WEATHER, INDOORS)
                    .mirror(PageId.QUICK)
                    .keywords("allow indoors swinging", "roof"));
            // The indoor intensity and speed sliders both use needsIndoors, so moveIndoors
            // controls them.
            indoorIntensity = add(OptionSpec.slider(bind(ConfigFields.WIND_INDOOR_INTENSITY), ValueFormat.PERCENT)
                    .range(0.0f, 2.0f).step(0.05f)
                    .at(PageId.WEATHER, INDOORS)
                    .enabledWhen(needsIndoors)
                    .keywords("indoor swing intensity", "amplitude"));
            indoorSpeed = add(OptionSpec.slider(bind(ConfigFields.WIND_INDOOR_SPEED), ValueFormat.PERCENT)
                    .range(0.0f, 2.0f).step(0.05f)
                    .at(PageId.WEATHER, INDOORS)
                    .enabledWhen(needsIndoors)
                    .keywords("indoor swing speed"));
            // Needs both indoor swinging and the weather effect.
            weatherIndoors = add(OptionSpec.toggle(bind(ConfigFields.WIND_WEATHER_BOOST_INDOORS))
                    .at(PageId.WEATHER, INDOORS)
                    .enabledWhen(needsIndoors.andNeeds(weatherOn))
                    .keywords("weather boost indoors"));

            // Fades.
            weatherFade = add(OptionSpec.stopSlider(
                            bind(ConfigFields.WIND_SMOOTHING),
                            ValueFormat.WEATHER_FADE, OptionSpec.Stops.WEATHER_FADE)
                    .at(PageId.WEATHER, FADES)
                    .advanced()
                    // Enabled while either the weather effect or the night boost is on.
                    .enabledWhen(EnableRule.needsEither(weatherOn, nightOn))
                    .help().keywords("transition smoothing", "smoothing", "lerp"));
            // Advanced like weatherFade, but no enable rule is set on it here, and it uses the
            // ROOF preview.
            exposureFade = add(OptionSpec.slider(
                            bind(ConfigFields.WIND_EXPOSURE_TRANSITION_SECONDS),
                            ValueFormat.SECONDS)
                    .range(0.0f, 10.0f).step(0.5f)
                    .at(PageId.WEATHER, FADES)
                    .advanced()
                    .preview(OptionSpec.Preview.ROOF)
                    .keywords("exposure transition", "transition", "lerp", "roof"));

            // Physics; the master switch is mirrored on Quick and Performance.
            physicsEnabled = add(OptionSpec.toggle(physicsSwitch)
                    .at(PageId.PHYSICS, PHYSICS)
                    .mirror(PageId.QUICK, PageId.PERFORMANCE)
                    .keywords("enable physics (collisions/hits)", "collision"));
            // The physics-page rows from here on, except passThrough, take physicsOn or
            // needsBlasts. physicsEnabled above takes no rule, since it is the switch itself.
            hitStrength = add(OptionSpec.slider(
                            bind(ConfigFields.HIT_SWING_FORCE_MULTIPLIER),
                            ValueFormat.PERCENT_OR_OFF)
                    .range(0.0f, 2.0f).step(0.05f)
                    .at(PageId.PHYSICS, HITS)
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.PUSH)
                    .help().keywords("hit swing force", "punch"));
            // Uses the NONE preview. passThrough, declared next, picks its home page from
            // features.physics(), which must match where swing() and physics() list it.
            remoteHits = add(OptionSpec.toggle(bind(ConfigFields.PHYSICS_REMOTE_PLAYER_HITS))
                    .at(PageId.PHYSICS, HITS)
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.NONE)
                    .help().keywords("hits by other players", "multiplayer"));
            // Home is the physics page when the build has physics, otherwise the swing page.
            passThrough = add(OptionSpec.toggle(bind(ConfigFields.PLAYER_PASS_THROUGH_LANTERN_COLLIDERS))
                    .at(features.physics() ? PageId.PHYSICS : PageId.SWING, PLAYERS)
                    .mirror(PageId.QUICK)
                    .preview(OptionSpec.Preview.NONE)
                    .badge(OptionSpec.StatusBadge.LANTERN_SERVER)
                    .help().keywords("player pass-through (lantern/chain)", "collision", "collider"));

            // Explosion shockwaves.
            blastEnabled = add(OptionSpec.toggle(blastsOn)
                    .at(PageId.PHYSICS, EXPLOSIONS)
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.BLAST)
                    .keywords("explosion shockwaves", "tnt", "creeper"));
            // Force and radius use needsBlasts, so they depend on both the physics switch and
            // blastEnabled, while blastEnabled itself needs only physicsOn.
            blastForce = add(OptionSpec.slider(
                            bind(ConfigFields.PHYSICS_EXPLOSION_BURST_FORCE),
                            ValueFormat.PERCENT)
                    .range(0.0f, 3.0f).step(0.05f)
                    .at(PageId.PHYSICS, EXPLOSIONS)
                    .enabledWhen(needsBlasts)
                    .preview(OptionSpec.Preview.BLAST)
                    .keywords("shockwave force"));
            // Range 0 to 3 in steps of 0.05, which is 60 steps, the same as force.
            blastRadius = add(OptionSpec.slider(
                            bind(ConfigFields.PHYSICS_EXPLOSION_BURST_RADIUS),
                            ValueFormat.PERCENT)
                    .range(0.0f, 3.0f).step(0.05f)
                    .at(PageId.PHYSICS, EXPLOSIONS)
                    .enabledWhen(needsBlasts)
                    .preview(OptionSpec.Preview.BLAST)
                    .help().keywords("shockwave reach", "radius"));

            // Pendulum tuning.
            gravity = add(OptionSpec.slider(bind(ConfigFields.PHYSICS_PENDULUM_GRAVITY), ValueFormat.plain(2))
                    .range(0.3f, 3.0f).step(0.01f)
                    .at(PageId.PHYSICS, PENDULUM)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .keywords("pendulum gravity", "gravity"));
            // Step 0.001 shown with three decimals; the 0.01 to 0.25 range spans 240 steps.
            damping = add(OptionSpec.slider(bind(ConfigFields.PHYSICS_PENDULUM_DAMPING), ValueFormat.plain(3))
                    .range(0.01f, 0.25f).step(0.001f)
                    .at(PageId.PHYSICS, PENDULUM)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .keywords("pendulum damping", "damping"));
            // The lag range starts at 0, unlike damping, whose minimum is 0.01.
            lag = add(OptionSpec.slider(bind(ConfigFields.PHYSICS_CHAIN_VELOCITY_TO_RELATIVE_LAG), ValueFormat.plain(3))
                    .range(0.0f, 0.15f).step(0.001f)
                    .at(PageId.PHYSICS, PENDULUM)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .keywords("chain to lantern lag", "lag"));
            lanternDamping = add(OptionSpec.slider(
                            bind(ConfigFields.PHYSICS_LANTERN_RELATIVE_DAMPING_MULTIPLIER),
                            ValueFormat.MULTIPLIER)
                    .range(0.25f, 1.5f).step(0.01f)
                    .at(PageId.PHYSICS, PENDULUM)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .keywords("lantern relative damping", "damping"));

            // Hand hits in detail.
            punchForce = add(OptionSpec.slider(bind(ConfigFields.PHYSICS_BLOCK_HIT_IMPULSE), ValueFormat.plain(2))
                    .range(0.5f, 9.0f).step(0.05f)
                    .at(PageId.PHYSICS, HITS_IN_DETAIL)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.PUSH)
                    .keywords("hit impulse base", "impulse", "punch"));
            // Moves in quarter steps from 0 to 5, which is 20 steps.
            knockback = add(OptionSpec.slider(
                            bind(ConfigFields.PHYSICS_HIT_KNOCKBACK_PER_LEVEL),
                            ValueFormat.PERCENT_PER_LEVEL)
                    .range(0.0f, 5.0f).step(0.25f)
                    .at(PageId.PHYSICS, HITS_IN_DETAIL)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.NONE)
                    .keywords("knockback bonus per level", "knockback", "enchantment"));
            // Ranges from 0.001 to 0.04 in steps of 0.0005, which is 78 steps.
            punchWobble = add(OptionSpec.slider(
                            bind(ConfigFields.PHYSICS_HAND_HIT_OSCILLATION_DECAY_PER_TICK),
                            ValueFormat.PER_TICK)
                    .range(0.001f, 0.04f).step(0.0005f)
                    .at(PageId.PHYSICS, HITS_IN_DETAIL)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.NONE)
                    .keywords("hand-hit decay per tick", "decay", "tick"));
            // The chain and lantern damping floors share the 0.1 to 1.0 range with step 0.01.
            punchChainDamping = add(OptionSpec.slider(
                            bind(ConfigFields.PHYSICS_HAND_HIT_DAMPING_MIN_SCALE),
                            ValueFormat.PERCENT)
                    .range(0.1f, 1.0f).step(0.01f)
                    .at(PageId.PHYSICS, HITS_IN_DETAIL)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.NONE)
                    .keywords("hand-hit chain damping floor", "damping"));
            punchLanternDamping = add(OptionSpec.slider(
                            bind(ConfigFields.PHYSICS_HAND_HIT_RELATIVE_DAMPING_MIN_SCALE),
                            ValueFormat.PERCENT)
                    .range(0.1f, 1.0f).step(0.01f)
                    .at(PageId.PHYSICS, HITS_IN_DETAIL)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.NONE)
                    .keywords("hand-hit lantern damping floor", "damping"));

            // Performance.
            simulationDistance = add(OptionSpec.slider(
                            bind(ConfigFields.PHYSICS_SIMULATION_DISTANCE),
                            ValueFormat.BLOCKS)
                    .range(16.0f, 256.0f).step(8.0f)
                    .at(PageId.PERFORMANCE, PHYSICS)
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.NONE)
                    .help().keywords("simulation distance", "distance"));
            // Shown in seconds, stored in ticks.
            wakeTime = add(OptionSpec.slider(bind(ConfigFields.PHYSICS_WAKE_TICKS), ValueFormat.TICKS_AS_SECONDS)
                    .range(20.0f, 400.0f).step(10.0f)
                    .at(PageId.PERFORMANCE, PHYSICS_TIMING)
                    .advanced()
                    .enabledWhen(physicsOn)
                    .preview(OptionSpec.Preview.NONE)
                    .help().keywords("physics awake ticks", "tick", "wake", "sleep"));
            // wakeTime above spans 20 to 400 in steps of 10, which is 38 steps. sampleRate is a
            // segmented control with no range or step set here.
            sampleRate = add(OptionSpec.segmented(bind(ConfigFields.WIND_SAMPLE_RATE))
                    .at(PageId.PERFORMANCE, SKY_CHECK)
                    .advanced()
                    .preview(OptionSpec.Preview.NONE)
                    .keywords("raycast update rate", "raycast", "sample rate"));
            // None of the three sky-check rows takes physicsOn; all are advanced with the NONE
            // preview.
            skylightCheck = add(OptionSpec.toggle(bind(ConfigFields.WIND_SKYLIGHT_CHECK))
                    .at(PageId.PERFORMANCE, SKY_CHECK)
                    .advanced()
                    .preview(OptionSpec.Preview.NONE)
                    .keywords("skylight pre-check", "skylight", "raycast"));
            // Range 4 to 40 in steps of 1, which is 36 steps.
            raycastLength = add(OptionSpec.slider(bind(ConfigFields.WIND_RAYCAST_LENGTH), ValueFormat.BLOCKS)
                    .range(4.0f, 40.0f).step(1.0f)
                    .at(PageId.PERFORMANCE, SKY_CHECK)
                    .advanced()
                    .preview(OptionSpec.Preview.NONE)
                    .keywords("outdoor raycast length", "raycast"));
            // Takes effect after a restart.
            debugKey = add(OptionSpec.toggle(bind(ConfigFields.DEBUG_OVERLAY_KEYBIND_ENABLED))
                    .at(PageId.PERFORMANCE, DIAGNOSTICS)
                    .advanced()
                    .preview(OptionSpec.Preview.NONE)
                    .badge(OptionSpec.StatusBadge.RESTART)
                    .keywords("debug overlay", "debug", "f9"));
        }

        /**
         * Builds at once and appends, so the call order in the constructor is the declared order,
         * and the schema's id check reports the later of two rows that share an id.
         */
        private OptionSpec add(OptionSpec.Builder builder) {
            OptionSpec o = builder.build();
            all.add(o);
            return o;
        }
    }
}
