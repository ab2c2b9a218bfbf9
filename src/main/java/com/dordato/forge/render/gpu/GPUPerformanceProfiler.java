/*
 * Measures the GPU time of named draw commands with OpenGL timer queries and the CPU wall time of
 * frames, then rolls them up into averages, FPS and bottleneck shares. initialize must run first,
 * on a thread with a current GL context: it reads extension flags, pre-allocates query objects and
 * schedules a 100 ms background task that refreshes per-command averages and tallies bottleneck
 * ticks. Callers bracket work with begin/endCommandProfiling and begin/endFrameProfiling. Ended
 * queries wait in a pending queue that each endCommandProfiling drains, recording available
 * results per command and per thread before their query names return to the pool. A read-write
 * lock guards the profile maps between the recording thread, the scheduler thread and
 * getPerformanceStats, which returns a snapshot.
 */
package com.dordato.forge.render.gpu;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * GPU Performance Profiler for DordatoForge.
 * 
 * Provides performance monitoring, profiling, and analysis
 * for GPU operations including command timing, frame timing, and bottleneck detection.
 */
public class GPUPerformanceProfiler {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Profiling constants
    private static final int MAX_FRAME_SAMPLES = 1000;
    /**
     * Cap on retained samples per command; CommandProfileData.addSample drops the oldest beyond
     * this, so averages cover at most the latest 10000 results.
     */
    private static final int MAX_COMMAND_SAMPLES = 10000;
    /**
     * Period of the scheduled updateProfileStats task, used as both initial delay and interval;
     * each tick can add one count to a bottleneck tally.
     */
    private static final long PROFILING_INTERVAL_MS = 100;
    
    // Performance data
    private final Map<String, CommandProfileData> commandProfiles = new ConcurrentHashMap<>();
    /**
     * Bounded to MAX_FRAME_SAMPLES by endFrameProfiling, oldest first; the averages come from
     * running totals, not from this queue.
     */
    private final Queue<FrameProfileData> frameHistory = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by the id of the thread that recorded a result, which is the thread calling
     * endCommandProfiling.
     */
    private final Map<Long, ThreadProfileData> threadProfiles = new ConcurrentHashMap<>();
    
    // OpenGL queries
    private final Map<String, Integer> activeQueries = new ConcurrentHashMap<>();
    /**
     * Recycled query names, seeded with 100 at initialize and refilled as results are collected;
     * it grows when beginCommandProfiling has to generate extra names.
     */
    private final Queue<Integer> queryPool = new ConcurrentLinkedQueue<>();
    // Ended queries whose results are read on the GL thread once available
    private final Queue<Map.Entry<String, Integer>> pendingResults = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queryIdCounter = new AtomicInteger(0);
    
    // Timing data
    private final AtomicLong totalFrameTime = new AtomicLong(0);
    private final AtomicLong totalGPUTime = new AtomicLong(0);
    private final AtomicLong totalCPUTime = new AtomicLong(0);
    /**
     * Incremented by beginFrameProfiling; it is the divisor for average frame time and the number
     * stamped on each frame record.
     */
    private final AtomicInteger frameCount = new AtomicInteger(0);
    // Start timestamp of the frame currently being profiled
    private final AtomicLong frameStartTimestamp = new AtomicLong(0);
    
    // Performance metrics
    private final AtomicLong gpuBottleneckTime = new AtomicLong(0);
    private final AtomicLong cpuBottleneckTime = new AtomicLong(0);
    private final AtomicLong memoryBottleneckTime = new AtomicLong(0);
    
    // Profiling scheduler
    private final ScheduledExecutorService profilerExecutor = Executors.newSingleThreadScheduledExecutor(
        r -> new Thread(r, "GPU-Performance-Profiler")
    );
    
    // Synchronization
    private final ReentrantReadWriteLock profileLock = new ReentrantReadWriteLock();
    
    // OpenGL capabilities
    private boolean timerQuerySupported = false;
    private boolean occlusionQuerySupported = false;
    private boolean pipelineStatsSupported = false;
    
