/*
 * Builds a reduced per-chunk copy of a chunk's blocks on a worker pool, with one colored quad per
 * block, and caches the results in a map keyed by chunk coordinates. generateSimplifiedMesh scans
 * every column of a chunk, turns each kept block into a quad through name-based color and type
 * lookups, finalizes the mesh and caches it. Callers can then read meshes back, flag them dirty so
 * the next generation rebuilds them, or remove them, which returns them to the shared pool.
 * getCollisionBoxes gathers boxes from the cached meshes of every chunk an area overlaps. Timing
 * and a size estimate are updated after each fresh build and reported by getPerformanceStats and
 * at shutdown.
 */
package com.dordato.forge.optimization.server;

import com.dordato.forge.DordatoMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.logging.log4j.Logger;

/**
 * Sistema de mesh simplificado
 * Gera meshes otimizadas com qualidade reduzida mas performance melhorada
 */
public class SimplifiedMeshSystem {
    private static final Logger LOGGER = DordatoMod.LOGGER;
    
    private final ExecutorService meshGenerationExecutor;
    /**
     * Keyed by getChunkKey. It is a concurrent map because generation tasks on pool threads write
     * to it while callers read from it.
     */
    private final Map<Long, SimplifiedChunkMesh> chunkMeshCache;
    private final SimplifiedMeshPool meshPool;
    
    // Performance tracking
    private long totalMeshGenerationTime = 0;
    private int meshGenerationCount = 0;
    private long memoryUsage = 0;
    
