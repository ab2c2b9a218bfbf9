/*
 * Keeps its own copies of a mesh's vertex floats, optional triangle indices, attribute layout and
 * bounding box, and turns them into OpenGL vertex array and buffer objects on first upload or
 * draw. render and renderInstanced upload lazily, bind the vertex array, issue a triangle draw
 * (indexed when indices exist) and unbind again. The box methods answer point, overlap, center,
 * size and enclosing-sphere queries on the CPU without touching GL. cleanup deletes the GL objects
 * and clears the upload flag, so a later draw uploads again; every GL call needs a current context
 * on the calling thread.
 */
package com.dordato.forge.render.async;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

public class BakedMesh {
    
    private final float[] vertices;
    private final int[] indices;
    private final MeshAttributes attributes;
    private final float[] boundingBoxMin;
    private final float[] boundingBoxMax;
    
    // OpenGL objects
    private int vao = 0;
    /**
     * Handles stay 0 until uploadToGPU runs and return to 0 after cleanup; ebo stays 0 for meshes
     * without indices.
     */
    private int vbo = 0;
    private int ebo = 0;
    private boolean uploaded = false;
    
    // Metadata
    private final int vertexCount;
    private final int triangleCount;
    /**
     * Taken at construction, so getStats reports time elapsed since this object was built.
     */
    private final long bakingTime;
    

    public BakedMesh(float[] vertices, int[] indices, MeshAttributes attributes,
                    float[] boundingBoxMin, float[] boundingBoxMax) {
        // Cloning detaches the mesh from later changes to the caller's arrays; vertices, both box
        // arrays and attributes must be non-null or this throws, while indices may be null.
        this.vertices = vertices.clone();
        this.indices = indices != null ? indices.clone() : null;
        this.attributes = attributes.copy();
        this.boundingBoxMin = boundingBoxMin.clone();
        this.boundingBoxMax = boundingBoxMax.clone();
        this.bakingTime = System.nanoTime();
        
        // Integer division drops any remainder, e.g. length 26 with stride 8 gives 3; a stride of
        // 0 throws ArithmeticException.
        this.vertexCount = vertices.length / attributes.getStride();
        // Without indices every three consecutive vertices form one triangle, e.g. 36 indices or
        // 36 vertices both give 12.
        this.triangleCount = indices != null ? indices.length / 3 : vertexCount / 3;
    }
    

    public void uploadToGPU() {
        if (uploaded) {
            return;
        }
        
        // Create VAO
        vao = GL30.glGenVertexArrays();
        // The vertex array must be bound before the buffers so the attribute pointers and the
        // element buffer binding are recorded into it.
        GL30.glBindVertexArray(vao);
        
        // Create and upload VBO
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        
        FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(vertices.length);
        // flip sets the limit to the written length and the position to 0, so glBufferData reads
        // all of the data.
        vertexBuffer.put(vertices).flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_STATIC_DRAW);
        
        // Setup vertex attributes
        setupVertexAttributes();
        
