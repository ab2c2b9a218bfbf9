package com.dordato.forge.render.gpu;

import java.util.concurrent.CompletableFuture;

/**
 * Represents a command to be executed on the GPU
 * Supports various GPU operations like buffer uploads, shader compilation, etc.
 */
public abstract class GPUCommand {
    
    public enum GPUCommandType {
        BUFFER_UPLOAD,
        TEXTURE_UPLOAD,
        SHADER_COMPILE,
        MESH_GENERATION,
        COMPUTE_SHADER,
        RENDER_COMMAND,
        MEMORY_CLEANUP,
        SYNC_OPERATION
    }
    
    private final GPUCommandType type;
    private final int priority;
    private CompletableFuture<Void> future;
    private final long creationTime;

    public GPUCommand(GPUCommandType type, int priority) {
        this.type = type;
        this.priority = priority;
        this.creationTime = System.nanoTime();
    }

    public GPUCommand(GPUCommandType type) {
        this(type, 0);
    }

    /**
     * Execute the GPU command
     */
    public abstract void execute() throws Exception;

    public GPUCommandType getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Get estimated GPU memory usage of this command
     */
    public long getEstimatedMemoryUsage() {
        return 0;
    }

    /**
     * Check if this command requires synchronization
     */
    public boolean requiresSynchronization() {
        return false;
    }
    
    /**
     * Check if this command requires memory barriers
     */
    public boolean requiresMemoryBarrier() {
        return false;
    }
    
    /**
     * Get the type of memory barrier required
     */
    public GPUSynchronizationManager.MemoryBarrierType getMemoryBarrierType() {
        return GPUSynchronizationManager.MemoryBarrierType.ALL;
    }

    /**
     * Get age of command in milliseconds
     */
    public long getAgeMs() {
        return (System.nanoTime() - creationTime) / 1_000_000;
    }

    /**
     * Set completion future
     */
    public void setFuture(CompletableFuture<Void> future) {
        this.future = future;
    }

    /**
     * Get completion future
     */
    public CompletableFuture<Void> getFuture() {
        return future;
    }
}
