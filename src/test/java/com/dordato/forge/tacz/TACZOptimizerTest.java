package com.dordato.forge.tacz;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.GameHarness;
import com.dordato.forge.render.DordatoOptimizationManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The TACZ bundle built at client setup, used as its callers use it: TACZ resources the resource manager serves go
 * through the interceptor (some of them repeated), the dashboard is opened with setScreen and shows what passed;
 * the cleanup keeps what is within bounds and the shutdown clears it all.
 */
class TACZOptimizerTest {
    private static final List<String> RESOURCES = List.of(
            "textures/gun/ak47.png", "textures/gun/m4a1.png",
            "textures/attachment/scope.png", // the same art as ak47.png
            "textures/gun/ak47.png", // loaded again
            "models/gun/ak47.json", "models/gun/ak74.json", // the same geometry
            "models/gun/m4a1.json", "animations/gun/ak47.animation.json", "sounds/gun/ak47_shoot.ogg");

    /** A GuiGraphics that keeps the text a screen draws (the stand-in draws none). */
    static class TextRecorder extends GuiGraphics {
        final List<String> lines = new ArrayList<>();

        TextRecorder() {
            super(480);
        }

        @Override
        public int m_280488_(Font font, String text, int x, int y, int color) {
            lines.add(text);
            return super.m_280488_(font, text, x, y, color);
        }
    }

    private static List<String> tab(TACZPerformanceDashboard dashboard, String name) {
        dashboard.children().stream().map(Button.class::cast).filter(b -> b.getMessage().getString().equals(name))
                .findFirst().orElseThrow().onPress();
        TextRecorder recorder = new TextRecorder();
        dashboard.m_88315_(recorder, 0, 0, 0.0f);
        return recorder.lines;
    }

    @Test
    void interceptedResourcesAreReturnedCountedShownAndClearedAtShutdown() throws Exception {
        GameHarness game = GameHarness.startClient();
        DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
        TACZResourceInterceptor interceptor = manager.getTACZResourceInterceptor();
        TACZOptimizer optimizer = manager.getTACZOptimizer();
        TACZMemoryProfiler profiler = manager.getTACZMemoryProfiler();
        TACZPerformanceDashboard dashboard = manager.getTACZPerformanceDashboard();
        assertSame(profiler, optimizer.getMemoryProfiler());
        ResourceManager resources = Minecraft.m_91087_().m_91098_();

        for (String path : RESOURCES) {
            Optional<Resource> resource = interceptor.interceptResourceLoad(resources, new ResourceLocation("tacz", path));
            assertTrue(resource.isPresent(), path);
            try (InputStream in = resource.get().m_215507_(); InputStream file = getClass().getResourceAsStream("/assets/tacz/" + path)) {
                assertArrayEquals(file.readAllBytes(), in.readAllBytes(), path);
            }
        }
        assertTrue(interceptor.interceptResourceLoad(resources, new ResourceLocation("tacz", "textures/gun/missing.png")).isEmpty());

        long textures = 82, models = 243 + 244, animation = 169, sound = 60, saved = 2 * 82 + 243;
        TACZOptimizer.TACZOptimizationStats stats = optimizer.getOptimizationStats();
        assertEquals(2, stats.cachedTextures);
        assertEquals(2, stats.cachedModels);
        assertEquals(2, stats.textureDeduplicationCount, "scope.png and ak47.png again");
        assertEquals(1, stats.modelDeduplicationCount, "ak74.json");
        assertEquals(saved, stats.totalMemorySaved);
        TACZMemoryProfiler.TACZMemoryStats memory = profiler.getMemoryStats();
        assertEquals(List.of(2, 2, 1, 1), List.of(memory.getLoadedTextures(), memory.getLoadedModels(),
                memory.getLoadedAnimations(), memory.getLoadedSounds()));
        assertEquals(2 * textures + models + animation + sound, memory.getTotalMemoryUsage());
        assertEquals(saved, memory.getMemoryFreedByOptimization());
        TACZResourceInterceptor.TACZInterceptorStats calls = interceptor.getInterceptorStats();
        assertEquals(10, calls.interceptedCalls);
        assertEquals(9, calls.totalOptimizedResources);
        assertEquals(8, calls.uniqueOptimizedResources);

        // The caller opens the dashboard; the game renders it; its tabs show the figures
        game.onRenderThread(() -> {
            Minecraft.m_91087_().m_91152_(dashboard);
            return null;
        });
        game.waitTicks(4);
        List<List<String>> shown = game.onRenderThread(() -> List.of(tab(dashboard, "Overview"), tab(dashboard, "Memory"),
                tab(dashboard, "Performance")));
        assertTrue(shown.get(0).containsAll(List.of("  Textures Cached: 2", "  Models Cached: 2", "  Texture Duplicates Removed: 2",
                "  Model Duplicates Removed: 1", "  Optimized Textures: 2", "  Optimized Models: 2")), shown.get(0).toString());
        assertTrue(shown.get(1).containsAll(List.of("  Loaded Textures: 2", "  Loaded Models: 2", "  Loaded Animations: 1",
                "  Loaded Sounds: 1", "  Texture Deduplication: 2 saves", "  Model Deduplication: 1 saves")), shown.get(1).toString());
        assertTrue(shown.get(2).containsAll(List.of("  Total Calls Intercepted: 10", "  Resources Optimized: 9",
                "  Unique Optimized Resources: 8")), shown.get(2).toString());
        assertTrue(game.onRenderThread(() -> {
            tab(dashboard, "Close");
            return Minecraft.m_91087_().f_91080_ == null;
        }), "closed");
        assertEquals(0, (int) game.onRenderThread(GL11::glGetError));

        // The periodic cleanup trims only what is beyond its bounds
        interceptor.cleanupCaches();
        profiler.cleanupCollections();
        assertEquals(8, interceptor.getInterceptorStats().uniqueOptimizedResources);
        assertEquals(4, profiler.getPackMemoryStats().size());
        assertTrue(GameHarness.log().contains("Scheduled automatic memory cleanup every 5 minutes"));

        // Quitting shuts the bundle down: everything is cleared, the cleanup scheduler stopped
        var field = DordatoOptimizationManager.class.getDeclaredField("memoryCleanupScheduler");
        field.setAccessible(true);
        ExecutorService scheduler = (ExecutorService) field.get(manager);
        game.close();
        stats = optimizer.getOptimizationStats();
        memory = profiler.getMemoryStats();
        calls = interceptor.getInterceptorStats();
        assertEquals(List.of(0, 0, 0, 0, 0L), List.of(stats.cachedTextures, stats.cachedModels, stats.textureDeduplicationCount,
                stats.modelDeduplicationCount, stats.totalMemorySaved));
        assertEquals(List.of(0L, 0, 0L), List.of(memory.getTotalMemoryUsage(), memory.getLoadedTextures(), memory.getMemoryFreedByOptimization()));
        assertEquals(List.of(0, 0L, 0), List.of(calls.interceptedCalls, calls.totalOptimizedResources, calls.uniqueOptimizedResources));
        assertTrue(scheduler.isShutdown());
        String log = GameHarness.log();
        assertTrue(log.contains("TACZ optimization components cleaned up successfully") && log.contains("Cleared all TACZ interceptor caches"));
        assertFalse(log.contains("/ERROR]"), log);
    }
}
