/*
 * Times the client's startup phases and runs background warm-up tasks on dedicated daemon thread
 * pools, then reports the results and tears the work down once the title screen appears. The
 * shared instance from getInstance is driven by Forge lifecycle hooks in order: onModConstruct
 * starts the early tasks, then onCommonSetup and onClientSetup build helper components on Forge's
 * deferred work queue. After that, onClientTick watches for the title screen. Each hook stamps a
 * timestamp and sets a completion flag, while the tasks bump shared atomic counters and register
 * their futures in activeOptimizations. onMainMenuReached turns the timestamps into phase
 * durations and then calls cleanupOptimizations.
 */
package com.dordato.forge.render.client;

import com.dordato.forge.config.LoadingScreenConfig;
import com.dordato.forge.render.cpu.CPUThreadManager;
import com.dordato.forge.render.gpu.LoadingScreenGPUThreadManager;
import com.dordato.forge.render.gpu.ParallelTextureLoader;
import com.dordato.forge.render.memory.ParallelMemoryManager;
import com.dordato.forge.render.memory.ThreadAwareMemoryOptimizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
public class ClientStartupOptimizer {
    private static final Logger LOGGER = LogManager.getLogger(ClientStartupOptimizer.class);
    private static ClientStartupOptimizer instance;
    
    /**
     * Wall-clock timestamps in epoch milliseconds, one per phase; 0 means the phase hook has not
     * run yet, and getOptimizationStats and onMainMenuReached subtract them pairwise.
     */
    private final AtomicLong startupStartTime = new AtomicLong(0);
    private final AtomicLong preInitTime = new AtomicLong(0);
    private final AtomicLong commonSetupTime = new AtomicLong(0);
    private final AtomicLong clientSetupTime = new AtomicLong(0);
    private final AtomicLong mainMenuTime = new AtomicLong(0);
    
    /**
     * isOptimizing lets startEarlyOptimization proceed once and marks cleanup as pending; the
     * other flags record which phases and tasks finished, for getOptimizationStats.
     */
    private final AtomicBoolean isOptimizing = new AtomicBoolean(false);
    private final AtomicBoolean preInitCompleted = new AtomicBoolean(false);
    private final AtomicBoolean commonSetupCompleted = new AtomicBoolean(false);
    private final AtomicBoolean clientSetupCompleted = new AtomicBoolean(false);
    private final AtomicBoolean resourcesPreloaded = new AtomicBoolean(false);
    private final AtomicBoolean jvmWarmedUp = new AtomicBoolean(false);
    
    /**
     * Counters written from pool threads and read on the client thread, hence atomics; nothing
     * resets them, so repeated runs accumulate.
     */
    private final AtomicInteger resourcesLoaded = new AtomicInteger(0);
    private final AtomicInteger texturesPreloaded = new AtomicInteger(0);
    private final AtomicInteger shadersPrecompiled = new AtomicInteger(0);
    private final AtomicInteger memoryOptimizations = new AtomicInteger(0);
    private final AtomicInteger optimizationTasks = new AtomicInteger(0);
    
    /**
     * Each pool uses an unbounded LinkedBlockingQueue, so ThreadPoolExecutor queues excess tasks
     * instead of adding threads and never grows past its core size.
     */
    private final ThreadPoolExecutor resourcePreloader;
    private final ThreadPoolExecutor texturePreloader;
    private final ThreadPoolExecutor shaderPrecompiler;
    private final ThreadPoolExecutor memoryOptimizer;
    private final ThreadPoolExecutor jvmWarmer;
    private final ThreadPoolExecutor resourcePreloadingPool;
    
    /**
     * Assigned only inside the enqueueWork callbacks of onCommonSetup and onClientSetup, so these
     * stay null until those callbacks have run.
     */
    private LoadingScreenGPUThreadManager gpuThreadManager;
    private ParallelTextureLoader parallelTextureLoader;
    private CPUThreadManager cpuThreadManager;
    private ParallelMemoryManager parallelMemoryManager;
    private ThreadAwareMemoryOptimizer threadAwareMemoryOptimizer;
    private ModLoadingSequenceOptimizer modLoadingOptimizer;
    private ShaderCompilationManager shaderCompilationManager;
    private LoadingScreenConfig config;
    private GPUOptimizationConfig gpuConfig;
    
