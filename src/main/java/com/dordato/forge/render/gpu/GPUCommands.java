/*
 * Wraps single OpenGL operations as GPUCommand subclasses. Each one keeps its arguments in fields
 * set by the constructor and makes its GL calls only when execute() runs, so a command can be
 * built anywhere, but execute() needs a thread with a current OpenGL context. Commands that create
 * a buffer, texture or shader store its GL name in a field that reads -1 until execute() succeeds,
 * so callers must execute before reading the id. Most execute() methods bind what they need and
 * bind 0 again afterward. Factory supplies the usual targets, formats and usage hints for vertex,
 * index, texture, shader and cleanup commands.
 */
package com.dordato.forge.render.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/**
 * Common GPU commands and a factory for creating them
 */
public class GPUCommands {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Command to upload buffer data to GPU
     */
    public static class BufferUploadCommand extends GPUCommand {
        private final int target;
        private final ByteBuffer data;
        private final int usage;
        /**
         * GL buffer name generated by execute(); it stays -1 until execute() has run.
         */
        private int bufferId = -1;

        public BufferUploadCommand(int target, ByteBuffer data, int usage) {
            super(GPUCommandType.BUFFER_UPLOAD, 5);
            this.target = target;
            this.data = data;
            this.usage = usage;
        }

        @Override
        public void execute() throws Exception {
            // Every execute() generates a new buffer, so running the command again replaces
            // bufferId with a new name.
            bufferId = GL15.glGenBuffers();
            GL15.glBindBuffer(target, bufferId);
            // glBufferData copies the ByteBuffer from its position to its limit, so the buffer
            // must be positioned before execute(). The Factory methods hand over buffers at
            // position 0 with the limit at capacity.
            GL15.glBufferData(target, data, usage);
            // Binding 0 again means later code that uses the same target cannot write into this
            // buffer by accident.
            GL15.glBindBuffer(target, 0);
        }

        public int getBufferId() {
            return bufferId;
        }
    }

    /**
     * Command to upload texture data to GPU
     */
    public static class TextureUploadCommand extends GPUCommand {
        private final int target;
        private final int level;
        private final int internalFormat;
        private final int width;
        private final int height;
        private final int format;
        private final int type;
        private final ByteBuffer data;
        /**
         * GL texture name set by execute(); it is -1 before then.
         */
        private int textureId = -1;

        public TextureUploadCommand(int target, int level, int internalFormat,
                                   int width, int height, int format, int type,
                                   ByteBuffer data) {
            super(GPUCommandType.TEXTURE_UPLOAD, 4);
            this.target = target;
            this.level = level;
            this.internalFormat = internalFormat;
            this.width = width;
            this.height = height;
            this.format = format;
            this.type = type;
            this.data = data;
        }

        @Override
        public void execute() throws Exception {
            textureId = GL11.glGenTextures();
            GL11.glBindTexture(target, textureId);
            // The border is always 0. Pixels are read according to format and type; for example,
            // 256x256 RGBA with unsigned bytes reads 256*256*4 = 262144 bytes.
            GL11.glTexImage2D(target, level, internalFormat, width, height, 0, format, type, data);
            // Every upload sets linear filtering in both directions and clamps to the edge on S
            // and T, so this command cannot choose other sampling.
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glBindTexture(target, 0);
        }

        public int getTextureId() {
            return textureId;
        }
    }

    /**
     * Command to compile shader
     */
    public static class ShaderCompileCommand extends GPUCommand {
        private final int shaderType;
        private final String source;
        private int shaderId = -1;
        /**
         * Stays null unless compilation failed.
         */
        private String errorLog = null;

        public ShaderCompileCommand(int shaderType, String source) {
            super(GPUCommandType.SHADER_COMPILE, 3);
            this.shaderType = shaderType;
            this.source = source;
        }

        @Override
        public void execute() throws Exception {
            shaderId = GL20.glCreateShader(shaderType);
            GL20.glShaderSource(shaderId, source);
            GL20.glCompileShader(shaderId);

            // The log is read before the shader is deleted because it belongs to the shader
            // object. Resetting shaderId to -1 keeps getShaderId from returning a deleted name,
            // and the log is kept both in the exception and for getErrorLog.
            if (GL20.glGetShaderi(shaderId, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                errorLog = GL20.glGetShaderInfoLog(shaderId);
                GL20.glDeleteShader(shaderId);
                shaderId = -1;
                throw new RuntimeException("Shader compilation failed: " + errorLog);
            }
        }

        public int getShaderId() {
            return shaderId;
        }

        public String getErrorLog() {
            return errorLog;
        }
    }

    /**
     * Command for mesh generation using compute shaders
     */
    public static class MeshGenerationCommand extends GPUCommand {
        /**
         * GL names of an existing compute program and two storage buffers; this class neither
         * creates nor deletes them.
         */
        private final int computeProgram;
        private final int inputBuffer;
        private final int outputBuffer;
        private final int workGroupsX;
        private final int workGroupsY;
        private final int workGroupsZ;

