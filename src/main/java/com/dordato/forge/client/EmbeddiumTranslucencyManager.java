/*
 * Collects translucent chunks, entities and particles for a frame and drops any whose bounding box
 * lies wholly outside the frustum as it is added. It then sorts, draws and empties them in one
 * render pass. Culling happens at add time and sorting reads the camera position and direction, so
 * callers should supply updateCamera and updateFrustum data before adding objects.
 * renderTranslucentObjects sorts each of the three lists on its own by the chosen method, sets GL
 * blend, depth and alpha state, runs every stored object's render callback, restores that state
 * and clears the lists in a finally block. Atomic counters accumulate timings and object counts
 * until resetPerformanceCounters is called.
 */
package com.dordato.forge.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

/**
 * Embeddium Translucency Manager
 * Provides translucent object sorting and rendering
 */
@OnlyIn(Dist.CLIENT)
public class EmbeddiumTranslucencyManager {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-Translucency");
    
    // Translucent rendering state
    private final AtomicBoolean sortingEnabled = new AtomicBoolean(true);
    private final AtomicBoolean depthSortingEnabled = new AtomicBoolean(true);
    private final AtomicBoolean frustumCullingEnabled = new AtomicBoolean(true);
    
    // Camera and frustum data
    private float[] cameraPosition = new float[3];
    private float[] cameraDirection = new float[3];
    /**
     * Plane i sits at indices 4i to 4i+3 as the a, b, c, d of ax+by+cz+d. Until updateFrustum
     * runs, every value is zero, so each corner test gives 0 >= 0 and nothing is culled.
     */
    private float[] frustumPlanes = new float[24]; // 6 planes * 4 components
    
    // Translucent object tracking
    private final List<TranslucentChunk> translucentChunks = new ArrayList<>();
    private final List<TranslucentEntity> translucentEntities = new ArrayList<>();
    private final List<TranslucentParticle> translucentParticles = new ArrayList<>();
    /**
     * Maps each layer name to a TranslucentLayer with priorities 0 to 4. The constructor fills it
     * and cleanup empties it.
     */
    private final Map<String, TranslucentLayer> translucentLayers = new ConcurrentHashMap<>();
    
    // Performance tracking
    private final AtomicLong sortingTime = new AtomicLong(0);
    /**
     * Both times are in nanoseconds from System.nanoTime. renderingTime wraps the whole pass, so
     * it also includes the time spent sorting.
     */
    private final AtomicLong renderingTime = new AtomicLong(0);
    /**
     * objectsSorted adds the list sizes on every sorted pass. objectsCulled counts rejected adds,
     * and those objects are never stored.
     */
    private final AtomicInteger objectsSorted = new AtomicInteger(0);
    private final AtomicInteger objectsRendered = new AtomicInteger(0);
    private final AtomicInteger objectsCulled = new AtomicInteger(0);
    
    // Rendering state
    private final AtomicBoolean isRendering = new AtomicBoolean(false);
    private SortingMethod currentSortingMethod = SortingMethod.DISTANCE_BASED;
    /**
     * Tracks whether this class has turned GL_BLEND on. Setup enables it only when this is false,
     * and cleanup disables it only when this is true.
     */
    private boolean blendingEnabled = false;
    /**
     * Records the blend factors last applied. The initial values equal the ones
     * setupTranslucentRendering sets.
     */
    private int currentBlendSrc = GL11.GL_SRC_ALPHA;
    private int currentBlendDst = GL11.GL_ONE_MINUS_SRC_ALPHA;
    
    public EmbeddiumTranslucencyManager() {
        initializeTranslucentLayers();
        LOGGER.info("EmbeddiumTranslucencyManager initialized with advanced sorting");
    }
    
    private void initializeTranslucentLayers() {
        translucentLayers.put("terrain", new TranslucentLayer("terrain", 0));
        translucentLayers.put("water", new TranslucentLayer("water", 1));
        translucentLayers.put("entities", new TranslucentLayer("entities", 2));
        translucentLayers.put("particles", new TranslucentLayer("particles", 3));
        translucentLayers.put("gui", new TranslucentLayer("gui", 4));
    }
    
    /**
     * Update camera position and direction
     */
    public void updateCamera(float x, float y, float z, float dirX, float dirY, float dirZ) {
        cameraPosition[0] = x;
        cameraPosition[1] = y;
        cameraPosition[2] = z;
        cameraDirection[0] = dirX;
        cameraDirection[1] = dirY;
        cameraDirection[2] = dirZ;
    }
    
