// Stand-in for Minecraft 1.20.1's Minecraft client. The thread that creates it is the render thread: it opens the window, loads the
// mods (as Forge's ClientModLoader does), shows the title screen, then starts the integrated server with a
// level-loading screen and joins its world. Each loop runs the client tick (20 a second), the queued
// tasks, and one frame (level stages, HUD, screen) before swapping buffers.
package net.minecraft.client;

import static org.lwjgl.opengl.GL11.*;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

public class Minecraft implements Executor {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int TITLE_SCREEN_TICKS = 20;
    private static volatile Minecraft instance;

    public volatile ClientLevel f_91073_;
    public volatile LocalPlayer f_91074_;
    public volatile Screen f_91080_;
    public final Options f_91066_ = new Options();

    private final Thread renderThread;
    private final Window window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ReloadableResourceManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final CountDownLatch joined = new CountDownLatch(1);
    private volatile ClientPacketListener connection;
    private volatile IntegratedServer singleplayerServer;
    private volatile boolean running = true;
    private int ticks;

    public Minecraft(Path gameDir) throws Exception {
        instance = this;
        renderThread = Thread.currentThread();
        window = new Window(854, 480, "Minecraft* 1.20.1");
        if (Options.fullscreen(gameDir)) {
            window.m_85438_();
        }
        LOGGER.info("Backend library: LWJGL version {}", org.lwjgl.Version.getVersion());
        LOGGER.info("OpenGL: {} ({})", glGetString(GL_RENDERER), glGetString(GL_VERSION));
        // The posted event carries none of the callback's key, scancode, action or modifiers,
        // which Forge's InputEvent.Key exposes.
        GLFW.glfwSetKeyCallback(window.getWindow(), (handle, key, scancode, action, mods) -> MinecraftForge.EVENT_BUS.post(new InputEvent.Key()));
        ModLoader.constructMods(gameDir);
        ModLoader.dispatch(FMLCommonSetupEvent::new);
        ModLoader.dispatch(FMLClientSetupEvent::new);
        ModLoader.dispatch(EntityRenderersEvent.RegisterRenderers::new);
        ModLoader.dispatch(ModelEvent.RegisterAdditional::new);
        ModLoader.dispatch(FMLLoadCompleteEvent::new);
        m_91152_(new TitleScreen());
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == renderThread;
    }

    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Blocks until the local player has joined the integrated server's world. */
    public void awaitWorld() throws InterruptedException {
        joined.await();
    }

    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) {
            screen = new TitleScreen();
        }
        Screen old = f_91080_;
        if (screen != null && MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(screen))) {
            return;
        }
        if (old != null && screen != old) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
        }
        f_91080_ = screen;
        if (screen != null) {
            // Screens get the framebuffer size in pixels here, while the game passes the
            // GUI-scaled width and height.
            screen.init(this, window.m_85441_(), window.m_85442_());
        }
    }

    public void stop() {
        running = false;
    }

    /** The game loop, on the render thread, until stop() or the window is closed. */
    public void run() {
        long nextTick = System.nanoTime();
        while (running && !window.shouldClose()) {
            if (System.nanoTime() >= nextTick) {
                tick();
                nextTick = Math.max(nextTick + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            }
            runAllTasks();
            renderFrame();
            window.updateDisplay();
            long sleepMillis = Math.min(16, (nextTick - System.nanoTime()) / 1_000_000L);
            if (sleepMillis > 0) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        shutdown();
    }

    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // The integrated server starts by itself after 20 client ticks on the title screen, while
        // in the game the player opens a world from the menus.
        if (singleplayerServer == null && ++ticks >= TITLE_SCREEN_TICKS) {
            LOGGER.info("Starting integrated minecraft server version 1.20.1");
            singleplayerServer = new IntegratedServer("Dev");
            singleplayerServer.startServer();
            m_91152_(new LevelLoadingScreen());
        }
        if (singleplayerServer != null && singleplayerServer.isStarted() && f_91073_ == null && singleplayerServer.isRunning()) {
            joinWorld();
        }
        if (f_91073_ != null) {
            f_91073_.tickTime();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void joinWorld() {
        ClientLevel level = new ClientLevel();
        connection = new ClientPacketListener();
        f_91073_ = level;
        f_91074_ = new LocalPlayer(level, "Dev");
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        for (int x = -2; x <= 2; x++) { // the chunks around the player arrive, as the game's chunk packets bring them
            for (int z = -2; z <= 2; z++) {
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level.m_6325_(x, z), level));
            }
        }
        LOGGER.info("Joined the integrated server's world");
        m_91152_(null);
        joined.countDown();
    }

    private void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    private void renderFrame() {
        int width = window.m_85441_();
        int height = window.m_85442_();
        glViewport(0, 0, width, height);
        glClearColor(0.1f, 0.1f, 0.15f, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        if (f_91073_ != null) {
            // Only these two stages are posted, with no matrices or camera; Forge posts many more
            // stages each frame.
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY));
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES));
        }
        if (f_91074_ != null && !MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre())) {
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post());
        }
        Screen screen = f_91080_;
        if (screen != null) {
            // Mouse position and partial tick are always zero here, unlike the game, which passes
            // the real cursor and frame fraction.
            screen.m_88315_(new GuiGraphics(height), 0, 0, 0.0f);
        }
    }

    private void shutdown() {
        LOGGER.info("Stopping!");
        if (singleplayerServer != null) {
            singleplayerServer.halt();
            while (singleplayerServer.isRunning()) {
                runAllTasks();
                Thread.onSpinWait();
            }
        }
        if (f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(f_91073_));
            f_91074_ = null;
            f_91073_ = null;
            connection = null;
        }
        joined.countDown();
        MinecraftForge.EVENT_BUS.post(new GameShuttingDownEvent());
        window.close();
    }
}
