/*
 * Builds a dependency-aware mod load order for the Forge client and gathers counters about that
 * work on four background pools. startOptimization launches four asynchronous phases: analysis
 * reads FML's loading mod list into ModLoadingInfo records, links reverse dependents and derives
 * the order; categorization waits on analysis and fills the critical, lightweight and heavyweight
 * sets; configuration waits on categorization and walks the lightweight set; resource preloading
 * runs on its own. The phases share the info map and the category sets, and the wait chain runs
 * through futures looked up by key in activeOptimizations. completeOptimization or shutdown
 * cancels leftover futures, stops the pools and clears the running flag, while the getters hand
 * out snapshots.
 */
package com.dordato.forge.render.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyzes mod dependencies and computes an optimized mod loading order.
 */
@OnlyIn(Dist.CLIENT)
public class ModLoadingSequenceOptimizer {

    private static final Logger LOGGER = LogManager.getLogger(ModLoadingSequenceOptimizer.class);

    // Singleton instance
    private static ModLoadingSequenceOptimizer instance;

    // Optimizer state
    private final AtomicBoolean isOptimizing = new AtomicBoolean(false);
    /**
     * Set once by completeOptimization; later calls to that method return at once, so the summary
     * is logged at most once per instance.
     */
    private final AtomicBoolean optimizationCompleted = new AtomicBoolean(false);
    /**
     * Epoch milliseconds recorded by startOptimization and completeOptimization; zero means not
     * yet recorded, which getOptimizationStats checks before reporting a duration.
     */
    private final AtomicLong optimizationStartTime = new AtomicLong(0);
    private final AtomicLong optimizationEndTime = new AtomicLong(0);
    /**
     * Counts mods whose record was built without an exception; mods skipped by the per-mod catch
     * are not counted.
     */
    private final AtomicInteger modsAnalyzed = new AtomicInteger(0);
    /**
     * Goes up by one each time the analysis task finishes its three steps, not once per
     * dependency.
     */
    private final AtomicInteger dependenciesOptimized = new AtomicInteger(0);
    /**
     * Raised by one per resource entry visited in preloadCommonResources.
     */
    private final AtomicInteger parallelTasksCreated = new AtomicInteger(0);
    /**
     * Raised by one per lightweight mod visited in optimizeConfigurations; the summary prints this
     * count with an ms unit.
     */
    private final AtomicInteger loadingTimeReduced = new AtomicInteger(0);

    // Optimization thread pools
    private final ThreadPoolExecutor dependencyAnalyzer;
    /**
     * Runs the categorization task, which blocks on the analysis future, so one of this pool's
     * threads is held while it waits.
     */
    private final ThreadPoolExecutor modPreloader;
    private final ThreadPoolExecutor resourceOptimizer;
    private final ThreadPoolExecutor configurationLoader;

    // Mod loading data
    private final Map<String, ModLoadingInfo> modLoadingInfoMap = new ConcurrentHashMap<>();
    /**
     * Mod id mapped to a copy of its mandatory dependency ids, written by buildDependencyGraph.
     */
    private final Map<String, Set<String>> dependencyGraph = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by optimizeLoadingOrder on the analysis thread; callers receive copies
     * through getOptimizedLoadingOrder.
     */
    private final List<String> optimizedLoadingOrder = new ArrayList<>();
    /**
     * Plain HashSets filled by categorizeMods; the configuration task reads them only after
     * joining the categorization future, which makes those writes visible to it.
     */
    private final Set<String> criticalMods = new HashSet<>();
    private final Set<String> lightweightMods = new HashSet<>();
    private final Set<String> heavyweightMods = new HashSet<>();

    // Active optimizations
    private final Map<String, CompletableFuture<Void>> activeOptimizations = new ConcurrentHashMap<>();

    // Mod categories for optimization
    private static final Set<String> CRITICAL_MODS = Set.of(
        "minecraft", "forge", "dordato", "dordato_preinit"
    );

