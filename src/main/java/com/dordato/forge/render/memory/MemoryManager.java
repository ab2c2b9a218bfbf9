package com.dordato.forge.render.memory;

import com.dordato.forge.DordatoMod;

import java.nio.IntBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.ATIMeminfo;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.NVXGPUMemoryInfo;
import org.lwjgl.system.MemoryStack;

/**
 * Gestionnaire de la mémoire GPU.
 */
public class MemoryManager {
    
    /**
     * Space that must remain free after a requested allocation, checked in canAllocate.
     */
    private static final int MEMORY_SAFETY_MARGIN_MB = 256; // 256MB safety margin
    /**
     * Usage above this fraction (strictly greater) starts cleanup in performMemoryCleanup.
     */
    private static final float MEMORY_WARNING_THRESHOLD = 0.8f; // 80% usage warning
    private static final float MEMORY_CRITICAL_THRESHOLD = 0.9f; // 90% usage critical
    
    private final GLCapabilities capabilities;
    private final ConcurrentHashMap<Integer, MipmapInfo> mipmapCache;
    private final AtomicLong allocatedMemory;
    private final AtomicLong peakMemoryUsage;
    
    // GPU memory information
    private boolean nvxMemoryInfoSupported;
    private boolean atiMemoryInfoSupported;
    private long totalVRAM;
    private long availableVRAM;
    
    // Memory management strategies
    private MemoryBudgetStrategy budgetStrategy;
    
    /**
     * Stratégies de gestion du budget mémoire
     */
    public enum MemoryBudgetStrategy {
        AGGRESSIVE,
        BALANCED,
        CONSERVATIVE
    }
    
    public MemoryManager(GLCapabilities capabilities) {
        this.capabilities = capabilities;
        this.mipmapCache = new ConcurrentHashMap<>();
        this.allocatedMemory = new AtomicLong(0);
        this.peakMemoryUsage = new AtomicLong(0);
        this.budgetStrategy = MemoryBudgetStrategy.CONSERVATIVE;
        
        initialize();
    }
    
    /**
     * Initialise le gestionnaire de mémoire
     */
    private void initialize() {
        nvxMemoryInfoSupported = capabilities.GL_NVX_gpu_memory_info;
        atiMemoryInfoSupported = capabilities.GL_ATI_meminfo;
        
        if (!nvxMemoryInfoSupported && !atiMemoryInfoSupported) {
            // Fallback to estimation
            totalVRAM = estimateVRAM();
            availableVRAM = totalVRAM;
            DordatoMod.LOGGER.warn("GPU memory info extensions not available, using estimated VRAM: {}MB", 
                                 totalVRAM / 1024 / 1024);
        } else {
            queryGPUMemoryInfo();
            DordatoMod.LOGGER.info("GPU Memory Manager initialized - Total VRAM: {}MB, Available: {}MB", 
                                 totalVRAM / 1024 / 1024, availableVRAM / 1024 / 1024);
        }
    }
    
