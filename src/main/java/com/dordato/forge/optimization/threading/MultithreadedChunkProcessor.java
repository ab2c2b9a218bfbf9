/*
 * Callers submit per-chunk work through the async methods, which record a task in a per-kind map
 * keyed by packed chunk coordinates and push it onto a priority queue. Long-lived loops on
 * fixed-size pools poll those queues, call the storage, renderer or lighting system, complete the
 * task's future and drop the map entry. The maps deduplicate requests so repeat callers share one
 * future, except unload, which always replaces the tracked chunk task. Queued work sits untouched
 * until start submits the loops, and shutdown stops them by clearing the running flag before
 * shutting down the pools.
 */
package com.dordato.forge.optimization.threading;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.optimization.server.OptimizedChunkStorage;
import com.dordato.forge.optimization.server.OptimizedLightingSystem;
import com.dordato.forge.optimization.server.ServerSideRenderer;
import com.dordato.forge.optimization.server.SimplifiedMeshPool;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;

/**
 * Multithreaded chunk processor.
 * 
 * Runs chunk loading/unloading, mesh generation and lighting calculation on
 * separate worker thread pools, each fed by a priority queue. Tasks are
 * tracked per chunk and expose a CompletableFuture; periodic maintenance
 * removes finished tasks and logs performance statistics.
 */
public class MultithreadedChunkProcessor {

	private static final Logger LOGGER = DordatoMod.LOGGER;

	// Core components
	private final OptimizedChunkStorage chunkStorage;
	/**
	 * Mesh workers call renderer.renderChunk, lighting workers call
	 * lightingSystem.calculateChunkLighting, and chunk workers call chunkStorage load or unload.
	 */
	private final ServerSideRenderer renderer;
	private final OptimizedLightingSystem lightingSystem;
	private final SimplifiedMeshPool meshPool;

	// Thread pools for different tasks
	private final ThreadPoolExecutor chunkWorkers;
	/**
	 * Each pool is fixed at its configured size and hosts exactly that many polling loops, one per
	 * thread, for the processor's whole running life.
	 */
	private final ThreadPoolExecutor meshWorkers;
	private final ThreadPoolExecutor lightingWorkers;
	/**
	 * Runs only the two periodic jobs, the 30-second cleanup sweep and the 60-second stats log.
	 */
	private final ScheduledExecutorService scheduler;

	// Task queues with priority
	private final PriorityBlockingQueue<ChunkTask> chunkTaskQueue;
	/**
	 * Ordered by BaseTask.compareTo, so poll hands out the most urgent, then oldest, task; the
	 * queues are unbounded, so offer never blocks or returns false.
	 */
	private final PriorityBlockingQueue<MeshTask> meshTaskQueue;
	private final PriorityBlockingQueue<LightingTask> lightingTaskQueue;

	// Task tracking
	private final Map<Long, ChunkTask> activeChunkTasks;
	/**
	 * Keyed by getChunkKey, holding at most one task per chunk per kind; a duplicate request gets
	 * back the tracked task's future.
	 */
	private final Map<Long, MeshTask> activeMeshTasks;
	private final Map<Long, LightingTask> activeLightingTasks;

	// Performance statistics
	private final AtomicLong totalChunkTasksProcessed;
	private final AtomicLong totalMeshTasksProcessed;
	private final AtomicLong totalLightingTasksProcessed;
	/**
	 * Sums the wall-clock time of every executed task of all three kinds, failed ones included,
	 * while the three counters above count only successful completions.
	 */
	private final AtomicLong totalProcessingTimeMs;

	// Configuration
	private final ProcessorConfig config;
	/**
	 * Volatile because worker loops read it on pool threads while start and shutdown write it from
	 * the caller's thread.
	 */
	private volatile boolean isRunning;