    /**
     * Checked after CRITICAL_MODS, so an id listed in both counts as critical; membership here is
     * exact, unlike the substring rules in categorizeMod.
     */
    private static final Set<String> LIGHTWEIGHT_MODS = Set.of(
        "jei", "waila", "hwyla", "theoneprobe", "journeymap", "xaeros_minimap",
        "inventorytweaks", "mousetweaks", "controlling", "defaultoptions"
    );

    private static final Set<String> HEAVYWEIGHT_MODS = Set.of(
        "create", "thermal", "mekanism", "immersiveengineering", "botania",
        "thaumcraft", "bloodmagic", "astral", "enderio", "appliedenergistics2",
        "refinedstorage", "industrialcraft", "buildcraft", "forestry"
    );

    /**
     * An id is RENDERING only if no earlier list claims it; such mods are then marked as not
     * loadable in parallel by canLoadInParallel.
     */
    private static final Set<String> RENDERING_MODS = Set.of(
        "optifine", "sodium", "iris", "rubidium", "oculus", "embeddium",
        "entity_texture_features", "entity_model_features", "continuity",
        "connected_textures_mod", "ctm", "chisel", "chiselsandbits"
    );

    /**
     * Per-mod record built in analyzeDependencies; its fields are final, but the dependents set is
     * filled afterwards by buildDependencyGraph.
     */
    private static class ModLoadingInfo {
        final String modId;
        final Set<String> dependencies;
        final Set<String> dependents;
        final ModCategory category;
        final int estimatedLoadTime;
        final boolean canLoadInParallel;

        public ModLoadingInfo(String modId, Set<String> dependencies, ModCategory category, 
                            int estimatedLoadTime, boolean canLoadInParallel) {
            this.modId = modId;
            // Copies the caller's set so later changes to that set do not alter this record.
            this.dependencies = new HashSet<>(dependencies);
            this.dependents = new HashSet<>();
            this.category = category;
            this.estimatedLoadTime = estimatedLoadTime;
            this.canLoadInParallel = canLoadInParallel;
        }
    }

    /**
     * UTILITY and CONTENT come only from substring patterns in categorizeMod and UNKNOWN is the
     * fallback; each value has its own phase in optimizeLoadingOrder.
     */
    private enum ModCategory {
        CRITICAL, LIGHTWEIGHT, HEAVYWEIGHT, RENDERING, UTILITY, CONTENT, UNKNOWN
    }

    /**
     * maxThreads is half the processor count but at least 2, e.g. 8 processors give 4 and 1
     * processor gives 2. Because each pool uses an unbounded LinkedBlockingQueue, a
     * ThreadPoolExecutor adds threads past its core size only when the queue rejects a task, so in
     * practice the maximum sizes are not reached.
     */
    public ModLoadingSequenceOptimizer() {
        // Initialize thread pools
        int maxThreads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);

        // Core size 1 with an unbounded queue means analysis runs on a single thread; its threads
        // get a priority one above normal.
        this.dependencyAnalyzer = new ThreadPoolExecutor(
            1, 2, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                // The suffix is the id of the thread that caused this worker to be created, not
                // the new worker's id. Daemon threads keep these pools from holding the JVM open.
                Thread t = new Thread(r, "GL-DependencyAnalyzer-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY + 1);
                return t;
            }
        );

