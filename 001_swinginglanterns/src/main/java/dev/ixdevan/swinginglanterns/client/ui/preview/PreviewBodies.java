package dev.ixdevan.swinginglanterns.client.ui.preview;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.api.SwingBody;
import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.client.ui.addons.AddonCatalog;
import dev.ixdevan.swinginglanterns.client.ui.addons.DemoBodies;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddon;
import dev.ixdevan.swinginglanterns.client.ui.addons.OfficialAddons;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.config.AddonSettings;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves the preview's body list from the type registry through a {@link Source}. Every call into a third-party
 * type that could fail is guarded here, so a failure costs that type its body and never the neighbours'.
 */
public final class PreviewBodies {

    public static final double SLOT_SPACING = 1.1;

    public static final int SLOT_LANTERN = 0;
    public static final int SLOT_BELL = 1;
    public static final int SLOT_SIGN = -1;
    public static final int SLOT_CHAIN = 2;
    public static final int SLOT_CUSTOM = -2;

    /** Links above the lantern. */
    public static final int LANTERN_LINKS = 2;

    /** The chain hangs this many links above its bottom link. */
    public static final int CHAIN_LINKS_ABOVE = 2;

    public static final Source LIVE = new LiveSource();

    private PreviewBodies() {}

    /** One resolved preview body. */
    public record Spec(PreviewBody.Kind kind, int slot, LanternBodyProfile profile, int links,
                       String typeId, String modId, boolean demo, Object customState) {}

    /**
     * Where the preview reads live state from. Production is {@link #LIVE}.
     */
    public interface Source {
        SwingingType<?> typeFor(Object state);
        SwingBody bodyFor(SwingingType<?> type, Object state);
        boolean hasChainTypes();
        SwingingType<?> chainTypeFor(Object state);
        SwingBody chainBodyFor(SwingingType<?> type, Object state);
        /** Whether this resolved type is switched on. */
        boolean switchedOn(SwingingType<?> type);
        /** Whether the type with this id is switched on. */
        boolean typeSwitchedOn(String typeId);
        /** The saved sensitivity sliders for one type. */
        double windScale(String typeId);
        double pushScale(String typeId);
        int settingsVersion();
        List<AddonRegistry.RegisteredType> registeredTypes();
        /** Every third-party type a preview body can answer for. */
        List<SwingingType<?>> previewableTypes();
        Set<String> addonIds();
        Map<String, Integer> refusedAddons();
    }

    private static final class LiveSource implements Source {
        @Override public SwingingType<?> typeFor(Object state) { return AddonRegistry.typeFor(state); }
        @Override public SwingBody bodyFor(SwingingType<?> type, Object state) { return AddonRegistry.bodyFor(type, state); }
        @Override public boolean hasChainTypes() { return AddonRegistry.hasChainTypes(); }
        @Override public SwingingType<?> chainTypeFor(Object state) { return AddonRegistry.chainTypeFor(state); }
        @Override public SwingBody chainBodyFor(SwingingType<?> type, Object state) { return AddonRegistry.chainBodyFor(type, state); }

        /**
         * {@code enabled()} first and short circuiting; a type that throws while answering counts as off.
         */
        @Override
        public boolean switchedOn(SwingingType<?> type) {
            // LinkageError is caught as well as RuntimeException, so a type built against missing
            // classes reads as off instead of breaking the preview.
            try {
                return type.enabled() && AddonSettings.enabled(type.id());
            } catch (RuntimeException | LinkageError failure) {
                warnOnce(safeId(type), "saying whether it is on", failure);
                return false;
            }
        }

        @Override
        public boolean typeSwitchedOn(String typeId) {
            SwingingType<?> type = byId(AddonRegistry.swingingTypes(), typeId);
            // Ids not found among swinging types are looked up among chain types.
            if (type == null) type = byId(AddonRegistry.chainTypes(), typeId);
            return type != null && switchedOn(type);
        }

        private static SwingingType<?> byId(List<SwingingType<?>> types, String typeId) {
            for (int i = 0, n = types.size(); i < n; i++) {
                SwingingType<?> type = types.get(i);
                // Comparison goes through safeId, so a type whose id throws or is blank never
                // matches; typeId itself must not be null.
                if (typeId.equals(safeId(type))) return type;
            }
            return null;
        }

        @Override public double windScale(String typeId) { return AddonSettings.get(typeId).windScale(); }
        @Override public double pushScale(String typeId) { return AddonSettings.get(typeId).pushScale(); }
        @Override public int settingsVersion() { return AddonSettings.version(); }
        @Override public List<AddonRegistry.RegisteredType> registeredTypes() { return AddonRegistry.registeredTypes(); }
        @Override public List<SwingingType<?>> previewableTypes() { return thirdParty(AddonRegistry.swingingTypes()); }
        @Override public Set<String> addonIds() { return AddonRegistry.addonIds(); }
        @Override public Map<String, Integer> refusedAddons() { return AddonRegistry.refusedAddons(); }

