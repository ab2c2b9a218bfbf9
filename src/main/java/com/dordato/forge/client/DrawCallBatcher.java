/*
 * Collects textured triangles during a frame, grouping vertex ranges by primitive mode, texture
 * and shader program. At endFrame each group is replayed with one bind of its texture and program
 * and one glDrawArrays per range. addQuad writes six interleaved position/UV vertices into a
 * client-side float buffer and registers their range through tryBatch. When the buffer is full or
 * tryBatch refuses, the quad is drawn at once with immediate-mode calls instead. All work must sit
 * between beginFrame and endFrame, which reset the per-frame state and then flush it.
 */
package com.dordato.forge.client;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

public class DrawCallBatcher {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-Batcher");

    // Batching configuration
    private static final int MAX_BATCH_SIZE = 65536;
    /**
     * Limit on distinct keys in activeBatches. Once it is reached, tryBatch refuses every draw,
     * even for keys that already have a batch.
     */
    private static final int MAX_BATCHES_PER_FRAME = 1000;
    /**
     * Enough for 524288 / 5 = 104857 whole vertices, or 17476 six-vertex quads.
     */
    private static final int VERTEX_BUFFER_SIZE = 512 * 1024; // in floats
    private static final int FLOATS_PER_VERTEX = 5; // x, y, z, u, v

    // Batch types
    private static class BatchKey {
        final int mode;           // Primitive mode
        final int textureId;      // Bound texture
        final int shaderId;       // Bound shader program
        /**
         * Computed once because the key never changes and is hashed on every tryBatch lookup.
         */
        private final int hashCode;

        BatchKey(int mode, int textureId, int shaderId) {
            this.mode = mode;
            this.textureId = textureId;
            this.shaderId = shaderId;
            this.hashCode = computeHashCode();
        }

        /**
         * Combines the three ints with a 31 multiplier; equals compares the same three fields, so
         * equal keys always hash alike.
         */
        private int computeHashCode() {
            int result = mode;
            result = 31 * result + textureId;
            result = 31 * result + shaderId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof BatchKey)) return false;
            BatchKey other = (BatchKey) obj;
            return mode == other.mode &&
                    textureId == other.textureId &&
                    shaderId == other.shaderId;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Collects vertex ranges in the shared buffer that all draw with one key; vertexCount is their
     * sum and is what MAX_BATCH_SIZE limits.
     */
    private static class BatchData {
        final BatchKey key;
        final List<GeometryChunk> chunks = new ArrayList<>();
        int vertexCount = 0;

        BatchData(BatchKey key) {
            this.key = key;
        }

        void addGeometry(int first, int count) {
            chunks.add(new GeometryChunk(first, count));
            vertexCount += count;
        }
    }

    /**
     * One glDrawArrays range: the index of its first vertex and its vertex count.
     */
    private static class GeometryChunk {
        final int first;
        final int count;

        GeometryChunk(int first, int count) {
            this.first = first;
            this.count = count;
        }
    }

    // Batching state
    private final Map<BatchKey, BatchData> activeBatches = new HashMap<>();
    /**
     * Batches queued by flushBatch, drawn by endFrame in that order. A batch split mid-frame
     * therefore draws its earlier part before the remainder.
     */
    private final List<BatchData> completedBatches = new ArrayList<>();
    /**
     * Counts keys first seen this frame; the replacement batch made when a batch overflows is not
     * counted.
     */
    private final AtomicInteger batchesCreated = new AtomicInteger(0);
    private final AtomicInteger verticesBatched = new AtomicInteger(0);

    // OpenGL resources
    private OpenGLProfiler profiler;
    private int dynamicVBO = -1;
    /**
     * Client-side copy of every vertex added this frame. Its position is the next free float, and
     * addQuad derives each vertex index from it.
     */
    private FloatBuffer vertexBuffer;
    /**
     * Set by beginFrame and cleared by endFrame; tryBatch and addQuad only accept geometry while
     * it is true.
     */
    private boolean isFrameActive = false;

    public DrawCallBatcher() {
        initializeBuffers();
        LOGGER.info("DrawCallBatcher initialized with max batch size: {}", MAX_BATCH_SIZE);
    }

    public void setProfiler(OpenGLProfiler profiler) {
        this.profiler = profiler;
    }