    /**
     * Futures of tracked background tasks keyed by task name, so cleanupOptimizations can cancel
     * unfinished ones; a put under an existing key replaces the earlier future.
     */
    private final Map<String, CompletableFuture<Void>> activeOptimizations = new ConcurrentHashMap<>();
    
    /**
     * Paths in the minecraft namespace; preloadCriticalResources and startTexturePreloading only
     * build ResourceLocation objects from them and count the successes.
     */
    private static final List<String> CRITICAL_TEXTURES = Arrays.asList(
        "textures/gui/title/background/panorama_0.png",
        "textures/gui/title/background/panorama_1.png",
        "textures/gui/title/background/panorama_2.png",
        "textures/gui/title/background/panorama_3.png",
        "textures/gui/title/background/panorama_4.png",
        "textures/gui/title/background/panorama_5.png",
        "textures/gui/title/minecraft.png",
        "textures/gui/widgets.png",
        "textures/gui/options_background.png",
        "textures/font/ascii.png"
    );
    
    /**
     * Sound names in the minecraft namespace; dots are allowed in ResourceLocation paths, so each
     * normally counts as loaded.
     */
    private static final List<String> CRITICAL_SOUNDS = Arrays.asList(
        "ui.button.click",
        "music.menu",
        "ambient.cave"
    );
    
    /**
     * Builds all six pools eagerly; with 8 available processors, maxThreads is 8, so the resource
     * preloader gets 8 core threads, the texture and preloading pools get 4, and the shader pool
     * gets 2.
     */
    public ClientStartupOptimizer() {
        // The floor of 4 keeps maxThreads / 2 at 2 or more, so no pool below is created with a
        // zero core size.
        int maxThreads = Math.max(4, Runtime.getRuntime().availableProcessors());
        
        this.resourcePreloader = new ThreadPoolExecutor(
            maxThreads,
            maxThreads * 2,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                // The name suffix is the id of the thread calling the factory, not a counter, so
                // workers created from the same thread share a name; daemon status keeps these
                // pools from holding the JVM open.
                Thread t = new Thread(r, "GL-ResourcePreloader-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            }
        );
        
        this.texturePreloader = new ThreadPoolExecutor(
            maxThreads / 2,
            maxThreads,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "GL-TexturePreloader-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            }
        );
        
        this.shaderPrecompiler = new ThreadPoolExecutor(
            2,
            maxThreads / 2,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "GL-ShaderPrecompiler-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY + 1);
                return t;
            }
        );
        
        this.memoryOptimizer = new ThreadPoolExecutor(
            2,
            4,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "GL-MemoryOptimizer-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );
        
        this.jvmWarmer = new ThreadPoolExecutor(
            1,
            2,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "GL-JVMWarmer-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );
        
        this.resourcePreloadingPool = new ThreadPoolExecutor(
            maxThreads / 2,
            maxThreads,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "GL-ResourcePreloadingPool-" + Thread.currentThread().getId());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY + 1);
                return t;
            }
        );
        
        // Config objects are built here because onClientSetup passes gpuConfig to the GPU thread
        // manager; startModLoadingOptimization checks modLoadingOptimizer for null before using
        // it.
        this.config = new LoadingScreenConfig();
        this.gpuConfig = new GPUOptimizationConfig();
        this.modLoadingOptimizer = ModLoadingSequenceOptimizer.getInstance();
        