    /**
     * Initialize the performance profiler.
     */
    public void initialize() {
        // Order matters: the capability flags must be set before the pool is filled, since
        // initializeQueryPool allocates only when timer queries are supported. Any failure is
        // logged and swallowed, so later steps such as scheduling may not run.
        try {
            // Detect OpenGL capabilities
            detectGPUCapabilities();
            
            // Initialize query pool
            initializeQueryPool();
            
            // Start profiling
            startProfiling();
            
            LOGGER.info("GPU Performance Profiler initialized - Timer queries: {}, Occlusion queries: {}, Pipeline stats: {}", 
                timerQuerySupported, occlusionQuerySupported, pipelineStatsSupported);
            
        } catch (Exception e) {
            LOGGER.error("Failed to initialize GPU Performance Profiler", e);
        }
    }
    
    /**
     * Detect GPU capabilities for profiling.
     */
    private void detectGPUCapabilities() {
        // GL.getCapabilities reads the context current on the calling thread, so this must run
        // where a GL context is current.
        timerQuerySupported = GL.getCapabilities().GL_ARB_timer_query ||
                             GL.getCapabilities().GL_EXT_timer_query;
        occlusionQuerySupported = GL.getCapabilities().GL_ARB_occlusion_query;
        pipelineStatsSupported = GL.getCapabilities().GL_ARB_pipeline_statistics_query;
        
        LOGGER.info("GPU profiling capabilities - Timer: {}, Occlusion: {}, Pipeline: {}", 
            timerQuerySupported, occlusionQuerySupported, pipelineStatsSupported);
    }
    
    /**
     * Initialize the query pool.
     */
    private void initializeQueryPool() {
        if (timerQuerySupported) {
            // Pre-allocate timer queries
            for (int i = 0; i < 100; i++) {
                int queryId = GL15.glGenQueries();
                queryPool.offer(queryId);
            }
            
            LOGGER.info("Initialized query pool with {} timer queries", queryPool.size());
        }
    }
    
    /**
     * Start the profiling process.
     */
    private void startProfiling() {
        // The task runs on the profiler's own thread, not the GL thread, so it touches only
        // Java-side data under the write lock and issues no GL calls.
        profilerExecutor.scheduleAtFixedRate(
            this::updateProfileStats,
            PROFILING_INTERVAL_MS,
            PROFILING_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        );
        
        LOGGER.info("GPU performance profiling started");
    }
    
    /**
     * Begin profiling a drawing command.
     */
    public void beginCommandProfiling(String commandName) {
        if (!timerQuerySupported) return;
        
        try {
            // Reuse a pooled name when one is left; otherwise generate a fresh one, which joins
            // the pool once its result is collected.
            Integer queryId = queryPool.poll();
            if (queryId == null) {
                queryId = GL15.glGenQueries();
            }
            
            // Keyed by command name, so beginning the same name twice before its end replaces the
            // first query id in the map.
            activeQueries.put(commandName, queryId);
            GL33.glBeginQuery(GL33.GL_TIME_ELAPSED, queryId);
            
        } catch (Exception e) {
            LOGGER.debug("Error beginning command profiling for {}", commandName, e);
        }
    }
    
    /**
     * End profiling a drawing command.
     */
    public void endCommandProfiling(String commandName) {
        if (!timerQuerySupported) return;
        
        try {
            // Removing the entry pairs this end with its begin; an unknown name skips glEndQuery
            // but still drains pending results below.
            Integer queryId = activeQueries.remove(commandName);
            if (queryId != null) {
                // glEndQuery takes only the target, closing whichever GL_TIME_ELAPSED query is
                // active on the context.
                GL33.glEndQuery(GL33.GL_TIME_ELAPSED);
                
                // Queue result collection on the GL thread
                pendingResults.offer(new AbstractMap.SimpleImmutableEntry<>(commandName, queryId));
            }
            // Results are polled rather than waited on, so a query ended now is usually collected
            // on a later end call, once the GPU has finished it.
            collectPendingResults();
            
        } catch (Exception e) {
            LOGGER.debug("Error ending command profiling for {}", commandName, e);
        }
    }
    
