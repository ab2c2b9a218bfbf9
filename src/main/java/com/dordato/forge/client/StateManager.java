package com.dordato.forge.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * StateManager
 *
 * OpenGL state management system that tracks state changes, skips
 * redundant calls, and batches operations.
 */
public class StateManager {

    private static final Logger LOGGER =
            LogManager.getLogger("Dordato-State");

    // State tracking
    private final Map<Integer, Object> currentState = new HashMap<>();
    private final Map<Integer, Object> pendingState = new HashMap<>();
    private final List<RenderBatch> renderBatches = new ArrayList<>();
    private RenderBatch currentBatch = null;

    // Performance counters
    private final AtomicInteger stateChanges = new AtomicInteger(0);
    private final AtomicInteger redundantCalls = new AtomicInteger(0);
    private final AtomicInteger batchedCalls = new AtomicInteger(0);
    private final AtomicInteger sortOperations = new AtomicInteger(0);

    // State IDs
    private static final int STATE_BLEND = 1;
    private static final int STATE_DEPTH_TEST = 2;
    private static final int STATE_DEPTH_MASK = 3;
    private static final int STATE_DEPTH_FUNC = 4;
    private static final int STATE_CULL_FACE = 5;
    private static final int STATE_CULL_FACE_MODE = 6;
    private static final int STATE_FRONT_FACE = 7;
    private static final int STATE_POLYGON_MODE = 8;
    private static final int STATE_SCISSOR_TEST = 9;
    private static final int STATE_STENCIL_TEST = 10;
    private static final int STATE_ALPHA_TEST = 11;
    private static final int STATE_TEXTURE_2D = 12;
    private static final int STATE_ACTIVE_TEXTURE = 13;
    private static final int STATE_BOUND_TEXTURE = 14;
    private static final int STATE_SHADER_PROGRAM = 15;
    private static final int STATE_VERTEX_ARRAY = 16;
    private static final int STATE_ARRAY_BUFFER = 17;
    private static final int STATE_ELEMENT_ARRAY_BUFFER = 18;
    private static final int STATE_BLEND_FUNC_SRC = 19;
    private static final int STATE_BLEND_FUNC_DST = 20;
    private static final int STATE_VIEWPORT = 21;

    /**
     * Simple render batch for grouping compatible operations
     */
    private static class RenderBatch {
        final String name;
        final Map<Integer, Object> requiredState = new HashMap<>();
        final List<Runnable> operations = new ArrayList<>();
        private boolean finalized = false;

        RenderBatch(String name) {
            this.name = name;
        }

        /**
         * Once finalized, added operations and state are silently dropped rather than rejected.
         */
        void addOperation(Runnable operation) {
            if (!finalized) {
                operations.add(operation);
            }
        }

        void setState(int stateId, Object value) {
            if (!finalized) {
                requiredState.put(stateId, value);
            }
        }

        void finalizeState() {
            finalized = true;
        }

        void execute() {
            for (Runnable operation : operations) {
                operation.run();
            }
        }

        /**
         * Counts only keys in this batch's required state, so a.getStateSimilarity(b) can differ
         * from b.getStateSimilarity(a).
         */
        int getStateSimilarity(RenderBatch other) {
            int similarity = 0;
            for (Map.Entry<Integer, Object> entry : requiredState.entrySet()) {
                Object otherValue = other.requiredState.get(entry.getKey());
                if (entry.getValue().equals(otherValue)) {
                    similarity++;
                }
            }
            return similarity;
        }
    }

    /**
     * Simple batch comparator for state-based sorting
     */
    private static class BatchComparator implements Comparator<RenderBatch> {
        /**
         * A key is skipped unless both batches have it, so a batch missing a shader can tie with
         * any shader. Values must be Integer for shader and texture and Boolean for blend, or the
         * casts throw.
         */
        @Override
        public int compare(RenderBatch a, RenderBatch b) {
            // Sort by shader program first
            Object shaderA = a.requiredState.get(STATE_SHADER_PROGRAM);
            Object shaderB = b.requiredState.get(STATE_SHADER_PROGRAM);

            if (shaderA != null && shaderB != null) {
                int shaderCompare = Integer.compare((Integer) shaderA, (Integer) shaderB);
                if (shaderCompare != 0) return shaderCompare;
            }

            // Then by texture
            Object textureA = a.requiredState.get(STATE_BOUND_TEXTURE);
            Object textureB = b.requiredState.get(STATE_BOUND_TEXTURE);

            if (textureA != null && textureB != null) {
                int textureCompare = Integer.compare((Integer) textureA, (Integer) textureB);
                if (textureCompare != 0) return textureCompare;
            }

            // Then by blend state
            Object blendA = a.requiredState.get(STATE_BLEND);
            Object blendB = b.requiredState.get(STATE_BLEND);

            if (blendA != null && blendB != null) {
                // With blend as the last key, false sorts before true.
                return Boolean.compare((Boolean) blendA, (Boolean) blendB);
            }

            return 0;
        }
    }

