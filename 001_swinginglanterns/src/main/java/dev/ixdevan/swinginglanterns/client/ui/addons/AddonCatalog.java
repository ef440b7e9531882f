package dev.ixdevan.swinginglanterns.client.ui.addons;

import dev.ixdevan.swinginglanterns.config.AddonSettings;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The Addons page's catalogue: one card per official addon, plus cards for third-party addons
 * that are loaded, register types, or were refused.
 *
 * <p>{@link #missingCount} and {@link #anyInstalled} summarise the cards, so they live here next
 * to the cards they are derived from.
 */
public final class AddonCatalog {

    /**
     * The state a card is in.
     */
    public enum State {
        /** Installed and at least one of its types is switched on. */
        ACTIVE,
        /** Installed, but nothing it provides is switched on. */
        OFF,
        /** Installed, but it offers nothing togglable to switch on or off. */
        IDLE,
        /** Refused by the registry because it requires a different API version. */
        UPDATE_NEEDED,
        /** Not installed at all. */
        NOT_INSTALLED
    }

    /**
     * @param modId         the addon's mod id
     * @param official      the curated entry, or {@code null} for a third-party addon card
     * @param state         see {@link State}
     * @param typeIds       the types registered under this mod id
     * @param requiredApi   the API version the addon requires; zero unless
     *                      {@link State#UPDATE_NEEDED}
     */
    public record Card(String modId,
                       OfficialAddon official,
                       State state,
                       List<String> typeIds,
                       int requiredApi) {

        /** Defensively copies the type list. */
        public Card { typeIds = List.copyOf(typeIds); }

        /** Whether this card is one of the curated addons (as opposed to a third-party one). */
        public boolean isOfficial() { return official != null; }

        /** Whether the addon is present in any form, including refused. */
        public boolean installed() { return state != State.NOT_INSTALLED; }

    }

    private final List<Card> officialCards;
    private final List<Card> thirdPartyCards;

    private AddonCatalog(List<Card> officialCards, List<Card> thirdPartyCards) {
        // The lists built in of() are never handed out anywhere else, so these read-only views are
        // the only access to them.
        this.officialCards = Collections.unmodifiableList(officialCards);
        this.thirdPartyCards = Collections.unmodifiableList(thirdPartyCards);
    }

    /** The live catalogue, built from the registries and the addon settings. */
    public static AddonCatalog live() {
        return of(AddonRegistry.addonIds(),
                AddonRegistry.refusedAddons(),
                AddonRegistry.registeredTypes(),
                AddonSettings::enabled);
    }

    /** The pure deriver. Takes plain values so it is testable without the registry being loaded. */
    public static AddonCatalog of(Set<String> addonIds,
                                  Map<String, Integer> refused,
                                  List<AddonRegistry.RegisteredType> types,
                                  Predicate<String> switchedOn) {
        // Group registered types by their declaring mod id, so each card can expose the exact set.
        Map<String, List<String>> typesByMod = new LinkedHashMap<>();
        // The LinkedHashMap keeps registration order, so type-registering third-party cards appear
        // in the order their types were registered.
        for (AddonRegistry.RegisteredType t : types) {
            typesByMod.computeIfAbsent(t.modId(), k -> new ArrayList<>()).add(t.typeId());
        }

        List<Card> official = new ArrayList<>();
        // Every curated addon gets a card even when absent, so officialCards always has the same
        // size and order as OfficialAddons.all().
        for (OfficialAddon o : OfficialAddons.all()) {
            official.add(card(o.modId(), o, addonIds, refused, typesByMod, switchedOn));
        }

        // Third-party cards come in three groups: mods with types in registration order, then
        // loaded mods without types, sorted, then refused-only mods, sorted. The exclusion checks
        // give each mod id at most one card.
        List<Card> third = new ArrayList<>();
        // A type registered by a non-official mod id becomes a third-party card.
        for (String mod : typesByMod.keySet()) {
            if (OfficialAddons.byModId(mod).isEmpty()) {
                third.add(card(mod, null, addonIds, refused, typesByMod, switchedOn));
            }
        }
        // A loaded mod id with no types still gets a third-party card.
        for (String mod : sorted(addonIds)) {
            if (OfficialAddons.byModId(mod).isEmpty() && !typesByMod.containsKey(mod)) {
                third.add(card(mod, null, addonIds, refused, typesByMod, switchedOn));
            }
        }
        // A refused mod that is neither loaded nor registering types still gets a card.
        for (String mod : sorted(refused.keySet())) {
            if (OfficialAddons.byModId(mod).isEmpty()
                    && !typesByMod.containsKey(mod)
                    && !addonIds.contains(mod)) {
                third.add(card(mod, null, addonIds, refused, typesByMod, switchedOn));
            }
        }

        return new AddonCatalog(official, third);
    }

    private static Card card(String modId,
                             OfficialAddon official,
                             Set<String> addonIds,
                             Map<String, Integer> refused,
                             Map<String, List<String>> typesByMod,
                             Predicate<String> switchedOn) {
        List<String> t = typesByMod.getOrDefault(modId, List.of());

        // Refused is checked before missing: a refused addon is present, just incompatible.
        Integer requiredApi = refused.get(modId);
        // A refused id that is also loaded falls through to the normal checks. For example, with
        // refused {"x" -> 3} and "x" not loaded, the card is UPDATE_NEEDED with requiredApi 3,
        // even if "x" registered types.
        if (requiredApi != null && !addonIds.contains(modId)) {
            return new Card(modId, official, State.UPDATE_NEEDED, t, requiredApi);
        }

        // Installed means the mod id is loaded or it registered at least one type.
        if (!addonIds.contains(modId) && t.isEmpty()) {
            // requiredApi is 0 in every state except UPDATE_NEEDED.
            return new Card(modId, official, State.NOT_INSTALLED, t, 0);
        }
        // Installed, but with nothing togglable.
        if (t.isEmpty()) {
            return new Card(modId, official, State.IDLE, t, 0);
        }
        // Active as soon as any of its types is switched on.
        State state = State.OFF;
        // The scan stops at the first switched-on type, and the predicate is only called up to
        // that point.
        for (String id : t) if (on(switchedOn, id)) { state = State.ACTIVE; break; }
        return new Card(modId, official, state, t, 0);
    }

    /** A predicate that fails closed: a failing lookup reads as "off". */
    private static boolean on(Predicate<String> switchedOn, String typeId) {
        try {
            return switchedOn.test(typeId);
        } catch (RuntimeException registryStillLoading) {
            return false;
        }
    }

    /**
     * Set iteration order is unspecified, so ids are sorted to keep the card order stable between
     * builds.
     */
    private static List<String> sorted(Set<String> ids) {
        List<String> list = new ArrayList<>(ids);
        Collections.sort(list);
        return list;
    }

    /**
     * Whether {@code addon} is missing: neither loaded nor refused. Works from the raw ids rather
     * than a built card.
     */
    public static boolean isMissing(OfficialAddon addon,
                                    Set<String> addonIds,
                                    Map<String, Integer> refused) {
        // Unlike a card, registered types are not consulted here. An id that registers types but
        // is neither loaded nor refused counts as missing here, yet its card is not NOT_INSTALLED.
        return !addonIds.contains(addon.modId()) && !refused.containsKey(addon.modId());
    }

    public List<Card> officialCards() { return officialCards; }

    public List<Card> thirdPartyCards() { return thirdPartyCards; }

    /** The card for a named curated addon. */
    public Card card(OfficialAddon addon) {
        // Lookup is by identity. An equal but distinct OfficialAddon instance is not found and
        // throws.
        for (Card c : officialCards) if (c.official() == addon) return c;
        throw new IllegalArgumentException("not in the catalogue: " + addon.modId());
    }

    /** How many official addons are not installed at all. */
    public int missingCount() {
        int missing = 0;
        // A refused official addon is UPDATE_NEEDED, so it does not count as missing.
        for (Card c : officialCards) if (c.state() == State.NOT_INSTALLED) missing++;
        return missing;
    }

    /** Whether any official addon is not installed at all. */
    public boolean anyOfficialMissing() { return missingCount() > 0; }

    /** Whether any third-party card exists or any official addon is installed. */
    public boolean anyInstalled() {
        // A third-party card is never NOT_INSTALLED: it comes from types, a loaded id or a
        // refusal. So any such card means something is installed.
        if (!thirdPartyCards.isEmpty()) return true;
        for (Card c : officialCards) if (c.installed()) return true;
        return false;
    }

    /**
     * Whether every official addon is installed. A refused addon counts as installed here,
     * consistently with {@link #missingCount}.
     */
    public boolean allOfficialInstalled() { return missingCount() == 0; }
}
