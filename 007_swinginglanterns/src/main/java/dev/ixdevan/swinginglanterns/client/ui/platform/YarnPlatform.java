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

/** The Yarn side of the shared settings-UI module. */
public final class YarnPlatform implements UiPlatform {

	private final Minecraft minecraft;
	private final Runnable close;
	private final Consumer<String> openLink;
	private final Map<String, SoundEvent> sounds = new HashMap<>();
	private final Map<String, Boolean> textures = new HashMap<>();

	/**
	 * @param minecraft the client instance
	 * @param close runs {@link #close()}: closing the settings screen
	 * @param openLink opens an external HTTPS link
	 */
	public YarnPlatform(Minecraft minecraft, Runnable close, Consumer<String> openLink) {
		// Each argument fails fast with its own name when null.
		this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
		this.close = Objects.requireNonNull(close, "close");
		this.openLink = Objects.requireNonNull(openLink, "openLink");
	}

	@Override
	public long millis() {
		// Minecraft's own run clock.
		return Util.getMillis();
	}

	@Override
	public String languageCode() {
		String code = minecraft.getLanguageManager().getSelected();
		// No selected language falls back to "en_us".
		return code != null ? code : "en_us";
	}

	@Override
	public String tr(String key, Object... args) {
		return Component.translatable(key, args).getString();
	}

	@Override
	public boolean has(String key) {
		// A null key is reported as missing instead of being looked up.
		return key != null && Language.getInstance().has(key);
	}

	@Override
	public void playSound(String soundId, float pitch, float volume) {
		// Null ids are keyed as "" because resolveSound calls isEmpty on its argument. Each id is
		// resolved once and cached, a fallback included.
		SoundEvent event = sounds.computeIfAbsent(
				soundId == null ? "" : soundId, YarnPlatform::resolveSound);
		minecraft.getSoundManager().play(
				SimpleSoundInstance.forUI(event, pitch, volume));
	}

	@Override
	public void openLink(String httpsUrl) {
		openLink.accept(httpsUrl);
	}

	@Override
	public boolean inWorld() {
		return minecraft.level != null;
	}

	@Override
	public Boolean lanternPassThroughStatus() {
		// null out of a world; otherwise whether the server supports
		// lantern pass-through.
		return inWorld()
				? Boolean.valueOf(LanternPlayerCollisionControl.isServerSupportingPassThrough())
				: null;
	}

	@Override
	public Boolean addonPassThroughStatus(String typeId) {
		// null out of a world or without a type id; otherwise whether
		// players may pass through that type.
		return inWorld() && typeId != null
				? Boolean.valueOf(AddonPassThrough.letsPlayersThroughType(typeId, true))
				: null;
	}

	@Override
	public void rebuildChunks() {
		// Outside a world, or with no level renderer, this does nothing.
		if (minecraft.level != null && minecraft.levelRenderer != null) {
			minecraft.levelRenderer.allChanged();
		}
	}

	@Override
	public boolean reducedMotion() {
		// A screen effect scale of 0 counts as reduced motion; an absent
		// value signals nothing.
		Double scale = minecraft.options.screenEffectScale().get();
		return scale != null && scale.doubleValue() <= 0.0;
	}

	@Override
	public boolean hideLightningFlashes() {
		// Vanilla's own "Hide Lightning Flashes" option.
		return Boolean.TRUE.equals(minecraft.options.hideLightningFlash().get());
	}

	@Override
	public String minecraftVersion() {
		// The vanilla version name.
		return net.minecraft.SharedConstants.getCurrentVersion().name();
	}

	@Override
	public String loaderName() {
		return UiPlatformHooks.loaderName();
	}

	@Override
	public boolean textureExists(UiTexture texture) {
		if (texture == null) {
			return false;
		}
		// Memoized per id: resource lookups are not free, and unparsable
		// ids count as missing.
		return textures.computeIfAbsent(texture.id(), textureId -> {
			// This map is never cleared here, so a texture's result is fixed at its first lookup
			// for the life of this instance.
			Identifier rid = Identifier.tryParse(textureId);

			return rid != null && minecraft.getResourceManager().getResource(rid).isPresent();
		}).booleanValue();
	}

	@Override
	public boolean itemExists(String id) {
		Identifier rid = id == null ? null : Identifier.tryParse(id);

		// Null or unparsable ids are never items.
		return rid != null && BuiltInRegistries.ITEM.containsKey(rid);
	}

	@Override
	public void narrate(String text) {
		// Null or empty text returns before the narrator is fetched.
		if (text == null || text.isEmpty()) {
			return;
		}
		GameNarrator narrator = minecraft.getNarrator();

		// Speak only when the player has the vanilla narrator active.
		if (narrator != null && narrator.isActive()) {
			narrator.saySystemNow(text);
		}
	}

	@Override
	public Map<PreviewBlock, Object> previewStates() {
		// The shared BlockState holder (YarnPreviewStates).
		return YarnPreviewStates.states();
	}

	@Override
	public PreviewCapabilities previewCapabilities() {
		return PreviewVersion.CAPABILITIES;
	}

	@Override
	public void close() {
		close.run();
	}

	/**
	 * Shift and alt held together give 1 | 4 = 5.
	 */
	@Override
	public int heldModifiers() {
		// One bit each: shift 1, ctrl 2, alt 4.
		return (minecraft.hasShiftDown() ? 1 : 0)
				| (minecraft.hasControlDown() ? 2 : 0)
				| (minecraft.hasAltDown() ? 4 : 0);
	}

	/**
	 * Never returns null: empty, unparsable or unregistered ids all fall back to the UI button
	 * click.
	 */
	private static SoundEvent resolveSound(String id) {
		Identifier rid = id.isEmpty() ? null : Identifier.tryParse(id);
		SoundEvent event = rid != null ? BuiltInRegistries.SOUND_EVENT.getValue(rid) : null;

		return event != null ? event : SoundEvents.UI_BUTTON_CLICK.value();
	}
}
