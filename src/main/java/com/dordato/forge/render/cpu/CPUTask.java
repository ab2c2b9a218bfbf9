package com.dordato.forge.render.cpu;

import java.util.concurrent.CompletableFuture;

/**
 * Represents a task to be executed on a CPU thread
 * Tracks creation time and provides a completion future
 */
public abstract class CPUTask implements Comparable<CPUTask> {

    private final String name;
    private final CPUTaskType type;
    private final CPUTaskPriority priority;
    private final long creationTime;
    private final CompletableFuture<Void> future;

    /**
     * Create a CPU task
     * @param name Task name for debugging
     * @param type Task type for categorization
     * @param priority Task priority
     */
    protected CPUTask(String name, CPUTaskType type, CPUTaskPriority priority) {
        this.name = name;
        this.type = type;
        this.priority = priority;
        this.creationTime = System.nanoTime();
        this.future = new CompletableFuture<>();
    }

    /**
     * Create a CPU task with normal priority
     * @param name Task name
     * @param type Task type
     */
    protected CPUTask(String name, CPUTaskType type) {
        this(name, type, CPUTaskPriority.NORMAL);
    }

    /**
     * Execute the task
     * This method must be implemented by subclasses
     * @throws Exception if task execution fails
     */
    public abstract void execute() throws Exception;

    /**
     * Get the task name
     * @return Task name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the task type
     * @return Task type
     */
    public CPUTaskType getType() {
        return type;
    }

    /**
     * Get the task priority
     * @return Task priority
     */
    public CPUTaskPriority getPriority() {
        return priority;
    }

    /**
     * Get the creation time in nanoseconds
     * @return Creation time
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Get the age of the task in milliseconds
     * @return Task age in milliseconds
     */
    public long getAgeMs() {
        return (System.nanoTime() - creationTime) / 1_000_000L;
    }

    /**
     * Get the completion future for this task
     * @return Future that completes when the task is done
     */
    public CompletableFuture<Void> getFuture() {
        return future;
    }

    /**
     * Mark the task as completed successfully
     */
    protected void complete() {
        future.complete(null);
    }

    /**
     * Mark the task as failed with an exception
     * @param throwable The exception that caused the failure
     */
    protected void completeExceptionally(Throwable throwable) {
        future.completeExceptionally(throwable);
    }

    @Override
    public int compareTo(CPUTask other) {
        // First compare by priority (higher priority first)
        int priorityCompare = Integer.compare(other.priority.getValue(), this.priority.getValue());
        if (priorityCompare != 0) {
            return priorityCompare;
        }

        // Then by creation time (older tasks first)
        return Long.compare(this.creationTime, other.creationTime);
    }

    @Override
    public String toString() {
        return String.format("CPUTask{name='%s', type=%s, priority=%s, age=%dms}",
            name, type, priority, getAgeMs());
    }
}