    /**
     * Update frustum planes for culling
     */
    public void updateFrustum(float[] frustumPlanes) {
        // Copies at most 24 floats. A shorter array overwrites only the leading planes and keeps
        // the earlier values for the rest, while extra entries beyond 24 are ignored.
        System.arraycopy(frustumPlanes, 0, this.frustumPlanes, 0, Math.min(frustumPlanes.length, 24));
    }
    
    /**
     * Add translucent chunk for sorting
     */
    public void addTranslucentChunk(TranslucentChunk chunk) {
        // The box is tested against the frustum as it stands at this moment, so a later
        // updateFrustum call does not re-cull objects already stored. Bounds must hold six floats:
        // minX, minY, minZ, maxX, maxY, maxZ.
        if (frustumCullingEnabled.get() && !isInFrustum(chunk.getBounds())) {
            objectsCulled.incrementAndGet();
            return;
        }
        translucentChunks.add(chunk);
    }
    
    /**
     * Add translucent entity for sorting
     */
    public void addTranslucentEntity(TranslucentEntity entity) {
        if (frustumCullingEnabled.get() && !isInFrustum(entity.getBounds())) {
            objectsCulled.incrementAndGet();
            return;
        }
        translucentEntities.add(entity);
    }
    
    /**
     * Add translucent particle for sorting
     */
    public void addTranslucentParticle(TranslucentParticle particle) {
        if (frustumCullingEnabled.get() && !isInFrustum(particle.getBounds())) {
            objectsCulled.incrementAndGet();
            return;
        }
        translucentParticles.add(particle);
    }
    
    /**
     * Render all translucent objects with proper sorting
     */
    public void renderTranslucentObjects() {
        // Guards against re-entry, for example a render callback that calls back into this method.
        if (isRendering.get()) return;
        
        isRendering.set(true);
        // Timing starts before sorting, so the sort cost is counted in renderingTime as well as in
        // sortingTime.
        long startTime = System.nanoTime();
        
        try {
            // Sort objects if enabled
            if (sortingEnabled.get()) {
                sortTranslucentObjects();
            }
            
            // Setup translucent rendering state
            setupTranslucentRendering();
            
            // Render objects in sorted order
            renderTranslucentLayers();
            
            // Restore rendering state
            restoreRenderingState();
            
        } finally {
            // Clear rendered objects
            clearTranslucentObjects();
            
            // The time is recorded and the flag is cleared in finally, so both happen even when a
            // callback throws.
            long renderTime = System.nanoTime() - startTime;
            renderingTime.addAndGet(renderTime);
            
            isRendering.set(false);
        }
    }
    
    /**
     * Sort translucent objects using the current sorting method
     */
    private void sortTranslucentObjects() {
        long startTime = System.nanoTime();
        
        // A null method passed to setSortingMethod makes this enum switch throw
        // NullPointerException.
        switch (currentSortingMethod) {
            case DISTANCE_BASED:
                sortByDistance();
                break;
            case DEPTH_BASED:
                sortByDepth();
                break;
            case LAYER_BASED:
                sortByLayer();
                break;
            case HYBRID:
                sortHybrid();
                break;
        }
        
        long sortTime = System.nanoTime() - startTime;
        sortingTime.addAndGet(sortTime);
        // The count is taken after sorting and before the lists are cleared, so it covers every
        // object stored this frame.
        objectsSorted.addAndGet(translucentChunks.size() + translucentEntities.size() + translucentParticles.size());
    }
    
    /**
     * Sort objects by distance from camera
     */
    private void sortByDistance() {
        // The comparator recomputes square-root distances on every comparison. It orders
        // descending, so the farthest object is drawn first and nearer surfaces blend over it.
        // With the camera at the origin, a center at (3,4,0) has distance 5 and is drawn before a
        // center at (0,0,2), which has distance 2.
        Comparator<TranslucentObject> distanceComparator = (a, b) -> {
            float distA = calculateDistance(a.getCenter(), cameraPosition);
            float distB = calculateDistance(b.getCenter(), cameraPosition);
            return Float.compare(distB, distA); // Far to near for translucency
        };
        
        translucentChunks.sort(distanceComparator);
        translucentEntities.sort(distanceComparator);
        translucentParticles.sort(distanceComparator);
    }
    
