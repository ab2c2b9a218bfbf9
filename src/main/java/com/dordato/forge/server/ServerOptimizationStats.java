/*
 * Builds a single read-only snapshot from up to six subsystem statistics objects, any of which may
 * be null. The constructor stores them and then computes five derived figures once, so later calls
 * to the getters always return the values from construction time. The efficiency score is built
 * from the other four derived figures. getSummaryReport renders everything as text, and
 * getMetricsMap renders it as key/value pairs. Both always emit the derived figures, and both add
 * a section only for each source that is not null.
 */
package com.dordato.forge.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Comprehensive optimization statistics for all server operations
 */
public class ServerOptimizationStats {
    
    /**
     * Each source may be null. Every method below checks a source for null before reading it, and
     * a null source simply contributes nothing.
     */
    private final ServerStartupOptimizer.StartupOptimizationStats startupStats;
    private final AdvancedServerCPUManager.CPUStats cpuStats;
    private final ParallelEntityProcessor.EntityProcessingStats entityStats;
    private final AsyncIOOptimizer.IOStats ioStats;
    private final AdaptiveCPULoadBalancer.LoadBalancingStats loadBalancerStats;
    private final AdvancedMemoryOptimizer.MemoryOptimizationStats memoryStats;
    
    // Derived metrics
    private final long totalTasksProcessed;
    private final double averageProcessingTime;
    private final double cpuUtilization;
    private final double memoryUtilization;
    private final double overallEfficiency;
    
    public ServerOptimizationStats(
            ServerStartupOptimizer.StartupOptimizationStats startupStats,
            AdvancedServerCPUManager.CPUStats cpuStats,
            ParallelEntityProcessor.EntityProcessingStats entityStats,
            AsyncIOOptimizer.IOStats ioStats,
            AdaptiveCPULoadBalancer.LoadBalancingStats loadBalancerStats,
            AdvancedMemoryOptimizer.MemoryOptimizationStats memoryStats) {
        
        this.startupStats = startupStats;
        this.cpuStats = cpuStats;
        this.entityStats = entityStats;
        this.ioStats = ioStats;
        this.loadBalancerStats = loadBalancerStats;
        this.memoryStats = memoryStats;
        
        // Calculate derived metrics
        this.totalTasksProcessed = calculateTotalTasks();
        this.averageProcessingTime = calculateAverageProcessingTime();
        this.cpuUtilization = calculateCPUUtilization();
        this.memoryUtilization = calculateMemoryUtilization();
        // This must run last because it reads the four fields assigned just above. Moved earlier,
        // it would see their default zeros, skip every factor and return 0.0.
        this.overallEfficiency = calculateOverallEfficiency();
    }
    
    /**
     * Adds raw counts from each present source, and startup contributes three counts. For example,
     * 1 world, 400 chunks and 20 resources plus 1,000 CPU tasks gives 1,421. If every source is
     * null the result is 0.
     */
    private long calculateTotalTasks() {
        long total = 0;
        if (startupStats != null) {
            total += startupStats.getWorldsLoaded() + startupStats.getChunksPreloaded() + startupStats.getResourcesLoaded();
        }
        if (cpuStats != null) {
            total += cpuStats.getTotalTasksProcessed();
        }
        if (entityStats != null) {
            total += entityStats.getTotalEntitiesProcessed();
        }
        if (ioStats != null) {
            total += ioStats.getTotalOperations();
        }
        return total;
    }
    
    /**
     * Takes an unweighted mean over only the sources that are present, so a startup total and
     * per-task averages count equally. For example, a startup time of 200 and a CPU average of 4
     * give (200 + 4) / 2 = 102.
     */
    private double calculateAverageProcessingTime() {
        double totalTime = 0;
        int components = 0;
        
        if (startupStats != null) {
            totalTime += startupStats.getTotalStartupTime();
            components++;
        }
        if (cpuStats != null) {
            totalTime += cpuStats.getAverageTaskTime();
            components++;
        }
        if (entityStats != null) {
            totalTime += entityStats.getAverageProcessingTime();
            components++;
        }
        if (ioStats != null) {
            totalTime += ioStats.getAverageIOTime();
            components++;
        }
        
        // With no sources present, this returns 0.0 instead of dividing by zero.
        return components > 0 ? totalTime / components : 0.0;
    }
    
