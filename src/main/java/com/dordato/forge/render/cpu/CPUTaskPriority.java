package com.dordato.forge.render.cpu;

/**
 * Priority levels for CPU tasks
 */
public enum CPUTaskPriority {
    /**
     * Highest priority tasks
     */
    CRITICAL(4),

    /**
     * High priority tasks
     */
    HIGH(3),

    /**
     * Normal priority tasks
     */
    NORMAL(2),

    /**
     * Low priority tasks
     */
    LOW(1),

    /**
     * Lowest priority tasks
     */
    BACKGROUND(0);

    private final int value;

    CPUTaskPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
