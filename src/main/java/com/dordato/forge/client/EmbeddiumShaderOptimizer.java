/*
 * Rewrites GLSL vertex and fragment sources, compiles and links them into cached OpenGL programs,
 * and keeps four uniform buffers attached at fixed binding points 0 to 3, which the rewritten
 * sources declare as blocks. loadOptimizedShader runs each source line through a fixed chain of
 * text substitutions chosen by ShaderType, compiles both stages, links them and caches the program
 * under name plus type. Separately, callers queue translucent draw callbacks with
 * addTranslucentObject and set the camera with updateCameraPosition; renderTranslucentObjects then
 * sorts the queue far to near, runs it and empties it. The constructor and cleanup issue GL calls,
 * so both need a current OpenGL context on the calling thread.
 */
package com.dordato.forge.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/**
 * Embeddium-style shader optimizations
 * Uniform buffer management, shader source rewriting, shader caching and translucency sorting
 */
@OnlyIn(Dist.CLIENT)
public class EmbeddiumShaderOptimizer {
    
    private static final Logger LOGGER = LogManager.getLogger("Dordato-EmbeddiumShader");
    
    // Shader registries with mod compatibility
    private final Map<String, OptimizedShaderProgram> shaderCache = new ConcurrentHashMap<>();
    private final Map<String, ShaderVariant> shaderVariants = new ConcurrentHashMap<>();
    private final Queue<ShaderCompilationTask> compilationQueue = new ConcurrentLinkedQueue<>();
    
    // Translucency sorting and immediate mode improvements
    private final List<TranslucentRenderObject> translucentObjects = new ArrayList<>();
    /**
     * Gates both queueing and drawing: while false, addTranslucentObject drops new objects and
     * renderTranslucentObjects returns at once, leaving any objects already queued in the list.
     */
    private final AtomicBoolean translucencySortingEnabled = new AtomicBoolean(true);
    /**
     * Camera x, y, z read by the sort comparator; the array is overwritten in place, so the sort
     * uses whatever position was last set before renderTranslucentObjects runs.
     */
    private float[] cameraPosition = new float[3];
    
    // Immediate mode renderer optimizations
    private final Map<String, ImmediateModeRenderer> immediateModeRenderers = new ConcurrentHashMap<>();
    private final AtomicInteger immediateModeDrawCalls = new AtomicInteger(0);
    
    // Performance counters
    private final AtomicLong terrainRenderTime = new AtomicLong(0);
    /**
     * Cumulative nanosecond totals read by getPerformanceStats; renderTranslucentObjects adds its
     * sort-and-draw time to terrainRenderTime.
     */
    private final AtomicLong entityRenderTime = new AtomicLong(0);
    private final AtomicLong guiRenderTime = new AtomicLong(0);
    private final AtomicLong blockEntityRenderTime = new AtomicLong(0);
    private final AtomicInteger shaderSwitches = new AtomicInteger(0);
    
    // Compatibility layers for mods
    private final Map<String, ShaderCompatibilityLayer> compatibilityLayers = new ConcurrentHashMap<>();
    private final AtomicBoolean oculusCompatibilityMode = new AtomicBoolean(false);
    
    // Uniform buffer objects for different shader types
    private int matricesUBO = -1;
    /**
     * A handle of -1 means the buffer was never created, and cleanup skips deletion for that
     * value. Each buffer sits on a fixed binding point (matrices 0, lighting 1, fog 2, material 3)
     * that must match the binding numbers written into shader sources and set in
     * bindUniformBufferBlocks.
     */
    private int lightingUBO = -1;
    private int fogUBO = -1;
    private int materialUBO = -1;
    
    /**
     * Shader types with optimization profiles
     */
    public enum ShaderType {
        /**
         * TERRAIN gets legacy attribute renaming, TRANSLUCENT gets premultiplied alpha, GUI and
         * ENTITY have their own branches in optimizeImmediateModeShader, and only TERRAIN and
         * ENTITY receive the material block; the type is also part of the shader cache key.
         */
        TERRAIN,        // Chunk terrain rendering
        ENTITY,         // Entity rendering
        GUI,            // User interface
        BLOCK_ENTITY,   // Block entity rendering
        TRANSLUCENT,    // Translucent blocks/effects
        PARTICLE        // Particle systems
    }
    
