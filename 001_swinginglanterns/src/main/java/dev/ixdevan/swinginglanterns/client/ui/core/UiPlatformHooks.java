package dev.ixdevan.swinginglanterns.client.ui.core;

/// Process-wide values a host states once, so the screens can read them.
public final class UiPlatformHooks {
    /**
     * Volatile, so a value set on one thread is seen on others. Each field is read and written on
     * its own, never as a group.
     */
    private static volatile String loaderName;
    private static volatile boolean debugKeyAppliesLive;
    /// The declared mod version, trimmed, or null.
    private static volatile String modVersion;

    private UiPlatformHooks() {
    }

    /// Record the mod's version. Blank or null becomes null.
    public static void setModVersion(String version) {
        // Trimmed, so " 1.0 " is stored as "1.0".
        modVersion = version == null || version.isBlank() ? null : version.trim();
    }

    /// The version for display, or null before the host has stated it.
    public static String modVersion() {
        return displayVersion(modVersion);
    }

    /// Strips leading numeric `x.y.z-` prefixes followed by a digit, so
    /// `1.21.1-1.0.6` becomes `1.0.6`. Versions without such a prefix pass
    /// through untouched.
    public static String displayVersion(String declared) {
        if (declared == null) return null;
        String v = declared;
        int dash;
        // Repeats while a digit follows the dash. "1.21.1-2-1.0.6" becomes "2-1.0.6", then
        // "1.0.6". "1.0.6-beta" is kept whole.
        while ((dash = v.indexOf('-')) > 0 && dash != v.length() - 1 && Character.isDigit(v.charAt(dash + 1))) {
            // Only strip when everything before the dash is digits and dots.
            boolean looksLikeAVersion = true;
            for (int i = 0; i < dash; i++) {
                char c = v.charAt(i);
                if (c != '.' && (c < '0' || c > '9')) {
                    looksLikeAVersion = false;
                    break;
                }
            }
            // Stops at the first prefix that holds anything but digits and dots, such as
            // "mc1.21-1.0".
            if (!looksLikeAVersion) break;
            v = v.substring(dash + 1);
        }
        return v;
    }

    public static void setLoaderName(String name) {
        loaderName = name;
    }

    public static String loaderName() {
        return loaderName;
    }

    public static void setDebugKeyAppliesLive(boolean live) {
        debugKeyAppliesLive = live;
    }

    public static boolean debugKeyAppliesLive() {
        return debugKeyAppliesLive;
    }
}
