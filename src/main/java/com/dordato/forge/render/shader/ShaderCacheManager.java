/*
 * Turns GLSL vertex and fragment sources into linked OpenGL programs and caches the program ids in
 * memory. Each id is keyed by a SHA-256 hash of both sources and the variant. When the driver can
 * export program binaries, linked programs are also written to disk so later runs can skip
 * compiling. A lookup tries the in-memory map first, then the binary files on disk, then a fresh
 * compile with the variant's defines injected. initialize must run first, on a thread with a
 * current GL context, because it sets the binary-support flag and the cache paths. clearCache and
 * shutdown delete the GL programs and also need that context.
 */
package com.dordato.forge.render.shader;

import com.dordato.forge.DordatoMod;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

import static org.lwjgl.opengl.GL11.GL_TRUE;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL20.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL20.glAttachShader;
import static org.lwjgl.opengl.GL20.glCompileShader;
import static org.lwjgl.opengl.GL20.glCreateProgram;
import static org.lwjgl.opengl.GL20.glCreateShader;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glDeleteShader;
import static org.lwjgl.opengl.GL20.glGetProgramInfoLog;
import static org.lwjgl.opengl.GL20.glGetProgrami;
import static org.lwjgl.opengl.GL20.glGetShaderInfoLog;
import static org.lwjgl.opengl.GL20.glGetShaderi;
import static org.lwjgl.opengl.GL20.glIsProgram;
import static org.lwjgl.opengl.GL20.glLinkProgram;
import static org.lwjgl.opengl.GL20.glShaderSource;
import static org.lwjgl.opengl.GL41.GL_NUM_PROGRAM_BINARY_FORMATS;
import static org.lwjgl.opengl.GL41.GL_PROGRAM_BINARY_FORMATS;
import static org.lwjgl.opengl.GL41.GL_PROGRAM_BINARY_LENGTH;
import static org.lwjgl.opengl.GL41.glGetProgramBinary;
import static org.lwjgl.opengl.GL41.glProgramBinary;

/**
 * Shader Cache Manager for optimizing shader compilation and caching
 */
@OnlyIn(Dist.CLIENT)
public class ShaderCacheManager {
    
    /**
     * Relative path, so Paths.get resolves it against the process working directory.
     */
    private static final String CACHE_DIR = "gl_optimizer_cache/shaders";
    /**
     * This directory is created only when binary programs are supported.
     */
    private static final String BINARY_CACHE_DIR = "gl_optimizer_cache/shader_binaries";
    
    // Shader caches
    private final Map<String, CachedShader> shaderCache = new ConcurrentHashMap<>();
    /**
     * Maps the 64-character hex key from generateProgramKey to a GL program name. An entry can
     * outlive its program, which is why lookups recheck it with glIsProgram.
     */
    private final Map<String, Integer> programCache = new ConcurrentHashMap<>();
    
    // Uniform buffer manager
    private final UniformBufferManager uniformBufferManager;
    
    // GL capabilities
    private boolean binaryShaderSupported = false;
    /**
     * Filled only when the driver reports at least one binary format; otherwise it stays null.
     */
    private int[] supportedBinaryFormats;
    
    // Cache directories
    private Path cacheDir;
    /**
     * Null until initialize runs. The binary load and save paths only read it when
     * binaryShaderSupported is true, and that flag is also set during initialize.
     */
    private Path binaryCacheDir;
    
    /**
     * Makes no GL calls, so the object can be built before a context exists.
     */
    public ShaderCacheManager() {
        this.uniformBufferManager = new UniformBufferManager();
    }
    
    /**
     * Support must be checked before the directories are created, because createCacheDirectories
     * reads the flag to decide whether to make the binary directory.
     */
    public void initialize() {
        DordatoMod.LOGGER.info("Initializing Shader Cache Manager...");
        
        checkBinaryShaderSupport();
        createCacheDirectories();
        uniformBufferManager.initialize();
        
        DordatoMod.LOGGER.info("Shader Cache Manager initialized");
    }
    