    /**
     * The pool uses half the available processors with a floor of two, so 8 cores give 4 threads
     * and 2 cores give max(2, 1) = 2.
     */
    public SimplifiedMeshSystem() {
        // Thread pool simplificado (menos threads)
        this.meshGenerationExecutor = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2)
        );
        
        this.chunkMeshCache = new ConcurrentHashMap<>();
        this.meshPool = new SimplifiedMeshPool();
        
        LOGGER.info("SimplifiedMeshSystem initialized with {} threads", 
            meshGenerationExecutor.toString());
    }
    
    /**
     * Gera mesh simplificado para um chunk
     */
    public Future<SimplifiedChunkMesh> generateSimplifiedMesh(LevelChunk chunk) {
        // The key is computed on the calling thread before submission. The two fields act as chunk
        // X and Z, since the scan below multiplies them by 16 to get world coordinates.
        final long chunkKey = getChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        
        return meshGenerationExecutor.submit(() -> {
            final long startTime = System.nanoTime();
            
            try {
                // Verificar se mesh já existe e é válido
                final SimplifiedChunkMesh existingMesh = chunkMeshCache.get(chunkKey);
                // A cached mesh that is not dirty is returned as is, with no rescan and no change
                // to the metrics.
                if (existingMesh != null && !existingMesh.isDirty()) {
                    return existingMesh;
                }
                
                // Obter mesh do pool
                final SimplifiedChunkMesh mesh = meshPool.acquire();
                mesh.reset(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
                
                // Gerar mesh simplificado
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Scans y from m_141937_ up to but not including m_151558_, so each of the
                        // 256 columns is walked over the same vertical range.
                        for (int y = chunk.m_141937_(); y < chunk.m_151558_(); y++) {
                            final BlockPos pos = new BlockPos(
                                chunk.m_7697_().f_45578_ * 16 + x,
                                y,
                                chunk.m_7697_().f_45579_ * 16 + z
                            );
                            
                            final BlockState blockState = chunk.m_8055_(pos);
                            // Blocks for which m_60795_ is true are skipped, and every other block
                            // yields exactly one quad.
                            if (!blockState.m_60795_()) {
                                // Adicionar apenas blocos que não são ar
                                addSimplifiedBlock(mesh, pos, blockState);
                            }
                        }
                    }
                }
                
                // Finalizar mesh
                mesh.finalizeMesh();
                
                // Cachear resultado
                chunkMeshCache.put(chunkKey, mesh);
                
                // Atualizar métricas
                final long endTime = System.nanoTime();
                // Only fresh builds reach this line, so the average covers generations, not cache
                // hits.
                updatePerformanceMetrics(endTime - startTime);
                
                return mesh;
                
            } catch (Exception e) {
                // The failure is logged and the future completes with null rather than
                // exceptionally, so callers must check the result.
                LOGGER.error("Failed to generate simplified mesh for chunk {}", chunkKey, e);
                return null;
            }
        });
    }
    
    /**
     * Adiciona bloco simplificado ao mesh (versão otimizada)
     */
    private void addSimplifiedBlock(SimplifiedChunkMesh mesh, BlockPos pos, BlockState blockState) {
        // Simplificação: usar cor média do bloco em vez de textura completa
        final int color = getSimplifiedBlockColor(blockState.m_60734_());
        
        // Adicionar quad simplificado (1 quad por bloco)
        final SimplifiedQuad quad = meshPool.acquireQuad();
        // Quad positions are world block coordinates, not offsets within the chunk.
        quad.setPosition(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        quad.setColor(color);
        // setBlockType also sets the quad's collision flag: SOLID and TRANSPARENT_SOLID get
        // collision, while FLUID and FOLIAGE do not.
        quad.setBlockType(getSimplifiedBlockType(blockState.m_60734_()));
        
        // Adicionar collision box simplificada
        final VoxelShape shape = blockState.m_60808_(EmptyBlockGetter.INSTANCE, pos);
        // The shape is queried against EmptyBlockGetter.INSTANCE, so it depends only on the state
        // and position, not on the chunk's contents. When m_83281_ is true, no bounds are set
        // here.
        if (!shape.m_83281_()) {
            final AABB bounds = shape.m_83215_();
            quad.setCollisionBounds(bounds);
        }
        
        mesh.addQuad(quad);
    }
    
    /**
     * Obtém cor simplificada do bloco
     */
    private int getSimplifiedBlockColor(Block block) {
        // Cores pré-definidas para tipos comuns
        final String blockName = block.m_7705_();
        
        // Checks run top to bottom and the first substring match wins. A name containing both
        // "sand" and "stone" gets 0x808080, and one containing "snow" and "leaves" gets 0xFFFFFF.
        if (blockName.contains("stone")) return 0x808080;
        if (blockName.contains("dirt") || blockName.contains("soil")) return 0x8B4513;
        if (blockName.contains("grass")) return 0x228B22;
        if (blockName.contains("wood") || blockName.contains("log")) return 0xD2691E;
        if (blockName.contains("water")) return 0x4169E1;
        if (blockName.contains("lava")) return 0xFF4500;
        if (blockName.contains("sand")) return 0xF4A460;
        if (blockName.contains("snow") || blockName.contains("ice")) return 0xFFFFFF;
        if (blockName.contains("ore")) return 0x696969;
        if (blockName.contains("leaf") || blockName.contains("leaves")) return 0x32CD32;
        
        // Cor padrão
        return 0xDDDDDD;
    }
    
    /**
     * Obtém tipo simplificado do bloco
     */
    private SimplifiedBlockType getSimplifiedBlockType(Block block) {
        final String blockName = block.m_7705_();
        
        // The first match wins here too. A name containing "ice" is TRANSPARENT_SOLID unless it
        // also contains "water" or "lava", and any unmatched name is SOLID.
        if (blockName.contains("water") || blockName.contains("lava")) {
            return SimplifiedBlockType.FLUID;
        }
        if (blockName.contains("glass") || blockName.contains("ice")) {
            return SimplifiedBlockType.TRANSPARENT_SOLID;
        }
        if (blockName.contains("leaf") || blockName.contains("leaves")) {
            return SimplifiedBlockType.FOLIAGE;
        }
        
        return SimplifiedBlockType.SOLID;
    }
    
    /**
     * Obtém mesh de um chunk específico
     */
    public SimplifiedChunkMesh getChunkMesh(int chunkX, int chunkZ) {
        final long chunkKey = getChunkKey(chunkX, chunkZ);
        // Returns null for chunks never generated or already removed. A dirty mesh is still
        // returned.
        return chunkMeshCache.get(chunkKey);
    }
    
    /**
     * Marca um chunk como dirty (precisa regenerar)
     */
    public void markChunkDirty(int chunkX, int chunkZ) {
        final long chunkKey = getChunkKey(chunkX, chunkZ);
        final SimplifiedChunkMesh mesh = chunkMeshCache.get(chunkKey);
        if (mesh != null) {
            // Only flags the mesh, which stays in the cache until the next generateSimplifiedMesh
            // call for this chunk rebuilds it. Chunks with no cached mesh are ignored.
            mesh.markDirty();
        }
    }
    
    /**
     * Remove mesh de um chunk
     */
    public void removeChunkMesh(int chunkX, int chunkZ) {
        final long chunkKey = getChunkKey(chunkX, chunkZ);
        final SimplifiedChunkMesh mesh = chunkMeshCache.remove(chunkKey);
        if (mesh != null) {
            // The removed mesh is handed to meshPool.release, and removing a chunk with no cached
            // mesh does nothing.
            meshPool.release(mesh);
        }
    }
    
    /**
     * Obtém collision boxes para uma área
     */
    public List<AABB> getCollisionBoxes(AABB area) {
        final List<AABB> collisionBoxes = new ArrayList<>();
        
        // Iterar por chunks na área
        final int minChunkX = (int) Math.floor(area.f_82288_ / 16.0);
        // Floor division maps block coordinates to chunk indices, negatives included. A min X of
        // -5 gives floor(-0.3125) = -1 and a max X of 20 gives 1, so chunks -1 to 1 are visited.
        final int maxChunkX = (int) Math.floor(area.f_82291_ / 16.0);
        final int minChunkZ = (int) Math.floor(area.f_82290_ / 16.0);
        final int maxChunkZ = (int) Math.floor(area.f_82293_ / 16.0);
        
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                final SimplifiedChunkMesh mesh = getChunkMesh(chunkX, chunkZ);
                if (mesh != null) {
                    // Chunks without a cached mesh add nothing, and each mesh filters its own
                    // boxes against the area.
                    collisionBoxes.addAll(mesh.getCollisionBoxesInArea(area));
                }
            }
        }
        
        return collisionBoxes;
    }
    
    // Performance tracking methods
    private void updatePerformanceMetrics(long generationTime) {
        this.totalMeshGenerationTime += generationTime;
        this.meshGenerationCount++;
        // Uses a fixed estimate of 8192 bytes per cached mesh, recomputed from the cache size, so
        // 10 meshes give 81920.
        this.memoryUsage = chunkMeshCache.size() * 8192; // Estimativa: 8KB por mesh
    }
    
    public PerformanceStats getPerformanceStats() {
        // The average is in whole nanoseconds and is 0 before any build. For example, 1,000,000 ns
        // over 3 builds gives 333333.
        return new PerformanceStats(
            meshGenerationCount,
            meshGenerationCount > 0 ? (totalMeshGenerationTime / meshGenerationCount) : 0,
            memoryUsage,
            chunkMeshCache.size()
        );
    }
    
    private long getChunkKey(int x, int z) {
        // X fills the high 32 bits and Z, masked to stay unsigned, fills the low 32 bits, so a
        // negative Z cannot overwrite X. For example, x=1 and z=-1 give 0x1FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
    
    /**
     * Shutdown do sistema
     */
    public void shutdown() {
        LOGGER.info("Shutting down SimplifiedMeshSystem...");
        
        meshGenerationExecutor.shutdown();
        
        // Limpar cache
        for (SimplifiedChunkMesh mesh : chunkMeshCache.values()) {
            // Every cached mesh goes back to the pool before the map is cleared and the pool
            // itself is shut down.
            meshPool.release(mesh);
        }
        chunkMeshCache.clear();
        
        meshPool.shutdown();
        
        // The memory figure is divided by 1 MiB with integer division, so fewer than 128 cached
        // meshes report 0.
        LOGGER.info("SimplifiedMeshSystem shutdown complete. Generated {} meshes, avg time: {}ns, memory saved: {}MB",
            meshGenerationCount,
            meshGenerationCount > 0 ? totalMeshGenerationTime / meshGenerationCount : 0,
            memoryUsage / (1024 * 1024));
    }
    
    // Enums e classes auxiliares
    public enum SimplifiedBlockType {
        SOLID,      // Bloco sólido opaco
        FLUID,      // Água, lava
        TRANSPARENT_SOLID, // Vidro, gelo
        FOLIAGE     // Folhas
    }
    
    /**
     * An immutable snapshot built by getPerformanceStats. averageGenerationTime is in nanoseconds
     * and memoryUsage is the per-mesh byte estimate.
     */
    public static class PerformanceStats {
        public final int totalMeshesGenerated;
        public final long averageGenerationTime;
        public final long memoryUsage;
        public final int cachedMeshes;
        
        public PerformanceStats(int totalMeshesGenerated, long averageGenerationTime, 
                              long memoryUsage, int cachedMeshes) {
            this.totalMeshesGenerated = totalMeshesGenerated;
            this.averageGenerationTime = averageGenerationTime;
            this.memoryUsage = memoryUsage;
            this.cachedMeshes = cachedMeshes;
        }
    }
}
