/*
 * Keeps a running picture of video memory and of the buffers the program reports. initialize reads
 * the GL vendor and renderer strings to choose a query (the NVX or ATI meminfo extension,
 * otherwise fixed estimates), fills the total, available and used counters, and schedules a
 * refresh every second. Each refresh rewrites available and used, may raise the peak, and fires
 * WARNING, CRITICAL or EMERGENCY to listeners according to the usage fraction. Separately,
 * registerBuffer and unregisterBuffer keep per-category, per-thread and overall byte and buffer
 * counts in step. Refreshes hold the write lock, while canAllocate and getMemoryStats read under
 * the read lock.
 */
package com.dordato.forge.render.gpu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.ATIMeminfo;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.NVXGPUMemoryInfo;

/**
 * GPU Memory Manager
 * 
 * Tracks GPU memory usage and buffer allocations per category and thread,
 * using GL_NVX_gpu_memory_info on NVIDIA and GL_ATI_meminfo on AMD GPUs.
 */
public class GPUMemoryManager {
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Memory thresholds
    private static final float MEMORY_WARNING_THRESHOLD = 0.75f;  // 75%
    /**
     * Compared against used/total as a fraction in checkMemoryThresholds, highest first, so at
     * most one event fires per check.
     */
    private static final float MEMORY_CRITICAL_THRESHOLD = 0.90f; // 90%
    private static final float MEMORY_EMERGENCY_THRESHOLD = 0.95f; // 95%
    
    // Memory tracking
    private final AtomicLong totalGPUMemory = new AtomicLong(0);
    /**
     * Never queried directly: every path sets it to total minus available, so on the ATI path it
     * inherits the estimated total.
     */
    private final AtomicLong usedGPUMemory = new AtomicLong(0);
    /**
     * Held in bytes, converted from the kilobyte counts the extensions return by multiplying by
     * 1024.
     */
    private final AtomicLong availableGPUMemory = new AtomicLong(0);
    /**
     * Starts at zero and is only raised, in updateMemoryStats, so the first refresh sets it.
     */
    private final AtomicLong peakMemoryUsage = new AtomicLong(0);
    
    // Memory allocation tracking
    private final Map<Integer, GPUBufferInfo> bufferRegistry = new ConcurrentHashMap<>();
    /**
     * registerBuffer and unregisterBuffer call get on this map without creating entries, so
     * initializeMemoryCategories must have filled it before any buffer is reported.
     */
    private final Map<String, AtomicLong> memoryByCategory = new ConcurrentHashMap<>();
    private final AtomicInteger totalBuffers = new AtomicInteger(0);
    private final AtomicLong totalBufferMemory = new AtomicLong(0);
    
    // Thread memory allocation
    private final Map<Long, ThreadMemoryInfo> threadMemoryUsage = new ConcurrentHashMap<>();
    
    // Locks for thread safety
    private final ReentrantReadWriteLock memoryLock = new ReentrantReadWriteLock();
    
    // Memory monitoring
    private final ScheduledExecutorService memoryMonitor = Executors.newSingleThreadScheduledExecutor(
        r -> new Thread(r, "GPU-Memory-Monitor")
    );
    
    // Memory event listeners
    private final List<MemoryEventListener> listeners = new ArrayList<>();
    
    // Vendor-specific features
    private boolean memoryInfoSupported = false;
    /**
     * Set once by detectGPUVendor; together with memoryInfoSupported it picks the query branch
     * both at startup and on every refresh.
     */
    private GPUVendor gpuVendor = GPUVendor.UNKNOWN;
    
    public enum GPUVendor {
        NVIDIA, AMD, INTEL, UNKNOWN
    }
    
    /**
     * The string key, not the constant, indexes the category maps here and in ThreadMemoryInfo.
     */
    public enum MemoryCategory {
        VERTEX_BUFFERS("vertex_buffers"),
        INDEX_BUFFERS("index_buffers"),
        TEXTURE_BUFFERS("texture_buffers"),
        UNIFORM_BUFFERS("uniform_buffers"),
        SHADER_STORAGE_BUFFERS("shader_storage_buffers"),
        FRAMEBUFFERS("framebuffers"),
        COMPUTE_BUFFERS("compute_buffers"),
        OTHER("other");
        
