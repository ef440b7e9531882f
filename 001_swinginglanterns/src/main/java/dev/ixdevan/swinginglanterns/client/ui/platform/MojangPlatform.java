/*
 * Adapts the UI layer's platform interface to the running client. Translation, sound,
 * world-status, option, resource, narration and preview calls are forwarded to the client or to
 * helper classes. Closing the screen and opening links go through callbacks the caller supplies.
 * Two per-instance HashMaps memoise sound resolution and texture-existence checks, so repeated
 * lookups skip registry and resource-manager work.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatform;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatformHooks;
import dev.ixdevan.swinginglanterns.client.ui.core.UiTexture;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewBlock;
import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewCapabilities;
import dev.ixdevan.swinginglanterns.registry.AddonPassThrough;
import dev.ixdevan.swinginglanterns.util.LanternPlayerCollisionControl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.GameNarrator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

/**
 * {@link UiPlatform} backed by the running Minecraft client.
 *
 * <p>Resolved sounds and texture lookups are cached per instance.
 */
public final class MojangPlatform implements UiPlatform {

    private final Minecraft minecraft;
    private final Runnable close;
    private final Consumer<String> openLink;

    /**
     * Keyed by sound id, with a null id stored under the empty string. An id that can't be
     * resolved is cached as the button-click fallback, so a bad id is looked up only once.
     */
    private final Map<String, SoundEvent> sounds = new HashMap<>();
    /**
     * Negative results are cached too, so a texture reported missing stays missing for the life of
     * this instance.
     */
    private final Map<String, Boolean> textures = new HashMap<>();

    public MojangPlatform(Minecraft minecraft, Runnable close, Consumer<String> openLink) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.close = Objects.requireNonNull(close, "close");
        this.openLink = Objects.requireNonNull(openLink, "openLink");
    }

    @Override public long millis() { return Util.getMillis(); }

    @Override public String languageCode() {
        String code = minecraft.getLanguageManager().getSelected();
        // With no selected language the code falls back to "en_us".
        return code != null ? code : "en_us";
    }

    @Override public String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    @Override public boolean has(String key) {
        return key != null && Language.getInstance().has(key);
    }

    @Override public void playSound(String soundId, float pitch, float volume) {
        // Null is mapped to "" before the lookup because resolveSound calls isEmpty() on its
        // argument and would throw on null. An empty id then resolves to the click sound.
        SoundEvent event = sounds.computeIfAbsent(soundId == null ? "" : soundId, MojangPlatform::resolveSound);
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    @Override public void openLink(String httpsUrl) { openLink.accept(httpsUrl); }

    @Override public boolean inWorld() { return minecraft.level != null; }

    @Override public Boolean lanternPassThroughStatus() {
        // Returns null outside a world, which keeps "unknown" distinct from a real false.
        return inWorld() ? LanternPlayerCollisionControl.isServerSupportingPassThrough() : null;
    }

    @Override public Boolean addonPassThroughStatus(String typeId) {
        return inWorld() && typeId != null ? AddonPassThrough.letsPlayersThroughType(typeId, true) : null;
    }

    @Override public void rebuildChunks() {
        if (minecraft.level != null) ChunkRebuild.rebuild(minecraft);
    }

    @Override public boolean reducedMotion() {
        Double scale = minecraft.options.screenEffectScale().get();
        // Reduced motion is on when the screen-effect scale is zero or below. For example, 0.0
        // gives true and 0.5 gives false. An unset value counts as false.
        return scale != null && scale <= 0.0;
    }

    @Override public boolean hideLightningFlashes() {
        // A null option value reads as false rather than throwing.
        return Boolean.TRUE.equals(minecraft.options.hideLightningFlash().get());
    }

    @Override public String minecraftVersion() { return SharedConstants.getCurrentVersion().name(); }
    @Override public String loaderName() { return UiPlatformHooks.loaderName(); }

    @Override public boolean textureExists(UiTexture texture) {
        if (texture == null) return false;
        return textures.computeIfAbsent(texture.id(), id -> {
            Identifier rid = Identifier.tryParse(id);
            // Ids that fail to parse are cached as false, without touching the resource manager.
            return rid != null && minecraft.getResourceManager().getResource(rid).isPresent();
        });
    }

    @Override public boolean itemExists(String id) {
        Identifier rid = id == null ? null : Identifier.tryParse(id);
        return rid != null && BuiltInRegistries.ITEM.containsKey(rid);
    }

    @Override public void narrate(String text) {
        if (text == null || text.isEmpty()) return;
        GameNarrator narrator = minecraft.getNarrator();
        // Text is spoken only while the narrator is active. Otherwise the call does nothing.
        if (narrator != null && narrator.isActive()) narrator.saySystemNow(text);
    }

    @Override public Map<PreviewBlock, Object> previewStates() { return MojangPreviewStates.states(); }

    @Override public PreviewCapabilities previewCapabilities() { return PreviewVersion.CAPABILITIES; }

    @Override public void close() { close.run(); }

    /** Bit flags: 1 for Shift, 2 for Control, 4 for Alt. */
    @Override public int heldModifiers() {
        // Flags are ORed together. For example, Shift held with Alt gives 1 | 4 = 5.
        return (minecraft.hasShiftDown() ? 1 : 0)
                | (minecraft.hasControlDown() ? 2 : 0)
                | (minecraft.hasAltDown() ? 4 : 0);
    }

    /**
     * An empty id, an unparseable id or an unregistered id all resolve to the UI button click, so
     * playSound always has an event to play.
     */
    private static SoundEvent resolveSound(String id) {
        Identifier rid = id.isEmpty() ? null : Identifier.tryParse(id);
        SoundEvent event = rid != null ? BuiltInRegistries.SOUND_EVENT.getValue(rid) : null;
        return event != null ? event : SoundEvents.UI_BUTTON_CLICK.value();
    }
}
