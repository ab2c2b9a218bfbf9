/*
 * Turns chunk render requests into mesh, visibility and level-of-detail results, using OpenGL 4.3
 * compute shaders when they compile and CPU code when they do not. Callers enqueue work through
 * submitChunkRender, which returns a future. A fixed pool of processor threads polls the bounded
 * queue and handles each chunk in order: build block geometry, then mesh, culling and LOD steps,
 * then a buffer upload, then wait for the GPU thread manager and complete the future. Each GPU
 * step is an anonymous command handed to the GPU thread manager. The program and storage-buffer
 * handle fields are shared state in which -1 means absent, and they decide which path every step
 * takes. initialize and shutdown call OpenGL directly, so they need a thread with a current GL
 * context; the workers start only inside initialize.
 */
package com.dordato.forge.render.gpu;

import com.dordato.forge.render.buffer.BufferManager;
import com.dordato.forge.render.shader.ShaderCacheManager;
import com.dordato.forge.util.PerformanceMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL42.*;
import static org.lwjgl.opengl.GL43.*;

/**
 * Advanced GPU Real World Renderer com compute shaders offloading.
 * Gerencia múltiplas threads para processamento paralelo de geometria,
 * aplicação de shaders e otimização de renderização do mundo.
 */
public class MultiThreadedWorldRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    // Core components
    private final GPUThreadManager gpuThreadManager;
    /**
     * Receives the final vertex and index arrays in uploadToGPU; nothing else in this class calls
     * it.
     */
    private final BufferManager bufferManager;
    private final ShaderCacheManager shaderManager;
    private final PerformanceMonitor performanceMonitor;

    // Thread pools for parallel processing
    private final ExecutorService chunkProcessorPool;
    private final ExecutorService meshGeneratorPool;
    /**
     * Bounded FIFO shared by submitChunkRender as producer and the chunkProcessorLoop threads as
     * consumers; offers beyond its capacity fail at once instead of blocking the caller.
     */
    private final BlockingQueue<ChunkRenderTask> renderQueue;

    // GPU resources
    private int chunkMeshComputeShader = -1;
    /**
     * Stays -1 until compilation succeeds. processChunkRenderTask chooses performCullingGPU only
     * while this is not -1, and cleanupGPUResources sets it back to -1, so any task processed
     * after cleanup takes the CPU branch.
     */
    private int cullingComputeShader = -1;
    private int lodComputeShader = -1;
    private int occlusionComputeShader = -1;
    private int lightingComputeShader = -1;
    private int geometryOptimizationShader = -1;

    // Buffer management
    private int vertexSSBO = -1;
    /**
     * Bound to storage binding point 1 for the mesh shader; it holds MAX_INDICES_PER_CHUNK ints,
     * 98304 × 4 = 393216 bytes.
     */
    private int indexSSBO = -1;
    /**
     * Bound to binding point 2 for the culling shader; performCullingGPU writes one box of six
     * floats at byte 0 and the chunk position right after it.
     */
    private int blockDataSSBO = -1;
    /**
     * Bound to binding point 3, which both the culling shader and the occlusion shader write;
     * performCullingGPU reads element 0 back from it.
     */
    private int cullingResultSSBO = -1;
    /**
     * Bound to binding point 4; only its first 32 bytes are used, as the LOD shader's interface
     * block.
     */
    private int lodResultSSBO = -1;

    // Performance tracking
    private final AtomicInteger chunksRendered = new AtomicInteger(0);
    /**
     * Counts only tasks the queue accepted, so getRenderingRate compares rendered chunks against
     * accepted ones and ignores rejected submissions.
     */
    private final AtomicInteger chunksQueued = new AtomicInteger(0);
    /**
     * Nanoseconds summed by the mesh, culling and LOD commands; while it is zero,
     * calculateGPUUtilization reports 0.0 regardless of active renders.
     */
    private final AtomicLong totalComputeTime = new AtomicLong(0);
    /**
     * Set once to the byte total in initializeGPUBuffers and zeroed by getAndSet in
     * cleanupGPUResources, which logs the old value.
     */
    private final AtomicLong totalGPUMemoryUsed = new AtomicLong(0);

    // Performance data for real world rendering statistics
    private final Map<ChunkPos, ChunkRenderData> activeRenders = new ConcurrentHashMap<>();
    /**
     * Keys are a shader name plus "_compilation" or "_execution", values are nanoseconds, and each
     * new run overwrites the previous value rather than adding to it.
     */
    private final Map<String, Long> shaderPerformanceStats = new ConcurrentHashMap<>();

    // Configuration
    private static final int CHUNK_PROCESSOR_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    /**
     * With 8 available processors this gives 2 mesh threads and 4 chunk threads; with 2 processors
     * the Math.max floors give 1 and 2.
     */
    private static final int MESH_GENERATOR_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
    private static final int RENDER_QUEUE_SIZE = 500;
    private static final int COMPUTE_GROUP_SIZE_X = 16;
    private static final int COMPUTE_GROUP_SIZE_Y = 16;
    private static final int COMPUTE_GROUP_SIZE_Z = 1;
    /**
     * vertexSSBO is sized at 12 bytes per entry: 65536 × 12 = 786432 bytes, that is 196608 floats
     * or 32768 vertices of six floats each.
     */
    private static final int MAX_VERTICES_PER_CHUNK = 65536;
    private static final int MAX_INDICES_PER_CHUNK = 98304;
    private static final int SSBO_BUFFER_SIZE = 16 * 1024 * 1024; // 16MB
    /**
     * Only passed to the occlusion shader as its queryBatchSize uniform.
     */
    private static final int OCCLUSION_QUERY_BATCH_SIZE = 64;
    /**
     * Goes into the LOD interface block and the lodMultiplier uniform; the shader scales distance
     * by the uniform.
     */
    private static final float LOD_DISTANCE_MULTIPLIER = 1.5f;

    // Compute shader sources for GPU offloading
    private static final String OCCLUSION_COMPUTE_SOURCE =
        "#version 430\n" +
        "layout(local_size_x = " + COMPUTE_GROUP_SIZE_X + ", local_size_y = 1, local_size_z = 1) in;\n" +
        "\n" +
        "layout(std430, binding = 3) buffer OcclusionResultBuffer {\n" +
        "    int occlusionResults[];\n" +
        "};\n" +
        "\n" +
        "uniform int queryBatchSize;\n" +
        "uniform mat4 viewMatrix;\n" +
        "uniform mat4 projectionMatrix;\n" +
        "\n" +
        "void main() {\n" +
        "    uint index = gl_GlobalInvocationID.x;\n" +
        "    if (index >= occlusionResults.length()) return;\n" +
        "\n" +
        "    // Simplified occlusion test - in practice would use depth buffer\n" +
        "    occlusionResults[index] = 1; // Assume visible for now\n" +
        "}\n";

    /**
     * Runs one invocation per six-float vertex, treats floats 3 to 5 as the normal and overwrites
     * float 3 with the sun term. For normal (0,1,0) and sunDirection (0.5,-1,0.3), the direction
     * length is about 1.158, the negated unit vector is about (-0.432,0.864,-0.259), and the
     * stored intensity is 0.864.
     */
    private static final String LIGHTING_COMPUTE_SOURCE =
        "#version 430\n" +
        "layout(local_size_x = " + COMPUTE_GROUP_SIZE_X + ", local_size_y = 1, local_size_z = 1) in;\n" +
        "\n" +
        "layout(std430, binding = 0) buffer VertexBuffer {\n" +
        "    float vertices[];\n" +
        "};\n" +
        "\n" +
        "uniform vec3 ambientLight;\n" +
        "uniform vec3 sunDirection;\n" +
        "uniform vec3 sunColor;\n" +
        "\n" +
        "void main() {\n" +
        "    uint index = gl_GlobalInvocationID.x * 6; // 6 components per vertex\n" +
        "    if (index >= vertices.length()) return;\n" +
        "\n" +
        "    // Apply lighting calculations to vertex\n" +
        "    vec3 normal = vec3(vertices[index + 3], vertices[index + 4], vertices[index + 5]);\n" +
        "    float lightIntensity = max(dot(normal, -normalize(sunDirection)), 0.0);\n" +
        "\n" +
        "    // Store lighting result (simplified)\n" +
        "    vertices[index + 3] = lightIntensity;\n" +
        "}\n";

    /**
     * Runs one invocation per six-float vertex over bindings 0 and 1; invocations whose index
     * reaches vertices.length()/6 return at once.
     */
    private static final String GEOMETRY_OPTIMIZATION_SOURCE =
        "#version 430\n" +
        "layout(local_size_x = " + COMPUTE_GROUP_SIZE_X + ", local_size_y = 1, local_size_z = 1) in;\n" +
        "\n" +
        "layout(std430, binding = 0) buffer VertexBuffer {\n" +
        "    float vertices[];\n" +
        "};\n" +
        "\n" +
        "layout(std430, binding = 1) buffer IndexBuffer {\n" +
        "    int indices[];\n" +
        "};\n" +
        "\n" +
        "uniform int optimizationLevel;\n" +
        "\n" +
        "void main() {\n" +
        "    uint index = gl_GlobalInvocationID.x;\n" +
        "    if (index >= vertices.length() / 6) return;\n" +
        "\n" +
        "    // Vertex optimization based on level\n" +
        "    if (optimizationLevel > 1) {\n" +
        "        // Perform vertex welding, normal smoothing, etc.\n" +
        "    }\n" +
        "}\n";

    /**
     * Runs one invocation per vertex and shifts float 0 and float 2 of each vertex by chunk
     * coordinates times 16. For chunkPos (2,-3) it adds 32 to x and -48 to z; the ivec2's second
     * component carries the chunk z value.
     */
    private static final String CHUNK_MESH_COMPUTE_SOURCE =
        "#version 430\n" +
        "layout(local_size_x = " + COMPUTE_GROUP_SIZE_X + ", local_size_y = 1, local_size_z = 1) in;\n" +
        "\n" +
        "layout(std430, binding = 0) buffer VertexBuffer {\n" +
        "    float vertices[];\n" +
        "};\n" +
        "\n" +
        "layout(std430, binding = 1) buffer IndexBuffer {\n" +
        "    int indices[];\n" +
        "};\n" +
        "\n" +
        "uniform ivec2 chunkPos;\n" +
        "uniform int vertexCount;\n" +
        "\n" +
        "void main() {\n" +
        "    uint index = gl_GlobalInvocationID.x;\n" +
        "    if (index >= vertexCount) return;\n" +
        "\n" +
        "    // Mesh generation and optimization logic\n" +
        "    uint vertexIndex = index * 6; // 6 components per vertex (x,y,z,u,v,normal)\n" +
        "\n" +
        "    if (vertexIndex < vertices.length()) {\n" +
        "        // Apply chunk-relative positioning\n" +
        "        vertices[vertexIndex] += chunkPos.x * 16.0;\n" +
        "        vertices[vertexIndex + 2] += chunkPos.y * 16.0;\n" +
        "    }\n" +
        "}\n";

    /**
     * Each invocation reads one box as min xyz then max xyz and tests its positive vertex against
     * six planes, writing 1 if every plane passes. With the planes from getCurrentFrustumPlanes,
     * chunk (2,-3) spans x 32 to 48 and passes; chunk (7,0) spans x 112 to 128, and the plane
     * (-1,0,0,100) gives -112+100 = -12, so it writes 0.
     */
    private static final String CULLING_COMPUTE_SOURCE =
        "#version 430\n" +
        "layout(local_size_x = " + COMPUTE_GROUP_SIZE_X + ", local_size_y = 1, local_size_z = 1) in;\n" +
        "\n" +
        "layout(std430, binding = 2) buffer ChunkDataBuffer {\n" +
        "    float chunkBounds[];\n" +
        "};\n" +
        "\n" +
        "layout(std430, binding = 3) buffer CullingResultBuffer {\n" +
        "    int cullingResults[];\n" +
        "};\n" +
        "\n" +
        "uniform vec4 frustumPlanes[6];\n" +
        "\n" +
        "bool isChunkInFrustum(vec3 minBounds, vec3 maxBounds) {\n" +
        "    for (int i = 0; i < 6; i++) {\n" +
        "        vec3 positive = mix(minBounds, maxBounds, greaterThan(frustumPlanes[i].xyz, vec3(0.0)));\n" +
        "        if (dot(frustumPlanes[i].xyz, positive) + frustumPlanes[i].w < 0.0) {\n" +
        "            return false;\n" +
        "        }\n" +
        "    }\n" +
        "    return true;\n" +
        "}\n" +
        "\n" +
        "void main() {\n" +
        "    uint index = gl_GlobalInvocationID.x;\n" +
        "    if (index >= chunkBounds.length() / 6) return;\n" +
        "\n" +
        "    vec3 minBounds = vec3(chunkBounds[index * 6], chunkBounds[index * 6 + 1], chunkBounds[index * 6 + 2]);\n" +
        "    vec3 maxBounds = vec3(chunkBounds[index * 6 + 3], chunkBounds[index * 6 + 4], chunkBounds[index * 6 + 5]);\n" +
        "\n" +
        "    cullingResults[index] = isChunkInFrustum(minBounds, maxBounds) ? 1 : 0;\n" +
        "}\n";

    /**
     * A single invocation reads the std430 block, in which chunkCenter sits at bytes 0 to 11,
     * cameraPos at 12 to 23, bufferLodMultiplier at 24 and lodLevel at 28. Because lodDistances
     * ascends, the loop yields the count of thresholds exceeded, 0 to 4.
     */
    private static final String LOD_COMPUTE_SOURCE =
        "#version 430\n" +
        "layout(local_size_x = 1, local_size_y = 1, local_size_z = 1) in;\n" +
        "\n" +
        "layout(std430, binding = 4) buffer LODDataBuffer {\n" +
        "    float chunkCenter[3];\n" +
        "    float cameraPos[3];\n" +
        "    float bufferLodMultiplier;\n" +
        "    int lodLevel;\n" +
        "};\n" +
        "\n" +
        "uniform vec3 cameraPosition;\n" +
        "uniform float lodDistances[4];\n" +
        "uniform float lodMultiplier;\n" +
        "\n" +
        "void main() {\n" +
        "    vec3 chunkPos = vec3(chunkCenter[0], chunkCenter[1], chunkCenter[2]);\n" +
        "    float distance = length(cameraPosition - chunkPos) * lodMultiplier;\n" +
        "\n" +
        "    int lod = 0;\n" +
        "    for (int i = 0; i < 4; i++) {\n" +
        "        if (distance > lodDistances[i]) {\n" +
        "            lod = i + 1;\n" +
        "        }\n" +
        "    }\n" +
        "\n" +
        "    lodLevel = clamp(lod, 0, 4);\n" +
        "}\n";

    /**
     * Builds only the queue and the pools; no OpenGL call and no thread start happen here, so
     * submitChunkRender can fill the queue before initialize is called.
     */
    public MultiThreadedWorldRenderer(GPUThreadManager gpuThreadManager,
                                    BufferManager bufferManager,
                                    ShaderCacheManager shaderManager,
                                    PerformanceMonitor performanceMonitor) {
        this.gpuThreadManager = gpuThreadManager;
        this.bufferManager = bufferManager;
        this.shaderManager = shaderManager;
        this.performanceMonitor = performanceMonitor;

        // Initialize thread pools
        this.renderQueue = new LinkedBlockingQueue<>(RENDER_QUEUE_SIZE);
        // Every thread from this factory gets the same name, and the mesh pool's factory below
        // does the same.
        this.chunkProcessorPool = Executors.newFixedThreadPool(CHUNK_PROCESSOR_THREADS,
            r -> new Thread(r, "ChunkProcessor"));
        this.meshGeneratorPool = Executors.newFixedThreadPool(MESH_GENERATOR_THREADS,
            r -> new Thread(r, "MeshGenerator"));

        LOGGER.info("Multi-threaded World Renderer initialized with {} chunk processors, {} mesh generators",
            CHUNK_PROCESSOR_THREADS, MESH_GENERATOR_THREADS);
    }

    /**
     * Inicializa o sistema de renderização GPU
     */
    public boolean initialize() {
        // Buffer allocation failure aborts; a shader failure only logs a warning, because each
        // step checks its own handle and falls back to CPU code.
        try {
            // Initialize GPU buffers
            if (!initializeGPUBuffers()) {
                LOGGER.error("Failed to initialize GPU buffers");
                // Returning here skips startWorkerThreads, so tasks already queued stay queued and
                // their futures never complete.
                return false;
            }

            // Compile compute shaders
            if (!initializeComputeShaders()) {
                // Missing OpenGL 4.3 or total compile failure lands here; any handle still at -1
                // makes its processing step take the CPU branch.
                LOGGER.warn("Compute shaders not available, using CPU fallback");
            }

            // Start worker threads
            startWorkerThreads();

            LOGGER.info("Multi-threaded World Renderer initialized successfully with {} compute shaders",
                getActiveShaderCount());
            return true;

        } catch (Exception e) {
            LOGGER.error("Failed to initialize Multi-threaded World Renderer", e);
            return false;
        }
    }

    /**
     * Inicializa os buffers SSBO para GPU compute
     */
    private boolean initializeGPUBuffers() {
        // Each buffer is allocated with a size and no initial data; later steps fill them through
        // glBufferSubData.
        try {
            // Vertex buffer for geometry processing
            vertexSSBO = glGenBuffers();
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, vertexSSBO);
            // 65536 × 12 = 786432 bytes.
            glBufferData(GL_SHADER_STORAGE_BUFFER, MAX_VERTICES_PER_CHUNK * 12L, GL_DYNAMIC_DRAW);

            // Index buffer for mesh optimization
            indexSSBO = glGenBuffers();
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, indexSSBO);
            glBufferData(GL_SHADER_STORAGE_BUFFER, MAX_INDICES_PER_CHUNK * 4L, GL_DYNAMIC_DRAW);

            // Block data for lighting calculations
            blockDataSSBO = glGenBuffers();
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, blockDataSSBO);
            glBufferData(GL_SHADER_STORAGE_BUFFER, SSBO_BUFFER_SIZE, GL_DYNAMIC_DRAW);

            // Culling result buffer
            cullingResultSSBO = glGenBuffers();
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, cullingResultSSBO);
            // Same size as the index buffer: 393216 bytes, room for 98304 int results.
            glBufferData(GL_SHADER_STORAGE_BUFFER, MAX_INDICES_PER_CHUNK * 4L, GL_DYNAMIC_DRAW);

            // LOD result buffer
            lodResultSSBO = glGenBuffers();
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, lodResultSSBO);
            // 4096 bytes, of which the LOD block uses 32.
            glBufferData(GL_SHADER_STORAGE_BUFFER, 4096L, GL_DYNAMIC_DRAW);

            // Unbinds the generic target so code running after this does not write into
            // lodResultSSBO by accident.
            glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);

            // Update GPU memory tracking
            long totalMemory = (long) MAX_VERTICES_PER_CHUNK * 12L + MAX_INDICES_PER_CHUNK * 4L + SSBO_BUFFER_SIZE + MAX_INDICES_PER_CHUNK * 4L + 4096L;
            totalGPUMemoryUsed.set(totalMemory);

            LOGGER.info("GPU buffers initialized, allocated {} MB of GPU memory", totalMemory / (1024 * 1024));
            return true;

        } catch (Exception e) {
            LOGGER.error("Failed to initialize GPU buffers", e);
            return false;
        }
    }

    /**
     * Inicializa todos os compute shaders
     */
    private boolean initializeComputeShaders() {
        try {
            // Check if compute shaders are supported
            if (!GL.getCapabilities().OpenGL43) {
                LOGGER.warn("OpenGL 4.3+ not available, compute shaders disabled");
                return false;
            }

            // Counted for the log line and the return value only; the handles themselves record
            // which shaders exist.
            int successfulShaders = 0;

            // Compile main world rendering compute shader
            chunkMeshComputeShader = createComputeShader(CHUNK_MESH_COMPUTE_SOURCE, "ChunkMesh");
            if (chunkMeshComputeShader != -1) successfulShaders++;

            // Compile culling compute shader
            cullingComputeShader = createComputeShader(CULLING_COMPUTE_SOURCE, "Culling");
            if (cullingComputeShader != -1) successfulShaders++;

            // Compile LOD calculation compute shader
            lodComputeShader = createComputeShader(LOD_COMPUTE_SOURCE, "LOD");
            if (lodComputeShader != -1) successfulShaders++;

            // Compile occlusion compute shader
            occlusionComputeShader = createComputeShader(OCCLUSION_COMPUTE_SOURCE, "Occlusion");
            if (occlusionComputeShader != -1) successfulShaders++;

            // Compile lighting compute shader
            lightingComputeShader = createComputeShader(LIGHTING_COMPUTE_SOURCE, "Lighting");
            if (lightingComputeShader != -1) successfulShaders++;

            // Compile geometry optimization compute shader
            geometryOptimizationShader = createComputeShader(GEOMETRY_OPTIMIZATION_SOURCE, "GeometryOpt");
            if (geometryOptimizationShader != -1) successfulShaders++;

            LOGGER.info("GPU compute shaders initialized: {}/6 shaders loaded successfully", successfulShaders);
            // One compiled shader is enough to report success, though the others stay -1.
            return successfulShaders > 0;

        } catch (Exception e) {
            LOGGER.error("Failed to initialize compute shaders", e);
            return false;
        }
    }

    /**
     * Conta o número de shaders compilados com sucesso
     */
    private int getActiveShaderCount() {
        // Counts handles that are not -1; initialize uses it only for its log line.
        int count = 0;
        if (chunkMeshComputeShader != -1) count++;
        if (cullingComputeShader != -1) count++;
        if (lodComputeShader != -1) count++;
        if (occlusionComputeShader != -1) count++;
        if (lightingComputeShader != -1) count++;
        if (geometryOptimizationShader != -1) count++;
        return count;
    }

    /**
     * Cria um compute shader
     */
    private int createComputeShader(String source, String shaderName) {
        // Returns a linked program handle or -1; the elapsed time covers compile and link
        // together.
        long startTime = System.nanoTime();

        try {
            int shader = glCreateShader(GL_COMPUTE_SHADER);
            glShaderSource(shader, source);
            glCompileShader(shader);

            // On compile failure the shader object is deleted before returning -1, so nothing
            // leaks.
            if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
                String error = glGetShaderInfoLog(shader);
                LOGGER.error("{} compute shader compilation failed: {}", shaderName, error);
                glDeleteShader(shader);
                return -1;
            }

            // Create program
            int program = glCreateProgram();
            glAttachShader(program, shader);
            glLinkProgram(program);

            if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
                String error = glGetProgramInfoLog(program);
                LOGGER.error("{} compute shader linking failed: {}", shaderName, error);
                // Link failure frees both the program and the shader object.
                glDeleteProgram(program);
                glDeleteShader(shader);
                return -1;
            }

            // After a successful link the program keeps the compiled code, so the shader object
            // can go.
            glDeleteShader(shader);

            long compilationTime = System.nanoTime() - startTime;
            // Stored in nanoseconds; the debug line below divides by 1000000 for milliseconds.
            shaderPerformanceStats.put(shaderName + "_compilation", compilationTime);

            LOGGER.debug("{} compute shader compiled successfully in {} ms", shaderName, compilationTime / 1_000_000);
            return program;

        } catch (Exception e) {
            LOGGER.error("Error creating {} compute shader", shaderName, e);
            return -1;
        }
    }

    /**
     * Inicia threads de processamento paralelo
     */
    private void startWorkerThreads() {
        // Start chunk processor threads
        for (int i = 0; i < CHUNK_PROCESSOR_THREADS; i++) {
            // Each submitted loop occupies one pool thread until interrupted, and the pool has
            // exactly CHUNK_PROCESSOR_THREADS threads, so all loops run at once.
            chunkProcessorPool.submit(this::chunkProcessorLoop);
        }

        // Start mesh generator threads
        for (int i = 0; i < MESH_GENERATOR_THREADS; i++) {
            // Same pattern for the mesh pool: one endless loop per pool thread.
            meshGeneratorPool.submit(this::meshGeneratorLoop);
        }
    }

    /**
     * Loop principal do processador de chunks
     */
    private void chunkProcessorLoop() {
        // shutdownNow interrupts these threads, which ends the loop either through this check or
        // through the InterruptedException from poll.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The 100 ms timeout keeps an idle thread coming back to the interrupt check
                // instead of blocking indefinitely.
                ChunkRenderTask task = renderQueue.poll(100, TimeUnit.MILLISECONDS);
                if (task != null) {
                    processChunkRenderTask(task);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, then
                // leaves the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other exception is logged and the thread keeps polling, so one bad task does
                // not shrink the pool.
                LOGGER.error("Error in chunk processor thread", e);
            }
        }
    }

    /**
     * Loop principal do gerador de mesh
     */
    private void meshGeneratorLoop() {
        // Sleeps in 10 ms steps until interrupted.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(10); // Small delay to prevent busy waiting
            } catch (InterruptedException e) {
                // Restores the cleared interrupt flag before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOGGER.error("Error in mesh generator thread", e);
            }
        }
    }

    /**
     * Processa uma tarefa de renderização de chunk
     */
    private void processChunkRenderTask(ChunkRenderTask task) {
        // Steps run in a fixed order: geometry, mesh, culling, LOD, upload, then the wait. GPU
        // steps only submit commands, so their results are present only after the wait.
        try {
            long startTime = System.nanoTime();

            // Create render data for tracking
            ChunkRenderData renderData = new ChunkRenderData(task.chunkPos);
            // Present in activeRenders while the task runs; getStats reports the map size and
            // calculateGPUUtilization divides it by the thread count.
            activeRenders.put(task.chunkPos, renderData);

            // Extract chunk geometry data
            extractChunkGeometry(task, renderData);

            // Generate mesh using GPU compute shaders if available
            if (chunkMeshComputeShader != -1) {
                // The mesh, culling and LOD steps each check their own handle, so a chunk can mix
                // GPU and CPU steps when only some shaders compiled.
                generateMeshGPU(renderData);
            } else {
                generateMeshCPU(renderData);
            }

            // Perform frustum culling with GPU if available
            if (cullingComputeShader != -1) {
                performCullingGPU(renderData);
            } else {
                performCullingCPU(renderData);
            }

            // Calculate LOD with GPU if available
            if (lodComputeShader != -1) {
                calculateLODGPU(renderData);
            } else {
                calculateLODCPU(renderData);
            }

            // Upload to GPU
            uploadToGPU(renderData);
            // setVisible and setLodLevel on the GPU path run inside submitted commands, so the
            // renderData handed to the future depends on this call returning after they ran.
            gpuThreadManager.waitForCompletion(); // the GPU commands queued above have run

            // Counted only on the success path; a failed task adds nothing here.
            chunksRendered.incrementAndGet();

            long processingTime = System.nanoTime() - startTime;
            // Nanoseconds divided by 1000000.0 give fractional milliseconds, for example 2500000
            // ns becomes 2.5.
            performanceMonitor.recordCustomMetric("chunk_render_time", processingTime / 1_000_000.0);

            // Complete the task, once it is counted
            activeRenders.remove(task.chunkPos);
            // Completing the future hands renderData to whatever the caller chained on it.
            task.complete(renderData);

        } catch (Exception e) {
            LOGGER.error("Failed to process chunk render task for {}", task.chunkPos, e);
            // Any exception from the steps, including one thrown by the wait, fails the caller's
            // future with that exception.
            task.completeExceptionally(e);
        } finally {
            // Runs on both paths; after a successful task the entry is already gone and this
            // removal changes nothing.
            activeRenders.remove(task.chunkPos);
        }
    }

    /**
     * Extrai geometria do chunk
     */
    private void extractChunkGeometry(ChunkRenderTask task, ChunkRenderData renderData) {
        // Get chunk data from world
        LevelChunk chunk = task.level.m_6325_(task.chunkPos.f_45578_, task.chunkPos.f_45579_);

        // Extract block data and vertices
        List<Float> vertices = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();

        // Process each block in the chunk
        for (int y = chunk.m_141937_(); y < chunk.m_151558_(); y++) {
            // x and z run 0 to 15 inside each y layer, covering the 16 × 16 column of the chunk.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Builds the block's absolute position from the chunk's m_45604_() and
                    // m_45605_() values plus the local offsets.
                    BlockPos pos = new BlockPos(
                        task.chunkPos.m_45604_() + x,
                        y,
                        task.chunkPos.m_45605_() + z
                    );

                    BlockState blockState = chunk.m_8055_(pos);
                    if (!blockState.m_60795_()) { // Block is not air
                        // Add block geometry to mesh
                        addBlockGeometry(vertices, indices, pos, blockState);
                    }
                }
            }
        }

        // Replaces the renderData lists by reference; the GPU steps later read their sizes.
        renderData.setVertices(vertices);
        renderData.setIndices(indices);
    }

    /**
     * Adiciona geometria de um bloco à mesh
     */
    private void addBlockGeometry(List<Float> vertices, List<Integer> indices, BlockPos pos, BlockState blockState) {
        // Simplified block geometry generation
        float x = pos.m_123341_();
        float y = pos.m_123342_();
        float z = pos.m_123343_();

        // Add vertex data (position + texture + normal)
        int baseIndex = vertices.size() / 6;

        // Front face vertices
        vertices.addAll(List.of(x, y, z + 1, 0f, 0f, 0f)); // bottom-left
        // Each non-air block adds four vertices of six floats (24 floats) and six indices. For the
        // third block the list already holds 48 floats, so baseIndex is 8 and the indices are
        // 8,9,10 and 8,10,11.
        vertices.addAll(List.of(x + 1, y, z + 1, 1f, 0f, 0f)); // bottom-right
        vertices.addAll(List.of(x + 1, y + 1, z + 1, 1f, 1f, 0f)); // top-right
        vertices.addAll(List.of(x, y + 1, z + 1, 0f, 1f, 0f)); // top-left

        // Add indices for front face (2 triangles)
        indices.addAll(List.of(
            baseIndex, baseIndex + 1, baseIndex + 2,
            baseIndex, baseIndex + 2, baseIndex + 3
        ));
    }

    /**
     * Gera mesh usando GPU compute shaders
     */
    private void generateMeshGPU(ChunkRenderData renderData) {
        // Only reached with a valid handle from processChunkRenderTask, but a direct call with -1
        // still goes to the CPU path.
        if (chunkMeshComputeShader == -1) {
            generateMeshCPU(renderData);
            return;
        }

        // The command runs later on the GPU thread manager's thread; renderData is captured and
        // read there, and nothing here waits for it.
        gpuThreadManager.submitCommand(new GPUCommand(GPUCommand.GPUCommandType.COMPUTE_SHADER) {
            @Override
            public void execute() throws Exception {
                long startTime = System.nanoTime();

                try {
                    // Upload vertex data to GPU
                    float[] vertices = java.util.Arrays.copyOf(renderData.getVerticesArray(), Math.min(renderData.getVertices().size(), MAX_VERTICES_PER_CHUNK * 3)); // what vertexSSBO holds
                    glBindBuffer(GL_SHADER_STORAGE_BUFFER, vertexSSBO);
                    glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0, vertices);
                    // Binding point 0 is where the mesh and lighting shaders declare VertexBuffer.
                    GL30.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, vertexSSBO);

                    // Upload index data
                    int[] indices = java.util.Arrays.copyOf(renderData.getIndicesArray(), Math.min(renderData.getIndices().size(), MAX_INDICES_PER_CHUNK)); // what indexSSBO holds
                    // Up to 98304 indices fit, enough for 16384 blocks at six indices each.
                    glBindBuffer(GL_SHADER_STORAGE_BUFFER, indexSSBO);
                    glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0, indices);
                    GL30.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, indexSSBO);

                    // Use compute shader
                    glUseProgram(chunkMeshComputeShader);

                    // Set uniforms
                    int chunkPosLocation = glGetUniformLocation(chunkMeshComputeShader, "chunkPos");
                    // The chunk's f_45578_ and f_45579_ become the shader's chunkPos x and y.
                    glUniform2i(chunkPosLocation, renderData.getChunkPos().f_45578_, renderData.getChunkPos().f_45579_);

                    int vertexCountLocation = glGetUniformLocation(chunkMeshComputeShader, "vertexCount");
                    // 24000 uploaded floats give a vertexCount of 4000.
                    glUniform1i(vertexCountLocation, vertices.length / 6); // 6 floats per vertex

                    // Dispatch compute shader
                    int workGroupsX = (vertices.length / 6 + COMPUTE_GROUP_SIZE_X - 1) / COMPUTE_GROUP_SIZE_X;
                    // Ceiling division by the group size: 4000 vertices give (4000 + 15) / 16 =
                    // 250 groups, whose extra invocations stop at the vertexCount check.
                    glDispatchCompute(workGroupsX, 1, 1);

                    // Memory barrier
                    glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT);

                    // Apply geometry optimization if available
                    if (geometryOptimizationShader != -1) {
                        // Runs inside this same command, so it uses this command's thread and the
                        // buffers bound at points 0 and 1.
                        optimizeGeometryGPU(renderData);
                    }

                    long executionTime = System.nanoTime() - startTime;
                    // Includes upload, dispatch and the optional optimization pass, since
                    // startTime was taken at the start of execute.
                    totalComputeTime.addAndGet(executionTime);
                    shaderPerformanceStats.put("ChunkMesh_execution", executionTime);

                } finally {
                    // Runs even when a GL call throws, so no program or storage buffer stays bound
                    // for the next command.
                    glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
                    glUseProgram(0);
                }
            }
        });
    }

    /**
     * Otimiza geometria using GPU compute shaders
     */
    private void optimizeGeometryGPU(ChunkRenderData renderData) {
        // Its only caller is the mesh command above, which already made its checks and holds the
        // bindings.
        if (geometryOptimizationShader == -1) return;

        long startTime = System.nanoTime();

        // Use geometry optimization compute shader
        glUseProgram(geometryOptimizationShader);

        // Set uniforms
        int optimizationLevelLoc = glGetUniformLocation(geometryOptimizationShader, "optimizationLevel");
        // 2 is the value that enters the shader's optimizationLevel > 1 branch.
        glUniform1i(optimizationLevelLoc, 2); // High optimization level

        // Dispatch compute shader for geometry optimization
        int workGroupsX = (renderData.getVertices().size() + COMPUTE_GROUP_SIZE_X - 1) / COMPUTE_GROUP_SIZE_X;
        // Group count here comes from the raw float count, so 24000 floats give 1500 groups; the
        // shader's check ends invocations at 4000 vertices.
        glDispatchCompute(workGroupsX, 1, 1);

        // Memory barrier for optimized geometry
        glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);

        long executionTime = System.nanoTime() - startTime;
        // Measured on the CPU around the calls, this records submission time rather than GPU
        // execution time.
        shaderPerformanceStats.put("GeometryOpt_execution", executionTime);
    }

    /**
     * Gera mesh usando CPU como fallback
     */
    private void generateMeshCPU(ChunkRenderData renderData) {
        // Leaves vertices untouched and only sets meshGenerated; it is the sole place that flag
        // becomes true, so the GPU path leaves it false.
        LOGGER.debug("Generating mesh using CPU for chunk at {}", renderData.getChunkPos());

        // CPU-based mesh generation (simplified)
        // In a real implementation, this would do the same work as the GPU shader

        // Mark as computed
        renderData.setMeshGenerated(true);
    }

    /**
     * Executa culling usando GPU compute shader
     */
    private void performCullingGPU(ChunkRenderData renderData) {
        // Only reached with a valid handle from processChunkRenderTask, but a direct call with -1
        // still falls back to CPU culling.
        if (cullingComputeShader == -1) {
            performCullingCPU(renderData);
            return;
        }

        // Deferred like the mesh command; the visibility it sets appears only after the command
        // has run.
        gpuThreadManager.submitCommand(new GPUCommand(GPUCommand.GPUCommandType.COMPUTE_SHADER) {
            @Override
            public void execute() throws Exception {
                long startTime = System.nanoTime();

                try {
                    // Upload chunk data
                    float[] chunkPosition = {
                        renderData.getChunkPos().f_45578_ * 16.0f,
                        0.0f, // Base height
                        renderData.getChunkPos().f_45579_ * 16.0f
                    };

                    // Upload bounding boxes
                    float[] chunkBounds = {
                        renderData.getChunkPos().f_45578_ * 16.0f, 0.0f, renderData.getChunkPos().f_45579_ * 16.0f, // min
                        (renderData.getChunkPos().f_45578_ + 1) * 16.0f, 256.0f, (renderData.getChunkPos().f_45579_ + 1) * 16.0f // max
                    };

                    // Bytes 0 to 23 hold the box and bytes 24 to 35 the position; the two writes
                    // do not overlap, so their order has no effect.
                    glBindBuffer(GL_SHADER_STORAGE_BUFFER, blockDataSSBO);
                    glBufferSubData(GL_SHADER_STORAGE_BUFFER, chunkBounds.length * 4, chunkPosition);
                    glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0, chunkBounds); // where the shader reads them
                    // Binding point 2 is the culling shader's ChunkDataBuffer.
                    GL30.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, blockDataSSBO);

                    // Prepare culling result buffer
                    glBindBuffer(GL_SHADER_STORAGE_BUFFER, cullingResultSSBO);
                    // The glBindBuffer just before leaves this buffer on the generic target, which
                    // is where the readback below reads from.
                    GL30.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 3, cullingResultSSBO);

                    glUseProgram(cullingComputeShader);

                    // Upload frustum planes (simplified)
                    int frustumPlanesLocation = glGetUniformLocation(cullingComputeShader, "frustumPlanes");
                    // Six planes of four floats each; LWJGL derives the vec4 count, 6, from the
                    // array length.
                    float[] frustumPlanes = getCurrentFrustumPlanes();
                    glUniform4fv(frustumPlanesLocation, frustumPlanes);

                    // Dispatch compute shader
                    glDispatchCompute(1, 1, 1); // Single chunk in this example

                    // Memory barrier
                    glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_BUFFER_UPDATE_BARRIER_BIT);
                    // One group of 16 invocations runs, but only element 0 belongs to this chunk's
                    // box, so only that element is read.
                    int[] cullingResult = new int[1];
                    glGetBufferSubData(GL_SHADER_STORAGE_BUFFER, 0, cullingResult);
                    // Any nonzero result marks the chunk visible.
                    renderData.setVisible(cullingResult[0] != 0);

                    // Apply occlusion culling if available
                    if (occlusionComputeShader != -1) {
                        // Runs after the readback; its writes to binding point 3 land in the same
                        // culling buffer, so they do not change the visibility already stored.
                        performOcclusionCullingGPU(renderData);
                    }

                    long executionTime = System.nanoTime() - startTime;
                    totalComputeTime.addAndGet(executionTime);
                    shaderPerformanceStats.put("Culling_execution", executionTime);

                } finally {
                    glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
                    glUseProgram(0);
                }
            }
        });
    }

    /**
     * Executa occlusion culling usando GPU
     */
    private void performOcclusionCullingGPU(ChunkRenderData renderData) {
        // Called only from the culling command, inside its try block, so its bindings are that
        // command's.
        if (occlusionComputeShader == -1) return;

        long startTime = System.nanoTime();

        glUseProgram(occlusionComputeShader);

        // Set uniforms
        int queryBatchSizeLoc = glGetUniformLocation(occlusionComputeShader, "queryBatchSize");
        // The occlusion shader receives 64 as queryBatchSize.
        glUniform1i(queryBatchSizeLoc, OCCLUSION_QUERY_BATCH_SIZE);

        // Dispatch compute shader for occlusion testing
        glDispatchCompute(1, 1, 1); // Single chunk in this example

        // Memory barrier
        glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);

        long executionTime = System.nanoTime() - startTime;
        // As with the other helpers, this measures the time to submit the dispatch and barrier
        // from the CPU.
        shaderPerformanceStats.put("Occlusion_execution", executionTime);
    }

    /**
     * Obtém os planos de frustum atuais (simplificado)
     */
    private float[] getCurrentFrustumPlanes() {
        // In a real implementation, this would get actual frustum planes from camera
        // For now, return dummy frustum planes
        return new float[] {
            1.0f, 0.0f, 0.0f, 100.0f,  // Left plane
            -1.0f, 0.0f, 0.0f, 100.0f, // Right plane
            0.0f, 1.0f, 0.0f, 100.0f,  // Bottom plane
            0.0f, -1.0f, 0.0f, 100.0f, // Top plane
            0.0f, 0.0f, 1.0f, 1000.0f, // Near plane
            0.0f, 0.0f, -1.0f, 1.0f    // Far plane
        };
    }

    /**
     * Executa culling usando CPU como fallback
     */
    private void performCullingCPU(ChunkRenderData renderData) {
        // Measures from the world origin, not a camera. Chunk (31,0) is 496 blocks away and stays
        // visible; chunk (32,0) is exactly 512, which fails the strict comparison.
        LOGGER.debug("Performing CPU culling for chunk at {}", renderData.getChunkPos());

        // Simple distance-based culling for CPU
        float chunkX = renderData.getChunkPos().f_45578_ * 16.0f;
        float chunkZ = renderData.getChunkPos().f_45579_ * 16.0f;

        // Calculate distance from origin (simplified)
        float distance = (float) Math.sqrt(chunkX * chunkX + chunkZ * chunkZ);

        // Simple render distance check
        renderData.setVisible(distance < 512.0f); // 512 block render distance
    }

    /**
     * Executa culling para múltiplos chunks usando CPU
     */
    private void performCullingCPU(List<ChunkRenderData> chunks) {
        // Applies the single-chunk rule to each element; an empty list does nothing.
        for (ChunkRenderData chunk : chunks) {
            performCullingCPU(chunk);
        }
    }

    /**
     * Calcula nível de detalhe (LOD) usando GPU
     */
    private void calculateLODGPU(ChunkRenderData renderData) {
        // Only reached with a valid handle from processChunkRenderTask; otherwise it falls back to
        // the CPU LOD rule.
        if (lodComputeShader == -1) {
            calculateLODCPU(renderData);
            return;
        }

        // Deferred; the LOD level is written to renderData only when this command runs.
        gpuThreadManager.submitCommand(new GPUCommand(GPUCommand.GPUCommandType.COMPUTE_SHADER) {
            @Override
            public void execute() throws Exception {
                long startTime = System.nanoTime();

                try {
                    // Upload LOD data
                    float chunkCenterX = renderData.getChunkPos().f_45578_ * 16.0f + 8.0f;
                    float chunkCenterZ = renderData.getChunkPos().f_45579_ * 16.0f + 8.0f;

                    glBindBuffer(GL_SHADER_STORAGE_BUFFER, lodResultSSBO);

                    // Fills the first 28 bytes: center, a zeroed cameraPos, then
                    // bufferLodMultiplier; lodLevel stays at byte 28 for the shader to write.
                    float[] chunkData = {chunkCenterX, 128.0f, chunkCenterZ, 0.0f, 0.0f, 0.0f, LOD_DISTANCE_MULTIPLIER};
                    glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0, chunkData);
                    // Binding point 4 is the LOD shader's LODDataBuffer.
                    GL30.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 4, lodResultSSBO);

                    glUseProgram(lodComputeShader);

                    // Set uniforms
                    int lodDistancesLoc = glGetUniformLocation(lodComputeShader, "lodDistances");
                    // Thresholds must stay ascending, because the shader's loop keeps the last one
                    // exceeded.
                    float[] lodDistances = {64.0f, 128.0f, 256.0f, 512.0f};
                    glUniform1fv(lodDistancesLoc, lodDistances);

                    int cameraPosLoc = glGetUniformLocation(lodComputeShader, "cameraPosition");
                    // Camera and center share height 128, so only horizontal distance counts.
                    glUniform3f(cameraPosLoc, 0.0f, 128.0f, 0.0f); // Simplified camera position

                    int lodMultiplierLoc = glGetUniformLocation(lodComputeShader, "lodMultiplier");
                    // The multiplier raises the level: chunk (5,0) is about 88.4 away, scaled to
                    // 132.5, which exceeds 64 and 128 and yields level 2, while calculateLODCPU,
                    // which does not scale, gives 1.
                    glUniform1f(lodMultiplierLoc, LOD_DISTANCE_MULTIPLIER);

                    // Dispatch compute shader
                    glDispatchCompute(1, 1, 1); // Single chunk in this example

                    // Memory barrier
                    glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_BUFFER_UPDATE_BARRIER_BIT);
                    // glBindBufferBase also leaves lodResultSSBO on the generic target, so the
                    // readback reads the LOD buffer.
                    int[] lodLevel = new int[1];
                    glGetBufferSubData(GL_SHADER_STORAGE_BUFFER, chunkData.length * 4, lodLevel); // lodLevel follows the 7 floats
                    // Stores the clamped 0 to 4 value.
                    renderData.setLodLevel(lodLevel[0]);

                    // Apply lighting calculations if available
                    if (lightingComputeShader != -1) {
                        // Runs inside the LOD command and reads whatever buffer sits at binding
                        // point 0, which the mesh command binds to vertexSSBO.
                        calculateLightingGPU(renderData);
                    }

                    long executionTime = System.nanoTime() - startTime;
                    totalComputeTime.addAndGet(executionTime);
                    // Lighting time is folded into this measurement, because the helper runs
                    // before it.
                    shaderPerformanceStats.put("LOD_execution", executionTime);

                } finally {
                    glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
                    glUseProgram(0);
                }
            }
        });
    }

    /**
     * Calcula iluminação usando GPU compute shader
     */
    private void calculateLightingGPU(ChunkRenderData renderData) {
        // Called only from the LOD command above.
        if (lightingComputeShader == -1) return;

        long startTime = System.nanoTime();

        glUseProgram(lightingComputeShader);

        // Set lighting uniforms
        int ambientLightLoc = glGetUniformLocation(lightingComputeShader, "ambientLight");
        glUniform3f(ambientLightLoc, 0.2f, 0.2f, 0.3f); // Ambient light color

        int sunDirectionLoc = glGetUniformLocation(lightingComputeShader, "sunDirection");
        // Normalized in the shader to about (0.432, -0.864, 0.259), so an upward normal gets
        // intensity 0.864.
        glUniform3f(sunDirectionLoc, 0.5f, -1.0f, 0.3f); // Sun direction

        int sunColorLoc = glGetUniformLocation(lightingComputeShader, "sunColor");
        glUniform3f(sunColorLoc, 1.0f, 0.9f, 0.8f); // Sun color

        // Dispatch compute shader for lighting
        int workGroupsX = (renderData.getVertices().size() / 6 + COMPUTE_GROUP_SIZE_X - 1) / COMPUTE_GROUP_SIZE_X;
        // The group count follows the vertex count: 4000 vertices need 250 groups.
        glDispatchCompute(workGroupsX, 1, 1);

        // Memory barrier for lighting results
        glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);

        long executionTime = System.nanoTime() - startTime;
        // Measures the time to submit the calls from the CPU, as the other helpers do.
        shaderPerformanceStats.put("Lighting_execution", executionTime);
    }

    /**
     * Calcula LOD usando CPU como fallback
     */
    private void calculateLODCPU(ChunkRenderData renderData) {
        // Uses the same thresholds as the GPU path but no multiplier or camera: chunk (0,0) has
        // its center (8,8) about 11.3 away and gets level 0, and chunk (20,0) at about 328 gets
        // level 3.
        LOGGER.debug("Calculating LOD for chunk at {}", renderData.getChunkPos());

        // Simple distance-based LOD calculation
        float chunkCenterX = renderData.getChunkPos().f_45578_ * 16.0f + 8.0f;
        float chunkCenterZ = renderData.getChunkPos().f_45579_ * 16.0f + 8.0f;

        // Calculate distance from origin (simplified - in practice would use camera position)
        float distance = (float) Math.sqrt(chunkCenterX * chunkCenterX + chunkCenterZ * chunkCenterZ);

        // Determine LOD level based on distance
        int lodLevel = 0;
        // Each later test overrides the earlier one, so the result is the highest threshold
        // passed.
        if (distance > 64.0f) lodLevel = 1;
        if (distance > 128.0f) lodLevel = 2;
        if (distance > 256.0f) lodLevel = 3;
        if (distance > 512.0f) lodLevel = 4;

        renderData.setLodLevel(lodLevel);
    }

    /**
     * Pequeno envio de dados para GPU
     */
    private void uploadToGPU(ChunkRenderData renderData) {
        // Sends the full arrays with no truncation to buffer capacity; the command runs on the GPU
        // thread before the wait in processChunkRenderTask returns.
        gpuThreadManager.submitCommand(new GPUCommand(GPUCommand.GPUCommandType.BUFFER_UPLOAD) {
            @Override
            public void execute() throws Exception {
                // Upload vertex buffer
                bufferManager.uploadVertexData(renderData.getVerticesArray());

                // Upload index buffer
                bufferManager.uploadIndexData(renderData.getIndicesArray());
            }
        });
    }

    /**
     * Submit chunk para renderização
     */
    public CompletableFuture<ChunkRenderData> submitChunkRender(Level level, ChunkPos chunkPos, int priority) {
        // priority is stored on the task, but the FIFO queue hands tasks out in offer order.
        ChunkRenderTask task = new ChunkRenderTask(level, chunkPos, priority);

        try {
            // offer never blocks; with 500 tasks waiting, the next submission gets a failed future
            // instead.
            if (renderQueue.offer(task)) {
                // Counted after a successful offer, so chunksQueued matches the tasks that entered
                // the queue.
                chunksQueued.incrementAndGet();
                return task.getFuture();
            } else {
                // The caller learns of a full queue through the future, not through a thrown
                // exception.
                return CompletableFuture.failedFuture(new IllegalStateException("Render queue full"));
            }
        } catch (Exception e) {
            // Defensive path: any exception during the offer is also returned as a failed future.
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Obtém estatísticas de renderização
     */
    public WorldRenderStats getStats() {
        // Calculate GPU utilization based on active renders and compute time
        double gpuUtilization = calculateGPUUtilization();

        // chunksRendered is passed twice, so chunksRendered and chunksProcessed always hold the
        // same value.
        return new WorldRenderStats(
            chunksQueued.get(),
            chunksRendered.get(),
            activeRenders.size(),
            renderQueue.size(),
            chunkMeshComputeShader != -1, // GPU accelerated if compute shaders available
            chunksRendered.get(),
            gpuUtilization
        );
    }

    /**
     * Calcula utilização atual da GPU
     */
    private double calculateGPUUtilization() {
        // Base utilization on active GPU operations and compute time
        long currentComputeTime = totalComputeTime.get();
        // Zero compute time means no GPU command has finished since start or since the last reset.
        if (currentComputeTime == 0) return 0.0;

        // Calculate based on active renders
        double baseUtilization = Math.min(1.0, (double) activeRenders.size() / CHUNK_PROCESSOR_THREADS);

        // Boost utilization if compute shaders are active
        if (chunkMeshComputeShader != -1) {
            // With 4 chunk threads and 3 active renders the base is 0.75, and the 1.5 boost makes
            // 1.125, capped to 1.0.
            baseUtilization = Math.min(1.0, baseUtilization * 1.5);
        }

        return baseUtilization;
    }

    /**
     * Shutdown do renderizador
     */
    public void shutdown() {
        // Must run on a thread with the GL context current, because cleanupGPUResources issues GL
        // delete calls.
        LOGGER.info("Shutting down Multi-threaded World Renderer...");

        try {
            // Stop thread pools (their loops run until interrupted)
            chunkProcessorPool.shutdownNow();
            // shutdownNow interrupts the worker loops; tasks still waiting in renderQueue are not
            // processed and their futures stay incomplete.
            meshGeneratorPool.shutdownNow();

            // Waits up to 5 seconds per pool, then interrupts again if threads remain.
            if (!chunkProcessorPool.awaitTermination(5, TimeUnit.SECONDS)) {
                chunkProcessorPool.shutdownNow();
            }

            if (!meshGeneratorPool.awaitTermination(5, TimeUnit.SECONDS)) {
                meshGeneratorPool.shutdownNow();
            }

            // Cleanup GPU resources
            cleanupGPUResources();

            // Reached only if no exception was thrown; otherwise the catch logs and the remaining
            // steps are skipped.
            LOGGER.info("Multi-threaded World Renderer shutdown complete");

        } catch (Exception e) {
            LOGGER.error("Error during World Renderer shutdown", e);
        }
    }

    /**
     * Limpa recursos GPU alocados pelo renderizador de mundo
     */
    private void cleanupGPUResources() {
        // Each handle is deleted only if not -1 and then reset to -1, so a second call deletes
        // nothing twice.
        LOGGER.info("Cleaning up GPU resources...");

        // Cleanup compute shaders
        if (chunkMeshComputeShader != -1) {
            glDeleteProgram(chunkMeshComputeShader);
            chunkMeshComputeShader = -1;
        }

        if (cullingComputeShader != -1) {
            glDeleteProgram(cullingComputeShader);
            cullingComputeShader = -1;
        }

        if (lodComputeShader != -1) {
            glDeleteProgram(lodComputeShader);
            lodComputeShader = -1;
        }

        if (occlusionComputeShader != -1) {
            glDeleteProgram(occlusionComputeShader);
            occlusionComputeShader = -1;
        }

        if (lightingComputeShader != -1) {
            glDeleteProgram(lightingComputeShader);
            lightingComputeShader = -1;
        }

        if (geometryOptimizationShader != -1) {
            glDeleteProgram(geometryOptimizationShader);
            geometryOptimizationShader = -1;
        }

        // Cleanup buffers
        if (vertexSSBO != -1) {
            glDeleteBuffers(vertexSSBO);
            vertexSSBO = -1;
        }

        if (indexSSBO != -1) {
            glDeleteBuffers(indexSSBO);
            indexSSBO = -1;
        }

        if (blockDataSSBO != -1) {
            glDeleteBuffers(blockDataSSBO);
            blockDataSSBO = -1;
        }

        if (cullingResultSSBO != -1) {
            glDeleteBuffers(cullingResultSSBO);
            cullingResultSSBO = -1;
        }

        if (lodResultSSBO != -1) {
            glDeleteBuffers(lodResultSSBO);
            lodResultSSBO = -1;
        }

        // getAndSet returns the old total for the log and leaves 0 behind.
        long releasedMemory = totalGPUMemoryUsed.getAndSet(0);
        LOGGER.info("GPU resources cleanup complete. Released {} MB of GPU memory", releasedMemory / (1024 * 1024));
    }

    /**
     * Obtém o tempo total de processamento em compute shaders
     */
    public long getTotalComputeTime() {
        return totalComputeTime.get();
    }

    /**
     * Obtém a quantidade total de memória GPU utilizada
     */
    public long getTotalGPUMemoryUsed() {
        return totalGPUMemoryUsed.get();
    }

    /**
     * Obtém estatísticas de performance por shader
     */
    public Map<String, Long> getShaderPerformanceStats() {
        // Returns a point-in-time copy, so the caller can iterate it while workers keep writing
        // new values.
        return new HashMap<>(shaderPerformanceStats);
    }

    /**
     * Reset das estatísticas de performance
     */
    public void resetPerformanceStats() {
        // Clears timing data only; the chunk counters and GPU memory total keep their values.
        totalComputeTime.set(0);
        shaderPerformanceStats.clear();
        LOGGER.info("Performance statistics reset");
    }

    /**
     * Classe para tarefas de renderização de chunk
     */
    private static class ChunkRenderTask {
        public final Level level;
        public final ChunkPos chunkPos;
        public final int priority;

        /**
         * Completed by processChunkRenderTask with the render data, or exceptionally on failure;
         * callers receive it from submitChunkRender.
         */
        private final CompletableFuture<ChunkRenderData> future = new CompletableFuture<>();

        public ChunkRenderTask(Level level, ChunkPos chunkPos, int priority) {
            this.level = level;
            this.chunkPos = chunkPos;
            this.priority = priority;
        }

        public CompletableFuture<ChunkRenderData> getFuture() {
            return future;
        }

        public void complete(ChunkRenderData result) {
            future.complete(result);
        }

        public void completeExceptionally(Throwable throwable) {
            future.completeExceptionally(throwable);
        }
    }

    /**
     * Dados de renderização de chunk
     */
    public static class ChunkRenderData {
        /**
         * Created and filled by one chunk processor thread, then handed to the future's consumers.
         */
        private final ChunkPos chunkPos;
        private List<Float> vertices = new ArrayList<>();
        private List<Integer> indices = new ArrayList<>();
        private int vertexBuffer = -1;
        private int indexBuffer = -1;
        private boolean meshGenerated = false;
        /**
         * Starts true and is changed only by the culling steps.
         */
        private boolean visible = true;
        /**
         * Starts at 0 and becomes 0 to 4 after an LOD step.
         */
        private int lodLevel = 0;

        public ChunkRenderData(ChunkPos chunkPos) {
            this.chunkPos = chunkPos;
        }

        public ChunkPos getChunkPos() { return chunkPos; }
        public List<Float> getVertices() { return vertices; }
        public List<Integer> getIndices() { return indices; }

        /**
         * Stores the given list itself, so later changes to that list show up here.
         */
        public void setVertices(List<Float> vertices) { this.vertices = vertices; }
        public void setIndices(List<Integer> indices) { this.indices = indices; }

        public boolean isMeshGenerated() { return meshGenerated; }
        public void setMeshGenerated(boolean meshGenerated) { this.meshGenerated = meshGenerated; }

        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }

        public int getLodLevel() { return lodLevel; }
        public void setLodLevel(int lodLevel) { this.lodLevel = lodLevel; }

        /**
         * Unboxes every Float into a new array on each call, so repeated calls reread the whole
         * list.
         */
        public float[] getVerticesArray() {
            float[] result = new float[vertices.size()];
            for (int i = 0; i < vertices.size(); i++) {
                result[i] = vertices.get(i);
            }
            return result;
        }

        /**
         * Builds a new int array from the boxed list on each call.
         */
        public int[] getIndicesArray() {
            return indices.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /**
     * Estatísticas de renderização de mundo
     */
    public static class WorldRenderStats {
        public final int chunksQueued;
        public final int chunksRendered;
        public final int activeRenders;
        public final int queueSize;
        public final boolean gpuAccelerated;
        /**
         * getStats fills this with the same count as chunksRendered.
         */
        public final int chunksProcessed;
        public final double gpuUtilization;

        public WorldRenderStats(int chunksQueued, int chunksRendered, int activeRenders,
                               int queueSize, boolean gpuAccelerated, int chunksProcessed, double gpuUtilization) {
            this.chunksQueued = chunksQueued;
            this.chunksRendered = chunksRendered;
            this.activeRenders = activeRenders;
            this.queueSize = queueSize;
            this.gpuAccelerated = gpuAccelerated;
            this.chunksProcessed = chunksProcessed;
            this.gpuUtilization = gpuUtilization;
        }

        /**
         * 150 rendered out of 200 queued gives 0.75; with nothing queued it returns 0.0 instead of
         * dividing by zero.
         */
        public double getRenderingRate() {
            return chunksQueued > 0 ? (double) chunksRendered / chunksQueued : 0.0;
        }
    }
}
