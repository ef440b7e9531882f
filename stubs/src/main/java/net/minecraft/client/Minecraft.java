// Stand-in for the game class net.minecraft.client.Minecraft.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

/** The client: the level and player it shows. The stand-in game fills these in. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;
    /** What the crosshair points at, updated by the game each frame. */
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    private final Window window = new Window(1280, 720, 2);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver(modelManager);
    private Entity cameraEntity;
    private boolean paused;
    private boolean singleplayerServer;
    private ClientPacketListener connection;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();

    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    // -- the GUI ---------------------------------------------------------------------------------
    /** The screen shown, or null in game. */
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final GameNarrator narrator = new GameNarrator();
    /** GLFW modifier bits of the keys held down. */
    private int heldModifiers;
    /** Whether the shown screen asked for text input (an on-screen keyboard, an IME). */
    private boolean textInputFocused;
    public final GameRenderer gameRenderer = new GameRenderer();
    private final AtlasManager atlasManager = new AtlasManager();
    private final EntityModelSet entityModels = new EntityModelSet();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /** The play connection while in a world, else null. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Window getWindow() {
        return window;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    /** The entity the view is drawn from: the player unless another was set. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity cameraEntity) {
        this.cameraEntity = cameraEntity;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Whether this client runs the integrated server it plays on. */
    public boolean hasSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(boolean singleplayerServer) {
        this.singleplayerServer = singleplayerServer;
    }

    /** Queues a task for the client thread; it runs at {@link #runAllTasks}. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, as the client does once a frame. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** The attack key: returns whether something was targeted (a miss only swings the arm). */
    public boolean startAttack() {
        return player != null && hitResult != null && hitResult.getType() != HitResult.Type.MISS;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ResourceManager getResourceManager() {
        return ResourceManager.CLASS_PATH;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    /** Shows {@code screen} (null: back to the game): the old one is removed, the new one sized. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        textInputFocused = false;
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Shows {@code screen} as {@link #setScreen} does and brings the window to it. */
    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    public void onTextInputFocusChange(Screen screen, boolean focused) {
        if (screen == this.screen) textInputFocused = focused;
    }

    public boolean isTextInputFocused() {
        return textInputFocused;
    }

    public void setHeldModifiers(int glfwModifiers) {
        this.heldModifiers = glfwModifiers;
    }

    public boolean hasShiftDown() {
        return (heldModifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (heldModifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasAltDown() {
        return (heldModifiers & GLFW.GLFW_MOD_ALT) != 0;
    }
}