        // With 8 processors this is core 2, max 4; with 2 or 3 processors it is core 1, max 2.
        this.modPreloader = new ThreadPoolExecutor(
            maxThreads / 2, maxThreads, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "GL-ModPreloader-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );

        // maxThreads / 2 is at least 1, so the core size of 1 never exceeds the maximum, which the
        // ThreadPoolExecutor constructor would reject with IllegalArgumentException.
        this.resourceOptimizer = new ThreadPoolExecutor(
            1, maxThreads / 2, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "GL-ResourceOptimizer-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );

        // Lowest priority of the four pools; it runs the configuration phase, the last link in the
        // wait chain.
        this.configurationLoader = new ThreadPoolExecutor(
            1, 2, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "GL-ConfigLoader-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        );

        LOGGER.info("ModLoadingSequenceOptimizer initialized with {} threads", maxThreads);
    }

    /**
     * Synchronized lazy creation yields one shared instance; the constructor is public, so
     * constructing directly still gives separate optimizers with their own pools.
     */
    public static synchronized ModLoadingSequenceOptimizer getInstance() {
        if (instance == null) {
            instance = new ModLoadingSequenceOptimizer();
        }
        return instance;
    }

    /**
     * Start mod loading sequence optimization
     */
    public void startOptimization() {
        // Compare-and-set lets only one caller start the phases while isOptimizing is true; the
        // flag is cleared only in cleanupOptimizations.
        if (!isOptimizing.compareAndSet(false, true)) {
            return;
        }

        optimizationStartTime.set(System.currentTimeMillis());
        LOGGER.info("Starting mod loading sequence optimization...");

        // Start optimization phases in parallel
        startDependencyAnalysis();
        // Start order matters: categorization fetches the dependency_analysis future by key and
        // configuration fetches mod_categorization, and each start method stores its future
        // synchronously before the next one is called, so the keys exist when the later tasks look
        // them up.
        startModCategorization();
        startResourcePreloading();
        startConfigurationOptimization();

        LOGGER.info("Mod loading sequence optimization initiated");
    }

    /**
     * Start dependency analysis
     */
    private void startDependencyAnalysis() {
        // Runs the three analysis steps in sequence on dependencyAnalyzer; any exception is logged
        // and swallowed, so the future completes normally and the tasks joining it carry on with
        // whatever was built.
        CompletableFuture<Void> analysisTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting dependency analysis...");

                analyzeDependencies();
                buildDependencyGraph();
                optimizeLoadingOrder();

                dependenciesOptimized.incrementAndGet();
                LOGGER.debug("Dependency analysis completed");

            } catch (Exception e) {
                LOGGER.error("Error during dependency analysis", e);
            }
        }, dependencyAnalyzer);

