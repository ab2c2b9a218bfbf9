/*
 * Builds a tabbed statistics screen over three collaborators: an optimizer, a memory profiler and
 * a resource interceptor. Setup adds the tab, refresh, clear and close buttons and loads the data
 * once. After that, each drawing pass checks a one-second timer. When the timer has run out, it
 * records a PerformanceSnapshot into a bounded history and rebuilds five cached report strings.
 * Drawing only splits and colors the cached string for the selected tab, so the collaborators are
 * queried at most about once a second. The History tab adds a memory line graph drawn from the
 * snapshots.
 */
package com.dordato.forge.tacz;

import com.dordato.forge.DordatoMod;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * TACZ Performance Dashboard
 * Provides detailed performance metrics and statistics
 */
public class TACZPerformanceDashboard extends Screen {
    
    /**
     * The collaborators passed to the constructor are kept for the life of the screen and queried
     * again on every data rebuild.
     */
    private final TACZOptimizer taczOptimizer;
    private final TACZMemoryProfiler memoryProfiler;
    private final TACZResourceInterceptor resourceInterceptor;
    
    /**
     * Index into TAB_NAMES. The tab buttons set it, and renderTabContent switches on it. A value
     * outside 0..4 would draw no content.
     */
    private int currentTab = 0;
    /**
     * The number of names sets both the number of tab buttons and the horizontal centering math in
     * setup and in the indicator drawing.
     */
    private static final String[] TAB_NAMES = {"Overview", "Memory", "Performance", "Resources", "History"};
    
    /**
     * Starting at 0 makes the first drawing pass rebuild the data even though setup already did.
     * As a result, two snapshots land in the history almost at once.
     */
    private long lastUpdateTime = 0;
    /**
     * Milliseconds that must pass, strictly more than, between automatic rebuilds in the drawing
     * method.
     */
    private static final long UPDATE_INTERVAL = 1000; // 1 second
    
    // Cached data
    private String cachedOverviewData = "";
    /**
     * Each string holds one tab's report as newline-separated lines. Each is replaced as a whole
     * on rebuild and emptied by shutdown.
     */
    private String cachedMemoryData = "";
    private String cachedPerformanceData = "";
    private String cachedResourceData = "";
    private String cachedHistoryData = "";
    
    // Historical data
    private final List<PerformanceSnapshot> performanceHistory = new ArrayList<>();
    /**
     * Cap on stored snapshots. Once it is exceeded, the oldest entries are dropped first, so the
     * graph always covers the most recent 100 captures.
     */
    private static final int MAX_HISTORY_SIZE = 100;
    
    // Formatting
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.00");
    /**
     * Grouped number patterns: for example, 1234567.891 becomes "1,234,567.89" with DECIMAL_FORMAT
     * and "1,234,568" with INTEGER_FORMAT.
     */
    private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("#,##0");
    /**
     * Hour-minute-second pattern applied to snapshot times in the History report.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    
    /**
     * Only stores the collaborators. Buttons and data are created later, in the setup method.
     */
    public TACZPerformanceDashboard(TACZOptimizer taczOptimizer, TACZMemoryProfiler memoryProfiler, 
                                   TACZResourceInterceptor resourceInterceptor) {
        super(Component.m_237113_("TACZ Performance Dashboard"));
        this.taczOptimizer = taczOptimizer;
        this.memoryProfiler = memoryProfiler;
        this.resourceInterceptor = resourceInterceptor;
    }
    
