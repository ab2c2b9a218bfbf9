/*
 * Uploads shader parameters to OpenGL uniform buffer objects, one per category (material,
 * lighting, transform, animation, camera, time), each bound to a fixed binding point. initialize()
 * must run first: it probes driver support and, only when supported, creates the GL buffers and
 * the CPU-side staging objects. Each updateXxx call writes values into a native staging buffer
 * through a float view at fixed float offsets, then copies the whole staging buffer into the
 * matching GL buffer by name. The support flag gates every update and bind, and shutdown()
 * releases both the GL buffers and the native staging memory.
 */
package com.dordato.forge.render.shader;

import com.dordato.forge.DordatoMod;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * Manages OpenGL Uniform Buffer Objects for efficient shader data passing
 */
public class UniformBufferManager {
    
    // Standard uniform buffer binding points
    public static final int MATERIAL_BINDING = 0;
    /**
     * These indices go to glBindBufferBase, so a shader block bound to the same index reads the
     * matching buffer; each must stay below the driver's maxUniformBufferBindings.
     */
    public static final int LIGHTING_BINDING = 1;
    public static final int TRANSFORM_BINDING = 2;
    public static final int ANIMATION_BINDING = 3;
    public static final int CAMERA_BINDING = 4;
    public static final int TIME_BINDING = 5;
    
    /**
     * Keyed by the names passed to createUniformBuffer; the update and bind helpers look buffers
     * up by those exact strings.
     */
    private final Map<String, UniformBuffer> uniformBuffers = new HashMap<>();
    /**
     * The staging objects stay null unless initialize() found support, which is why shutdown()
     * null-checks them.
     */
    private MaterialData materialData;
    private LightingData lightingData;
    private TransformData transformData;
    private AnimationData animationData;
    private CameraData cameraData;
    private TimeData timeData;
    
    /**
     * Stays false until checkUniformBufferSupport runs, and every update or bind returns before
     * any GL call while it is false.
     */
    private boolean uniformBufferSupported = false;
    private int maxUniformBufferBindings = 0;
    private int maxUniformBlockSize = 0;
    
    /**
     * Needs a current OpenGL context on the calling thread, since the support check reads
     * GL.getCapabilities().
     */
    public void initialize() {
        DordatoMod.LOGGER.info("Initializing Uniform Buffer Manager...");
        
        checkUniformBufferSupport();
        
        if (uniformBufferSupported) {
            createStandardBuffers();
            initializeDataStructures();
            DordatoMod.LOGGER.info("Uniform Buffer Manager initialized with {} bindings", maxUniformBufferBindings);
        } else {
            DordatoMod.LOGGER.warn("Uniform Buffer Objects not supported");
        }
    }
    
    private void checkUniformBufferSupport() {
        // The two limits are only queried when the extension is reported, so they stay 0 otherwise
        // and getStats() reports zeros.
        uniformBufferSupported = GL.getCapabilities().GL_ARB_uniform_buffer_object;
        
        if (uniformBufferSupported) {
            maxUniformBufferBindings = GL11.glGetInteger(GL31.GL_MAX_UNIFORM_BUFFER_BINDINGS);
            maxUniformBlockSize = GL11.glGetInteger(GL31.GL_MAX_UNIFORM_BLOCK_SIZE);
            
            DordatoMod.LOGGER.info("Uniform buffer support: {} bindings, {} max block size", 
                maxUniformBufferBindings, maxUniformBlockSize);
        }
    }
    
    /**
     * The sizes come from each data class's SIZE, so the GL allocation and the staging buffer
     * always have equal byte lengths.
     */
    private void createStandardBuffers() {
        // Create standard uniform buffers
        createUniformBuffer("Material", MaterialData.SIZE, MATERIAL_BINDING);
        createUniformBuffer("Lighting", LightingData.SIZE, LIGHTING_BINDING);
        createUniformBuffer("Transform", TransformData.SIZE, TRANSFORM_BINDING);
        createUniformBuffer("Animation", AnimationData.SIZE, ANIMATION_BINDING);
        createUniformBuffer("Camera", CameraData.SIZE, CAMERA_BINDING);
        createUniformBuffer("Time", TimeData.SIZE, TIME_BINDING);
    }
    
