/*
 * Adapts a Runnable into a CPUTask so plain code can be handled with a name, type and optional
 * priority, running it when execute is called.
 */
package com.dordato.forge.render.cpu;

/**
 * Simple CPU task that wraps a Runnable
 */
class RunnableCPUTask extends CPUTask {

    private final Runnable runnable;

    public RunnableCPUTask(Runnable runnable, CPUTaskType type, String name, CPUTaskPriority priority) {
        super(name, type, priority);
        this.runnable = runnable;
    }

    public RunnableCPUTask(Runnable runnable, CPUTaskType type, String name) {
        super(name, type);
        this.runnable = runnable;
    }

    @Override
    public void execute() throws Exception {
        // Runs synchronously in the caller's thread, and any unchecked exception from run escapes
        // execute.
        runnable.run();
    }
}