    /**
     * Sort objects by depth along camera direction
     */
    private void sortByDepth() {
        // Depth is the offset projected onto cameraDirection, not the straight-line distance. With
        // the camera at the origin and direction (0,0,1), a center at (5,0,2) has depth 2 even
        // though its distance is about 5.39. Objects behind the camera get negative depth and sort
        // last.
        Comparator<TranslucentObject> depthComparator = (a, b) -> {
            float depthA = calculateDepth(a.getCenter());
            float depthB = calculateDepth(b.getCenter());
            return Float.compare(depthB, depthA); // Far to near
        };
        
        translucentChunks.sort(depthComparator);
        translucentEntities.sort(depthComparator);
        translucentParticles.sort(depthComparator);
    }
    
    /**
     * Sort objects by render layer priority
     */
    private void sortByLayer() {
        // Lower renderLayer values are drawn first. List.sort is stable, so objects in the same
        // layer keep the order in which they were added.
        Comparator<TranslucentObject> layerComparator = (a, b) -> {
            return Integer.compare(a.getRenderLayer(), b.getRenderLayer());
        };
        
        translucentChunks.sort(layerComparator);
        translucentEntities.sort(layerComparator);
        translucentParticles.sort(layerComparator);
    }
    
    /**
     * Hybrid sorting: layer first, then distance
     */
    private void sortHybrid() {
        // Sorts by layer ascending, then farthest first within a layer. A layer 0 object at
        // distance 2 is drawn before a layer 1 object at distance 10.
        Comparator<TranslucentObject> hybridComparator = (a, b) -> {
            int layerCompare = Integer.compare(a.getRenderLayer(), b.getRenderLayer());
            if (layerCompare != 0) return layerCompare;
            
            float distA = calculateDistance(a.getCenter(), cameraPosition);
            float distB = calculateDistance(b.getCenter(), cameraPosition);
            return Float.compare(distB, distA);
        };
        
        translucentChunks.sort(hybridComparator);
        translucentEntities.sort(hybridComparator);
        translucentParticles.sort(hybridComparator);
    }
    
