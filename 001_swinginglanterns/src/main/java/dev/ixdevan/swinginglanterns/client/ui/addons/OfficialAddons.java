package dev.ixdevan.swinginglanterns.client.ui.addons;

import java.util.List;
import java.util.Optional;

/** The three addons Swinging Lanterns curates, with their bundled facts.
 *
 *  <p>Every fact about an addon is compiled in. Empty store pages mean no store link. */
public final class OfficialAddons {

    /** The Modrinth project page of Swinging Lanterns; empty when none is set. */
    public static final String SL_MODRINTH    = "";

    /** The CurseForge project page of Swinging Lanterns; empty when none is set. */
    public static final String SL_CURSEFORGE  = "";

    public static final String BELLS_MODRINTH = "";

    public static final String BELLS_CURSEFORGE = "";

    public static final String SIGNS_MODRINTH = "";

    public static final String SIGNS_CURSEFORGE = "";

    public static final String CHAINS_MODRINTH = "";

    public static final String CHAINS_CURSEFORGE = "";

    /** Whether Modrinth links are narrowed to the game version and loader. */
    public static final boolean MODRINTH_VERSION_FILTER = true;

    /** Whether the addon cards show demo bodies. */
    public static final boolean DEMO_BODIES = true;

    /** The version of the curated catalogue. */
    public static final int CATALOG_VERSION = 1;

    /** Where each addon's icon ships in this jar. */
    private static final String ICONS = "swinginglanterns:textures/gui/addon/";

    /**
     * The trailing dot makes LANG + "swingingbells" read "addon.swinginglanterns.swingingbells",
     * which key(...) then extends with another dot.
     */
    private static final String LANG = "addon.swinginglanterns.";

    /**
     * These constants are compared by identity in DemoBodies and AddonCatalog.card, so callers
     * must use these instances rather than equal copies.
     */
    public static final OfficialAddon BELLS = new OfficialAddon(
            "swingingbells",
            "swingingbells:bell",
            ICONS + "swingingbells.png",
            List.of("minecraft:bell"),
            LANG + "swingingbells",
            OfficialAddons.BELLS_MODRINTH,
            OfficialAddons.BELLS_CURSEFORGE);

    public static final OfficialAddon SIGNS = new OfficialAddon(
            "swingingsigns",
            "swingingsigns:hanging_sign",
            ICONS + "swingingsigns.png",
            List.of("minecraft:oak_hanging_sign"),
            LANG + "swingingsigns",
            OfficialAddons.SIGNS_MODRINTH,
            OfficialAddons.SIGNS_CURSEFORGE);

    public static final OfficialAddon CHAINS = new OfficialAddon(
            "swingingchains",
            "swingingchains:chain",
            ICONS + "swingingchains.png",
            List.of("minecraft:chain", "minecraft:iron_chain"),
            LANG + "swingingchains",
            OfficialAddons.CHAINS_MODRINTH,
            OfficialAddons.CHAINS_CURSEFORGE);

    /**
     * This order is the card order on the Addons page and the order AddonCatalog builds its
     * official cards in.
     */
    private static final List<OfficialAddon> ALL =
            List.of(BELLS, SIGNS, CHAINS);

    private OfficialAddons() {}

    /** The curated addons in card order. */
    public static List<OfficialAddon> all() { return ALL; }

    public static Optional<OfficialAddon> byModId(String modId) {
        // The argument is passed to equals, so a null mod id yields empty rather than throwing.
        for (OfficialAddon addon : ALL) if (addon.modId().equals(modId)) return Optional.of(addon);
        return Optional.empty();
    }

    /** The curated addon that registers the given type id. */
    public static Optional<OfficialAddon> byTypeId(String typeId) {
        for (OfficialAddon addon : ALL) if (addon.typeId().equals(typeId)) return Optional.of(addon);
        return Optional.empty();
    }
}