    /**
     * Collect results of pending queries that are available; must run on the GL thread.
     */
    private void collectPendingResults() {
        // Only the entries present at the start are visited; collectQueryResult re-offers unready
        // ones to the tail, and without this bound the loop would keep polling them.
        int count = pendingResults.size();
        for (int i = 0; i < count; i++) {
            Map.Entry<String, Integer> entry = pendingResults.poll();
            if (entry == null) break;
            collectQueryResult(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Collect query result once available.
     */
    private void collectQueryResult(String commandName, int queryId) {
        try {
            // Checking availability first keeps glGetQueryObjecti64 from stalling until the GPU
            // finishes; a GL_TRUE result reads as 1.
            int available = GL15.glGetQueryObjecti(queryId, GL15.GL_QUERY_RESULT_AVAILABLE);
            if (available == 1) {
                // GL_TIME_ELAPSED results are in nanoseconds, the same unit as the System.nanoTime
                // frame timings.
                long timeNanos = GL33.glGetQueryObjecti64(queryId, GL15.GL_QUERY_RESULT);
                recordCommandTime(commandName, timeNanos);
                
                // Return query to pool
                queryPool.offer(queryId);
            } else {
                // Query not ready yet, keep it pending
                pendingResults.offer(new AbstractMap.SimpleImmutableEntry<>(commandName, queryId));
            }
            
        } catch (Exception e) {
            LOGGER.debug("Error collecting query result for {}", commandName, e);
            // On error the name goes back to the pool and that sample is dropped.
            queryPool.offer(queryId);
        }
    }
    
    /**
     * Record command execution time.
     */
    private void recordCommandTime(String commandName, long timeNanos) {
        // The write lock keeps these updates from interleaving with updateProfileStats and from
        // being seen half-done by getPerformanceStats.
        profileLock.writeLock().lock();
        try {
            CommandProfileData profile = commandProfiles.computeIfAbsent(commandName, 
                k -> new CommandProfileData(commandName));
            
            profile.addSample(timeNanos);
            
            // Update thread profile
            long threadId = Thread.currentThread().getId();
            // The id is the caller's, so every sample collected through endCommandProfiling lands
            // under that thread's entry.
            ThreadProfileData threadProfile = threadProfiles.computeIfAbsent(threadId, 
                k -> new ThreadProfileData(threadId));
            threadProfile.addCommandTime(commandName, timeNanos);
            
        } finally {
            profileLock.writeLock().unlock();
        }
    }
    
    /**
     * Begin profiling a frame.
     */
    public void beginFrameProfiling() {
        long currentTime = System.nanoTime();
        new FrameProfileData(frameCount.incrementAndGet(), currentTime);
        
        // endFrameProfiling subtracts this value; if it runs with no begin, the start is 0 and the
        // whole nanoTime reading counts as the frame.
        frameStartTimestamp.set(currentTime);
    }
    
    /**
     * End profiling a frame.
     */
    public void endFrameProfiling() {
        long frameEndTime = System.nanoTime();
        long frameStartTime = frameStartTimestamp.get();
        // Example: a start of 1,000,000 and an end of 17,666,666 give a duration of 16,666,666 ns.
        long frameDuration = frameEndTime - frameStartTime;
        
        // Create frame data
        FrameProfileData frameData = new FrameProfileData(frameCount.get(), frameStartTime);
        // The record reuses the current frameCount, which equals the number from the last
        // beginFrameProfiling when calls are paired.
        frameData.setFrameTime(frameDuration);
        
        // Add to history
        frameHistory.offer(frameData);
        // Trimming after the offer keeps at most MAX_FRAME_SAMPLES records by dropping the oldest.
        while (frameHistory.size() > MAX_FRAME_SAMPLES) {
            frameHistory.poll();
        }
        
        // Update total frame time
        totalFrameTime.addAndGet(frameDuration);
    }
    
    /**
     * Update profiling statistics.
     */
    private void updateProfileStats() {
        // Runs every PROFILING_INTERVAL_MS on the profiler thread; the write lock keeps
        // recordCommandTime and resetStats out while averages and tallies change.
        profileLock.writeLock().lock();
        try {
            // Update command profiles
            for (CommandProfileData profile : commandProfiles.values()) {
                // Refreshes the cached avgTime that getAvgTime returns; between ticks that value
                // lags the latest samples.
                profile.updateStatistics();
            }
            
            // Update thread profiles
            for (ThreadProfileData profile : threadProfiles.values()) {
                profile.updateStatistics();
            }
            
            // Detect bottlenecks
            detectBottlenecks();
            
        } finally {
            profileLock.writeLock().unlock();
        }
    }
    
    /**
     * Detect performance bottlenecks.
     */
    private void detectBottlenecks() {
        // Simple bottleneck detection based on timing ratios
        long avgFrameTime = getAverageFrameTime();
        // This is an average per command sample, not per frame: commands of 2 ms and 4 ms average
        // to 3 ms, however many frames they span.
        long avgGPUTime = getAverageGPUTime();
        // Example: a frame average of 10 ms and a GPU average of 7 ms give CPU 3 ms, and 7 > 4.5
        // counts a GPU tick. At 5 ms and 5 ms neither branch fires.
        long avgCPUTime = avgFrameTime - avgGPUTime;
        
        // GPU bottleneck if GPU time is significantly higher
        if (avgGPUTime > avgCPUTime * 1.5) {
            gpuBottleneckTime.incrementAndGet();
        }
        // CPU bottleneck if CPU time is significantly higher
        else if (avgCPUTime > avgGPUTime * 1.5) {
            // The tallies count scheduler ticks, not time; a tick where both averages are zero
            // adds to neither.
            cpuBottleneckTime.incrementAndGet();
        }
    }
    
    /**
     * Get comprehensive performance statistics.
     */
    public GPUPerformanceStats getPerformanceStats() {
        // The read lock lets snapshots run together but waits for any write in progress by the
        // recorder, scheduler or resetStats.
        profileLock.readLock().lock();
        try {
            // The maps are copied into new ConcurrentHashMap instances, but the profile objects
            // inside are shared, so their totals keep changing after return.
            return new GPUPerformanceStats(
                frameCount.get(),
                getAverageFrameTime(),
                getAverageGPUTime(),
                getAverageCPUTime(),
                getCurrentFPS(),
                new ConcurrentHashMap<>(commandProfiles),
                new ConcurrentHashMap<>(threadProfiles),
                getBottleneckAnalysis()
            );
        } finally {
            profileLock.readLock().unlock();
        }
    }
    
    /**
     * Get average frame time.
     */
    private long getAverageFrameTime() {
        int frames = frameCount.get();
        if (frames == 0) return 0;
        
        // Integer division in nanoseconds. frameCount counts begun frames, so a begin without its
        // end adds to the divisor but not to the total.
        return totalFrameTime.get() / frames;
    }
    
    /**
     * Get average GPU time.
     */
    private long getAverageGPUTime() {
        long totalGPU = 0;
        int samples = 0;
        
        // Sums over each command's retained window, so the divisor is the total number of retained
        // samples across all commands.
        for (CommandProfileData profile : commandProfiles.values()) {
            totalGPU += profile.getTotalTime();
            samples += profile.getSampleCount();
        }
        
        return samples > 0 ? totalGPU / samples : 0;
    }
    
    /**
     * Get average CPU time.
     */
    private long getAverageCPUTime() {
        // Frame average minus GPU average; it goes negative when the per-sample GPU average
        // exceeds the frame average.
        return getAverageFrameTime() - getAverageGPUTime();
    }
    
    /**
     * Get current FPS.
     */
    private double getCurrentFPS() {
        long avgFrameTime = getAverageFrameTime();
        if (avgFrameTime == 0) return 0.0;
        
        // Nanoseconds per second divided by nanoseconds per frame: an average of 16,666,666 ns
        // gives about 60.0.
        return 1_000_000_000.0 / avgFrameTime;
    }
    
    /**
     * Get bottleneck analysis.
     */
    private BottleneckAnalysis getBottleneckAnalysis() {
        // A zero total covers a fresh or reset profiler and returns all zeros instead of dividing
        // by zero.
        long total = gpuBottleneckTime.get() + cpuBottleneckTime.get() + memoryBottleneckTime.get();
        if (total == 0) return new BottleneckAnalysis(0.0, 0.0, 0.0);
        
        // These are shares of ticks: GPU 30, CPU 10 and memory 0 give 75%, 25% and 0%.
        double gpuPercent = (double) gpuBottleneckTime.get() / total * 100.0;
        double cpuPercent = (double) cpuBottleneckTime.get() / total * 100.0;
        double memoryPercent = (double) memoryBottleneckTime.get() / total * 100.0;
        
        return new BottleneckAnalysis(gpuPercent, cpuPercent, memoryPercent);
    }
    
    /**
     * Reset all performance statistics.
     */
    public void resetStats() {
        profileLock.writeLock().lock();
        try {
            commandProfiles.clear();
            threadProfiles.clear();
            frameHistory.clear();
            // frameStartTimestamp is left as is, so a frame begun before the reset still ends with
            // its original start.
            frameCount.set(0);
            totalFrameTime.set(0);
            totalGPUTime.set(0);
            totalCPUTime.set(0);
            gpuBottleneckTime.set(0);
            cpuBottleneckTime.set(0);
            memoryBottleneckTime.set(0);
            
            LOGGER.info("GPU performance statistics reset");
        } finally {
            profileLock.writeLock().unlock();
        }
    }
    
    /**
     * Shutdown the performance profiler.
     */
    public void shutdown() {
        LOGGER.info("Shutting down GPU Performance Profiler...");
        
        // Shutdown profiling executor
        profilerExecutor.shutdown();
        try {
            // Waits up to five seconds for a running tick to finish before forcing a stop.
            if (!profilerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                profilerExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            profilerExecutor.shutdownNow();
            // Restores the interrupt flag so callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
        
        // Delete OpenGL queries
        while (!queryPool.isEmpty()) {
            Integer queryId = queryPool.poll();
            if (queryId != null) {
                // Deletion is a GL call, so shutdown must run where the context is current.
                GL15.glDeleteQueries(queryId);
            }
        }
        
        // Clear data
        commandProfiles.clear();
        threadProfiles.clear();
        frameHistory.clear();
        
        LOGGER.info("GPU Performance Profiler shutdown complete");
    }
    
    /**
     * Command profile data container.
     */
    public static class CommandProfileData {
        private final String commandName;
        private final Queue<Long> samples = new ConcurrentLinkedQueue<>();
        private final AtomicLong totalTime = new AtomicLong(0);
        private final AtomicInteger sampleCount = new AtomicInteger(0);
        /**
         * Starts at Long.MAX_VALUE so the first sample always sets it; until then getMinTime
         * returns that value.
         */
        private volatile long minTime = Long.MAX_VALUE;
        private volatile long maxTime = 0;
        /**
         * Cached average, set only by updateStatistics.
         */
        private volatile long avgTime = 0;
        
        public CommandProfileData(String commandName) {
            this.commandName = commandName;
        }
        
        public void addSample(long timeNanos) {
            samples.offer(timeNanos);
            totalTime.addAndGet(timeNanos);
            sampleCount.incrementAndGet();
            
            // Update min/max
            if (timeNanos < minTime) minTime = timeNanos;
            // Min and max cover every sample ever added, including ones later trimmed from the
            // window. These check-then-set updates run under recordCommandTime's write lock in
            // this class.
            if (timeNanos > maxTime) maxTime = timeNanos;
            
            // Limit sample count
            while (samples.size() > MAX_COMMAND_SAMPLES) {
                Long removed = samples.poll();
                if (removed != null) {
                    totalTime.addAndGet(-removed);
                    sampleCount.decrementAndGet();
                }
            }
        }
        
        public void updateStatistics() {
            int count = sampleCount.get();
            if (count > 0) {
                // Example: 3 samples totalling 9,000,000 ns give 3,000,000; with no samples the
                // previous value stays.
                avgTime = totalTime.get() / count;
            }
        }
        
        public String getCommandName() { return commandName; }
        public long getTotalTime() { return totalTime.get(); }
        public int getSampleCount() { return sampleCount.get(); }
        public long getMinTime() { return minTime; }
        public long getMaxTime() { return maxTime; }
        public long getAvgTime() { return avgTime; }
    }
    
    /**
     * Thread profile data container.
     */
    public static class ThreadProfileData {
        private final long threadId;
        private final Map<String, AtomicLong> commandTimes = new ConcurrentHashMap<>();
        private final AtomicLong totalTime = new AtomicLong(0);
        private final AtomicInteger commandCount = new AtomicInteger(0);
        
        public ThreadProfileData(long threadId) {
            this.threadId = threadId;
        }
        
        public void addCommandTime(String commandName, long timeNanos) {
            // Per-command sums for this thread, with no sample cap, unlike CommandProfileData.
            commandTimes.computeIfAbsent(commandName, k -> new AtomicLong(0))
                .addAndGet(timeNanos);
            totalTime.addAndGet(timeNanos);
            commandCount.incrementAndGet();
        }
        
        public void updateStatistics() {
        }
        
        public long getThreadId() { return threadId; }
        public long getTotalTime() { return totalTime.get(); }
        public int getCommandCount() { return commandCount.get(); }
        /**
         * Returns a new map, but its AtomicLong values are the live counters.
         */
        public Map<String, AtomicLong> getCommandTimes() { return new ConcurrentHashMap<>(commandTimes); }
    }
    
    /**
     * Frame profile data container.
     */
    public static class FrameProfileData {
        private final int frameNumber;
        private final long startTime;
        private long frameTime;
        private long gpuTime;
        private long cpuTime;
        
        public FrameProfileData(int frameNumber, long startTime) {
            this.frameNumber = frameNumber;
            this.startTime = startTime;
        }
        
        public void setFrameTime(long frameTime) { this.frameTime = frameTime; }
        public void setGpuTime(long gpuTime) { this.gpuTime = gpuTime; }
        public void setCpuTime(long cpuTime) { this.cpuTime = cpuTime; }
        
        public int getFrameNumber() { return frameNumber; }
        public long getStartTime() { return startTime; }
        public long getFrameTime() { return frameTime; }
        public long getGpuTime() { return gpuTime; }
        public long getCpuTime() { return cpuTime; }
    }
    
    /**
     * Performance statistics container.
     */
    public static class GPUPerformanceStats {
        public final int totalFrames;
        public final long averageFrameTime;
        /**
         * Average over command samples rather than frames, in nanoseconds.
         */
        public final long averageGPUTime;
        public final long averageCPUTime;
        public final double currentFPS;
        public final Map<String, CommandProfileData> commandProfiles;
        public final Map<Long, ThreadProfileData> threadProfiles;
        public final BottleneckAnalysis bottleneckAnalysis;
        
        public GPUPerformanceStats(int totalFrames, long averageFrameTime, long averageGPUTime, 
                                 long averageCPUTime, double currentFPS, Map<String, CommandProfileData> commandProfiles,
                                 Map<Long, ThreadProfileData> threadProfiles, BottleneckAnalysis bottleneckAnalysis) {
            this.totalFrames = totalFrames;
            this.averageFrameTime = averageFrameTime;
            this.averageGPUTime = averageGPUTime;
            this.averageCPUTime = averageCPUTime;
            this.currentFPS = currentFPS;
            this.commandProfiles = commandProfiles;
            this.threadProfiles = threadProfiles;
            this.bottleneckAnalysis = bottleneckAnalysis;
        }
    }
    
    /**
     * Bottleneck analysis container.
     */
    public static class BottleneckAnalysis {
        /**
         * Each value is that category's share of bottleneck ticks, from 0 to 100.
         */
        public final double gpuBottleneckPercentage;
        public final double cpuBottleneckPercentage;
        public final double memoryBottleneckPercentage;
        
        public BottleneckAnalysis(double gpuBottleneckPercentage, double cpuBottleneckPercentage, 
                                double memoryBottleneckPercentage) {
            this.gpuBottleneckPercentage = gpuBottleneckPercentage;
            this.cpuBottleneckPercentage = cpuBottleneckPercentage;
            this.memoryBottleneckPercentage = memoryBottleneckPercentage;
        }
        
        /**
         * Ties fall through the strict comparisons: GPU and CPU both at 50 with memory at 0 give
         * "CPU", and all three at 0.0 give "Memory".
         */
        public String getPrimaryBottleneck() {
            if (gpuBottleneckPercentage > cpuBottleneckPercentage && 
                gpuBottleneckPercentage > memoryBottleneckPercentage) {
                return "GPU";
            } else if (cpuBottleneckPercentage > memoryBottleneckPercentage) {
                return "CPU";
            } else {
                return "Memory";
            }
        }
    }
}
