/*
 * Hosts the settings UI as a game screen by handing every lifecycle step, draw call and input
 * event to a SettingsApp, which draws through a YarnCanvas. The constructor wires the app to a
 * platform that holds two callbacks, returnToParent and openLink, and attaches the canvas before
 * the game calls init or render. Each input handler asks the app first and passes the event to the
 * default Screen handling only when the app returns false. Closing returns to the parent only when
 * the app agrees, and removal always releases the canvas preview.
 */
package dev.ixdevan.swinginglanterns.client.screen;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.ui.SettingsApp;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatformHooks;
import dev.ixdevan.swinginglanterns.client.ui.platform.YarnCanvas;
import dev.ixdevan.swinginglanterns.client.ui.platform.YarnPlatform;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.state.UiStateStore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class LanternConfigScreen extends Screen {
	private final Screen parent;
	private final Minecraft minecraft;

	private final YarnCanvas canvas;
	private final SettingsApp app;

	public LanternConfigScreen(Screen parent) {
		this(parent, (PageId) null);
	}

	private LanternConfigScreen(Screen parent, PageId page) {
		super(Component.translatable("screen.swinginglanterns.config"));
		this.parent = parent;
		this.minecraft = Minecraft.getInstance();
		this.canvas = new YarnCanvas(this.minecraft);

		// The app gets no direct reference to this screen; it leaves through returnToParent and
		// opens URLs through openLink.
		YarnPlatform platform = new YarnPlatform(this.minecraft, this::returnToParent, this::openLink);
		this.app = new SettingsApp(platform, page, UiStateStore.atDefaultPath(),
				SettingsApp.Environment.live().versionText(versionText()));
		// Attached here so the app context already holds the canvas when init and render first
		// run.
		this.app.context().attachCanvas(this.canvas);
	}

	// Open the settings screen directly on the add-ons page.
	public static LanternConfigScreen addonSettings(Screen parent) {
		return new LanternConfigScreen(parent, PageId.ADDONS);
	}

	// Open the add-ons page focused on one add-on. A blank id simply lands on the page.
	public static LanternConfigScreen addonSettings(Screen parent, String modId) {
		LanternConfigScreen screen = new LanternConfigScreen(parent, PageId.ADDONS);
		// Null and empty ids skip focusing, so the screen still opens on the add-ons page.
		if (modId != null && !modId.isEmpty()) {
			screen.app.focusAddon(modId);
		}
		return screen;
	}

	// Open the settings screen on one specific page.
	public static LanternConfigScreen forPage(Screen parent, String pageId) {
		return new LanternConfigScreen(parent, PageId.byId(pageId));
	}

	@Override
	protected void init() {
		// The game calls init again on a resize, so the layout is rebuilt from the current width
		// and height each time.
		app.onInit();
		app.layout(width, height);
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// end sits in finally so the canvas is closed out even when app.render throws.
		canvas.begin(context);
		try {
			app.render(canvas, mouseX, mouseY);
		} finally {
			canvas.end();
		}
	}

	@Override
	public void tick() {
		app.tick();
	}

	@Override
	public void onClose() {
		// A false result keeps this screen open, for example while the app still has something to
		// handle.
		if (app.onClose()) {
			returnToParent();
		}
	}

	@Override
	public void removed() {
		try {
			// The app is told whether a child screen is opening; closePreview runs in finally so
			// it happens even if onRemoved throws, and super.removed runs after both.
			app.onRemoved(app.isOpeningChild());
		} finally {
			canvas.closePreview();
		}
		super.removed();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		// The || short-circuits, so the default Screen handling sees a click only when the app did
		// not consume it; the other input handlers below follow the same rule.
		return app.mouseDown(click.x(), click.y(), click.button()) || super.mouseClicked(click, doubled);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent click) {
		return app.mouseUp(click.x(), click.y(), click.button()) || super.mouseReleased(click);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
		return app.mouseDrag(click.x(), click.y(), click.button(), dx, dy) || super.mouseDragged(click, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return app.scroll(mouseX, mouseY, scrollX, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(KeyEvent input) {
		return app.key(input.key(), input.modifiers()) || super.keyPressed(input);
	}

	@Override
	public boolean charTyped(CharacterEvent input) {
		return app.charTyped(input.codepoint()) || super.charTyped(input);
	}

	public void resetToDefaults() {
		app.resetToDefaults();
	}

	public void undoChanges() {
		app.undoChanges();
	}

	public void cyclePage() {
		app.cyclePage();
	}

	private void returnToParent() {
		minecraft.setScreen(parent);
	}

	private void openLink(String url) {
		try {
			// The confirmation screen is given this screen as the one to come back to.
			ConfirmLinkScreen.confirmLinkNow(this, url);
		} catch (RuntimeException failure) {
			SwingingLanterns.LOGGER.warn("Could not open the link {}", url, failure);
			// After a failed open the app is initialised again, as on a normal return to this
			// screen.
			app.onInit();
		}
	}

	private static String versionText() {
		String version = UiPlatformHooks.modVersion();
		// A missing mod version becomes an empty string.
		return version != null ? version : "";
	}
}