    private void checkBinaryShaderSupport() {
        GLCapabilities caps = GL.getCapabilities();
        // Reads the capabilities of the context current on this thread, so a context must be
        // current here.
        binaryShaderSupported = caps.GL_ARB_get_program_binary;
        
        if (binaryShaderSupported) {
            int numFormats = glGetInteger(GL_NUM_PROGRAM_BINARY_FORMATS);
            if (numFormats > 0) {
                supportedBinaryFormats = new int[numFormats];
                // GL_PROGRAM_BINARY_FORMATS is an array query filling all formats at once
                glGetIntegerv(GL_PROGRAM_BINARY_FORMATS, supportedBinaryFormats);
                DordatoMod.LOGGER.info("Binary shader support: {} formats available", numFormats);
            } else {
                // A driver that has the extension but reports zero formats cannot store binaries,
                // so it is treated as unsupported and the disk cache is skipped.
                binaryShaderSupported = false;
            }
        }
        
        DordatoMod.LOGGER.info("Binary shader support: {}", binaryShaderSupported);
    }
    
    private void createCacheDirectories() {
        try {
            cacheDir = Paths.get(CACHE_DIR);
            binaryCacheDir = Paths.get(BINARY_CACHE_DIR);
            
            // Does nothing if the directory already exists. A failure here is only logged, and
            // later binary reads or writes then fail inside their own catch blocks.
            Files.createDirectories(cacheDir);
            if (binaryShaderSupported) {
                Files.createDirectories(binaryCacheDir);
            }
            
            DordatoMod.LOGGER.info("Created shader cache directories");
            
        } catch (IOException e) {
            DordatoMod.LOGGER.error("Failed to create cache directories", e);
        }
    }
    
    /**
     * Get or create a shader program with the specified variant
     */
    public ShaderProgram getShaderProgram(String vertexSource, String fragmentSource, ShaderVariant variant) {
        // Hashes both full sources on every call, even when the program is already cached.
        String programKey = generateProgramKey(vertexSource, fragmentSource, variant);
        
        // Check cache first
        Integer cachedProgram = programCache.get(programKey);
        // If the cached id is no longer a valid program, execution falls through and the map entry
        // is replaced by a reloaded or recompiled program.
        if (cachedProgram != null && glIsProgram(cachedProgram)) {
            // Each call builds a new wrapper, but wrappers made from the same key share one GL
            // program id.
            return new ShaderProgram(cachedProgram, variant, uniformBufferManager);
        }
        
        // Try to load from binary cache
        if (binaryShaderSupported) {
            // Loading a binary saved by an earlier run avoids compiling from source at all.
            Integer binaryProgram = loadBinaryProgram(programKey);
            if (binaryProgram != null) {
                programCache.put(programKey, binaryProgram);
                return new ShaderProgram(binaryProgram, variant, uniformBufferManager);
            }
        }
        
        // Compile new program
        int program = compileShaderProgram(vertexSource, fragmentSource, variant);
        // Zero means compilation or linking failed, and that was already logged. Nothing is
        // cached, so the next call with the same sources tries again.
        if (program != 0) {
            programCache.put(programKey, program);
            
            // Save to binary cache if supported
            if (binaryShaderSupported) {
                saveBinaryProgram(programKey, program);
            }
            
            return new ShaderProgram(program, variant, uniformBufferManager);
        }
        
        // Callers must handle null when the shaders do not compile or link.
        return null;
    }
    
    /**
     * Get a specialized shader based on context
     */
    public ShaderProgram getSpecializedShader(String baseShaderKey, ShaderVariant variant) {
        ShaderProgram baseProgram = getBaseShaderProgram(baseShaderKey);
        if (baseProgram != null) {
            baseProgram.setVariant(variant);
            return baseProgram;
        }
        
        return null;
    }
    
    private ShaderProgram getBaseShaderProgram(String shaderKey) {
        // Placeholder implementation
        return null;
    }
    
    /**
     * Compile shader program from source
     */
    private int compileShaderProgram(String vertexSource, String fragmentSource, ShaderVariant variant) {
        // Apply variant defines
        String modifiedVertexSource = applyVariant(vertexSource, variant);
        // Both stages receive the same set of defines.
        String modifiedFragmentSource = applyVariant(fragmentSource, variant);
        
        // Compile vertex shader
        int vertexShader = compileShader(GL_VERTEX_SHADER, modifiedVertexSource);
        // No cleanup is needed here, because compileShader already deleted the failed shader.
        if (vertexShader == 0) return 0;
        
        // Compile fragment shader
        int fragmentShader = compileShader(GL_FRAGMENT_SHADER, modifiedFragmentSource);
        if (fragmentShader == 0) {
            // Deletes the already-compiled vertex shader so a fragment shader failure does not
            // leak it.
            glDeleteShader(vertexShader);
            return 0;
        }
        
        // Link program
        int program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        glLinkProgram(program);
        
        // Check for linking errors
        if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
            // When linking fails, the program and both shaders are all deleted before returning 0.
            String log = glGetProgramInfoLog(program);
            DordatoMod.LOGGER.error("Shader program link failed: {}", log);
            glDeleteProgram(program);
            glDeleteShader(vertexShader);
            glDeleteShader(fragmentShader);
            return 0;
        }
        
