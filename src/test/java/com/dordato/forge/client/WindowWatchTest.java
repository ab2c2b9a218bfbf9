package com.dordato.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.lwjgl.glfw.GLFW;

import com.dordato.forge.GameHarness;
import com.mojang.blaze3d.platform.Window;

/** Each client tick compares the window with its last state: a fullscreen change or a resize over 100 px cleans memory. */
@TestMethodOrder(OrderAnnotation.class)
class WindowWatchTest {
    /**
     * Log lines counted before and after each window change.
     */
    private static final String RESIZE = "Immediate memory cleanup triggered due to: Window resize";
    private static final String FULLSCREEN = "Immediate memory cleanup triggered due to: Fullscreen state change";
    private static GameHarness game;
    private static Window window;

    @BeforeAll
    static void start() throws Exception {
        game = GameHarness.startClient();
        window = game.minecraft().m_91268_();
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    private static int count(String line) throws Exception {
        // quote matches the text literally, and limit -1 keeps trailing empty parts, so N
        // occurrences always give N + 1 parts, even at the end of the log.
        return GameHarness.log().split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    /** Resizes the window by the given amount and answers how many resize cleanups that logged. */
    private static int resizeBy(int dx, int dy) throws Exception {
        int before = count(RESIZE);
        int w = window.m_85441_() + dx, h = window.m_85442_() + dy;
        // Resized on the render thread, where the game's GLFW calls run.
        game.onRenderThread(() -> { GLFW.glfwSetWindowSize(window.getWindow(), w, h); return null; });
        // Gives the client ticks time to compare the new size with the last one seen.
        game.waitTicks(10);
        assertEquals(w + "x" + h, window.m_85441_() + "x" + window.m_85442_(), "the window reports GLFW's new size");
        return count(RESIZE) - before;
    }

    /**
     * The tests run in this order and share one window. The sizes below build on the 854x480 it
     * starts with.
     */
    @Test
    @Order(1)
    void setupFoundAWindowedWindow() throws Exception {
        assertTrue(GameHarness.log().contains("Starting in windowed mode: 854x480"));
    }

    @Test
    @Order(2)
    void aSmallResizeIsNoCleanup() throws Exception {
        // 60 and 40 px are within the 100 px limit, both going out and coming back.
        assertEquals(0, resizeBy(60, 40));
        assertEquals(0, resizeBy(-60, -40));
    }

    @Test
    @Order(3)
    void aResizeOfMoreThan100PixelsCleansUp() throws Exception {
        // 150 px is over 100: 854 becomes 1004, one cleanup. The next step of -150 and 120 is also
        // one cleanup.
        assertEquals(1, resizeBy(150, 0));
        assertTrue(GameHarness.log().contains("Significant window resize detected: 854x480 -> 1004x480"));
        assertEquals(1, resizeBy(-150, 120));
    }

    @Test
    @Order(4)
    void aFullscreenToggleCleansUp() throws Exception {
        int before = count(FULLSCREEN);
        // Called twice so the window ends windowed for later tests. Each change logs one cleanup,
        // which makes 2.
        game.onRenderThread(() -> { window.m_85438_(); return null; });
        game.waitTicks(10);
        assertTrue(window.m_85440_(), "fullscreen");
        assertTrue(GameHarness.log().contains("Fullscreen state changed: false -> true"));
        game.onRenderThread(() -> { window.m_85438_(); return null; });
        game.waitTicks(10);
        assertTrue(!window.m_85440_(), "windowed again");
        assertTrue(GameHarness.log().contains("Fullscreen state changed: true -> false"));
        assertEquals(2, count(FULLSCREEN) - before);
    }

    @Test
    @Order(5)
    void aWindowOpenedFullscreenIsSwitchedToWindowedAtSetup() throws Exception {
        // A separate process with its own options.txt, so this client's window is left alone.
        Path dir = Files.createDirectories(Path.of("fullscreen-start"));
        Files.writeString(dir.resolve("options.txt"), "fullscreen:true\n");
        GameHarness.ProcessResult result = GameHarness.runProcess(dir, List.of(), "net.minecraft.client.main.Main", "quit\n");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("Fullscreen mode detected on startup - switching to windowed mode"), result.output());
        assertTrue(result.output().contains("Switched to windowed mode"), result.output());
    }
}
