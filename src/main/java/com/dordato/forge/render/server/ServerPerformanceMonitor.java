/*
 * Collects server health metrics in the background and turns them into snapshots, alerts and
 * advice. The game loop calls recordTick once per tick, and the gaps between calls become a
 * rolling current TPS and a lifetime average, while other code bumps named counters. A two-thread
 * daemon scheduler samples heap, GC, thread and CPU data every second into a bounded history, logs
 * a debug report every 30 seconds, and checks thresholds every 5 seconds with a per-type cooldown
 * on warnings. Shared state lives in atomics and concurrent collections, and the isActive flag
 * gates recordTick and every scheduled task, so shutdown stops updates before the scheduler is
 * drained.
 */
package com.dordato.forge.render.server;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * сервер-сайд мониторинг производительности для оптимального управления нагрузкой
 * монитор работает в фоновом режиме, собирает метрики производительности,
 * хранит историю и предоставляет рекомендации по оптимизации
 *
 * мониторинг включает:
 * - TPS (ticks per second) анализ
 * - Memory usage (heap/non-heap)
 * - GC (garbage collection) статистика
 * - Thread count и активность
 * - CPU usage (через JVM metrics)
 * - Custom server metrics (chunks, players, world saves, network packets)
 *
 */
public class ServerPerformanceMonitor {

    /**
     * Single named logger. Alerts go out at warn level; reports and per-sample errors go out only
     * at debug level.
     */
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ServerPerf");

    // мониторинг интервалы
    private static final long MONITORING_INTERVAL = 1000; // 1 секунда
    /**
     * Used both as the first delay and as the period of the report task, so the first report
     * appears 30 seconds after construction.
     */
    private static final long REPORT_INTERVAL = 30000; // 30 секунд для детальных отчетов
    /**
     * Caps the snapshot queue. At one sample per MONITORING_INTERVAL, 300 entries cover about the
     * last five minutes.
     */
    private static final int HISTORY_SIZE = 300; // 5 минут history (каждую секунду)

    // пороги для alerts
    private static final double LOW_TPS_THRESHOLD = 15.0;
    /**
     * Below 10 TPS raises the critical alert, and 10 up to 15 raises the low one.
     * LOW_TPS_THRESHOLD is also the cut-off for the TPS recommendation.
     */
    private static final double CRITICAL_TPS_THRESHOLD = 10.0;
    /**
     * Fractions of max heap. Alerts compare them directly, while recommendations compare them
     * times 100 against the percent in PerformanceStats.
     */
    private static final double HIGH_MEMORY_THRESHOLD = 0.85;
    private static final double CRITICAL_MEMORY_THRESHOLD = 0.95;

    // JVM системы метрики
    private final MemoryMXBean memoryBean;
    /**
     * Fetched once in the constructor. The GC list is summed on every sample, so collectors that
     * appear later would not be counted.
     */
    private final List<GarbageCollectorMXBean> gcBeans;
    private final ThreadMXBean threadBean;
    private final OperatingSystemMXBean osBean;
    private final RuntimeMXBean runtimeBean;

    // performance tracking
    private final AtomicLong totalTicks = new AtomicLong(0);
    /**
     * Together with totalTicks, holds the lifetime sum of tick gaps in nanoseconds; averageTPS is
     * derived from the two.
     */
    private final AtomicLong totalTickTime = new AtomicLong(0);
    /**
     * Stays at 20 until recordTick has gathered at least ten tick gaps, so early readings and
     * alerts report a healthy server.
     */
    private final AtomicReference<Double> currentTPS = new AtomicReference<>(20.0);
    /**
     * Lifetime average, recalculated by each one-second sample rather than per tick.
     */
    private final AtomicReference<Double> averageTPS = new AtomicReference<>(20.0);

    // memory metrics
    private final AtomicLong lastHeapUsed = new AtomicLong(0);
    /**
     * Last sampled heap and non-heap bytes. The alert check reads lastHeapUsed, whereas
     * getPerformanceStats queries the heap afresh.
     */
    private final AtomicLong lastNonHeapUsed = new AtomicLong(0);
    /**
     * High-water mark of sampled heap use. Nothing in this class resets it.
     */
    private final AtomicLong peakHeapUsed = new AtomicLong(0);

