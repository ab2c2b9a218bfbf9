/*
 * Compiles GLSL programs after rewriting their source, caches them by name, and tracks the bound
 * program so that program switches and repeated uniform uploads are skipped when nothing changed.
 * The constructor creates four uniform buffers at binding points 0 to 3. optimizeShaderSource
 * injects matching std140 block declarations after the #version line, and
 * ShaderProgram.bindUniformBuffers attaches those blocks by name to the same points, so all three
 * places must agree. loadShader runs source rewriting, compilation, linking, uniform introspection
 * and block binding, then caches the result. useShader must come before setUniform, whose value
 * cache lasts only until the next program switch.
 */
package com.dordato.forge.client;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;

/**
 * Shader optimization system for Dordato
 * Provides shader loading with source rewriting, uniform caching and uniform buffer objects
 */
@OnlyIn(Dist.CLIENT)
public class ShaderOptimizer {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-Shader");
    
    // Shader program management
    private final Map<String, ShaderProgram> shaderCache = new ConcurrentHashMap<>();
    
    // Uniform buffer objects keyed by their binding points
    private final Map<Integer, UniformBuffer> uniformBuffers = new ConcurrentHashMap<>();
    private final AtomicInteger nextUBOId = new AtomicInteger(1);
    
    // Current state tracking
    private int currentShaderProgram = -1;
    /**
     * Last value sent for each uniform name in the bound program. useShader clears it on every
     * program switch, so entries never carry over between programs, and arrays are stored as
     * copies so that a caller changing the same array in place is still seen as a change.
     */
    private final Map<String, Object> currentUniforms = new HashMap<>();
    
    // Performance metrics
    private final AtomicInteger shaderSwitches = new AtomicInteger(0);
    /**
     * Counters exposed through getStats; each is bumped only when a GL upload or program switch
     * actually happens.
     */
    private final AtomicInteger uniformUpdates = new AtomicInteger(0);
    private final AtomicInteger uboUpdates = new AtomicInteger(0);
    
    // Uniform buffer binding points
    private static final int MATRICES_UBO_BINDING = 0;
    /**
     * The binding points must match both the layout(binding = N) text injected into shaders and
     * the glUniformBlockBinding calls in ShaderProgram.
     */
    private static final int LIGHTING_UBO_BINDING = 1;
    private static final int MATERIAL_UBO_BINDING = 2;
    private static final int ANIMATION_UBO_BINDING = 3;
    
    /**
     * Each UniformBuffer makes GL calls, so construction needs a current OpenGL context on the
     * calling thread; four buffers are created, so the log reports 4.
     */
    public ShaderOptimizer() {
        // Initialize common uniform buffer objects
        createMatricesUBO();
        createLightingUBO();
        createMaterialUBO();
        createAnimationUBO();
        
        LOGGER.info("ShaderOptimizer initialized with {} uniform buffers", uniformBuffers.size());
    }
    
    /**
     * Loads and optimizes a shader program
     */
    public ShaderProgram loadShader(String name, String vertexSource, String fragmentSource) {
        // Passing null for the geometry source gives a program with only vertex and fragment
        // stages.
        return loadShader(name, vertexSource, fragmentSource, null);
    }
    
    /**
     * Loads and optimizes a shader program with geometry shader
     */
    public ShaderProgram loadShader(String name, String vertexSource, String fragmentSource, String geometrySource) {
        // A cache hit is decided by name alone, so a later call with the same name but different
        // sources returns the first program unchanged.
        ShaderProgram existing = shaderCache.get(name);
        if (existing != null) {
            return existing;
        }
        
        try {
            // Optimize shader source code
            String optimizedVertex = optimizeShaderSource(vertexSource, GL20.GL_VERTEX_SHADER);
            String optimizedFragment = optimizeShaderSource(fragmentSource, GL20.GL_FRAGMENT_SHADER);
            // The geometry stage gets only the Matrices block, because
            // addUniformBufferDeclarations adds Lighting and Material only for fragment shaders
            // and Animation only for vertex shaders.
            String optimizedGeometry = geometrySource != null ? optimizeShaderSource(geometrySource, GL32.GL_GEOMETRY_SHADER) : null;
            
            // Compile shaders
            int vertexShader = compileShader(optimizedVertex, GL20.GL_VERTEX_SHADER);
            int fragmentShader = compileShader(optimizedFragment, GL20.GL_FRAGMENT_SHADER);
            // 0 means there is no geometry stage, and the attach and delete steps below check for
            // it.
            int geometryShader = optimizedGeometry != null ? compileShader(optimizedGeometry, GL32.GL_GEOMETRY_SHADER) : 0;
            
            // Create and link program
            int program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertexShader);
            GL20.glAttachShader(program, fragmentShader);
            if (geometryShader != 0) {
                GL20.glAttachShader(program, geometryShader);
            }
            GL20.glLinkProgram(program);
            
            // Check linking
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                String error = GL20.glGetProgramInfoLog(program);
                throw new RuntimeException("Failed to link shader program: " + error);
            }
            