    public StateManager() {
        // Initialize default state
        initializeDefaultState();
        LOGGER.info("StateManager initialized");
    }

    private void initializeDefaultState() {
        // Set default OpenGL state values
        currentState.put(STATE_BLEND, false);
        // Null means unknown. The setters treat null as changed, so the first call for depth test,
        // blend func or viewport always reaches GL.
        currentState.put(STATE_DEPTH_TEST, null);
        currentState.put(STATE_DEPTH_MASK, true);
        currentState.put(STATE_DEPTH_FUNC, GL11.GL_LESS);
        currentState.put(STATE_CULL_FACE, false);
        currentState.put(STATE_CULL_FACE_MODE, GL11.GL_BACK);
        currentState.put(STATE_FRONT_FACE, GL11.GL_CCW);
        currentState.put(STATE_POLYGON_MODE, GL11.GL_FILL);
        currentState.put(STATE_SCISSOR_TEST, false);
        currentState.put(STATE_STENCIL_TEST, false);
        currentState.put(STATE_ALPHA_TEST, false);
        currentState.put(STATE_TEXTURE_2D, true);
        currentState.put(STATE_ACTIVE_TEXTURE, GL13.GL_TEXTURE0);
        currentState.put(STATE_BOUND_TEXTURE, 0);
        currentState.put(STATE_SHADER_PROGRAM, 0);
        currentState.put(STATE_VERTEX_ARRAY, 0);
        currentState.put(STATE_ARRAY_BUFFER, 0);
        currentState.put(STATE_ELEMENT_ARRAY_BUFFER, 0);
        currentState.put(STATE_BLEND_FUNC_SRC, null);
        currentState.put(STATE_BLEND_FUNC_DST, null);

        // Viewport is unknown until first set
        currentState.put(STATE_VIEWPORT, null);
    }

    /**
     * Begin recording operations for batching
     */
    public void beginBatch(String name) {
        // Only one batch is open at a time; starting a new one finalizes the previous one.
        if (currentBatch != null) {
            endBatch();
        }

        currentBatch = new RenderBatch(name);
        // The batch is queued at creation, so it runs at the next executeBatches even if no
        // operation is ever added.
        renderBatches.add(currentBatch);
    }

    /**
     * End current batch
     */
    public void endBatch() {
        if (currentBatch != null) {
            currentBatch.finalizeState();
            currentBatch = null;
        }
    }