        /**
         * A concurrent set lets warnOnce run from any thread; it holds one key per type and
         * failure kind and is never cleared.
         */
        private static final java.util.Set<String> WARNED = ConcurrentHashMap.newKeySet();

        /** One warning per type per kind of failure. */
        static void warnOnce(String typeId, String what, Throwable failure) {
            // All types without a usable id share the "?" key, so they warn only once per kind of
            // failure between them.
            String key = (typeId != null ? typeId : "?") + '|' + what;
            if (WARNED.add(key)) {
                SwingingLanterns.LOGGER.warn("Swinging type {} failed {} for the settings preview; it is left out",
                        typeId != null ? typeId : "?", what, failure);
            }
        }
    }

    /**
     * The resolved bodies, the watched types with whether each was on, the count of switched-on types left without a
     * body, and whether any official addon is missing.
     */
    public record Result(List<Spec> specs, List<SwingingType<?>> watched, boolean[] watchedOn, int hiddenTypes,
                         boolean officialMissing) {}

    /**
     * Builds the body list.
     *
     * @param states    the per-{@link PreviewBlock} live readings (null or absent = nothing there)
     * @param boardIsBlockModel passed on to the sign demo body
     * @param demoModId an official addon's mod id to show a demo body for, else null
     */
    public static Result resolve(Source source, Map<PreviewBlock, Object> states,
                                 boolean boardIsBlockModel, String demoModId) {
        List<Spec> specs = new ArrayList<>(5);
        List<SwingingType<?>> watched = new ArrayList<>(4);
        List<Boolean> watchedOn = new ArrayList<>(4);
        List<String> shown = new ArrayList<>(4);

        // The lantern is always the first spec and carries no type.
        specs.add(new Spec(PreviewBody.Kind.LANTERN, SLOT_LANTERN, LanternBodyProfile.HANGING, LANTERN_LINKS,
                null, null, false, null));

        // A null map reads as an empty one.
        Map<PreviewBlock, Object> reading = states != null ? states : Map.of();

        // A resolved type takes its kind's slot; a demo only fills a slot left empty.
        Object bell = reading.get(PreviewBlock.BELL_FRAME);
        SwingingType<?> bellType = bell != null ? source.typeFor(bell) : null;
        addTyped(source, specs, watched, watchedOn, shown, PreviewBody.Kind.BELL, SLOT_BELL, bellType,
                bellType != null ? source.bodyFor(bellType, bell) : null, 0);

        Object sign = reading.get(PreviewBlock.SIGN_BOARD);
        SwingingType<?> signType = sign != null ? source.typeFor(sign) : null;
        addTyped(source, specs, watched, watchedOn, shown, PreviewBody.Kind.SIGN, SLOT_SIGN, signType,
                signType != null ? source.bodyFor(signType, sign) : null, 0);

        Object chain = reading.get(PreviewBlock.CHAIN_LINK);
        // Chain lookup is skipped entirely when no chain types are registered.
        SwingingType<?> chainType = chain != null && source.hasChainTypes() ? source.chainTypeFor(chain) : null;
        addTyped(source, specs, watched, watchedOn, shown, PreviewBody.Kind.CHAIN, SLOT_CHAIN, chainType,
                chainType != null ? source.chainBodyFor(chainType, chain) : null, CHAIN_LINKS_ABOVE);

        // Runs after the typed slots so a real body of the same kind always wins, and before the
        // custom slot.
        addDemo(specs, demoModId, boardIsBlockModel);

        // The custom slot: the first switched-on third-party type not shown yet whose preview state resolves back to
        // it. Every such type is watched.
        boolean fallbackEarned = false;
        for (SwingingType<?> type : source.previewableTypes()) {
            String id = safeId(type);
            if (id == null || shown.contains(id) || OfficialAddons.byTypeId(id).isPresent()) continue;
            Object swingExample = safePreviewState(type);
            // Identity check: the preview state must resolve back to this very type instance, not
            // merely to some type.
            if (swingExample == null || source.typeFor(swingExample) != type) continue;
            boolean enabled = source.switchedOn(type);
            watched.add(type);
            watchedOn.add(enabled);
            // After the custom slot is taken, later types are still watched but get no body.
            if (enabled && !fallbackEarned) {
                SwingBody body = source.bodyFor(type, swingExample);
                // A null body does not set fallbackEarned, so the next eligible type still gets
                // its chance.
                if (body == null) continue;
                specs.add(new Spec(PreviewBody.Kind.CUSTOM, SLOT_CUSTOM, scaled(source, id, body), 0,
                        id, modIdOf(source, id), false, swingExample));
                shown.add(id);
                fallbackEarned = true;
            }
        }

        // Registered non-official types that are switched on but got no body.
        int hidden = 0;
        for (AddonRegistry.RegisteredType entry : source.registeredTypes()) {
            String id = entry.typeId();
            if (shown.contains(id) || OfficialAddons.byTypeId(id).isPresent()) continue;
            // An id that no longer resolves to a type counts as off and is not counted.
            if (source.typeSwitchedOn(id)) hidden++;
        }

        boolean missing = false;
        Set<String> ids = source.addonIds();
        Map<String, Integer> refused = source.refusedAddons();
        for (OfficialAddon addon : OfficialAddons.all()) {
            // One missing official addon is enough to set the flag.
            missing |= AddonCatalog.isMissing(addon, ids, refused);
        }

        // Unboxed in the same order as watched, so index i in both describes the same type.
        boolean[] on = new boolean[watchedOn.size()];
        for (int i = 0; i < on.length; i++) on[i] = watchedOn.get(i);

        // The lists are immutable copies; the boolean array is handed over as is.
        return new Result(List.copyOf(specs), List.copyOf(watched), on, hidden, missing);
    }