            // Clean up individual shaders
            GL20.glDeleteShader(vertexShader);
            GL20.glDeleteShader(fragmentShader);
            if (geometryShader != 0) {
                GL20.glDeleteShader(geometryShader);
            }
            
            ShaderProgram shaderProgram = new ShaderProgram(name, program);
            // Both calls bind this program to make their queries and then leave program 0 bound.
            shaderProgram.introspectUniforms();
            shaderProgram.bindUniformBuffers();
            
            shaderCache.put(name, shaderProgram);
            LOGGER.debug("Loaded and cached shader program: {}", name);
            
            return shaderProgram;
            
        } catch (Exception e) {
            // Compile errors thrown by compileShader also end here, so every failure gives null
            // and is logged.
            LOGGER.error("Failed to load shader program: {}", name, e);
            return null;
        }
    }
    
    /**
     * Uses a cached shader program by name
     */
    public boolean useShader(String name) {
        ShaderProgram shader = shaderCache.get(name);
        if (shader == null) {
            LOGGER.warn("Shader program not found: {}", name);
            return false;
        }
        
        return useShader(shader);
    }
    
    /**
     * Uses a shader program directly
     */
    public boolean useShader(ShaderProgram shader) {
        // Programs are compared by GL id, so calling useShader twice with the same program issues
        // one glUseProgram and counts one switch.
        if (currentShaderProgram != shader.programId) {
            GL20.glUseProgram(shader.programId);
            currentShaderProgram = shader.programId;
            // Uniform values belong to each program, so cached values from the previous program
            // would hide needed uploads.
            currentUniforms.clear(); // Clear uniform cache for new program
            shaderSwitches.incrementAndGet();
        }
        
        return true;
    }
    
    /**
     * Sets a uniform value with caching
     */
    public void setUniform(String name, Object value) {
        // -1 means no program has been chosen through useShader yet.
        if (currentShaderProgram == -1) {
            LOGGER.warn("No shader program bound when setting uniform: {}", name);
            return;
        }
        
        // Check if uniform value has changed
        Object currentValue = currentUniforms.get(name);
        // deepEquals compares array contents: a new float[]{1, 2, 3} after an earlier {1, 2, 3} is
        // skipped. A null value with nothing cached also counts as equal and returns here.
        if (Objects.deepEquals(value, currentValue)) {
            return; // No change, skip update
        }
        
        // The location is asked from GL each time the value changes, not read from ShaderProgram's
        // introspected map.
        int location = GL20.glGetUniformLocation(currentShaderProgram, name);
        if (location == -1) {
            // The value is not cached on this path, so every later call with this name repeats the
            // lookup.
            return; // Uniform not found (might be optimized out)
        }
        
        // Set uniform based on type
        if (value instanceof Float) {
            GL20.glUniform1f(location, (Float) value);
        } else if (value instanceof Integer) {
            GL20.glUniform1i(location, (Integer) value);
        } else if (value instanceof float[] array) {
            // The array length picks the GLSL type: 2, 3 and 4 map to vec2, vec3 and vec4, and 16
            // maps to a mat4 read in column-major order because transpose is false.
            switch (array.length) {
                case 2 -> GL20.glUniform2fv(location, array);
                case 3 -> GL20.glUniform3fv(location, array);
                case 4 -> GL20.glUniform4fv(location, array);
                case 16 -> GL20.glUniformMatrix4fv(location, false, array);
                default -> LOGGER.warn("Unsupported float array length: {}", array.length);
            }
        } else if (value instanceof int[] array) {
            switch (array.length) {
                case 2 -> GL20.glUniform2iv(location, array);
                case 3 -> GL20.glUniform3iv(location, array);
                case 4 -> GL20.glUniform4iv(location, array);
                default -> LOGGER.warn("Unsupported int array length: {}", array.length);
            }
        }
        
        // Cache the uniform value
        currentUniforms.put(name, value instanceof float[] f ? f.clone() : value instanceof int[] i ? i.clone() : value);
        uniformUpdates.incrementAndGet();
    }
    
    /**
     * Updates matrices uniform buffer object
     */
    public void updateMatricesUBO(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix) {
        UniformBuffer ubo = uniformBuffers.get(MATRICES_UBO_BINDING);
        if (ubo != null) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // 3 matrices of 16 floats each is 48 floats. Each argument must be 16 floats: a
                // longer one throws BufferOverflowException, and a shorter one shifts the later
                // matrices away from byte offsets 0, 64 and 128 in the Matrices block.
                FloatBuffer buffer = stack.mallocFloat(16 * 3); // 3 matrices
                
                buffer.put(modelMatrix);
                buffer.put(viewMatrix);
                buffer.put(projectionMatrix);
                // flip sets the limit to the floats actually written, so the upload below sends
                // exactly that many from byte offset 0.
                buffer.flip();
                
                ubo.updateData(0, buffer);
                uboUpdates.incrementAndGet();
            }
        }
    }
    
    /**
     * Updates lighting uniform buffer object
     */
    public void updateLightingUBO(float[] lightPositions, float[] lightColors, float[] lightParams) {
        UniformBuffer ubo = uniformBuffers.get(LIGHTING_UBO_BINDING);
        if (ubo != null) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The arrays are written back to back, positions first. To line up with the
                // Lighting block, each must hold 32 vec4 (128 floats), 384 floats or 1536 bytes in
                // total, which is the buffer size; shorter arrays shift colors into the position
                // slots.
                int totalFloats = lightPositions.length + lightColors.length + lightParams.length;
                FloatBuffer buffer = stack.mallocFloat(totalFloats);
                
                buffer.put(lightPositions);
                buffer.put(lightColors);
                buffer.put(lightParams);
                buffer.flip();
                
                ubo.updateData(0, buffer);
                uboUpdates.incrementAndGet();
            }
        }
    }
    
    private void createMatricesUBO() {
        // 16 floats times 4 bytes times 3 matrices gives 192 bytes.
        int size = 16 * 4 * 3; // 3 4x4 matrices as floats
        UniformBuffer ubo = new UniformBuffer(MATRICES_UBO_BINDING, size);
        uniformBuffers.put(MATRICES_UBO_BINDING, ubo);
        LOGGER.debug("Created matrices UBO with size {} bytes", size);
    }
    
    private void createLightingUBO() {
        int maxLights = 32;
        // 32 lights times 12 floats times 4 bytes gives 1536 bytes, the same as the Lighting
        // block's three arrays of 32 vec4.
        int size = maxLights * 12 * 4; // 12 floats per light (three vec4)
        UniformBuffer ubo = new UniformBuffer(LIGHTING_UBO_BINDING, size);
        uniformBuffers.put(LIGHTING_UBO_BINDING, ubo);
        LOGGER.debug("Created lighting UBO with size {} bytes", size);
    }
    
    private void createMaterialUBO() {
        // 64 bytes holds the four vec4 members of the Material block.
        int size = 16 * 4; // material properties
        UniformBuffer ubo = new UniformBuffer(MATERIAL_UBO_BINDING, size);
        uniformBuffers.put(MATERIAL_UBO_BINDING, ubo);
        LOGGER.debug("Created material UBO with size {} bytes", size);
    }
    
    private void createAnimationUBO() {
        int maxBones = 64;
        // 64 bones times 16 floats times 4 bytes gives 4096 bytes, the same as the 64 mat4 of the
        // Animation block.
        int size = maxBones * 16 * 4; // bone matrices
        UniformBuffer ubo = new UniformBuffer(ANIMATION_UBO_BINDING, size);
        uniformBuffers.put(ANIMATION_UBO_BINDING, ubo);
        LOGGER.debug("Created animation UBO with size {} bytes", size);
    }
    
    private String optimizeShaderSource(String source, int shaderType) {
        StringBuilder optimized = new StringBuilder();
        
        // Only blank lines and lines starting with // are dropped; trailing // comments and block
        // comments stay as they are.
        String[] lines = source.split("\n");
        for (String line : lines) {
            // Skip empty lines and comments
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("//")) {
                continue;
            }
            
            // Keep the version directive as the first line
            if (trimmed.startsWith("#version")) {
                // GLSL requires #version first, so the block declarations go right after it;
                // source with no #version line gets no blocks at all.
                optimized.append(line).append("\n");
                
                // Add uniform buffer declarations
                addUniformBufferDeclarations(optimized, shaderType);
            } else {
                // Optimize specific patterns
                line = optimizeBranching(line);
                line = optimizeTextureSampling(line);
                
                optimized.append(line).append("\n");
            }
        }
        
        return optimized.toString();
    }
    
    private void addUniformBufferDeclarations(StringBuilder shader, int shaderType) {
        shader.append("\n// Uniform Buffer Objects\n");
        
        // Matrices UBO
        shader.append("layout(std140, binding = ").append(MATRICES_UBO_BINDING).append(") uniform Matrices {\n");
        shader.append("    mat4 u_modelMatrix;\n");
        shader.append("    mat4 u_viewMatrix;\n");
        shader.append("    mat4 u_projectionMatrix;\n");
        shader.append("};\n\n");
        
        // Include other UBOs based on shader type
        if (shaderType == GL20.GL_FRAGMENT_SHADER) {
            shader.append("layout(std140, binding = ").append(LIGHTING_UBO_BINDING).append(") uniform Lighting {\n");
            shader.append("    vec4 u_lightPositions[32];\n");
            shader.append("    vec4 u_lightColors[32];\n");
            shader.append("    vec4 u_lightParams[32];\n");
            shader.append("};\n\n");
            
            shader.append("layout(std140, binding = ").append(MATERIAL_UBO_BINDING).append(") uniform Material {\n");
            shader.append("    vec4 u_materialDiffuse;\n");
            shader.append("    vec4 u_materialSpecular;\n");
            shader.append("    vec4 u_materialEmissive;\n");
            shader.append("    vec4 u_materialParams;\n");
            shader.append("};\n\n");
        }
        
        if (shaderType == GL20.GL_VERTEX_SHADER) {
            shader.append("layout(std140, binding = ").append(ANIMATION_UBO_BINDING).append(") uniform Animation {\n");
            shader.append("    mat4 u_boneMatrices[64];\n");
            shader.append("};\n\n");
        }
    }
    
    private String optimizeBranching(String line) {
        // Rewrite an equality if-condition into a mix/step expression
        if (line.contains("if") && line.contains("==") && !line.contains("else")) {
            // For example "if (x == y) {" becomes, apart from spacing, "if (mix(0.0, 1.0,
            // step(0.5, float(x == y))) > 0.5) {". The guard is only a substring test, so the
            // regex decides whether anything changes, and lines containing else, such as else-if,
            // are left alone.
            return line.replaceAll("if\\s*\\((.+)\\s*==\\s*(.+)\\)", "if (mix(0.0, 1.0, step(0.5, float($1 == $2))) > 0.5)");
        }
        return line;
    }
    
    private String optimizeTextureSampling(String line) {
        // Replace texture calls with textureLod at level 0
        if (line.contains("texture(") && !line.contains("textureLod")) {
            // For example "texture(s, uv)" becomes "textureLod(s, uv, 0.0)", and one level of
            // nested parentheses in the arguments is allowed, as in texture(s, vec2(a, b)). The \b
            // keeps names like mytexture( from matching, and a line that already contains
            // textureLod is left entirely unchanged.
            return line.replaceAll("\\btexture\\(((?:[^()]|\\([^()]*\\))*)\\)", "textureLod($1, 0.0)");
        }
        return line;
    }
    
    private int compileShader(String source, int type) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        
        // Check compilation
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String error = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new RuntimeException("Failed to compile shader: " + error);
        }
        
        return shader;
    }
    
    /**
     * Gets shader optimization statistics
     */
    public ShaderStats getStats() {
        // Each counter is read separately, so the snapshot is not taken as one atomic step.
        return new ShaderStats(
            shaderCache.size(),
            shaderSwitches.get(),
            uniformUpdates.get(),
            uboUpdates.get(),
            uniformBuffers.size()
        );
    }
    
    /**
     * Cleans up all shader resources
     */
    public void shutdown() {
        // Delete all shader programs
        for (ShaderProgram shader : shaderCache.values()) {
            shader.cleanup();
        }
        shaderCache.clear();
        
        // Delete all uniform buffer objects
        for (UniformBuffer ubo : uniformBuffers.values()) {
            ubo.cleanup();
        }
        // Both maps are emptied after release, so later calls to getStats report zero programs and
        // zero buffers.
        uniformBuffers.clear();
        
        LOGGER.info("ShaderOptimizer shut down");
    }
    
    /**
     * Represents a compiled shader program
     */
    public static class ShaderProgram {
        public final String name;
        public final int programId;
        /**
         * Filled by introspectUniforms with names as GL reports them. Members of uniform blocks
         * are active uniforms too, and their location is -1.
         */
        private final Map<String, Integer> uniformLocations = new HashMap<>();
        
        ShaderProgram(String name, int programId) {
            this.name = name;
            this.programId = programId;
        }
        
        void introspectUniforms() {
            GL20.glUseProgram(programId);
            
            int uniformCount = GL20.glGetProgrami(programId, GL20.GL_ACTIVE_UNIFORMS);
            for (int i = 0; i < uniformCount; i++) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    IntBuffer length = stack.mallocInt(1);
                    IntBuffer size = stack.mallocInt(1);
                    IntBuffer type = stack.mallocInt(1);
                    // The 256-byte buffer caps the length of a name that can be read back.
                    ByteBuffer nameBuffer = stack.malloc(256);
                    
                    GL20.glGetActiveUniform(programId, i, length, size, type, nameBuffer);
                    
                    // The reported length leaves out the terminating null, so the array holds
                    // exactly the name bytes.
                    byte[] nameBytes = new byte[length.get(0)];
                    nameBuffer.get(nameBytes);
                    String uniformName = new String(nameBytes, StandardCharsets.UTF_8);
                    
                    int location = GL20.glGetUniformLocation(programId, uniformName);
                    uniformLocations.put(uniformName, location);
                }
            }
            
            GL20.glUseProgram(0);
        }
        
        void bindUniformBuffers() {
            GL20.glUseProgram(programId);
            
            // Bind uniform blocks
            int matricesIndex = GL31.glGetUniformBlockIndex(programId, "Matrices");
            if (matricesIndex != GL31.GL_INVALID_INDEX) {
                GL31.glUniformBlockBinding(programId, matricesIndex, MATRICES_UBO_BINDING);
            }
            
            int lightingIndex = GL31.glGetUniformBlockIndex(programId, "Lighting");
            if (lightingIndex != GL31.GL_INVALID_INDEX) {
                GL31.glUniformBlockBinding(programId, lightingIndex, LIGHTING_UBO_BINDING);
            }
            
            int materialIndex = GL31.glGetUniformBlockIndex(programId, "Material");
            if (materialIndex != GL31.GL_INVALID_INDEX) {
                GL31.glUniformBlockBinding(programId, materialIndex, MATERIAL_UBO_BINDING);
            }
            
            int animationIndex = GL31.glGetUniformBlockIndex(programId, "Animation");
            if (animationIndex != GL31.GL_INVALID_INDEX) {
                GL31.glUniformBlockBinding(programId, animationIndex, ANIMATION_UBO_BINDING);
            }
            
            GL20.glUseProgram(0);
        }
        
        public int getUniformLocation(String name) {
            // Names that were not found during introspection give -1, the same value GL uses for a
            // missing uniform.
            return uniformLocations.getOrDefault(name, -1);
        }
        
        void cleanup() {
            // 0 is never a valid program name, so it is skipped.
            if (programId != 0) {
                GL20.glDeleteProgram(programId);
            }
        }
    }
    
    /**
     * Represents a uniform buffer object
     */
    private static class UniformBuffer {
        final int bindingPoint;
        final int bufferId;
        final int size;
        
        UniformBuffer(int bindingPoint, int size) {
            this.bindingPoint = bindingPoint;
            this.size = size;
            
            // Create buffer
            bufferId = GL15.glGenBuffers();
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, bufferId);
            GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, size, GL15.GL_DYNAMIC_DRAW);
            
            // Bind to binding point
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, bindingPoint, bufferId);
            
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        }
        
        void updateData(int offset, FloatBuffer data) {
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, bufferId);
            // offset is in bytes, and the floats from the buffer's position to its limit are
            // written there; the write must fit within size.
            GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, offset, data);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        }
        
        void cleanup() {
            if (bufferId != 0) {
                // 0 is never a name returned for a real buffer, so it is skipped.
                GL15.glDeleteBuffers(bufferId);
            }
        }
    }
    
    /**
     * Shader optimization statistics
     */
    public static class ShaderStats {
        /**
         * Holds plain copies of the counters and map sizes at the moment getStats ran; later
         * activity does not change them.
         */
        public final int cachedShaders;
        public final int shaderSwitches;
        public final int uniformUpdates;
        public final int uboUpdates;
        public final int uniformBuffers;
        
        ShaderStats(int cachedShaders, int shaderSwitches, int uniformUpdates, int uboUpdates, int uniformBuffers) {
            this.cachedShaders = cachedShaders;
            this.shaderSwitches = shaderSwitches;
            this.uniformUpdates = uniformUpdates;
            this.uboUpdates = uboUpdates;
            this.uniformBuffers = uniformBuffers;
        }
    }
}