    /**
     * The staging objects hold native memory from MemoryUtil and must later be freed through
     * shutdown().
     */
    private void initializeDataStructures() {
        materialData = new MaterialData();
        lightingData = new LightingData();
        transformData = new TransformData();
        animationData = new AnimationData();
        cameraData = new CameraData();
        timeData = new TimeData();
    }
    
    /**
     * Create a new uniform buffer
     */
    public void createUniformBuffer(String name, int size, int bindingPoint) {
        if (!uniformBufferSupported) {
            return;
        }
        
        // Binding to GL_UNIFORM_BUFFER is needed so the following glBufferData call targets this
        // new buffer.
        int ubo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
        // Allocates size bytes with no initial contents; the data is only filled by later
        // glBufferSubData uploads.
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, size, GL15.GL_DYNAMIC_DRAW);
        // Attaches the whole buffer to the indexed binding point, so shaders see it without a
        // per-draw bind.
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, bindingPoint, ubo);
        // Unbinding keeps later GL_UNIFORM_BUFFER calls elsewhere from changing this buffer by
        // accident.
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        
        UniformBuffer buffer = new UniformBuffer(ubo, size, bindingPoint);
        // A repeated name replaces the earlier map entry.
        uniformBuffers.put(name, buffer);
        
        DordatoMod.LOGGER.debug("Created uniform buffer '{}' (size: {}, binding: {})", name, size, bindingPoint);
    }
    
    /**
     * Update uniform buffer data
     */
    public void updateUniformBuffer(String name, ByteBuffer data) {
        if (!uniformBufferSupported) {
            return;
        }
        
        // An unknown name is silently ignored rather than raising an error.
        UniformBuffer buffer = uniformBuffers.get(name);
        if (buffer != null) {
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, buffer.id);
            // Copies data.remaining() bytes to offset 0, so the caller's buffer position decides
            // how much is sent; getBuffer() rewinds it to send the full block.
            GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0L, data);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        }
    }
    
    /**
     * Bind uniform buffer to its binding point
     */
    public void bindUniformBuffer(String name) {
        if (!uniformBufferSupported) {
            return;
        }
        
        UniformBuffer buffer = uniformBuffers.get(name);
        if (buffer != null) {
            // Re-attaches the buffer at its stored binding point, undoing any other buffer bound
            // to that index since creation.
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, buffer.bindingPoint, buffer.id);
        }
    }
    
    /**
     * Update material data
     */
    public void updateMaterialData(float[] diffuse, float[] specular, float[] emission, float shininess, float alpha) {
        if (!uniformBufferSupported) {
            return;
        }
        
        // Each setter writes into the same staging memory, and all five must complete before the
        // single upload below.
        materialData.setDiffuse(diffuse);
        materialData.setSpecular(specular);
        materialData.setEmission(emission);
        materialData.setShininess(shininess);
        materialData.setAlpha(alpha);
        
        // The whole 72-byte block is uploaded, not just the fields that changed.
        updateUniformBuffer("Material", materialData.getBuffer());
    }
    
    public void bindMaterialBuffer(int bindingPoint) {
        bindUniformBuffer("Material");
    }
    
    /**
     * Update lighting data
     */
    public void updateLightingData(float[] lightPositions, float[] lightColors, float[] lightDirections, int lightCount) {
        if (!uniformBufferSupported) {
            return;
        }
        
        // Lights beyond the staging block's capacity are dropped by setLights, and the stored
        // count is the caller's value.
        lightingData.setLights(lightPositions, lightColors, lightDirections, lightCount);
        updateUniformBuffer("Lighting", lightingData.getBuffer());
    }
    
    public void bindLightingBuffer(int bindingPoint) {
        bindUniformBuffer("Lighting");
    }
    
    /**
     * Update transformation matrices
     */
    public void updateTransformData(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix) {
        if (!uniformBufferSupported) {
            return;
        }
        
        // Each matrix array must have at least 16 floats, since setMatrices copies exactly 16 from
        // each.
        transformData.setMatrices(modelMatrix, viewMatrix, projectionMatrix);
        updateUniformBuffer("Transform", transformData.getBuffer());
    }
    
    public void bindTransformBuffer(int bindingPoint) {
        bindUniformBuffer("Transform");
    }
    
    /**
     * Update animation data
     */
    public void updateAnimationData(float[] boneMatrices, float animationTime, int frameCount) {
        if (!uniformBufferSupported) {
            return;
        }
        
        // Bone matrices, time and frame count share one block and go up together in one upload.
        animationData.setBoneMatrices(boneMatrices);
        animationData.setAnimationTime(animationTime);
        animationData.setFrameCount(frameCount);
        updateUniformBuffer("Animation", animationData.getBuffer());
    }
    
    public void bindAnimationBuffer(int bindingPoint) {
        bindUniformBuffer("Animation");
    }
    
    /**
     * Update camera data
     */
    public void updateCameraData(float[] position, float[] direction, float[] up, float fov, float near, float far) {
        if (!uniformBufferSupported) {
            return;
        }
        
        // Each vector array must hold at least 3 floats, because the camera setters copy exactly
        // 3.
        cameraData.setPosition(position);
        cameraData.setDirection(direction);
        cameraData.setUp(up);
        cameraData.setFov(fov);
        cameraData.setNear(near);
        cameraData.setFar(far);
        updateUniformBuffer("Camera", cameraData.getBuffer());
    }
    
    public void bindCameraBuffer(int bindingPoint) {
        bindUniformBuffer("Camera");
    }
    
    /**
     * Update time data
     */
    public void updateTimeData(float gameTime, float deltaTime, float dayTime, int frameCount) {
        if (!uniformBufferSupported) {
            return;
        }
        
        timeData.setGameTime(gameTime);
        timeData.setDeltaTime(deltaTime);
        timeData.setDayTime(dayTime);
        timeData.setFrameCount(frameCount);
        updateUniformBuffer("Time", timeData.getBuffer());
    }
    
    public void bindTimeBuffer(int bindingPoint) {
        bindUniformBuffer("Time");
    }
    
    /**
     * Get uniform buffer statistics
     */
    public UniformBufferStats getStats() {
        // Returns a snapshot; the values do not follow later changes to the manager.
        return new UniformBufferStats(
            uniformBuffers.size(),
            maxUniformBufferBindings,
            maxUniformBlockSize,
            uniformBufferSupported
        );
    }
    
    public void shutdown() {
        DordatoMod.LOGGER.info("Shutting down Uniform Buffer Manager...");
        
        // Delete all uniform buffers
        for (UniformBuffer buffer : uniformBuffers.values()) {
            // Deletes the GL objects; their names and binding points become invalid for shaders
            // after this.
            GL15.glDeleteBuffers(buffer.id);
        }
        // Clearing the map makes later updates and binds find nothing, though the support flag
        // stays set.
        uniformBuffers.clear();
        
        // Cleanup data structures
        if (materialData != null) materialData.cleanup();
        // The staging objects are null when support was missing, so each is checked before freeing
        // its native memory.
        if (lightingData != null) lightingData.cleanup();
        if (transformData != null) transformData.cleanup();
        if (animationData != null) animationData.cleanup();
        if (cameraData != null) cameraData.cleanup();
        if (timeData != null) timeData.cleanup();
        
        DordatoMod.LOGGER.info("Uniform Buffer Manager shut down");
    }
    
    public boolean isUniformBufferSupported() {
        return uniformBufferSupported;
    }
    
    public int getMaxUniformBufferBindings() {
        return maxUniformBufferBindings;
    }
    
    public int getMaxUniformBlockSize() {
        return maxUniformBlockSize;
    }
    
    /**
     * Uniform buffer object wrapper
     */
    private static class UniformBuffer {
        /**
         * GL buffer name from glGenBuffers, used for binding, uploading and deletion.
         */
        public final int id;
        public final int size;
        public final int bindingPoint;
        
        public UniformBuffer(int id, int size, int bindingPoint) {
            this.id = id;
            this.size = size;
            this.bindingPoint = bindingPoint;
        }
    }
    
    /**
     * Base class for uniform buffer data
     */
    private static abstract class UniformBufferData {
        /**
         * Native memory from MemoryUtil.memAlloc, outside the Java heap, so it is freed only
         * through cleanup().
         */
        protected ByteBuffer buffer;
        /**
         * Shares memory with buffer, so floats written here appear in buffer, and its positions
         * count floats, not bytes.
         */
        protected FloatBuffer floatView;
        
        protected UniformBufferData(int size) {
            // memAlloc does not clear memory, so float slots a setter never writes keep whatever
            // bytes were there.
            buffer = MemoryUtil.memAlloc(size);
            floatView = buffer.asFloatBuffer();
        }
        
        public ByteBuffer getBuffer() {
            // Writes go through floatView, which leaves the byte buffer's position untouched;
            // rewinding makes the upload start at byte 0 and cover the whole block.
            buffer.rewind();
            return buffer;
        }
        
        public void cleanup() {
            if (buffer != null) {
                // Nulling both fields after freeing makes a second cleanup() call do nothing.
                MemoryUtil.memFree(buffer);
                buffer = null;
                floatView = null;
            }
        }
    }
    
    /**
     * Material data structure
     */
    private static class MaterialData extends UniformBufferData {
        /**
         * Floats 0-3 diffuse, 4-7 specular, 8-11 emission, 12 shininess, 13 alpha; the rest of the
         * 72 bytes is not written by the setters.
         */
        public static final int SIZE = 72; // diffuse, specular, emission (vec4), shininess, alpha
        
        public MaterialData() {
            super(SIZE);
        }
        
        public void setDiffuse(float[] diffuse) {
            // Absolute float offsets let the setters run in any order without overlapping each
            // other.
            floatView.position(0);
            // Copies at most four floats; a shorter array leaves the remaining slots of that vec4
            // with their previous values.
            floatView.put(diffuse, 0, Math.min(4, diffuse.length));
        }
        
        public void setSpecular(float[] specular) {
            floatView.position(4);
            floatView.put(specular, 0, Math.min(4, specular.length));
        }
        
        public void setEmission(float[] emission) {
            floatView.position(8);
            floatView.put(emission, 0, Math.min(4, emission.length));
        }
        
        public void setShininess(float shininess) {
            floatView.position(12);
            floatView.put(shininess);
        }
        
        public void setAlpha(float alpha) {
            // Alpha sits in the float directly after shininess, inside the same four-float slot.
            floatView.position(13);
            floatView.put(alpha);
        }
    }
    
    /**
     * Lighting data structure
     */
    private static class LightingData extends UniformBufferData {
        /**
         * 1024 bytes is 256 floats: the count in the first slot, then 12 floats per light.
         */
        public static final int SIZE = 1024; // light count + lights (pos, color, direction)
        
        public LightingData() {
            super(SIZE);
        }
        
        public void setLights(float[] positions, float[] colors, float[] directions, int count) {
            floatView.position(0);
            // The int count is widened to a float before being stored in this float slot.
            floatView.put(count);
            
            // Light data starts at float 4, so the count occupies a full four-float slot of its
            // own.
            int offset = 4;
            // Each light moves offset by 12, so after i lights it is 4 + 12i; the bound 256 - 12 =
            // 244 allows i up to 19, so at most 20 lights are written even if count is larger.
            for (int i = 0; i < count && offset < SIZE/4 - 12; i++) {
                // Position (vec3)
                floatView.position(offset);
                // Light i reads floats i*3 to i*3+2 from each array, which must therefore hold at
                // least 3 times the number of lights written.
                floatView.put(positions, i * 3, 3);
                offset += 4;
                
                // Color (vec3)
                floatView.position(offset);
                floatView.put(colors, i * 3, 3);
                offset += 4;
                
                // Direction (vec3)
                floatView.position(offset);
                floatView.put(directions, i * 3, 3);
                offset += 4;
            }
        }
    }
    
    /**
     * Transformation data structure
     */
    private static class TransformData extends UniformBufferData {
        /**
         * 3 matrices of 16 floats at 4 bytes each gives 192 bytes.
         */
        public static final int SIZE = 3 * 16 * 4; // 3 matrices (model, view, projection)
        
        public TransformData() {
            super(SIZE);
        }
        
        public void setMatrices(float[] model, float[] view, float[] projection) {
            floatView.position(0);
            // Relative puts advance the position, so model, view and projection fill floats 0-15,
            // 16-31 and 32-47 back to back.
            floatView.put(model, 0, 16);
            floatView.put(view, 0, 16);
            floatView.put(projection, 0, 16);
        }
    }
    
    /**
     * Animation data structure
     */
    private static class AnimationData extends UniformBufferData {
        /**
         * 64 matrices of 16 floats make 4096 bytes, and 16 more bytes hold time and frame count,
         * 4112 bytes in all.
         */
        public static final int SIZE = 64 * 16 * 4 + 16; // 64 bone matrices + time + frame count (padded to vec4)
        
        public AnimationData() {
            super(SIZE);
        }
        
        public void setBoneMatrices(float[] matrices) {
            floatView.position(0);
            // Longer arrays are cut to 1024 floats; shorter ones leave the later bone slots
            // holding earlier values.
            floatView.put(matrices, 0, Math.min(matrices.length, 64 * 16));
        }
        
        public void setAnimationTime(float time) {
            floatView.position(64 * 16);
            floatView.put(time);
        }
        
        public void setFrameCount(int count) {
            floatView.position(64 * 16 + 1);
            // Frame count sits at float 1025, after time at 1024, and is stored as a float.
            floatView.put(count);
        }
    }
    
    /**
     * Camera data structure
     */
    private static class CameraData extends UniformBufferData {
        /**
         * 16 floats: vec3 slots start at floats 0, 4 and 8, then fov, near and far at 12, 13 and
         * 14.
         */
        public static final int SIZE = 4 * 4 * 4; // position, direction, up (vec3 each), fov, near, far
        
        public CameraData() {
            super(SIZE);
        }
        
        public void setPosition(float[] position) {
            // Only three floats are copied, so float 3 stays as padding before the direction slot.
            floatView.position(0);
            floatView.put(position, 0, 3);
        }
        
        public void setDirection(float[] direction) {
            floatView.position(4);
            floatView.put(direction, 0, 3);
        }
        
        public void setUp(float[] up) {
            floatView.position(8);
            floatView.put(up, 0, 3);
        }
        
        /**
         * The three scalars pack together in the last four-float slot instead of each taking its
         * own.
         */
        public void setFov(float fov) {
            floatView.position(12);
            floatView.put(fov);
        }
        
        public void setNear(float near) {
            floatView.position(13);
            floatView.put(near);
        }
        
        public void setFar(float far) {
            floatView.position(14);
            floatView.put(far);
        }
    }
    
    /**
     * Time data structure
     */
    private static class TimeData extends UniformBufferData {
        /**
         * Four scalars in 16 bytes, one float each at offsets 0 to 3.
         */
        public static final int SIZE = 4 * 4; // gameTime, deltaTime, dayTime, frameCount
        
        public TimeData() {
            super(SIZE);
        }
        
        public void setGameTime(float time) {
            floatView.position(0);
            floatView.put(time);
        }
        
        public void setDeltaTime(float delta) {
            floatView.position(1);
            floatView.put(delta);
        }
        
        public void setDayTime(float dayTime) {
            floatView.position(2);
            floatView.put(dayTime);
        }
        
        public void setFrameCount(int count) {
            floatView.position(3);
            // The int frame count is converted to float, so very large counts lose precision.
            floatView.put(count);
        }
    }
    
    /**
     * Immutable value object filled by getStats(); its fields mirror the manager's limits and
     * buffer count at the time of the call.
     */
    public static class UniformBufferStats {
        public final int bufferCount;
        public final int maxBindings;
        public final int maxBlockSize;
        public final boolean supported;
        
        public UniformBufferStats(int bufferCount, int maxBindings, int maxBlockSize, boolean supported) {
            this.bufferCount = bufferCount;
            this.maxBindings = maxBindings;
            this.maxBlockSize = maxBlockSize;
            this.supported = supported;
        }
        
        @Override
        public String toString() {
            // Used for logging; the field order matches the constructor arguments.
            return String.format("UniformBufferStats{buffers=%d, maxBindings=%d, maxBlockSize=%d, supported=%s}",
                bufferCount, maxBindings, maxBlockSize, supported);
        }
    }
}