	/**
	 * Priority levels for task scheduling
	 */
	public enum TaskPriority {
		/**
		 * Lower value means more urgent: compareTo sorts ascending, so URGENT(0) is polled before
		 * HIGH(1), NORMAL(2) and LOW(3).
		 */
		LOW(3), NORMAL(2), HIGH(1), URGENT(0);

		private final int value;

		TaskPriority(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Chunk task types
	 */
	public enum ChunkTaskType {
		LOAD, UNLOAD
	}

	/**
	 * Base class for all tasks
	 */
	private static abstract class BaseTask implements Comparable<BaseTask> {
		protected final int chunkX;
		protected final int chunkZ;
		protected final TaskPriority priority;
		protected final long creationTime;
		protected final CompletableFuture<Void> future;
		/**
		 * Read by a worker only when it polls the task, so cancelling a task that is already
		 * running does not stop it.
		 */
		protected volatile boolean cancelled;

		public BaseTask(int chunkX, int chunkZ, TaskPriority priority) {
			this.chunkX = chunkX;
			this.chunkZ = chunkZ;
			this.priority = priority;
			// Millisecond timestamp used only as the tie-breaker between tasks of equal priority.
			this.creationTime = System.currentTimeMillis();
			this.future = new CompletableFuture<>();
			this.cancelled = false;
		}

		public int getChunkX() {
			return chunkX;
		}

		public int getChunkZ() {
			return chunkZ;
		}

		public TaskPriority getPriority() {
			return priority;
		}

		public CompletableFuture<Void> getFuture() {
			return future;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isDone() {
			return future.isDone();
		}

		public void cancel() {
			this.cancelled = true;
			// cancel(false) completes the future with a CancellationException, so anything chained
			// on it fails; a later complete or completeExceptionally from the worker then changes
			// nothing.
			future.cancel(false);
		}

		public void complete() {
			future.complete(null);
		}

		public void completeExceptionally(Throwable throwable) {
			future.completeExceptionally(throwable);
		}

		@Override
		public int compareTo(BaseTask other) {
			// Higher priority (lower value) comes first
			int priorityCompare = Integer.compare(this.priority.getValue(), other.priority.getValue());
			// Example: HIGH against NORMAL compares 1 with 2 and returns a negative number, so
			// HIGH goes first; two NORMAL tasks created at 1000 and 1005 ms fall through to the
			// time comparison and 1000 goes first; equal times return 0 and their order is
			// unspecified.
			if (priorityCompare != 0)
				return priorityCompare;

			// If same priority, older tasks come first
			return Long.compare(this.creationTime, other.creationTime);
		}
	}

	/**
	 * Chunk loading/unloading task
	 */
	private static class ChunkTask extends BaseTask {
		private final ChunkTaskType type;

		public ChunkTask(int chunkX, int chunkZ, ChunkTaskType type, TaskPriority priority) {
			super(chunkX, chunkZ, priority);
			this.type = type;
		}

		public ChunkTaskType getType() {
			return type;
		}
	}

	/**
	 * Mesh generation task
	 */
	private static class MeshTask extends BaseTask {
		public MeshTask(int chunkX, int chunkZ, TaskPriority priority) {
			super(chunkX, chunkZ, priority);
		}
	}

	/**
	 * Lighting calculation task
	 */
	private static class LightingTask extends BaseTask {
		public LightingTask(int chunkX, int chunkZ, TaskPriority priority) {
			super(chunkX, chunkZ, priority);
		}
	}

	/**
	 * Configuration for the multithreaded processor
	 */
	public static class ProcessorConfig {
		public final int chunkWorkerThreads;
		public final int meshWorkerThreads;
		public final int lightingWorkerThreads;

		public ProcessorConfig(int chunkWorkerThreads, int meshWorkerThreads, int lightingWorkerThreads) {
			this.chunkWorkerThreads = chunkWorkerThreads;
			this.meshWorkerThreads = meshWorkerThreads;
			this.lightingWorkerThreads = lightingWorkerThreads;
		}

		public static ProcessorConfig createDefault() {
			// With 8 cores this gives 4 chunk, 4 mesh and 2 lighting threads; with 2 cores it
			// gives 2, 2 and max(1, 0) = 1, since the floors keep at least two chunk and mesh
			// threads and one lighting thread.
			int cores = Runtime.getRuntime().availableProcessors();
			return new ProcessorConfig(Math.max(2, cores / 2), // Chunk workers
					Math.max(2, cores / 2), // Mesh workers
					Math.max(1, cores / 4) // Lighting workers
			);
		}

		@Override
		public String toString() {
			return String.format("ProcessorConfig{chunk=%d, mesh=%d, lighting=%d threads}", chunkWorkerThreads,
					meshWorkerThreads, lightingWorkerThreads);
		}
	}

	/**
	 * Performance statistics for the processor
	 */
	public static class ProcessorStats {
		public final long totalChunkTasks;
		public final long totalMeshTasks;
		public final long totalLightingTasks;
		public final long totalProcessingTimeMs;
		public final int chunkQueueSize;
		public final int meshQueueSize;
		public final int lightingQueueSize;
		public final int activeChunkTasks;
		public final int activeMeshTasks;
		public final int activeLightingTasks;
		public final ThreadPoolStats threadPoolStats;

		public ProcessorStats(long totalChunkTasks, long totalMeshTasks, long totalLightingTasks,
				long totalProcessingTimeMs, int chunkQueueSize, int meshQueueSize, int lightingQueueSize,
				int activeChunkTasks, int activeMeshTasks, int activeLightingTasks, ThreadPoolStats threadPoolStats) {
			this.totalChunkTasks = totalChunkTasks;
			this.totalMeshTasks = totalMeshTasks;
			this.totalLightingTasks = totalLightingTasks;
			this.totalProcessingTimeMs = totalProcessingTimeMs;
			this.chunkQueueSize = chunkQueueSize;
			this.meshQueueSize = meshQueueSize;
			this.lightingQueueSize = lightingQueueSize;
			this.activeChunkTasks = activeChunkTasks;
			this.activeMeshTasks = activeMeshTasks;
			this.activeLightingTasks = activeLightingTasks;
			this.threadPoolStats = threadPoolStats;
		}

		/**
		 * The divisor counts only successful tasks while the time includes failures: 3 successes
		 * and 1 failure of 10 ms each give 40 / 3 ≈ 13.3 ms; with no successes it returns 0.0
		 * instead of dividing by zero.
		 */
		public double getAverageProcessingTimeMs() {
			long totalTasks = totalChunkTasks + totalMeshTasks + totalLightingTasks;
			return totalTasks > 0 ? (double) totalProcessingTimeMs / totalTasks : 0.0;
		}

		public String getSummary() {
			return String.format(
					"Processor{tasks=[chunk=%d, mesh=%d, lighting=%d], " + "queued=[%d, %d, %d], "
							+ "active=[%d, %d, %d], avgTime=%.1fms}",
					totalChunkTasks, totalMeshTasks, totalLightingTasks, chunkQueueSize, meshQueueSize,
					lightingQueueSize, activeChunkTasks, activeMeshTasks, activeLightingTasks,
					getAverageProcessingTimeMs());
		}

		@Override
		public String toString() {
			return String.format(
					"ProcessorStats{\n" + "  Tasks: chunk=%d, mesh=%d, lighting=%d\n"
							+ "  Processing time: %dms (avg %.1fms)\n" + "  Queued: chunk=%d, mesh=%d, lighting=%d\n"
							+ "  Active: chunk=%d, mesh=%d, lighting=%d\n" + "  %s\n" + "}",
					totalChunkTasks, totalMeshTasks, totalLightingTasks, totalProcessingTimeMs,
					getAverageProcessingTimeMs(), chunkQueueSize, meshQueueSize, lightingQueueSize, activeChunkTasks,
					activeMeshTasks, activeLightingTasks, threadPoolStats);
		}
	}

	/**
	 * Thread pool statistics
	 */
	public static class ThreadPoolStats {
		/**
		 * Read from the executors, not the priority queues: since each pool runs as many loops as
		 * it has threads, active counts equal the live loops and the executor queues normally stay
		 * empty, so the real backlog is in ProcessorStats' queue sizes.
		 */
		public final int chunkActiveThreads;
		public final int chunkPoolSize;
		public final int chunkQueueSize;
		public final int meshActiveThreads;
		public final int meshPoolSize;
		public final int meshQueueSize;
		public final int lightingActiveThreads;
		public final int lightingPoolSize;
		public final int lightingQueueSize;

		public ThreadPoolStats(int chunkActiveThreads, int chunkPoolSize, int chunkQueueSize, int meshActiveThreads,
				int meshPoolSize, int meshQueueSize, int lightingActiveThreads, int lightingPoolSize,
				int lightingQueueSize) {
			this.chunkActiveThreads = chunkActiveThreads;
			this.chunkPoolSize = chunkPoolSize;
			this.chunkQueueSize = chunkQueueSize;
			this.meshActiveThreads = meshActiveThreads;
			this.meshPoolSize = meshPoolSize;
			this.meshQueueSize = meshQueueSize;
			this.lightingActiveThreads = lightingActiveThreads;
			this.lightingPoolSize = lightingPoolSize;
			this.lightingQueueSize = lightingQueueSize;
		}

		@Override
		public String toString() {
			return String.format(
					"ThreadPools{chunk=[%d/%d active, %d queued], "
							+ "mesh=[%d/%d active, %d queued], lighting=[%d/%d active, %d queued]}",
					chunkActiveThreads, chunkPoolSize, chunkQueueSize, meshActiveThreads, meshPoolSize, meshQueueSize,
					lightingActiveThreads, lightingPoolSize, lightingQueueSize);
		}
	}

	/**
	 * Create the multithreaded chunk processor
	 */
	public MultithreadedChunkProcessor(OptimizedChunkStorage chunkStorage, ServerSideRenderer renderer,
			OptimizedLightingSystem lightingSystem, SimplifiedMeshPool meshPool, ProcessorConfig config) {

		this.chunkStorage = chunkStorage;
		this.renderer = renderer;
		this.lightingSystem = lightingSystem;
		this.meshPool = meshPool;
		this.config = config;

		// Create thread pools
		this.chunkWorkers = createThreadPool("ChunkWorker", config.chunkWorkerThreads);
		this.meshWorkers = createThreadPool("MeshWorker", config.meshWorkerThreads);
		this.lightingWorkers = createThreadPool("LightingWorker", config.lightingWorkerThreads);
		// Two threads for the two fixed-rate jobs started in startPeriodicTasks.
		this.scheduler = Executors.newScheduledThreadPool(2);

		// Create priority queues
		this.chunkTaskQueue = new PriorityBlockingQueue<>();
		this.meshTaskQueue = new PriorityBlockingQueue<>();
		this.lightingTaskQueue = new PriorityBlockingQueue<>();

		// Initialize tracking
		this.activeChunkTasks = new ConcurrentHashMap<>();
		this.activeMeshTasks = new ConcurrentHashMap<>();
		this.activeLightingTasks = new ConcurrentHashMap<>();

		// Initialize stats
		this.totalChunkTasksProcessed = new AtomicLong(0);
		this.totalMeshTasksProcessed = new AtomicLong(0);
		this.totalLightingTasksProcessed = new AtomicLong(0);
		this.totalProcessingTimeMs = new AtomicLong(0);

		this.isRunning = false;

		LOGGER.info("MultithreadedChunkProcessor initialized with config: {}", config);
	}

	/**
	 * Start the multithreaded processor
	 */
	public void start() {
		// Calling start again after shutdown does not bring workers back: the pools are final, and
		// once shut down they discard new submissions.
		if (isRunning) {
			return;
		}

		// Set before the loops are submitted because each loop checks this flag first and would
		// exit at once on false.
		isRunning = true;

		// Start worker threads
		startWorkerThreads();

		// Start periodic maintenance tasks
		startPeriodicTasks();

		LOGGER.info("MultithreadedChunkProcessor started");
	}

	/**
	 * Shutdown the processor
	 */
	public void shutdown() {
		if (!isRunning) {
			return;
		}

		// Cleared first so every polling loop ends within its one-second poll timeout and the
		// pools can finish; pools are stopped one after another, so this can block for up to 35
		// seconds, and shutdownNow's interrupt ends any loop still waiting in poll.
		isRunning = false;
		LOGGER.info("Shutting down MultithreadedChunkProcessor...");

		// Shutdown thread pools
		shutdownThreadPool(chunkWorkers, "ChunkWorkers", 10);
		shutdownThreadPool(meshWorkers, "MeshWorkers", 10);
		shutdownThreadPool(lightingWorkers, "LightingWorkers", 10);
		shutdownThreadPool(scheduler, "Scheduler", 5);

		LOGGER.info("MultithreadedChunkProcessor shutdown complete");
	}

	/**
	 * Queue a chunk for asynchronous loading
	 */
	public CompletableFuture<Void> loadChunkAsync(int chunkX, int chunkZ, TaskPriority priority) {
		// Same key the worker uses when it later removes this task's entry.
		long chunkKey = getChunkKey(chunkX, chunkZ);

		// Check if already loading; a pending unload is replaced and the load runs after it
		ChunkTask task = new ChunkTask(chunkX, chunkZ, ChunkTaskType.LOAD, priority);
		ChunkTask[] pending = new ChunkTask[1];
		// compute runs atomically for the key, so two concurrent loads for one chunk cannot both
		// be queued; the lambda keeps an existing LOAD, or replaces null or an UNLOAD with the new
		// task and records the replaced one in pending.
		ChunkTask current = activeChunkTasks.compute(chunkKey, (key, existing) -> {
			if (existing != null && existing.getType() == ChunkTaskType.LOAD) {
				return existing;
			}
			pending[0] = existing;
			return task;
		});
		// A LOAD was already tracked, so the new task is never queued and the caller shares that
		// load's future.
		if (current != task) {
			return current.getFuture();
		}
		// A replaced UNLOAD keeps its queue slot, and the load is offered only after the unload's
		// future finishes in any way, failure and cancellation included, so storage sees unload
		// then load; the unload worker's conditional remove then leaves this load's entry in
		// place.
		if (pending[0] != null) {
			pending[0].getFuture().whenComplete((v, t) -> chunkTaskQueue.offer(task));
		} else {
			chunkTaskQueue.offer(task);
		}

		LOGGER.debug("Queued chunk load task for ({}, {}) with priority {}", chunkX, chunkZ, priority);
		return task.getFuture();
	}

	/**
	 * Queue a chunk for asynchronous unloading
	 */
	public CompletableFuture<Void> unloadChunkAsync(int chunkX, int chunkZ, TaskPriority priority) {
		long chunkKey = getChunkKey(chunkX, chunkZ);

		ChunkTask task = new ChunkTask(chunkX, chunkZ, ChunkTaskType.UNLOAD, priority);
		// put replaces any tracked task, even a queued LOAD, which stays in the queue and still
		// runs; a second unload for the same chunk queues a second task.
		activeChunkTasks.put(chunkKey, task);
		chunkTaskQueue.offer(task);

		LOGGER.debug("Queued chunk unload task for ({}, {}) with priority {}", chunkX, chunkZ, priority);
		return task.getFuture();
	}

	/**
	 * Queue a chunk for asynchronous mesh generation
	 */
	public CompletableFuture<Void> generateMeshAsync(int chunkX, int chunkZ, TaskPriority priority) {
		long chunkKey = getChunkKey(chunkX, chunkZ);

		// Check if already generating mesh
		MeshTask task = new MeshTask(chunkX, chunkZ, priority);
		// putIfAbsent makes the check and insert one atomic step, so concurrent callers for one
		// chunk all receive the first task's future.
		MeshTask existing = activeMeshTasks.putIfAbsent(chunkKey, task);
		if (existing != null) {
			return existing.getFuture();
		}

		meshTaskQueue.offer(task);

		LOGGER.debug("Queued mesh generation task for ({}, {}) with priority {}", chunkX, chunkZ, priority);
		return task.getFuture();
	}

	/**
	 * Queue a chunk for asynchronous lighting calculation
	 */
	public CompletableFuture<Void> calculateLightingAsync(int chunkX, int chunkZ, TaskPriority priority) {
		long chunkKey = getChunkKey(chunkX, chunkZ);

		// Check if already calculating lighting
		LightingTask task = new LightingTask(chunkX, chunkZ, priority);
		// Same atomic deduplication as mesh generation, keyed separately, so a chunk can have one
		// mesh and one lighting task tracked at once.
		LightingTask existing = activeLightingTasks.putIfAbsent(chunkKey, task);
		if (existing != null) {
			return existing.getFuture();
		}

		lightingTaskQueue.offer(task);

		LOGGER.debug("Queued lighting calculation task for ({}, {}) with priority {}", chunkX, chunkZ, priority);
		return task.getFuture();
	}

	/**
	 * Queue a complete chunk processing pipeline
	 */
	public CompletableFuture<Void> processChunkCompleteAsync(int chunkX, int chunkZ, TaskPriority priority) {
		CompletableFuture<Void> loadFuture = loadChunkAsync(chunkX, chunkZ, priority);

		// thenCompose starts each stage only after the previous future succeeds; a failed or
		// cancelled load skips mesh and lighting and fails the returned future, and if a mesh task
		// was already tracked the chain waits on that one.
		return loadFuture.thenCompose(v -> generateMeshAsync(chunkX, chunkZ, priority))
				.thenCompose(v -> calculateLightingAsync(chunkX, chunkZ, priority));
	}

	/**
	 * Cancel all tasks for a chunk
	 */
	public void cancelChunkTasks(int chunkX, int chunkZ) {
		long chunkKey = getChunkKey(chunkX, chunkZ);

		// Cancel chunk task
		ChunkTask chunkTask = activeChunkTasks.remove(chunkKey);
		if (chunkTask != null && !chunkTask.isDone()) {
			chunkTask.cancel();
		}

		// Cancel mesh task
		MeshTask meshTask = activeMeshTasks.remove(chunkKey);
		if (meshTask != null && !meshTask.isDone()) {
			meshTask.cancel();
		}

		// Cancel lighting task
		LightingTask lightingTask = activeLightingTasks.remove(chunkKey);
		if (lightingTask != null && !lightingTask.isDone()) {
			lightingTask.cancel();
		}

		LOGGER.debug("Cancelled all tasks for chunk ({}, {})", chunkX, chunkZ);
	}

	/**
	 * Get comprehensive processor statistics
	 */
	public ProcessorStats getStats() {
		// Each value is read separately, so the snapshot is not consistent across fields while
		// workers are running.
		return new ProcessorStats(totalChunkTasksProcessed.get(), totalMeshTasksProcessed.get(),
				totalLightingTasksProcessed.get(), totalProcessingTimeMs.get(), chunkTaskQueue.size(),
				meshTaskQueue.size(), lightingTaskQueue.size(), activeChunkTasks.size(), activeMeshTasks.size(),
				activeLightingTasks.size(), getThreadPoolStats());
	}

	/**
	 * Create a fixed-size thread pool with named daemon threads
	 */
	private ThreadPoolExecutor createThreadPool(String namePrefix, int threadCount) {
		// Thread numbering starts at 1 per pool, giving names such as ChunkWorker-1; daemon
		// threads do not keep the JVM alive.
		ThreadFactory threadFactory = new ThreadFactory() {
			private final AtomicInteger threadNumber = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
				t.setDaemon(true);
				t.setPriority(Thread.NORM_PRIORITY);
				return t;
			}
		};

		// Core and maximum size are equal, so the 60-second keep-alive does not retire core
		// threads; the work queue is unbounded, so the pool never saturates and a rejection only
		// happens after shutdown, when the caller-runs handler discards the task.
		return new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * Start worker threads
	 */
	private void startWorkerThreads() {
		// Start chunk workers
		for (int i = 0; i < config.chunkWorkerThreads; i++) {
			// While the pool is below core size each submit starts a new thread, so every loop
			// gets its own thread.
			chunkWorkers.submit(this::processChunkTasks);
		}

		// Start mesh workers
		for (int i = 0; i < config.meshWorkerThreads; i++) {
			meshWorkers.submit(this::processMeshTasks);
		}

		// Start lighting workers
		for (int i = 0; i < config.lightingWorkerThreads; i++) {
			lightingWorkers.submit(this::processLightingTasks);
		}
	}

	/**
	 * Process chunk loading/unloading tasks
	 */
	private void processChunkTasks() {
		while (isRunning) {
			try {
				// The one-second timeout lets the loop recheck isRunning; a null timeout result
				// and cancelled tasks are skipped without timing or counting.
				ChunkTask task = chunkTaskQueue.poll(1, TimeUnit.SECONDS);
				if (task == null || task.isCancelled())
					continue;

				long startTime = System.currentTimeMillis();

				try {
					switch (task.getType()) {
					case LOAD:
						chunkStorage.loadChunk(task.getChunkX(), task.getChunkZ());
						break;
					case UNLOAD:
						chunkStorage.unloadChunk(task.getChunkX(), task.getChunkZ());
						break;
					}

					// Completed before the counter is bumped, so chained stages may start before
					// the statistics reflect this task.
					task.complete();
					totalChunkTasksProcessed.incrementAndGet();

				} catch (Exception e) {
					// The failure goes to this task's future only; the loop goes on polling.
					LOGGER.error("Failed to process chunk task for ({}, {})", task.getChunkX(), task.getChunkZ(), e);
					task.completeExceptionally(e);
				} finally {
					// Added in finally, so failed tasks count toward total time but not toward the
					// success counters.
					long processingTime = System.currentTimeMillis() - startTime;
					totalProcessingTimeMs.addAndGet(processingTime);

					// Two-argument remove deletes the entry only if it still maps to this task, so
					// a load that replaced this unload keeps its tracking.
					activeChunkTasks.remove(getChunkKey(task.getChunkX(), task.getChunkZ()), task);
				}

			} catch (InterruptedException e) {
				// The interrupt comes from shutdownNow; the flag is restored for the pool and the
				// loop ends.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * Process mesh generation tasks
	 */
	private void processMeshTasks() {
		while (isRunning) {
			try {
				MeshTask task = meshTaskQueue.poll(1, TimeUnit.SECONDS);
				if (task == null || task.isCancelled())
					continue;

				long startTime = System.currentTimeMillis();

				try {
					// Process mesh generation through renderer
					renderer.renderChunk(task.getChunkX(), task.getChunkZ());

					task.complete();
					totalMeshTasksProcessed.incrementAndGet();

				} catch (Exception e) {
					LOGGER.error("Failed to process mesh task for ({}, {})", task.getChunkX(), task.getChunkZ(), e);
					task.completeExceptionally(e);
				} finally {
					long processingTime = System.currentTimeMillis() - startTime;
					totalProcessingTimeMs.addAndGet(processingTime);

					// Removes whatever task is tracked under the key, without the identity check
					// the chunk worker uses.
					activeMeshTasks.remove(getChunkKey(task.getChunkX(), task.getChunkZ()));
				}

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * Process lighting calculation tasks
	 */
	private void processLightingTasks() {
		while (isRunning) {
			try {
				LightingTask task = lightingTaskQueue.poll(1, TimeUnit.SECONDS);
				if (task == null || task.isCancelled())
					continue;

				long startTime = System.currentTimeMillis();

				try {
					// Process lighting calculation
					lightingSystem.calculateChunkLighting(task.getChunkX(), task.getChunkZ());

					task.complete();
					totalLightingTasksProcessed.incrementAndGet();

				} catch (Exception e) {
					LOGGER.error("Failed to process lighting task for ({}, {})", task.getChunkX(), task.getChunkZ(), e);
					task.completeExceptionally(e);
				} finally {
					long processingTime = System.currentTimeMillis() - startTime;
					totalProcessingTimeMs.addAndGet(processingTime);

					// Same unconditional removal by key as the mesh worker.
					activeLightingTasks.remove(getChunkKey(task.getChunkX(), task.getChunkZ()));
				}

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * Start periodic maintenance tasks
	 */
	private void startPeriodicTasks() {
		// Cleanup completed tasks every 30 seconds
		scheduler.scheduleAtFixedRate(() -> {
			// The catch keeps the job alive, because an uncaught exception would suppress every
			// later run of a fixed-rate task.
			try {
				cleanupCompletedTasks();
			} catch (Exception e) {
				LOGGER.error("Error during task cleanup", e);
			}
		}, 30, 30, TimeUnit.SECONDS);

		// Log performance stats every 60 seconds
		scheduler.scheduleAtFixedRate(() -> {
			// First summary is logged 60 seconds after start, then every 60 seconds.
			try {
				ProcessorStats stats = getStats();
				LOGGER.info("Chunk Processor Performance: {}", stats.getSummary());
			} catch (Exception e) {
				LOGGER.error("Error during performance monitoring", e);
			}
		}, 60, 60, TimeUnit.SECONDS);
	}

	/**
	 * Cleanup completed tasks
	 */
	private void cleanupCompletedTasks() {
		// Drops any entry whose future is done, whether completed, failed or cancelled, catching
		// entries still present after their task finished.
		activeChunkTasks.entrySet().removeIf(entry -> entry.getValue().isDone());
		activeMeshTasks.entrySet().removeIf(entry -> entry.getValue().isDone());
		activeLightingTasks.entrySet().removeIf(entry -> entry.getValue().isDone());
	}

	/**
	 * Shutdown a thread pool gracefully
	 */
	private void shutdownThreadPool(ExecutorService executor, String name, int timeoutSeconds) {
		executor.shutdown();
		try {
			// Waits for the loops to see the cleared flag; on timeout shutdownNow interrupts the
			// pool threads.
			if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
				LOGGER.warn("{} did not terminate gracefully, forcing shutdown", name);
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			LOGGER.warn("{} shutdown interrupted, forcing shutdown", name);
			executor.shutdownNow();
			// Restores the caller's interrupt flag after forcing the pool down.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Get thread pool statistics
	 */
	private ThreadPoolStats getThreadPoolStats() {
		// Per-pool snapshot taken while getStats assembles its result; each value may change
		// between reads.
		return new ThreadPoolStats(chunkWorkers.getActiveCount(), chunkWorkers.getPoolSize(),
				chunkWorkers.getQueue().size(), meshWorkers.getActiveCount(), meshWorkers.getPoolSize(),
				meshWorkers.getQueue().size(), lightingWorkers.getActiveCount(), lightingWorkers.getPoolSize(),
				lightingWorkers.getQueue().size());
	}

	/**
	 * Get chunk key for tracking
	 */
	private long getChunkKey(int chunkX, int chunkZ) {
		// X fills the high 32 bits and Z the low 32; the mask stops a negative Z sign-extending
		// over X, e.g. (1, -1) gives 0x00000001FFFFFFFF, while unmasked -1 would make every key
		// -1.
		return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
	}
}
