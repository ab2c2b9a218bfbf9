/*
 * Runs queued GPU commands on a small fixed pool of worker threads, each started worker holding
 * its own hidden GLFW window whose OpenGL context shares objects with the context current when
 * initialize is called. initialize must run first on a thread with a current context: it probes
 * driver capabilities and video memory, creates the memory, profiling and synchronization helpers,
 * builds one shared context per worker slot and starts a worker only for slots that got their own
 * context. Callers hand commands to submitCommand, which puts them on a bounded queue and returns
 * a future. Each worker polls that queue, checks memory, runs the command under its context's lock
 * with optional barriers and fences, and completes the future. Shared atomic counters feed
 * waitForCompletion and the statistics snapshot, and shutdown drains the queue, stops the workers
 * and destroys the hidden windows in that order.
 */
package com.dordato.forge.render.gpu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.ATIMeminfo;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.NVXGPUMemoryInfo;

/**
 * GPU thread manager for handling GPU operations in multiple threads.
 * Provides multi-threaded GPU computation with shared OpenGL contexts.
 * Enhanced with GPU management infrastructure including:
 * - GPU memory management and tracking
 * - GPU synchronization primitives
 * - GPU performance profiling and monitoring
 */
public class GPUThreadManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Its threads come from the factory below; each submitted worker task loops until interrupted,
     * so one task occupies one pool thread for the manager's whole life.
     */
    private final ExecutorService gpuThreadPool;
    /**
     * Bounded to COMMAND_QUEUE_SIZE entries; submitCommand is the producer and every running
     * worker polls it as a consumer, so a command has no fixed worker and may run in any worker's
     * context.
     */
    private final BlockingQueue<GPUCommand> commandQueue;
    /**
     * Set only at the end of a fully successful initialize and cleared by shutdown; both submit
     * methods reject work while it is false, and shutdown does nothing then.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Incremented once for every thread the pool's factory creates and never decremented, so it
     * counts workers started rather than workers still running; the same increment numbers the
     * thread names from 1.
     */
    private final AtomicInteger activeThreads = new AtomicInteger(0);

    // Shared OpenGL contexts for worker threads
    private long mainContext;
    /**
     * Index i holds the context for worker slot i; an entry equal to mainContext marks a slot
     * whose hidden window could not be created, and startGPUWorkers skips that slot.
     */
    private final List<Long> sharedContexts = new ArrayList<>();
    /**
     * Remembers which shared context the current worker made current, so executeGPUCommand can
     * find the matching lock and cleanupThreadContext can release it.
     */
    private final ThreadLocal<Long> threadContext = new ThreadLocal<>();

    // Thread and context synchronization
    private final Map<Long, Boolean> contextInitialized = new ConcurrentHashMap<>();
    /**
     * Guards only the creation of shared contexts in createSharedContexts.
     */
    private final Object contextLock = new Object();

    // GPU memory management
    private final AtomicLong totalGPUMemory = new AtomicLong(0);
    /**
     * Byte counts filled from driver queries in initializeGPUMemoryTracking and
     * updateGPUMemoryUsage; in every branch used is set as total minus available rather than
     * measured on its own.
     */
    private final AtomicLong usedGPUMemory = new AtomicLong(0);
    /**
     * Compared against a command's estimated size in the fallback memory check of
     * executeGPUCommand.
     */
    private final AtomicLong availableGPUMemory = new AtomicLong(0);
    /**
     * Keyed by command hash code with the estimated byte size as value; only the fallback tracking
     * path writes it, and its size is reported as activeBuffers.
     */
    private final Map<Integer, Long> bufferMemoryUsage = new ConcurrentHashMap<>();

    // Performance monitoring
    private final AtomicInteger commandsProcessed = new AtomicInteger(0);
    /**
     * Rises only when submitCommand actually enqueues; waitForCompletion treats work as drained
     * once this is no longer above commandsProcessed plus failedCommands.
     */
    private final AtomicInteger commandsQueued = new AtomicInteger(0);
    /**
     * Sum of nanoseconds spent in executeGPUCommand, successful and failed runs alike.
     */
    private final AtomicLong totalExecutionTime = new AtomicLong(0);
    private final AtomicInteger failedCommands = new AtomicInteger(0);

    // Synchronization primitives
    private final Map<Long, Object> contextSyncObjects = new ConcurrentHashMap<>();
    /**
     * Holds twice MAX_GPU_THREADS permits; each worker takes one in setupThreadContext and gives
     * it back in cleanupThreadContext. MAX_GPU_THREADS is static, so it is already set when this
     * instance field is built.
     */
    private final Semaphore gpuResourceSemaphore = new Semaphore(MAX_GPU_THREADS * 2);

    // Enhanced GPU Management Components
    private com.dordato.forge.render.gpu.memory.GPUMemoryManager memoryManager;
    /**
     * These three helpers stay null until initializeGPUManagementComponents runs;
     * executeGPUCommand checks each for null and falls back to local checks and counters when one
     * is absent.
     */
    private com.dordato.forge.render.gpu.performance.GPUPerformanceProfiler performanceProfiler;
    private com.dordato.forge.render.gpu.sync.GPUSynchronizationManager synchronizationManager;

    // Configuration
    private static final int MAX_GPU_THREADS = Math.min(4, Runtime.getRuntime().availableProcessors());
    /**
     * Capacity of commandQueue; once 1000 commands wait, submitCommand either waits for room or
     * fails, depending on the calling thread.
     */
    private static final int COMMAND_QUEUE_SIZE = 1000;

    /**
     * Builds only the queue and the idle pool; no thread starts and no GL call is made until
     * initialize submits workers.
     */
    public GPUThreadManager() {
        this.commandQueue = new LinkedBlockingQueue<>(COMMAND_QUEUE_SIZE);
        this.gpuThreadPool = Executors.newFixedThreadPool(MAX_GPU_THREADS,
            r -> {
                // Runs when the pool creates a thread, which for a fixed pool happens as each
                // worker task is submitted, so after startGPUWorkers returns activeThreads equals
                // the number of workers submitted.
                Thread thread = new Thread(r, "GPU-Worker-" + activeThreads.incrementAndGet());
                // Daemon threads do not keep the JVM alive if shutdown is never called.
                thread.setDaemon(true);
                thread.setPriority(Thread.MAX_PRIORITY - 1);
                return thread;
            });

        LOGGER.info("GPU Thread Manager initialized with {} threads", MAX_GPU_THREADS);
    }

    /**
     * Initialize GPU threading system.
     */
    public boolean initialize() {
        // A second call after success returns true without repeating any step, while a call after
        // a failed attempt runs every step again.
        if (initialized.get()) {
            return true;
        }

        try {
            // Get main context
            mainContext = GLFW.glfwGetCurrentContext();
            // glfwGetCurrentContext returns the GLFW window handle whose context is current on
            // this thread; zero means none, and every shared context is later created to share
            // with this handle.
            if (mainContext == 0) {
                LOGGER.error("No OpenGL context available for GPU threading");
                return false;
            }

            // Check for GPU multi-threading support
            if (!checkGPUMultithreadingSupport()) {
                LOGGER.warn("GPU multi-threading not fully supported, using fallback mode");
                return false;
            }

            // Initialize GPU memory tracking
            initializeGPUMemoryTracking();

            // Initialize enhanced GPU management components
            initializeGPUManagementComponents();

            // Create shared contexts for worker threads
            createSharedContexts();

            // Start worker threads
            startGPUWorkers();
            // Workers are submitted only for slots that received their own context, so zero here
            // means every slot fell back to mainContext and nothing would consume the queue.
            if (activeThreads.get() == 0) {
                LOGGER.warn("No GPU worker has a shared context, using fallback mode");
                return false;
            }

            // Set last, so submitCommand accepts work only once at least one worker is running.
            initialized.set(true);
            LOGGER.info("GPU Thread Manager successfully initialized with {} threads and enhanced GPU management", activeThreads.get());
            return true;

        } catch (Exception e) {
            LOGGER.error("Failed to initialize GPU Thread Manager", e);
            return false;
        }
    }

    /**
     * Check if GPU multi-threading is supported.
     */
    private boolean checkGPUMultithreadingSupport() {
        // Requires both OpenGL 4.3 and ARB_pixel_buffer_object; multi-draw-indirect support is
        // only logged and does not affect the result. The checks read the calling thread's current
        // capabilities, and any exception yields false.
        try {
            // Check OpenGL version
            String version = GL11.glGetString(GL11.GL_VERSION);
            LOGGER.debug("OpenGL Version: {}", version);

            // Check for required extensions
            boolean hasComputeShaders = GL.getCapabilities().OpenGL43;
            boolean hasAsyncPixelTransfer = GL.getCapabilities().GL_ARB_pixel_buffer_object;
            boolean hasMultiDrawIndirect = GL.getCapabilities().GL_ARB_multi_draw_indirect;

            LOGGER.info("GPU Multi-threading Support - Compute: {}, Async Transfer: {}, Multi-Draw: {}",
                       hasComputeShaders, hasAsyncPixelTransfer, hasMultiDrawIndirect);

            return hasComputeShaders && hasAsyncPixelTransfer;

        } catch (Exception e) {
            LOGGER.error("Error checking GPU multi-threading support", e);
            return false;
        }
    }

    /**
     * Initialize enhanced GPU management components.
     */
    private void initializeGPUManagementComponents() {
        // Each field is assigned before its initialize call, so if a later step throws, the
        // earlier helpers stay set and the later ones stay null; the exception is rethrown, which
        // makes initialize return false.
        try {
            // Initialize GPU Memory Manager
            memoryManager = new com.dordato.forge.render.gpu.memory.GPUMemoryManager();
            memoryManager.initialize();

            // Initialize GPU Performance Profiler
            performanceProfiler = new com.dordato.forge.render.gpu.performance.GPUPerformanceProfiler();
            performanceProfiler.initialize();

            // Initialize GPU Synchronization Manager
            synchronizationManager = new com.dordato.forge.render.gpu.sync.GPUSynchronizationManager();
            synchronizationManager.initialize();

            LOGGER.info("Enhanced GPU management components initialized successfully");

        } catch (Exception e) {
            LOGGER.error("Failed to initialize GPU management components", e);
            throw e;
        }
    }

    /**
     * Initialize GPU memory tracking capabilities.
     */
    private void initializeGPUMemoryTracking() {
        // Picks one source in order: the NVIDIA extension, then the ATI extension, then fixed
        // estimates; an exception at any point switches to a second set of fixed values.
        try {
            // Check for NVIDIA extension
            if (GL.getCapabilities().GL_NVX_gpu_memory_info) {
                int totalMemKB = GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX);
                int availableMemKB = GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX);

                // Widening to long before multiplying avoids int overflow: 8,388,608 KB times 1024
                // gives 8,589,934,592 bytes, beyond the int range.
                totalGPUMemory.set(totalMemKB * 1024L); // Convert to bytes
                availableGPUMemory.set(availableMemKB * 1024L);
                usedGPUMemory.set(totalGPUMemory.get() - availableGPUMemory.get());

                LOGGER.info("NVIDIA GPU Memory - Total: {}MB, Available: {}MB, Used: {}MB",
                           totalMemKB / 1024, availableMemKB / 1024, (totalMemKB - availableMemKB) / 1024);
            }

            // Check for AMD extension
            else if (GL.getCapabilities().GL_ATI_meminfo) {
                // The ATI query fills four integers; only the first, read here as free texture
                // memory in KB, is used.
                int[] memInfo = new int[4];
                GL11.glGetIntegerv(ATIMeminfo.GL_TEXTURE_FREE_MEMORY_ATI, memInfo);

                int availableMemKB = memInfo[0];
                // The extension gives no total, so total is taken as twice the free amount: with
                // 1,000,000 KB free, available becomes 1,024,000,000 bytes and total
                // 2,048,000,000, making used equal to available.
                totalGPUMemory.set(availableMemKB * 2048L); // Rough estimate (2x available)
                availableGPUMemory.set(availableMemKB * 1024L);
                usedGPUMemory.set(totalGPUMemory.get() - availableGPUMemory.get());

                LOGGER.info("AMD GPU Memory - Available: {}MB (estimated total: {}MB)",
                           availableMemKB / 1024, totalGPUMemory.get() / (1024 * 1024));
            }

            // Fallback - estimate based on typical values
            else {
                // Without either extension, total is 2 GiB with half counted as available and half
                // as used.
                totalGPUMemory.set(2048L * 1024 * 1024); // 2GB estimate
                availableGPUMemory.set(totalGPUMemory.get() / 2); // Assume 50% available
                usedGPUMemory.set(totalGPUMemory.get() / 2);

                LOGGER.warn("GPU memory info not available, using estimated values");
            }

        } catch (Exception e) {
            // On any failure the values become 1 GiB total, half available and half used, so later
            // percentage and fallback checks still see nonzero numbers.
            LOGGER.error("Failed to initialize GPU memory tracking", e);
            // Set reasonable defaults
            totalGPUMemory.set(1024L * 1024 * 1024); // 1GB
            availableGPUMemory.set(512L * 1024 * 1024); // 512MB
            usedGPUMemory.set(512L * 1024 * 1024); // 512MB
        }
    }

    /**
     * Create shared OpenGL contexts for worker threads.
     */
    private void createSharedContexts() {
        synchronized (contextLock) {
            try {
                // Read again here under the lock; each hidden window shares objects with this
                // handle, which matches mainContext when called from initialize on the same
                // thread.
                long window = GLFW.glfwGetCurrentContext();
                if (window == 0) {
                    throw new RuntimeException("No current OpenGL context");
                }

                // Each iteration appends one entry and the outer fallback appends MAX_GPU_THREADS,
                // so startGPUWorkers can index slots 0 to MAX_GPU_THREADS - 1.
                for (int i = 0; i < MAX_GPU_THREADS; i++) {
                    try {
                        // Create hidden shared context
                        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
                        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
                        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
                        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);

                        // Passing the current window as the last argument makes the new context
                        // share buffers, textures and other objects with it; the 1x1 size does not
                        // matter because the window is never shown.
                        long sharedContext = GLFW.glfwCreateWindow(1, 1, "GPU Worker " + i, 0L, window);
                        if (sharedContext == 0) {
                            LOGGER.error("Failed to create shared context for GPU worker {}", i);
                            // Fallback to main context
                            sharedContexts.add(mainContext);
                        } else {
                            sharedContexts.add(sharedContext);
                            // Only real shared contexts get an initialization flag and a lock
                            // object; fallback slots have neither, which is why workers are never
                            // started on them.
                            contextInitialized.put(sharedContext, false);
                            contextSyncObjects.put(sharedContext, new Object());
                            LOGGER.debug("Created shared context {} for GPU worker {}", sharedContext, i);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error creating shared context for worker {}", i, e);
                        // Fallback to main context
                        sharedContexts.add(mainContext);
                    }
                }

                LOGGER.info("Created {} shared OpenGL contexts", sharedContexts.size());

            } catch (Exception e) {
                // Reached when no context is current; every slot then falls back to mainContext,
                // so no worker starts and initialize returns false.
                LOGGER.error("Failed to create shared contexts", e);
                // Fallback - use main context for all threads
                for (int i = 0; i < MAX_GPU_THREADS; i++) {
                    sharedContexts.add(mainContext);
                }
            }
        }
    }

    /**
     * Start GPU worker threads.
     */
    private void startGPUWorkers() {
        for (int i = 0; i < MAX_GPU_THREADS; i++) {
            final int threadIndex = i;
            // Fallback slots are skipped: they have no lock object or initialization flag, and the
            // main context is already current on the initializing thread, while a context can be
            // current on only one thread at a time.
            if (sharedContexts.get(i) == mainContext) {
                LOGGER.warn("GPU worker {} has no shared context; not started", i);
                continue;
            }
            // The task never returns on its own, so each submission ties up one pool thread until
            // shutdownNow interrupts it.
            gpuThreadPool.submit(() -> gpuWorkerLoop(threadIndex));
        }
    }

    /**
     * GPU worker thread main loop.
     */
    private void gpuWorkerLoop(int threadIndex) {
        try {
            // Initialize thread context
            setupThreadContext(threadIndex);

            LOGGER.debug("GPU worker thread {} started", threadIndex);

            // An interrupt ends the loop either at this check, when it arrives while a command
            // runs, or through the InterruptedException that poll throws while waiting; the 100 ms
            // timeout keeps an idle worker returning to this check.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Get next command
                    GPUCommand command = commandQueue.poll(100, TimeUnit.MILLISECONDS);

                    if (command != null) {
                        executeGPUCommand(command);
                    }

                } catch (InterruptedException e) {
                    // Restores the interrupt flag that poll cleared before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Other exceptions are logged and the worker keeps polling, so one bad command
                    // does not stop it.
                    LOGGER.error("Error in GPU worker thread {}", threadIndex, e);
                }
            }

        } catch (Exception e) {
            LOGGER.error("GPU worker thread {} failed", threadIndex, e);
        } finally {
            // Runs however the loop ends, detaching the context and returning the semaphore
            // permit.
            cleanupThreadContext();
            LOGGER.debug("GPU worker thread {} stopped", threadIndex);
        }
    }

    /**
     * Setup OpenGL context for worker thread with enhanced synchronization.
     */
    private void setupThreadContext(int threadIndex) {
        try {
            long context = sharedContexts.get(threadIndex);

            // Acquire GPU resource semaphore
            gpuResourceSemaphore.acquire();

            // Setup, command execution and cleanup all lock the same per-context object, so they
            // never overlap for one context.
            synchronized (contextSyncObjects.get(context)) {
                // Make context current
                GLFW.glfwMakeContextCurrent(context);

                // Initialize OpenGL capabilities for this thread (once per context)
                if (!contextInitialized.get(context)) {
                    // LWJGL needs capabilities created on this thread after its context is made
                    // current before any GL call; contextInitialized makes that happen once per
                    // context.
                    GL.createCapabilities();
                    contextInitialized.put(context, true);

                    // Set up context-specific settings
                    initializeContextSettings();
                }

                // Without this entry, executeGPUCommand and cleanupThreadContext find no context
                // for the thread.
                threadContext.set(context);

                LOGGER.debug("GPU worker thread {} context setup complete", threadIndex);
            }

        } catch (Exception e) {
            // Setup failures are logged and not rethrown, so the worker still goes on to its
            // polling loop.
            LOGGER.error("Failed to setup thread context for GPU worker {}", threadIndex, e);
            gpuResourceSemaphore.release(); // Release on error
        }
    }

    /**
     * Initialize context-specific OpenGL settings.
     */
    private void initializeContextSettings() {
        try {
            // Rasterizer discard makes this context drop primitives before rasterization, so draw
            // calls issued by worker commands produce no fragments; the remaining checks only log
            // which features are present.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);

            if (GL.getCapabilities().OpenGL45) {
                LOGGER.debug("OpenGL 4.5 DSA available for GPU worker");
            }

            // Check for compute shader support
            if (GL.getCapabilities().OpenGL43) {
                LOGGER.debug("Compute shader support confirmed for GPU worker");
            }

            // Check for sync object support
            if (GL.getCapabilities().GL_ARB_sync) {
                LOGGER.debug("OpenGL sync objects available for GPU worker");
            }

        } catch (Exception e) {
            LOGGER.error("Error initializing context settings", e);
        }
    }

    /**
     * Execute a GPU command with enhanced monitoring and error handling.
     */
    private void executeGPUCommand(GPUCommand command) {
        // Times the whole run in nanoseconds, including the memory check and fence wait; the
        // finally block adds it to totalExecutionTime whether the command succeeds or fails.
        long startTime = System.nanoTime();
        boolean success = false;
        // Taken before the try so the profiling begin and end calls use the same name.
        String commandName = command.getType().toString();

        try {
            // Begin performance profiling
            if (performanceProfiler != null) {
                // Paired with endCommandProfiling in the finally block, so a begin is matched by
                // an end even when the command throws.
                performanceProfiler.beginCommandProfiling(commandName);
            }

            // Check GPU memory before execution using enhanced memory manager
            if (memoryManager != null && command.getEstimatedMemoryUsage() > 0) {
                // With a memory manager, only commands reporting a positive estimate are checked,
                // and the manager alone decides whether the size fits.
                if (!memoryManager.canAllocate(command.getEstimatedMemoryUsage())) {
                    throw new RuntimeException("Insufficient GPU memory for command: " + command.getType() +
                                             " (requested: " + command.getEstimatedMemoryUsage() + " bytes)");
                }
            } else {
                // Fallback to basic memory check
                updateGPUMemoryUsage();
                // This branch also runs when a manager exists but the estimate is zero or
                // negative; the GPU is queried, but the size check is skipped. Otherwise, for
                // example, a 600 MB estimate with 512 MB available throws.
                if (command.getEstimatedMemoryUsage() > 0 &&
                    command.getEstimatedMemoryUsage() > availableGPUMemory.get()) {
                    throw new RuntimeException("Insufficient GPU memory for command: " + command.getType());
                }
            }

            // Create synchronization point if needed
            com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.GPUFence fence = null;

            // Execute with proper context synchronization
            synchronized (contextSyncObjects.get(threadContext.get())) {
                // Clear any previous OpenGL errors
                GL11.glGetError();

                // Apply memory barriers if needed
                if (synchronizationManager != null && command.requiresMemoryBarrier()) {
                    // Requested before execute, after mapping the command's barrier type to the
                    // sync package's enum.
                    synchronizationManager.memoryBarrier(
                        convertMemoryBarrierType(command.getMemoryBarrierType())
                    );
                }

                // Execute the command
                command.execute();

                if (synchronizationManager != null && command.requiresSynchronization()) {
                    // The nanosecond suffix gives repeated commands of one type distinct fence
                    // names for the later deleteFence call.
                    fence = synchronizationManager.createFence(commandName + "_" + System.nanoTime());
                }

                // Check for OpenGL errors
                int error = GL11.glGetError();
                // glGetError was read once before execute, so an error reported here is attributed
                // to the barrier, the command or fence creation, and it fails the command through
                // the catch below.
                if (error != GL11.GL_NO_ERROR) {
                    throw new RuntimeException("OpenGL error during command execution: " + error);
                }

                // Track GPU memory allocation using enhanced memory manager
                if (command.getType() == GPUCommand.GPUCommandType.BUFFER_UPLOAD ||
                    command.getType() == GPUCommand.GPUCommandType.TEXTURE_UPLOAD) {

                    // Recorded only for upload commands and only after a clean error check, so an
                    // upload that raised a GL error is never counted.
                    if (memoryManager != null) {
                        memoryManager.allocateMemory(command.getEstimatedMemoryUsage(),
                                                   command.getType().toString());
                    } else {
                        // Fallback to basic tracking
                        trackGPUMemoryAllocation(command);
                    }
                }
            }

            // Wait for fence if needed
            if (fence != null) {
                // Waited for outside the context lock with a 5000L timeout; a timeout is only
                // logged and the fence is deleted either way, so the command still counts as
                // processed.
                boolean fenceCompleted = synchronizationManager.waitForFence(fence, 5000L);
                if (!fenceCompleted) {
                    LOGGER.warn("GPU fence timeout for command: {}", commandName);
                }
                synchronizationManager.deleteFence(fence.getName());
            }

            success = true;
            // Bumped before the future completes, so code continuing from the future already sees
            // the updated counter.
            commandsProcessed.incrementAndGet();

            if (command.getFuture() != null) {
                command.getFuture().complete(null);
            }

        } catch (Exception e) {
            // Counting the failure here keeps waitForCompletion from waiting on a command that
            // will never succeed.
            LOGGER.error("Failed to execute GPU command: {} - {}", command.getType(), e.getMessage());
            failedCommands.incrementAndGet();

            if (command.getFuture() != null) {
                command.getFuture().completeExceptionally(e);
            }
        } finally {
            // End performance profiling
            if (performanceProfiler != null) {
                performanceProfiler.endCommandProfiling(commandName);
            }

            // Track execution time
            long executionTime = System.nanoTime() - startTime;
            totalExecutionTime.addAndGet(executionTime);

            // Log slow commands
            if (executionTime > 1_000_000) { // > 1ms
                // Runs above 1,000,000 ns are logged in microseconds: a 2,500,000 ns run appears
                // as 2500μs.
                LOGGER.debug("GPU command {} took {}μs (success: {})",
                           command.getType(), executionTime / 1000, success);
            }
        }
    }

    /**
     * Update GPU memory usage information.
     */
    private void updateGPUMemoryUsage() {
        // Refreshes only the available and used values; totalGPUMemory keeps what
        // initializeGPUMemoryTracking set, so on the ATI path used stays tied to that first
        // estimate. With neither extension nothing changes, and any exception leaves the previous
        // values in place.
        try {
            // Update available memory based on GPU extensions
            if (GL.getCapabilities().GL_NVX_gpu_memory_info) {
                int availableMemKB = GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX);
                availableGPUMemory.set(availableMemKB * 1024L);
                usedGPUMemory.set(totalGPUMemory.get() - availableGPUMemory.get());
            } else if (GL.getCapabilities().GL_ATI_meminfo) {
                int[] memInfo = new int[4];
                GL11.glGetIntegerv(ATIMeminfo.GL_TEXTURE_FREE_MEMORY_ATI, memInfo);
                availableGPUMemory.set(memInfo[0] * 1024L);
                usedGPUMemory.set(totalGPUMemory.get() - availableGPUMemory.get());
            }
        } catch (Exception e) {
            // Ignore memory query errors
        }
    }

    /**
     * Track GPU memory allocation for a command.
     */
    private void trackGPUMemoryAllocation(GPUCommand command) {
        try {
            long memoryUsage = command.getEstimatedMemoryUsage();
            if (memoryUsage > 0) {
                // Use a simple hash of the command as buffer ID
                int bufferId = command.hashCode();
                // Keyed by the command's hashCode, so entries are added but never removed here,
                // and two commands with the same hash code share one entry holding the later size.
                bufferMemoryUsage.put(bufferId, memoryUsage);

                LOGGER.debug("Tracked GPU memory allocation: {} bytes for command {}",
                           memoryUsage, command.getType());
            }
        } catch (Exception e) {
            LOGGER.debug("Error tracking GPU memory allocation", e);
        }
    }

    /**
     * Submit GPU command for execution with enhanced error handling.
     */
    public CompletableFuture<Void> submitCommand(GPUCommand command) {
        // Rejects before touching the queue if initialize has not succeeded.
        if (!initialized.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("GPU Thread Manager not initialized"));
        }

        CompletableFuture<Void> future = new CompletableFuture<>();
        // Attached before enqueueing so whichever worker takes the command can complete it.
        command.setFuture(future);

        // The first offer never blocks; only when it fails is the thread checked, and a thread
        // other than the render thread then waits up to 5 seconds for room. The render thread gets
        // a failed future at once when all 1000 slots are taken.
        try {
            // When the queue is full, wait for room (never on the render thread)
            if (commandQueue.offer(command) || (!isMainThread() && commandQueue.offer(command, 5, TimeUnit.SECONDS))) {
                // Counted only after a successful enqueue, so rejected submissions never hold up
                // waitForCompletion.
                commandsQueued.incrementAndGet();
                return future;
            } else {
                return CompletableFuture.failedFuture(new IllegalStateException("GPU command queue full"));
            }
        } catch (Exception e) {
            // Covers an interrupt during the timed offer, returned as a failed future instead of
            // thrown.
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Submit high-priority GPU command (executes immediately if on main thread).
     */
    public CompletableFuture<Void> submitHighPriorityCommand(GPUCommand command) {
        if (!initialized.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("GPU Thread Manager not initialized"));
        }

        // If we're on the main thread and have context, execute immediately
        if (isMainThread() && hasGLContext()) {
            try {
                // Runs synchronously on the caller's own context, bypassing the queue, memory
                // checks, profiling and counters; the command's own future is never set, and the
                // returned one is already complete.
                command.execute();
                return CompletableFuture.completedFuture(null);
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        // Otherwise submit normally
        return submitCommand(command);
    }

    /**
     * Wait for all GPU commands to complete.
     */
    public void waitForCompletion() {
        // Polls every millisecond until queued commands are matched by processed plus failed ones;
        // commands run directly by submitHighPriorityCommand never enter this count. An interrupt
        // restores the flag and returns early, possibly with work still pending.
        while (commandsQueued.get() > commandsProcessed.get() + failedCommands.get()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Get comprehensive GPU thread manager statistics.
     */
    public GPUThreadStats getStats() {
        // Update memory usage before creating stats
        updateGPUMemoryUsage();

        // The counters are read one by one, so the snapshot is not atomic and a command finishing
        // meanwhile can leave its numbers slightly out of step; the memory refresh above queries
        // through the calling thread's context.
        return new GPUThreadStats(
            activeThreads.get(),
            commandsQueued.get(),
            commandsProcessed.get(),
            commandQueue.size(),
            initialized.get(),
            totalGPUMemory.get(),
            usedGPUMemory.get(),
            availableGPUMemory.get(),
            failedCommands.get(),
            totalExecutionTime.get(),
            bufferMemoryUsage.size()
        );
    }

    /**
     * Get GPU memory usage percentage.
     */
    public double getGPUMemoryUsagePercentage() {
        // Returns 0 when no total is known; for 3 GiB used of 8 GiB the result is 37.5.
        long total = totalGPUMemory.get();
        if (total == 0) return 0.0;
        return (double) usedGPUMemory.get() / total * 100.0;
    }

    /**
     * Get average command execution time in microseconds.
     */
    public double getAverageExecutionTime() {
        // Nanoseconds are divided by the processed count, then by 1000: 5,000,000 ns over 4
        // commands gives 1250 microseconds.
        int processed = commandsProcessed.get();
        if (processed == 0) return 0.0;
        return (double) totalExecutionTime.get() / processed / 1000.0; // Convert to microseconds
    }

    /**
     * Check if current thread is the main Minecraft thread.
     */
    private boolean isMainThread() {
        // Used by submitCommand to keep this thread from blocking on a full queue and by
        // submitHighPriorityCommand to choose direct execution; the answer comes from m_18695_ on
        // the object m_91087_ returns.
        return Minecraft.m_91087_().m_18695_();
    }

    /**
     * Check if current thread has OpenGL context.
     */
    private boolean hasGLContext() {
        try {
            // Zero means no context is current on this thread; an exception from GLFW also counts
            // as no context.
            return GLFW.glfwGetCurrentContext() != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cleanup thread context with enhanced resource management.
     */
    private void cleanupThreadContext() {
        try {
            // A null entry means setup never stored a context, so only the permit release below
            // runs.
            Long context = threadContext.get();
            if (context != null) {
                // Under the context's lock the worker makes no context current and forgets its
                // entry, so the hidden window can later be destroyed from another thread.
                synchronized (contextSyncObjects.get(context)) {
                    // Release context from this thread
                    GLFW.glfwMakeContextCurrent(0);
                    threadContext.remove();
                }
            }

            // Release GPU resource semaphore
            gpuResourceSemaphore.release();

        } catch (Exception e) {
            LOGGER.error("Error cleaning up thread context", e);
        }
    }

    /**
     * Shutdown GPU thread manager and all its components.
     */
    public void shutdown() {
        // Does nothing unless initialize succeeded.
        if (!initialized.get()) {
            return;
        }

        LOGGER.info("Shutting down GPU Thread Manager...");

        // Queued commands finish first while the helpers still exist, then the helpers shut down,
        // then workers are interrupted and release their contexts, and only then are the hidden
        // windows destroyed.
        try {
            // Wait for all commands to complete
            waitForCompletion();

            // Shutdown enhanced GPU management components
            shutdownGPUManagementComponents();

            // Shutdown thread pool (the workers loop until interrupted, then release their contexts)
            gpuThreadPool.shutdownNow();
            // Waits up to 5 seconds for workers to leave their loops; if they have not, interrupts
            // are sent again without a second wait.
            if (!gpuThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                gpuThreadPool.shutdownNow();
            }

            // Cleanup shared contexts: destroy their hidden windows (here, on the main thread)
            for (long context : sharedContexts) {
                // Fallback slots hold mainContext, which this class did not create, so it is never
                // destroyed here.
                if (context != mainContext) {
                    GLFW.glfwDestroyWindow(context);
                }
            }
            // Clearing the list lets a later initialize build a fresh set of slots instead of
            // appending to old ones.
            sharedContexts.clear();

            initialized.set(false);
            LOGGER.info("GPU Thread Manager shutdown complete");

        } catch (Exception e) {
            LOGGER.error("Error during GPU Thread Manager shutdown", e);
        }
    }

    /**
     * Shutdown enhanced GPU management components.
     */
    private void shutdownGPUManagementComponents() {
        // Shuts down the profiler, then the synchronization manager, then the memory manager
        // inside one try, so an exception from one skips those after it. The fields keep their
        // references afterwards.
        try {
            if (performanceProfiler != null) {
                performanceProfiler.shutdown();
                LOGGER.debug("GPU Performance Profiler shutdown complete");
            }

            if (synchronizationManager != null) {
                synchronizationManager.shutdown();
                LOGGER.debug("GPU Synchronization Manager shutdown complete");
            }

            if (memoryManager != null) {
                memoryManager.shutdown();
                LOGGER.debug("GPU Memory Manager shutdown complete");
            }

        } catch (Exception e) {
            LOGGER.error("Error shutting down GPU management components", e);
        }
    }

    /**
     * Get GPU memory manager.
     */
    public com.dordato.forge.render.gpu.memory.GPUMemoryManager getMemoryManager() {
        return memoryManager;
    }

    /**
     * Get GPU performance profiler.
     */
    public com.dordato.forge.render.gpu.performance.GPUPerformanceProfiler getPerformanceProfiler() {
        return performanceProfiler;
    }

    /**
     * Get GPU synchronization manager.
     */
    public com.dordato.forge.render.gpu.sync.GPUSynchronizationManager getSynchronizationManager() {
        return synchronizationManager;
    }

    /**
     * Check if enhanced GPU management is available.
     */
    public boolean isEnhancedGPUManagementAvailable() {
        // True only when all three helpers were created; a failure inside
        // initializeGPUManagementComponents can leave the earlier ones set and this false.
        return memoryManager != null && performanceProfiler != null && synchronizationManager != null;
    }

    /**
     * Convert this package's memory barrier type to the sync package's GPUSynchronizationManager type.
     */
    private com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType
            convertMemoryBarrierType(GPUSynchronizationManager.MemoryBarrierType mainType) {
        // Maps each of the 13 named constants to the sync package's constant of the same name; any
        // other value of the input enum maps to ALL.
        return switch (mainType) {
            case VERTEX_ATTRIB_ARRAY -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.VERTEX_ATTRIB_ARRAY;
            case ELEMENT_ARRAY -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.ELEMENT_ARRAY;
            case UNIFORM -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.UNIFORM;
            case TEXTURE_FETCH -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.TEXTURE_FETCH;
            case SHADER_IMAGE_ACCESS -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.SHADER_IMAGE_ACCESS;
            case COMMAND -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.COMMAND;
            case PIXEL_BUFFER -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.PIXEL_BUFFER;
            case TEXTURE_UPDATE -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.TEXTURE_UPDATE;
            case BUFFER_UPDATE -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.BUFFER_UPDATE;
            case FRAMEBUFFER -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.FRAMEBUFFER;
            case TRANSFORM_FEEDBACK -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.TRANSFORM_FEEDBACK;
            case ATOMIC_COUNTER -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.ATOMIC_COUNTER;
            case SHADER_STORAGE -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.SHADER_STORAGE;
            default -> com.dordato.forge.render.gpu.sync.GPUSynchronizationManager.MemoryBarrierType.ALL;
        };
    }

    /**
     * Comprehensive GPU thread manager statistics.
     */
    public static class GPUThreadStats {
        /**
         * Immutable snapshot filled by getStats; activeThreads counts workers ever started,
         * queueSize the commands still waiting, and activeBuffers the entries in the fallback
         * tracking map.
         */
        public final int activeThreads;
        public final int commandsQueued;
        public final int commandsProcessed;
        public final int queueSize;
        public final boolean initialized;
        public final long totalGPUMemory;
        public final long usedGPUMemory;
        public final long availableGPUMemory;
        public final int failedCommands;
        /**
         * Nanoseconds, as summed by executeGPUCommand.
         */
        public final long totalExecutionTime;
        public final int activeBuffers;

        public GPUThreadStats(int activeThreads, int commandsQueued, int commandsProcessed,
                            int queueSize, boolean initialized, long totalGPUMemory,
                            long usedGPUMemory, long availableGPUMemory, int failedCommands,
                            long totalExecutionTime, int activeBuffers) {
            this.activeThreads = activeThreads;
            this.commandsQueued = commandsQueued;
            this.commandsProcessed = commandsProcessed;
            this.queueSize = queueSize;
            this.initialized = initialized;
            this.totalGPUMemory = totalGPUMemory;
            this.usedGPUMemory = usedGPUMemory;
            this.availableGPUMemory = availableGPUMemory;
            this.failedCommands = failedCommands;
            this.totalExecutionTime = totalExecutionTime;
            this.activeBuffers = activeBuffers;
        }

        public double getProcessingRate() {
            // A fraction rather than a percentage: 90 processed of 100 queued gives 0.9, and
            // failed or still-waiting commands lower it.
            return commandsQueued > 0 ? (double) commandsProcessed / commandsQueued : 0.0;
        }

        public double getGPUMemoryUsagePercentage() {
            return totalGPUMemory > 0 ? (double) usedGPUMemory / totalGPUMemory * 100.0 : 0.0;
        }

        public double getSuccessRate() {
            // Failures count toward the total: 90 processed and 10 failed give 90.0 percent; with
            // neither, 0.0 is returned.
            int total = commandsProcessed + failedCommands;
            return total > 0 ? (double) commandsProcessed / total * 100.0 : 0.0;
        }

        public double getAverageExecutionTime() {
            // Same calculation as the manager's method applied to the captured values, so it also
            // reports microseconds.
            return commandsProcessed > 0 ? (double) totalExecutionTime / commandsProcessed / 1000.0 : 0.0;
        }
    }
}
