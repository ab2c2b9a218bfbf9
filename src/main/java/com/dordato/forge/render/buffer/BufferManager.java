/*
 * Hands out pooled OpenGL buffers for vertex, per-instance and indirect-command data, wrapped in
 * BufferWriter objects, and forwards instanced and indirect draws to its two helper managers.
 * initialize() must run after construction and before any buffer is requested, because it reads
 * the buffer-storage and multi-draw-indirect capability flags that buffer creation and the
 * indirect paths depend on, then fills the pools. A request takes the first free pooled buffer
 * that is large enough; when none fits, a new buffer is created and added to that pool.
 * releaseBuffer hands a buffer back, and shutdown frees every buffer recorded in activeBuffers.
 */
package com.dordato.forge.render.buffer;

import com.dordato.forge.DordatoMod;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL44;
import org.lwjgl.opengl.GLCapabilities;

public class BufferManager {

    private final GLCapabilities capabilities;
    /**
     * Both flags stay false until initialize() reads them, so buffers created before that use the
     * non-persistent glBufferData path.
     */
    private boolean persistentMappingSupported;
    private boolean multiDrawIndirectSupported;

    private final List<PersistentBuffer> vertexBufferPool = new ArrayList<>();
    private final List<PersistentBuffer> instanceBufferPool = new ArrayList<>();
    private final List<PersistentBuffer> indirectBufferPool = new ArrayList<>();

    /**
     * Keyed by the OpenGL buffer name and filled by createPersistentBuffer, so it holds every
     * buffer from all three pools; shutdown frees buffers from this map rather than from the pool
     * lists.
     */
    private final Int2ObjectMap<PersistentBuffer> activeBuffers = new Int2ObjectOpenHashMap<>();
    /**
     * Supplies the numeric suffix for buffers created on demand. It is shared by all three pools
     * and starts at 0, independently of the loop indices used to name the initial pool buffers.
     */
    private final AtomicInteger nextBufferId = new AtomicInteger(0);

    /**
     * Default sizes in bytes: 16 MiB (16,777,216), 4 MiB and 1 MiB. A buffer created on demand is
     * never smaller than the default for its pool.
     */
    private static final int DEFAULT_VERTEX_BUFFER_SIZE = 16 * 1024 * 1024;
    private static final int DEFAULT_INSTANCE_BUFFER_SIZE = 4 * 1024 * 1024;
    private static final int DEFAULT_INDIRECT_BUFFER_SIZE = 1 * 1024 * 1024;

    private final InstancedRenderManager instancedRenderManager;
    private final IndirectDrawManager indirectDrawManager;

    public BufferManager(GLCapabilities capabilities) {
        this.capabilities = capabilities;
        this.instancedRenderManager = new InstancedRenderManager();
        this.indirectDrawManager = new IndirectDrawManager();
    }

    public void initialize() {
        DordatoMod.LOGGER.info("Initializing Buffer Manager...");

        // These flags must be set before createBufferPool runs, because createPersistentBuffer
        // chooses between immutable mapped storage and glBufferData based on
        // persistentMappingSupported.
        this.persistentMappingSupported = capabilities.GL_ARB_buffer_storage;
        this.multiDrawIndirectSupported = capabilities.GL_ARB_multi_draw_indirect;

        DordatoMod.LOGGER.info("Persistent mapping supported: {}", persistentMappingSupported);
        DordatoMod.LOGGER.info("Multi-draw indirect supported: {}", multiDrawIndirectSupported);

        createBufferPool();

        instancedRenderManager.initialize();
        indirectDrawManager.initialize();

        DordatoMod.LOGGER.info("Buffer Manager initialized");
    }

