/*
 * Appends typed data to one PersistentBuffer through chained calls; each call packs its arguments
 * into an array and hands it to the buffer, which keeps the write position. The writer stores only
 * the buffer's offset at the time it was created, and the counting methods derive their results
 * from how far that offset has moved since then.
 */
package com.dordato.forge.render.buffer;

import java.nio.ByteBuffer;

public class BufferWriter {

    private final PersistentBuffer buffer;
    private final int startOffset;

    public BufferWriter(PersistentBuffer buffer) {
        this.buffer = buffer;
        // The buffer's offset at construction. Every count below measures from here, and writes
        // made through any other writer on the same buffer are counted as well.
        this.startOffset = buffer.getWriteOffset();
    }

    /**
     * Eight floats, or 32 bytes per vertex, which matches the divisor in getVertexCount.
     */
    public BufferWriter writeVertex(float x, float y, float z,
                                    float nx, float ny, float nz,
                                    float u, float v) {
        float[] data = {x, y, z, nx, ny, nz, u, v};
        buffer.writeFloats(data);
        return this;
    }

    public BufferWriter writePosition(float x, float y, float z) {
        float[] data = {x, y, z};
        buffer.writeFloats(data);
        return this;
    }

    public BufferWriter writeUV(float u, float v) {
        float[] data = {u, v};
        buffer.writeFloats(data);
        return this;
    }

    public BufferWriter writeNormal(float nx, float ny, float nz) {
        float[] data = {nx, ny, nz};
        buffer.writeFloats(data);
        return this;
    }

    public BufferWriter writeColor(float r, float g, float b, float a) {
        float[] data = {r, g, b, a};
        buffer.writeFloats(data);
        return this;
    }

    public BufferWriter writeInstanceMatrix(float[] matrix) {
        // Anything other than exactly 16 floats is rejected before a write, so a bad array never
        // advances the offset; a null array throws from the length check.
        if (matrix.length != 16) {
            throw new IllegalArgumentException("Matrix must be 4x4 (16 elements)");
        }
        buffer.writeFloats(matrix);
        return this;
    }

    public BufferWriter writeInstanceTransform(float x, float y, float z, float scale) {
        float[] data = {x, y, z, scale};
        buffer.writeFloats(data);
        return this;
    }

    /**
     * Four ints, or 16 bytes, in the field order of a non-indexed indirect draw command;
     * getDrawCommandCount divides by this size.
     */
    public BufferWriter writeDrawCommand(int vertexCount, int instanceCount,
                                         int firstVertex, int baseInstance) {
        int[] data = {vertexCount, instanceCount, firstVertex, baseInstance};
        buffer.writeInts(data);
        return this;
    }

    /**
     * Five ints, or 20 bytes, in the field order of an indexed indirect draw command;
     * getIndexedDrawCommandCount divides by this size.
     */
    public BufferWriter writeDrawIndexedCommand(int indexCount, int instanceCount,
                                                int firstIndex, int baseVertex,
                                                int baseInstance) {
        int[] data = {indexCount, instanceCount, firstIndex, baseVertex, baseInstance};
        buffer.writeInts(data);
        return this;
    }

    public BufferWriter writeFloats(float[] data) {
        buffer.writeFloats(data);
        return this;
    }

    public BufferWriter writeInts(int[] data) {
        buffer.writeInts(data);
        return this;
    }

    public BufferWriter writeBytes(ByteBuffer data) {
        buffer.writeData(data);
        return this;
    }

    public int getBytesWritten() {
        return buffer.getWriteOffset() - startOffset;
    }

    /**
     * Assumes only writeVertex-sized records were written; for example, three writeVertex calls
     * give 96 bytes and a count of 3. Integer division drops any partial record.
     */
    public int getVertexCount() {
        return getBytesWritten() / 32;
    }

    /**
     * Uses 16 bytes per record, the size of writeInstanceTransform's four floats, not the 64 bytes
     * a 4x4 matrix takes.
     */
    public int getInstanceCount() {
        return getBytesWritten() / 16;
    }

    public int getDrawCommandCount() {
        return getBytesWritten() / 16;
    }

    public int getIndexedDrawCommandCount() {
        return getBytesWritten() / 20;
    }

    public boolean hasSpace(int bytes) {
        return buffer.hasSpace(bytes);
    }

    public int getRemainingSpace() {
        return buffer.getRemainingSpace();
    }

    public void bind() {
        buffer.bind();
    }

    public void unbind() {
        buffer.unbind();
    }

    public PersistentBuffer getBuffer() {
        return buffer;
    }
}