    // GC metrics
    private final AtomicLong totalGCTime = new AtomicLong(0);
    /**
     * Cumulative totals since JVM start, overwritten (not added to) on each sample by summing over
     * all collectors.
     */
    private final AtomicLong totalGCCount = new AtomicLong(0);

    // CPU metrics
    private final AtomicReference<Double> cpuUsage = new AtomicReference<>(0.0);
    /**
     * cpuUsage and systemLoad hold percentages of process and system CPU load. Both stay at 0 when
     * the OS bean is not the com.sun.management variant.
     */
    private final AtomicReference<Double> systemLoad = new AtomicReference<>(0.0);

    // thread metrics
    private final AtomicLong activeThreads = new AtomicLong(0);

    // history для анализа трендов
    private final ConcurrentLinkedQueue<PerformanceSnapshot> performanceHistory = new ConcurrentLinkedQueue<>();

    // custom metrics
    private final Map<String, AtomicLong> customMetrics = new ConcurrentHashMap<>();

    // monitoring state
    private final ScheduledExecutorService monitoringScheduler;
    /**
     * Gate checked first by recordTick and by every scheduled task. shutdown clears it, and
     * nothing here sets it back to true afterwards.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    /**
     * Starts at construction time, so the first recordTick gap covers the time from construction
     * to the first tick.
     */
    private volatile long lastTickTime = System.nanoTime();
    /**
     * Rolling window of the most recent tick gaps in nanoseconds, trimmed to 20 entries by
     * recordTick.
     */
    private final ConcurrentLinkedQueue<Long> recentTickTimes = new ConcurrentLinkedQueue<>();

    // performance counters
    private final Map<String, AtomicLong> performanceCounters = new ConcurrentHashMap<>();

    // alert tracking
    private final Map<String, Long> lastAlertTimes = new ConcurrentHashMap<>();
    /**
     * Applied per alert type, so a LOW_TPS warning does not delay a HIGH_MEMORY one.
     */
    private static final long ALERT_COOLDOWN = 60000; // 1 минута между одинаковыми alerts

    /**
     * Construction both sets up and starts monitoring; there is no separate start call.
     */
    public ServerPerformanceMonitor() {
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        this.gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        this.threadBean = ManagementFactory.getThreadMXBean();
        this.osBean = ManagementFactory.getOperatingSystemMXBean();
        this.runtimeBean = ManagementFactory.getRuntimeMXBean();

        // create monitoring scheduler
        this.monitoringScheduler = Executors.newScheduledThreadPool(2, r -> {
            // Every pool thread gets the same name. The daemon flag means these threads never keep
            // the JVM alive on their own. Three periodic tasks share the two threads.
            Thread thread = new Thread(r, "ServerPerf-Monitor");
            thread.setDaemon(true);
            return thread;
        });

        // initialize default metrics
        initializeMetrics();

        // start monitoring
        startMonitoring();

        // Set only after the tasks are scheduled. Any task run that sees false returns without
        // doing anything.
        isActive.set(true);
        LOGGER.info("Server performance monitor initialized - Monitoring interval: {}ms, Report interval: {}ms",
            MONITORING_INTERVAL, REPORT_INTERVAL);
    }

    /**
     * инициализация дефолтных метрик
     */
    private void initializeMetrics() {
        // server-specific metrics
        customMetrics.put("chunk_loads", new AtomicLong(0));
        // Only the names registered here can ever be updated. The incrementMetric, addToMetric and
        // setMetric methods ignore unknown names instead of adding them.
        customMetrics.put("chunk_unloads", new AtomicLong(0));
        customMetrics.put("player_joins", new AtomicLong(0));
        customMetrics.put("player_leaves", new AtomicLong(0));
        customMetrics.put("world_saves", new AtomicLong(0));
        customMetrics.put("network_packets_in", new AtomicLong(0));
        customMetrics.put("network_packets_out", new AtomicLong(0));

        // performance counters
        performanceCounters.put("lag_spikes", new AtomicLong(0));
        // These counters are read with get().incrementAndGet() elsewhere, so the keys must stay
        // spelled the same way in both places.
        performanceCounters.put("memory_warnings", new AtomicLong(0));
        performanceCounters.put("gc_events", new AtomicLong(0));
        performanceCounters.put("optimization_triggers", new AtomicLong(0));
    }