        private final String key;
        
        MemoryCategory(String key) {
            this.key = key;
        }
        
        public String getKey() {
            return key;
        }
    }
    
    /**
     * Initialize GPU Memory Manager
     */
    public void initialize() {
        // Order matters: tracking reads the vendor and support flag set by detection, and
        // categories must exist before buffers are registered.
        try {
            detectGPUVendor();
            initializeMemoryTracking();
            initializeMemoryCategories();
            // Runs last, so the first refresh sees the startup totals. That refresh is queued one
            // second later and then every second, each time posted through the client's execute
            // call rather than run on the scheduler thread.
            startMemoryMonitoring();
            
            LOGGER.info("GPU Memory Manager initialized - Vendor: {}, Total VRAM: {}MB", 
                gpuVendor, totalGPUMemory.get() / (1024 * 1024));
        } catch (Exception e) {
            // Detection and tracking catch their own errors, so this mainly reports failures from
            // the remaining steps, after which monitoring may not be running.
            LOGGER.error("Failed to initialize GPU Memory Manager", e);
        }
    }
    
    /**
     * Detect GPU vendor for vendor-specific memory queries
     */
    private void detectGPUVendor() {
        try {
            // Lowercasing makes the contains tests below case-insensitive; a null string throws
            // here and ends in the catch below.
            String vendor = GL11.glGetString(GL11.GL_VENDOR).toLowerCase();
            String renderer = GL11.glGetString(GL11.GL_RENDERER).toLowerCase();
            
            // The first matching branch wins, and the vendor is only a hint: memoryInfoSupported
            // comes from the LWJGL capability flag, so a matched vendor without the extension
            // still gets fallback tracking.
            if (vendor.contains("nvidia") || renderer.contains("nvidia") || renderer.contains("geforce")) {
                gpuVendor = GPUVendor.NVIDIA;
                memoryInfoSupported = GL.getCapabilities().GL_NVX_gpu_memory_info;
            } else if (vendor.contains("amd") || vendor.contains("ati") || renderer.contains("radeon")) {
                gpuVendor = GPUVendor.AMD;
                memoryInfoSupported = GL.getCapabilities().GL_ATI_meminfo;
            } else if (vendor.contains("intel")) {
                gpuVendor = GPUVendor.INTEL;
                memoryInfoSupported = false;
            } else {
                gpuVendor = GPUVendor.UNKNOWN;
                memoryInfoSupported = false;
            }
            
            LOGGER.info("Detected GPU: {} ({}), Memory info supported: {}", vendor, gpuVendor, memoryInfoSupported);
        } catch (Exception e) {
            LOGGER.warn("Failed to detect GPU vendor", e);
            // memoryInfoSupported is left as it was, false unless set earlier, so tracking falls
            // back.
            gpuVendor = GPUVendor.UNKNOWN;
        }
    }
    
    /**
     * Initialize memory tracking
     */
    private void initializeMemoryTracking() {
        try {
            // Each extension path needs both the right vendor and its extension; Intel and unknown
            // GPUs always get fixed estimates.
            if (gpuVendor == GPUVendor.NVIDIA && memoryInfoSupported) {
                initializeNVIDIAMemoryTracking();
            } else if (gpuVendor == GPUVendor.AMD && memoryInfoSupported) {
                initializeAMDMemoryTracking();
            } else {
                initializeFallbackMemoryTracking();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to initialize memory tracking", e);
            // Fallback overwrites all three counters, so anything a failed vendor query half-wrote
            // is replaced.
            initializeFallbackMemoryTracking();
        }
    }
    
    /**
     * Initialize NVIDIA-specific memory tracking
     */
    private void initializeNVIDIAMemoryTracking() {
        // Both queries return kilobytes; multiplying by 1024L in long arithmetic avoids int
        // overflow, e.g. 8,388,608 KB becomes 8,589,934,592 bytes.
        int totalMemKB = GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX);
        // Only the available figure is re-read on refresh; the dedicated total is read here once.
        int availableMemKB = GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX);
        
