package dev.ixdevan.swinginglanterns.client.ui.core;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewBlock;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewCapabilities;
import dev.ixdevan.swinginglanterns.client.ui.schema.Translator;

import java.util.Map;

/// Everything the settings UI needs from its host.
public interface UiPlatform extends Translator {
    /// Current time in milliseconds.
    long millis();

    /// The active language code.
    String languageCode();

    /**
     * Repeated from Translator so a platform serves wherever a Translator is wanted. has lets a
     * caller test a key before calling tr.
     */
    @Override
    String tr(String key, Object... args);

    /// Whether [key] is a known translation key.
    boolean has(String key);

    /// Plays a sound by id.
    void playSound(String soundId, float pitch, float volume);

    /// Opens [url] in the host's browser.
    void openLink(String url);

    /// Whether a world is loaded.
    boolean inWorld();

    /// The current lantern pass-through setting, or null when unknown.
    Boolean lanternPassThroughStatus();

    /// The current pass-through setting for an addon, or null when unknown.
    Boolean addonPassThroughStatus(String addonId);

    /// Rebuilds the loaded chunks.
    void rebuildChunks();

    /**
     * Whether the user asked for less motion. It is a plain on/off flag, not a level.
     */
    boolean reducedMotion();

    /// Whether to hide lightning flashes.
    boolean hideLightningFlashes();

    /// The Minecraft version.
    String minecraftVersion();

    /// The mod loader's name.
    String loaderName();

    /// Whether [texture] exists.
    boolean textureExists(UiTexture texture);

    /// Whether the host has [itemId].
    boolean itemExists(String itemId);

    /// Reads [text] aloud.
    void narrate(String text);

    /// The states the previews should show.
    Map<PreviewBlock, Object> previewStates();

    /// What the host can draw in the preview.
    PreviewCapabilities previewCapabilities();

    /// Close the settings screen.
    void close();

    /// The modifiers currently held.
    int heldModifiers();
}