    /**
     * Setup translucent rendering state
     */
    private void setupTranslucentRendering() {
        // Enable blending
        if (!blendingEnabled) {
            GL11.glEnable(GL11.GL_BLEND);
            blendingEnabled = true;
        }
        
        // Set blend function for translucency
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // The recorded factors mirror the glBlendFunc call just above, for callers that need to
        // know the active blend mode.
        currentBlendSrc = GL11.GL_SRC_ALPHA;
        currentBlendDst = GL11.GL_ONE_MINUS_SRC_ALPHA;
        
        // Disable depth writing for translucent objects
        GL11.glDepthMask(false);
        
        // Enable depth testing
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        
        // Setup alpha testing
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        // Fixed-function alpha test that discards fragments with alpha at or below 0.1 before
        // blending.
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.1f);
    }
    
    /**
     * Render translucent objects by layer
     */
    private void renderTranslucentLayers() {
        // Render chunks
        for (TranslucentChunk chunk : translucentChunks) {
            // Sorting only orders items within each list. All chunks are still drawn before all
            // entities, and all entities before all particles, whatever their layer or distance.
            chunk.render();
            // Counts each callback that is run. The count is cumulative across frames until it is
            // reset.
            objectsRendered.incrementAndGet();
        }
        
        // Render entities
        for (TranslucentEntity entity : translucentEntities) {
            entity.render();
            objectsRendered.incrementAndGet();
        }
        
        // Render particles
        for (TranslucentParticle particle : translucentParticles) {
            particle.render();
            objectsRendered.incrementAndGet();
        }
    }
    
    /**
     * Restore rendering state
     */
    private void restoreRenderingState() {
        // Re-enable depth writing
        GL11.glDepthMask(true);
        
        // Disable alpha testing
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        
        // Disable blending
        GL11.glDisable(GL11.GL_BLEND);
        // Resetting the flag makes the next setup call issue glEnable again.
        blendingEnabled = false;
    }
    
    /**
     * Clear translucent objects for next frame
     */
    private void clearTranslucentObjects() {
        // Runs after every pass, so objects must be added again for each frame.
        translucentChunks.clear();
        translucentEntities.clear();
        translucentParticles.clear();
    }
    
    /**
     * Check if bounds are in frustum
     */
    private boolean isInFrustum(float[] bounds) {
        // Callers already check this flag; repeating it here keeps a direct call consistent with
        // the setting.
        if (!frustumCullingEnabled.get()) return true;
        
        // Simple frustum culling using 6 planes
        for (int i = 0; i < 6; i++) {
            // Each plane uses four consecutive floats, so plane 2 reads indices 8 to 11.
            int planeOffset = i * 4;
            float a = frustumPlanes[planeOffset];
            float b = frustumPlanes[planeOffset + 1];
            float c = frustumPlanes[planeOffset + 2];
            float d = frustumPlanes[planeOffset + 3];
            
            // Check if any corner of the bounding box is on the positive side
            boolean allOutside = true;
            for (int corner = 0; corner < 8; corner++) {
                // The bits of corner choose max or min per axis: bit 0 for x, bit 1 for y, bit 2
                // for z. Corner 5 (binary 101) gives (maxX, minY, maxZ).
                float x = (corner & 1) != 0 ? bounds[3] : bounds[0];
                float y = (corner & 2) != 0 ? bounds[4] : bounds[1];
                float z = (corner & 4) != 0 ? bounds[5] : bounds[2];
                
                // A corner on or in front of the plane means the box is not entirely behind it, so
                // the remaining corners need not be checked.
                if (a * x + b * y + c * z + d >= 0) {
                    allOutside = false;
                    break;
                }
            }
            
            // The box is rejected only when all eight corners fall behind one single plane. A box
            // outside the frustum only through a combination of planes is kept and drawn.
            if (allOutside) return false; // Completely outside this plane
        }
        
        return true; // Inside or intersecting
    }
    
    /**
     * Calculate distance between two points
     */
    private float calculateDistance(float[] pos1, float[] pos2) {
        float dx = pos1[0] - pos2[0];
        float dy = pos1[1] - pos2[1];
        float dz = pos1[2] - pos2[2];
        // Euclidean distance computed in float precision. Only the relative order of results
        // matters to the comparators.
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * Calculate depth along camera direction
     */
    private float calculateDepth(float[] center) {
        float dx = center[0] - cameraPosition[0];
        float dy = center[1] - cameraPosition[1];
        float dz = center[2] - cameraPosition[2];
        // cameraDirection is used without normalizing it. Any positive scale multiplies every
        // depth equally and leaves the sort order unchanged.
        return dx * cameraDirection[0] + dy * cameraDirection[1] + dz * cameraDirection[2];
    }
    
    /**
     * Set sorting method
     */
    public void setSortingMethod(SortingMethod method) {
        // Read at the next sorting pass. Objects already sorted are not reordered.
        this.currentSortingMethod = method;
        LOGGER.info("Translucency sorting method set to: {}", method);
    }
    
    /**
     * Enable or disable sorting
     */
    public void setSortingEnabled(boolean enabled) {
        this.sortingEnabled.set(enabled);
        LOGGER.info("Translucency sorting {}", enabled ? "enabled" : "disabled");
    }
    
    /**
     * Enable or disable frustum culling
     */
    public void setFrustumCullingEnabled(boolean enabled) {
        // Affects only objects added after this call. Objects stored earlier stay in their lists
        // for the current frame.
        this.frustumCullingEnabled.set(enabled);
        LOGGER.info("Frustum culling {}", enabled ? "enabled" : "disabled");
    }
    
    /**
     * Get performance statistics
     */
    public Map<String, Long> getPerformanceStats() {
        // Builds a fresh map on each call. Each counter is read separately, so the values are not
        // one atomic snapshot, and times are in nanoseconds.
        Map<String, Long> stats = new HashMap<>();
        stats.put("sortingTime", sortingTime.get());
        stats.put("renderingTime", renderingTime.get());
        stats.put("objectsSorted", (long) objectsSorted.get());
        stats.put("objectsRendered", (long) objectsRendered.get());
        stats.put("objectsCulled", (long) objectsCulled.get());
        return stats;
    }
    
    /**
     * Reset performance counters
     */
    public void resetPerformanceCounters() {
        // Zeroes all five counters, so later stats measure only work done after this call.
        sortingTime.set(0);
        renderingTime.set(0);
        objectsSorted.set(0);
        objectsRendered.set(0);
        objectsCulled.set(0);
    }
    
    /**
     * Sorting methods
     */
    public enum SortingMethod {
        DISTANCE_BASED,    // Sort by distance from camera
        DEPTH_BASED,       // Sort by depth along camera direction
        LAYER_BASED,       // Sort by render layer priority
        HYBRID             // Combine layer and distance sorting
    }
    
    /**
     * Translucent object interface
     */
    public interface TranslucentObject {
        /**
         * getCenter returns x, y, z and getBounds returns the six-float min/max box that
         * isInFrustum reads. render is run once per pass for each stored object.
         */
        float[] getCenter();
        float[] getBounds();
        int getRenderLayer();
        void render();
    }
    
    /**
     * Translucent chunk implementation
     */
    public static class TranslucentChunk implements TranslucentObject {
        private final float[] center;
        private final float[] bounds;
        private final int renderLayer;
        private final Runnable renderCallback;
        
        public TranslucentChunk(float[] center, float[] bounds, int renderLayer, Runnable renderCallback) {
            // The constructor clones the center and bounds arrays, so later changes to the
            // caller's arrays do not move or resize the object. The getters, however, return the
            // internal arrays.
            this.center = center.clone();
            this.bounds = bounds.clone();
            this.renderLayer = renderLayer;
            this.renderCallback = renderCallback;
        }
        
        @Override
        public float[] getCenter() { return center; }
        
        @Override
        public float[] getBounds() { return bounds; }
        
        @Override
        public int getRenderLayer() { return renderLayer; }
        
        @Override
        public void render() { renderCallback.run(); }
    }
    
    /**
     * Translucent entity implementation
     */
    public static class TranslucentEntity implements TranslucentObject {
        private final float[] center;
        private final float[] bounds;
        private final int renderLayer;
        private final Runnable renderCallback;
        
        public TranslucentEntity(float[] center, float[] bounds, int renderLayer, Runnable renderCallback) {
            // Same cloning as TranslucentChunk: the stored arrays are detached from the caller's,
            // and a null array throws here.
            this.center = center.clone();
            this.bounds = bounds.clone();
            this.renderLayer = renderLayer;
            this.renderCallback = renderCallback;
        }
        
        @Override
        public float[] getCenter() { return center; }
        
        @Override
        public float[] getBounds() { return bounds; }
        
        @Override
        public int getRenderLayer() { return renderLayer; }
        
        @Override
        public void render() { renderCallback.run(); }
    }
    
    /**
     * Translucent particle implementation
     */
    public static class TranslucentParticle implements TranslucentObject {
        private final float[] center;
        private final float[] bounds;
        private final int renderLayer;
        private final Runnable renderCallback;
        
        public TranslucentParticle(float[] center, float[] bounds, int renderLayer, Runnable renderCallback) {
            // Same cloning as the other implementations, so the particle's position is fixed when
            // the particle is built.
            this.center = center.clone();
            this.bounds = bounds.clone();
            this.renderLayer = renderLayer;
            this.renderCallback = renderCallback;
        }
        
        @Override
        public float[] getCenter() { return center; }
        
        @Override
        public float[] getBounds() { return bounds; }
        
        @Override
        public int getRenderLayer() { return renderLayer; }
        
        @Override
        public void render() { renderCallback.run(); }
    }
    
    /**
     * Translucent layer for organized rendering
     */
    public static class TranslucentLayer {
        private final String name;
        private final int priority;
        /**
         * A plain ArrayList that getObjects returns directly, so callers can modify the layer's
         * contents through it.
         */
        private final List<TranslucentObject> objects;
        
        public TranslucentLayer(String name, int priority) {
            this.name = name;
            this.priority = priority;
            this.objects = new ArrayList<>();
        }
        
        public void addObject(TranslucentObject object) {
            objects.add(object);
        }
        
        public void clear() {
            objects.clear();
        }
        
        public String getName() { return name; }
        public int getPriority() { return priority; }
        public List<TranslucentObject> getObjects() { return objects; }
    }
    
    /**
     * Cleanup resources and reset state
     */
    public void cleanup() {
        // Empties the object lists and the layer map, then resets GL blend and depth mask. After
        // this, the layer map stays empty, since only the constructor fills it.
        try {
            // Clear all tracking collections
            translucentChunks.clear();
            translucentEntities.clear();
            translucentParticles.clear();
            
            // Clear translucent layers
            for (TranslucentLayer layer : translucentLayers.values()) {
                layer.clear();
            }
            translucentLayers.clear();
            
            // Reset OpenGL state if blending was enabled
            if (blendingEnabled) {
                // Disables blending only when this class enabled it and no restore has run since.
                GL11.glDisable(GL11.GL_BLEND);
                blendingEnabled = false;
            }
            
            // Restore depth mask
            GL11.glDepthMask(true);
            
            // Reset rendered counter
            objectsRendered.set(0);
            
            // Only objectsRendered is reset here; the timings and the other counts keep their
            // values. Any exception raised above is logged instead of being thrown to the caller.
            LOGGER.info("EmbeddiumTranslucencyManager cleanup completed");
            
        } catch (Exception e) {
            LOGGER.error("Error during EmbeddiumTranslucencyManager cleanup", e);
        }
    }
}
