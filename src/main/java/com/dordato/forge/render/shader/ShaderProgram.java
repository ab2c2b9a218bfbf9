package com.dordato.forge.render.shader;

/**
 * A linked OpenGL shader program handed out by {@link ShaderCacheManager},
 * with the variant it serves and the uniform buffers it reads from.
 * ShaderCacheManager owns the GL program and deletes it; this wrapper never does.
 */
public class ShaderProgram {

    private final int programId;
    private final UniformBufferManager uniformBufferManager;
    private volatile ShaderVariant variant;

    public ShaderProgram(int programId, ShaderVariant variant, UniformBufferManager uniformBufferManager) {
        this.programId = programId;
        this.variant = variant;
        this.uniformBufferManager = uniformBufferManager;
    }

    /**
     * Make this program serve another variant of the same base shader.
     */
    public void setVariant(ShaderVariant variant) {
        this.variant = variant;
    }
}