        // Clean up individual shaders (they're now linked into the program)
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        
        // The returned program keeps working after its shader objects are deleted, because linking
        // has already taken them in.
        DordatoMod.LOGGER.debug("Compiled shader program: {}", program);
        return program;
    }
    
    /**
     * Returns a shader name, or 0 on failure after logging the info log and deleting the shader.
     * The type is logged as the raw GL enum value.
     */
    private int compileShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        
        // Check for compilation errors
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) {
            String log = glGetShaderInfoLog(shader);
            DordatoMod.LOGGER.error("Shader compilation failed (type {}): {}", type, log);
            glDeleteShader(shader);
            return 0;
        }
        
        return shader;
    }
    
    private String applyVariant(String source, ShaderVariant variant) {
        // A null variant leaves the source unchanged, just as generateProgramKey then hashes only
        // the two sources.
        if (variant == null) return source;
        
        StringBuilder modified = new StringBuilder(source);
        StringBuilder defines = new StringBuilder();
        
        for (Map.Entry<String, Object> define : variant.getDefines().entrySet()) {
            // Each entry becomes one line using the value's toString, in the map's iteration
            // order. For example, FOG=1 gives "#define FOG 1\n".
            defines.append("#define ").append(define.getKey()).append(" ").append(define.getValue()).append("\n");
        }
        
        // Insert defines after the first line (the version directive)
        int versionEnd = source.indexOf('\n');
        // Inserting after the first line keeps a leading #version directive first, as GLSL
        // requires. For example, "#version 150\nvoid main(){}" becomes "#version 150\n#define FOG
        // 1\nvoid main(){}". A source without a newline gets the defines at its very start.
        if (versionEnd != -1) {
            modified.insert(versionEnd + 1, defines.toString());
        } else {
            modified.insert(0, defines.toString());
        }
        
        return modified.toString();
    }
    
    /**
     * The hash covers the vertex bytes, then the fragment bytes, then variant.toString(), with no
     * separators, in the platform default charset. Two variants are therefore told apart only by
     * their toString output.
     */
    private String generateProgramKey(String vertexSource, String fragmentSource, ShaderVariant variant) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(vertexSource.getBytes());
            md.update(fragmentSource.getBytes());
            if (variant != null) {
                md.update(variant.toString().getBytes());
            }
            
            byte[] hash = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and the
                // 32-byte digest gives 64 characters. These keys are also used as file names.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to generate program key", e);
            // This fallback changes on every call, so a program keyed this way is never found in
            // the cache again.
            return String.valueOf(System.nanoTime());
        }
    }
    
    /**
     * Returns null if either file is missing, the format text does not parse, the driver rejects
     * the binary, or any exception occurs. In every such case the caller falls back to compiling.
     */
    private Integer loadBinaryProgram(String programKey) {
        try {
            Path binaryFile = binaryCacheDir.resolve(programKey + ".bin");
            Path formatFile = binaryCacheDir.resolve(programKey + ".fmt");
            
            if (!Files.exists(binaryFile) || !Files.exists(formatFile)) {
                return null;
            }
            
            byte[] binaryArray = Files.readAllBytes(binaryFile);
            // The format is stored as decimal text, which is what saveBinaryProgram writes.
            int format = Integer.parseInt(new String(Files.readAllBytes(formatFile)));
            
            // LWJGL passes a native address to GL, so the buffer must be direct. The flip sets the
            // limit to the data size, and that size is the binary length GL receives.
            ByteBuffer binaryData = ByteBuffer.allocateDirect(binaryArray.length);
            binaryData.put(binaryArray);
            binaryData.flip();
            
            int program = glCreateProgram();
            glProgramBinary(program, format, binaryData);
            
            // A rejected binary, for example after a driver change, is reported through the link
            // status rather than an exception.
            if (glGetProgrami(program, GL_LINK_STATUS) == GL_TRUE) {
                DordatoMod.LOGGER.debug("Loaded binary shader program: {}", programKey);
                return program;
            } else {
                // Only the GL object is deleted. The stale files stay on disk until a recompiled
                // program is saved over them.
                glDeleteProgram(program);
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.debug("Failed to load binary program: {}", programKey);
        }
        
        return null;
    }
    
    private void saveBinaryProgram(String programKey, int program) {
        try {
            // Asks GL for the buffer size needed to hold the program binary.
            int binaryLength = glGetProgrami(program, GL_PROGRAM_BINARY_LENGTH);
            if (binaryLength > 0) {
                ByteBuffer binaryData = ByteBuffer.allocateDirect(binaryLength);
                IntBuffer lengthBuffer = BufferUtils.createIntBuffer(1);
                IntBuffer formatBuffer = BufferUtils.createIntBuffer(1);
                
                // GL writes the actual length and the format into the two one-element buffers. The
                // buffer's position is not moved, so the next read starts at the beginning.
                glGetProgramBinary(program, lengthBuffer, formatBuffer, binaryData);
                
                // Convert ByteBuffer to byte array
                byte[] binaryArray = new byte[lengthBuffer.get(0)];
                binaryData.get(binaryArray);
                
                Path binaryFile = binaryCacheDir.resolve(programKey + ".bin");
                Path formatFile = binaryCacheDir.resolve(programKey + ".fmt");
                
                // Files.write replaces any existing file, so a program recompiled after a rejected
                // binary overwrites the old files.
                Files.write(binaryFile, binaryArray);
                Files.write(formatFile, String.valueOf(formatBuffer.get(0)).getBytes());
                
                DordatoMod.LOGGER.debug("Saved binary shader program: {}", programKey);
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.debug("Failed to save binary program: {}", programKey);
        }
    }
    
    /**
     * Returns a snapshot of both map sizes at the moment of the call.
     */
    public ShaderStats getStats() {
        return new ShaderStats(
            shaderCache.size(),
            programCache.size(),
            binaryShaderSupported
        );
    }
    
    /**
     * Needs the GL context. The binary files on disk are left alone, so later lookups can reload
     * programs from them. Wrappers returned earlier still hold ids that this call deletes.
     */
    public void clearCache() {
        // Delete all cached programs
        for (int program : programCache.values()) {
            // Ids that are already invalid are skipped rather than passed to glDeleteProgram.
            if (glIsProgram(program)) {
                glDeleteProgram(program);
            }
        }
        
        programCache.clear();
        shaderCache.clear();
        
        DordatoMod.LOGGER.info("Cleared shader cache");
    }
    
    public void shutdown() {
        DordatoMod.LOGGER.info("Shutting down Shader Cache Manager...");
        
        // Uniform buffers are released first, then the programs are deleted.
        uniformBufferManager.shutdown();
        clearCache();
        
        DordatoMod.LOGGER.info("Shader Cache Manager shut down");
    }
    
    // Getters
    public UniformBufferManager getUniformBufferManager() { return uniformBufferManager; }
    public boolean isBinaryShaderSupported() { return binaryShaderSupported; }
    
    /**
     * Cached shader data
     */
    private static class CachedShader {
        public final int shaderId;
        public final String source;
        public final long timestamp;
        
        public CachedShader(int shaderId, String source) {
            this.shaderId = shaderId;
            this.source = source;
            // Records the wall-clock time in milliseconds when the entry is created.
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * Shader cache statistics
     */
    public static class ShaderStats {
        /**
         * Immutable values copied in when getStats runs.
         */
        public final int cachedShaders;
        public final int cachedPrograms;
        public final boolean binarySupport;
        
        public ShaderStats(int cachedShaders, int cachedPrograms, boolean binarySupport) {
            this.cachedShaders = cachedShaders;
            this.cachedPrograms = cachedPrograms;
            this.binarySupport = binarySupport;
        }
        
        @Override
        public String toString() {
            return String.format("ShaderStats{shaders=%d, programs=%d, binary=%s}", 
                cachedShaders, cachedPrograms, binarySupport);
        }
    }
}
