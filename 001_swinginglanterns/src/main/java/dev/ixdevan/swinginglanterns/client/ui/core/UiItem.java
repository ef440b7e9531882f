package dev.ixdevan.swinginglanterns.client.ui.core;

import java.util.List;

/// An item the settings UI can draw, named by one or more ids. Not an enum, so
/// the list stays open.
public final class UiItem {
    public static final UiItem LANTERN = of("minecraft:lantern");
    public static final UiItem FEATHER = of("minecraft:feather");
    public static final UiItem WATER_BUCKET = of("minecraft:water_bucket");
    public static final UiItem SLIME_BALL = of("minecraft:slime_ball");
    public static final UiItem REDSTONE = of("minecraft:redstone");
    public static final UiItem BELL = of("minecraft:bell");
    /**
     * Two ids for one item. "minecraft:chain" is the primary one.
     */
    public static final UiItem CHAIN = of("minecraft:chain", "minecraft:iron_chain");
    public static final UiItem OAK_HANGING_SIGN = of("minecraft:oak_hanging_sign");

    /// Alternate ids for the same item; the first is the primary one.
    private final List<String> ids;
    /**
     * Mutable and outside equals and hashCode. Setting it never changes an item's identity.
     */
    private Object adapterHandle;

    private UiItem(List<String> ids) {
        // Rejecting an empty list guarantees that primaryId's get(0) has an element.
        if (ids.isEmpty()) throw new IllegalArgumentException("an item needs at least one id");
        this.ids = ids;
    }

    public static UiItem of(String... ids) {
        // List.of rejects null ids and gives an unmodifiable list.
        return new UiItem(List.of(ids));
    }

    public static UiItem of(List<String> ids) {
        // List.copyOf detaches the item from the caller's list and rejects nulls.
        return new UiItem(List.copyOf(ids));
    }

    public List<String> ids() {
        return ids;
    }

    /// The first id.
    public String primaryId() {
        return ids.get(0);
    }

    /// The adapter's handle, opaque to the UI.
    public Object adapterHandle() {
        return adapterHandle;
    }

    public void setAdapterHandle(Object handle) {
        this.adapterHandle = handle;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the ordered ids only. The same ids in another order are a different item.
        return o instanceof UiItem t && t.ids.equals(ids);
    }

    @Override
    public int hashCode() {
        return ids.hashCode();
    }

    @Override
    public String toString() {
        return ids.size() == 1 ? ids.get(0) : ids.toString();
    }
}
