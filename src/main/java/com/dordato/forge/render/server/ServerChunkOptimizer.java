/*
 * Keeps an in-memory cache of per-chunk byte arrays keyed by chunk coordinates and hands them out
 * through futures. requestChunk answers fresh cache hits at once, joins a pending load by polling
 * loadingQueue, or queues and submits a new load whose result loadChunkData stores in chunkCache.
 * When eight loads are already counted as active, the load runs through a polling fallback instead
 * of the ServerThreadManager. A single daemon maintenance thread works on the same concurrent
 * maps: it evicts expired and least-recently-accessed entries, rebuilds the priority set from
 * access counts, logs statistics and requests the five-by-five chunk area around each tracked
 * player. requestChunk and each scheduled task first check isActive, which the constructor sets
 * once and shutdown clears.
 */
package com.dordato.forge.render.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Optimizador de chunks del servidor para mejor rendimiento.
 * Implementa cache inteligente, carga asíncrona y priorización de chunks.
 */
public class ServerChunkOptimizer {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ServerChunk");
    
    // Cache de chunks con control de acceso
    private final Map<ChunkPosition, CachedChunkData> chunkCache = new ConcurrentHashMap<>();
    /**
     * Wall-clock time in ms of the last hit or load per position; cleanupCache sorts on it, oldest
     * first, to pick eviction victims. chunkCache above is written only by loadChunkData and
     * emptied only by cleanupCache and shutdown.
     */
    private final Map<ChunkPosition, Long> chunkAccessTimes = new ConcurrentHashMap<>();
    /**
     * Cumulative count of hits plus loads per position, reset only when the entry is evicted or on
     * shutdown; updatePriorityChunks ranks positions by it.
     */
    private final Map<ChunkPosition, AtomicInteger> chunkAccessCounts = new ConcurrentHashMap<>();
    
    // Priorización de chunks
    private final Set<ChunkPosition> priorityChunks = ConcurrentHashMap.newKeySet();
    /**
     * Positions with a load pending, used as a membership set so a second request for the same
     * position waits instead of loading again; each load removes its position in a finally block.
     * contains on this queue is a linear scan.
     */
    private final ConcurrentLinkedQueue<ChunkPosition> loadingQueue = new ConcurrentLinkedQueue<>();
    
    // Estadísticas de rendimiento
    private final AtomicLong totalChunksLoaded = new AtomicLong(0);
    /**
     * Sum of per-load durations in whole milliseconds, divided by totalChunksLoaded for the
     * average.
     */
    private final AtomicLong totalLoadTime = new AtomicLong(0);
    private final AtomicLong cacheHits = new AtomicLong(0);
    private final AtomicLong cacheMisses = new AtomicLong(0);
    /**
     * Incremented before a load is handed to threadManager and decremented in that task's finally
     * block; compared against MAX_CONCURRENT_LOADS to decide whether a new request must poll for a
     * slot.
     */
    private final AtomicInteger activeLoadingTasks = new AtomicInteger(0);
    
    // Configuración
    private static final int MAX_CACHE_SIZE = 2048; // Máximo de chunks en cache
    /**
     * Upper bound on the size of the set rebuilt by updatePriorityChunks.
     */
    private static final int PRIORITY_CACHE_SIZE = 512; // Cache para chunks prioritarios
    /**
     * Age limit measured from a chunk's load time, not its last access, so even frequently hit
     * chunks expire 300000 ms after loading.
     */
    private static final long CACHE_EXPIRY_TIME = 300000; // 5 minutos
    /**
     * Minimum cumulative access count a position needs to enter the priority set.
     */
    private static final long ACCESS_COUNT_THRESHOLD = 5; // Umbral para priorización
    private static final int MAX_CONCURRENT_LOADS = 8; // Máximo de cargas concurrentes
    /**
     * Radius in chunks, so preloading covers (2*2+1)^2 = 25 positions around each player.
     */
    private static final int PRELOAD_RADIUS = 2; // Radio de precarga alrededor de jugadores
    
    // Gestión de recursos
    private final ServerThreadManager threadManager;
    /**
     * One thread runs all four periodic tasks, so they never run at the same time as each other.
     */
    private final ScheduledExecutorService maintenanceScheduler;
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    /**
     * Keyed by player name; an entry lives until removePlayer or shutdown.
     */
    private final Map<String, PlayerChunkData> playerChunkData = new ConcurrentHashMap<>();
    