    public EmbeddiumShaderOptimizer() {
        // The buffer setup issues GL calls and needs a current OpenGL context on this thread; the
        // two map setups that follow make no GL calls.
        initializeUniformBuffers();
        initializeImmediateModeRenderers();
        initializeCompatibilityLayers();
        LOGGER.info("EmbeddiumShaderOptimizer initialized with translucency sorting and compatibility layers");
    }
    
    /**
     * Initialize uniform buffer objects for optimized shader uniform management
     */
    private void initializeUniformBuffers() {
        // Create matrices UBO for transformation matrices
        matricesUBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, matricesUBO);
        // Sizes cover the std140 layout of the declared blocks: MatricesBlock needs 3 × 64 bytes
        // for the mat4s plus 48 for the mat3 (three vec4-aligned columns), which is 240 of 256.
        // Lighting needs 48 of 512, fog 32 of 64 and material 52 of 128. No data is passed, so
        // contents stay undefined until written.
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 256L, GL15.GL_DYNAMIC_DRAW); // Space for 4 mat4
        // glBindBufferBase attaches the whole buffer to uniform binding point 0, matching binding
        // = 0 on MatricesBlock; this indexed attachment persists after the generic target is
        // unbound below.
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 0, matricesUBO);
        
        // Create lighting UBO for lighting data
        lightingUBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, lightingUBO);
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 512L, GL15.GL_DYNAMIC_DRAW);
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 1, lightingUBO);
        
        // Create fog UBO for fog effects
        fogUBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, fogUBO);
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 64L, GL15.GL_DYNAMIC_DRAW);
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 2, fogUBO);
        
        // Create material UBO for material properties
        materialUBO = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, materialUBO);
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 128L, GL15.GL_DYNAMIC_DRAW);
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 3, materialUBO);
        
        // Only the generic uniform-buffer target is reset to 0; the indexed bindings 0 to 3 made
        // above stay attached.
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
    }
    
    /**
     * Initialize immediate mode renderer optimizations
     */
    private void initializeImmediateModeRenderers() {
        // Keys are fixed lowercase strings, not enum names, and PARTICLE has no entry. Each
        // renderer only counts the draw calls recorded on it.
        immediateModeRenderers.put("terrain", new ImmediateModeRenderer("terrain"));
        immediateModeRenderers.put("entity", new ImmediateModeRenderer("entity"));
        immediateModeRenderers.put("gui", new ImmediateModeRenderer("gui"));
        immediateModeRenderers.put("blockentity", new ImmediateModeRenderer("blockentity"));
        immediateModeRenderers.put("translucent", new ImmediateModeRenderer("translucent"));
    }
    
    /**
     * Initialize compatibility layers for various mods
     */
    private void initializeCompatibilityLayers() {
        // Each layer fills its own replacement table in its constructor; the first three keys get
        // one mapping each and the last gets none, so applying that layer returns the source
        // unchanged.
        compatibilityLayers.put("optifine", new ShaderCompatibilityLayer("optifine"));
        compatibilityLayers.put("iris", new ShaderCompatibilityLayer("iris"));
        compatibilityLayers.put("oculus", new ShaderCompatibilityLayer("oculus"));
        compatibilityLayers.put("sodium", new ShaderCompatibilityLayer("sodium"));
    }
    
    /**
     * Load optimized shader program for specific use case
     */
    public OptimizedShaderProgram loadOptimizedShader(String name, String vertexSource, 
                                                     String fragmentSource, ShaderType type) {
        // Example: name water with TRANSLUCENT gives key water_TRANSLUCENT. The same name under
        // two types yields two programs, while a second call with the same name and type returns
        // the cached program without looking at the new sources.
        String cacheKey = name + "_" + type.name();
        
        // Check cache first
        OptimizedShaderProgram existing = shaderCache.get(cacheKey);
        if (existing != null) {
            return existing;
        }
        
        try {
            // Apply Embeddium-style optimizations
            String optimizedVertex = applyEmbeddiumOptimizations(vertexSource, GL20.GL_VERTEX_SHADER, type);
            String optimizedFragment = applyEmbeddiumOptimizations(fragmentSource, GL20.GL_FRAGMENT_SHADER, type);
            
            // Compile and link shaders
            int vertexShader = compileOptimizedShader(optimizedVertex, GL20.GL_VERTEX_SHADER);
            // A compile failure throws here, which skips linking and caching and ends in the catch
            // below.
            int fragmentShader = compileOptimizedShader(optimizedFragment, GL20.GL_FRAGMENT_SHADER);
            
            int program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertexShader);
            GL20.glAttachShader(program, fragmentShader);
            
            // Bind uniform buffer objects
            bindUniformBufferBlocks(program);
            
            GL20.glLinkProgram(program);
            
            // Check for linking errors
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                String error = GL20.glGetProgramInfoLog(program);
                throw new RuntimeException("Failed to link optimized shader program: " + error);
            }
            
            // Clean up individual shaders
            GL20.glDeleteShader(vertexShader);
            GL20.glDeleteShader(fragmentShader);
            
            OptimizedShaderProgram shaderProgram = new OptimizedShaderProgram(program, name, type);
            // Only successfully linked programs are cached; cleanup later deletes every program
            // held here.
            shaderCache.put(cacheKey, shaderProgram);
            
            LOGGER.debug("Loaded optimized shader: {} (type: {})", name, type);
            return shaderProgram;
            
        } catch (Exception e) {
            // Every failure, including a GL compile or link error, is logged and turned into a
            // null return; since nothing was cached, a later call with the same key attempts the
            // whole load again.
            LOGGER.error("Failed to load optimized shader: {}", name, e);
            return null;
        }
    }
    
    /**
     * Apply Embeddium-style shader optimizations
     */
    private String applyEmbeddiumOptimizations(String source, int shaderType, ShaderType renderType) {
        StringBuilder optimized = new StringBuilder();
        // Splitting on newline leaves any carriage return on each line; trim in the checks below
        // ignores it, and the line itself is appended as it stands.
        String[] lines = source.split("\n");
        boolean addedUBODeclarations = false;
        
        for (String line : lines) {
            String trimmed = line.trim();
            
            // Add uniform buffer declarations after version directive
            if (trimmed.startsWith("#version") && !addedUBODeclarations) {
                optimized.append(line).append("\n");
                addUniformBufferDeclarations(optimized, shaderType, renderType);
                addedUBODeclarations = true;
                continue;
            }
            
            // Skip empty lines and comments
            if (trimmed.isEmpty() || trimmed.startsWith("//")) {
                continue;
            }
            
            // Terrain specific attribute renaming
            if (renderType == ShaderType.TERRAIN) {
                // Order matters: type-specific rewrites run before the generic passes, so a
                // translucent gl_FragColor assignment is expanded before any texture2D call inside
                // it becomes textureLod.
                line = optimizeTerrainShader(line);
            }
            
            // Apply translucency sorting optimizations
            if (renderType == ShaderType.TRANSLUCENT) {
                line = optimizeTranslucencyShader(line);
            }
            
            // Optimize immediate mode rendering
            line = optimizeImmediateModeShader(line, renderType);
            
            // Apply general optimizations
            line = optimizeMathOperations(line);
            line = optimizeTextureSampling(line);
            line = optimizeBranching(line);
            
            optimized.append(line).append("\n");
        }
        
        return optimized.toString();
    }
    
    /**
     * Add optimized uniform buffer declarations to shader
     */
    private void addUniformBufferDeclarations(StringBuilder shader, int shaderType, ShaderType renderType) {
        // Block names here must equal the names looked up in bindUniformBufferBlocks, and each
        // binding number must equal the glBindBufferBase index of the matching buffer.
        shader.append("\n// Embeddium-style Uniform Buffer Objects\n");
        
        // Matrices UBO
        shader.append("layout(std140, binding = 0) uniform MatricesBlock {\n");
        shader.append("    mat4 u_ModelViewMatrix;\n");
        shader.append("    mat4 u_ProjectionMatrix;\n");
        shader.append("    mat4 u_ModelViewProjectionMatrix;\n");
        shader.append("    mat3 u_NormalMatrix;\n");
        shader.append("};\n\n");
        
        // Lighting UBO
        shader.append("layout(std140, binding = 1) uniform LightingBlock {\n");
        shader.append("    vec3 u_LightDirection;\n");
        shader.append("    vec3 u_LightColor;\n");
        shader.append("    vec3 u_AmbientColor;\n");
        shader.append("    float u_LightIntensity;\n");
        shader.append("};\n\n");
        
        // Fog UBO
        shader.append("layout(std140, binding = 2) uniform FogBlock {\n");
        shader.append("    vec4 u_FogColor;\n");
        shader.append("    float u_FogDensity;\n");
        shader.append("    float u_FogStart;\n");
        shader.append("    float u_FogEnd;\n");
        shader.append("    int u_FogMode;\n");
        shader.append("};\n\n");
        
        // Material UBO (only for certain shader types)
        if (renderType == ShaderType.TERRAIN || renderType == ShaderType.ENTITY) {
            shader.append("layout(std140, binding = 3) uniform MaterialBlock {\n");
            shader.append("    vec4 u_MaterialAmbient;\n");
            shader.append("    vec4 u_MaterialDiffuse;\n");
            shader.append("    vec4 u_MaterialSpecular;\n");
            shader.append("    float u_MaterialShininess;\n");
            shader.append("};\n\n");
        }
    }
    
    /**
     * Optimize terrain shader specific operations
     */
    private String optimizeTerrainShader(String line) {
        // Optimize chunk vertex transformations
        if (line.contains("gl_Vertex")) {
            // Word boundaries keep longer identifiers intact: in gl_VertexID the text gl_Vertex is
            // followed by a word character, so it stays, while a standalone gl_Vertex becomes
            // a_Position.
            line = line.replaceAll("\\bgl_Vertex\\b", "a_Position");
        }
        
        if (line.contains("gl_MultiTexCoord0")) {
            // Plain replace with no word boundary, so every occurrence of this text on the line is
            // renamed.
            line = line.replace("gl_MultiTexCoord0", "a_TexCoord");
        }
        
        if (line.contains("gl_Normal")) {
            // Example: gl_Normal becomes a_Normal, but gl_NormalMatrix keeps its name because M
            // follows without a word boundary.
            line = line.replaceAll("\\bgl_Normal\\b", "a_Normal");
        }
        
        return line;
    }
    
    /**
     * Optimize translucency shader operations
     */
    private String optimizeTranslucencyShader(String line) {
        // Optimize alpha blending for proper translucency sorting
        if (line.contains("gl_FragColor") && line.contains("alpha")) {
            // Premultiplied alpha
            line = line.replaceAll("gl_FragColor\\s*=(?!=)\\s*([^;]+);", "gl_FragColor = $1; gl_FragColor.rgb *= gl_FragColor.a;");
        }
        
        // Optimize discard operations for translucent fragments
        if (line.contains("discard") && line.contains("alpha")) {
            // Only a marker comment is appended; the discard statement itself is unchanged.
            line = line + " // Optimized alpha test";
        }
        
        // Both rewrites above need the text alpha on the line. Example: gl_FragColor = vec4(c,
        // alpha); gains gl_FragColor.rgb *= gl_FragColor.a; right after it, and the (?!=)
        // lookahead keeps a gl_FragColor == comparison from matching.
        return line;
    }
    
    /**
     * Optimize immediate mode rendering in shaders
     */
    private String optimizeImmediateModeShader(String line, ShaderType renderType) {
        // Replace immediate mode style operations with batched ones
        switch (renderType) {
            // GUI lines come back unchanged whether or not they mention lighting, so this branch
            // only ends the GUI case early.
            case GUI:
                if (line.contains("lighting")) {
                    return line; // Kept: a dropped declaration or use would break the shader
                }
                break;
                
            case ENTITY:
                if (line.contains("animation")) {
                    // Only the exact text sin(time) on a line containing animation is changed;
                    // e.g. float animation = sin(time); becomes sin(time * 0.5), halving the
                    // wave's frequency.
                    line = line.replace("sin(time)", "sin(time * 0.5)"); // Slower animations
                }
                break;
                
            default:
                break;
        }
        
        return line;
    }
    
    /**
     * Optimize mathematical operations
     */
    private String optimizeMathOperations(String line) {
        // Replace expensive operations with cheaper equivalents
        line = line.replace("pow(x, 2.0)", "x * x");
        // Matches are literal text, so only a variable named x (or v below) written with this
        // exact spacing is rewritten; pow(y, 2.0) and pow(x,2.0) stay as they are. Example: a *
        // pow(x, 2.0) becomes a * x * x.
        line = line.replace("pow(x, 3.0)", "x * x * x");
        line = line.replace("sqrt(dot(v, v))", "length(v)");
        
        return line;
    }
    
    /**
     * Optimize texture sampling operations
     */
    private String optimizeTextureSampling(String line) {
        // Optimize texture sampling calls
        if (line.contains("texture2D(") && !line.contains("textureLod")) {
            // Sample with an explicit LOD of 0, added before the call's own closing parenthesis
            line = line.replaceAll("\\btexture2D\\(((?:[^()]|\\([^()]*\\))*)\\)", "textureLod($1, 0.0)");
        }
        
        // Example of the rewrite above: texture2D(tex, uv) becomes textureLod(tex, uv, 0.0), and
        // texture2D(tex, vec2(u, v)) becomes textureLod(tex, vec2(u, v), 0.0) because the pattern
        // allows one level of nested parentheses. Lines already containing textureLod are skipped
        // whole.
        return line;
    }
    
    /**
     * Optimize branching operations
     */
    private String optimizeBranching(String line) {
        // Convert simple conditionals to step functions where possible
        if (line.contains("if") && line.contains("==") && !line.contains("else")) {
            // The test is plain substring matching. Example: if (a==b) becomes if (mix(0.0, 1.0,
            // step(0.5, float(a == b))) > 0.5); the greedy second group runs to the last closing
            // parenthesis on the line, and text after it is kept.
            return line.replaceAll("if\\s*\\((.+)\\s*==\\s*(.+)\\)", "if (mix(0.0, 1.0, step(0.5, float($1 == $2))) > 0.5)");
        }
        
        return line;
    }
    
    /**
     * Compile optimized shader
     */
    private int compileOptimizedShader(String source, int type) {
        // Returns the shader handle for the caller to attach; on failure the handle is deleted
        // before throwing, so callers only ever receive compiled shaders.
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        
        // Check for compilation errors
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String error = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new RuntimeException("Failed to compile shader: " + error);
        }
        
        return shader;
    }
    
    /**
     * Bind uniform buffer blocks to the shader program
     */
    private void bindUniformBufferBlocks(int program) {
        // Bind matrices UBO
        int matricesIndex = GL31.glGetUniformBlockIndex(program, "MatricesBlock");
        // glGetUniformBlockIndex returns GL_INVALID_INDEX, all bits set, which reads as -1 in a
        // Java int, when the name is not an active block; such blocks are skipped.
        if (matricesIndex != -1) {
            GL31.glUniformBlockBinding(program, matricesIndex, 0);
        }
        
        // Bind lighting UBO
        int lightingIndex = GL31.glGetUniformBlockIndex(program, "LightingBlock");
        if (lightingIndex != -1) {
            GL31.glUniformBlockBinding(program, lightingIndex, 1);
        }
        
        // Bind fog UBO
        int fogIndex = GL31.glGetUniformBlockIndex(program, "FogBlock");
        if (fogIndex != -1) {
            GL31.glUniformBlockBinding(program, fogIndex, 2);
        }
        
        // Bind material UBO
        int materialIndex = GL31.glGetUniformBlockIndex(program, "MaterialBlock");
        if (materialIndex != -1) {
            GL31.glUniformBlockBinding(program, materialIndex, 3);
        }
    }
    
    /**
     * Enable or disable translucency sorting
     */
    public void setTranslucencySortingEnabled(boolean enabled) {
        // Toggling does not touch objects already queued; they are drawn by the next
        // renderTranslucentObjects call made while sorting is enabled.
        translucencySortingEnabled.set(enabled);
        LOGGER.info("Translucency sorting {}", enabled ? "enabled" : "disabled");
    }
    
    /**
     * Update camera position for translucency sorting
     */
    public void updateCameraPosition(float x, float y, float z) {
        cameraPosition[0] = x;
        cameraPosition[1] = y;
        cameraPosition[2] = z;
    }
    
    /**
     * Add translucent object for sorting
     */
    public void addTranslucentObject(TranslucentRenderObject object) {
        // The object is stored by reference; its position was already copied when it was built.
        if (translucencySortingEnabled.get()) {
            translucentObjects.add(object);
        }
    }
    
    /**
     * Render all translucent objects in correct order
     */
    public void renderTranslucentObjects() {
        if (!translucencySortingEnabled.get() || translucentObjects.isEmpty()) {
            return;
        }
        
        long startTime = System.nanoTime();
        
        // Sort translucent objects by distance from camera (back to front)
        translucentObjects.sort((a, b) -> {
            // Comparing distB to distA reverses the order, so farther objects come first. Example:
            // camera at origin, a at distance 5 and b at 2; Float.compare(2, 5) is negative, so a
            // is drawn before b.
            float distA = calculateDistance(a.getPosition(), cameraPosition);
            float distB = calculateDistance(b.getPosition(), cameraPosition);
            return Float.compare(distB, distA); // Back to front
        });
        
        // Render objects in sorted order
        for (TranslucentRenderObject object : translucentObjects) {
            // Callbacks run on the calling thread in sorted order; if one throws, the rest are not
            // drawn and the list is not cleared.
            object.render();
        }
        
        // Clearing means objects must be queued again before each render pass.
        translucentObjects.clear();
        
        // Update performance metrics
        long renderTime = System.nanoTime() - startTime;
        // The elapsed time covers both sorting and drawing and is added to the terrain counter.
        terrainRenderTime.addAndGet(renderTime);
    }
    
    /**
     * Calculate distance between two points
     */
    private float calculateDistance(float[] pos1, float[] pos2) {
        float dx = pos1[0] - pos2[0];
        float dy = pos1[1] - pos2[1];
        float dz = pos1[2] - pos2[2];
        // Exact Euclidean distance, of which the sort only uses the order; e.g. (3, 4, 0) against
        // the origin gives 5.
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * Enable Oculus compatibility mode
     */
    public void enableOculusCompatibility() {
        oculusCompatibilityMode.set(true);
        LOGGER.info("Oculus compatibility mode enabled");
    }
    
    /**
     * Get performance statistics
     */
    public Map<String, Long> getPerformanceStats() {
        // A new map is built per call, so callers get a snapshot; each counter is read separately,
        // and the two int counters are widened to fit the Long values.
        Map<String, Long> stats = new HashMap<>();
        stats.put("terrainRenderTime", terrainRenderTime.get());
        stats.put("entityRenderTime", entityRenderTime.get());
        stats.put("guiRenderTime", guiRenderTime.get());
        stats.put("blockEntityRenderTime", blockEntityRenderTime.get());
        stats.put("shaderSwitches", (long) shaderSwitches.get());
        stats.put("immediateModeDrawCalls", (long) immediateModeDrawCalls.get());
        return stats;
    }
    
    /**
     * Clean up resources
     */
    public void cleanup() {
        // Delete uniform buffer objects
        if (matricesUBO != -1) GL15.glDeleteBuffers(matricesUBO);
        if (lightingUBO != -1) GL15.glDeleteBuffers(lightingUBO);
        if (fogUBO != -1) GL15.glDeleteBuffers(fogUBO);
        if (materialUBO != -1) GL15.glDeleteBuffers(materialUBO);
        
        // Delete shader programs
        for (OptimizedShaderProgram program : shaderCache.values()) {
            // Every cached program is deleted before the cache is cleared, so programs returned
            // earlier by loadOptimizedShader must not be used after cleanup.
            GL20.glDeleteProgram(program.getProgramId());
        }
        
        shaderCache.clear();
        // Queued translucent objects are discarded without being drawn.
        translucentObjects.clear();
        LOGGER.info("EmbeddiumShaderOptimizer cleaned up");
    }
    
    // Supporting classes
    
    public static class OptimizedShaderProgram {
        /**
         * Immutable record of a linked program; the id is what cleanup deletes.
         */
        private final int programId;
        private final String name;
        private final ShaderType type;
        
        public OptimizedShaderProgram(int programId, String name, ShaderType type) {
            this.programId = programId;
            this.name = name;
            this.type = type;
        }
        
        public int getProgramId() { return programId; }
        public String getName() { return name; }
        public ShaderType getType() { return type; }
    }
    
    public static class ShaderVariant {
        private final String baseShader;
        private final Map<String, String> defines;
        
        public ShaderVariant(String baseShader, Map<String, String> defines) {
            this.baseShader = baseShader;
            // The defines map is copied, so later changes to the caller's map do not reach this
            // variant; getDefines returns that internal copy.
            this.defines = new HashMap<>(defines);
        }
        
        public String getBaseShader() { return baseShader; }
        public Map<String, String> getDefines() { return defines; }
    }
    
    /**
     * Immutable holder for the same four values that loadOptimizedShader takes.
     */
    public static class ShaderCompilationTask {
        private final String name;
        private final String vertexSource;
        private final String fragmentSource;
        private final ShaderType type;
        
        public ShaderCompilationTask(String name, String vertexSource, String fragmentSource, ShaderType type) {
            this.name = name;
            this.vertexSource = vertexSource;
            this.fragmentSource = fragmentSource;
            this.type = type;
        }
        
        public String getName() { return name; }
        public String getVertexSource() { return vertexSource; }
        public String getFragmentSource() { return fragmentSource; }
        public ShaderType getType() { return type; }
    }
    
    public static class TranslucentRenderObject {
        private final float[] position;
        private final Runnable renderCallback;
        
        public TranslucentRenderObject(float[] position, Runnable renderCallback) {
            // The position is cloned, so the caller may reuse its array; getPosition returns the
            // internal array, which the distance sort reads.
            this.position = position.clone();
            this.renderCallback = renderCallback;
        }
        
        public float[] getPosition() { return position; }
        public void render() { renderCallback.run(); }
    }
    
    public static class ImmediateModeRenderer {
        private final String type;
        private final AtomicInteger drawCalls = new AtomicInteger(0);
        
        public ImmediateModeRenderer(String type) {
            this.type = type;
        }
        
        public void recordDrawCall() {
            // Atomic, so draws recorded from several threads are all counted.
            drawCalls.incrementAndGet();
        }
        
        public int getDrawCalls() { return drawCalls.get(); }
        public String getType() { return type; }
    }
    
    public static class ShaderCompatibilityLayer {
        private final String modName;
        private final Map<String, String> uniformMappings = new HashMap<>();
        
        public ShaderCompatibilityLayer(String modName) {
            this.modName = modName;
            // The replacement table is filled once, here, from the mod name.
            initializeMappings();
        }
        
        private void initializeMappings() {
            // Initialize uniform mappings for different mods
            switch (modName) {
                case "optifine":
                    uniformMappings.put("ftransform()", "gl_ModelViewProjectionMatrix * gl_Vertex");
                    break;
                case "iris":
                    uniformMappings.put("iris_LightmapTextureMatrix", "u_LightmapMatrix");
                    break;
                case "oculus":
                    uniformMappings.put("oculus_ModelViewMatrix", "u_ModelViewMatrix");
                    break;
                default:
                    break;
            }
        }
        
        public String applyCompatibility(String shaderSource) {
            String result = shaderSource;
            for (Map.Entry<String, String> mapping : uniformMappings.entrySet()) {
                // Each mapping is applied as literal text over the whole source; with several
                // entries the order would follow HashMap iteration, but each name here adds at
                // most one.
                result = result.replace(mapping.getKey(), mapping.getValue());
            }
            return result;
        }
        
        public String getModName() { return modName; }
    }
}
