package dev.ixdevan.swinginglanterns.client.ui.addons;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The store destinations the Addons page is willing to hand to a browser: Modrinth and
 * CurseForge pages only.
 *
 * <p>A Modrinth page may be narrowed to {@code /versions?g={game version}&l={loader}} when the
 * game version and loader are known and safe to put into a query; otherwise the page itself is
 * used.
 */
public final class StoreLinks {

    /** The Modrinth host prefix. */
    static final String MODRINTH = "https://modrinth.com/";

    /** The CurseForge host prefix. */
    static final String CURSEFORGE = "https://www.curseforge.com/";

    /** The loader names accepted in a Modrinth version filter. */
    private static final Set<String> LOADERS = Set.of("fabric", "neoforge", "forge");

    /** Allowed characters of a game version; anything else is never written into a query string. */
    private static final Pattern GAME_VERSION = Pattern.compile("[0-9A-Za-z._-]+");

    private StoreLinks() {}

    /** The Modrinth link for an official addon, or absent when there is none. */
    public static Optional<String> modrinth(
            OfficialAddon addon, String mcVersion, String loaderName) {
        // A null addon, or one not in the curated list, never gets a link.
        if (!official(addon)) return Optional.empty();
        return modrinthLink(addon.modrinthPage(), mcVersion, loaderName, OfficialAddons.MODRINTH_VERSION_FILTER);
    }

    /** The CurseForge link for an official addon, or absent when there is none. */
    public static Optional<String> curseforge(OfficialAddon addon) {
        if (!official(addon)) return Optional.empty();
        return curseforgeLink(addon.curseforgePage());
    }

    /** Whether an official card has no store link. */
    public static boolean comingSoon(OfficialAddon addon) {
        // With no version or loader the filter cannot apply, so this only asks whether either page
        // is a valid store page.
        return modrinth(addon, null, null).isEmpty() && curseforge(addon).isEmpty();
    }

    /** The Modrinth link for Swinging Lanterns itself, or absent when there is none. */
    public static Optional<String> swingingLanternsModrinth(String mcVersion, String loaderName) {
        return modrinthLink(OfficialAddons.SL_MODRINTH, mcVersion, loaderName, OfficialAddons.MODRINTH_VERSION_FILTER);
    }

    /** The CurseForge link for Swinging Lanterns itself, or absent when there is none. */
    public static Optional<String> swingingLanternsCurseforge() {
        return curseforgeLink(OfficialAddons.SL_CURSEFORGE);
    }

    private static boolean official(OfficialAddon addon) {
        // contains uses record equality, so an equal copy of a curated addon also passes here.
        return addon != null && OfficialAddons.all().contains(addon);
    }

    // ---------------------------------------------------------------------------------

    /**
     * The filtered Modrinth link for {@code page}, or {@code page} itself when no filter can be
     * derived. Absent when {@code page} is not a page on the Modrinth host.
     */
    static Optional<String> modrinthLink(
            String page, String mcVersion, String loaderName, boolean versionFilter) {
        if (!isPageOn(page, MODRINTH)) return Optional.empty();
        // Locale.ROOT keeps the lowercasing from depending on the user's locale, so "FABRIC"
        // always becomes "fabric".
        String loader = loaderName == null ? null : loaderName.toLowerCase(Locale.ROOT);
        if (versionFilter && loader != null && LOADERS.contains(loader)
                && mcVersion != null && GAME_VERSION.matcher(mcVersion).matches()
                // A page that already carries a query or a fragment is left as it is.
                && page.indexOf('?') < 0 && page.indexOf('#') < 0) {
            String base = page.endsWith("/") ? page.substring(0, page.length() - 1) : page;
            if (!base.endsWith("/versions")) base = base + "/versions";
            // Both values were checked against fixed sets of characters above, so they are
            // appended without escaping.
            return Optional.of(base + "?g=" + mcVersion + "&l=" + loader);
        }
        return Optional.of(page);
    }

    /** The CurseForge page, if it is a page on the CurseForge host. */
    static Optional<String> curseforgeLink(String page) {
        return isPageOn(page, CURSEFORGE) ? Optional.of(page) : Optional.empty();
    }

    /** Whether {@code url} is a page on the Modrinth or CurseForge host. */
    static boolean isStorePage(String url) {
        return isPageOn(url, MODRINTH) || isPageOn(url, CURSEFORGE);
    }

    static boolean isPageOn(String url, String store) {
        // The bare host prefix is not a page. The prefix match is case-sensitive, so an uppercase
        // scheme or host is rejected.
        if (url == null || !url.startsWith(store) || url.length() == store.length()) return false;
        try {
            // The full parse must succeed and yield a host. A syntax error after the prefix
            // rejects the URL.
            return new URI(url).getHost() != null;
        } catch (URISyntaxException malformed) {
            return false;
        }
    }
}
