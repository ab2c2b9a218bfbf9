/*
 * Runs a synthetic rendering benchmark against the OpenGLOptimizationManager. It creates two blank
 * GL textures and fills lists with randomly placed entities and particles. Then, for each of
 * TEST_FRAMES frames between beginFrame and endFrame, it updates them, assigns LOD levels through
 * the LOD manager, and feeds quads to the draw-call batcher or callbacks to the transparency
 * optimizer. One profiler, taken from the manager, is shared by every pass, and each pass wraps
 * its work in a marker and GPU-timing pair. Afterwards the profiler's statistics are logged and
 * exported, and cleanup deletes the textures and shuts the manager down.
 */
package com.dordato.forge.client;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

/**
 * Test suite for OpenGL optimization features.
 * Renders synthetic entities and particles through the optimization components and reports the collected statistics.
 */
public class OpenGLOptimizationTest {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-Test");
    
    private final OpenGLOptimizationManager optimizationManager;
    /**
     * Unseeded, so positions, sizes, lifetimes and texture choices differ on every run, and
     * results are not reproducible from one run to the next.
     */
    private final Random random = new Random();
    private final List<TestEntity> testEntities = new ArrayList<>();
    /**
     * Filled once before the frame loop, then changed in place during updates as expired particles
     * are removed and replaced.
     */
    private final List<TestParticle> testParticles = new ArrayList<>();
    
    // Test resources
    private int testTexture1 = -1;
    /**
     * -1 marks a texture that was never generated, and cleanup checks for it so it only deletes
     * handles that glGenTextures actually returned.
     */
    private int testTexture2 = -1;
    private int testShader = 0; // no shader program
    
    // Test parameters
    private static final int NUM_ENTITIES = 1000;
    /**
     * displayResults hard-codes 6000 as the expected draw-call count, which equals 1000 + 5000,
     * and does not read these constants.
     */
    private static final int NUM_PARTICLES = 5000;
    private static final int TEST_FRAMES = 300; // 5 seconds at 60 FPS
    
    public OpenGLOptimizationTest() {
        // Every component is reached through this one object: profiler, batcher, LOD manager and
        // transparency optimizer. cleanup later calls shutdown on this same object.
        this.optimizationManager = OpenGLOptimizationManager.getInstance();
    }
    
    /**
     * Run the complete optimization test suite
     */
    public void runTest() {
        LOGGER.info("Starting OpenGL optimization test with {} entities and {} particles", NUM_ENTITIES, NUM_PARTICLES);
        
        // The order matters. Textures must exist before entities and particles copy their handles
        // into textureId, and profiling and debug mode are switched on before the first frame so
        // every frame is counted. Exceptions from these steps are logged rather than rethrown, and
        // the finally block still runs cleanup.
        try {
            // Initialize test resources
            initializeTestResources();
            
            // Create test entities
            createTestEntities();
            
            // Create test particles
            createTestParticles();
            
            // Enable profiling for the test
            optimizationManager.getProfiler().startProfiling();
            optimizationManager.setDebugMode(true);
            
            // Run test frames
            runTestFrames();
            
            // Display results
            displayResults();
            
            // Export results
            exportResults();
            
        } catch (Exception e) {
            LOGGER.error("Test failed", e);
        } finally {
            cleanup();
        }
    }
    
