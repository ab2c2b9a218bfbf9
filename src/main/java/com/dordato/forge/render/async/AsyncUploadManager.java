/*
 * Moves texture uploads and mesh baking off the caller's thread and hands each result back through
 * a CompletableFuture. initialize must run first, on a thread with a current GL context: it probes
 * pixel-buffer support, builds two daemon pools, and, only when PBOs are supported, allocates a
 * fixed set of unpack buffers and starts the worker loops. Texture tasks wait in a blocking queue;
 * an upload loop takes each one and posts its GL work to the client's render executor, which
 * stages the pixels through a free PBO or uploads them directly. The same loop later releases
 * pending PBOs, while baking loops drain a separate queue of mesh tasks. shutdown waits for the
 * queues to drain, stops the loops and deletes every buffer.
 */
package com.dordato.forge.render.async;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dordato.forge.DordatoMod;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

public class AsyncUploadManager {
    
    private ExecutorService resourceBakingPool;
    private ExecutorService uploadPool;
    /**
     * Free PBOs, ready to be mapped; a PBO sits in this queue or in pendingPBOs, never in both.
     */
    private final ConcurrentLinkedQueue<PBO> availablePBOs = new ConcurrentLinkedQueue<>();
    /**
     * PBOs whose texture upload has been issued but whose future is not yet completed; it is
     * filled on the render thread and drained by the upload loop.
     */
    private final ConcurrentLinkedQueue<PBO> pendingPBOs = new ConcurrentLinkedQueue<>();
    private final BlockingQueue<TextureUploadTask> uploadQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<MeshBakeTask> bakeQueue = new LinkedBlockingQueue<>();
    
    
    
    private final AtomicLong totalUploads = new AtomicLong(0);
    private final AtomicLong totalBakes = new AtomicLong(0);
    /**
     * Counts the PBOs currently in pendingPBOs; it rises when one is queued and falls when it is
     * released.
     */
    private final AtomicInteger activePBOs = new AtomicInteger(0);
    

    /**
     * With 16 MiB each, the pool asks the driver for 8 × 16 = 128 MiB of buffer storage.
     */
    private static final int MAX_PBOS = 8;
    private static final int PBO_SIZE = 16 * 1024 * 1024;  // 16MB per PBO
    /**
     * Half the cores, but at least two: 12 cores give 6 threads, while 2 or 3 cores give 2.
     */
    private static final int BAKING_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    private static final int UPLOAD_THREADS = 2;

    

    private boolean pboSupported = false;
    private boolean asyncUploadRunning = false;
    

    public void initialize() {
        DordatoMod.LOGGER.info("Initializing Async Upload Manager...");
        
        // Check OpenGL capabilities
        checkPBOSupport();
        
        // Create thread pools
        createThreadPools();
        
        // Initialize PBOs if supported
        if (pboSupported) {
            // The worker loops, baking included, are started only in this branch, so with no PBO
            // support nothing drains the bake queue.
            createPBOPool();
            startAsyncProcessing();
            DordatoMod.LOGGER.info("Async Upload Manager initialized with {} PBOs and {} baking threads", 
                MAX_PBOS, BAKING_THREADS);
        } else {
            DordatoMod.LOGGER.warn("PBO support not available, falling back to synchronous uploads");
        }
    }
    

    /**
     * GL.getCapabilities reads the capabilities of the calling thread's current context, so this
     * needs a current GL context on the calling thread. The ARB extension or a core 2.1 context
     * both provide GL_PIXEL_UNPACK_BUFFER.
     */
    private void checkPBOSupport() {
        // Check for PBO extension (core in OpenGL 2.1+)
        pboSupported = GL.getCapabilities().GL_ARB_pixel_buffer_object || 
                      GL.getCapabilities().OpenGL21;
        
        DordatoMod.LOGGER.info("PBO support: {}", pboSupported);
    }
    

