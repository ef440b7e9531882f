package dev.ixdevan.swinginglanterns.client.addon;

import dev.ixdevan.swinginglanterns.api.SwingBody;
import dev.ixdevan.swinginglanterns.api.SwingingType;
import dev.ixdevan.swinginglanterns.client.util.LanternBodyProfile;
import dev.ixdevan.swinginglanterns.config.AddonSettings;
import dev.ixdevan.swinginglanterns.registry.AddonPassThrough;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;
import dev.ixdevan.swinginglanterns.util.BlockStateFactsHolder;
import dev.ixdevan.swinginglanterns.util.StateFacts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Per-state memo of the addon swinging resolution: the addon type, its
 * {@link SwingBody} and scaled profiles, and the same for the addon chain type.
 * The memo is stamped with {@link StateFacts#epoch()} and
 * {@link AddonSettings#version()}; a memo from another epoch or settings version
 * is never read but replaced. An absent addon answer is memoized too, so it is
 * not probed again.
 *
 * <p>The type half and the chain half fill independently: each call computes the
 * missing half and carries over the other half from the current memo.
 */
public final class AddonStateMemo {

    /** The profile and its walked-through variant under one settings version. */
    record ScaledProfile(
            int settingsVersion, LanternBodyProfile profile, LanternBodyProfile walkedThrough) {}

    // profile cache per addon type, invalidated lazily against the settings version.
    private static final Map<String, Map<SwingBody, ScaledProfile>> PROFILES =
            new ConcurrentHashMap<>();
    /**
     * Chain-hung profiles live in their own cache because one body can have both a plain and a
     * hung profile under the same type and body key.
     */
    private static final Map<String, Map<SwingBody, ScaledProfile>> HUNG_PROFILES =
            new ConcurrentHashMap<>();

    private final long epoch;
    private final int settingsVersion;

    // type half. typeKnown tells a real absence apart from "not computed yet".
    private final boolean typeKnown;
    private final SwingingType<?> type;
    private final SwingBody body;
    private final ScaledProfile scaled;
    private final ScaledProfile hung;

    // chain half: an addon chain type, or a proven absence of one.
    private final boolean chainKnown;
    private final SwingingType<?> chainType;
    private final SwingBody chainBody;
    private final ScaledProfile chainScaled;

    private AddonStateMemo(
            long epoch,
            int settingsVersion,
            boolean typeKnown,
            SwingingType<?> type,
            SwingBody body,
            ScaledProfile scaled,
            ScaledProfile hung,
            boolean chainKnown,
            SwingingType<?> chainType,
            SwingBody chainBody,
            ScaledProfile chainScaled) {
        this.epoch = epoch;
        this.settingsVersion = settingsVersion;
        this.typeKnown = typeKnown;
        this.type = type;
        this.body = body;
        this.scaled = scaled;
        this.hung = hung;
        this.chainKnown = chainKnown;
        this.chainType = chainType;
        this.chainBody = chainBody;
        this.chainScaled = chainScaled;
    }

    /**
     * The memo of {@code state} with the requested half resolved. A stored memo of
     * the same epoch and the same settings version whose half is already known is
     * returned untouched; otherwise the half is computed, merged into the current
     * memo, and stored onto the state only when {@code registered} accepts it.
     *
     * @param registered whether the new memo should be stored on the state
     * @param chainPart compute the chain half instead of the type half
     */
    static AddonStateMemo of(Object state, boolean chainPart, Predicate<Object> registered) {
        long epoch = StateFacts.epoch();
        int settingsVersion = AddonSettings.version();
        BlockStateFactsHolder holder = state instanceof BlockStateFactsHolder h ? h : null;
        // A memo from another epoch or settings version counts as absent, so neither of its halves
        // is carried into the new memo.
        AddonStateMemo current =
                holder != null
                                && holder.swinginglanterns$addonMemo()
                                        instanceof AddonStateMemo m
                                && m.epoch == epoch
                                && m.settingsVersion == settingsVersion
                        ? m
                        : null;
        // The requested half is already resolved for this epoch and version, so the state is not
        // written again.
        if (current != null && (chainPart ? current.chainKnown : current.typeKnown)) {
            return current;
        }
        AddonStateMemo fresh =
                chainPart
                        ? withChainPart(state, current, epoch, settingsVersion)
                        : withTypePart(state, current, epoch, settingsVersion);
        // A state that is not a holder, or one the predicate rejects, still gets a correct memo,
        // but it is rebuilt on every call.
        if (holder != null && registered.test(state)) {
            holder.swinginglanterns$setAddonMemo(fresh);
        }
        return fresh;
    }

    private static AddonStateMemo withTypePart(
            Object state, AddonStateMemo current, long epoch, int settingsVersion) {
        SwingingType<?> type = AddonRegistry.typeFor(state);
        // A type may answer with no body; the memo then keeps the type but answersFor and the
        // profiles report nothing.
        SwingBody body = type == null ? null : AddonRegistry.bodyFor(type, state);
        ScaledProfile scaled = body == null ? null : scaledProfile(type, body, false);
        // The hung profile exists only for bodies that hang from chains, so hungProfile returns
        // null for every other body.
        ScaledProfile hung =
                body == null || !body.hangsFromChains() ? null : scaledProfile(type, body, true);
        // The chain half is copied only when it is known; otherwise it stays unknown, so a later
        // chain request still computes it.
        return current != null && current.chainKnown
                ? new AddonStateMemo(
                        epoch, settingsVersion,
                        true, type, body, scaled, hung,
                        true, current.chainType, current.chainBody, current.chainScaled)
                : new AddonStateMemo(
                        epoch, settingsVersion,
                        true, type, body, scaled, hung,
                        false, null, null, null);
    }

    private static AddonStateMemo withChainPart(
            Object state, AddonStateMemo current, long epoch, int settingsVersion) {
        SwingingType<?> chainType = AddonRegistry.chainTypeFor(state);
        SwingBody chainBody =
                chainType == null ? null : AddonRegistry.chainBodyFor(chainType, state);
        ScaledProfile chainScaled =
                chainBody == null ? null : scaledProfile(chainType, chainBody, false);
        // This mirrors withTypePart: an unknown type half stays unknown rather than being stored
        // as a proven absence.
        return current != null && current.typeKnown
                ? new AddonStateMemo(
                        epoch, settingsVersion,
                        true, current.type, current.body, current.scaled, current.hung,
                        true, chainType, chainBody, chainScaled)
                : new AddonStateMemo(
                        epoch, settingsVersion,
                        false, null, null, null, null,
                        true, chainType, chainBody, chainScaled);
    }

    /**
     * @return the memoized type, or null when no addon type answers for this state
     */
    SwingingType<?> type() {
        return type;
    }

    boolean answersFor(SwingingType<?> asked) {
        // Types are compared by identity, and a type without a body never answers.
        return asked != null && asked == type && body != null;
    }

    /**
     * @return the memoized body, or null when no addon type answers for this state
     */
    SwingBody body() {
        return body;
    }

    /**
     * The profile of the state's memoized body, scale-adjusted and cached against
     * the settings version; null when no body answered.
     */
    LanternBodyProfile profile() {
        return chosen(type, scaled);
    }

    /**
     * The profile while this state's chain hangs the lantern, or null when the
     * memoized body does not hang; scale-adjusted like {@link #profile()}.
     */
    LanternBodyProfile hungProfile() {
        return chosen(type, hung);
    }

    // the chain half's versions of the same accessors, same contracts.

    /**
     * @return the memoized chain type, or null when no addon chain type answers
     *         for this state
     */
    SwingingType<?> chainType() {
        return chainType;
    }

    boolean answersForChain(SwingingType<?> asked) {
        return asked != null && asked == chainType && chainBody != null;
    }

    LanternBodyProfile chainProfile() {
        return chosen(chainType, chainScaled);
    }

    /**
     * The current effective profile of an arbitrary body, cached against the
     * settings version like the state path.
     *
     * @return the effective profile, the walked-through one when the type lets
     *         players through
     */
    static LanternBodyProfile profileNow(SwingingType<?> type, SwingBody body, boolean hung) {
        // This skips the per-state memo but shares the per-type profile cache, so it sees the same
        // settings version as the state path.
        return chosen(type, scaledProfile(type, body, hung));
    }

    /** The body's profile under current settings, scale-adjusted and cached per type and settings version. */
    static ScaledProfile scaledProfile(SwingingType<?> type, SwingBody body, boolean hung) {
        if (body == null) return null;
        int settingsVersion = AddonSettings.version();
        Map<String, Map<SwingBody, ScaledProfile>> profiles = hung ? HUNG_PROFILES : PROFILES;
        // read the type's map first and only create it when missing.
        Map<SwingBody, ScaledProfile> forType = profiles.get(type.id());
        if (forType == null) {
            forType = profiles.computeIfAbsent(type.id(), id -> new ConcurrentHashMap<>());
        }
        ScaledProfile cached = forType.get(body);
        // A stale entry is rebuilt on read. Concurrent readers may both rebuild, and the later put
        // wins.
        if (cached == null || cached.settingsVersion() != settingsVersion) {
            AddonSettings.Entry settings = AddonSettings.get(type.id());
            LanternBodyProfile base =
                    hung ? LanternBodyProfile.chainHungFrom(body)
                            : LanternBodyProfile.fromSwingBody(body);
            LanternBodyProfile total =
                    base.withPlayerScales(settings.windScale(), settings.pushScale());
            // Both variants are built together, so the pass-through choice can change without
            // invalidating the cache.
            cached = new ScaledProfile(settingsVersion, total, total.walkedThrough());
            forType.put(body, cached);
        }
        return cached;
    }

    /** Picks the walked-through profile when the type lets players through. */
    private static LanternBodyProfile chosen(SwingingType<?> type, ScaledProfile scaled) {
        if (scaled == null) return null;
        // The pass-through decision is read on every call and never memoized; only the two
        // candidate profiles are cached.
        return AddonPassThrough.letsPlayersThroughType(type.id(), true)
                ? scaled.walkedThrough()
                : scaled.profile();
    }
}