    /**
     * The load balancer's live reading takes priority. The CPU manager's figure is used only when
     * the balancer stats or their current metrics are missing.
     */
    private double calculateCPUUtilization() {
        if (loadBalancerStats != null && loadBalancerStats.currentMetrics != null) {
            return loadBalancerStats.currentMetrics.cpuUsage;
        }
        if (cpuStats != null) {
            return cpuStats.getCPUUtilization();
        }
        return 0.0;
    }
    
    private double calculateMemoryUtilization() {
        if (memoryStats != null && memoryStats.currentMetrics != null) {
            // The heap ratio is multiplied by 100 so it matches the percent labels, for example
            // 0.42 becomes 42.0.
            return memoryStats.currentMetrics.getHeapUsageRatio() * 100.0;
        }
        return 0.0;
    }
    
    /**
     * Averages up to three scores on a 0 to 100 scale. A factor is skipped entirely, rather than
     * scored, when its input is zero or negative, so it does not drag the mean down.
     */
    private double calculateOverallEfficiency() {
        double efficiency = 0.0;
        int factors = 0;
        
        // CPU efficiency (lower utilization is better)
        if (cpuUtilization > 0) {
            // Utilisation above 100 is clamped to a score of 0, so this factor can never go
            // negative.
            efficiency += Math.max(0, 100.0 - cpuUtilization);
            factors++;
        }
        
        // Memory efficiency (lower utilization is better)
        if (memoryUtilization > 0) {
            efficiency += Math.max(0, 100.0 - memoryUtilization);
            factors++;
        }
        
        // Throughput efficiency (higher is better)
        if (totalTasksProcessed > 0 && averageProcessingTime > 0) {
            // Tasks per unit of average time, scaled by 10 and capped at 100. For example, 500
            // tasks with an average of 50 gives a throughput of 10, which scores the full 100.
            // With a CPU score of 70 and a memory score of 40, the overall result is (70 + 40 +
            // 100) / 3 = 70.
            double throughput = totalTasksProcessed / averageProcessingTime;
            efficiency += Math.min(100.0, throughput * 10);
            factors++;
        }
        
        return factors > 0 ? efficiency / factors : 0.0;
    }
    
    // Getters
    public ServerStartupOptimizer.StartupOptimizationStats getStartupStats() { return startupStats; }
    public AdvancedServerCPUManager.CPUStats getCpuStats() { return cpuStats; }
    public ParallelEntityProcessor.EntityProcessingStats getEntityStats() { return entityStats; }
    public AsyncIOOptimizer.IOStats getIoStats() { return ioStats; }
    public AdaptiveCPULoadBalancer.LoadBalancingStats getLoadBalancerStats() { return loadBalancerStats; }
    public AdvancedMemoryOptimizer.MemoryOptimizationStats getMemoryStats() { return memoryStats; }
    
    public long getTotalTasksProcessed() { return totalTasksProcessed; }
    public double getAverageProcessingTime() { return averageProcessingTime; }
    public double getCpuUtilization() { return cpuUtilization; }
    public double getMemoryUtilization() { return memoryUtilization; }
    public double getOverallEfficiency() { return overallEfficiency; }
    
