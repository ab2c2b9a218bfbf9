/*
 * Groups per-model instance transforms and issues instanced OpenGL draws through VAOs built on
 * demand. Callers get a reusable InstanceBatch per model id from beginInstanceBatch, which empties
 * it, and then add transforms that are stored as 16-float row-major matrices. drawInstanced
 * combines a base VAO's vertex and index buffers with a PersistentBuffer holding per-instance
 * matrices. The combined VAO is cached by base VAO, buffer id and stride. Batches and cached VAOs
 * stay in maps owned by the manager until shutdown deletes the VAOs and empties every map.
 */
package com.dordato.forge.render.buffer;

import com.dordato.forge.DordatoMod;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

/**
 * Manages instanced rendering for identical meshes with different transforms
 */
public class InstancedRenderManager {
    
    /**
     * Batches keyed by model id; each id keeps one batch that is reused across calls.
     */
    private final Int2ObjectMap<InstanceBatch> instanceBatches = new Int2ObjectOpenHashMap<>();
    /**
     * Maps a sequential integer key to the GL name of an instanced VAO built for one base VAO,
     * buffer and stride combination.
     */
    private final Int2ObjectMap<Integer> instancedVAOs = new Int2ObjectOpenHashMap<>();
    /**
     * Turns the "baseVAO:bufferId:stride" string into that sequential key; together with
     * instancedVAOs it forms a two-step cache.
     */
    private final Map<String, Integer> instancedVAOKeys = new HashMap<>();
    
    /**
     * Instance batch for a specific mesh/model
     */
    public static class InstanceBatch {
        private final int modelId;
        /**
         * Capacity is fixed at construction; later beginInstanceBatch calls with a different
         * maxInstances do not change it.
         */
        private final int maxInstances;
        private final List<InstanceData> instances;
        
        public InstanceBatch(int modelId, int maxInstances) {
            this.modelId = modelId;
            this.maxInstances = maxInstances;
            this.instances = new ArrayList<>(maxInstances);
        }
        
        /**
         * Once the count reaches maxInstances the call does nothing and reports nothing, so
         * callers must check isFull to notice dropped instances.
         */
        public void addInstance(float[] transformMatrix) {
            if (instances.size() < maxInstances) {
                instances.add(new InstanceData(transformMatrix));
            }
        }
        
        public void addInstance(float x, float y, float z, float scale, float rotX, float rotY, float rotZ) {
            if (instances.size() < maxInstances) {
                instances.add(new InstanceData(x, y, z, scale, rotX, rotY, rotZ));
            }
        }
        
        public void reset() {
            instances.clear();
        }
        
        /**
         * Only logs the count and clears the list; no GL calls or buffer writes happen here.
         */
        public void flush() {
            DordatoMod.LOGGER.debug("Flushing instance batch {} with {} instances", modelId, instances.size());
            instances.clear();
        }
        
        public int getInstanceCount() {
            return instances.size();
        }
        
        public boolean isFull() {
            return instances.size() >= maxInstances;
        }
    }
    
    /**
     * Instance data for a single instance
     */
    private static class InstanceData {
        public final float[] transformMatrix;
        
        public InstanceData(float[] transformMatrix) {
            // Cloned so later changes to the caller's array do not alter the stored instance.
            this.transformMatrix = transformMatrix.clone();
        }
        
        public InstanceData(float x, float y, float z, float scale, float rotX, float rotY, float rotZ) {
            this.transformMatrix = createTransformMatrix(x, y, z, scale, rotX, rotY, rotZ);
        }
        
        /**
         * Builds uniform scale times Rz·Ry·Rx (angles in radians) in row-major order, with
         * translation in elements 3, 7 and 11. Example: all angles 0 and scale 2 give the diagonal
         * 2, 2, 2, 1 with x, y and z in the last column.
         */
        private float[] createTransformMatrix(float x, float y, float z, float scale, float rotX, float rotY, float rotZ) {
            // Create a 4x4 transformation matrix
            float cx = (float) Math.cos(rotX), sx = (float) Math.sin(rotX);
            float cy = (float) Math.cos(rotY), sy = (float) Math.sin(rotY);
            float cz = (float) Math.cos(rotZ), sz = (float) Math.sin(rotZ);
            return new float[] {
                scale * cz * cy, scale * (cz * sy * sx - sz * cx), scale * (cz * sy * cx + sz * sx), x,
                scale * sz * cy, scale * (sz * sy * sx + cz * cx), scale * (sz * sy * cx - cz * sx), y,
                scale * -sy, scale * cy * sx, scale * cy * cx, z,
                0, 0, 0, 1
            };
        }
    }
    