    private void createBufferPool() {
        // Pre-allocates four 16 MiB vertex buffers and two 4 MiB instance buffers, which is 72 MiB
        // of buffer storage before any request is made.
        for (int i = 0; i < 4; i++) {
            PersistentBuffer buffer = createPersistentBuffer(
                    GL_ARRAY_BUFFER,
                    DEFAULT_VERTEX_BUFFER_SIZE,
                    "VertexBuffer_" + i
            );
            vertexBufferPool.add(buffer);
        }

        for (int i = 0; i < 2; i++) {
            PersistentBuffer buffer = createPersistentBuffer(
                    GL_ARRAY_BUFFER,
                    DEFAULT_INSTANCE_BUFFER_SIZE,
                    "InstanceBuffer_" + i
            );
            instanceBufferPool.add(buffer);
        }

        // Indirect buffers are created only when multi-draw indirect is available, so the indirect
        // pool stays empty otherwise.
        if (multiDrawIndirectSupported) {
            for (int i = 0; i < 2; i++) {
                PersistentBuffer buffer = createPersistentBuffer(
                        GL_DRAW_INDIRECT_BUFFER,
                        DEFAULT_INDIRECT_BUFFER_SIZE,
                        "IndirectBuffer_" + i
                );
                indirectBufferPool.add(buffer);
            }
        }
    }

    /**
     * Creates one OpenGL buffer of the given size on the given target, maps it persistently when
     * supported, and records it in activeBuffers. The buffer is unbound before returning, so no
     * binding on the target is left behind.
     */
    private PersistentBuffer createPersistentBuffer(int target, int size, String name) {
        int bufferId = GL15.glGenBuffers();
        GL15.glBindBuffer(target, bufferId);

        ByteBuffer mappedBuffer = null;

        if (persistentMappingSupported) {
            // The same flags are passed to storage creation and to mapping, because OpenGL only
            // allows a persistent mapping whose flags the immutable storage was created with. The
            // coherent bit makes CPU writes visible to the GPU without an explicit flush.
            int flags = GL30.GL_MAP_WRITE_BIT |
                    GL44.GL_MAP_PERSISTENT_BIT |
                    GL44.GL_MAP_COHERENT_BIT;

            GL44.glBufferStorage(target, size, flags);

            mappedBuffer = GL30.glMapBufferRange(target, 0, size, flags);
            // A failed mapping is only logged: the buffer is still created and recorded, with a
            // null mapped pointer.
            if (mappedBuffer == null) {
                DordatoMod.LOGGER.error("Failed to map buffer: {}", name);
            }
        } else {
            // Without buffer storage the buffer gets mutable storage and no mapping, so
            // mappedBuffer stays null on this path.
            GL15.glBufferData(target, size, GL15.GL_DYNAMIC_DRAW);
        }

        GL15.glBindBuffer(target, 0);

        PersistentBuffer buffer = new PersistentBuffer(bufferId, target, size, mappedBuffer, name);
        activeBuffers.put(bufferId, buffer);

        DordatoMod.LOGGER.debug("Created buffer: {} (ID: {}, Size: {} bytes)", name, bufferId, size);
        return buffer;
    }

    /**
     * Returns a writer over a free vertex buffer of at least requiredSize bytes, growing the pool
     * when none fits. For example, a 20 MiB request with no fitting buffer creates a 20 MiB
     * buffer, while a 1 KiB request creates one of the 16 MiB default.
     */
    public BufferWriter getVertexBuffer(int requiredSize) {
        PersistentBuffer buffer = findAvailableBuffer(vertexBufferPool, requiredSize);
        if (buffer == null) {
            buffer = createPersistentBuffer(
                    GL_ARRAY_BUFFER,
                    Math.max(requiredSize, DEFAULT_VERTEX_BUFFER_SIZE),
                    "VertexBuffer_" + nextBufferId.getAndIncrement()
            );
            vertexBufferPool.add(buffer);
        }

        return new BufferWriter(buffer);
    }

    public BufferWriter getInstanceBuffer(int requiredSize) {
        PersistentBuffer buffer = findAvailableBuffer(instanceBufferPool, requiredSize);
        if (buffer == null) {
            buffer = createPersistentBuffer(
                    GL_ARRAY_BUFFER,
                    Math.max(requiredSize, DEFAULT_INSTANCE_BUFFER_SIZE),
                    "InstanceBuffer_" + nextBufferId.getAndIncrement()
            );
            instanceBufferPool.add(buffer);
        }

        return new BufferWriter(buffer);
    }

