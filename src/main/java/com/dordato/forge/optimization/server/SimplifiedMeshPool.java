/*
 * Keeps two bounded, thread-safe free lists, one of mesh objects and one of quad objects, so
 * callers can take an object with acquire or acquireQuad and return it with release or releaseQuad
 * instead of allocating a new one. Each list is a ConcurrentLinkedQueue paired with an
 * AtomicInteger count, and the constructor pre-fills 50 meshes and 500 quads. Acquisition and
 * release counters feed an immutable PoolStats snapshot. trim, clear and shutdown shrink or empty
 * the lists.
 */
package com.dordato.forge.optimization.server;

import com.dordato.forge.DordatoMod;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

/**
 * Pool simplificado para objetos de mesh e quads
 * Reduz pressão do GC reutilizando objetos
 */
public class SimplifiedMeshPool {
    private static final Logger LOGGER = DordatoMod.LOGGER;
    
    // Pools de objetos
    private final ConcurrentLinkedQueue<SimplifiedChunkMesh> meshPool = new ConcurrentLinkedQueue<>();
    /**
     * Tracks the queue length separately from the queue and is adjusted right after each
     * successful offer or poll.
     */
    private final AtomicInteger meshPoolSize = new AtomicInteger(0);
    /**
     * Cap on retained meshes: release drops meshes once 1000 are held, and trim cuts the pool back
     * to half of this (500).
     */
    private final int maxMeshPoolSize = 1000;
    
    private final ConcurrentLinkedQueue<SimplifiedQuad> quadPool = new ConcurrentLinkedQueue<>();
    private final AtomicInteger quadPoolSize = new AtomicInteger(0);
    /**
     * Same role for quads: 10000 at most, and trim cuts back to 5000.
     */
    private final int maxQuadPoolSize = 10000;
    
    // Estatísticas
    private final AtomicInteger meshAcquisitions = new AtomicInteger(0);
    /**
     * Counts every non-null release, including meshes dropped because the pool was full.
     */
    private final AtomicInteger meshReleases = new AtomicInteger(0);
    private final AtomicInteger quadAcquisitions = new AtomicInteger(0);
    private final AtomicInteger quadReleases = new AtomicInteger(0);
    
    public SimplifiedMeshPool() {
        // Pré-popular pools
        prePopulatePools();
        // Reports 50 and 500 here, since pre-population has just run.
        LOGGER.info("SimplifiedMeshPool initialized with {} meshes and {} quads", 
            meshPoolSize.get(), quadPoolSize.get());
    }
    
    private void prePopulatePools() {
        // Pré-popular pool de meshes
        for (int i = 0; i < 50; i++) {
            meshPool.offer(new SimplifiedChunkMesh());
            meshPoolSize.incrementAndGet();
        }
        
        // Pré-popular pool de quads
        for (int i = 0; i < 500; i++) {
            quadPool.offer(new SimplifiedQuad());
            quadPoolSize.incrementAndGet();
        }
    }
    
    // ===== MESH POOL METHODS =====
    
    public SimplifiedChunkMesh acquire() {
        // Counted before the poll, so misses that allocate a new mesh are included.
        meshAcquisitions.incrementAndGet();
        
        // Returns null at once when the queue is empty, so the method falls through to allocation.
        SimplifiedChunkMesh mesh = meshPool.poll();
        if (mesh != null) {
            meshPoolSize.decrementAndGet();
            // Cleared again on the way out, so a mesh placed in the queue by any path comes back
            // empty.
            mesh.clear();
            return mesh;
        }
        
        // Pool vazio, criar novo
        return new SimplifiedChunkMesh();
    }
    
    /**
     * A released mesh may be handed to another caller by a later acquire, so the caller must not
     * keep using it.
     */
    public void release(SimplifiedChunkMesh mesh) {
        if (mesh == null) return;
        
        meshReleases.incrementAndGet();
        
        // With 1000 meshes already held, the mesh is neither cleared nor queued and is left to the
        // garbage collector.
        if (meshPoolSize.get() < maxMeshPoolSize) {
            mesh.clear();
            meshPool.offer(mesh);
            meshPoolSize.incrementAndGet();
        }
        // Caso contrário, deixar GC coletar
    }
    
    // ===== QUAD POOL METHODS =====
    
    public SimplifiedQuad acquireQuad() {
        quadAcquisitions.incrementAndGet();
        
        SimplifiedQuad quad = quadPool.poll();
        if (quad != null) {
            quadPoolSize.decrementAndGet();
            quad.reset();
            return quad;
        }
        
        // Pool vazio, criar novo
        return new SimplifiedQuad();
    }
    