        totalGPUMemory.set(totalMemKB * 1024L);
        availableGPUMemory.set(availableMemKB * 1024L);
        usedGPUMemory.set(totalGPUMemory.get() - availableGPUMemory.get());
        
        LOGGER.info("NVIDIA GPU Memory initialized - Total: {}MB, Available: {}MB", 
            totalMemKB / 1024, availableMemKB / 1024);
    }
    
    /**
     * Initialize AMD-specific memory tracking
     */
    private void initializeAMDMemoryTracking() {
        // Only the first element is read below.
        int[] memInfo = new int[4];
        GL11.glGetIntegerv(ATIMeminfo.GL_TEXTURE_FREE_MEMORY_ATI, memInfo);
        
        int availableMemKB = memInfo[0];
        // With 4,000,000 KB free, total is set to 8,192,000,000 bytes and available to
        // 4,096,000,000, so usage always starts at exactly 50% on this path.
        totalGPUMemory.set(availableMemKB * 2048L); // Estimate total as twice the available memory
        availableGPUMemory.set(availableMemKB * 1024L);
        usedGPUMemory.set(totalGPUMemory.get() - availableGPUMemory.get());
        
        LOGGER.info("AMD GPU Memory initialized - Available: {}MB (estimated total: {}MB)", 
            availableMemKB / 1024, totalGPUMemory.get() / (1024 * 1024));
    }
    
    /**
     * Initialize fallback memory tracking
     */
    private void initializeFallbackMemoryTracking() {
        // 2,147,483,648 bytes, split evenly into 1 GiB used and 1 GiB available. updateMemoryStats
        // has no branch for this case, so usage stays at 50% and no threshold event ever fires.
        long estimatedMemory = 2L * 1024 * 1024 * 1024; // 2GB default estimate
        totalGPUMemory.set(estimatedMemory);
        availableGPUMemory.set(estimatedMemory / 2); // Assume 50% is available
        usedGPUMemory.set(estimatedMemory / 2);
        
        LOGGER.warn("Using fallback GPU memory estimates: {}MB total", estimatedMemory / (1024 * 1024));
    }
    
    /**
     * Initialize memory categories
     */
    private void initializeMemoryCategories() {
        // One zeroed counter per category key, the same key set ThreadMemoryInfo builds.
        for (MemoryCategory category : MemoryCategory.values()) {
            memoryByCategory.put(category.getKey(), new AtomicLong(0));
        }
    }
    
    /**
     * Start memory monitoring
     */
    private void startMemoryMonitoring() {
        // The GL queries run on the render thread, which holds the context
        memoryMonitor.scheduleAtFixedRate(() -> Minecraft.m_91087_().execute(this::updateMemoryStats), 
            1, 1, TimeUnit.SECONDS);
        LOGGER.info("GPU memory monitoring started");
    }
    
    /**
     * Update memory statistics
     */
    public void updateMemoryStats() {
        // Keeps readers from seeing a fresh available value with a stale used value. Listeners run
        // while it is held; because the write-lock holder may also take the read lock, a listener
        // on this thread can call getMemoryStats or canAllocate, while reads on other threads
        // wait.
        memoryLock.writeLock().lock();
        try {
            // Other vendors skip the query, leaving the values set at startup.
            if (gpuVendor == GPUVendor.NVIDIA && memoryInfoSupported) {
                updateNVIDIAMemoryStats();
            } else if (gpuVendor == GPUVendor.AMD && memoryInfoSupported) {
                updateAMDMemoryStats();
            }
            
            // Update peak usage
            long currentUsed = usedGPUMemory.get();
            long peak = peakMemoryUsage.get();
            if (currentUsed > peak) {
                // Raises the peak only when current usage is above it, e.g. peak 3 GiB and used
                // 3.5 GiB gives a peak of 3.5 GiB.
                peakMemoryUsage.compareAndSet(peak, currentUsed);
            }
            
            // Check thresholds and notify listeners
            checkMemoryThresholds();
            
        } finally {
            memoryLock.writeLock().unlock();
        }
    }
    
    /**
     * Update NVIDIA memory statistics
     */
    private void updateNVIDIAMemoryStats() {
        try {
            // Total is not re-read, so used becomes the fixed startup total minus this fresh
            // reading.
            int availableMemKB = GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX);
            availableGPUMemory.set(availableMemKB * 1024L);
            usedGPUMemory.set(totalGPUMemory.get() - availableGPUMemory.get());
        } catch (Exception e) {
            // Counters keep their previous values, and the peak and threshold checks still run on
            // them.
            LOGGER.debug("Error updating NVIDIA memory stats", e);
        }
    }
    
    /**
     * Update AMD memory statistics
     */
    private void updateAMDMemoryStats() {
        try {
            int[] memInfo = new int[4];
            GL11.glGetIntegerv(ATIMeminfo.GL_TEXTURE_FREE_MEMORY_ATI, memInfo);
            availableGPUMemory.set(memInfo[0] * 1024L);
            // Total stays at the startup estimate, so usage climbs from 50% as free memory drops:
            // start at 4,000,000 KB free and now 1,000,000 KB gives 7,168,000,000 of 8,192,000,000
            // bytes used, 87.5%, a WARNING.
            usedGPUMemory.set(totalGPUMemory.get() - availableGPUMemory.get());
        } catch (Exception e) {
            LOGGER.debug("Error updating AMD memory stats", e);
        }
    }
    
    /**
     * Check memory thresholds and notify listeners
     */
    private void checkMemoryThresholds() {
        // E.g. 7.2 GiB used of 8 GiB gives 90.0, a fraction of 0.90 and a CRITICAL event. Because
        // this runs on every refresh, listeners hear again each second while usage stays above
        // 75%.
        float usagePercentage = getMemoryUsagePercentage();
        // Thresholds are fractions, the usage is in percent
        float usageFraction = usagePercentage / 100.0f;
        
        if (usageFraction >= MEMORY_EMERGENCY_THRESHOLD) {
            notifyListeners(MemoryEvent.EMERGENCY, usagePercentage);
        } else if (usageFraction >= MEMORY_CRITICAL_THRESHOLD) {
            notifyListeners(MemoryEvent.CRITICAL, usagePercentage);
        } else if (usageFraction >= MEMORY_WARNING_THRESHOLD) {
            notifyListeners(MemoryEvent.WARNING, usagePercentage);
        }
    }
    
    /**
     * Register a GPU buffer allocation
     */
    public void registerBuffer(int bufferId, long size, MemoryCategory category, long threadId) {
        // threadId comes from the caller, not from the current thread, and creationTime is
        // wall-clock milliseconds.
        GPUBufferInfo bufferInfo = new GPUBufferInfo(bufferId, size, category, threadId, System.currentTimeMillis());
        // Registering an id already present replaces its entry here but still adds its size and
        // count to every total below.
        bufferRegistry.put(bufferId, bufferInfo);
        
        // Update category tracking
        memoryByCategory.get(category.getKey()).addAndGet(size);
        totalBuffers.incrementAndGet();
        totalBufferMemory.addAndGet(size);
        
        // Update thread tracking
        ThreadMemoryInfo threadInfo = threadMemoryUsage.computeIfAbsent(threadId, ThreadMemoryInfo::new);
        // A thread seen for the first time gets zeroed counters; entries stay after dropping to
        // zero until shutdown clears the map.
        threadInfo.addAllocation(size, category);
        
        LOGGER.debug("Registered GPU buffer {} - Size: {}KB, Category: {}, Thread: {}", 
            bufferId, size / 1024, category, threadId);
    }
    
    /**
     * Unregister a GPU buffer
     */
    public void unregisterBuffer(int bufferId) {
        // remove returns null for unknown or already removed ids, so a repeated call changes
        // nothing.
        GPUBufferInfo bufferInfo = bufferRegistry.remove(bufferId);
        if (bufferInfo != null) {
            // Update category tracking
            memoryByCategory.get(bufferInfo.category.getKey()).addAndGet(-bufferInfo.size);
            totalBuffers.decrementAndGet();
            totalBufferMemory.addAndGet(-bufferInfo.size);
            
            // Update thread tracking
            ThreadMemoryInfo threadInfo = threadMemoryUsage.get(bufferInfo.threadId);
            // Skips the per-thread update when that thread's entry is absent.
            if (threadInfo != null) {
                threadInfo.removeAllocation(bufferInfo.size, bufferInfo.category);
            }
            
            LOGGER.debug("Unregistered GPU buffer {} - Size: {}KB, Category: {}", 
                bufferId, bufferInfo.size / 1024, bufferInfo.category);
        }
    }
    
    /**
     * Get current memory usage percentage
     */
    public float getMemoryUsagePercentage() {
        long total = totalGPUMemory.get();
        // Returns 0 rather than dividing by zero when no total has been set, e.g. before
        // initialize.
        if (total == 0) return 0.0f;
        // The cast comes before the division, so the result is not truncated: 3 GiB used of 8 GiB
        // gives 37.5.
        return (float) usedGPUMemory.get() / total * 100.0f;
    }
    
    /**
     * Check if memory allocation is safe
     */
    public boolean canAllocate(long bytes) {
        memoryLock.readLock().lock();
        try {
            // Based on the last refreshed available figure, not on registered buffers. With 8 GiB
            // total the margin truncates to 429,496,729 bytes; asking for 600 MiB out of 1 GiB
            // available leaves 444,596,224, which is above the margin, so the result is true.
            long safetyMargin = (long) (totalGPUMemory.get() * 0.05); // 5% safety margin
            return (availableGPUMemory.get() - bytes) > safetyMargin;
        } finally {
            memoryLock.readLock().unlock();
        }
    }
    
    /**
     * Get comprehensive memory statistics
     */
    public GPUMemoryStats getMemoryStats() {
        memoryLock.readLock().lock();
        try {
            // The two maps are new maps, but their values are the same AtomicLong and
            // ThreadMemoryInfo objects, so those numbers keep changing after return, unlike the
            // scalar fields.
            return new GPUMemoryStats(
                totalGPUMemory.get(),
                usedGPUMemory.get(),
                availableGPUMemory.get(),
                peakMemoryUsage.get(),
                totalBuffers.get(),
                totalBufferMemory.get(),
                getMemoryUsagePercentage(),
                gpuVendor,
                new ConcurrentHashMap<>(memoryByCategory),
                new ConcurrentHashMap<>(threadMemoryUsage)
            );
        } finally {
            memoryLock.readLock().unlock();
        }
    }
    
    /**
     * Add memory event listener
     */
    public void addMemoryEventListener(MemoryEventListener listener) {
        // Listeners are called from whichever thread runs updateMemoryStats.
        listeners.add(listener);
    }
    
    /**
     * Remove memory event listener
     */
    public void removeMemoryEventListener(MemoryEventListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Notify memory event listeners
     */
    private void notifyListeners(MemoryEvent event, float usagePercentage) {
        // Each call has its own try, so one failing listener does not stop the rest.
        for (MemoryEventListener listener : listeners) {
            try {
                listener.onMemoryEvent(event, usagePercentage);
            } catch (Exception e) {
                LOGGER.error("Error notifying memory event listener", e);
            }
        }
    }
    
    /**
     * Shutdown GPU Memory Manager
     */
    public void shutdown() {
        LOGGER.info("Shutting down GPU Memory Manager...");
        
        // Stops further scheduling; refreshes already posted through execute are outside this
        // executor.
        memoryMonitor.shutdown();
        try {
            if (!memoryMonitor.awaitTermination(5, TimeUnit.SECONDS)) {
                memoryMonitor.shutdownNow();
            }
        } catch (InterruptedException e) {
            memoryMonitor.shutdownNow();
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        
        // Clear all registries
        bufferRegistry.clear();
        // With the registry emptied, later unregisterBuffer calls for old ids find nothing and
        // change no totals.
        threadMemoryUsage.clear();
        listeners.clear();
        
        LOGGER.info("GPU Memory Manager shutdown complete");
    }
    
    /**
     * GPU buffer information
     */
    public static class GPUBufferInfo {
        /**
         * One registered buffer; unregisterBuffer subtracts exactly these size and category
         * values.
         */
        public final int bufferId;
        public final long size;
        public final MemoryCategory category;
        public final long threadId;
        public final long creationTime;
        
        public GPUBufferInfo(int bufferId, long size, MemoryCategory category, long threadId, long creationTime) {
            this.bufferId = bufferId;
            this.size = size;
            this.category = category;
            this.threadId = threadId;
            this.creationTime = creationTime;
        }
    }
    
    /**
     * Thread memory information
     */
    public static class ThreadMemoryInfo {
        public final long threadId;
        /**
         * Every category key is filled in the constructor, so the lookups in addAllocation and
         * removeAllocation always find a counter.
         */
        private final Map<String, AtomicLong> categoryUsage = new ConcurrentHashMap<>();
        private final AtomicLong totalUsage = new AtomicLong(0);
        private final AtomicInteger bufferCount = new AtomicInteger(0);
        
        public ThreadMemoryInfo(long threadId) {
            this.threadId = threadId;
            for (MemoryCategory category : MemoryCategory.values()) {
                categoryUsage.put(category.getKey(), new AtomicLong(0));
            }
        }
        
        public void addAllocation(long size, MemoryCategory category) {
            categoryUsage.get(category.getKey()).addAndGet(size);
            totalUsage.addAndGet(size);
            bufferCount.incrementAndGet();
        }
        
        /**
         * Mirrors addAllocation with negated size and a decremented count.
         */
        public void removeAllocation(long size, MemoryCategory category) {
            categoryUsage.get(category.getKey()).addAndGet(-size);
            totalUsage.addAndGet(-size);
            bufferCount.decrementAndGet();
        }
        
        public long getTotalUsage() {
            return totalUsage.get();
        }
        
        public int getBufferCount() {
            return bufferCount.get();
        }
        
        public Map<String, AtomicLong> getCategoryUsage() {
            // A new map holding the same AtomicLong counters, so the values stay live.
            return new ConcurrentHashMap<>(categoryUsage);
        }
    }
    
    /**
     * GPU memory statistics
     */
    public static class GPUMemoryStats {
        /**
         * Scalar fields are fixed when getMemoryStats builds the object; the two maps hold live
         * counters.
         */
        public final long totalMemory;
        public final long usedMemory;
        public final long availableMemory;
        public final long peakMemory;
        public final int totalBuffers;
        public final long totalBufferMemory;
        public final float usagePercentage;
        public final GPUVendor vendor;
        public final Map<String, AtomicLong> memoryByCategory;
        public final Map<Long, ThreadMemoryInfo> threadMemoryUsage;
        
        public GPUMemoryStats(long totalMemory, long usedMemory, long availableMemory, long peakMemory,
                             int totalBuffers, long totalBufferMemory, float usagePercentage, GPUVendor vendor,
                             Map<String, AtomicLong> memoryByCategory, Map<Long, ThreadMemoryInfo> threadMemoryUsage) {
            this.totalMemory = totalMemory;
            this.usedMemory = usedMemory;
            this.availableMemory = availableMemory;
            this.peakMemory = peakMemory;
            this.totalBuffers = totalBuffers;
            this.totalBufferMemory = totalBufferMemory;
            this.usagePercentage = usagePercentage;
            this.vendor = vendor;
            this.memoryByCategory = memoryByCategory;
            this.threadMemoryUsage = threadMemoryUsage;
        }
    }
    
    /**
     * Memory event types
     */
    public enum MemoryEvent {
        /**
         * Ordered by severity; checkMemoryThresholds sends only the highest one reached.
         */
        WARNING, CRITICAL, EMERGENCY
    }
    
    /**
     * Memory event listener
     */
    public interface MemoryEventListener {
        /**
         * usagePercentage is on the 0 to 100 scale, not the fraction the thresholds use.
         */
        void onMemoryEvent(MemoryEvent event, float usagePercentage);
    }
}