    public ServerChunkOptimizer(ServerThreadManager threadManager) {
        this.threadManager = threadManager;
        
        // Scheduler para tareas de mantenimiento
        this.maintenanceScheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread thread = new Thread(r, "ServerChunk-Maintenance");
            // Daemon, so this thread does not keep the JVM alive if shutdown is never called.
            thread.setDaemon(true);
            return thread;
        });
        
        // Schedules cleanup every 120 s, stats every 30 s, priority refresh every 300 s and player
        // preloading every 10 s, each with a first delay equal to its period; the shortest delay,
        // 10 s, is far longer than the step that sets isActive on the next line.
        startMaintenanceTasks();
        this.isActive.set(true);
        
        LOGGER.info("Server chunk optimizer initialized - Cache size: {}, Priority cache: {}, Max concurrent loads: {}", 
                MAX_CACHE_SIZE, PRIORITY_CACHE_SIZE, MAX_CONCURRENT_LOADS);
    }
    
    /**
     * Inicia las tareas de mantenimiento periódico.
     */
    private void startMaintenanceTasks() {
        // Limpieza de cache cada 2 minutos
        maintenanceScheduler.scheduleAtFixedRate(this::cleanupCache, 120, 120, TimeUnit.SECONDS);
        
        // Logging de estadísticas cada 30 segundos
        maintenanceScheduler.scheduleAtFixedRate(this::logPerformanceStats, 30, 30, TimeUnit.SECONDS);
        
        // Actualización de chunks prioritarios cada 5 minutos
        maintenanceScheduler.scheduleAtFixedRate(this::updatePriorityChunks, 300, 300, TimeUnit.SECONDS);
        
        // Precarga de chunks para jugadores activos cada 10 segundos
        maintenanceScheduler.scheduleAtFixedRate(this::preloadPlayerChunks, 10, 10, TimeUnit.SECONDS);
    }
    
    /**
     * Solicita un chunk con priorización automática.
     */
    public CompletableFuture<CachedChunkData> requestChunk(ChunkPosition position, boolean highPriority) {
        // Once inactive, callers get an already-completed future holding null rather than an
        // exception.
        if (!isActive.get()) {
            return CompletableFuture.completedFuture(null);
        }
        
        // Verificar cache primero
        CachedChunkData cached = chunkCache.get(position);
        // A stale entry counts as a miss and is reloaded; the old object stays in the map until
        // the new load overwrites it or cleanupCache removes it.
        if (cached != null && !cached.isExpired()) {
            updateChunkAccess(position);
            cacheHits.incrementAndGet();
            return CompletableFuture.completedFuture(cached);
        }
        
        // Counted before the pending-load check, so a request that joins another load is still a
        // miss.
        cacheMisses.incrementAndGet();
        
        // Verificar si ya está en cola de carga
        if (loadingQueue.contains(position)) {
            // Another request already queued this position; poll for its result instead of loading
            // it twice.
            return waitForChunkLoad(position);
        }
        
        // Agregar a cola de carga con prioridad
        if (highPriority) {
            // Exempts the position from LRU eviction only until the next updatePriorityChunks run
            // replaces the whole set.
            priorityChunks.add(position);
        }
        // Enqueued before submission so concurrent requests for the same position take the waiting
        // path; the load task removes it when done.
        loadingQueue.offer(position);
        
        // Enviar tarea de carga
        return submitChunkLoadTask(position, highPriority);
    }
    
    /**
     * Envía una tarea de carga de chunk al thread manager.
     */
    private CompletableFuture<CachedChunkData> submitChunkLoadTask(ChunkPosition position, boolean highPriority) {
        // At the limit, the load runs in a supplyAsync task on the common ForkJoinPool, polling
        // every 50 ms until a slot frees or the optimizer stops, then calling loadChunkData on
        // that pool thread.
        if (activeLoadingTasks.get() >= MAX_CONCURRENT_LOADS) {
            // Esperar a que se libere un slot
            return CompletableFuture.supplyAsync(() -> {
                try {
                    while (activeLoadingTasks.get() >= MAX_CONCURRENT_LOADS && isActive.get()) {
                        Thread.sleep(50);
                    }
                    return loadChunkData(position);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt completes the future with null, and the finally block still
                    // dequeues the position.
                    return null;
                } finally {
                    loadingQueue.remove(position);
                }
            });
        }
        
        // Reserved before submission so the next caller already sees this slot as taken.
        activeLoadingTasks.incrementAndGet();
        
        // Enviar tarea al thread manager
        String taskId = "chunk-load-" + position.x + "-" + position.z;
        
        // taskId, for example chunk-load-3--2 for x = 3 and z = -2, is passed with the category
        // chunk; the finally block releases the slot and dequeues the position whatever the load
        // returns.
        return threadManager.submitCallable(() -> {
            try {
                return loadChunkData(position);
            } finally {
                activeLoadingTasks.decrementAndGet();
                loadingQueue.remove(position);
            }
        }, "chunk", taskId);
    }
    
    /**
     * Carga los datos de un chunk específico.
     */
    private CachedChunkData loadChunkData(ChunkPosition position) {
        // Returns null on interrupt or any exception, so futures built on it complete with null
        // rather than failing.
        long startTime = System.nanoTime();
        
        // The sleep lasts 10 plus a truncated random 0 to 19, so 10 to 29 ms, before the data is
        // built and cached.
        try {
            // Simular carga de chunk (en implementación real, esto cargaría datos reales del mundo)
            Thread.sleep(10 + (int)(Math.random() * 20)); // Simular tiempo de I/O
            
            // Crear datos del chunk simulados
            CachedChunkData chunkData = new CachedChunkData(
                position,
                System.currentTimeMillis(),
                generateMockChunkData(position)
            );
            
            // Agregar al cache
            chunkCache.put(position, chunkData);
            // A load counts as an access, so a new chunk starts with count 1 and a recent access
            // time, which keeps it away from immediate LRU eviction.
            updateChunkAccess(position);
            
            // Estadísticas
            long loadTime = (System.nanoTime() - startTime) / 1_000_000; // Convertir a ms
            // The duration is truncated to whole ms before it is added: 25,600,000 ns becomes 25.
            totalChunksLoaded.incrementAndGet();
            totalLoadTime.addAndGet(loadTime);
            
            LOGGER.debug("Loaded chunk {} in {} ms", position, loadTime);
            
            return chunkData;
            
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("Chunk loading interrupted for {}", position);
            return null;
        } catch (Exception e) {
            LOGGER.error("Error loading chunk {}", position, e);
            return null;
        }
    }
    
    /**
     * Genera datos simulados para un chunk (placeholder).
     */
    private byte[] generateMockChunkData(ChunkPosition position) {
        // En implementación real, esto cargaría datos reales del mundo
        int dataSize = 1024 + Math.abs(position.hashCode()) % 2048;
        // Size is 1024 plus the hash mod 2048, so 1024 to 3071 bytes; position (1, 2) hashes to 33
        // and gets 1057 bytes.
        byte[] data = new byte[dataSize];
        
        // Llenar con datos básicos basados en la posición
        for (int i = 0; i < data.length; i++) {
            // Each byte is (x + z + i) mod 256 cast to byte; for (1, 2) the values run 3, 4, 5 and
            // onward, wrapping at 256.
            data[i] = (byte)((position.x + position.z + i) % 256);
        }
        
        return data;
    }
    
    /**
     * Espera a que se complete la carga de un chunk.
     */
    private CompletableFuture<CachedChunkData> waitForChunkLoad(ChunkPosition position) {
        // Polls every 50 ms for at most 100 rounds, about 5 s, while the position stays queued and
        // the optimizer is active. It then returns the fresh cached entry, or null if the load
        // failed, expired or the wait timed out.
        return CompletableFuture.supplyAsync(() -> {
            int attempts = 0;
            while (loadingQueue.contains(position) && attempts < 100 && isActive.get()) {
                try {
                    Thread.sleep(50);
                    attempts++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            
            CachedChunkData cached = chunkCache.get(position);
            if (cached != null && !cached.isExpired()) {
                // A successful wait counts as an access of the cached entry.
                updateChunkAccess(position);
                return cached;
            }
            
            return null;
        });
    }
    
    /**
     * Actualiza las estadísticas de acceso a un chunk.
     */
    private void updateChunkAccess(ChunkPosition position) {
        chunkAccessTimes.put(position, System.currentTimeMillis());
        // computeIfAbsent creates the counter atomically, so concurrent first accesses share one
        // AtomicInteger.
        chunkAccessCounts.computeIfAbsent(position, k -> new AtomicInteger(0)).incrementAndGet();
    }
    
    /**
     * Actualiza la posición de un jugador para optimizar precarga.
     */
    public void updatePlayerPosition(String playerName, double x, double z) {
        // Block coordinates become chunk coordinates: the double is truncated to int and then
        // shifted right by 4; x = 37.9 gives 37 >> 4 = 2 and z = -20.0 gives -20 >> 4 = -2.
        ChunkPosition playerChunk = new ChunkPosition((int)x >> 4, (int)z >> 4);
        
        // One tracking record per name; later updates reuse it and only replace its current chunk.
        PlayerChunkData playerData = playerChunkData.computeIfAbsent(playerName, 
            k -> new PlayerChunkData(playerName));
        
        playerData.updatePosition(playerChunk);
    }
    
    /**
     * Remueve un jugador del tracking de chunks.
     */
    public void removePlayer(String playerName) {
        playerChunkData.remove(playerName);
        LOGGER.debug("Removed player {} from chunk tracking", playerName);
    }
    
    /**
     * Precarga chunks alrededor de jugadores activos.
     */
    private void preloadPlayerChunks() {
        if (!isActive.get()) return;
        
        try {
            // Iterates a weakly consistent view of the map, so players added or removed during the
            // pass may or may not be seen.
            for (PlayerChunkData playerData : playerChunkData.values()) {
                ChunkPosition playerChunk = playerData.getCurrentChunk();
                if (playerChunk == null) continue;
                
                // Precargar chunks en radio alrededor del jugador
                for (int dx = -PRELOAD_RADIUS; dx <= PRELOAD_RADIUS; dx++) {
                    for (int dz = -PRELOAD_RADIUS; dz <= PRELOAD_RADIUS; dz++) {
                        // Offsets run from -2 to 2 on both axes, so a player in chunk (0, 0)
                        // triggers requests for (-2, -2) through (2, 2).
                        ChunkPosition preloadPos = new ChunkPosition(
                            playerChunk.x + dx, 
                            playerChunk.z + dz
                        );
                        
                        // Solo precargar si no está en cache ni en cola de carga
                        if (!chunkCache.containsKey(preloadPos) && 
                            !loadingQueue.contains(preloadPos)) {
                            
                            // The returned future is not kept; a successful load fills the cache
                            // for later requests.
                            requestChunk(preloadPos, false); // Prioridad normal para precarga
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An error is logged at debug level, and the rest of the players wait for the next 10
            // s run.
            LOGGER.debug("Error during chunk preloading", e);
        }
    }
    
    /**
     * Limpia el cache de chunks expirados y menos usados.
     */
    private void cleanupCache() {
        if (!isActive.get()) return;
        
        try {
            long currentTime = System.currentTimeMillis();
            int removedCount = 0;
            
            // Remover chunks expirados
            List<ChunkPosition> toRemove = new ArrayList<>();
            
            // Expired keys are collected first and removed in a separate loop.
            for (Map.Entry<ChunkPosition, CachedChunkData> entry : chunkCache.entrySet()) {
                if (entry.getValue().isExpired()) {
                    toRemove.add(entry.getKey());
                }
            }
            
            // Remover chunks expirados
            for (ChunkPosition pos : toRemove) {
                chunkCache.remove(pos);
                chunkAccessTimes.remove(pos);
                chunkAccessCounts.remove(pos);
                // Expired entries are dropped from every index, including the priority set.
                priorityChunks.remove(pos);
                removedCount++;
            }
            
            // Si el cache sigue muy grande, remover por LRU
            if (chunkCache.size() > MAX_CACHE_SIZE) {
                // Evicts as many non-priority positions as the cache exceeds its limit, oldest
                // access first; with 2100 cached chunks the limit is 52. Priority positions are
                // never chosen, so the cache can stay above MAX_CACHE_SIZE when too few other
                // positions exist.
                List<ChunkPosition> lruChunks = chunkAccessTimes.entrySet().stream()
                    .filter(entry -> !priorityChunks.contains(entry.getKey()))
                    .sorted(Map.Entry.comparingByValue())
                    .limit(chunkCache.size() - MAX_CACHE_SIZE)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
                
                for (ChunkPosition pos : lruChunks) {
                    chunkCache.remove(pos);
                    chunkAccessTimes.remove(pos);
                    chunkAccessCounts.remove(pos);
                    removedCount++;
                }
            }
            
            if (removedCount > 0) {
                LOGGER.debug("Cleaned up {} chunks from cache, current size: {}", 
                           removedCount, chunkCache.size());
            }
            
        } catch (Exception e) {
            LOGGER.debug("Error during cache cleanup", e);
        }
    }
    
    /**
     * Actualiza la lista de chunks prioritarios basada en patrones de acceso.
     */
    private void updatePriorityChunks() {
        if (!isActive.get()) return;
        
        // Counts of 5 or more are sorted in descending order and the top 512 kept; counts 9, 5 and
        // 4 yield a set of the first two positions. Because counts are cumulative, the ranking
        // reflects every access since the entry was created.
        try {
            // Encontrar chunks con alto acceso reciente
            Set<ChunkPosition> newPriorityChunks = chunkAccessCounts.entrySet().stream()
                .filter(entry -> entry.getValue().get() >= ACCESS_COUNT_THRESHOLD)
                .sorted(Map.Entry.<ChunkPosition, AtomicInteger>comparingByValue(
                    Comparator.comparing(AtomicInteger::get)).reversed())
                .limit(PRIORITY_CACHE_SIZE)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
            
            // The rebuilt set replaces earlier priority marks, including those added by
            // high-priority requests, rather than merging with them.
            priorityChunks.clear();
            priorityChunks.addAll(newPriorityChunks);
            
            LOGGER.debug("Updated priority chunks: {} chunks marked as priority", priorityChunks.size());
            
        } catch (Exception e) {
            LOGGER.debug("Error updating priority chunks", e);
        }
    }
    
    /**
     * Registra estadísticas de rendimiento en el log.
     */
    private void logPerformanceStats() {
        if (!isActive.get()) return;
        
        try {
            // Hit rate is a percentage: 300 hits and 100 misses give 75.0. With no requests it
            // reports 0 instead of dividing by zero.
            long totalRequests = cacheHits.get() + cacheMisses.get();
            double hitRate = totalRequests > 0 ? (double) cacheHits.get() / totalRequests * 100.0 : 0.0;
            double avgLoadTime = totalChunksLoaded.get() > 0 ? 
                (double) totalLoadTime.get() / totalChunksLoaded.get() : 0.0;
            
            // Logged at debug level, so it appears only when that level is enabled for the
            // Dordato-ServerChunk logger.
            LOGGER.debug("Chunk optimizer stats - Cache: {}/{}, Hit rate: {}%, " +
                        "Avg load time: {}ms, Active loads: {}, Queue: {}", 
                        chunkCache.size(), MAX_CACHE_SIZE, String.format("%.1f", hitRate), String.format("%.1f", avgLoadTime), 
                        activeLoadingTasks.get(), loadingQueue.size());
            
        } catch (Exception e) {
            LOGGER.debug("Error logging performance stats", e);
        }
    }
    
    /**
     * Obtiene estadísticas del optimizador de chunks.
     */
    public ChunkOptimizerStats getStats() {
        // Uses the same formulas as logPerformanceStats; 2000 ms over 80 loads gives an average of
        // 25.0 ms. Unlike the scheduled tasks, this still answers after shutdown and then reports
        // isActive as false.
        long totalRequests = cacheHits.get() + cacheMisses.get();
        double hitRate = totalRequests > 0 ? (double) cacheHits.get() / totalRequests * 100.0 : 0.0;
        double avgLoadTime = totalChunksLoaded.get() > 0 ? 
            (double) totalLoadTime.get() / totalChunksLoaded.get() : 0.0;
        
        return new ChunkOptimizerStats(
            isActive.get(),
            chunkCache.size(),
            priorityChunks.size(),
            loadingQueue.size(),
            activeLoadingTasks.get(),
            totalChunksLoaded.get(),
            cacheHits.get(),
            cacheMisses.get(),
            hitRate,
            avgLoadTime,
            playerChunkData.size()
        );
    }
    
    /**
     * Desactiva el optimizador de chunks.
     */
    public void shutdown() {
        try {
            // Cleared first so requestChunk and the scheduled tasks stop doing work; nothing sets
            // it back to true, so a stopped optimizer cannot be restarted.
            isActive.set(false);
            
            LOGGER.info("Shutting down server chunk optimizer...");
            
            // Limpiar datos
            chunkCache.clear();
            // The statistics counters are not cleared, so getStats still reports totals after
            // shutdown.
            chunkAccessTimes.clear();
            chunkAccessCounts.clear();
            priorityChunks.clear();
            loadingQueue.clear();
            playerChunkData.clear();
            
            // Terminar scheduler de mantenimiento
            maintenanceScheduler.shutdown();
            // Waits up to 5 s for a running maintenance task, then interrupts it.
            if (!maintenanceScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                maintenanceScheduler.shutdownNow();
            }
            
            LOGGER.info("Server chunk optimizer shutdown complete");
            
        } catch (Exception e) {
            LOGGER.error("Error during chunk optimizer shutdown", e);
        }
    }
    
    /**
     * Posición de un chunk en el mundo.
     */
    public static class ChunkPosition {
        /**
         * Immutable value used as the key of every map and set here, so equals and hashCode must
         * both depend on x and z only.
         */
        public final int x;
        public final int z;
        
        public ChunkPosition(int x, int z) {
            this.x = x;
            this.z = z;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof ChunkPosition)) return false;
            ChunkPosition other = (ChunkPosition) obj;
            return this.x == other.x && this.z == other.z;
        }
        
        @Override
        public int hashCode() {
            // Computes 31 * x + z; (1, 2) gives 33, the same as (0, 33), and equals still tells
            // the two apart.
            return x * 31 + z;
        }
        
        @Override
        public String toString() {
            return "(" + x + ", " + z + ")";
        }
    }
    
    /**
     * Datos en cache de un chunk.
     */
    public static class CachedChunkData {
        public final ChunkPosition position;
        /**
         * Wall-clock ms at creation, read only by isExpired.
         */
        public final long loadTime;
        public final byte[] data;
        
        public CachedChunkData(ChunkPosition position, long loadTime, byte[] data) {
            this.position = position;
            this.loadTime = loadTime;
            this.data = data;
        }
        
        public boolean isExpired() {
            // True once more than 300000 ms have passed since loading; at exactly 300000 ms the
            // entry still counts as fresh.
            return System.currentTimeMillis() - loadTime > CACHE_EXPIRY_TIME;
        }
        
        public int getDataSize() {
            // Null data reports a size of 0.
            return data != null ? data.length : 0;
        }
    }
    
    /**
     * Datos de tracking de chunks por jugador.
     */
    private static class PlayerChunkData {
        private final String playerName;
        /**
         * Written by the thread that calls updatePlayerPosition and read by the maintenance
         * thread, hence volatile.
         */
        private volatile ChunkPosition currentChunk;
        private volatile long lastUpdate;
        
        public PlayerChunkData(String playerName) {
            this.playerName = playerName;
            this.lastUpdate = System.currentTimeMillis();
        }
        
        public void updatePosition(ChunkPosition chunk) {
            this.currentChunk = chunk;
            this.lastUpdate = System.currentTimeMillis();
        }
        
        public ChunkPosition getCurrentChunk() { return currentChunk; }
        /**
         * True after 60000 ms without a position update.
         */
        public boolean isStale() { return System.currentTimeMillis() - lastUpdate > 60000; }
    }
    
    /**
     * Estadísticas del optimizador de chunks.
     */
    public static class ChunkOptimizerStats {
        /**
         * Snapshot returned by getStats; hitRate is a 0 to 100 percentage and avgLoadTime is in
         * milliseconds.
         */
        public final boolean isActive;
        public final int cacheSize;
        public final int priorityChunks;
        public final int loadingQueue;
        public final int activeLoads;
        public final long totalLoaded;
        public final long cacheHits;
        public final long cacheMisses;
        public final double hitRate;
        public final double avgLoadTime;
        public final int trackedPlayers;
        
        public ChunkOptimizerStats(boolean isActive, int cacheSize, int priorityChunks, 
                                 int loadingQueue, int activeLoads, long totalLoaded,
                                 long cacheHits, long cacheMisses, double hitRate, 
                                 double avgLoadTime, int trackedPlayers) {
            this.isActive = isActive;
            this.cacheSize = cacheSize;
            this.priorityChunks = priorityChunks;
            this.loadingQueue = loadingQueue;
            this.activeLoads = activeLoads;
            this.totalLoaded = totalLoaded;
            this.cacheHits = cacheHits;
            this.cacheMisses = cacheMisses;
            this.hitRate = hitRate;
            this.avgLoadTime = avgLoadTime;
            this.trackedPlayers = trackedPlayers;
        }
    }
}
