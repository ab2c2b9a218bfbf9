package com.dordato.forge.render.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.GameHarness;
import com.dordato.forge.render.gpu.ParallelTextureLoader;

import net.minecraft.resources.ResourceLocation;

/**
 * The client as the stand-in starts it: the level-loading screen opens while the integrated server starts, the
 * loading-screen optimizer works on it and closes it (instant close, the default); the startup optimizer's
 * phases; the /Dordato loading commands and their config file.
 */
class LoadingScreenTest {
    private static final Path CONFIG = Path.of("config/Dordato-loading.properties");
    private static GameHarness game;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(CONFIG);
        game = GameHarness.startClient();
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    private static Properties config() throws Exception {
        Properties p = new Properties();
        try (var in = Files.newInputStream(CONFIG)) {
            p.load(in);
        }
        return p;
    }

    /** Runs a command and collects its chat until the given line has come (commands may answer from their own thread). */
    private static List<String> chat(String command, String last) throws Exception {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        game.server().runCommand(command, 4, lines::add).get(60, TimeUnit.SECONDS);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && lines.stream().noneMatch(l -> l.contains(last)); ) {
            Thread.sleep(50);
        }
        return List.copyOf(lines);
    }

    @Test
    void levelLoadingScreenIsOptimizedClosedAndCounted() throws Exception {
        LoadingScreenOptimizer optimizer = DordatoMod.getOptimizationManager().getLoadingScreenOptimizer();
        game.waitTicks(10); // the shader compiles queued to the render thread have run
        String log = GameHarness.log();
        Matcher closed = Pattern.compile("Loading screen closed after (\\d+)ms - reason: (.+)").matcher(log);
        assertTrue(closed.find(), log);
        long ms = Long.parseLong(closed.group(1));
        assertTrue(closed.group(2).startsWith("Instant close"), closed.group(2));
        assertTrue(ms >= 100 && ms < 5000, "closed after the minimum time: " + ms);
        assertFalse(closed.find(), "one level-loading screen, closed once");
        for (String line : List.of("GPU multi-threading activated for loading screen", "GPU context pre-warming completed in",
                "GPU multi-threading deactivated after loading screen", "Parallel texture loading deactivated")) {
            assertTrue(log.contains(line), line);
        }

        LoadingScreenOptimizer.LoadingOptimizationStats stats = optimizer.getStats();
        assertEquals(1, stats.screensOptimized);
        assertEquals(1, stats.connectionsOptimized, "the player's login on the integrated server was handled");
        assertEquals(ms, stats.averageLoadingTime);
        assertEquals(4, stats.gpuStats.shaderStats.shadersCompiled, "the four loading-screen programs compiled and linked");
        assertEquals(4, stats.gpuStats.shaderStats.cachedShaders);
        assertEquals(0, stats.gpuStats.shaderStats.pendingCompilations);
        assertTrue(stats.textureStats.totalTexturesLoaded > 0, "textures read through the resource manager and uploaded");
        assertFalse(stats.gpuStats.isActive || stats.textureStats.isActive, "deactivated after closing");
        assertEquals(0, (int) game.onRenderThread(GL11::glGetError), "no OpenGL error");
        assertFalse(log.contains("/ERROR]"), log);

        List<String> chat = chat("/Dordato loading stats", "Wait for surrounding chunks");
        assertTrue(chat.contains("  Screens optimized: 1"), chat.toString());
        assertTrue(chat.contains(String.format("  Average load time: %.2fms", (double) ms)), chat.toString());
        assertTrue(chat.contains(String.format("  Total loading time: %.2fms", (double) ms)), chat.toString());
    }

    @Test
    void textureCachedWhileTheLoaderIsActiveOutlivesItsPeriodicCleanup() throws Exception {
        ParallelTextureLoader loader = DordatoMod.getOptimizationManager().getLoadingScreenOptimizer().getParallelTextureLoader();
        game.onRenderThread(() -> { loader.activate(); return null; });
        try {
            int texture = loader.loadTextureAsync(new ResourceLocation("minecraft", "textures/gui/icons.png")).get(30, TimeUnit.SECONDS).textureId;
            Thread.sleep(6_000); // past the 5 s cleanup
            assertTrue(game.onRenderThread(() -> GL11.glIsTexture(texture)), "texture " + texture + " still held by the cache");
        } finally {
            game.onRenderThread(() -> { loader.deactivate(); return null; });
        }
    }

    @Test
    void clientStartupPhasesRunInOrderWithRealDurations() throws Exception {
        String log = GameHarness.log();
        int construct = log.indexOf("Mod construction phase - starting pre-initialization optimizations");
        int common = log.indexOf("Common setup phase - initializing shared optimization components");
        int client = log.indexOf("Client setup phase - initializing client-specific optimizations");
        int summary = log.indexOf("=== CLIENT STARTUP OPTIMIZATION COMPLETE ===");
        assertTrue(construct >= 0 && construct < common && common < client && client < summary, log);
        long total = number(log, "Total startup time: (\\d+)ms");
        long phases = number(log, "Pre-init phase: (\\d+)ms") + number(log, "Common setup phase: (\\d+)ms")
                + number(log, "Client setup phase: (\\d+)ms");
        assertTrue(total > 0 && total < 120_000, "a real duration: " + total);
        assertTrue(Math.abs(total - phases) <= 5, total + " ms against the phases' " + phases + " ms");
        // The mod-loading sequence optimizer ran from mod construction and reports the two mods of this jar
        assertTrue(log.indexOf("Starting mod loading sequence optimization...") < summary, log);
        assertTrue(log.contains("Mods analyzed: 2") && log.contains("Critical mods: 2"), log);
        assertTrue(log.indexOf("=== MOD LOADING SEQUENCE OPTIMIZATION COMPLETE ===") > summary);
    }

    private static long number(String log, String regex) {
        Matcher m = Pattern.compile(regex).matcher(log);
        assertTrue(m.find(), regex);
        return Long.parseLong(m.group(1));
    }

    @Test
    void loadingCommandsReportTheScreensThatRanAndKeepTheirConfig() throws Exception {
        List<String> test = chat("/Dordato loading test", "Loading Screen Optimization Test Completed");
        assertTrue(test.contains("✓ Chunk radius configuration working") && test.contains("  Screens optimized: 1"), test.toString());
        assertEquals("2", config().getProperty("surroundingChunkRadius"), "the test puts the radius back");
        List<String> bench = chat("/Dordato loading benchmark", "Total loading time");
        assertTrue(bench.stream().anyMatch(l -> l.startsWith("✓ Loading optimization benchmark completed in")), bench.toString());
        assertTrue(bench.stream().anyMatch(l -> l.startsWith("  Screens processed: 0 ")), "no screen opened meanwhile: " + bench);

        try {
            assertEquals(List.of("Chunk loading radius set to 20"), chat("/Dordato loading config radius 20", "radius"));
            assertEquals(List.of("Wait for player chunk disabled"), chat("/Dordato loading config priority false", "chunk"));
            assertEquals(List.of("Wait for surrounding chunks enabled"), chat("/Dordato loading config async true", "chunk"));
            List<String> refused = game.command("/Dordato loading config radius 33");
            assertTrue(refused.get(0).startsWith("[FAILED] "), refused.toString());
            List<String> stats = chat("/Dordato loading stats", "Wait for surrounding chunks");
            assertTrue(stats.containsAll(List.of("  Chunk radius: 20", "  Wait for player chunk: Disabled",
                    "  Wait for surrounding chunks: Enabled")), stats.toString());
            Properties saved = config();
            assertEquals("20", saved.getProperty("surroundingChunkRadius"));
            assertEquals("false", saved.getProperty("waitForPlayerChunk"));
            assertEquals("true", saved.getProperty("waitForSurroundingChunks"));

            // The next start reads the file back
            String out = LoadingScreenCloseRulesTest.run("loading-next-start", Files.readString(CONFIG));
            assertTrue(out.contains("[CHAT]   Chunk radius: 20") && out.contains("[CHAT]   Wait for player chunk: Disabled")
                    && out.contains("[CHAT]   Wait for surrounding chunks: Enabled"), out);
        } finally {
            game.command("/Dordato loading config radius 2");
            game.command("/Dordato loading config priority true");
            game.command("/Dordato loading config async false");
        }
    }
}