    /**
     * Initialize the instanced render manager
     */
    public void initialize() {
        DordatoMod.LOGGER.info("Initializing Instanced Render Manager...");
        
        DordatoMod.LOGGER.info("Instanced Render Manager initialized");
    }
    
    /**
     * Begin an instance batch for a specific model
     */
    public InstanceBatch beginInstanceBatch(int modelId, int maxInstances) {
        // A new batch is created only for an unseen model id; an existing batch keeps its original
        // capacity.
        InstanceBatch batch = instanceBatches.get(modelId);
        if (batch == null) {
            batch = new InstanceBatch(modelId, maxInstances);
            instanceBatches.put(modelId, batch);
        }
        // Reset runs for both new and reused batches, so the returned batch is always empty.
        batch.reset();
        return batch;
    }
    
    /**
     * Draw instanced geometry
     */
    public void drawInstanced(int vao, int indexCount, int instanceCount, 
                             PersistentBuffer instanceBuffer, int instanceStride) {
        
        // Get or create instanced VAO
        int instancedVAO = getOrCreateInstancedVAO(vao, instanceBuffer, instanceStride);
        
        // Bind the instanced VAO
        GL30.glBindVertexArray(instancedVAO);
        
        // Draw instanced
        if (indexCount > 0) {
            // Indexed drawing
            GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT, 0L, instanceCount);
        } else {
            // Non-indexed drawing
            int vertexCount = estimateVertexCount(instanceBuffer, instanceStride, instanceCount);
            // The indexed branch above reads 32-bit indices from offset 0 of the element buffer
            // copied into the instanced VAO. On this branch estimateVertexCount returns 36 for any
            // arguments, so 36 vertices are drawn per instance.
            GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, vertexCount, instanceCount);
        }
        
        // Unbind VAO
        GL30.glBindVertexArray(0);
    }
    
    /**
     * Get or create an instanced VAO
     */
    private int getOrCreateInstancedVAO(int baseVAO, PersistentBuffer instanceBuffer, int instanceStride) {
        // The lambda reads the map size before insertion, so the first new triple, such as
        // "12:5:64", gets key 0 and the next new triple gets 1. A repeated triple returns its
        // stored key, so its VAO is reused; a changed stride builds a new VAO.
        int key = instancedVAOKeys.computeIfAbsent(baseVAO + ":" + instanceBuffer.getBufferId() + ":" + instanceStride,
            s -> instancedVAOKeys.size());
        
        // Creation runs once per key, and the lambda leaves VAO 0 bound afterwards.
        return instancedVAOs.computeIfAbsent(key, k -> {
            // Create new instanced VAO
            int instancedVAO = GL30.glGenVertexArrays();
            
            // Bind the new VAO
            GL30.glBindVertexArray(instancedVAO);
            
            // Set up the base vertex attributes
            copyBaseVAOState(baseVAO);
            
            // Set up instance buffer attributes
            setupInstanceAttributes(instanceBuffer, instanceStride);
            
            // Unbind VAO
            GL30.glBindVertexArray(0);
            
            DordatoMod.LOGGER.debug("Created instanced VAO {} for base VAO {}", instancedVAO, baseVAO);
            return instancedVAO;
        });
    }
    
    /**
     * Copy base VAO state to instanced VAO
     */
    private void copyBaseVAOState(int baseVAO) {
        // Assumes the standard attribute layout rather than reading the base VAO
        int instancedVAO = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        // Order matters: the new VAO bound by the caller is saved first. The base VAO is bound
        // only to query its attribute-0 vertex buffer and its element buffer. The new VAO is then
        // rebound so that the element-buffer binding below is recorded in it.
        GL30.glBindVertexArray(baseVAO);
        int vertexBuffer = GL20.glGetVertexAttribi(0, GL15.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING);
        int elementBuffer = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        GL30.glBindVertexArray(instancedVAO);
        // glVertexAttribPointer captures whatever is bound to GL_ARRAY_BUFFER at call time, so
        // this binding must come before the pointers below.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
        
        // Enable standard attributes
        GL20.glEnableVertexAttribArray(0); // Position
        GL20.glEnableVertexAttribArray(1); // Normal
        GL20.glEnableVertexAttribArray(2); // UV
        
        // Set up standard attribute pointers
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L); // Position
        // The layout is fixed whatever the base VAO holds: 8 floats per vertex, a 32-byte stride,
        // and position, normal and UV at bytes 0, 12 and 24.
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 32, 12L); // Normal
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L); // UV
    }
    
    /**
     * Set up instance buffer attributes
     */
    private void setupInstanceAttributes(PersistentBuffer instanceBuffer, int instanceStride) {
        // Bind instance buffer
        instanceBuffer.bind();
        
        // Enable instance attributes (starting from attribute 3)
        for (int i = 0; i < 4; i++) { // 4 vec4 attributes for 4x4 matrix
            // Attributes 3 to 6 each read one vec4 matrix row at byte offsets 0, 16, 32 and 48, so
            // a stride of 64 packs the matrices tightly. Divisor 1 advances them once per instance
            // rather than per vertex. The pointers read the GL_ARRAY_BUFFER binding, so this
            // relies on the instance buffer's target being GL_ARRAY_BUFFER.
            int attribIndex = 3 + i;
            GL20.glEnableVertexAttribArray(attribIndex);
            GL20.glVertexAttribPointer(attribIndex, 4, GL11.GL_FLOAT, false, instanceStride, i * 16);
            
            // Set as instanced attribute
            GL33.glVertexAttribDivisor(attribIndex, 1);
        }
        
        // Unbind buffer
        instanceBuffer.unbind();
    }
    
    /**
     * Estimate vertex count for non-indexed drawing
     */
    private int estimateVertexCount(PersistentBuffer instanceBuffer, int instanceStride, int instanceCount) {
        // Fixed placeholder value
        return 36; // Standard cube vertex count
    }
    
    /**
     * Flush all pending instance batches
     */
    public void flushAllBatches() {
        // Empty batches are skipped, so only batches holding instances are logged and cleared.
        for (InstanceBatch batch : instanceBatches.values()) {
            if (batch.getInstanceCount() > 0) {
                batch.flush();
            }
        }
    }
    
    /**
     * Get instance rendering statistics
     */
    public InstanceStats getStats() {
        // Counts only non-empty batches and tallies one draw call per such batch, so
        // totalDrawCalls always equals totalBatches.
        int totalBatches = 0;
        int totalInstances = 0;
        int totalDrawCalls = 0;
        
        for (InstanceBatch batch : instanceBatches.values()) {
            if (batch.getInstanceCount() > 0) {
                totalBatches++;
                totalInstances += batch.getInstanceCount();
                totalDrawCalls++; // Assuming one draw call per batch
            }
        }
        
        return new InstanceStats(totalBatches, totalInstances, totalDrawCalls);
    }
    
    /**
     * Deletes every cached VAO, then empties all maps; because the key counter is the map size,
     * keys start again from 0. PersistentBuffers passed to drawInstanced are not cleaned up here.
     */
    public void shutdown() {
        DordatoMod.LOGGER.info("Shutting down Instanced Render Manager...");
        
        // Delete all instanced VAOs
        for (int vao : instancedVAOs.values()) {
            GL30.glDeleteVertexArrays(vao);
        }
        
        instancedVAOs.clear();
        instancedVAOKeys.clear();
        instanceBatches.clear();
        
        DordatoMod.LOGGER.info("Instanced Render Manager shut down");
    }
    
    /**
     * Instanced rendering statistics
     */
    public static class InstanceStats {
        public final int totalBatches;
        public final int totalInstances;
        public final int totalDrawCalls;
        
        public InstanceStats(int totalBatches, int totalInstances, int totalDrawCalls) {
            this.totalBatches = totalBatches;
            this.totalInstances = totalInstances;
            this.totalDrawCalls = totalDrawCalls;
        }
        
        @Override
        public String toString() {
            // Example: 3 batches holding 120 instances print "InstanceStats{batches=3,
            // instances=120, drawCalls=3}".
            return String.format("InstanceStats{batches=%d, instances=%d, drawCalls=%d}", 
                totalBatches, totalInstances, totalDrawCalls);
        }
    }
}