    /**
     * Initialize test resources
     */
    private void initializeTestResources() {
        LOGGER.info("Initializing test resources...");
        
        // Create test textures
        testTexture1 = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, testTexture1);
        // A null buffer makes GL allocate 64x64 RGBA storage without uploading pixels, so the
        // contents are undefined; only the handle and its binding are used by the test.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 64, 64, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        // Setting a non-mipmap min filter matters because the default min filter samples mipmaps,
        // and a texture without mipmaps would then be incomplete.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        
        testTexture2 = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, testTexture2);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 64, 64, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        
        LOGGER.info("Test resources initialized");
    }
    
    /**
     * Create test entities
     */
    private void createTestEntities() {
        LOGGER.info("Creating {} test entities...", NUM_ENTITIES);
        
        for (int i = 0; i < NUM_ENTITIES; i++) {
            TestEntity entity = new TestEntity();
            // Each axis falls in -100 up to 100; for example, nextFloat 0.75 gives 0.75 * 200 -
            // 100 = 50.
            entity.x = random.nextFloat() * 200 - 100;
            entity.y = random.nextFloat() * 200 - 100;
            entity.z = random.nextFloat() * 200 - 100;
            entity.size = random.nextFloat() * 2 + 0.5f;
            entity.textureId = random.nextBoolean() ? testTexture1 : testTexture2;
            // Alpha lands between 0.5 and about 1.0, so almost every entity gets isTransparent
            // true and goes to the transparent pass; nextFloat 0.4 gives alpha 0.7.
            entity.alpha = random.nextFloat() * 0.5f + 0.5f;
            entity.isTransparent = entity.alpha < 1.0f;
            
            testEntities.add(entity);
        }
        
        LOGGER.info("Created {} test entities", testEntities.size());
    }
    
    /**
     * Create test particles
     */
    private void createTestParticles() {
        LOGGER.info("Creating {} test particles...", NUM_PARTICLES);
        
        for (int i = 0; i < NUM_PARTICLES; i++) {
            TestParticle particle = new TestParticle();
            // Particles sit in a smaller cube, -50 to 50 per axis, and move at under 1 unit per
            // second along each axis.
            particle.x = random.nextFloat() * 100 - 50;
            particle.y = random.nextFloat() * 100 - 50;
            particle.z = random.nextFloat() * 100 - 50;
            particle.velocityX = random.nextFloat() * 2 - 1;
            particle.velocityY = random.nextFloat() * 2 - 1;
            particle.velocityZ = random.nextFloat() * 2 - 1;
            particle.size = random.nextFloat() * 0.5f + 0.1f;
            // Life is 1 up to 6 seconds. maxLife keeps the starting value so updateParticles can
            // fade alpha as life / maxLife.
            particle.life = random.nextFloat() * 5 + 1;
            particle.maxLife = particle.life;
            particle.textureId = random.nextBoolean() ? testTexture1 : testTexture2;
            
            testParticles.add(particle);
        }
        
        LOGGER.info("Created {} test particles", testParticles.size());
    }
    
    /**
     * Run test frames
     */
    private void runTestFrames() {
        LOGGER.info("Running {} test frames...", TEST_FRAMES);
        
        // Wall-clock timing around the whole loop, so it includes CPU-side updates, sorting and
        // batching as well as GL work.
        long startTime = System.currentTimeMillis();
        
        for (int frame = 0; frame < TEST_FRAMES; frame++) {
            // Begin frame
            optimizationManager.beginFrame();
            
            // Update entities (simulate movement)
            updateEntities(0.016f); // ~60 FPS
            
            // Update particles
            updateParticles(0.016f);
            
            // Render opaque entities
            renderOpaqueEntities();
            
            // Render transparent entities
            renderTransparentEntities();
            
            // Render particles
            renderParticles();
            
            // End frame
            optimizationManager.endFrame();
            
            // Log progress every 60 frames
            if (frame % 60 == 0) {
                // Fires at frames 0, 60, 120, 180 and 240; frame 60 prints 60 * 100 / 300 = 20.0%.
                // The loop stops at frame 299, so 100% is never printed here.
                LOGGER.info("Test progress: {}/{} frames ({}%)", frame, TEST_FRAMES, String.format("%.1f", frame * 100.0f / TEST_FRAMES));
            }
        }
        
        long endTime = System.currentTimeMillis();
        long totalTime = endTime - startTime;
        
        // Example: 300 frames in 2500 ms prints 120.00 FPS. If the loop finishes within one
        // millisecond, totalTime is 0 and the double division yields Infinity instead of throwing.
        LOGGER.info("Completed {} frames in {} ms ({} FPS average)", 
                TEST_FRAMES, totalTime, String.format("%.2f", (TEST_FRAMES * 1000.0) / totalTime));
    }
    
    /**
     * Update entities
     */
    private void updateEntities(float deltaTime) {
        // Called once per frame with a fixed 0.016 s step, whatever the real frame time was.
        for (TestEntity entity : testEntities) {
            // Simple rotation
            entity.rotation += deltaTime * 45.0f; // 45 degrees per second
            // The step adds 0.016 * 45 = 0.72 degrees per frame, so 300 frames add 216 degrees and
            // one test run never reaches the wrap.
            if (entity.rotation > 360.0f) {
                entity.rotation -= 360.0f;
            }
            
            // Calculate LOD based on distance from origin
            float distance = (float) Math.sqrt(entity.x * entity.x + entity.y * entity.y + entity.z * entity.z);
            // Distance is measured from the world origin; an entity at (30, 40, 0) is 50 units
            // away. The returned level gates both entity passes, which draw only levels up to 2.
            LODManager.LODLevel lodLevel = optimizationManager.getLODManager().calculateLOD(distance, "mob");
            entity.lodLevel = lodLevel.level;
        }
    }
    
    /**
     * Update particles
     */
    private void updateParticles(float deltaTime) {
        // Iterating backwards means remove(i) never shifts an index still to be visited, and a
        // replacement appended at the end is not updated in the same frame.
        for (int i = testParticles.size() - 1; i >= 0; i--) {
            TestParticle particle = testParticles.get(i);
            
            // Update position
            particle.x += particle.velocityX * deltaTime;
            particle.y += particle.velocityY * deltaTime;
            particle.z += particle.velocityZ * deltaTime;
            
            // Update life
            particle.life -= deltaTime;
            // Expired particles are replaced rather than reused. Removing one drops the size from
            // 5000 to 4999, which is below NUM_PARTICLES, so one new particle is appended and the
            // count returns to 5000.
            if (particle.life <= 0.0f) {
                // Respawn particle
                testParticles.remove(i);
                if (testParticles.size() < NUM_PARTICLES) {
                    // The replacement keeps alpha 0 and lodLevel 0 until its first update in the
                    // next frame; lodLevel 0 passes renderParticles' check, so it is drawn in the
                    // frame it spawns.
                    TestParticle newParticle = new TestParticle();
                    newParticle.x = random.nextFloat() * 100 - 50;
                    newParticle.y = random.nextFloat() * 100 - 50;
                    newParticle.z = random.nextFloat() * 100 - 50;
                    newParticle.velocityX = random.nextFloat() * 2 - 1;
                    newParticle.velocityY = random.nextFloat() * 2 - 1;
                    newParticle.velocityZ = random.nextFloat() * 2 - 1;
                    newParticle.size = random.nextFloat() * 0.5f + 0.1f;
                    newParticle.life = random.nextFloat() * 5 + 1;
                    newParticle.maxLife = newParticle.life;
                    newParticle.textureId = random.nextBoolean() ? testTexture1 : testTexture2;
                    testParticles.add(newParticle);
                }
            } else {
                // Update alpha based on remaining life
                particle.alpha = particle.life / particle.maxLife;
                
                // Calculate LOD
                float distance = (float) Math.sqrt(particle.x * particle.x + particle.y * particle.y + particle.z * particle.z);
                // Also measured from the origin. Only levels 0 and 1 pass the check in
                // renderParticles, so distant particles are updated but not drawn.
                LODManager.ParticleLODResult particleLOD = optimizationManager.getLODManager().calculateParticleLOD(distance, "smoke", 1);
                particle.lodLevel = particleLOD.level.level;
            }
        }
    }
    
    /**
     * Render opaque entities
     */
    private void renderOpaqueEntities() {
        OpenGLProfiler profiler = optimizationManager.getProfiler();
        // The marker and GPU timing are opened here and closed in reverse order at the end,
        // keeping the profiler's regions nested; the other two passes follow the same pattern.
        profiler.pushMarker("Opaque Entities");
        profiler.beginGPUTiming("Opaque Entities");
        
        DrawCallBatcher batcher = optimizationManager.getDrawCallBatcher();
        
        for (TestEntity entity : testEntities) {
            // Opaque quads go straight to the shared batcher unsorted, since draw order does not
            // change the result for depth-tested opaque geometry.
            if (!entity.isTransparent && entity.lodLevel <= 2) {
                // Add entity quad to batch
                float size = entity.size * 0.5f;
                // Four corners in the XY plane at the entity's z, counter-clockwise from
                // lower-left, with UVs spanning 0 to 1. An entity at x 10 with size 2 spans x 9 to
                // 11.
                batcher.addQuad(
                        entity.x - size, entity.y - size, entity.z,
                        0.0f, 0.0f,
                        entity.x + size, entity.y - size, entity.z,
                        1.0f, 0.0f,
                        entity.x + size, entity.y + size, entity.z,
                        1.0f, 1.0f,
                        entity.x - size, entity.y + size, entity.z,
                        0.0f, 1.0f,
                        entity.textureId,
                        testShader
                );
                
                profiler.recordDrawCall(4, GL11.GL_TRIANGLE_FAN); // a quad: 4 vertices, 2 triangles
            }
        }
        
        profiler.endGPUTiming();
        profiler.popMarker();
    }
    
    /**
     * Render transparent entities
     */
    private void renderTransparentEntities() {
        OpenGLProfiler profiler = optimizationManager.getProfiler();
        profiler.pushMarker("Transparent Entities");
        profiler.beginGPUTiming("Transparent Entities");
        
        TransparencyOptimizer transparencyOptimizer = optimizationManager.getTransparencyOptimizer();
        
        // Collect transparent entities
        List<TestEntity> transparentEntities = new ArrayList<>();
        // Rebuilt every frame from the LOD levels set in this frame's updateEntities, so the LOD
        // filter and ordering always reflect current positions.
        for (TestEntity entity : testEntities) {
            if (entity.isTransparent && entity.lodLevel <= 2) {
                transparentEntities.add(entity);
            }
        }
        
        // Sort by distance (back to front)
        transparentEntities.sort((a, b) -> {
            // Squared distances sort in the same order as distances, so sqrt is skipped. Comparing
            // distB to distA sorts descending, farthest first: for squared distances 100 and 400,
            // compare(400, 100) is positive, so the farther entity is placed first.
            float distA = a.x * a.x + a.y * a.y + a.z * a.z;
            float distB = b.x * b.x + b.y * b.y + b.z * b.z;
            return Float.compare(distB, distA);
        });
        
        // Set transparency mode
        transparencyOptimizer.setTransparencyMode(TransparencyOptimizer.TransparencyMode.ALPHA_BLEND);
        
        // Add transparent objects
        for (TestEntity entity : transparentEntities) {
            // Each object carries only a position, the blend mode and a callback. The callback
            // makes no GL calls; when run, it records one draw call and one texture bind in the
            // profiler.
            TransparencyOptimizer.TransparentObject transparentObj = new TransparencyOptimizer.TransparentObject(
                    entity.x, entity.y, entity.z,
                    TransparencyOptimizer.TransparencyMode.ALPHA_BLEND,
                    () -> {
                        // Render callback
                        profiler.recordDrawCall(4, GL11.GL_TRIANGLE_FAN); // a quad: 4 vertices, 2 triangles
                        profiler.recordTextureBind();
                    }
            );
            // New objects are created every frame and submitted in the back-to-front order
            // produced by the sort above.
            transparencyOptimizer.addTransparentObject(transparentObj);
        }
        
        // Render transparent objects
        transparencyOptimizer.renderTransparentObjects();
        
        profiler.endGPUTiming();
        profiler.popMarker();
    }
    
    /**
     * Render particles
     */
    private void renderParticles() {
        OpenGLProfiler profiler = optimizationManager.getProfiler();
        profiler.pushMarker("Particles");
        profiler.beginGPUTiming("Particles");
        
        DrawCallBatcher batcher = optimizationManager.getDrawCallBatcher();
        
        for (TestParticle particle : testParticles) {
            if (particle.lodLevel <= 1) { // Only render high LOD particles
                // Add particle quad to batch
                float size = particle.size * 0.5f;
                batcher.addQuad(
                        particle.x - size, particle.y - size, particle.z,
                        0.0f, 0.0f,
                        particle.x + size, particle.y - size, particle.z,
                        1.0f, 0.0f,
                        particle.x + size, particle.y + size, particle.z,
                        1.0f, 1.0f,
                        particle.x - size, particle.y + size, particle.z,
                        0.0f, 1.0f,
                        particle.textureId,
                        testShader
                );
                
                profiler.recordDrawCall(4, GL11.GL_TRIANGLE_FAN); // a quad: 4 vertices, 2 triangles
            }
        }
        
        profiler.endGPUTiming();
        profiler.popMarker();
    }
    
    /**
     * Display test results
     */
    private void displayResults() {
        LOGGER.info("=== OpenGL Optimization Test Results ===");
        
        // Read only after the frame loop, once profiling has covered all TEST_FRAMES frames.
        OpenGLProfiler.ProfilingStats stats = optimizationManager.getProfiler().getStats();
        
        LOGGER.info("Performance Statistics:");
        LOGGER.info("  Average FPS: {}", String.format("%.2f", stats.fps));
        LOGGER.info("  Average Frame Time: {} ms", String.format("%.2f", stats.avgFrameTime));
        LOGGER.info("  Total Frames: {}", stats.totalFrames);
        
        LOGGER.info("Draw Call Statistics:");
        LOGGER.info("  Draw Calls per Frame: {}", stats.drawCalls);
        LOGGER.info("  Vertices per Frame: {}", stats.vertices);
        LOGGER.info("  Triangles per Frame: {}", stats.triangles);
        LOGGER.info("  Vertices per Draw Call: {}", String.format("%.1f", stats.getVerticesPerDrawCall()));
        LOGGER.info("  Triangles per Draw Call: {}", String.format("%.1f", stats.getTrianglesPerDrawCall()));
        
        LOGGER.info("State Change Statistics:");
        LOGGER.info("  State Changes per Frame: {}", stats.stateChanges);
        LOGGER.info("  Texture Binds per Frame: {}", stats.textureBinds);
        LOGGER.info("  Shader Switches per Frame: {}", stats.shaderSwitches);
        
        LOGGER.info("Memory Usage:");
        LOGGER.info("  Total GPU Memory: {} MB", String.format("%.2f", stats.getMemoryUsageMB()));
        
        LOGGER.info("Optimization Components:");
        LOGGER.info("  GPU Timers Active: {}", stats.gpuTimers);
        LOGGER.info("  Performance Markers: {}", stats.markers);
        LOGGER.info("  Debug Messages: {}", stats.debugMessages);
        
        // Calculate optimization effectiveness
        float expectedDrawCalls = 6000; // One draw call per entity and particle
        // reduction = (6000 - actual) / 6000 * 100, so 1500 actual calls give 75.0%, and more than
        // 6000 gives a negative percentage.
        float actualDrawCalls = stats.drawCalls;
        float reduction = ((expectedDrawCalls - actualDrawCalls) / expectedDrawCalls) * 100.0f;
        
        LOGGER.info("Optimization Effectiveness:");
        LOGGER.info("  Expected Draw Calls: {}", String.format("%.0f", expectedDrawCalls));
        LOGGER.info("  Actual Draw Calls: {}", actualDrawCalls);
        LOGGER.info("  Draw Call Reduction: {}%", String.format("%.1f", reduction));
        
        LOGGER.info("==========================================");
    }
    
    /**
     * Export test results to file
     */
    private void exportResults() {
        String filename = "gl_optimization_test_results.txt";
        optimizationManager.getProfiler().generateReport(); // a report covering every frame run, not just the first
        optimizationManager.getProfiler().exportToFile(filename);
        LOGGER.info("Test results exported to {}", filename);
    }
    
    /**
     * Cleanup test resources
     */
    private void cleanup() {
        LOGGER.info("Cleaning up test resources...");
        
        // These guards skip deletion when initialization failed before a handle was generated.
        if (testTexture1 != -1) {
            GL11.glDeleteTextures(testTexture1);
        }
        if (testTexture2 != -1) {
            GL11.glDeleteTextures(testTexture2);
        }
        
        // Reached even after a failed test, because cleanup runs from runTest's finally block.
        optimizationManager.shutdown();
        
        LOGGER.info("Test cleanup completed");
    }
    
    /**
     * Test entity class
     */
    private static class TestEntity {
        float x, y, z;
        float size;
        /**
         * Advanced by updateEntities in degrees and reduced by 360 once it passes 360.
         */
        float rotation;
        int textureId;
        float alpha;
        boolean isTransparent;
        /**
         * Stays 0 until the first updateEntities call assigns a level.
         */
        int lodLevel = 0;
    }
    
    /**
     * Test particle class
     */
    private static class TestParticle {
        float x, y, z;
        float velocityX, velocityY, velocityZ;
        float size;
        /**
         * maxLife stays fixed at the spawn value while life counts down in seconds.
         */
        float life, maxLife;
        float alpha;
        int textureId;
        int lodLevel = 0;
    }
    
    /**
     * Main test method
     */
    public static void main(String[] args) {
        LOGGER.info("Starting OpenGL Optimization Test Suite");
        
        try {
            // runTest catches exceptions from its own steps, so this catch and exit code 1 only
            // see failures thrown by construction or by cleanup.
            OpenGLOptimizationTest test = new OpenGLOptimizationTest();
            test.runTest();
            
            LOGGER.info("OpenGL Optimization Test completed successfully");
            
        } catch (Exception e) {
            LOGGER.error("OpenGL Optimization Test failed", e);
            System.exit(1);
        }
    }
}