    /**
     * запуск мониторинг задач
     */
    private void startMonitoring() {
        // основное monitoring (каждую секунду)
        monitoringScheduler.scheduleAtFixedRate(
            this::collectPerformanceData,
            0,
            MONITORING_INTERVAL,
            TimeUnit.MILLISECONDS
        );

        // детальные отчеты (каждые 30 секунд)
        monitoringScheduler.scheduleAtFixedRate(
            this::generatePerformanceReport,
            REPORT_INTERVAL,
            REPORT_INTERVAL,
            TimeUnit.MILLISECONDS
        );

        // алерты (каждые 5 секунд)
        monitoringScheduler.scheduleAtFixedRate(
            this::checkPerformanceAlerts,
            5000,
            5000,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * record server tick
     */
    public void recordTick() {
        // After shutdown, ticks are ignored entirely, including the lastTickTime update.
        if (!isActive.get()) return;

        long currentTime = System.nanoTime();
        // The duration is the wall gap between consecutive calls, not the work time of a tick. At
        // a steady 20 TPS each gap is about 50,000,000 ns.
        long tickDuration = currentTime - lastTickTime;
        lastTickTime = currentTime;

        totalTicks.incrementAndGet();
        totalTickTime.addAndGet(tickDuration);

        // track recent tick times для TPS calculation
        recentTickTimes.offer(tickDuration);
        while (recentTickTimes.size() > 20) recentTickTimes.poll(); // последние 20 tick'ов

        // calculate current TPS
        if (recentTickTimes.size() >= 10) {
            // Mean of the up to 20 stored gaps. For example, an average gap of 80 ms (80,000,000
            // ns) gives 1e9 / 8e7 = 12.5 TPS.
            double avgTickTime = recentTickTimes.stream().mapToLong(Long::longValue).average().orElse(50_000_000); // 50ms в nanoseconds
            // Caps the value because gaps shorter than 50 ms would otherwise give more than 20
            // TPS. For example, a 40 ms average would give 25 TPS and is reported as 20.
            double tps = Math.min(20.0, 1_000_000_000.0 / avgTickTime); // cap at 20 TPS
            currentTPS.set(tps);

            // detect lag spikes
            if (tickDuration > 100_000_000) { // >100ms tick
                performanceCounters.get("lag_spikes").incrementAndGet();
                LOGGER.debug("Lag spike detected: {}ms tick time", tickDuration / 1_000_000);
            }
        }
    }

    /**
     * сбор данных производительности
     */
    private void collectPerformanceData() {
        if (!isActive.get()) return;

        // The catch below keeps one failed sample from ending the periodic task. A task scheduled
        // with scheduleAtFixedRate that throws stops being rescheduled.
        try {
            // memory usage
            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();

            long heapUsed = heapUsage.getUsed();
            // getMax returns -1 when the heap limit is undefined. That value flows into the
            // snapshot unchanged.
            long heapMax = heapUsage.getMax();
            long nonHeapUsed = nonHeapUsage.getUsed();

            lastHeapUsed.set(heapUsed);
            lastNonHeapUsed.set(nonHeapUsed);

            // track peak memory
            if (heapUsed > peakHeapUsed.get()) {
                // A plain check followed by set. Only the single collect task writes this field.
                peakHeapUsed.set(heapUsed);
            }

            // GC metrics
            long currentGCTime = 0;
            long currentGCCount = 0;

            for (GarbageCollectorMXBean gcBean : gcBeans) {
                currentGCTime += gcBean.getCollectionTime();
                currentGCCount += gcBean.getCollectionCount();
            }

            totalGCTime.set(currentGCTime);
            totalGCCount.set(currentGCCount);

            // thread metrics
            activeThreads.set(threadBean.getThreadCount());

            // CPU metrics (if available)
            if (osBean instanceof com.sun.management.OperatingSystemMXBean sunOsBean) {
                // The load values are fractions from 0 to 1, multiplied here to give percentages.
                // For example, 0.37 is stored as 37.0.
                cpuUsage.set(sunOsBean.getProcessCpuLoad() * 100);
                systemLoad.set(sunOsBean.getSystemCpuLoad() * 100);
            }

            // calculate average TPS
            long totalTickCount = totalTicks.get();
            if (totalTickCount > 0) {
                // Converts the mean gap from nanoseconds to seconds. For example, 1,000 ticks
                // totalling 60 s gives 0.06 s, and 1 / 0.06 ≈ 16.7 TPS.
                double avgTickTime = (double) totalTickTime.get() / totalTickCount / 1_000_000_000; // seconds
                // A total tick time of zero gives 1 / 0 = Infinity in double arithmetic, which the
                // cap turns into 20.
                double avgTPS = Math.min(20.0, 1.0 / avgTickTime);
                averageTPS.set(avgTPS);
            }

            // store performance snapshot
            PerformanceSnapshot snapshot = new PerformanceSnapshot(
                System.currentTimeMillis(),
                currentTPS.get(),
                heapUsed,
                heapMax,
                nonHeapUsed,
                currentGCTime,
                currentGCCount,
                activeThreads.get(),
                cpuUsage.get(),
                systemLoad.get()
            );

            // Appends first and then trims from the head, so the queue keeps the newest
            // HISTORY_SIZE snapshots, oldest first.
            performanceHistory.offer(snapshot);
            while (performanceHistory.size() > HISTORY_SIZE) {
                performanceHistory.poll();
            }

        } catch (Exception e) {
            LOGGER.debug("Error collecting performance data", e);
        }
    }

    /**
     * генерация детального отчета о производительности
     */
    private void generatePerformanceReport() {
        if (!isActive.get()) return;

        try {
            // Reuses the public stats path, so the report shows fresh heap figures and copied
            // metric values.
            PerformanceStats stats = getPerformanceStats();

            // log performance summary
            LOGGER.debug("Performance Report - TPS: {} (avg: {}), Memory: {}% ({} MB), " +
                        "GC: {} collections ({}ms total), Threads: {}, CPU: {}%",
                String.format("%.1f", stats.currentTPS), String.format("%.1f", stats.averageTPS),
                String.format("%.1f", stats.memoryUsagePercent), stats.heapUsedMB,
                stats.gcCount, stats.gcTime, stats.activeThreads, String.format("%.1f", stats.cpuUsage));

            // log custom metrics
            StringBuilder metricsLog = new StringBuilder("Custom metrics - ");
            // Iteration order of the concurrent map is unspecified, and the line ends with a
            // trailing comma and space.
            for (Map.Entry<String, AtomicLong> entry : customMetrics.entrySet()) {
                metricsLog.append(entry.getKey()).append(": ")
                         .append(entry.getValue().get()).append(", ");
            }
            LOGGER.debug(metricsLog.toString());

        } catch (Exception e) {
            LOGGER.debug("Error generating performance report", e);
        }
    }

    /**
     * проверка производительности и отправка alerts
     */
    private void checkPerformanceAlerts() {
        if (!isActive.get()) return;

        try {
            // Heap use comes from the last one-second sample, but the max is queried now. If the
            // max is undefined or zero, the percent is forced to 0 and no memory alert fires.
            double tps = currentTPS.get();
            long lastHeap = lastHeapUsed.get();
            long maxHeap = memoryBean.getHeapMemoryUsage().getMax();
            double memoryPercent = maxHeap > 0 ? (double) lastHeap / maxHeap : 0;

            // TPS alerts
            if (tps < CRITICAL_TPS_THRESHOLD) {
                sendAlert("CRITICAL_TPS", "Critical TPS: " + String.format("%.1f", tps) + " (< " + CRITICAL_TPS_THRESHOLD + ")");
            } else if (tps < LOW_TPS_THRESHOLD) {
                sendAlert("LOW_TPS", "Low TPS: " + String.format("%.1f", tps) + " (< " + LOW_TPS_THRESHOLD + ")");
            }

            // Memory alerts
            if (memoryPercent > CRITICAL_MEMORY_THRESHOLD) {
                sendAlert("CRITICAL_MEMORY", "Critical memory usage: " + String.format("%.1f%%", memoryPercent * 100));
                // The counter rises on every pass above the threshold, even when sendAlert's
                // cooldown suppresses the log line. At one pass per 5 s, one minute adds 12 while
                // logging once.
                performanceCounters.get("memory_warnings").incrementAndGet();
            } else if (memoryPercent > HIGH_MEMORY_THRESHOLD) {
                sendAlert("HIGH_MEMORY", "High memory usage: " + String.format("%.1f%%", memoryPercent * 100));
                performanceCounters.get("memory_warnings").incrementAndGet();
            }

            // CPU alerts
            double cpu = cpuUsage.get();
            // cpuUsage is a percent, so this fires above 90% process CPU. It never fires when CPU
            // data is unavailable and the value stays 0.
            if (cpu > 90) {
                sendAlert("HIGH_CPU", "High CPU usage: " + String.format("%.1f%%", cpu));
            }

        } catch (Exception e) {
            LOGGER.debug("Error checking performance alerts", e);
        }
    }

    /**
     * отправка alert с cooldown
     */
    private void sendAlert(String alertType, String message) {
        long currentTime = System.currentTimeMillis();
        // The map holds the last logged time per alert type, and a missing entry means the type
        // has never fired.
        Long lastAlert = lastAlertTimes.get(alertType);

        // A strict comparison means a repeat must come more than 60,000 ms after the previous
        // logged alert of the same type. Suppressed alerts do not restart the cooldown.
        if (lastAlert == null || (currentTime - lastAlert) > ALERT_COOLDOWN) {
            LOGGER.warn("PERFORMANCE ALERT [{}]: {}", alertType, message);
            lastAlertTimes.put(alertType, currentTime);
        }
    }

    /**
     * increment custom metric
     */
    public void incrementMetric(String metricName) {
        // Unknown or null-free lookups of unregistered names are silently skipped, so a misspelled
        // name loses its updates without any error.
        AtomicLong metric = customMetrics.get(metricName);
        if (metric != null) {
            metric.incrementAndGet();
        }
    }

    /**
     * add to custom metric
     */
    public void addToMetric(String metricName, long value) {
        // Negative values decrease the metric. There is no bound or overflow check.
        AtomicLong metric = customMetrics.get(metricName);
        if (metric != null) {
            metric.addAndGet(value);
        }
    }

    /**
     * set custom metric
     */
    public void setMetric(String metricName, long value) {
        // Overwrites the counter, which suits gauge-like values that are not meant to accumulate.
        AtomicLong metric = customMetrics.get(metricName);
        if (metric != null) {
            metric.set(value);
        }
    }

    /**
     * получение текущей статистики производительности
     */
    public PerformanceStats getPerformanceStats() {
        // Получаем актуальные данные из памяти
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();

        // Queried fresh here rather than taken from the last sample, so this figure can differ
        // from the one used by the alert check.
        long currentHeapUsed = heapUsage.getUsed();
        long maxHeap = heapUsage.getMax();
        // A zero or undefined max heap gives 0%, which avoids a division by zero.
        double memPercent = maxHeap > 0 ? (double) currentHeapUsed / maxHeap : 0;

        // Копируем состояния custom метрик
        Map<String, Long> currentCustomMetrics = new ConcurrentHashMap<>();
        // Copies the current values into a new map, so callers get numbers that later updates do
        // not change. Each entry is still read separately, not as one atomic snapshot.
        for (Map.Entry<String, AtomicLong> entry : customMetrics.entrySet()) {
            currentCustomMetrics.put(entry.getKey(), entry.getValue().get());
        }

        // Получаем текущие показатели counters
        Map<String, Long> currentCounters = new ConcurrentHashMap<>();
        for (Map.Entry<String, AtomicLong> entry : performanceCounters.entrySet()) {
            currentCounters.put(entry.getKey(), entry.getValue().get());
        }

        // Byte counts are converted to MB by integer division, which truncates. For example,
        // 1,572,864 bytes becomes 1 MB, and an undefined max of -1 becomes 0 MB.
        return new PerformanceStats(
            isActive.get(),
            currentTPS.get(),
            averageTPS.get(),
            currentHeapUsed / (1024 * 1024), // в MB
            maxHeap / (1024 * 1024), // в MB
            memPercent * 100,
            lastNonHeapUsed.get() / (1024 * 1024), // в MB
            totalGCTime.get(),
            totalGCCount.get(),
            activeThreads.get(),
            cpuUsage.get(),
            systemLoad.get(),
            totalTicks.get(),
            runtimeBean.getUptime(),
            currentCustomMetrics,
            currentCounters,
            new ArrayList<>(performanceHistory)
        );
    }

    /**
     * получение рекомендаций по оптимизации на основе текущих метрик
     */
    public List<String> getOptimizationRecommendations() {
        List<String> recommendations = new ArrayList<>();
        // Builds on a fresh stats copy. An empty list means no threshold was crossed.
        PerformanceStats stats = getPerformanceStats();

        // TPS analysis
        if (stats.currentTPS < LOW_TPS_THRESHOLD) {
            recommendations.add("Server TPS is low (" + String.format("%.1f", stats.currentTPS) +
                "). Consider reducing view distance, entity limits, or chunk loading.");
        }

        // Memory analysis
        if (stats.memoryUsagePercent > HIGH_MEMORY_THRESHOLD * 100) {
            recommendations.add("Memory usage is high (" + String.format("%.1f%%", stats.memoryUsagePercent) +
                "). Consider increasing heap size or reducing loaded chunks.");
        }

        // GC analysis
        if (stats.gcTime > 1000 && stats.gcCount > 0) { // >1 секунда GC time
            // Mean pause per collection in ms. For example, 3,000 ms over 40 collections gives 75
            // ms, which exceeds 50 and adds the advice.
            double avgGCTime = (double) stats.gcTime / stats.gcCount;
            if (avgGCTime > 50) { // >50ms average GC time
                recommendations.add("Garbage collection is taking too long (avg: " +
                    String.format("%.1f", avgGCTime) + "ms). Consider tuning GC parameters.");
            }
        }

        // CPU analysis
        if (stats.cpuUsage > 80) {
            recommendations.add("CPU usage is high (" + String.format("%.1f%%", stats.cpuUsage) +
                "). Consider optimizing server operations or reducing player count.");
        }

        // Thread analysis
        if (stats.activeThreads > 100) {
            recommendations.add("High thread count (" + stats.activeThreads +
                "). Consider reviewing thread pool configurations.");
        }

        return recommendations;
    }

    /**
     * выключение мониторинг монитора
     */
    public void shutdown() {
        try {
            // Cleared first so that task runs still in flight and later recordTick calls return
            // early instead of refilling the cleared queues.
            isActive.set(false);
            LOGGER.info("Shutting down server performance monitor...");

            // очистка history для освобождения памяти
            performanceHistory.clear();
            // Custom metrics and counters are kept, so getPerformanceStats still reports them
            // after shutdown, with an empty history.
            recentTickTimes.clear();
            lastAlertTimes.clear();

            // выключение планировщика
            monitoringScheduler.shutdown();
            // Waits up to 5 seconds for running tasks to finish and then interrupts them. An
            // interruption of this wait lands in the catch below.
            if (!monitoringScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                monitoringScheduler.shutdownNow();
            }

            LOGGER.info("Server performance monitor shutdown complete");

        } catch (Exception e) {
            LOGGER.error("Error during performance monitor shutdown", e);
        }
    }

    /**
     * performance snapshot для анализа трендов
     */
    public static class PerformanceSnapshot {
        /**
         * Wall-clock milliseconds at the time of the sample.
         */
        public final long timestamp;
        /**
         * Current TPS at sample time; it reads 20 until ten ticks have been recorded.
         */
        public final double tps;
        public final long heapUsed;
        /**
         * Raw bytes; -1 if the heap limit is undefined.
         */
        public final long heapMax;
        public final long nonHeapUsed;
        /**
         * gcTime and gcCount are cumulative JVM totals, so the difference between two snapshots
         * gives the GC activity between them.
         */
        public final long gcTime;
        public final long gcCount;
        public final long activeThreads;
        /**
         * cpuUsage and systemLoad are percentages, and they are 0 where the CPU bean is
         * unavailable.
         */
        public final double cpuUsage;
        public final double systemLoad;

        /**
         * Immutable record of one sample, built only by the one-second collect task.
         */
        public PerformanceSnapshot(long timestamp, double tps, long heapUsed, long heapMax,
                                 long nonHeapUsed, long gcTime, long gcCount, long activeThreads,
                                 double cpuUsage, double systemLoad) {
            this.timestamp = timestamp;
            this.tps = tps;
            this.heapUsed = heapUsed;
            this.heapMax = heapMax;
            this.nonHeapUsed = nonHeapUsed;
            this.gcTime = gcTime;
            this.gcCount = gcCount;
            this.activeThreads = activeThreads;
            this.cpuUsage = cpuUsage;
            this.systemLoad = systemLoad;
        }
    }

    /**
     * comprehensive performance statistics
     */
    public static class PerformanceStats {
        public final boolean isActive;
        public final double currentTPS;
        public final double averageTPS;
        /**
         * Sizes are in whole MB, truncated by integer division.
         */
        public final long heapUsedMB;
        public final long heapMaxMB;
        /**
         * Percent from 0 to 100 of max heap, computed from a fresh heap reading; 0 when the max is
         * unknown.
         */
        public final double memoryUsagePercent;
        public final long nonHeapUsedMB;
        /**
         * Cumulative GC milliseconds and collection count across all collectors.
         */
        public final long gcTime;
        public final long gcCount;
        public final long activeThreads;
        public final double cpuUsage;
        public final double systemLoad;
        public final long totalTicks;
        /**
         * JVM uptime in milliseconds as reported by RuntimeMXBean.
         */
        public final long uptime;
        /**
         * Both maps are copies made by getPerformanceStats, keyed by the metric and counter names
         * registered at construction.
         */
        public final Map<String, Long> customMetrics;
        public final Map<String, Long> performanceCounters;
        /**
         * Copy of the snapshot queue, oldest first, with at most HISTORY_SIZE entries; empty after
         * shutdown.
         */
        public final List<PerformanceSnapshot> history;

        /**
         * Plain holder that assigns each argument unchanged. All unit conversion happens in
         * getPerformanceStats before this constructor is called.
         */
        public PerformanceStats(boolean isActive, double currentTPS, double averageTPS,
                               long heapUsedMB, long heapMaxMB, double memoryUsagePercent,
                               long nonHeapUsedMB, long gcTime, long gcCount, long activeThreads,
                               double cpuUsage, double systemLoad, long totalTicks, long uptime,
                               Map<String, Long> customMetrics, Map<String, Long> performanceCounters,
                               List<PerformanceSnapshot> history) {
            this.isActive = isActive;
            this.currentTPS = currentTPS;
            this.averageTPS = averageTPS;
            this.heapUsedMB = heapUsedMB;
            this.heapMaxMB = heapMaxMB;
            this.memoryUsagePercent = memoryUsagePercent;
            this.nonHeapUsedMB = nonHeapUsedMB;
            this.gcTime = gcTime;
            this.gcCount = gcCount;
            this.activeThreads = activeThreads;
            this.cpuUsage = cpuUsage;
            this.systemLoad = systemLoad;
            this.totalTicks = totalTicks;
            this.uptime = uptime;
            this.customMetrics = customMetrics;
            this.performanceCounters = performanceCounters;
            this.history = history;
        }
    }
}
