package dev.ixdevan.swinginglanterns.client.ui.schema;

import dev.ixdevan.swinginglanterns.config.option.ConfigField;
import dev.ixdevan.swinginglanterns.config.option.ConfigFields;
import dev.ixdevan.swinginglanterns.registry.AddonPassThrough;
import dev.ixdevan.swinginglanterns.registry.AddonRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The per-add-on half of the settings model: one {@link AddonSchema.Card} for every registered swing
 * type, built from {@link OptionSpec}s.
 *
 * <p>Each card carries an enable toggle and a wind slider; a push slider when physics is a built
 * feature; and a pass-through toggle only for types that {@link AddonPassThrough registered} one.
 */
public final class AddonSchema {
    /// One registered type's block of rows, in grid order.
    public record Card(
            String typeId,
            String modId,
            OptionSpec enabled,
            OptionSpec wind,
            OptionSpec push,
            OptionSpec passThrough,
            List<OptionSpec> options
    ) {
        public Card {
            // Makes the card's option list unmodifiable and independent of the builder's list.
            options = List.copyOf(options);
        }
    }

    private final List<Card> cards;
    private final List<OptionSpec> options;
    private final List<String> typeIds;

    private AddonSchema(List<Card> cards) {
        this.cards = List.copyOf(cards);

        // The flat option list and the type id list are built once, card by card, and then frozen.
        List<OptionSpec> rows = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Card card : this.cards) {
            rows.addAll(card.options());
            ids.add(card.typeId());
        }
        this.options = List.copyOf(rows);
        this.typeIds = List.copyOf(ids);
    }

    /// Cards for what {@link AddonRegistry#registeredTypes()} reports, with pass-through keyed on
    /// {@link AddonPassThrough#registered(String)}.
    public static AddonSchema forRegistered() {
        // The registry is read once, at call time; types registered later need a new schema.
        return of(AddonRegistry.registeredTypes(), AddonPassThrough::registered,
                SettingsSchema.Features.BUILD);
    }

    /// Cards for {@code types}, in the order given. {@code walkThrough} decides whether a type gets a
    /// pass-through row. A type id that appears more than once yields only one card.
    public static AddonSchema of(List<AddonRegistry.RegisteredType> types,
                                 Predicate<String> walkThrough, SettingsSchema.Features features) {
        // walkThrough is checked eagerly, so a null predicate fails even when types is empty.
        Objects.requireNonNull(walkThrough, "walkThrough");
        // Looked up once and shared by every card's push row.
        Binding physicsSwitch = ConfigBinding.of(ConfigFields.PHYSICS_ENABLED);

        Set<String> seen = new LinkedHashSet<>();
        List<Card> cards = new ArrayList<>();
        for (AddonRegistry.RegisteredType type : types) {
            // A duplicate type id fails seen.add, so the first occurrence keeps both its card and
            // its position, and walkThrough is tested only for that first occurrence.
            if (seen.add(type.typeId())) cards.add(card(type, walkThrough.test(type.typeId()), features, physicsSwitch));
        }
        return new AddonSchema(cards);
    }

    private static Card card(AddonRegistry.RegisteredType type, boolean walkThrough, SettingsSchema.Features features,
                             Binding physicsSwitch) {
        String typeId = type.typeId();
        AddonBinding enabled = AddonBinding.forType(typeId, AddonBinding.Field.ENABLED);
        // This single rule is shared by every dependent row of the card, so those rows grey out
        // while this add-on is disabled.
        EnableRule needsSwinging = EnableRule.needs(enabled);

        List<OptionSpec> options = new ArrayList<>();

        // The enable row itself has no enabledWhen, so it can always be switched back on.
        OptionSpec enabledOption = OptionSpec.toggle(enabled)
                .at(PageId.ADDONS, typeId)
                .effect(OptionSpec.Effect.REBUILD_CHUNKS)
                .keywords("swing", "add-on", typeId)
                .build();
        options.add(enabledOption);

        OptionSpec wind = OptionSpec.slider(AddonBinding.forType(typeId, AddonBinding.Field.WIND), ValueFormat.PERCENT)
                .range(0f, 2f)
                .step(AddonBinding.PERCENT_STEP)
                .at(PageId.ADDONS, typeId)
                .enabledWhen(needsSwinging)
                .keywords("wind (%)", "wind")
                .build();
        options.add(wind);

        // push stays null when physics is not a built feature; Card.push can be null, and so can
        // Card.passThrough.
        OptionSpec push = null;
        if (features.physics()) {
            push = OptionSpec.slider(AddonBinding.forType(typeId, AddonBinding.Field.PUSH), ValueFormat.PERCENT)
                    .range(0f, 2f)
                    .step(AddonBinding.PERCENT_STEP)
                    .at(PageId.ADDONS, typeId)
                    .gate(ConfigField.Gate.PHYSICS)
                    .enabledWhen(needsSwinging.andNeeds(physicsSwitch))
                    .preview(OptionSpec.Preview.PUSH)
                    .keywords("push strength (%)", "push")
                    .build();
            options.add(push);
        }

        OptionSpec passThrough = null;
        if (walkThrough) {
            passThrough = OptionSpec.toggle(AddonBinding.forType(typeId, AddonBinding.Field.PASS_THROUGH))
                    .at(PageId.ADDONS, typeId)
                    .enabledWhen(needsSwinging)
                    .preview(OptionSpec.Preview.NONE)
                    .badge(OptionSpec.StatusBadge.ADDON_SERVER)
                    .help()
                    .keywords("players walk through", "pass-through", "collision")
                    .build();
            options.add(passThrough);
        }

        return new Card(typeId, type.modId(), enabledOption, wind, push, passThrough, options);
    }

    public List<Card> cards() { return this.cards; }

    public Card card(String typeId) {
        // This is a linear scan that returns null when no card has the type id.
        for (Card card : this.cards) if (card.typeId().equals(typeId)) return card;
        return null;
    }

    /// Every contained option in grid order, card by card.
    public List<OptionSpec> options() { return this.options; }

    public OptionSpec option(String id) {
        // This returns the first option with a matching id, or null.
        for (OptionSpec option : this.options) if (option.id().equals(id)) return option;
        return null;
    }

    /// The registered type ids this model was built from, in grid order.
    public List<String> typeIds() { return this.typeIds; }

    public boolean isEmpty() { return this.cards.isEmpty(); }

    /**
     * The lang keys the cards' options consume, collected through
     * {@link SettingsSchema#addOptionKeys}.
     */
    public Set<String> langKeys() {
        // Lang ids are shared across add-on types, so the set removes repeated keys and keeps
        // their first-seen order.
        Set<String> keys = new LinkedHashSet<>();
        for (OptionSpec option : this.options) SettingsSchema.addOptionKeys(keys, option);
        return keys;
    }

}