        // Create and upload EBO if indices exist
        if (indices != null) {
            ebo = GL15.glGenBuffers();
            // The element buffer binding is part of the bound vertex array's state, which is why
            // it is not unbound before the vertex array.
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
            
            IntBuffer indexBuffer = BufferUtils.createIntBuffer(indices.length);
            indexBuffer.put(indices).flip();
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer, GL15.GL_STATIC_DRAW);
        }
        
        // Unbind
        GL30.glBindVertexArray(0);
        
        uploaded = true;
    }
    

    private void setupVertexAttributes() {
        // glVertexAttribPointer takes the stride in bytes, so getVertexSize is passed as is, while
        // attr.offset is scaled by 4, the byte size of a float, e.g. offset 3 becomes byte 12.
        int stride = attributes.getVertexSize();
        
        for (MeshAttributes.Attribute attr : attributes.getAttributes()) {
            int location = getAttributeLocation(attr.type);
            // Types with no fixed location (-1) are skipped and never enabled.
            if (location >= 0) {
                GL20.glEnableVertexAttribArray(location);
                GL20.glVertexAttribPointer(location, attr.components, 
                    GL11.GL_FLOAT, false, stride, attr.offset * 4L);
            }
        }
    }
    

    /**
     * Shaders must declare their inputs at these locations for the data to reach them.
     */
    private int getAttributeLocation(MeshAttributes.AttributeType type) {
        // Standard attribute locations
        switch (type) {
            case POSITION: return 0;
            case NORMAL: return 1;
            case TEX_COORD: return 2;
            case COLOR: return 3;
            case TANGENT: return 4;
            case BITANGENT: return 5;
            case BONE_INDICES: return 6;
            case BONE_WEIGHTS: return 7;
            default: return -1;
        }
    }
    

    public void render() {
        if (!uploaded) {
            uploadToGPU();
        }
        
        GL30.glBindVertexArray(vao);
        
        if (indices != null) {
            // Byte offset 0 into the element buffer recorded in the vertex array; indices are read
            // as 32-bit unsigned ints.
            GL11.glDrawElements(GL11.GL_TRIANGLES, indices.length, GL11.GL_UNSIGNED_INT, 0L);
        } else {
            // Draws vertexCount vertices in order, matching the triangleCount rule used in the
            // constructor.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);
        }
        
        GL30.glBindVertexArray(0);
    }
    

    public void renderInstanced(int instanceCount) {
        if (!uploaded) {
            uploadToGPU();
        }
        
        GL30.glBindVertexArray(vao);
        
        if (indices != null) {
            GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES, indices.length, 
                                       GL11.GL_UNSIGNED_INT, 0L, instanceCount);
        } else {
            // Same draw as render, repeated instanceCount times by the driver.
            GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, vertexCount, instanceCount);
        }
        
        GL30.glBindVertexArray(0);
    }
    

    public boolean isPointInBounds(float x, float y, float z) {
        // Bounds are inclusive, so a point lying on a face counts as inside.
        return x >= boundingBoxMin[0] && x <= boundingBoxMax[0] &&
               y >= boundingBoxMin[1] && y <= boundingBoxMax[1] &&
               z >= boundingBoxMin[2] && z <= boundingBoxMax[2];
    }
    

    public boolean intersectsBounds(float[] otherMin, float[] otherMax) {
        // Boxes are disjoint only if separated on some axis; the strict comparisons make boxes
        // that merely touch count as intersecting, e.g. max x 1 against min x 1.
        return !(boundingBoxMax[0] < otherMin[0] || boundingBoxMin[0] > otherMax[0] ||
                 boundingBoxMax[1] < otherMin[1] || boundingBoxMin[1] > otherMax[1] ||
                 boundingBoxMax[2] < otherMin[2] || boundingBoxMin[2] > otherMax[2]);
    }
    

    public float[] getBoundingBoxCenter() {
        return new float[] {
            (boundingBoxMin[0] + boundingBoxMax[0]) * 0.5f,
            (boundingBoxMin[1] + boundingBoxMax[1]) * 0.5f,
            (boundingBoxMin[2] + boundingBoxMax[2]) * 0.5f
        };
    }
    

    public float[] getBoundingBoxSize() {
        return new float[] {
            boundingBoxMax[0] - boundingBoxMin[0],
            boundingBoxMax[1] - boundingBoxMin[1],
            boundingBoxMax[2] - boundingBoxMin[2]
        };
    }
    

    public float getBoundingSphereRadius() {
        float[] center = getBoundingBoxCenter();
        float maxDistSq = 0;
        
        // Bits 0, 1 and 2 of i pick max or min for x, y and z, visiting all 8 corners. For a box
        // from (0,0,0) to (2,2,2) the center is (1,1,1), every corner is at squared distance 3,
        // and the radius is about 1.732.
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) != 0 ? boundingBoxMax[0] : boundingBoxMin[0];
            float y = (i & 2) != 0 ? boundingBoxMax[1] : boundingBoxMin[1];
            float z = (i & 4) != 0 ? boundingBoxMax[2] : boundingBoxMin[2];
            
            float dx = x - center[0];
            float dy = y - center[1];
            float dz = z - center[2];
            float distSq = dx * dx + dy * dy + dz * dz;
            
            maxDistSq = Math.max(maxDistSq, distSq);
        }
        
        return (float) Math.sqrt(maxDistSq);
    }
    

    public BakedMesh copyWithVertices(float[] newVertices) {
        // The new mesh keeps this mesh's bounding box unchanged and starts not uploaded, with its
        // vertex and triangle counts recomputed from the new data.
        return new BakedMesh(newVertices, indices, attributes, boundingBoxMin, boundingBoxMax);
    }
    

    public BakedMesh copyWithIndices(int[] newIndices) {
        // Passing null gives a non-indexed copy that draws with glDrawArrays.
        return new BakedMesh(vertices, newIndices, attributes, boundingBoxMin, boundingBoxMax);
    }
    

    public MeshStats getStats() {
        return new MeshStats(
            vertexCount,
            triangleCount,
            vertices.length * 4, // 4 bytes per float
            indices != null ? indices.length * 4 : 0, // 4 bytes per int
            System.nanoTime() - bakingTime,
            uploaded
        );
    }
    

    public void cleanup() {
        // A no-op when not uploaded; zeroing each handle keeps the getters consistent and lets
        // render upload again afterwards.
        if (uploaded) {
            if (vao != 0) {
                GL30.glDeleteVertexArrays(vao);
                vao = 0;
            }
            if (vbo != 0) {
                GL15.glDeleteBuffers(vbo);
                vbo = 0;
            }
            if (ebo != 0) {
                GL15.glDeleteBuffers(ebo);
                ebo = 0;
            }
            uploaded = false;
        }
    }
    

    public float[] getVertices() {
        // Getters return copies so callers cannot alter the stored mesh data.
        return vertices.clone();
    }
    
    public int[] getIndices() {
        return indices != null ? indices.clone() : null;
    }
    
    public MeshAttributes getAttributes() {
        return attributes.copy();
    }
    
    public float[] getBoundingBoxMin() {
        return boundingBoxMin.clone();
    }
    
    public float[] getBoundingBoxMax() {
        return boundingBoxMax.clone();
    }
    
    public int getVertexCount() {
        return vertexCount;
    }
    
    public int getTriangleCount() {
        return triangleCount;
    }
    
    public boolean isUploaded() {
        return uploaded;
    }
    
    public int getVAO() {
        return vao;
    }
    
    public int getVBO() {
        return vbo;
    }
    
    public int getEBO() {
        return ebo;
    }
    
    @Override
    public String toString() {
        // Only the first three components of each bound are printed.
        return String.format(
            "BakedMesh{vertices=%d, triangles=%d, uploaded=%s, bounds=[%.2f,%.2f,%.2f]-[%.2f,%.2f,%.2f]}",
            vertexCount, triangleCount, uploaded,
            boundingBoxMin[0], boundingBoxMin[1], boundingBoxMin[2],
            boundingBoxMax[0], boundingBoxMax[1], boundingBoxMax[2]
        );
    }
    

    /**
     * A snapshot of counts and sizes taken when getStats is called; it does not follow later
     * uploads or cleanups.
     */
    public static class MeshStats {
        public final int vertexCount;
        public final int triangleCount;
        public final int vertexDataSize;
        public final int indexDataSize;
        public final long bakingTimeNanos;
        public final boolean uploaded;
        
        public MeshStats(int vertexCount, int triangleCount, int vertexDataSize,
                        int indexDataSize, long bakingTimeNanos, boolean uploaded) {
            this.vertexCount = vertexCount;
            this.triangleCount = triangleCount;
            this.vertexDataSize = vertexDataSize;
            this.indexDataSize = indexDataSize;
            this.bakingTimeNanos = bakingTimeNanos;
            this.uploaded = uploaded;
        }
        
        public int getTotalDataSize() {
            return vertexDataSize + indexDataSize;
        }
        
        public double getBakingTimeMs() {
            // Converts nanoseconds to milliseconds, e.g. 2,500,000 becomes 2.5.
            return bakingTimeNanos / 1_000_000.0;
        }
        
        @Override
        public String toString() {
            return String.format(
                "MeshStats{vertices=%d, triangles=%d, size=%d bytes, bakingTime=%.2fms, uploaded=%s}",
                vertexCount, triangleCount, getTotalDataSize(), getBakingTimeMs(), uploaded
            );
        }
    }
}