    /**
     * Returns null when multi-draw indirect is unsupported, so callers must check the result
     * before using it.
     */
    public BufferWriter getIndirectBuffer(int requiredSize) {
        if (!multiDrawIndirectSupported) {
            return null;
        }

        PersistentBuffer buffer = findAvailableBuffer(indirectBufferPool, requiredSize);
        if (buffer == null) {
            buffer = createPersistentBuffer(
                    GL_DRAW_INDIRECT_BUFFER,
                    Math.max(requiredSize, DEFAULT_INDIRECT_BUFFER_SIZE),
                    "IndirectBuffer_" + nextBufferId.getAndIncrement()
            );
            indirectBufferPool.add(buffer);
        }

        return new BufferWriter(buffer);
    }

    /**
     * First fit in pool order: the first buffer that is not in use and is large enough is marked
     * in use and returned. Returns null for an empty pool or when nothing fits.
     */
    private PersistentBuffer findAvailableBuffer(List<PersistentBuffer> pool, int requiredSize) {
        for (PersistentBuffer buffer : pool) {
            if (!buffer.isInUse() && buffer.getSize() >= requiredSize) {
                buffer.setInUse(true);
                return buffer;
            }
        }
        return null;
    }

    public void drawInstanced(int vao, int indexCount, int instanceCount, BufferWriter instanceBuffer, int instanceStride) {
        instancedRenderManager.drawInstanced(vao, indexCount, instanceCount, instanceBuffer.getBuffer(), instanceStride);
    }

    /**
     * Does nothing at all when multi-draw indirect is unsupported; no error is reported.
     */
    public void drawIndirect(BufferWriter indirectBuffer, int drawCount) {
        if (multiDrawIndirectSupported) {
            indirectDrawManager.drawIndirect(indirectBuffer.getBuffer(), drawCount);
        }
    }

    /**
     * Clears the in-use flag and resets the buffer, so the next findAvailableBuffer call can hand
     * the same buffer out again.
     */
    public void releaseBuffer(BufferWriter writer) {
        writer.getBuffer().setInUse(false);
        writer.getBuffer().reset();
    }

    /**
     * Sizes the request at four bytes per float; for example, 1,000 floats need 4,000 bytes. The
     * buffer is acquired, written and released within this one call. Null or empty input returns
     * before any buffer is touched.
     */
    public void uploadVertexData(float[] vertexData) {
        if (vertexData == null || vertexData.length == 0) return;

        int requiredSize = vertexData.length * 4;
        BufferWriter writer = getVertexBuffer(requiredSize);

        writer.writeFloats(vertexData);

        releaseBuffer(writer);
    }

    /**
     * Sizes the request at four bytes per int and takes the buffer from the vertex pool, writing
     * through writeInts and releasing the buffer in the same call.
     */
    public void uploadIndexData(int[] indexData) {
        if (indexData == null || indexData.length == 0) return;

        int requiredSize = indexData.length * 4;
        BufferWriter writer = getVertexBuffer(requiredSize);

        writer.writeInts(indexData);

        releaseBuffer(writer);
    }

    /**
     * The helper managers shut down first, then every recorded buffer is cleaned up before the
     * lists are cleared. After this the pools are empty, so a later request creates a new buffer.
     */
    public void shutdown() {
        DordatoMod.LOGGER.info("Shutting down Buffer Manager...");

        instancedRenderManager.shutdown();
        indirectDrawManager.shutdown();

        for (PersistentBuffer buffer : activeBuffers.values()) {
            buffer.cleanup();
        }

        vertexBufferPool.clear();
        instanceBufferPool.clear();
        indirectBufferPool.clear();
        activeBuffers.clear();

        DordatoMod.LOGGER.info("Buffer Manager shut down");
    }

    public boolean isPersistentMappingSupported() {
        return persistentMappingSupported;
    }

    public boolean isMultiDrawIndirectSupported() {
        return multiDrawIndirectSupported;
    }

    public InstancedRenderManager getInstancedRenderManager() {
        return instancedRenderManager;
    }

    public IndirectDrawManager getIndirectDrawManager() {
        return indirectDrawManager;
    }

    /**
     * Short aliases for the target constants used by unqualified name throughout the class.
     */
    private static final int GL_ARRAY_BUFFER = org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
    private static final int GL_DRAW_INDIRECT_BUFFER = org.lwjgl.opengl.GL43.GL_DRAW_INDIRECT_BUFFER;
}
