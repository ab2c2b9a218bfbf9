/*
 * Starts a full client in this JVM and checks what mod setup left behind: every optimization
 * system built, a GPU worker with its own GL context, start messages logged once, and no GL error.
 * It then uploads a texture, loads a shader, closes the game and checks that shutdown released the
 * manager without a GL error. The GlErrors listener is registered on the event bus before the
 * client starts. Its screen and shutdown handlers store what the render thread saw in volatile
 * fields, which the test thread reads afterwards. A second test runs the client's main class in
 * its own process, sends quit on its input and checks the exit code and printed output.
 */
package com.dordato.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.GameHarness;
import com.dordato.forge.render.DordatoOptimizationManager;
import com.dordato.forge.render.gpu.GPUCommand;

import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Client setup creates every optimization system on the render thread; `quit` shuts them down and the JVM ends. */
class ClientLifecycleTest {
    /** Reads the OpenGL error flag on the render thread after setup (the title screen opens) and after the mod's shutdown. */
    public static class GlErrors {
        /**
         * Written on the render thread and read by the test thread, hence volatile; afterSetup
         * stays null until the first screen opens.
         */
        volatile String afterSetup;
        volatile String afterShutdown;

        @SubscribeEvent
        public void onScreen(ScreenEvent.Opening event) {
            // Only the first screen opening is recorded, so screens opened later in the test
            // cannot overwrite the reading taken just after setup.
            if (afterSetup == null) {
                afterSetup = "GL error " + GL11.glGetError();
            }
        }