        public MeshGenerationCommand(int computeProgram, int inputBuffer, int outputBuffer,
                                   int workGroupsX, int workGroupsY, int workGroupsZ) {
            super(GPUCommandType.MESH_GENERATION, 6);
            this.computeProgram = computeProgram;
            this.inputBuffer = inputBuffer;
            this.outputBuffer = outputBuffer;
            this.workGroupsX = workGroupsX;
            this.workGroupsY = workGroupsY;
            this.workGroupsZ = workGroupsZ;
        }

        @Override
        public void execute() throws Exception {
            GL20.glUseProgram(computeProgram);
            // Input is bound to storage binding 0 and output to binding 1, so the shader's storage
            // blocks must declare those bindings.
            GL43.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, inputBuffer);
            GL43.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, outputBuffer);
            // Launches X*Y*Z work groups, for example 4, 4, 1 gives 16. The number of threads in
            // each group comes from the shader's local size.
            GL43.glDispatchCompute(workGroupsX, workGroupsY, workGroupsZ);
            // The barrier makes this dispatch's storage writes visible to later shader reads.
            // Bindings 0 and 1 stay in place after the program is unbound.
            GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
            GL20.glUseProgram(0);
        }
    }

    /**
     * Command to execute compute shader
     */
    public static class ComputeShaderCommand extends GPUCommand {
        private final int program;
        private final int workGroupsX;
        private final int workGroupsY;
        private final int workGroupsZ;
        /**
         * Optional hook that runs after the program is bound and before the dispatch, for example
         * to set uniforms, which need the program to be current; null skips it.
         */
        private final Runnable setupCallback;

        public ComputeShaderCommand(int program, int workGroupsX, int workGroupsY, int workGroupsZ) {
            this(program, workGroupsX, workGroupsY, workGroupsZ, null);
        }

        public ComputeShaderCommand(int program, int workGroupsX, int workGroupsY, int workGroupsZ,
                                   Runnable setupCallback) {
            super(GPUCommandType.COMPUTE_SHADER, 7);
            this.program = program;
            this.workGroupsX = workGroupsX;
            this.workGroupsY = workGroupsY;
            this.workGroupsZ = workGroupsZ;
            this.setupCallback = setupCallback;
        }

        @Override
        public void execute() throws Exception {
            GL20.glUseProgram(program);
            
            if (setupCallback != null) {
                setupCallback.run();
            }

            GL43.glDispatchCompute(workGroupsX, workGroupsY, workGroupsZ);
            // Waits on every barrier bit, not only shader storage as MeshGenerationCommand does,
            // which covers whatever the callback bound or the shader wrote.
            GL43.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
            
            GL20.glUseProgram(0);
        }
    }

    /**
     * Command for multi-draw indirect rendering
     */
    public static class IndirectRenderCommand extends GPUCommand {
        private final int vao;
        private final int indirectBuffer;
        /**
         * Number of indirect draw records read from the buffer.
         */
        private final int drawCount;
        /**
         * Bytes between records; 0 means tightly packed 20-byte records of five unsigned ints
         * each.
         */
        private final int stride;

        public IndirectRenderCommand(int vao, int indirectBuffer, int drawCount, int stride) {
            super(GPUCommandType.RENDER_COMMAND, 8);
            this.vao = vao;
            this.indirectBuffer = indirectBuffer;
            this.drawCount = drawCount;
            this.stride = stride;
        }

        @Override
        public void execute() throws Exception {
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, indirectBuffer);
            // Offset 0L starts reading at the first byte of the bound indirect buffer. Every draw
            // uses triangles and 32-bit indices from the element buffer recorded in the VAO.
            GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, drawCount, stride);
            GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, 0);
            GL30.glBindVertexArray(0);
        }
    }

    /**
     * Command to cleanup GPU resources
     */
    public static class MemoryCleanupCommand extends GPUCommand {
        private final int[] buffers;
        private final int[] textures;
        private final int[] programs;

        public MemoryCleanupCommand(int[] buffers, int[] textures, int[] programs) {
            super(GPUCommandType.MEMORY_CLEANUP, 1);
            // Null arrays become empty arrays so execute() can loop with no null checks; for
            // example, createBufferCleanup leaves textures and programs empty.
            this.buffers = buffers != null ? buffers : new int[0];
            this.textures = textures != null ? textures : new int[0];
            this.programs = programs != null ? programs : new int[0];
        }

        @Override
        public void execute() throws Exception {
            for (int buffer : buffers) {
                // -1 is skipped, the same value the creating commands above hold before their
                // execute() runs.
                if (buffer != -1) {
                    GL15.glDeleteBuffers(buffer);
                }
            }
            
            for (int texture : textures) {
                if (texture != -1) {
                    GL11.glDeleteTextures(texture);
                }
            }
            
            for (int program : programs) {
                if (program != -1) {
                    GL20.glDeleteProgram(program);
                }
            }
        }
    }

    /**
     * Command for synchronization operations
     */
    public static class SyncCommand extends GPUCommand {
        private final int barriers;
        private final boolean flushCommands;

        /**
         * barriers is a glMemoryBarrier bit mask, where 0 skips the barrier; flushCommands adds a
         * flush and a finish.
         */
        public SyncCommand(int barriers, boolean flushCommands) {
            super(GPUCommandType.SYNC_OPERATION, 9);
            this.barriers = barriers;
            this.flushCommands = flushCommands;
        }

        /**
         * Default: every barrier bit, then flush and finish.
         */
        public SyncCommand() {
            this(GL42.GL_ALL_BARRIER_BITS, true);
        }

        @Override
        public void execute() throws Exception {
            if (barriers != 0) {
                GL43.glMemoryBarrier(barriers);
            }
            
            // glFinish blocks the calling thread until every earlier GL command has completed, so
            // this path stalls the CPU. Passing false limits the command to the barrier.
            if (flushCommands) {
                GL11.glFlush();
                GL11.glFinish();
            }
        }
    }

    /**
     * Command for asynchronous pixel transfer
     */
    public static class AsyncPixelTransferCommand extends GPUCommand {
        /**
         * The PBO must already hold the pixels, and the texture must already have level-0 storage
         * of at least width x height.
         */
        private final int pbo;
        private final int texture;
        private final int width;
        private final int height;
        private final int format;
        private final int type;

        public AsyncPixelTransferCommand(int pbo, int texture, int width, int height,
                                       int format, int type) {
            super(GPUCommandType.BUFFER_UPLOAD, 4);
            this.pbo = pbo;
            this.texture = texture;
            this.width = width;
            this.height = height;
            this.format = format;
            this.type = type;
        }

        @Override
        public void execute() throws Exception {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            // While an unpack buffer is bound, the final 0L is a byte offset into the PBO rather
            // than a client pointer, so the pixels are read from the PBO's first byte into the
            // region starting at 0,0.
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height, format, type, 0L);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            // Unbinding the PBO matters because while it stays bound, later uploads from client
            // memory would have their pointers read as PBO offsets.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        }
    }

    /**
     * Utility methods for creating common commands
     */
    public static class Factory {
        public static BufferUploadCommand createVertexBufferUpload(FloatBuffer vertices) {
            // The size is the remaining floats times 4 bytes, so 300 floats give a 1200-byte
            // direct buffer. put consumes the source and leaves the position of vertices at its
            // limit.
            ByteBuffer data = ByteBuffer.allocateDirect(vertices.remaining() * 4).order(ByteOrder.nativeOrder());
            // Writing through the view leaves this buffer's position at 0, so it is already ready to read
            data.asFloatBuffer().put(vertices);
            return new BufferUploadCommand(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        }

        public static BufferUploadCommand createIndexBufferUpload(IntBuffer indices) {
            ByteBuffer data = ByteBuffer.allocateDirect(indices.remaining() * 4).order(ByteOrder.nativeOrder());
            // Same layout as the vertex path, 4 bytes per int in native order, with the target
            // buffer left at position 0 and the source advanced to its limit.
            data.asIntBuffer().put(indices);
            return new BufferUploadCommand(GL15.GL_ELEMENT_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        }

        public static TextureUploadCommand createTexture2DUpload(int width, int height, ByteBuffer data) {
            // Fixes level 0, 8-bit RGBA storage and unsigned-byte RGBA input, so data must hold
            // width*height*4 bytes; for example, 64x64 needs 16384.
            return new TextureUploadCommand(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height,
                                          GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
        }

        public static ShaderCompileCommand createVertexShader(String source) {
            return new ShaderCompileCommand(GL20.GL_VERTEX_SHADER, source);
        }

        public static ShaderCompileCommand createFragmentShader(String source) {
            return new ShaderCompileCommand(GL20.GL_FRAGMENT_SHADER, source);
        }

        public static ShaderCompileCommand createComputeShader(String source) {
            return new ShaderCompileCommand(GL43.GL_COMPUTE_SHADER, source);
        }

        /**
         * Varargs accepts one id or many. Passing none gives an empty array, so execute() does
         * nothing.
         */
        public static MemoryCleanupCommand createBufferCleanup(int... buffers) {
            return new MemoryCleanupCommand(buffers, null, null);
        }

        public static MemoryCleanupCommand createTextureCleanup(int... textures) {
            return new MemoryCleanupCommand(null, textures, null);
        }

        public static MemoryCleanupCommand createProgramCleanup(int... programs) {
            return new MemoryCleanupCommand(null, null, programs);
        }
    }
}
