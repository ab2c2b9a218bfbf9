package com.dordato.forge.render.streaming;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Level of detail of one streamed chunk: level 0 is full detail (one quad per
 * block column), each level above halves the quads along each side, down to
 * level 3 (2 x 2 quads).
 *
 * Threads: {@link #updateLOD(int)} and {@link #cleanup()} may run on any thread
 * and only touch CPU data. {@link #render()} is the only method that uses
 * OpenGL; it must run on the render thread, uploads the current level's mesh
 * when it has changed and draws it. GL objects of cleaned-up nodes are freed by
 * the next {@link #render()} of any node.
 */
public class LODNode {

    private static final int MAX_LOD_LEVEL = 3;

    /** {vertex array, buffer} pairs of cleaned-up nodes, deleted on the render thread. */
    private static final Queue<int[]> RELEASED_GL_OBJECTS = new ConcurrentLinkedQueue<>();

    public final long chunkX;
    public final long chunkZ;
    public volatile int currentLODLevel;

    // Guarded by this
    private float[] pendingMesh;
    private int vertexCount;
    private int lodChanges;
    private long renderCount;
    private boolean released;
    private int vertexArray;
    private int vertexBuffer;
    private int uploadedVertexCount;

    /**
     * A node at level 0, starting from the chunk's generated geometry.
     */
    public LODNode(long chunkX, long chunkZ, ChunkData chunkData) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        float[] fullDetail = chunkData != null ? chunkData.getVertices() : null;
        this.pendingMesh = fullDetail != null ? fullDetail : ChunkData.buildSurface(chunkX, chunkZ, 1);
        this.vertexCount = pendingMesh.length / ChunkData.FLOATS_PER_VERTEX;
        this.currentLODLevel = 0;
    }

    /**
     * Switch to another level (0..3): builds that level's mesh on the calling
     * thread; the next {@link #render()} uploads it. Ignored after {@link #cleanup()}.
     */
    public void updateLOD(int level) {
        if (level < 0 || level > MAX_LOD_LEVEL) {
            throw new IllegalArgumentException("LOD level must be 0.." + MAX_LOD_LEVEL + ": " + level);
        }
        if (level == currentLODLevel) {
            return;
        }

        float[] mesh = ChunkData.buildSurface(chunkX, chunkZ, 1 << level);
        synchronized (this) {
            if (released || level == currentLODLevel) {
                return;
            }
            pendingMesh = mesh;
            vertexCount = mesh.length / ChunkData.FLOATS_PER_VERTEX;
            currentLODLevel = level;
            lodChanges++;
        }
    }

    /**
     * Draw the current level as triangles, vertex positions in attribute 0, with
     * whatever shader program the caller has bound. Render thread only; does
     * nothing on a thread without a current OpenGL context.
     */
    public void render() {
        if (GLFW.glfwGetCurrentContext() == 0L) {
            return;
        }
        deleteReleasedGLObjects();

        synchronized (this) {
            if (released) {
                return;
            }

            int previousVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

            if (vertexArray == 0) {
                vertexArray = GL30.glGenVertexArrays();
                vertexBuffer = GL15.glGenBuffers();
                GL30.glBindVertexArray(vertexArray);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
                GL20.glEnableVertexAttribArray(0);
                GL20.glVertexAttribPointer(0, ChunkData.FLOATS_PER_VERTEX, GL11.GL_FLOAT, false,
                        ChunkData.FLOATS_PER_VERTEX * Float.BYTES, 0L);
            } else {
                GL30.glBindVertexArray(vertexArray);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
            }

            if (pendingMesh != null) {
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, pendingMesh, GL15.GL_STATIC_DRAW);
                uploadedVertexCount = pendingMesh.length / ChunkData.FLOATS_PER_VERTEX;
                pendingMesh = null;
            }

            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, uploadedVertexCount);
            renderCount++;

            GL30.glBindVertexArray(previousVertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
        }
    }

    /**
     * Release the node: CPU data is dropped at once, GL objects are queued for
     * the render thread. Safe on any thread; later calls do nothing.
     */
    public synchronized void cleanup() {
        if (released) {
            return;
        }
        released = true;
        pendingMesh = null;
        if (vertexArray != 0) {
            RELEASED_GL_OBJECTS.offer(new int[] { vertexArray, vertexBuffer });
            vertexArray = 0;
            vertexBuffer = 0;
        }
    }

    public synchronized LODStats getLODStats() {
        return new LODStats(chunkX, chunkZ, currentLODLevel, vertexCount, lodChanges, renderCount, released);
    }

    private static void deleteReleasedGLObjects() {
        int[] names;
        while ((names = RELEASED_GL_OBJECTS.poll()) != null) {
            GL30.glDeleteVertexArrays(names[0]);
            GL15.glDeleteBuffers(names[1]);
        }
    }

    /**
     * A node's level of detail figures.
     */
    public static class LODStats {
        public final long chunkX;
        public final long chunkZ;
        public final int lodLevel;
        public final int vertexCount;
        public final int lodChanges;
        public final long renderCount;
        public final boolean released;

        LODStats(long chunkX, long chunkZ, int lodLevel, int vertexCount, int lodChanges,
                 long renderCount, boolean released) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.lodLevel = lodLevel;
            this.vertexCount = vertexCount;
            this.lodChanges = lodChanges;
            this.renderCount = renderCount;
            this.released = released;
        }

        @Override
        public String toString() {
            return String.format("LODNode[chunk=(%d, %d), lod=%d, vertices=%d, lod_changes=%d, renders=%d%s]",
                    chunkX, chunkZ, lodLevel, vertexCount, lodChanges, renderCount, released ? ", released" : "");
        }
    }
}