    private static void addTyped(Source source, List<Spec> specs, List<SwingingType<?>> watched,
                                 List<Boolean> watchedOn, List<String> shown, PreviewBody.Kind kind, int slot,
                                 SwingingType<?> type, SwingBody body, int links) {
        // No resolved type means nothing is watched for this slot.
        if (type == null) return;
        boolean enabled = source.switchedOn(type);
        watched.add(type);
        watchedOn.add(enabled);
        String id = safeId(type);
        // A switched-off type, or one with no body or usable id, is still watched with its on flag
        // but gets no spec.
        if (enabled && body != null && id != null) {
            specs.add(new Spec(kind, slot, scaled(source, id, body), links, id, modIdOf(source, id), false, null));
            shown.add(id);
        }
    }

    private static void addDemo(List<Spec> specs, String demoModId, boolean boardIsBlockModel) {
        if (demoModId == null || !DemoBodies.available()) return;
        OfficialAddon addon = OfficialAddons.byModId(demoModId).orElse(null);
        if (addon == null) return;
        // Any official addon other than bells or signs is shown as a chain.
        PreviewBody.Kind kind = addon == OfficialAddons.BELLS ? PreviewBody.Kind.BELL
                : addon == OfficialAddons.SIGNS ? PreviewBody.Kind.SIGN
                : PreviewBody.Kind.CHAIN;
        // A real body of the same kind keeps the slot.
        for (Spec spec : specs) {
            if (spec.kind() == kind) return;
        }
        // The demo body comes straight from DemoBodies, so the player's wind and push sliders are
        // not applied.
        SwingBody body = DemoBodies.forAddon(addon, boardIsBlockModel);
        int slot = kind == PreviewBody.Kind.BELL ? SLOT_BELL
                : kind == PreviewBody.Kind.SIGN ? SLOT_SIGN : SLOT_CHAIN;
        // Demos use the unscaled profile.
        specs.add(new Spec(kind, slot, LanternBodyProfile.fromSwingBody(body),
                kind == PreviewBody.Kind.CHAIN ? CHAIN_LINKS_ABOVE : 0, addon.typeId(), addon.modId(), true, null));
    }

    /** The types with a usable id that is not an official addon's. */
    static List<SwingingType<?>> thirdParty(List<SwingingType<?>> types) {
        List<SwingingType<?>> out = new ArrayList<>(types.size());
        for (SwingingType<?> type : types) {
            String id = safeId(type);
            // Types without a usable id are dropped as well as official ones.
            if (id != null && OfficialAddons.byTypeId(id).isEmpty()) out.add(type);
        }
        return out;
    }

    private static LanternBodyProfile scaled(Source source, String typeId, SwingBody body) {
        // The player's saved wind and push sliders for this type are applied on top of the body's
        // own profile.
        return LanternBodyProfile.fromSwingBody(body).withPlayerScales(source.windScale(typeId), source.pushScale(typeId));
    }

    /** A registered type's own mod when known, else the id's namespace. */
    private static String modIdOf(Source source, String typeId) {
        for (AddonRegistry.RegisteredType entry : source.registeredTypes()) {
            if (entry.typeId().equals(typeId)) return entry.modId();
        }
        // "foo:bar" yields "foo"; an id with no colon, or one starting with a colon, is returned
        // whole.
        int colon = typeId.indexOf(':');
        return colon > 0 ? typeId.substring(0, colon) : typeId;
    }

    /**
     * {@code type.id()} is third-party code: a throwing, null or blank id yields null.
     */
    private static String safeId(SwingingType<?> type) {
        try {
            String id = type.id();
            return id != null && !id.isBlank() ? id : null;
        } catch (RuntimeException | LinkageError failure) {
            return null;
        }
    }

    /**
     * {@code previewState()} is third-party code too: a throwing type is warned about once and yields null.
     */
    private static Object safePreviewState(SwingingType<?> type) {
        try {
            return type.previewState();
        } catch (RuntimeException | LinkageError failure) {
            LiveSource.warnOnce(safeId(type), "giving its preview state", failure);
            return null;
        }
    }
}