    /**
     * Allocates the GL buffer once at full capacity, so executeBatch only needs glBufferSubData.
     * The client copy is a direct buffer so LWJGL can pass its address to GL.
     */
    private void initializeBuffers() {
        // Create dynamic VBO for batching
        dynamicVBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, dynamicVBO);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) VERTEX_BUFFER_SIZE * Float.BYTES, GL15.GL_DYNAMIC_DRAW);

        // Allocate vertex buffer
        vertexBuffer = ByteBuffer.allocateDirect(VERTEX_BUFFER_SIZE * Float.BYTES).asFloatBuffer();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /**
     * A second beginFrame without an endFrame first draws the open frame, so its geometry is not
     * lost.
     */
    public void beginFrame() {
        if (isFrameActive) {
            LOGGER.warn("beginFrame() called while frame is already active");
            endFrame(); // Auto-close
        }

        isFrameActive = true;
        // clear() sets position 0 and limit to capacity, so vertex indices restart at 0 each
        // frame.
        vertexBuffer.clear();
        activeBatches.clear();
        completedBatches.clear();
        batchesCreated.set(0);
        verticesBatched.set(0);
    }

    /**
     * Moves every active batch into completedBatches, then draws them all inside an optional
     * profiler marker. It does nothing when no frame is open.
     */
    public void endFrame() {
        if (!isFrameActive) return;

        if (profiler != null) {
            profiler.pushMarker("DrawCall Batching");
        }

        // Flush all active batches
        for (BatchData batch : activeBatches.values()) {
            flushBatch(batch);
        }

        // Execute all completed batches
        for (BatchData batch : completedBatches) {
            executeBatch(batch);
        }

        if (profiler != null) {
            profiler.popMarker();
        }

        isFrameActive = false;

        if (batchesCreated.get() > 0) {
            LOGGER.debug("Frame completed - Batches: {}, Vertices: {}",
                    batchesCreated.get(), verticesBatched.get());
        }
    }

    /**
     * Records a vertex range under its key and returns true, or returns false so the caller draws
     * the geometry itself. It refuses outside a frame, for non-positive counts, for modes other
     * than GL_TRIANGLES, or once MAX_BATCHES_PER_FRAME keys exist. Only indices are stored here;
     * the vertices must sit at those indices in vertexBuffer by endFrame.
     */
    public boolean tryBatch(int mode, int first, int count, int textureId, int shaderId) {
        if (!isFrameActive || count <= 0) return false;

        // Only batch certain primitive types
        if (mode != GL11.GL_TRIANGLES) {
            return false;
        }

        // Check if we have too many batches
        if (activeBatches.size() >= MAX_BATCHES_PER_FRAME) {
            return false;
        }

        BatchKey key = new BatchKey(mode, textureId, shaderId);
        BatchData batch = activeBatches.get(key);

        if (batch == null) {
            batch = new BatchData(key);
            activeBatches.put(key, batch);
            batchesCreated.incrementAndGet();
        }

        // Check if batch is too large
        if (batch.vertexCount + count > MAX_BATCH_SIZE) {
            flushBatch(batch);
            batch = new BatchData(key);
            activeBatches.put(key, batch);
        }

        batch.addGeometry(first, count);
        verticesBatched.addAndGet(count);
        return true;
    }

    /**
     * Queues a non-empty batch for drawing without removing it from activeBatches.
     */
    private void flushBatch(BatchData batch) {
        if (batch.vertexCount > 0) {
            completedBatches.add(batch);
        }
    }

    /**
     * Uploads every float written so far, starting at offset 0, points the fixed-function vertex
     * and texcoord arrays at it with a 20-byte stride, and draws each chunk.
     */
    private void executeBatch(BatchData batch) {
        if (batch.vertexCount <= 0) return;

        // Bind resources
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, batch.key.textureId);
        GL20.glUseProgram(batch.key.shaderId);

        // Bind dynamic VBO
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, dynamicVBO);
        // The duplicate shares the data but has its own position and limit. flip() here sets limit
        // to the floats written and position to 0, while vertexBuffer keeps its write position.
        FloatBuffer data = vertexBuffer.duplicate();
        data.flip();
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, data);

        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glVertexPointer(3, GL11.GL_FLOAT, stride, 0L);
        // Texcoords begin 3 floats (12 bytes) into each vertex, after x, y and z.
        GL11.glTexCoordPointer(2, GL11.GL_FLOAT, stride, 3L * Float.BYTES);

        // Draw each chunk of the batch
        for (GeometryChunk chunk : batch.chunks) {
            GL11.glDrawArrays(batch.key.mode, chunk.first, chunk.count);
        }

        GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /**
     * With corners given in order around the quad, splits it along the 1-3 diagonal into triangles
     * (1, 2, 3) and (1, 3, 4), the same order executeImmediateQuad uses. After three quads,
     * position 90 gives first = 18.
     */
    public void addQuad(float x1, float y1, float z1, float u1, float v1,
                        float x2, float y2, float z2, float u2, float v2,
                        float x3, float y3, float z3, float u3, float v3,
                        float x4, float y4, float z4, float u4, float v4,
                        int textureId, int shaderId) {
        if (!isFrameActive) {
            LOGGER.warn("Attempting to add quad outside of active frame");
            return;
        }

        // Convert quad to triangles and batch
        int first = vertexBuffer.position() / FLOATS_PER_VERTEX;
        // Space is checked before tryBatch, so no range is recorded for vertices that cannot be
        // written.
        if (vertexBuffer.remaining() < 6 * FLOATS_PER_VERTEX
                || !tryBatch(GL11.GL_TRIANGLES, first, 6, textureId, shaderId)) {
            // Fallback: execute immediately
            LOGGER.debug("Failed to batch quad, executing immediate draw");
            executeImmediateQuad(x1, y1, z1, u1, v1, x2, y2, z2, u2, v2,
                    x3, y3, z3, u3, v3, x4, y4, z4, u4, v4, textureId, shaderId);
        } else {
            putVertex(x1, y1, z1, u1, v1);
            putVertex(x2, y2, z2, u2, v2);
            putVertex(x3, y3, z3, u3, v3);
            putVertex(x1, y1, z1, u1, v1);
            putVertex(x3, y3, z3, u3, v3);
            putVertex(x4, y4, z4, u4, v4);
        }
    }

    /**
     * Writes one vertex as x, y, z, u, v, the layout executeBatch's pointers expect.
     */
    private void putVertex(float x, float y, float z, float u, float v) {
        vertexBuffer.put(x).put(y).put(z).put(u).put(v);
    }

    /**
     * Draws right away, so the quad appears before any batched geometry, which waits for endFrame.
     * The texture and program stay bound afterwards.
     */
    private void executeImmediateQuad(float x1, float y1, float z1, float u1, float v1,
                                      float x2, float y2, float z2, float u2, float v2,
                                      float x3, float y3, float z3, float u3, float v3,
                                      float x4, float y4, float z4, float u4, float v4,
                                      int textureId, int shaderId) {
        // Immediate rendering fallback (slow path)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL20.glUseProgram(shaderId);

        GL11.glBegin(GL11.GL_TRIANGLES);

        // First triangle (v1, v2, v3)
        GL11.glTexCoord2f(u1, v1);
        GL11.glVertex3f(x1, y1, z1);
        GL11.glTexCoord2f(u2, v2);
        GL11.glVertex3f(x2, y2, z2);
        GL11.glTexCoord2f(u3, v3);
        GL11.glVertex3f(x3, y3, z3);

        // Second triangle (v1, v3, v4)
        GL11.glTexCoord2f(u1, v1);
        GL11.glVertex3f(x1, y1, z1);
        GL11.glTexCoord2f(u3, v3);
        GL11.glVertex3f(x3, y3, z3);
        GL11.glTexCoord2f(u4, v4);
        GL11.glVertex3f(x4, y4, z4);

        GL11.glEnd();
    }

    /**
     * Reflects the current or last frame, since beginFrame resets the counters and lists.
     */
    public BatchingStats getStats() {
        return new BatchingStats(
                batchesCreated.get(),
                verticesBatched.get(),
                activeBatches.size(),
                completedBatches.size()
        );
    }

    /**
     * The -1 guard makes a second call skip the delete; the client-side vertexBuffer is not
     * released here.
     */
    public void shutdown() {
        if (dynamicVBO != -1) {
            GL15.glDeleteBuffers(dynamicVBO);
            dynamicVBO = -1;
        }

        activeBatches.clear();
        completedBatches.clear();

        LOGGER.info("DrawCallBatcher shut down");
    }

    public static class BatchingStats {
        public final int batchesCreated;
        public final int verticesBatched;
        public final int activeBatches;
        public final int completedBatches;

        BatchingStats(int batchesCreated, int verticesBatched,
                      int activeBatches, int completedBatches) {
            this.batchesCreated = batchesCreated;
            this.verticesBatched = verticesBatched;
            this.activeBatches = activeBatches;
            this.completedBatches = completedBatches;
        }

        /**
         * verticesBatched divided by batchesCreated: 600 vertices across 4 keys gives 150.0, and
         * the result is 0.0 with no batches. A key split by overflow still counts once.
         */
        public double getAverageVerticesPerBatch() {
            return batchesCreated > 0 ? (double) verticesBatched / batchesCreated : 0.0;
        }
    }
}