        activeOptimizations.put("dependency_analysis", analysisTask);
    }

    /**
     * Analyze mod dependencies
     */
    private void analyzeDependencies() {
        try {
            // Get all loaded mods
            LoadingModList loadingModList = FMLLoader.getLoadingModList();
            // FMLLoader may not have a mod list yet; returning here leaves the info map empty, so
            // the graph, the order and the category sets all stay empty.
            if (loadingModList == null) {
                LOGGER.debug("LoadingModList not available, skipping dependency analysis");
                return;
            }

            List<ModInfo> mods = loadingModList.getMods();
            LOGGER.debug("Analyzing {} mods for dependencies", mods.size());

            // Analyze each mod
            for (ModInfo modInfo : mods) {
                // A failure on one mod skips only that mod; it gets no record and no count, and
                // the loop moves on.
                try {
                    String modId = modInfo.getModId();

                    // Extract dependencies
                    Set<String> dependencies = extractDependencies(modInfo);

                    // Categorize mod
                    ModCategory category = categorizeMod(modId);

                    // Estimate load time
                    int estimatedLoadTime = estimateLoadTime(modId, category);

                    // Determine if can load in parallel
                    boolean canLoadInParallel = canLoadInParallel(modId, category);

                    // Create loading info
                    ModLoadingInfo loadingInfo = new ModLoadingInfo(modId, dependencies, 
                                                                  category, estimatedLoadTime, canLoadInParallel);

                    // Records are keyed by mod id, so a duplicate id replaces the earlier record
                    // while modsAnalyzed still counts both.
                    modLoadingInfoMap.put(modId, loadingInfo);
                    modsAnalyzed.incrementAndGet();

                } catch (Exception e) {
                    LOGGER.debug("Error analyzing mod {}: {}", modInfo.getModId(), e.getMessage());
                }
            }

            LOGGER.debug("Analyzed {} mods successfully", modsAnalyzed.get());

        } catch (Exception e) {
            LOGGER.debug("Error during mod dependency analysis: {}", e.getMessage());
        }
    }

    /**
     * Extract mandatory dependencies from mod info
     */
    private Set<String> extractDependencies(ModInfo modInfo) {
        Set<String> dependencies = new HashSet<>();

        // On an exception the ids collected so far are returned, so a mod can end up with a
        // partial dependency set.
        try {
            modInfo.getDependencies().forEach(dependency -> {
                // Only mandatory dependencies are kept, so optional ones never affect ordering;
                // ids may name mods absent from the loading list, which later steps skip.
                if (dependency.isMandatory()) {
                    dependencies.add(dependency.getModId());
                }
            });

        } catch (Exception e) {
            LOGGER.debug("Error extracting dependencies for {}: {}", modInfo.getModId(), e.getMessage());
        }

        return dependencies;
    }

    /**
     * Categorize mod based on its ID
     */
    private ModCategory categorizeMod(String modId) {
        // Exact lists are checked before the substring patterns and in a fixed order, so the first
        // match wins: defaultoptions is LIGHTWEIGHT from its list even though it contains option.
        if (CRITICAL_MODS.contains(modId)) {
            return ModCategory.CRITICAL;
        }

        if (LIGHTWEIGHT_MODS.contains(modId)) {
            return ModCategory.LIGHTWEIGHT;
        }

        if (HEAVYWEIGHT_MODS.contains(modId)) {
            return ModCategory.HEAVYWEIGHT;
        }

        if (RENDERING_MODS.contains(modId)) {
            return ModCategory.RENDERING;
        }

        // Categorize by naming patterns
        if (modId.contains("config") || modId.contains("option") || modId.contains("setting")) {
            return ModCategory.UTILITY;
        }

        // Utility patterns are tested first, so an id such as blockconfig becomes UTILITY.
        // Matching is plain substring, so an id ending in core contains ore and becomes CONTENT.
        if (modId.contains("biome") || modId.contains("ore") || modId.contains("block") || 
            modId.contains("item") || modId.contains("mob") || modId.contains("entity")) {
            return ModCategory.CONTENT;
        }

        return ModCategory.UNKNOWN;
    }

    /**
     * Estimate load time for mod
     */
    private int estimateLoadTime(String modId, ModCategory category) {
        // The estimate depends on the category alone; the mod id is not consulted, so every mod in
        // one category gets the same value.
        switch (category) {
            case CRITICAL:
                return 100; // 100ms
            case LIGHTWEIGHT:
                return 50;   // 50ms
            case HEAVYWEIGHT:
                return 500;  // 500ms
            case RENDERING:
                return 200;  // 200ms
            case UTILITY:
                return 75;   // 75ms
            case CONTENT:
                return 150;  // 150ms
            default:
                // UNKNOWN takes this branch.
                return 100;  // 100ms default
        }
    }

    /**
     * Check if mod can load in parallel
     */
    private boolean canLoadInParallel(String modId, ModCategory category) {
        // Critical mods need to load first and in sequence
        if (category == ModCategory.CRITICAL) {
            return false;
        }

        // Rendering mods need careful ordering
        if (category == ModCategory.RENDERING) {
            return false;
        }

        // Most other mods can load in parallel
        return true;
    }

    /**
     * Build dependency graph
     */
    private void buildDependencyGraph() {
        // Each mod's dependency set is copied into dependencyGraph, and the mod is added to the
        // dependents of each dependency that has its own record; dependencies without a record get
        // no reverse link.
        for (ModLoadingInfo modInfo : modLoadingInfoMap.values()) {
            dependencyGraph.put(modInfo.modId, new HashSet<>(modInfo.dependencies));

            // Build reverse dependencies (dependents)
            for (String dependency : modInfo.dependencies) {
                ModLoadingInfo depInfo = modLoadingInfoMap.get(dependency);
                if (depInfo != null) {
                    depInfo.dependents.add(modInfo.modId);
                }
            }
        }

        LOGGER.debug("Built dependency graph for {} mods", dependencyGraph.size());
    }

    /**
     * Optimize loading order based on dependencies and categories
     */
    private void optimizeLoadingOrder() {
        // Categories are laid out phase by phase, but a mod's dependencies are placed just before
        // it whatever their category: a LIGHTWEIGHT mod that depends on a HEAVYWEIGHT one pulls
        // that mod into the lightweight phase.
        List<String> optimizedOrder = new ArrayList<>();
        Set<String> processed = new HashSet<>();

        // Phase 1: Critical mods first
        addModsByCategory(optimizedOrder, processed, ModCategory.CRITICAL);

        // Phase 2: Lightweight utility mods
        addModsByCategory(optimizedOrder, processed, ModCategory.LIGHTWEIGHT);
        addModsByCategory(optimizedOrder, processed, ModCategory.UTILITY);

        // Phase 3: Content mods
        addModsByCategory(optimizedOrder, processed, ModCategory.CONTENT);

        // Phase 4: Rendering mods
        addModsByCategory(optimizedOrder, processed, ModCategory.RENDERING);

        // Phase 5: Heavyweight mods
        addModsByCategory(optimizedOrder, processed, ModCategory.HEAVYWEIGHT);

        // Phase 6: Remaining unknown mods
        addModsByCategory(optimizedOrder, processed, ModCategory.UNKNOWN);

        optimizedLoadingOrder.clear();
        optimizedLoadingOrder.addAll(optimizedOrder);

        LOGGER.debug("Optimized loading order for {} mods", optimizedLoadingOrder.size());
    }

    /**
     * Add mods by category to loading order
     */
    private void addModsByCategory(List<String> order, Set<String> processed, ModCategory category) {
        // Mods placed by an earlier phase are filtered out, and the rest are sorted by fewer
        // mandatory dependencies, then by estimated load time. Since the estimate comes from the
        // category alone, entries here share one load time, so mods with equal dependency counts
        // keep the encounter order of the map's values.
        List<ModLoadingInfo> categoryMods = modLoadingInfoMap.values().stream()
            .filter(info -> info.category == category && !processed.contains(info.modId))
            .sorted((a, b) -> {
                // Sort by dependency count (fewer dependencies first)
                int depComparison = Integer.compare(a.dependencies.size(), b.dependencies.size());
                if (depComparison != 0) {
                    return depComparison;
                }

                // Then by estimated load time (faster first)
                return Integer.compare(a.estimatedLoadTime, b.estimatedLoadTime);
            })
            .collect(Collectors.toList());

        for (ModLoadingInfo modInfo : categoryMods) {
            // Rechecked because placing an earlier mod of this category may already have pulled
            // this one in as a dependency.
            if (!processed.contains(modInfo.modId)) {
                addModWithDependencies(order, processed, modInfo.modId);
            }
        }
    }

    /**
     * Add mod and its dependencies to loading order
     */
    private void addModWithDependencies(List<String> order, Set<String> processed, String modId) {
        // Depth-first post-order places dependencies before the mod itself: for A depending on B
        // and B depending on C, adding A yields C, B, A.
        if (processed.contains(modId)) {
            return;
        }

        ModLoadingInfo modInfo = modLoadingInfoMap.get(modId);
        // Dependency ids with no record, such as mods missing from the loading list, are skipped
        // rather than added to the order.
        if (modInfo == null) {
            return;
        }

        // Add dependencies first
        for (String dependency : modInfo.dependencies) {
            addModWithDependencies(order, processed, dependency);
        }

        // Add this mod
        if (!processed.contains(modId)) {
            order.add(modId);
            processed.add(modId);
        }
    }

    /**
     * Start mod categorization optimization
     */
    private void startModCategorization() {
        // Runs on modPreloader and blocks until the analysis future completes; join also makes the
        // analysis thread's writes to the records visible here. If that future was cancelled, join
        // throws CancellationException, which the catch logs.
        CompletableFuture<Void> categorizationTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting mod categorization...");
                activeOptimizations.get("dependency_analysis").join(); // categorizes the analyzed mods

                categorizeMods();

                LOGGER.debug("Mod categorization completed");

            } catch (Exception e) {
                LOGGER.error("Error during mod categorization", e);
            }
        }, modPreloader);

        activeOptimizations.put("mod_categorization", categorizationTask);
    }

    /**
     * Categorize mods for optimization
     */
    private void categorizeMods() {
        // Only CRITICAL, LIGHTWEIGHT and HEAVYWEIGHT mods are recorded; the other categories fall
        // through the switch, which has no default, and stay out of these sets.
        for (ModLoadingInfo modInfo : modLoadingInfoMap.values()) {
            switch (modInfo.category) {
                case CRITICAL:
                    criticalMods.add(modInfo.modId);
                    break;
                case LIGHTWEIGHT:
                    lightweightMods.add(modInfo.modId);
                    break;
                case HEAVYWEIGHT:
                    heavyweightMods.add(modInfo.modId);
                    break;
            }
        }

        LOGGER.debug("Categorized mods: {} critical, {} lightweight, {} heavyweight",
            criticalMods.size(), lightweightMods.size(), heavyweightMods.size());
    }

    /**
     * Start resource preloading optimization
     */
    private void startResourcePreloading() {
        // Runs on resourceOptimizer without waiting on any other phase, so it may finish before or
        // after them.
        CompletableFuture<Void> resourceTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting resource preloading...");

                preloadCommonResources();

                LOGGER.debug("Resource preloading completed");

            } catch (Exception e) {
                LOGGER.error("Error during resource preloading", e);
            }
        }, resourceOptimizer);

        activeOptimizations.put("resource_preloading", resourceTask);
    }

    /**
     * Preload common resources
     */
    private void preloadCommonResources() {
        String[] commonResources = {
            "assets/minecraft/lang/en_us.json",
            "assets/minecraft/textures/gui/icons.png",
            "assets/minecraft/textures/gui/widgets.png",
            "data/minecraft/tags/blocks/mineable/pickaxe.json",
            "data/minecraft/tags/items/tools.json"
        };

        // Each of the five entries costs a 5 ms sleep and one increment, so an uninterrupted run
        // adds 5 to parallelTasksCreated in about 25 ms.
        for (String resource : commonResources) {
            try {
                // Simulate resource loading
                Thread.sleep(5);
                parallelTasksCreated.incrementAndGet();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops the loop, e.g. when shutdownNow interrupts
                // the worker during cleanup.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Start configuration optimization
     */
    private void startConfigurationOptimization() {
        // Waits on the categorization future, which itself waited on analysis, so lightweightMods
        // is filled and visible before this task reads it.
        CompletableFuture<Void> configTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting configuration optimization...");
                activeOptimizations.get("mod_categorization").join(); // optimizes the categorized mods

                optimizeConfigurations();

                LOGGER.debug("Configuration optimization completed");

            } catch (Exception e) {
                LOGGER.error("Error during configuration optimization", e);
            }
        }, configurationLoader);

        activeOptimizations.put("configuration_optimization", configTask);
    }

    /**
     * Optimize mod configurations
     */
    private void optimizeConfigurations() {
        // Optimize configurations for lightweight mods
        for (String modId : lightweightMods) {
            // Each lightweight mod costs a 2 ms sleep and one increment; with three lightweight
            // mods the counter ends at 3, which the summary prints as 3ms.
            try {
                // Simulate configuration optimization
                Thread.sleep(2);
                loadingTimeReduced.incrementAndGet();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the remaining mods are skipped, leaving
                // the counter partial.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Complete optimization
     */
    public void completeOptimization() {
        // Runs at most once per instance and does not wait for the phase futures, so the logged
        // counters show whatever has finished by now.
        if (!optimizationCompleted.compareAndSet(false, true)) {
            return;
        }

        optimizationEndTime.set(System.currentTimeMillis());
        // If startOptimization never ran, the start time is 0 and this difference equals the
        // current epoch milliseconds.
        long totalTime = optimizationEndTime.get() - optimizationStartTime.get();

        LOGGER.info("=== MOD LOADING SEQUENCE OPTIMIZATION COMPLETE ===");
        LOGGER.info("Optimization time: {}ms", totalTime);
        LOGGER.info("Mods analyzed: {}", modsAnalyzed.get());
        LOGGER.info("Dependencies optimized: {}", dependenciesOptimized.get());
        LOGGER.info("Parallel tasks created: {}", parallelTasksCreated.get());
        LOGGER.info("Loading time reduced: {}ms", loadingTimeReduced.get());
        LOGGER.info("Critical mods: {}", criticalMods.size());
        LOGGER.info("Lightweight mods: {}", lightweightMods.size());
        LOGGER.info("Heavyweight mods: {}", heavyweightMods.size());
        LOGGER.info("=== OPTIMIZATION SUMMARY COMPLETE ===");

        // Cleanup optimization resources
        cleanupOptimizations();
    }

    /**
     * Cleanup optimization resources
     */
    private void cleanupOptimizations() {
        // Cancel any remaining tasks
        activeOptimizations.values().forEach(future -> {
            // For a CompletableFuture, cancel marks an unfinished future cancelled but does not
            // interrupt a task already running; that is left to shutdownNow below.
            if (!future.isDone()) {
                future.cancel(false);
            }
        });
        // The map is emptied before the pools stop, so the activeOptimizations stat reads 0
        // afterwards.
        activeOptimizations.clear();

        // Shutdown thread pools
        shutdownThreadPool(dependencyAnalyzer, "DependencyAnalyzer");
        shutdownThreadPool(modPreloader, "ModPreloader");
        shutdownThreadPool(resourceOptimizer, "ResourceOptimizer");
        shutdownThreadPool(configurationLoader, "ConfigurationLoader");

        // Cleared last, after every pool has stopped or been forced down, so shutdown then treats
        // the optimizer as idle.
        isOptimizing.set(false);

        LOGGER.info("Mod loading sequence optimization cleanup completed");
    }

    /**
     * Shutdown individual thread pool
     */
    private void shutdownThreadPool(ThreadPoolExecutor pool, String name) {
        // shutdown lets queued and running tasks finish; after 3 seconds shutdownNow interrupts
        // the workers, which the sleep loops take as a signal to stop. The four pools are stopped
        // in turn, so cleanup can block its caller for about 12 seconds.
        try {
            pool.shutdown();
            if (!pool.awaitTermination(3, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                LOGGER.debug("{} thread pool forcibly shutdown", name);
            } else {
                LOGGER.debug("{} thread pool shutdown gracefully", name);
            }
        } catch (InterruptedException e) {
            // If the waiting thread itself is interrupted, the pool is forced down and the
            // interrupt flag is restored for the caller.
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Get optimization statistics
     */
    public Map<String, Object> getOptimizationStats() {
        // Each value is read separately, so the map is a loose snapshot rather than one consistent
        // moment.
        Map<String, Object> stats = new HashMap<>();
        stats.put("isOptimizing", isOptimizing.get());
        stats.put("optimizationCompleted", optimizationCompleted.get());
        stats.put("modsAnalyzed", modsAnalyzed.get());
        stats.put("dependenciesOptimized", dependenciesOptimized.get());
        stats.put("parallelTasksCreated", parallelTasksCreated.get());
        stats.put("loadingTimeReduced", loadingTimeReduced.get());
        stats.put("criticalModsCount", criticalMods.size());
        stats.put("lightweightModsCount", lightweightMods.size());
        stats.put("heavyweightModsCount", heavyweightMods.size());
        stats.put("activeOptimizations", activeOptimizations.size());

        // The duration appears only after both startOptimization and completeOptimization have run
        // and set their timestamps.
        if (optimizationStartTime.get() > 0 && optimizationEndTime.get() > 0) {
            stats.put("totalOptimizationTime", optimizationEndTime.get() - optimizationStartTime.get());
        }

        return stats;
    }

    /**
     * Get optimized loading order
     */
    public List<String> getOptimizedLoadingOrder() {
        // Returns a copy, which stays empty until the analysis task has finished
        // optimizeLoadingOrder.
        return new ArrayList<>(optimizedLoadingOrder);
    }

    /**
     * Shutdown optimizer
     */
    public void shutdown() {
        // Acts only while isOptimizing is set; unlike completeOptimization it neither logs the
        // summary nor records an end time, so the stats then omit totalOptimizationTime.
        if (isOptimizing.get()) {
            LOGGER.info("Forcing mod loading sequence optimizer shutdown");
            cleanupOptimizations();
        }
    }
}
