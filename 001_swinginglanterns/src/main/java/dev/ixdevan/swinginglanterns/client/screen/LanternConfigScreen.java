package dev.ixdevan.swinginglanterns.client.screen;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.ui.SettingsApp;
import dev.ixdevan.swinginglanterns.client.ui.core.UiPlatformHooks;
import dev.ixdevan.swinginglanterns.client.ui.platform.MojangCanvas;
import dev.ixdevan.swinginglanterns.client.ui.platform.MojangInput;
import dev.ixdevan.swinginglanterns.client.ui.platform.MojangPlatform;
import dev.ixdevan.swinginglanterns.client.ui.schema.PageId;
import dev.ixdevan.swinginglanterns.client.ui.state.UiStateStore;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The settings window: a vanilla {@link Screen} that hosts the UI toolkit's {@link SettingsApp}.
 *
 * <p>This screen is the thin bridge between vanilla and the toolkit: it forwards mouse, keyboard,
 * scroll, and resize events (converted into the toolkit's own terms by {@link MojangInput}) to the
 * {@code SettingsApp}, and draws through {@link MojangCanvas}.
 *
 * <p>The same screen also opens straight on the Addons page ({@link #addonSettings(Screen)}).
 */
public class LanternConfigScreen extends Screen {

    private final Screen parent;

    /** The toolkit's drawing context; it draws through here, one frame at a time. */
    private final MojangCanvas canvas;
    /** The settings application that owns pages, widgets and state. */
    private final SettingsApp app;

    /** Tracks {@code Minecraft.onTextInputFocusChange(...)} so text input is requested only on change. */
    private boolean textInputRequested;

    /** Opens the settings window without a specific page. */
    public LanternConfigScreen(Screen parent) {
        // No page is requested, so the starting page is left to SettingsApp.
        this(parent, (PageId) null);
    }

    private LanternConfigScreen(Screen parent, PageId page) {
        super(Component.translatable("screen.swinginglanterns.config"));
        this.parent = parent;

        this.canvas = new MojangCanvas(this.minecraft);
        // The platform gets this screen's close and link handlers, so the app can leave the window
        // or open a link without knowing about vanilla screens.
        MojangPlatform platform = new MojangPlatform(this.minecraft, this::returnToParent, this::openLink);
        this.app = new SettingsApp(
                platform,
                page,
                UiStateStore.atDefaultPath(),
                SettingsApp.Environment.live().versionText(versionText()));
        // The canvas can only be attached once the app exists, because the context belongs to the
        // app.
        this.app.context().attachCanvas(this.canvas);
    }

    /** Opens the window on the addon-settings page. */
    public static LanternConfigScreen addonSettings(Screen parent) {
        return new LanternConfigScreen(parent, PageId.ADDONS);
    }

    /**
     * Like {@link #addonSettings(Screen)}, but focused on the card of the given addon mod id.
     */
    public static LanternConfigScreen addonSettings(Screen parent, String modId) {
        LanternConfigScreen screen = new LanternConfigScreen(parent, PageId.ADDONS);
        // A null or empty mod id opens the Addons page without focusing any card.
        if (modId != null && !modId.isEmpty()) screen.app.focusAddon(modId);
        return screen;
    }

    /** Opens the window on the page with the given id. */
    public static LanternConfigScreen forPage(Screen parent, String pageId) {
        return new LanternConfigScreen(parent, PageId.byId(pageId));
    }

    @Override
    protected void init() {
        // init runs again on every resize and reopen, so the flag is cleared. The next render then
        // re-sends the request if the app still wants text input.
        this.textInputRequested = false;
        this.app.onInit();
        // Layout always follows init, so the app is re-laid out at the new window size after a
        // resize.
        this.app.layout(this.width, this.height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // end() sits in finally so a render that throws still closes the frame on the canvas.
        canvas.begin(graphics);
        try {
            app.render(canvas, mouseX, mouseY);
        } finally {
            canvas.end();
        }
        // Text input is requested only while the app wants it.
        requestTextInput(app.wantsTextInput());
    }

    @Override
    public void tick() {
        app.tick();
    }

    @Override
    public void onClose() {
        // The app decides whether the window may actually close now.
        if (app.onClose()) returnToParent();
    }

    @Override
    public void removed() {
        // Text input is released before the app is told it was removed, so the game is not left
        // holding text focus for this screen.
        requestTextInput(false);
        app.onRemoved(app.isOpeningChild());
        super.removed();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // The app sees every click first. Vanilla handling runs only when the app did not consume
        // it. The other input handlers below follow the same order.
        return app.mouseDown(event.x(), event.y(), MojangInput.mouseButton(event.button()))
                || super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return app.mouseUp(event.x(), event.y(), MojangInput.mouseButton(event.button()))
                || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return app.mouseDrag(event.x(), event.y(), MojangInput.mouseButton(event.button()), dx, dy)
                || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return app.scroll(mouseX, mouseY, scrollX, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return app.key(MojangInput.key(event.key()), MojangInput.mods(event.modifiers()))
                || super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return app.charTyped(event.codepoint()) || super.charTyped(event);
    }

    /** Resets the settings to their defaults. */
    public void resetToDefaults() {
        app.resetToDefaults();
    }

    /** Undoes the pending changes. */
    public void undoChanges() {
        app.undoChanges();
    }

    /** Cycles to the next page. */
    public void cyclePage() {
        app.cyclePage();
    }

    /**
     * Tells the game whether this screen currently wants text input; only changes are forwarded.
     */
    private void requestTextInput(boolean wanted) {
        // Nothing is sent when the wish is unchanged or before the game instance is available.
        if (wanted == textInputRequested || minecraft == null) return;
        textInputRequested = wanted;
        minecraft.onTextInputFocusChange(this, wanted);
    }

    private void returnToParent() {
        minecraft.setScreenAndShow(parent);
    }

    /** Opens the vanilla link-confirmation window for the given URL. */
    private void openLink(String url) {
        try {
            // URI.create throws IllegalArgumentException for a malformed URL, which the
            // RuntimeException catch covers.
            ConfirmLinkScreen.confirmLinkNow(this, URI.create(url));
        } catch (RuntimeException e) {
            // A malformed link is logged instead of crashing the settings window.
            SwingingLanterns.LOGGER.warn("Could not open the link {}", url, e);
            app.onInit();
        }
    }

    /** Mod version string for the footer; empty when not resolvable. */
    private static String versionText() {
        String version = UiPlatformHooks.modVersion();
        // A null version becomes an empty string, so the footer never receives null.
        return version != null ? version : "";
    }
}