    /**
     * Lays out the five tab buttons centered in a row at y 20, then the Refresh, Clear Cache and
     * Close buttons along the bottom edge. It ends with forceRefresh so the tabs have text before
     * the first timed update.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        // Add tab buttons
        int tabWidth = 80;
        // Centers the row of 80-wide tabs: with f_96543_ at 480, startX is (480 - 400) / 2 = 40,
        // so the tabs start at 40, 120, 200, 280 and 360.
        int startX = (this.f_96543_ - TAB_NAMES.length * tabWidth) / 2;
        
        for (int i = 0; i < TAB_NAMES.length; i++) {
            // Copies the loop index into a final local so each button's callback selects its own
            // tab rather than the loop's last value.
            final int tabIndex = i;
            this.m_142416_(Button.m_253074_(Component.m_237113_(TAB_NAMES[i]), button -> {
                this.currentTab = tabIndex;
            }).m_252987_(startX + i * tabWidth, 20, tabWidth - 2, 20).m_253136_());
        }
        
        // Add refresh button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), button -> {
            forceRefresh();
        }).m_252987_(this.f_96543_ - 160, this.f_96544_ - 30, 70, 20).m_253136_());
        
        // Add clear button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Clear Cache"), button -> {
            // Resets the collaborators' caches and the local history, then rebuilds the reports,
            // so the tabs immediately reflect the cleared state.
            clearAllCaches();
        }).m_252987_(this.f_96543_ - 85, this.f_96544_ - 30, 75, 20).m_253136_());
        
        // Add close button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> {
            this.m_7379_();
        }).m_252987_(10, this.f_96544_ - 30, 50, 20).m_253136_());
        
        // Force initial data load
        forceRefresh();
    }
    
    /**
     * Draws in a fixed order: the m_280273_ call and the superclass pass first, then a possible
     * data rebuild, then the tab text, title and indicator. Drawing the text later places it over
     * what came before.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        
        // Update data periodically
        long currentTime = System.currentTimeMillis();
        // Uses elapsed wall-clock time rather than a frame count, so the rebuild rate does not
        // depend on how often this method runs.
        if (currentTime - lastUpdateTime > UPDATE_INTERVAL) {
            updateCachedData();
            lastUpdateTime = currentTime;
        }
        
        // Render tab content
        renderTabContent(guiGraphics);
        
        // Render title
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 5, 0xFFFFFF);
        
        // Render current tab indicator
        int tabWidth = 80;
        // Repeats the setup math so the 2-pixel green bar sits under the selected button: with
        // startX 40 and tab 2 selected, the bar spans x 200 to 278 at y 40 to 42.
        int startX = (this.f_96543_ - TAB_NAMES.length * tabWidth) / 2;
        int tabX = startX + currentTab * tabWidth;
        guiGraphics.m_280509_(tabX, 40, tabX + tabWidth - 2, 42, 0xFF00FF00);
    }
    
    /**
     * Every tab starts at y 50 with 12-pixel line spacing. A currentTab value with no matching
     * case draws nothing.
     */
    private void renderTabContent(GuiGraphics guiGraphics) {
        int contentY = 50;
        int lineHeight = 12;
        
        switch (currentTab) {
            case 0 -> renderOverviewTab(guiGraphics, contentY, lineHeight);
            case 1 -> renderMemoryTab(guiGraphics, contentY, lineHeight);
            case 2 -> renderPerformanceTab(guiGraphics, contentY, lineHeight);
            case 3 -> renderResourcesTab(guiGraphics, contentY, lineHeight);
            case 4 -> renderHistoryTab(guiGraphics, contentY, lineHeight);
        }
    }
    
    private void renderOverviewTab(GuiGraphics guiGraphics, int startY, int lineHeight) {
        String[] lines = cachedOverviewData.split("\n");
        // Stops drawing once a line's y reaches 50 pixels above f_96544_, so long reports are cut
        // off rather than overlapping the bottom buttons. String.split drops trailing empty
        // strings, while blank lines in the middle still take up a row.
        for (int i = 0; i < lines.length && startY + i * lineHeight < this.f_96544_ - 50; i++) {
            String line = lines[i];
            // The color is chosen per line by keyword, so one report can mix colors.
            int color = getLineColor(line);
            guiGraphics.m_280488_(this.f_96547_, line, 10, startY + i * lineHeight, color);
        }
    }
    
    private void renderMemoryTab(GuiGraphics guiGraphics, int startY, int lineHeight) {
        String[] lines = cachedMemoryData.split("\n");
        for (int i = 0; i < lines.length && startY + i * lineHeight < this.f_96544_ - 50; i++) {
            String line = lines[i];
            int color = getLineColor(line);
            guiGraphics.m_280488_(this.f_96547_, line, 10, startY + i * lineHeight, color);
        }
    }
    
    private void renderPerformanceTab(GuiGraphics guiGraphics, int startY, int lineHeight) {
        String[] lines = cachedPerformanceData.split("\n");
        for (int i = 0; i < lines.length && startY + i * lineHeight < this.f_96544_ - 50; i++) {
            String line = lines[i];
            int color = getLineColor(line);
            guiGraphics.m_280488_(this.f_96547_, line, 10, startY + i * lineHeight, color);
        }
    }
    