    /**
     * The five summary lines always appear. A detail section follows only for each stats source
     * that is not null.
     */
    public String getSummaryReport() {
        StringBuilder report = new StringBuilder();
        
        report.append("=== Server Optimization Statistics ===\n");
        // The %,d pattern groups digits using the default locale, for example 1,421.
        report.append(String.format("Total Tasks Processed: %,d\n", totalTasksProcessed));
        report.append(String.format("Average Processing Time: %.2f ms\n", averageProcessingTime));
        report.append(String.format("CPU Utilization: %.1f%%\n", cpuUtilization));
        report.append(String.format("Memory Utilization: %.1f%%\n", memoryUtilization));
        report.append(String.format("Overall Efficiency: %.1f%%\n", overallEfficiency));
        
        if (startupStats != null) {
            report.append("\n--- Startup Optimization ---\n");
            report.append(String.format("Worlds Loaded: %d\n", startupStats.getWorldsLoaded()));
            report.append(String.format("Chunks Preloaded: %d\n", startupStats.getChunksPreloaded()));
            report.append(String.format("Resources Loaded: %d\n", startupStats.getResourcesLoaded()));
            // The cast is needed because %.2f only accepts floating-point arguments, and an
            // integer argument would make String.format throw.
            report.append(String.format("Total Startup Time: %.2f ms\n", (double) startupStats.getTotalStartupTime()));
        }
        
        if (cpuStats != null) {
            report.append("\n--- CPU Management ---\n");
            report.append(String.format("Active Threads: %d\n", cpuStats.getActiveThreads()));
            report.append(String.format("Queue Size: %d\n", cpuStats.getQueueSize()));
            report.append(String.format("Tasks Completed: %,d\n", cpuStats.getTasksCompleted()));
        }
        
        if (entityStats != null) {
            report.append("\n--- Entity Processing ---\n");
            report.append(String.format("Entities Processed: %,d\n", entityStats.getTotalEntitiesProcessed()));
            report.append(String.format("AI Updates: %,d\n", entityStats.getAIUpdatesProcessed()));
            report.append(String.format("Collision Checks: %,d\n", entityStats.getCollisionChecksProcessed()));
        }
        
        if (ioStats != null) {
            report.append("\n--- I/O Operations ---\n");
            report.append(String.format("Total Operations: %,d\n", ioStats.getTotalOperations()));
            report.append(String.format("Bytes Read: %,d\n", ioStats.totalBytesRead));
            report.append(String.format("Bytes Written: %,d\n", ioStats.totalBytesWritten));
        }
        
        if (memoryStats != null) {
            report.append("\n--- Memory Optimization ---\n");
            report.append(String.format("Objects Pooled: %,d\n", memoryStats.totalPooledObjects));
            // Divides by 1024 × 1024 to show the value in mebibytes, for example 3,145,728 bytes
            // prints as 3.00.
            report.append(String.format("Bytes Pooled: %.2f MB\n", memoryStats.totalBytesPooled / (1024.0 * 1024.0)));
            // The ratio is shown here as a percentage, whereas getMetricsMap stores the raw
            // fraction.
            report.append(String.format("Pool Hit Ratio: %.2f%%\n", memoryStats.getPoolHitRatio() * 100));
        }
        
        return report.toString();
    }
    
    /**
     * Returns a fresh map on every call. Keys ending in _percent hold values on the 0 to 100
     * scale, while memory_pool_hit_ratio holds a fraction. A ConcurrentHashMap rejects null
     * values, so every value put here must be non-null.
     */
    public Map<String, Object> getMetricsMap() {
        Map<String, Object> metrics = new ConcurrentHashMap<>();
        
        metrics.put("total_tasks_processed", totalTasksProcessed);
        metrics.put("average_processing_time_ms", averageProcessingTime);
        metrics.put("cpu_utilization_percent", cpuUtilization);
        metrics.put("memory_utilization_percent", memoryUtilization);
        metrics.put("overall_efficiency_percent", overallEfficiency);
        
        if (startupStats != null) {
            metrics.put("startup_worlds_loaded", startupStats.getWorldsLoaded());
            metrics.put("startup_chunks_preloaded", startupStats.getChunksPreloaded());
            metrics.put("startup_resources_loaded", startupStats.getResourcesLoaded());
            // The startup time is stored as returned by the getter, without the double conversion
            // the report applies.
            metrics.put("startup_time_ms", startupStats.getTotalStartupTime());
        }
        
        if (cpuStats != null) {
            metrics.put("cpu_active_threads", cpuStats.getActiveThreads());
            metrics.put("cpu_queue_size", cpuStats.getQueueSize());
            metrics.put("cpu_tasks_completed", cpuStats.getTasksCompleted());
        }
        
        if (entityStats != null) {
            metrics.put("entity_total_processed", entityStats.getTotalEntitiesProcessed());
            metrics.put("entity_ai_updates", entityStats.getAIUpdatesProcessed());
            metrics.put("entity_collision_checks", entityStats.getCollisionChecksProcessed());
        }
        
        if (ioStats != null) {
            metrics.put("io_total_operations", ioStats.getTotalOperations());
            metrics.put("io_bytes_read", ioStats.totalBytesRead);
            metrics.put("io_bytes_written", ioStats.totalBytesWritten);
        }
        
        if (memoryStats != null) {
            metrics.put("memory_objects_pooled", memoryStats.totalPooledObjects);
            // This is the raw byte count, not the megabyte figure shown in the summary report.
            metrics.put("memory_bytes_pooled", memoryStats.totalBytesPooled);
            metrics.put("memory_pool_hit_ratio", memoryStats.getPoolHitRatio());
        }
        
        return metrics;
    }
}