    /**
     * Set blend state with optimization
     */
    public void setBlendEnabled(boolean enabled) {
        if (setBooleanState(STATE_BLEND, enabled)) {
            if (enabled) {
                GL11.glEnable(GL11.GL_BLEND);
            } else {
                GL11.glDisable(GL11.GL_BLEND);
            }
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set blend function with optimization
     */
    public void setBlendFunc(int src, int dst) {
        // Both setIntState calls run before the test so both tracked values update. Folding them
        // into one short-circuiting condition would leave the destination stale whenever the
        // source changed.
        boolean srcChanged = setIntState(STATE_BLEND_FUNC_SRC, src);
        boolean dstChanged = setIntState(STATE_BLEND_FUNC_DST, dst);

        if (srcChanged || dstChanged) {
            GL11.glBlendFunc(src, dst);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set depth test state
     */
    public void setDepthTestEnabled(boolean enabled) {
        if (setBooleanState(STATE_DEPTH_TEST, enabled)) {
            if (enabled) {
                GL11.glEnable(GL11.GL_DEPTH_TEST);
            } else {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set depth mask
     */
    public void setDepthMask(boolean enabled) {
        if (setBooleanState(STATE_DEPTH_MASK, enabled)) {
            GL11.glDepthMask(enabled);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set depth function
     */
    public void setDepthFunc(int func) {
        if (setIntState(STATE_DEPTH_FUNC, func)) {
            GL11.glDepthFunc(func);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set cull face state
     */
    public void setCullFaceEnabled(boolean enabled) {
        if (setBooleanState(STATE_CULL_FACE, enabled)) {
            if (enabled) {
                GL11.glEnable(GL11.GL_CULL_FACE);
            } else {
                GL11.glDisable(GL11.GL_CULL_FACE);
            }
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set cull face mode
     */
    public void setCullFaceMode(int mode) {
        if (setIntState(STATE_CULL_FACE_MODE, mode)) {
            GL11.glCullFace(mode);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set front face winding
     */
    public void setFrontFace(int mode) {
        if (setIntState(STATE_FRONT_FACE, mode)) {
            GL11.glFrontFace(mode);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set polygon mode
     */
    public void setPolygonMode(int face, int mode) {
        // Only the mode is tracked; the face argument is not part of the key. A call with a new
        // face but the same mode counts as redundant and issues no GL call.
        if (setIntState(STATE_POLYGON_MODE, mode)) {
            GL11.glPolygonMode(face, mode);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set active texture unit
     */
    public void setActiveTexture(int unit) {
        // Texture bindings belong to the active unit, so switching units drops the tracked texture
        // and the next bindTexture always reaches GL.
        if (setIntState(STATE_ACTIVE_TEXTURE, unit)) {
            GL13.glActiveTexture(unit);
            currentState.remove(STATE_BOUND_TEXTURE);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Bind texture
     */
    public void bindTexture(int target, int texture) {
        // One tracked value covers every target. Binding the same name to a different target
        // counts as redundant.
        if (setIntState(STATE_BOUND_TEXTURE, texture)) {
            GL11.glBindTexture(target, texture);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Use shader program
     */
    public void useProgram(int program) {
        if (setIntState(STATE_SHADER_PROGRAM, program)) {
            GL20.glUseProgram(program);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * This is the same as useProgram and shares its tracking and counters.
     */
    public void useShader(int shaderId) {
        useProgram(shaderId);
    }

    /**
     * Bind vertex array
     */
    public void bindVertexArray(int array) {
        if (setIntState(STATE_VERTEX_ARRAY, array)) {
            GL30.glBindVertexArray(array);
            // The element array binding is held by the vertex array object, so after a VAO switch
            // it is unknown and the next element buffer bind always reaches GL.
            currentState.remove(STATE_ELEMENT_ARRAY_BUFFER);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Bind buffer
     */
    public void bindBuffer(int target, int buffer) {
        // Targets other than the array and element array buffers are not tracked, so they always
        // reach GL and are never counted as redundant.
        if (target != GL15.GL_ARRAY_BUFFER && target != GL15.GL_ELEMENT_ARRAY_BUFFER) {
            GL15.glBindBuffer(target, buffer);
            stateChanges.incrementAndGet();
            return;
        }
        int stateKey = (target == GL15.GL_ARRAY_BUFFER) ? STATE_ARRAY_BUFFER : STATE_ELEMENT_ARRAY_BUFFER;
        if (setIntState(stateKey, buffer)) {
            GL15.glBindBuffer(target, buffer);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Set viewport
     */
    public void setViewport(int x, int y, int width, int height) {
        int[] newViewport = {x, y, width, height};
        int[] currentViewport = (int[]) currentState.get(STATE_VIEWPORT);

        // Arrays.equals returns false when the stored viewport is still null, so the first call
        // always applies. The new array is stored as given.
        if (!Arrays.equals(currentViewport, newViewport)) {
            currentState.put(STATE_VIEWPORT, newViewport);
            GL11.glViewport(x, y, width, height);
            stateChanges.incrementAndGet();
        } else {
            redundantCalls.incrementAndGet();
        }
    }

    /**
     * Sort render batches by shader, texture and blend state
     */
    public void sortBatches() {
        if (renderBatches.size() <= 1) return;

        // Collections.sort is stable, so batches that compare equal keep the order in which
        // beginBatch created them.
        Collections.sort(renderBatches, new BatchComparator());
        sortOperations.incrementAndGet();

        LOGGER.debug("Sorted {} render batches", renderBatches.size());
    }

    /**
     * Execute all batches in sorted order
     */
    public void executeBatches() {
        sortBatches();

        // batchedCalls counts batches, not the operations inside them.
        for (RenderBatch batch : renderBatches) {
            batch.execute();
            batchedCalls.incrementAndGet();
        }

        // Executed batches are dropped, so each batch runs once.
        renderBatches.clear();
    }

    /**
     * Apply pending state changes in batch
     */
    public void applyPendingState() {
        // This copies values into tracking only and issues no GL calls. A pending value then makes
        // the matching setter skip its GL call.
        for (Map.Entry<Integer, Object> entry : pendingState.entrySet()) {
            currentState.put(entry.getKey(), entry.getValue());
        }
        pendingState.clear();
    }

    /**
     * Reset state to defaults
     */
    public void resetState() {
        // Reset to safe defaults
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(true);
        GL11.glDepthFunc(GL11.GL_LESS);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_BACK);
        GL11.glFrontFace(GL11.GL_CCW);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Tracking is rebuilt from defaults rather than from the GL calls above, so keys left null
        // here are unknown again and their next set reaches GL.
        initializeDefaultState();
        // This is a fixed increment, not a count of the calls above.
        stateChanges.addAndGet(15);
    }

    /**
     * Helper methods for state management
     */
    private boolean setBooleanState(int stateId, boolean value) {
        // The cast throws if another setter stored a non-Boolean under this id. Comparing the
        // unboxed value with the primitive compares by value, not identity.
        Boolean currentValue = (Boolean) currentState.get(stateId);
        if (currentValue == null || currentValue != value) {
            currentState.put(stateId, value);
            return true;
        }
        return false;
    }

    private boolean setIntState(int stateId, int value) {
        // The unboxed comparison is by value, so any equal int matches regardless of Integer
        // caching.
        Integer currentValue = (Integer) currentState.get(stateId);
        if (currentValue == null || currentValue != value) {
            currentState.put(stateId, value);
            return true;
        }
        return false;
    }

    /**
     * Get current state value
     */
    public Object getState(int stateId) {
        return currentState.get(stateId);
    }

    /**
     * Get performance statistics
     */
    public StateStats getStats() {
        return new StateStats(
                stateChanges.get(),
                redundantCalls.get(),
                batchedCalls.get(),
                sortOperations.get(),
                renderBatches.size(),
                currentState.size()
        );
    }

    /**
     * Get state changes count for monitoring
     */
    public int getStateChanges() {
        return stateChanges.get();
    }

    /**
     * Begin frame - prepare state manager for new frame
     */
    public void beginFrame() {
        // Only stateChanges restarts each frame; redundant, batched and sort counters keep running
        // totals.
        stateChanges.set(0);
    }

    /**
     * End frame
     */
    public void endFrame() {
    }

    /**
     * Cleanup resources
     */
    public void shutdown() {
        // After clearing, getState returns null for every id and every setter treats its next call
        // as a change.
        renderBatches.clear();
        currentState.clear();
        pendingState.clear();
        LOGGER.info("StateManager shut down");
    }

    /**
     * State manager statistics
     */
    public static class StateStats {
        public final int stateChanges;
        public final int redundantCalls;
        public final int batchedCalls;
        public final int sortOperations;
        public final int activeBatches;
        public final int trackedStates;

        StateStats(int stateChanges, int redundantCalls, int batchedCalls,
                   int sortOperations, int activeBatches, int trackedStates) {
            this.stateChanges = stateChanges;
            this.redundantCalls = redundantCalls;
            this.batchedCalls = batchedCalls;
            this.sortOperations = sortOperations;
            this.activeBatches = activeBatches;
            this.trackedStates = trackedStates;
        }

        /**
         * Calculate share of redundant calls among all state calls
         */
        public double getRedundancyRatio() {
            // For example, 30 changes and 10 redundant calls give 10 / 40 = 0.25. With no calls at
            // all the ratio is 0.0 rather than a division by zero.
            int total = stateChanges + redundantCalls;
            return total > 0 ? (double) redundantCalls / total : 0.0;
        }

        /**
         * Calculate state changes per executed batch
         */
        public double getBatchingEfficiency() {
            // For example, 12 state changes over 4 executed batches give 3.0. With no batches the
            // result is 0.0.
            return batchedCalls > 0 ? (double) stateChanges / batchedCalls : 0.0;
        }
    }
}