    /**
     * Mirrors release for quads, using reset instead of clear and the 10000 cap.
     */
    public void releaseQuad(SimplifiedQuad quad) {
        if (quad == null) return;
        
        quadReleases.incrementAndGet();
        
        if (quadPoolSize.get() < maxQuadPoolSize) {
            quad.reset();
            quadPool.offer(quad);
            quadPoolSize.incrementAndGet();
        }
        // Caso contrário, deixar GC coletar
    }
    
    // ===== MONITORING =====
    
    public int getMeshPoolSize() {
        return meshPoolSize.get();
    }
    
    public int getQuadPoolSize() {
        return quadPoolSize.get();
    }
    
    /**
     * Reads each counter separately, so under concurrent use the values need not come from the
     * same instant.
     */
    public PoolStats getStats() {
        return new PoolStats(
            meshPoolSize.get(),
            quadPoolSize.get(),
            meshAcquisitions.get(),
            meshReleases.get(),
            quadAcquisitions.get(),
            quadReleases.get(),
            maxMeshPoolSize,
            maxQuadPoolSize
        );
    }
    
    // ===== MAINTENANCE =====
    
    public void clear() {
        // Empties only the idle objects; acquisition and release counters keep their totals, and
        // objects released later refill the pool.
        meshPool.clear();
        quadPool.clear();
        meshPoolSize.set(0);
        quadPoolSize.set(0);
        LOGGER.info("SimplifiedMeshPool cleared");
    }
    
    public void shutdown() {
        LOGGER.info("Shutting down SimplifiedMeshPool...");
        
        PoolStats stats = getStats();
        LOGGER.info("Pool statistics - Meshes: {}/{} acquired/released, Quads: {}/{} acquired/released",
            stats.meshAcquisitions, stats.meshReleases,
            stats.quadAcquisitions, stats.quadReleases);
        
        // Statistics are logged before clearing; afterwards acquire still works by allocating new
        // objects.
        clear();
        LOGGER.info("SimplifiedMeshPool shutdown complete");
    }
    
    public void trim() {
        // Remover objetos extras se pool estiver muito grande
        int meshesToRemove = Math.max(0, meshPoolSize.get() - maxMeshPoolSize / 2);
        int quadsToRemove = Math.max(0, quadPoolSize.get() - maxQuadPoolSize / 2);
        
        for (int i = 0; i < meshesToRemove; i++) {
            // The count drops only when poll actually returns an object, though the debug log
            // reports the planned numbers.
            if (meshPool.poll() != null) {
                meshPoolSize.decrementAndGet();
            }
        }
        
        for (int i = 0; i < quadsToRemove; i++) {
            if (quadPool.poll() != null) {
                quadPoolSize.decrementAndGet();
            }
        }
        
        if (meshesToRemove > 0 || quadsToRemove > 0) {
            LOGGER.debug("Trimmed pool: removed {} meshes and {} quads", meshesToRemove, quadsToRemove);
        }
    }
    
    // ===== DATA CLASSES =====
    
    public static class PoolStats {
        public final int currentMeshPoolSize;
        public final int currentQuadPoolSize;
        public final int meshAcquisitions;
        public final int meshReleases;
        public final int quadAcquisitions;
        public final int quadReleases;
        public final int maxMeshPoolSize;
        public final int maxQuadPoolSize;
        
        public PoolStats(int currentMeshPoolSize, int currentQuadPoolSize,
                        int meshAcquisitions, int meshReleases,
                        int quadAcquisitions, int quadReleases,
                        int maxMeshPoolSize, int maxQuadPoolSize) {
            this.currentMeshPoolSize = currentMeshPoolSize;
            this.currentQuadPoolSize = currentQuadPoolSize;
            this.meshAcquisitions = meshAcquisitions;
            this.meshReleases = meshReleases;
            this.quadAcquisitions = quadAcquisitions;
            this.quadReleases = quadReleases;
            this.maxMeshPoolSize = maxMeshPoolSize;
            this.maxQuadPoolSize = maxQuadPoolSize;
        }
        
        /**
         * Divides releases by acquisitions, e.g. 150 released of 200 acquired gives 0.75; the
         * ratio can exceed 1, and zero acquisitions yields 0.0 instead of a division by zero.
         */
        public double getMeshHitRate() {
            return meshAcquisitions > 0 ? (double) meshReleases / meshAcquisitions : 0.0;
        }
        
        public double getQuadHitRate() {
            return quadAcquisitions > 0 ? (double) quadReleases / quadAcquisitions : 0.0;
        }
        
        @Override
        public String toString() {
            // Rates are scaled by 100 for display, so 0.75 prints as 75.0%.
            return String.format("PoolStats{meshes=%d/%d (%.1f%% hit), quads=%d/%d (%.1f%% hit)}",
                currentMeshPoolSize, maxMeshPoolSize, getMeshHitRate() * 100,
                currentQuadPoolSize, maxQuadPoolSize, getQuadHitRate() * 100);
        }
    }
}