    private void renderResourcesTab(GuiGraphics guiGraphics, int startY, int lineHeight) {
        String[] lines = cachedResourceData.split("\n");
        for (int i = 0; i < lines.length && startY + i * lineHeight < this.f_96544_ - 50; i++) {
            String line = lines[i];
            int color = getLineColor(line);
            guiGraphics.m_280488_(this.f_96547_, line, 10, startY + i * lineHeight, color);
        }
    }
    
    /**
     * Places the graph 20 pixels below the last report line, counting every line even when the
     * clip loop stopped early.
     */
    private void renderHistoryTab(GuiGraphics guiGraphics, int startY, int lineHeight) {
        String[] lines = cachedHistoryData.split("\n");
        for (int i = 0; i < lines.length && startY + i * lineHeight < this.f_96544_ - 50; i++) {
            String line = lines[i];
            int color = getLineColor(line);
            guiGraphics.m_280488_(this.f_96547_, line, 10, startY + i * lineHeight, color);
        }
        
        // Render performance graph
        renderPerformanceGraph(guiGraphics, startY + lines.length * lineHeight + 20);
    }
    
    /**
     * Skips drawing entirely with fewer than two snapshots, since a line needs two points. Right
     * after Clear Cache, only one snapshot exists, so the graph appears after the next timed
     * update.
     */
    private void renderPerformanceGraph(GuiGraphics guiGraphics, int startY) {
        if (performanceHistory.size() < 2) return;
        
        int graphWidth = this.f_96543_ - 40;
        int graphHeight = 100;
        int graphX = 20;
        
        // Draw graph background
        guiGraphics.m_280509_(graphX, startY, graphX + graphWidth, startY + graphHeight, 0x80000000);
        // Four 1-pixel white rectangles frame the translucent background: top, bottom, left and
        // right edges.
        guiGraphics.m_280509_(graphX - 1, startY - 1, graphX + graphWidth + 1, startY, 0xFFFFFFFF);
        guiGraphics.m_280509_(graphX - 1, startY + graphHeight, graphX + graphWidth + 1, startY + graphHeight + 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(graphX - 1, startY - 1, graphX, startY + graphHeight + 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(graphX + graphWidth, startY - 1, graphX + graphWidth + 1, startY + graphHeight + 1, 0xFFFFFFFF);
        
        // Draw graph lines
        if (performanceHistory.size() > 1) {
            // At least 1 so an all-zero history does not divide by zero
            long maxMemory = Math.max(1L, performanceHistory.stream()
                .mapToLong(s -> s.totalMemoryUsage)
                .max()
                .orElse(1));
            
            // Joins each snapshot to the one before it, oldest at the left, with the maximum
            // memory value touching the top of the box.
            for (int i = 1; i < performanceHistory.size(); i++) {
                PerformanceSnapshot prev = performanceHistory.get(i - 1);
                PerformanceSnapshot curr = performanceHistory.get(i);
                
                // Spreads the points evenly across the width: with 5 snapshots and graphWidth 400,
                // the points fall at x 20, 120, 220, 320 and 420.
                int x1 = graphX + (i - 1) * graphWidth / Math.max(1, performanceHistory.size() - 1);
                int x2 = graphX + i * graphWidth / Math.max(1, performanceHistory.size() - 1);
                
                // Scales memory so the maximum maps to the top: with maxMemory 200 MB and a value
                // of 50 MB, the offset is 50 * 100 / 200 = 25, giving y = startY + 75. The
                // multiplication is done in long before the division.
                int y1 = startY + graphHeight - (int)(prev.totalMemoryUsage * graphHeight / maxMemory);
                int y2 = startY + graphHeight - (int)(curr.totalMemoryUsage * graphHeight / maxMemory);
                
                // Draw memory usage line
                drawLine(guiGraphics, x1, y1, x2, y2, 0xFF00FF00);
            }
        }
        
        // Draw labels
        guiGraphics.m_280488_(this.f_96547_, "Memory Usage Over Time", graphX, startY - 15, 0xFFFFFF);
    }
    
    /**
     * Plots a line as steps + 1 one-pixel rectangles, where steps is the larger axis distance, so
     * consecutive pixels never leave a gap along that axis.
     */
    private void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // Simple line drawing using pixels
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int steps = Math.max(dx, dy);
        
        for (int i = 0; i <= steps; i++) {
            // Integer interpolation: from (0,0) to (10,4), steps is 10, and pixel 3 lands at x 3,
            // y 12 / 10 = 1. The Math.max guard keeps a zero-length line from dividing by zero and
            // draws just the start pixel.
            int x = x1 + (x2 - x1) * i / Math.max(1, steps);
            int y = y1 + (y2 - y1) * i / Math.max(1, steps);
            guiGraphics.m_280509_(x, y, x + 1, y + 1, color);
        }
    }
    
    /**
     * Checks keywords in priority order, and the first match wins. The case-sensitive contains
     * means "Total Memory Saved: 1.00 MB" is green because "Saved" is tested before ":". "Error
     * generating overview data: x" has no "ERROR", so it falls through to blue on its colon.
     * Headings with no keyword and no colon stay white.
     */
    private int getLineColor(String line) {
        if (line.contains("ERROR") || line.contains("Failed")) return 0xFFFF0000; // Red
        if (line.contains("WARNING") || line.contains("High")) return 0xFFFFAA00; // Orange
        if (line.contains("SUCCESS") || line.contains("Optimized") || line.contains("Saved")) return 0xFF00FF00; // Green
        if (line.contains("INFO") || line.contains(":")) return 0xFF00AAFF; // Blue
        return 0xFFFFFFFF; // White
    }
    
    /**
     * Captures a snapshot before building the reports, so the History text already includes the
     * newest entry. An exception escaping here is logged, and the previous cached strings are
     * kept.
     */
    private void updateCachedData() {
        try {
            // Capture performance snapshot
            capturePerformanceSnapshot();
            
            // Update cached data
            cachedOverviewData = generateOverviewData();
            cachedMemoryData = generateMemoryData();
            cachedPerformanceData = generatePerformanceData();
            cachedResourceData = generateResourceData();
            cachedHistoryData = generateHistoryData();
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to update dashboard data", e);
        }
    }
    
    /**
     * Reads all three collaborators' statistics in one go. The deduplication count stored is the
     * sum of texture and model deduplications. Failures are logged here, so the report builders
     * still run afterwards.
     */
    private void capturePerformanceSnapshot() {
        try {
            TACZOptimizer.TACZOptimizationStats optimizationStats = taczOptimizer.getOptimizationStats();
            TACZMemoryProfiler.TACZMemoryStats memoryStats = memoryProfiler.getMemoryStats();
            TACZResourceInterceptor.TACZInterceptorStats interceptorStats = resourceInterceptor.getInterceptorStats();
            
            PerformanceSnapshot snapshot = new PerformanceSnapshot(
                System.currentTimeMillis(),
                memoryStats.getTotalMemoryUsage(),
                optimizationStats.totalMemorySaved,
                interceptorStats.interceptedCalls,
                optimizationStats.textureDeduplicationCount + optimizationStats.modelDeduplicationCount
            );
            
            performanceHistory.add(snapshot);
            
            // Limit history size
            while (performanceHistory.size() > MAX_HISTORY_SIZE) {
                // Removing index 0 discards the oldest snapshot, keeping the list at
                // MAX_HISTORY_SIZE entries at most.
                performanceHistory.remove(0);
            }
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to capture performance snapshot", e);
        }
    }
    
    /**
     * Each report builder catches its own exceptions and returns a one-line message instead. A
     * failing collaborator therefore blanks only its own tab.
     */
    private String generateOverviewData() {
        try {
            TACZOptimizer.TACZOptimizationStats stats = taczOptimizer.getOptimizationStats();
            
            StringBuilder sb = new StringBuilder();
            sb.append("TACZ Optimization Overview\n");
            sb.append("========================\n\n");
            
            sb.append("Cache Status:\n");
            sb.append("  Textures Cached: ").append(INTEGER_FORMAT.format(stats.cachedTextures)).append("\n");
            sb.append("  Models Cached: ").append(INTEGER_FORMAT.format(stats.cachedModels)).append("\n");
            sb.append("  ZIP Files Cached: ").append(INTEGER_FORMAT.format(stats.cachedZipFiles)).append("\n\n");
            
            sb.append("Deduplication:\n");
            sb.append("  Texture Duplicates Removed: ").append(INTEGER_FORMAT.format(stats.textureDeduplicationCount)).append("\n");
            sb.append("  Model Duplicates Removed: ").append(INTEGER_FORMAT.format(stats.modelDeduplicationCount)).append("\n");
            // Byte counts become mebibytes by dividing by 1024 squared: 3,145,728 bytes prints as
            // "3.00 MB".
            sb.append("  Total Memory Saved: ").append(DECIMAL_FORMAT.format(stats.totalMemorySaved / (1024.0 * 1024.0))).append(" MB\n\n");
            
            sb.append("Optimization Status:\n");
            sb.append("  Optimized Textures: ").append(INTEGER_FORMAT.format(stats.optimizedTextures)).append("\n");
            sb.append("  Optimized Models: ").append(INTEGER_FORMAT.format(stats.optimizedModels)).append("\n");
            sb.append("  ZIP Optimizations: ").append(INTEGER_FORMAT.format(stats.zipOptimizationCount)).append("\n");
            
            return sb.toString();
        } catch (Exception e) {
            return "Error generating overview data: " + e.getMessage();
        }
    }
    
    /**
     * Lists the profiler's usage per resource kind in MB, its deduplication counts, the memory it
     * reports as freed, and its loaded counts.
     */
    private String generateMemoryData() {
        try {
            TACZMemoryProfiler.TACZMemoryStats stats = memoryProfiler.getMemoryStats();
            
            StringBuilder sb = new StringBuilder();
            sb.append("TACZ Memory Usage\n");
            sb.append("=================\n\n");
            
            sb.append("Current Memory Usage:\n");
            sb.append("  Total: ").append(DECIMAL_FORMAT.format(stats.getTotalMemoryUsage() / (1024.0 * 1024.0))).append(" MB\n");
            sb.append("  Textures: ").append(DECIMAL_FORMAT.format(stats.getTextureMemoryUsage() / (1024.0 * 1024.0))).append(" MB\n");
            sb.append("  Models: ").append(DECIMAL_FORMAT.format(stats.getModelMemoryUsage() / (1024.0 * 1024.0))).append(" MB\n");
            sb.append("  ZIP Files: ").append(DECIMAL_FORMAT.format(stats.getZipFileMemoryUsage() / (1024.0 * 1024.0))).append(" MB\n");
            sb.append("  Animations: ").append(DECIMAL_FORMAT.format(stats.getAnimationMemoryUsage() / (1024.0 * 1024.0))).append(" MB\n");
            sb.append("  Sounds: ").append(DECIMAL_FORMAT.format(stats.getSoundMemoryUsage() / (1024.0 * 1024.0))).append(" MB\n\n");
            
            sb.append("Memory Savings:\n");
            sb.append("  Texture Deduplication: ").append(INTEGER_FORMAT.format(stats.getTextureDeduplicationSaves())).append(" saves\n");
            sb.append("  Model Deduplication: ").append(INTEGER_FORMAT.format(stats.getModelDeduplicationSaves())).append(" saves\n");
            sb.append("  Total Savings: ").append(DECIMAL_FORMAT.format(stats.getMemoryFreedByOptimization() / (1024.0 * 1024.0))).append(" MB\n\n");
            
            sb.append("Resource Counts:\n");
            sb.append("  Loaded Textures: ").append(INTEGER_FORMAT.format(stats.getLoadedTextures())).append("\n");
            sb.append("  Loaded Models: ").append(INTEGER_FORMAT.format(stats.getLoadedModels())).append("\n");
            sb.append("  Loaded ZIP Files: ").append(INTEGER_FORMAT.format(stats.getLoadedZipFiles())).append("\n");
            sb.append("  Loaded Animations: ").append(INTEGER_FORMAT.format(stats.getLoadedAnimations())).append("\n");
            sb.append("  Loaded Sounds: ").append(INTEGER_FORMAT.format(stats.getLoadedSounds())).append("\n");
            
            return sb.toString();
        } catch (Exception e) {
            return "Error generating memory data: " + e.getMessage();
        }
    }
    
    /**
     * Combines the interceptor counters with the JVM's own heap figures from Runtime.
     */
    private String generatePerformanceData() {
        try {
            TACZResourceInterceptor.TACZInterceptorStats stats = resourceInterceptor.getInterceptorStats();
            
            StringBuilder sb = new StringBuilder();
            sb.append("TACZ Performance Metrics\n");
            sb.append("========================\n\n");
            
            sb.append("Resource Interception:\n");
            sb.append("  Total Calls Intercepted: ").append(INTEGER_FORMAT.format(stats.interceptedCalls)).append("\n");
            sb.append("  Resources Optimized: ").append(INTEGER_FORMAT.format(stats.totalOptimizedResources)).append("\n");
            sb.append("  Unique Optimized Resources: ").append(INTEGER_FORMAT.format(stats.uniqueOptimizedResources)).append("\n");
            sb.append("  Resources Tracked: ").append(INTEGER_FORMAT.format(stats.trackedResources)).append("\n\n");
            
            sb.append("Performance Metrics:\n");
            // The raw average is divided by 1000 before being printed with a μs label.
            sb.append("  Average Load Time: ").append(DECIMAL_FORMAT.format(stats.averageLoadTime / 1000.0)).append(" \u03bcs\n");
            
            // Skipped when no calls were intercepted, which avoids division by zero. For 50
            // optimized resources over 200 calls, it prints "25.00%".
            if (stats.interceptedCalls > 0) {
                double optimizationRate = (double) stats.totalOptimizedResources / stats.interceptedCalls * 100;
                sb.append("  Optimization Rate: ").append(DECIMAL_FORMAT.format(optimizationRate)).append("%\n");
            }
            
            // System memory info
            Runtime runtime = Runtime.getRuntime();
            // Used memory is derived, not read: with a total of 512 MB and 128 MB free, the report
            // shows 384 MB used.
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            
            sb.append("\nSystem Memory:\n");
            sb.append("  Used: ").append(DECIMAL_FORMAT.format(usedMemory / (1024.0 * 1024.0))).append(" MB\n");
            sb.append("  Free: ").append(DECIMAL_FORMAT.format(freeMemory / (1024.0 * 1024.0))).append(" MB\n");
            sb.append("  Total: ").append(DECIMAL_FORMAT.format(totalMemory / (1024.0 * 1024.0))).append(" MB\n");
            
            return sb.toString();
        } catch (Exception e) {
            return "Error generating performance data: " + e.getMessage();
        }
    }
    
    /**
     * Lists every pack from the profiler's per-pack map, then at most ten load-time entries, in
     * whatever order each map iterates.
     */
    private String generateResourceData() {
        try {
            memoryProfiler.getMemoryStats();
            Map<String, TACZMemoryProfiler.PackMemoryStats> packStats = memoryProfiler.getPackStats();
            
            StringBuilder sb = new StringBuilder();
            sb.append("TACZ Resource Details\n");
            sb.append("=====================\n\n");
            
            sb.append("Per-Pack Statistics:\n");
            for (Map.Entry<String, TACZMemoryProfiler.PackMemoryStats> entry : packStats.entrySet()) {
                String packName = entry.getKey();
                TACZMemoryProfiler.PackMemoryStats stats = entry.getValue();
                
                sb.append("  ").append(packName).append(":\n");
                sb.append("    Total Memory: ").append(DECIMAL_FORMAT.format(stats.getTotalMemory() / (1024.0 * 1024.0))).append(" MB\n");
                sb.append("    Resources: ").append(INTEGER_FORMAT.format(stats.getResourceCount())).append("\n");
                sb.append("    Avg Load Time: ").append(DECIMAL_FORMAT.format(stats.getAverageLoadTime() / 1000.0)).append(" \u03bcs\n\n");
            }
            
            sb.append("Resource Load Times:\n");
            Map<String, Long> loadTimes = memoryProfiler.getResourceLoadTimes();
            int count = 0;
            for (Map.Entry<String, Long> entry : loadTimes.entrySet()) {
                // The post-increment lets entries 0 through 9 through and breaks on the eleventh,
                // so at most ten lines follow the heading.
                if (count++ >= 10) break; // Show only the first 10
                sb.append("  ").append(entry.getKey()).append(": ")
                  .append(DECIMAL_FORMAT.format(entry.getValue() / 1000.0)).append(" \u03bcs\n");
            }
            
            return sb.toString();
        } catch (Exception e) {
            return "Error generating resource data: " + e.getMessage();
        }
    }
    
    /**
     * Shows the newest ten snapshots at most, oldest first, one line each, or a placeholder line
     * when the history is empty.
     */
    private String generateHistoryData() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("TACZ Performance History\n");
            sb.append("========================\n\n");
            
            if (performanceHistory.isEmpty()) {
                sb.append("No historical data available yet.\n");
                return sb.toString();
            }
            
            sb.append("Recent Performance Snapshots:\n");
            // With 25 snapshots, count is 10 and the loop covers indices 15 to 24. With 3
            // snapshots, it covers all of them.
            int count = Math.min(10, performanceHistory.size());
            for (int i = performanceHistory.size() - count; i < performanceHistory.size(); i++) {
                PerformanceSnapshot snapshot = performanceHistory.get(i);
                
                // Whole seconds of the epoch-millisecond timestamp are read as UTC, so 3,723,000
                // ms prints as 01:02:03 regardless of the local zone.
                LocalDateTime time = LocalDateTime.ofEpochSecond(
                    snapshot.timestamp / 1000, 0, ZoneOffset.UTC);
                
                sb.append("  ").append(time.format(TIME_FORMAT)).append(" - ");
                sb.append("Memory: ").append(DECIMAL_FORMAT.format(snapshot.totalMemoryUsage / (1024.0 * 1024.0))).append("MB, ");
                sb.append("Saved: ").append(DECIMAL_FORMAT.format(snapshot.memorySaved / (1024.0 * 1024.0))).append("MB, ");
                sb.append("Calls: ").append(INTEGER_FORMAT.format(snapshot.interceptedCalls)).append(", ");
                sb.append("Dedup: ").append(INTEGER_FORMAT.format(snapshot.deduplicationCount)).append("\n");
            }
            
            return sb.toString();
        } catch (Exception e) {
            return "Error generating history data: " + e.getMessage();
        }
    }
    
    /**
     * Rebuilds immediately but leaves lastUpdateTime alone, so the next timed rebuild still
     * follows the old schedule.
     */
    private void forceRefresh() {
        updateCachedData();
        DordatoMod.LOGGER.info("TACZ Performance Dashboard refreshed");
    }
    
    private void clearAllCaches() {
        taczOptimizer.clearCache();
        resourceInterceptor.clearCache();
        memoryProfiler.clearStats();
        // The local history is emptied after the collaborators are reset, so the snapshot taken by
        // the following refresh becomes the only entry.
        performanceHistory.clear();
        
        forceRefresh();
        DordatoMod.LOGGER.info("All TACZ caches cleared");
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
    
    /**
     * Empties every cached report and the history. A later drawing pass past the interval would
     * fill them again.
     */
    public void shutdown() {
        cachedOverviewData = "";
        cachedMemoryData = "";
        cachedPerformanceData = "";
        cachedResourceData = "";
        cachedHistoryData = "";
        performanceHistory.clear();
        DordatoMod.LOGGER.info("TACZ Performance Dashboard shutdown completed");
    }
    
    /**
     * Represents a performance snapshot at a specific point in time
     */
    private static class PerformanceSnapshot {
        /**
         * Epoch milliseconds from System.currentTimeMillis at capture time. This drives the
         * History report's clock time.
         */
        final long timestamp;
        /**
         * The profiler's total usage in bytes. This is the only field the graph plots.
         */
        final long totalMemoryUsage;
        /**
         * The optimizer's running total of memory saved, in bytes, shown as MB in the History
         * lines.
         */
        final long memorySaved;
        final int interceptedCalls;
        final int deduplicationCount;
        
        PerformanceSnapshot(long timestamp, long totalMemoryUsage, long memorySaved, 
                          int interceptedCalls, int deduplicationCount) {
            this.timestamp = timestamp;
            this.totalMemoryUsage = totalMemoryUsage;
            this.memorySaved = memorySaved;
            this.interceptedCalls = interceptedCalls;
            this.deduplicationCount = deduplicationCount;
        }
    }
}
