package com.dordato.forge.render.cpu;

/**
 * Types of CPU tasks for categorization and pool routing
 */
public enum CPUTaskType {
    /**
     * Rendering-related tasks
     */
    RENDER,

    /**
     * Mesh generation and manipulation
     */
    MESH_GENERATION,

    /**
     * Culling tasks
     */
    CULLING,

    /**
     * General computation tasks
     */
    COMPUTE,

    /**
     * Physics calculations
     */
    PHYSICS,

    /**
     * Pathfinding tasks
     */
    PATHFINDING,

    /**
     * I/O operations
     */
    IO,

    /**
     * Texture loading and processing
     */
    TEXTURE_LOADING,

    /**
     * Asset loading
     */
    ASSET_LOADING,

    /**
     * Background maintenance tasks
     */
    BACKGROUND,

    /**
     * Cleanup tasks
     */
    CLEANUP,

    /**
     * Optimization tasks
     */
    OPTIMIZATION
}