        /**
         * LOWEST priority runs this after the higher-priority shutdown handlers on the same event,
         * so a null manager here means the mod has already released it.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onShutdown(GameShuttingDownEvent event) {
            // Produces text such as "released, GL error 0", the exact string the first test
            // expects.
            afterShutdown = (DordatoMod.getOptimizationManager() == null ? "released" : "kept") + ", GL error " + GL11.glGetError();
        }
    }

    @Test
    void clientSetupInitializesEverySystem() throws Exception {
        GlErrors gl = new GlErrors();
        // Registered before the client starts; otherwise the first screen opening would be missed
        // and afterSetup would stay null.
        MinecraftForge.EVENT_BUS.register(gl);
        GameHarness game = GameHarness.startClient();
        DordatoOptimizationManager m = DordatoMod.getOptimizationManager();
        assertTrue(m.isInitialized());
        // Any getter returning null fails here, so a system left out of setup is caught even when
        // isInitialized reports true.
        Stream.of(m.getTextureAtlasManager(), m.getBufferManager(), m.getShaderCacheManager(), m.getAsyncUploadManager(),
                m.getMemoryManager(), m.getStreamingManager(), m.getWorldStreamer(), m.getGPUThreadManager(),
                m.getPerformanceMonitor(), m.getLoadingScreenOptimizer(), m.getEmbeddiumShaderOptimizer(),
                m.getEmbeddiumTranslucencyManager(), m.getOculusCompatibilityLayer(), m.getTACZOptimizer(),
                m.getTACZResourceInterceptor(), m.getTACZMemoryProfiler(), m.getTACZPerformanceDashboard(),
                m.getMultiThreadedWorldRenderer(), m.getCPUThreadManager(), m.getParallelMemoryManager(),
                m.getThreadAwareMemoryOptimizer(), m.getConcurrentMemoryOptimizer(), m.getMultiThreadedGarbageHandler(),
                m.getAsynchronousMemoryOptimizer(), m.getContinuousMemoryOptimizer()).forEach(s -> assertNotNull(s));
        assertTrue(m.getContinuousMemoryOptimizer().isInitialized() && m.getGPUThreadManager().getStats().initialized);
        assertEquals("GL error 0", gl.afterSetup);
        // A one-element array lets the anonymous command pass its result out, since a captured
        // local cannot be reassigned.
        long[] context = new long[1];
        // Waiting on the returned future for up to 30 seconds ensures the worker has run execute
        // before context is read.
        m.getGPUThreadManager().submitCommand(new GPUCommand(GPUCommand.GPUCommandType.SYNC_OPERATION) {
            @Override
            public void execute() {
                context[0] = GLFW.glfwGetCurrentContext();
            }
        }).get(30, TimeUnit.SECONDS);
        // Zero would mean no context is current on the worker. A value equal to the window handle
        // would mean the worker uses the main context rather than a shared one of its own.
        assertTrue(context[0] != 0 && context[0] != game.minecraft().m_91268_().getWindow(), "a GPU worker's own shared context");
        String log = GameHarness.log();
        // The worker count is capped at four, so 8 cores give 4 contexts and 2 cores give 2.
        int workers = Math.min(4, Runtime.getRuntime().availableProcessors());
        assertTrue(log.contains("Created " + workers + " shared OpenGL contexts"), log);
        // Splitting on the message gives two pieces when it appears once; a second start would
        // give three.
        assertEquals(2, log.split("Continuous memory optimization started - regular: 2000ms").length, "started once");
        // The thread tag in this log line shows that initialization ran on the render thread.
        assertTrue(log.contains("[Render thread/INFO] [DordatoMod]: GL Optimizer systems initialized successfully with shutdown hook registered"), log);
        // No ERROR-level line from any source may appear in the log.
        assertFalse(log.contains("/ERROR]"), log);

        // a texture uploaded from this thread goes through a pixel buffer on the render thread and holds what was sent
        ByteBuffer pixels = BufferUtils.createByteBuffer(4 * 4 * 4);
        // Each of the 64 bytes (4 by 4 pixels, 4 bytes each) is set to its own index, so a shifted
        // or reordered byte shows up in the comparison.
        for (int i = 0; i < pixels.capacity(); i++) {
            pixels.put(i, (byte) i);
        }
        // The upload is sent from the test thread; get waits for the texture name it produces.
        int texture = m.getAsyncUploadManager().uploadTextureAsync(pixels, 4, 4, GL11.GL_RGBA, GL11.GL_RGBA8,
                GL11.GL_UNSIGNED_BYTE).get(30, TimeUnit.SECONDS);
        // Read back on the render thread, where the GL context is current; unbinding afterwards
        // restores the texture binding.
        ByteBuffer uploaded = game.onRenderThread(() -> {
            ByteBuffer read = BufferUtils.createByteBuffer(pixels.capacity());
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, read);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            return read;
        });
        // ByteBuffer equality compares the remaining bytes; rewind returns the buffer at position
        // zero, so all 64 bytes are compared.
        assertEquals(pixels.rewind(), uploaded);

        // a GUI shader keeps its lighting lines, and its nested texture2D call samples at level 0
        String vertex = "#version 450\nin vec3 Position;\nin vec2 UV0;\nout vec2 texCoord0;\nvoid main() {\n"
                + "    gl_Position = vec4(Position, 1.0);\n    texCoord0 = UV0;\n}\n";
        // The texture2D call has a vec2 constructor nested inside it, and the uniform is read in
        // main, so the optimizer must keep both intact.
        String fragment = "#version 450\nuniform sampler2D Sampler0;\nuniform float lightingStrength;\n"
                + "in vec2 texCoord0;\nout vec4 fragColor;\nvoid main() {\n    float light = lightingStrength;\n"
                + "    fragColor = texture2D(Sampler0, vec2(texCoord0.x, texCoord0.y)) * light;\n}\n";
        EmbeddiumShaderOptimizer.OptimizedShaderProgram gui = game.onRenderThread(() -> m.getEmbeddiumShaderOptimizer()
                .loadOptimizedShader("gui", vertex, fragment, EmbeddiumShaderOptimizer.ShaderType.GUI));
        assertNotNull(gui);
        // A location of -1 would mean the uniform is no longer active in the linked program.
        assertTrue(game.onRenderThread(() -> GL20.glGetUniformLocation(gui.getProgramId(), "lightingStrength")) >= 0);
        game.onRenderThread(GL11::glGetError); // clears what the frames since setup left
        game.close();
        // The assertion below expects closing to have run the GlErrors shutdown handler, leaving
        // the manager released and the error flag clear.
        assertEquals("released, GL error 0", gl.afterShutdown);
    }

    @Test
    void quitShutsTheSystemsDownAndTheJvmEnds() throws Exception {
        // Times the whole process, from launch to exit, against the 90-second bound below.
        long start = System.nanoTime();
        // Runs the client's main class in a separate process and feeds it quit followed by a
        // newline on its input.
        GameHarness.ProcessResult result = GameHarness.runProcess(Path.of("client-exit"), List.of(),
                "net.minecraft.client.main.Main", "quit\n");
        String out = result.output();
        assertEquals(0, result.exitCode(), out);
        assertTrue(System.nanoTime() - start < 90_000_000_000L, "ended in a short time");
        // Any of these markers in the output fails the run, even when the exit code is 0.
        assertFalse(out.contains("FATAL ERROR") || out.contains("[LWJGL]") || out.contains("/ERROR]") || out.contains("Exception"), out);
        // Both client and server shutdown messages must appear, so a system that skipped its
        // shutdown step is caught here.
        for (String line : List.of("Shutting down GL Optimization Manager", "GPU Thread Manager shutdown complete",
                "GL Optimization Manager shutdown completed", "Client Startup Optimizer shutdown completed",
                "All server-side optimization systems shutdown successfully")) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
    }
}