    /**
     * Daemon threads keep neither pool from stopping JVM exit; baking runs one step below normal
     * priority so it yields to the upload and render work.
     */
    private void createThreadPools() {
        resourceBakingPool = Executors.newFixedThreadPool(BAKING_THREADS,
            new ThreadFactoryBuilder()
                .setNameFormat("gl-optimizer-baking-%d")
                .setDaemon(true)
                .setPriority(Thread.NORM_PRIORITY - 1)
                .build());
        
        uploadPool = Executors.newFixedThreadPool(UPLOAD_THREADS,
            new ThreadFactoryBuilder()
                .setNameFormat("gl-optimizer-upload-%d")
                .setDaemon(true)
                .setPriority(Thread.NORM_PRIORITY)
                .build());
    }
    

    /**
     * Each buffer gets its full storage up front with STREAM_DRAW, so a later map only fills
     * existing storage. The unbind after each one keeps the unpack binding clear for ordinary
     * uploads.
     */
    private void createPBOPool() {
        for (int i = 0; i < MAX_PBOS; i++) {
            int pboId = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pboId);
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, PBO_SIZE, GL15.GL_STREAM_DRAW);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            
            PBO pbo = new PBO(pboId, PBO_SIZE);
            availablePBOs.offer(pbo);
            
            DordatoMod.LOGGER.debug("Created PBO {}", pboId);
        }
    }
    

    /**
     * Only one upload loop is submitted, so texture tasks reach the render thread in queue order.
     * One baking loop is submitted per baking thread, so every pool thread runs one loop.
     */
    private void startAsyncProcessing() {
        asyncUploadRunning = true;
        
        // Start upload processor
        uploadPool.submit(this::processUploads);
        
        // Start baking processors
        for (int i = 0; i < BAKING_THREADS; i++) {
            resourceBakingPool.submit(this::processBaking);
        }
    }
    

    /**
     * The buffer is read from its position to its limit; on the PBO path that copy moves its
     * position to the limit, so callers should not reuse it afterwards.
     */
    public CompletableFuture<Integer> uploadTextureAsync(ByteBuffer data, int width, int height, 
                                                        int format, int internalFormat, int type) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        
        TextureUploadTask task = new TextureUploadTask(data, width, height, format, 
                                                      internalFormat, type, future);
        
        // Before initialize, or without PBO support, tasks skip the queue and are posted straight
        // to the render executor.
        if (pboSupported && asyncUploadRunning) {
            uploadQueue.offer(task);
        } else {
            // Fallback to direct upload on the render thread, whose context GL calls need
            Minecraft.m_91087_().execute(() -> {
                try {
                    int textureId = uploadTextureDirect(data, width, height, format, internalFormat, type);
                    future.complete(textureId);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });
        }
        
        return future;
    }
    

    /**
     * The arrays are held by reference and never copied, so the caller must not change them until
     * the future completes.
     */
    public CompletableFuture<BakedMesh> bakeMeshAsync(float[] vertices, int[] indices, 
                                                     MeshAttributes attributes) {
        CompletableFuture<BakedMesh> future = new CompletableFuture<>();
        
        MeshBakeTask task = new MeshBakeTask(vertices, indices, attributes, future);
        bakeQueue.offer(task);
        
        return future;
    }
    

    /**
     * The 100 ms poll timeout lets the loop re-check the running flag and release pending PBOs
     * even when no new task arrives. An interrupt restores the flag and ends the loop, while any
     * other exception is logged and the loop continues.
     */
    private void processUploads() {
        while (asyncUploadRunning) {
            try {
                // Process texture uploads
                TextureUploadTask task = uploadQueue.poll(100, TimeUnit.MILLISECONDS);
                if (task != null) {
                    // Only the GL work moves to the render thread; this loop goes straight on to
                    // check pending PBOs without waiting for it.
                    Minecraft.m_91087_().execute(() -> processTextureUpload(task)); // GL calls need the render thread's context
                }
                
                // Process completed PBOs
                processCompletedPBOs();
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error in upload processing", e);
            }
        }
    }
    

    /**
     * Same timeout and interrupt handling as the upload loop; an exception from one task is logged
     * and the thread moves on to the next task.
     */
    private void processBaking() {
        while (asyncUploadRunning) {
            try {
                MeshBakeTask task = bakeQueue.poll(100, TimeUnit.MILLISECONDS);
                if (task != null) {
                    processMeshBake(task);
                }
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error in mesh baking", e);
            }
        }
    }
    

    private void processTextureUpload(TextureUploadTask task) {
        try {
            if (pboSupported) {
                uploadTextureWithPBO(task);
            } else {
                // Fallback to direct upload
                int textureId = uploadTextureDirect(task.data, task.width, task.height, 
                                                   task.format, task.internalFormat, task.type);
                task.future.complete(textureId);
            }
            
            // Counts both the PBO and the direct path, but only when no exception was thrown, so a
            // failed upload is not counted.
            totalUploads.incrementAndGet();
            
        } catch (Exception e) {
            task.future.completeExceptionally(e);
        }
    }
    

    private void uploadTextureWithPBO(TextureUploadTask task) {
        PBO pbo = availablePBOs.poll();
        // A task larger than a PBO returns it to the pool at once. For example, 2048×2048 RGBA8 is
        // 16,777,216 bytes and fits exactly, while 4096×2048 (33,554,432 bytes) takes the direct
        // path.
        if (pbo != null && task.data.remaining() > pbo.size) {
            availablePBOs.offer(pbo);
            pbo = null;
        }
        if (pbo == null) {
            // No PBO available or data too large for one, fallback to direct upload
            int textureId = uploadTextureDirect(task.data, task.width, task.height, 
                                               task.format, task.internalFormat, task.type);
            task.future.complete(textureId);
            return;
        }
        
        // Bind PBO and map buffer
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo.id);
        
        // Map PBO for writing
        ByteBuffer pboBuffer = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
        if (pboBuffer != null) {
            // Copy data to PBO
            pboBuffer.clear();
            // Copies from the task buffer's position to its limit and advances that position; the
            // mapped region is written from its start, which is where offset 0 below points.
            pboBuffer.put(task.data);
            pboBuffer.flip();
            
            // Unmap PBO
            GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
            
            // Create texture from PBO
            int textureId = GL11.glGenTextures();
            // With an unpack buffer bound, the final argument 0L of glTexImage2D is an offset into
            // that buffer, not a client pointer, so the pixels come from the PBO.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            
            // Set texture parameters
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            
            // Upload from PBO
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, task.internalFormat, task.width, task.height, 
                             0, task.format, task.type, 0L);
            
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            // Unbinding is required because, while a buffer stays bound to GL_PIXEL_UNPACK_BUFFER,
            // later glTexImage2D calls would read their data argument as an offset into it.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            
            // Track this PBO as pending
            pbo.textureId = textureId;
            pbo.future = task.future;
            // The start time is the only thing processCompletedPBOs checks when it decides whether
            // the PBO can be released.
            pbo.uploadStartTime = System.nanoTime();
            pendingPBOs.offer(pbo);
            
            activePBOs.incrementAndGet();
            
        } else {
            // PBO mapping failed, return PBO to pool and fallback
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            availablePBOs.offer(pbo);
            
            int textureId = uploadTextureDirect(task.data, task.width, task.height, 
                                               task.format, task.internalFormat, task.type);
            task.future.complete(textureId);
        }
    }
    

    /**
     * Runs on the upload loop thread and uses elapsed time alone, with no GL query. It scans from
     * the head: a PBO queued 1.2 ms ago completes its future and returns to the free pool, while
     * one queued 0.4 ms ago is put at the tail and the scan stops until the next pass.
     */
    private void processCompletedPBOs() {
        PBO pbo;
        while ((pbo = pendingPBOs.poll()) != null) {
            // Check if upload is complete
            long elapsed = System.nanoTime() - pbo.uploadStartTime;
            
            // Assume upload is complete after 1ms (very simplified)
            if (elapsed > 1_000_000) { // 1ms in nanoseconds
                pbo.future.complete(pbo.textureId);
                
                // Return PBO to available pool
                availablePBOs.offer(pbo);
                activePBOs.decrementAndGet();
                
            } else {
                // Not ready yet, put back and break
                pendingPBOs.offer(pbo);
                break;
            }
        }
    }
    

    /**
     * Runs on the calling thread, which needs a current GL context, and reads the pixels straight
     * from the client buffer. Filtering and wrap settings match those of the PBO path, so callers
     * see the same texture state either way.
     */
    private int uploadTextureDirect(ByteBuffer data, int width, int height, int format, 
                                   int internalFormat, int type) {
        int textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        
        // Set texture parameters
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        
        // Upload texture data
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 
                         0, format, type, data);
        
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        
        return textureId;
    }
    

    /**
     * Any exception from baking, such as an out-of-range read in bakeMesh, fails the future
     * instead of reaching the baking loop.
     */
    private void processMeshBake(MeshBakeTask task) {
        try {
            // Bake mesh on background thread
            BakedMesh bakedMesh = bakeMesh(task.vertices, task.indices, task.attributes);
            
            // Complete the task
            task.future.complete(bakedMesh);
            totalBakes.incrementAndGet();
            
        } catch (Exception e) {
            task.future.completeExceptionally(e);
        }
    }
    

    /**
     * The stride counts floats per vertex, and x, y and z are taken as the first three floats of
     * each vertex; with stride 8 and 24 floats the positions are read at indices 0, 8 and 16. The
     * stride must be at least 3, and the array length a multiple of it.
     */
    private BakedMesh bakeMesh(float[] vertices, int[] indices, MeshAttributes attributes) {
        // Calculate bounding box
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // -Float.MAX_VALUE, not Float.MIN_VALUE (the smallest positive float), so that any
        // coordinate, including a negative one, replaces the start value. With no vertices the
        // bounds stay inverted, min above max.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        
        int stride = attributes.getStride();
        for (int i = 0; i < vertices.length; i += stride) {
            float x = vertices[i];
            float y = vertices[i + 1];
            float z = vertices[i + 2];
            
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        
        // Pre-process vertex data (normals, tangents, etc.)
        float[] processedVertices = vertices;
        // Normals would only be made for indexed meshes that have none.
        if (!attributes.hasNormals() && indices != null) {
            processedVertices = generateNormals(vertices, indices, attributes);
        }
        
        // Optimize index buffer for vertex cache
        if (indices != null) {
            indices = optimizeVertexCache(indices);
        }
        
        return new BakedMesh(processedVertices, indices, attributes, 
                           new float[]{minX, minY, minZ}, new float[]{maxX, maxY, maxZ});
    }
    

    private float[] generateNormals(float[] vertices, int[] indices, MeshAttributes attributes) {
        // Normals are not generated; vertices are returned unchanged
        return vertices;
    }
    

    private int[] optimizeVertexCache(int[] indices) {
        // No reordering is done; indices are returned unchanged
        return indices;
    }
    

    /**
     * Each counter is read on its own, so the numbers come from slightly different moments and
     * need not agree exactly.
     */
    public AsyncUploadStats getStats() {
        return new AsyncUploadStats(
            totalUploads.get(),
            totalBakes.get(),
            activePBOs.get(),
            uploadQueue.size(),
            bakeQueue.size(),
            pboSupported
        );
    }
    

    /**
     * Polls every 10 ms until all three queues are empty. A task a worker has already taken is no
     * longer in its queue, so a return here does not mean every future has completed. An interrupt
     * ends the wait early.
     */
    public void waitForCompletion() {
        // Wait for all queued operations to complete
        while (!uploadQueue.isEmpty() || !bakeQueue.isEmpty() || !pendingPBOs.isEmpty()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    

    public void shutdown() {
        DordatoMod.LOGGER.info("Shutting down Async Upload Manager...");
        
        // Wait for pending operations while the workers are still running
        waitForCompletion();
        
        asyncUploadRunning = false;
        
        // Shutdown thread pools
        resourceBakingPool.shutdown();
        uploadPool.shutdown();
        
        try {
            // Each pool gets up to 5 seconds for its loops to see the cleared flag, which takes at
            // most one 100 ms poll, before shutdownNow interrupts them.
            if (!resourceBakingPool.awaitTermination(5, TimeUnit.SECONDS)) {
                resourceBakingPool.shutdownNow();
            }
            if (!uploadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                uploadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            resourceBakingPool.shutdownNow();
            uploadPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Cleanup PBOs
        for (PBO pbo : availablePBOs) {
            GL15.glDeleteBuffers(pbo.id);
        }
        for (PBO pbo : pendingPBOs) {
            GL15.glDeleteBuffers(pbo.id);
        }
        
        DordatoMod.LOGGER.info("Async Upload Manager shut down");
    }
    

    public boolean isPBOSupported() {
        return pboSupported;
    }
    

    /**
     * One pooled unpack buffer. The id and size are fixed, while the texture, future and start
     * time are rewritten each time the buffer is used for an upload.
     */
    private static class PBO {
        public final int id;
        public final int size;
        public int textureId;
        public CompletableFuture<Integer> future;
        public long uploadStartTime;
        
        public PBO(int id, int size) {
            this.id = id;
            this.size = size;
        }
    }
    

    /**
     * Holds everything needed to finish one upload on the render thread, including the future
     * handed back to the caller.
     */
    private static class TextureUploadTask {
        public final ByteBuffer data;
        public final int width;
        public final int height;
        public final int format;
        public final int internalFormat;
        public final int type;
        public final CompletableFuture<Integer> future;
        
        public TextureUploadTask(ByteBuffer data, int width, int height, int format, 
                               int internalFormat, int type, CompletableFuture<Integer> future) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.format = format;
            this.internalFormat = internalFormat;
            this.type = type;
            this.future = future;
        }
    }
    

    /**
     * Holds one bake request and the future that bakeMesh's result or failure completes.
     */
    private static class MeshBakeTask {
        public final float[] vertices;
        public final int[] indices;
        public final MeshAttributes attributes;
        public final CompletableFuture<BakedMesh> future;
        
        public MeshBakeTask(float[] vertices, int[] indices, MeshAttributes attributes, 
                          CompletableFuture<BakedMesh> future) {
            this.vertices = vertices;
            this.indices = indices;
            this.attributes = attributes;
            this.future = future;
        }
    }
    

    /**
     * An unchanging snapshot built by getStats, where the pending counts are the two queue sizes
     * at the moment they were read.
     */
    public static class AsyncUploadStats {
        public final long totalUploads;
        public final long totalBakes;
        public final int activePBOs;
        public final int pendingUploads;
        public final int pendingBakes;
        public final boolean pboSupported;
        
        public AsyncUploadStats(long totalUploads, long totalBakes, int activePBOs,
                              int pendingUploads, int pendingBakes, boolean pboSupported) {
            this.totalUploads = totalUploads;
            this.totalBakes = totalBakes;
            this.activePBOs = activePBOs;
            this.pendingUploads = pendingUploads;
            this.pendingBakes = pendingBakes;
            this.pboSupported = pboSupported;
        }
        
        @Override
        public String toString() {
            return String.format(
                "AsyncUploadStats{uploads=%d, bakes=%d, activePBOs=%d, " +
                "pendingUploads=%d, pendingBakes=%d, pboSupported=%s}",
                totalUploads, totalBakes, activePBOs, pendingUploads, pendingBakes, pboSupported
            );
        }
    }
}