    /**
     * Interroge les informations mémoire du GPU
     */
    private void queryGPUMemoryInfo() {
        // The stack buffer is released when the try block exits. It is reused for the second query
        // because the first value is read out before the second call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer buffer = stack.mallocInt(1);
            
            if (nvxMemoryInfoSupported) {
                // NVIDIA extension: total available memory (KB)
                GL11.glGetIntegerv(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX, buffer);
                // The multiply is done in long because a KB count near Integer.MAX_VALUE would
                // overflow an int once scaled to bytes.
                totalVRAM = buffer.get(0) * 1024L; // Convert KB to bytes
                
                // NVIDIA extension: currently available memory (KB)
                GL11.glGetIntegerv(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX, buffer);
                availableVRAM = buffer.get(0) * 1024L; // Convert KB to bytes
            } else if (atiMemoryInfoSupported) {
                // ATI extension: free texture memory (KB)
                GL11.glGetIntegerv(ATIMeminfo.GL_TEXTURE_FREE_MEMORY_ATI, buffer);
                availableVRAM = buffer.get(0) * 1024L; // Convert KB to bytes
                
                // ATI doesn't provide total memory, use the available amount
                totalVRAM = availableVRAM;
            }
            
        } catch (Exception e) {
            // Any failure falls back to the fixed estimate, with total and available set equal.
            DordatoMod.LOGGER.error("Failed to query GPU memory info", e);
            totalVRAM = estimateVRAM();
            availableVRAM = totalVRAM;
        }
    }
    
    /**
     * Estime la quantité de VRAM disponible (fallback)
     * @return Estimation de la VRAM en bytes
     */
    private long estimateVRAM() {
        // Default estimation: 2GB
        return 2L * 1024 * 1024 * 1024;
    }
    
    /**
     * Met à jour les informations mémoire
     */
    public void updateMemoryUsage() {
        if (nvxMemoryInfoSupported || atiMemoryInfoSupported) {
            queryGPUMemoryInfo();
        }
        
        // Update peak usage tracking
        long currentUsage = totalVRAM - availableVRAM;
        allocatedMemory.set(currentUsage);
        
        // A single compare-and-set attempt. If another thread changed the peak in between, the
        // stored value is left as it was.
        long peak = peakMemoryUsage.get();
        if (currentUsage > peak) {
            peakMemoryUsage.compareAndSet(peak, currentUsage);
        }
    }
    
    /**
     * Vérifie si on peut allouer un certain montant de mémoire
     * @param bytes Quantité à allouer en bytes
     * @return true si l'allocation est sûre
     */
    public boolean canAllocate(long bytes) {
        updateMemoryUsage();
        
        long safetyMargin = MEMORY_SAFETY_MARGIN_MB * 1024L * 1024L;
        // The comparison is strict, and availableVRAM is refreshed first. With 1024MB free and a
        // 256MB margin, a 768MB request leaves exactly 256MB and is refused.
        return (availableVRAM - bytes) > safetyMargin;
    }
    
    /**
     * Obtient l'utilisation mémoire actuelle en pourcentage
     * @return Pourcentage d'utilisation (0.0 à 1.0)
     */
    public float getMemoryUsagePercentage() {
        updateMemoryUsage();
        // Ratio from 0.0 to 1.0, refreshed from the GPU before computing. The warning and critical
        // checks each trigger their own refresh.
        return (float)(totalVRAM - availableVRAM) / totalVRAM;
    }
    
    /**
     * Vérifie si l'utilisation mémoire est en alerte
     * @return true si l'utilisation dépasse le seuil d'alerte
     */
    public boolean isMemoryWarning() {
        return getMemoryUsagePercentage() > MEMORY_WARNING_THRESHOLD;
    }
    
    /**
     * Vérifie si l'utilisation mémoire est critique
     * @return true si l'utilisation dépasse le seuil critique
     */
    public boolean isMemoryCritical() {
        return getMemoryUsagePercentage() > MEMORY_CRITICAL_THRESHOLD;
    }
    
    /**
     * Génère des mipmaps à la demande si la mémoire le permet
     * @param textureId ID de la texture
     * @param width Largeur de la texture
     * @param height Hauteur de la texture
     * @param format Format de la texture
     */
    public void generateMipmapsOnDemand(int textureId, int width, int height, int format) {
        // Only successful generations are recorded, so a texture skipped for lack of memory is
        // retried on the next call.
        MipmapInfo info = mipmapCache.get(textureId);
        if (info != null && info.isGenerated()) {
            return; // Already generated
        }
        
        // Estimate memory needed for mipmaps
        long mipmapMemory = calculateMipmapMemory(width, height, format);
        
        if (!canAllocate(mipmapMemory)) {
            DordatoMod.LOGGER.warn("Skipping mipmap generation for texture {} due to memory constraints", textureId);
            return;
        }
        
        // Generate mipmaps
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        if (capabilities.OpenGL30) {
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
        
        // Track mipmap usage
        mipmapCache.put(textureId, new MipmapInfo(width, height, format, true, mipmapMemory));
        
        DordatoMod.LOGGER.debug("Generated mipmaps for texture {} ({}x{}, {}MB)", 
                               textureId, width, height, mipmapMemory / 1024 / 1024);
    }
    
    /**
     * Calcule la mémoire nécessaire pour les mipmaps d'une texture
     * @param width Largeur de base
     * @param height Hauteur de base
     * @param format Format de la texture
     * @return Mémoire nécessaire en bytes
     */
    private long calculateMipmapMemory(int width, int height, int format) {
        long totalMemory = 0;
        int mipWidth = width;
        int mipHeight = height;
        int bytesPerPixel = getBytesPerPixel(format);
        
        // Counts only the levels below the base image. For 256x256 RGBA that is 128x128 down to
        // 1x1, or 21845 pixels * 4 = 87380 bytes. Each axis stops at 1, so 4x1 gives 2x1 then 1x1.
        // A 1x1 or 0x0 texture gives 0.
        while (mipWidth > 1 || mipHeight > 1) {
            mipWidth = Math.max(1, mipWidth / 2);
            mipHeight = Math.max(1, mipHeight / 2);
            totalMemory += (long) mipWidth * mipHeight * bytesPerPixel;
        }
        
        return totalMemory;
    }
    
    /**
     * Obtient le nombre de bytes par pixel pour un format de texture
     * @param format Format OpenGL
     * @return Bytes par pixel
     */
    private int getBytesPerPixel(int format) {
        switch (format) {
            case GL11.GL_RGBA:
            case GL12.GL_BGRA:
                return 4;
            case GL11.GL_RGB:
            case GL12.GL_BGR:
                return 3;
            case GL30.GL_RG:
                return 2;
            case GL11.GL_RED:
            case GL11.GL_ALPHA:
                return 1;
            default:
                // Unlisted formats are counted as 4 bytes per pixel.
                return 4; // Default assumption
        }
    }
    
    /**
     * Retire une texture du suivi des mipmaps
     * @param textureId ID de la texture
     */
    public void freeMipmaps(int textureId) {
        // Only the tracking entry is dropped and no GL call is made. A later
        // generateMipmapsOnDemand for this id will check the budget and generate again.
        MipmapInfo info = mipmapCache.remove(textureId);
        if (info != null) {
            DordatoMod.LOGGER.debug("Freed mipmaps for texture {} (saved {}MB)", 
                                   textureId, info.getMemoryUsage() / 1024 / 1024);
        }
    }
    
    /**
     * Effectue un nettoyage de la mémoire si le seuil d'alerte est dépassé
     */
    public void performMemoryCleanup() {
        if (!isMemoryWarning()) {
            return; // No cleanup needed
        }
        
        DordatoMod.LOGGER.info("Performing memory cleanup - current usage: {}%", 
                              String.format("%.1f", getMemoryUsagePercentage() * 100));
        
        // Free tracked mipmaps while usage stays above the warning threshold
        int freedCount = 0;
        // A ConcurrentHashMap key view can be iterated while freeMipmaps removes from it without
        // ConcurrentModificationException. Each isMemoryWarning call re-queries the GPU, and at
        // most 10 entries go per call.
        for (Integer textureId : mipmapCache.keySet()) {
            if (!isMemoryWarning()) {
                break; // Cleanup successful
            }
            
            freeMipmaps(textureId);
            freedCount++;
            
            // Free at most 10 entries per cleanup
            if (freedCount >= 10) {
                break;
            }
        }
        
        // Request a JVM garbage collection if critical
        if (isMemoryCritical()) {
            // Only requests a JVM heap collection, which does not release GPU memory directly.
            System.gc();
        }
        
        DordatoMod.LOGGER.info("Memory cleanup completed - freed {} mipmaps, new usage: {}%", 
                              freedCount, String.format("%.1f", getMemoryUsagePercentage() * 100));
    }
    
    /**
     * Définit la stratégie de budget mémoire
     * @param strategy Stratégie à utiliser
     */
    public void setBudgetStrategy(MemoryBudgetStrategy strategy) {
        this.budgetStrategy = strategy;
        DordatoMod.LOGGER.info("Memory budget strategy set to: {}", strategy);
    }
    
    /**
     * Obtient les statistiques mémoire actuelles
     * @return Statistiques mémoire
     */
    public MemoryStats getMemoryStats() {
        updateMemoryUsage();
        
        return new MemoryStats(
            totalVRAM,
            availableVRAM,
            allocatedMemory.get(),
            peakMemoryUsage.get(),
            mipmapCache.size(),
            getMemoryUsagePercentage()
        );
    }
    
    /**
     * Nettoie les ressources du gestionnaire
     */
    public void shutdown() {
        // Only clears tracking entries. No GL textures are deleted here.
        mipmapCache.clear();
        DordatoMod.LOGGER.info("Memory Manager shutdown - Peak VRAM usage: {}MB", 
                              peakMemoryUsage.get() / 1024 / 1024);
    }
    
    /**
     * Informations sur les mipmaps en cache
     */
    private static class MipmapInfo {
        private final int width;
        private final int height; 
        private final int format;
        private final boolean generated;
        private final long memoryUsage;
        private final long timestamp;
        
        public MipmapInfo(int width, int height, int format, boolean generated, long memoryUsage) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.generated = generated;
            this.memoryUsage = memoryUsage;
            this.timestamp = System.currentTimeMillis();
        }
        
        public boolean isGenerated() { return generated; }
        public long getMemoryUsage() { return memoryUsage; }
        public long getTimestamp() { return timestamp; }
    }
    
    /**
     * Statistiques de mémoire
     */
    public static class MemoryStats {
        private final long totalVRAM;
        private final long availableVRAM;
        private final long allocatedMemory;
        private final long peakMemoryUsage;
        private final int mipmapCount;
        private final float usagePercentage;
        
        public MemoryStats(long totalVRAM, long availableVRAM, long allocatedMemory, 
                          long peakMemoryUsage, int mipmapCount, float usagePercentage) {
            this.totalVRAM = totalVRAM;
            this.availableVRAM = availableVRAM;
            this.allocatedMemory = allocatedMemory;
            this.peakMemoryUsage = peakMemoryUsage;
            this.mipmapCount = mipmapCount;
            this.usagePercentage = usagePercentage;
        }
        
        public long getTotalVRAM() { return totalVRAM; }
        public long getAvailableVRAM() { return availableVRAM; }
        public long getAllocatedMemory() { return allocatedMemory; }
        public long getPeakMemoryUsage() { return peakMemoryUsage; }
        public int getMipmapCount() { return mipmapCount; }
        public float getUsagePercentage() { return usagePercentage; }
        
        public long getTotalVRAMMB() { return totalVRAM / 1024 / 1024; }
        public long getAvailableVRAMMB() { return availableVRAM / 1024 / 1024; }
        public long getAllocatedMemoryMB() { return allocatedMemory / 1024 / 1024; }
        public long getPeakMemoryUsageMB() { return peakMemoryUsage / 1024 / 1024; }
    }
}
