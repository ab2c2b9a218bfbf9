package com.dordato.forge.render.buffer;

import com.dordato.forge.DordatoMod;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Represents a persistent mapped OpenGL buffer
 */
public class PersistentBuffer {
    
    private final int bufferId;
    private final int target;
    private final int size;
    private final ByteBuffer mappedBuffer;
    private final String name;
    
    private boolean inUse;
    private int writeOffset;
    
    public PersistentBuffer(int bufferId, int target, int size, ByteBuffer mappedBuffer, String name) {
        this.bufferId = bufferId;
        this.target = target;
        this.size = size;
        this.mappedBuffer = mappedBuffer;
        this.name = name;
        this.inUse = false;
        this.writeOffset = 0;
    }
    
    /**
     * Write data to the persistent buffer
     */
    public boolean writeData(ByteBuffer data) {
        if (mappedBuffer == null) {
            // Fallback to regular buffer update
            GL15.glBindBuffer(target, bufferId);
            GL15.glBufferSubData(target, writeOffset, data);
            GL15.glBindBuffer(target, 0);
            writeOffset += data.remaining();
            return true;
        }
        
        // Check if we have enough space
        if (writeOffset + data.remaining() > size) {
            DordatoMod.LOGGER.warn("Buffer {} overflow: {} + {} > {}", name, writeOffset, data.remaining(), size);
            return false;
        }
        
        // Write to persistent mapped buffer
        int bytesWritten = data.remaining();
        mappedBuffer.position(writeOffset);
        mappedBuffer.put(data);
        writeOffset += bytesWritten;
        
        return true;
    }
    
    /**
     * Write float array to the persistent buffer
     */
    public boolean writeFloats(float[] data) {
        int bytesNeeded = data.length * 4; // 4 bytes per float
        
        if (mappedBuffer == null) {
            // Fallback to regular buffer update
            GL15.glBindBuffer(target, bufferId);
            GL15.glBufferSubData(target, writeOffset, data);
            GL15.glBindBuffer(target, 0);
            writeOffset += bytesNeeded;
            return true;
        }
        
        // Check if we have enough space
        if (writeOffset + bytesNeeded > size) {
            DordatoMod.LOGGER.warn("Buffer {} overflow: {} + {} > {}", name, writeOffset, bytesNeeded, size);
            return false;
        }
        
        // Write to persistent mapped buffer
        mappedBuffer.position(writeOffset);
        for (float f : data) {
            mappedBuffer.putFloat(f);
        }
        writeOffset += bytesNeeded;
        
        return true;
    }
    
    /**
     * Write int array to the persistent buffer
     */
    public boolean writeInts(int[] data) {
        int bytesNeeded = data.length * 4; // 4 bytes per int
        
        if (mappedBuffer == null) {
            // Fallback to regular buffer update
            GL15.glBindBuffer(target, bufferId);
            GL15.glBufferSubData(target, writeOffset, data);
            GL15.glBindBuffer(target, 0);
            writeOffset += bytesNeeded;
            return true;
        }
        
        // Check if we have enough space
        if (writeOffset + bytesNeeded > size) {
            DordatoMod.LOGGER.warn("Buffer {} overflow: {} + {} > {}", name, writeOffset, bytesNeeded, size);
            return false;
        }
        
        // Write to persistent mapped buffer
        mappedBuffer.position(writeOffset);
        for (int i : data) {
            mappedBuffer.putInt(i);
        }
        writeOffset += bytesNeeded;
        
        return true;
    }
    
    /**
     * Reset the write offset
     */
    public void reset() {
        writeOffset = 0;
        if (mappedBuffer != null) {
            mappedBuffer.clear();
        }
    }
    
    /**
     * Bind the buffer to its target
     */
    public void bind() {
        GL15.glBindBuffer(target, bufferId);
    }
    
    /**
     * Unbind the buffer
     */
    public void unbind() {
        GL15.glBindBuffer(target, 0);
    }
    
    /**
     * Get the current write offset
     */
    public int getWriteOffset() {
        return writeOffset;
    }
    
    /**
     * Get the remaining space in the buffer
     */
    public int getRemainingSpace() {
        return size - writeOffset;
    }
    
    /**
     * Check if the buffer has enough space for the given size
     */
    public boolean hasSpace(int bytes) {
        return writeOffset + bytes <= size;
    }
    
    /**
     * Clean up the buffer
     */
    public void cleanup() {
        if (mappedBuffer != null) {
            // Unmap the buffer (glUnmapBuffer acts on the buffer bound to the target)
            GL15.glBindBuffer(target, bufferId);
            GL30.glUnmapBuffer(target);
            GL15.glBindBuffer(target, 0);
        }
        GL15.glDeleteBuffers(bufferId);
        DordatoMod.LOGGER.debug("Cleaned up buffer: {}", name);
    }
    
    // Getters
    public int getBufferId() {
        return bufferId;
    }
    
    public int getTarget() {
        return target;
    }
    
    public int getSize() {
        return size;
    }
    
    public ByteBuffer getMappedBuffer() {
        return mappedBuffer;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isInUse() {
        return inUse;
    }
    
    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
    
    public boolean isPersistentlyMapped() {
        return mappedBuffer != null;
    }
}