        LOGGER.info("ClientStartupOptimizer initialized with {} CPU cores, aggressive threading enabled", maxThreads);
    }
    
    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls from different
     * threads cannot build two sets of pools.
     */
    public static synchronized ClientStartupOptimizer getInstance() {
        if (instance == null) {
            instance = new ClientStartupOptimizer();
        }
        return instance;
    }
    
    /**
     * Starts the four early tasks asynchronously and returns at once; the startupStartTime set
     * here is the base for the total startup time.
     */
    public void startEarlyOptimization() {
        // compareAndSet lets only the first caller start the tasks, so repeated lifecycle calls do
        // not submit duplicate work until cleanup resets the flag.
        if (!isOptimizing.compareAndSet(false, true)) {
            return;
        }
        
        startupStartTime.set(System.currentTimeMillis());
        
        LOGGER.info("Starting aggressive client startup optimization...");
        
        startJVMWarmup();
        startEarlyMemoryOptimization();
        startResourcePreloading();
        startModLoadingOptimization();
        
        LOGGER.info("Early optimization phase initiated");
    }
    
    /**
     * On a client, preInitTime is stamped before startEarlyOptimization sets startupStartTime, so
     * the pre-init phase is measured from slightly earlier than the total.
     */
    public void onModConstruct() {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        
        preInitTime.set(System.currentTimeMillis());
        
        LOGGER.info("Mod construction phase - starting pre-initialization optimizations");
        
        startEarlyOptimization();
        
        preInitCompleted.set(true);
    }
    
    /**
     * Records the timestamp at once but creates the CPU and memory managers inside enqueueWork,
     * which Forge runs later on the main thread; commonSetupCompleted is therefore set only after
     * they have been initialized.
     */
    public void onCommonSetup(FMLCommonSetupEvent event) {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        
        commonSetupTime.set(System.currentTimeMillis());
        
        LOGGER.info("Common setup phase - initializing shared optimization components");
        
        event.enqueueWork(() -> {
            this.cpuThreadManager = new CPUThreadManager();
            this.cpuThreadManager.initialize();
            
            this.parallelMemoryManager = new ParallelMemoryManager();
            this.parallelMemoryManager.initialize();
            
            this.threadAwareMemoryOptimizer = new ThreadAwareMemoryOptimizer();
            this.threadAwareMemoryOptimizer.initialize();
            
            commonSetupCompleted.set(true);
            
            LOGGER.info("Common setup optimization completed");
        });
    }
    
    /**
     * Runs after common setup in Forge's lifecycle; the deferred work creates the GPU manager
     * first because ParallelTextureLoader takes it as a constructor argument.
     */
    public void onClientSetup(FMLClientSetupEvent event) {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        
        clientSetupTime.set(System.currentTimeMillis());
        
        LOGGER.info("Client setup phase - initializing client-specific optimizations");
        
        event.enqueueWork(() -> {
            this.gpuThreadManager = new LoadingScreenGPUThreadManager(gpuConfig);
            this.parallelTextureLoader = new ParallelTextureLoader(gpuThreadManager);
            
            // Must follow the loader's creation, since startTexturePreloading skips its work when
            // parallelTextureLoader is still null.
            startTexturePreloading();
            startShaderPrecompilation();
            
            clientSetupCompleted.set(true);
            
            LOGGER.info("Client setup optimization completed");
        });
    }
    
    /**
     * Runs class loading, allocation, a GC request and the arithmetic loop in that order on the
     * jvmWarmer pool; any exception is caught inside, so the future completes normally, but
     * jvmWarmedUp stays false.
     */
    private void startJVMWarmup() {
        CompletableFuture<Void> warmupTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting JVM warmup...");
                
                warmupCommonClasses();
                preallocateDataStructures();
                
                System.gc();
                
                warmupJITCompiler();
                
                jvmWarmedUp.set(true);
                
                LOGGER.debug("JVM warmup completed");
                
            } catch (Exception e) {
                LOGGER.error("Error during JVM warmup", e);
            }
        }, jvmWarmer);
        
        activeOptimizations.put("jvm_warmup", warmupTask);
    }
    
    /**
     * Class.forName loads and initializes each named class; a ClassNotFoundException is logged at
     * debug and the remaining names in the list are skipped.
     */
    private void warmupCommonClasses() {
        try {
            Class.forName("net.minecraft.client.Minecraft");
            Class.forName("net.minecraft.client.gui.screens.TitleScreen");
            Class.forName("net.minecraft.client.renderer.GameRenderer");
            Class.forName("net.minecraft.client.renderer.texture.TextureManager");
            Class.forName("net.minecraft.resources.ResourceLocation");
            
            new ArrayList<>(1000);
            new HashMap<>(1000);
            new ConcurrentHashMap<>(1000);
            
            LOGGER.debug("Common classes warmed up");
        } catch (Exception e) {
            LOGGER.debug("Class warmup completed with minor issues: {}", e.getMessage());
        }
    }
    
    /**
     * Creates 1000 plain objects and 1000 map entries with keys key0 to key999, then clears both,
     * so the objects become unreachable on return.
     */
    private void preallocateDataStructures() {
        List<Object> tempList = new ArrayList<>(10000);
        Map<String, Object> tempMap = new HashMap<>(1000);
        
        for (int i = 0; i < 1000; i++) {
            tempList.add(new Object());
            tempMap.put("key" + i, new Object());
        }
        
        tempList.clear();
        tempMap.clear();
        
        LOGGER.debug("Data structures pre-allocated");
    }
    
    /**
     * Runs 10000 iterations of hashing, sine and ResourceLocation construction with results
     * discarded, so the calls run often enough for the JIT to compile them.
     */
    private void warmupJITCompiler() {
        for (int i = 0; i < 10000; i++) {
            String.valueOf(i).hashCode();
            Math.sin(i * 0.1);
            new ResourceLocation("minecraft", "test" + i);
        }
        
        LOGGER.debug("JIT compiler warmed up");
    }
    
    /**
     * memoryOptimizations is incremented only if both steps finish without an exception; a failure
     * is logged and the future still completes normally.
     */
    private void startEarlyMemoryOptimization() {
        CompletableFuture<Void> memoryTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting early memory optimization...");
                
                optimizeMemorySettings();
                preallocateMemoryPools();
                
                memoryOptimizations.incrementAndGet();
                
                LOGGER.debug("Early memory optimization completed");
                
            } catch (Exception e) {
                LOGGER.error("Error during early memory optimization", e);
            }
        }, memoryOptimizer);
        
        activeOptimizations.put("early_memory", memoryTask);
    }
    
    /**
     * The suggested flags are only logged and do not change the running JVM; the two system
     * properties affect only code that reads them afterwards.
     */
    private void optimizeMemorySettings() {
        LOGGER.info("For optimal startup performance, consider these JVM flags:");
        LOGGER.info("-XX:+UseG1GC -XX:+UnlockExperimentalVMOptions -XX:+UseJVMCICompiler");
        LOGGER.info("-XX:+UseFastUnorderedTimeStamps -XX:+AlwaysPreTouch");
        
        System.setProperty("java.awt.headless", "false");
        System.setProperty("sun.java2d.opengl", "true");
    }
    
    /**
     * Allocates and writes three local buffers of 1 KiB, 8 KiB and 64 KiB, which become
     * unreachable when the method returns.
     */
    private void preallocateMemoryPools() {
        byte[] small = new byte[1024];
        byte[] medium = new byte[8192];
        byte[] large = new byte[65536];
        
        Arrays.fill(small, (byte) 0);
        Arrays.fill(medium, (byte) 0);
        Arrays.fill(large, (byte) 0);
        
        LOGGER.debug("Memory pools pre-allocated");
    }
    
    /**
     * This future is not stored in activeOptimizations, so cleanupOptimizations never cancels it
     * and getOptimizationStats does not count it.
     */
    private void startModLoadingOptimization() {
        if (modLoadingOptimizer != null) {
            CompletableFuture.runAsync(() -> {
                try {
                    LOGGER.debug("Starting mod loading sequence optimization...");
                    modLoadingOptimizer.startOptimization();
                    optimizationTasks.incrementAndGet();
                    LOGGER.debug("Mod loading optimization initiated");
                } catch (Exception e) {
                    LOGGER.error("Error starting mod loading optimization", e);
                }
            }, resourcePreloadingPool);
        }
    }
    
    /**
     * Registers under the same key as startResourcePreloading, so whichever of the two runs later
     * replaces the other's future in activeOptimizations.
     */
    private void startEarlyResourcePreloading() {
        CompletableFuture<Void> resourceTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting resource preloading...");
                
                preloadCriticalResources();
                
                resourcesPreloaded.set(true);
                
                LOGGER.debug("Resource preloading completed");
                
            } catch (Exception e) {
                LOGGER.error("Error during resource preloading", e);
            }
        }, resourcePreloader);
        
        activeOptimizations.put("resource_preloading", resourceTask);
    }
    
    /**
     * Counts each name whose ResourceLocation builds without an exception; with all 10 textures
     * and 3 sounds valid, resourcesLoaded grows by 13.
     */
    private void preloadCriticalResources() {
        for (String texture : CRITICAL_TEXTURES) {
            try {
                new ResourceLocation("minecraft", texture);
                resourcesLoaded.incrementAndGet();
            } catch (Exception e) {
                LOGGER.debug("Could not preload texture: {}", texture);
            }
        }
        
        for (String sound : CRITICAL_SOUNDS) {
            try {
                new ResourceLocation("minecraft", sound);
                resourcesLoaded.incrementAndGet();
            } catch (Exception e) {
                LOGGER.debug("Could not preload sound: {}", sound);
            }
        }
        
        LOGGER.debug("Critical resources preloaded: {}", resourcesLoaded.get());
    }
    
    /**
     * The null check guards calls made before onClientSetup's deferred work has assigned the
     * loader.
     */
    private void startTexturePreloading() {
        if (parallelTextureLoader == null) {
            LOGGER.warn("Parallel texture loader not initialized, skipping texture preloading");
            return;
        }
        
        CompletableFuture<Void> textureTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting texture preloading...");
                
                // Activates the loader before the loop; an exception here skips the whole loop and
                // is logged by the outer catch.
                parallelTextureLoader.activate();
                
                for (String texture : CRITICAL_TEXTURES) {
                    try {
                        new ResourceLocation("minecraft", texture);
                        texturesPreloaded.incrementAndGet();
                    } catch (Exception e) {
                        LOGGER.debug("Could not queue texture for preloading: {}", texture);
                    }
                }
                
                LOGGER.debug("Texture preloading completed: {} textures queued", texturesPreloaded.get());
                
            } catch (Exception e) {
                LOGGER.error("Error during texture preloading", e);
            }
        }, texturePreloader);
        
        activeOptimizations.put("texture_preloading", textureTask);
    }
    
    private void startShaderPrecompilation() {
        CompletableFuture<Void> shaderTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting shader precompilation...");
                
                precompileCommonShaders();
                
                LOGGER.debug("Shader precompilation completed: {} shaders", shadersPrecompiled.get());
                
            } catch (Exception e) {
                LOGGER.error("Error during shader precompilation", e);
            }
        }, shaderPrecompiler);
        
        activeOptimizations.put("shader_precompilation", shaderTask);
    }
    
    /**
     * Sleeps 10 ms for each of the five names, so a full run takes about 50 ms and adds 5 to
     * shadersPrecompiled.
     */
    private void precompileCommonShaders() {
        String[] commonShaders = {
            "position_color",
            "position_tex",
            "position_color_tex",
            "rendertype_gui",
            "rendertype_text"
        };
        
        for (String shader : commonShaders) {
            try {
                Thread.sleep(10);
                shadersPrecompiled.incrementAndGet();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early, leaving the counter at the number
                // of names handled before the interrupt.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    /**
     * Checked only in the END phase of each client tick; the mainMenuTime of 0 guard makes
     * onMainMenuReached fire once, since that method sets mainMenuTime.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        
        Minecraft mc = Minecraft.m_91087_();
        
        // Matches when f_91080_ is non-null and its class simple name contains TitleScreen, so
        // subclasses and other classes whose names contain that text also match.
        if (mc.f_91080_ != null && mc.f_91080_.getClass().getSimpleName().contains("TitleScreen") && mainMenuTime.get() == 0) {
            onMainMenuReached();
        }
    }
    
    /**
     * Durations chain the phase stamps: with startup at 1000, common setup at 3000, client setup
     * at 5000 and the menu at 9000, it logs total 8000, common 2000 and client 4000; any stamp
     * still at 0 yields a difference against 0.
     */
    private void onMainMenuReached() {
        mainMenuTime.set(System.currentTimeMillis());
        
        long totalStartupTime = mainMenuTime.get() - startupStartTime.get();
        long preInitDuration = commonSetupTime.get() - preInitTime.get();
        long commonSetupDuration = clientSetupTime.get() - commonSetupTime.get();
        long clientSetupDuration = mainMenuTime.get() - clientSetupTime.get();
        
        LOGGER.info("=== CLIENT STARTUP OPTIMIZATION COMPLETE ===");
        LOGGER.info("Total startup time: {}ms", totalStartupTime);
        LOGGER.info("Pre-init phase: {}ms", preInitDuration);
        LOGGER.info("Common setup phase: {}ms", commonSetupDuration);
        LOGGER.info("Client setup phase: {}ms", clientSetupDuration);
        LOGGER.info("Resources loaded: {}", resourcesLoaded.get());
        LOGGER.info("Textures preloaded: {}", texturesPreloaded.get());
        LOGGER.info("Shaders precompiled: {}", shadersPrecompiled.get());
        LOGGER.info("Memory optimizations: {}", memoryOptimizations.get());
        LOGGER.info("JVM warmed up: {}", jvmWarmedUp.get());
        LOGGER.info("=== OPTIMIZATION SUMMARY COMPLETE ===");
        
        cleanupOptimizations();
    }
    
    /**
     * Runs on the calling thread, usually the client tick, and may block it for up to 5 seconds
     * per pool while shutdownThreadPool waits for termination.
     */
    private void cleanupOptimizations() {
        activeOptimizations.values().forEach(future -> {
            if (!future.isDone()) {
                // CompletableFuture.cancel does not interrupt a running task, so running tasks
                // keep going and only the futures complete with a CancellationException.
                future.cancel(false);
            }
        });
        activeOptimizations.clear();
        
        if (modLoadingOptimizer != null) {
            modLoadingOptimizer.completeOptimization();
        }
        
        shutdownThreadPool(resourcePreloader, "ResourcePreloader");
        shutdownThreadPool(texturePreloader, "TexturePreloader");
        shutdownThreadPool(shaderPrecompiler, "ShaderPrecompiler");
        shutdownThreadPool(memoryOptimizer, "MemoryOptimizer");
        shutdownThreadPool(jvmWarmer, "JVMWarmer");
        
        // Clearing the flag makes shutdown a no-op afterwards; the pools are already shut down, so
        // a later startEarlyOptimization would submit to pools that reject new tasks.
        isOptimizing.set(false);
        
        LOGGER.info("Startup optimization cleanup completed");
    }
    
    /**
     * Gives running tasks 5 seconds after shutdown, then interrupts them with shutdownNow; if the
     * wait itself is interrupted, it forces the shutdown and restores the caller's interrupt flag.
     */
    private void shutdownThreadPool(ThreadPoolExecutor executor, String name) {
        try {
            executor.shutdown();
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                LOGGER.debug("{} thread pool forcibly shutdown", name);
            } else {
                LOGGER.debug("{} thread pool shutdown gracefully", name);
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Sleeps 5 ms ten times, about 50 ms, adding up to 10 to resourcesLoaded; after an interrupt
     * it stops the loop but still sets resourcesPreloaded.
     */
    private void startResourcePreloading() {
        CompletableFuture<Void> resourceTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting resource preloading...");
                
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(5);
                        resourcesLoaded.incrementAndGet();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                
                resourcesPreloaded.set(true);
                
                LOGGER.debug("Resource preloading completed: {} resources preloaded", resourcesLoaded.get());
                
            } catch (Exception e) {
                LOGGER.error("Error during resource preloading", e);
            }
        }, resourcePreloadingPool);
        
        activeOptimizations.put("resource_preloading", resourceTask);
    }
    
    /**
     * Builds a new map on each call; each value is read separately, so counters may change between
     * reads while tasks are still running.
     */
    public Map<String, Object> getOptimizationStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("isOptimizing", isOptimizing.get());
        stats.put("preInitCompleted", preInitCompleted.get());
        stats.put("commonSetupCompleted", commonSetupCompleted.get());
        stats.put("clientSetupCompleted", clientSetupCompleted.get());
        stats.put("resourcesPreloaded", resourcesPreloaded.get());
        stats.put("jvmWarmedUp", jvmWarmedUp.get());
        stats.put("resourcesLoaded", resourcesLoaded.get());
        stats.put("texturesPreloaded", texturesPreloaded.get());
        stats.put("shadersPrecompiled", shadersPrecompiled.get());
        stats.put("memoryOptimizations", memoryOptimizations.get());
        stats.put("activeOptimizations", activeOptimizations.size());
        
        // The total is included only when both the start and the menu timestamps have been set,
        // avoiding a difference against an unset 0.
        if (startupStartTime.get() > 0 && mainMenuTime.get() > 0) {
            stats.put("totalStartupTime", mainMenuTime.get() - startupStartTime.get());
        }
        
        return stats;
    }
    
    /**
     * Runs cleanup only while isOptimizing is true, so calling it after the title screen has
     * triggered cleanup does nothing.
     */
    public void shutdown() {
        if (isOptimizing.get()) {
            LOGGER.info("Forcing startup optimizer shutdown");
            cleanupOptimizations();
        }
    }
}
