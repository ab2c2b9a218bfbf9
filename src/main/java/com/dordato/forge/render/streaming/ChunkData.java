package com.dordato.forge.render.streaming;

/**
 * CPU-side geometry of one streamed chunk.
 *
 * The geometry is the chunk's top surface, a flat grid of upward-facing quads
 * (two triangles each, x/y/z floats per vertex, world coordinates) at
 * {@link #SURFACE_Y}: no level data is read, since this runs on streaming
 * worker threads. Holds no OpenGL objects, so every method is safe on any thread.
 */
public class ChunkData {

    /** Blocks along each side of a chunk. */
    static final int CHUNK_SIZE = 16;
    /** Height of the generated surface. */
    static final float SURFACE_Y = 64.0f;
    /** x, y, z. */
    static final int FLOATS_PER_VERTEX = 3;

    public final long chunkX;
    public final long chunkZ;

    /** Full-detail surface, null before {@link #generateGeometry()} and after {@link #cleanup()}. */
    private volatile float[] vertices;

    public ChunkData(long chunkX, long chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /**
     * Build the full-detail surface (one quad per block column).
     */
    public void generateGeometry() {
        vertices = buildSurface(chunkX, chunkZ, 1);
    }

    /**
     * Vertices of the full-detail surface, 0 before it is generated or after cleanup.
     */
    public int getVertexCount() {
        float[] v = vertices;
        return v == null ? 0 : v.length / FLOATS_PER_VERTEX;
    }

    /**
     * Drop the geometry.
     */
    public void cleanup() {
        vertices = null;
    }

    /**
     * The full-detail surface if it has been generated, null otherwise.
     */
    float[] getVertices() {
        return vertices;
    }

    /**
     * Build a chunk's surface from quads {@code step} blocks wide (1, 2, 4, 8 or 16),
     * as triangles wound counter-clockwise seen from above.
     */
    static float[] buildSurface(long chunkX, long chunkZ, int step) {
        if (step <= 0 || CHUNK_SIZE % step != 0) {
            throw new IllegalArgumentException("Quad size must divide " + CHUNK_SIZE + ": " + step);
        }
        int quadsPerSide = CHUNK_SIZE / step;
        float[] out = new float[quadsPerSide * quadsPerSide * 6 * FLOATS_PER_VERTEX];
        float baseX = chunkX * CHUNK_SIZE;
        float baseZ = chunkZ * CHUNK_SIZE;

        int i = 0;
        for (int qx = 0; qx < quadsPerSide; qx++) {
            for (int qz = 0; qz < quadsPerSide; qz++) {
                float x0 = baseX + qx * step;
                float z0 = baseZ + qz * step;
                float x1 = x0 + step;
                float z1 = z0 + step;
                i = putVertex(out, i, x0, z0);
                i = putVertex(out, i, x0, z1);
                i = putVertex(out, i, x1, z1);
                i = putVertex(out, i, x0, z0);
                i = putVertex(out, i, x1, z1);
                i = putVertex(out, i, x1, z0);
            }
        }
        return out;
    }

    private static int putVertex(float[] out, int i, float x, float z) {
        out[i] = x;
        out[i + 1] = SURFACE_Y;
        out[i + 2] = z;
        return i + FLOATS_PER_VERTEX;
    }
}
