package com.dordato.forge.optimization.server;

import com.dordato.forge.optimization.server.SimplifiedMeshSystem.SimplifiedBlockType;

import net.minecraft.world.phys.AABB;

/**
 * Quad simplificado para meshes otimizadas
 * Representa uma face de bloco com dados mínimos
 */
public class SimplifiedQuad {
    
    // Dados do quad (otimizados para memória)
    private float x, y, z;              // Posição
    private int color;                  // Cor
    private SimplifiedBlockType blockType; // Tipo de bloco
    private AABB collisionBounds;       // Bounds para collision
    private boolean hasCollision;       // Se tem collision
    
    // Tamanho estimado para memory tracking
    public static final int ESTIMATED_SIZE_BYTES = 64; // ~64 bytes por quad
    
    public SimplifiedQuad() {
        this.blockType = SimplifiedBlockType.SOLID;
        this.hasCollision = true;
    }
    
    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public void setColor(int color) {
        this.color = color;
    }
    
    public void setBlockType(SimplifiedBlockType blockType) {
        this.blockType = blockType;
        this.hasCollision = (blockType == SimplifiedBlockType.SOLID || 
                           blockType == SimplifiedBlockType.TRANSPARENT_SOLID);
    }
    
    public void setCollisionBounds(AABB bounds) {
        this.collisionBounds = bounds;
    }
    
    // Getters
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public int getColor() { return color; }
    public SimplifiedBlockType getBlockType() { return blockType; }
    public AABB getCollisionBounds() { return collisionBounds; }
    public boolean hasCollision() { return hasCollision; }
    
    /**
     * Verifica se o quad intersecta com uma área
     */
    public boolean intersects(AABB area) {
        if (collisionBounds == null) {
            // Criar bounds baseado na posição
            final AABB quadBounds = new AABB(x, y, z, x + 1.0f, y + 1.0f, z + 1.0f);
            return quadBounds.m_82381_(area);
        }
        
        return collisionBounds.m_82381_(area);
    }
    
    /**
     * Reseta o quad para reutilização no pool
     */
    public void reset() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
        this.color = 0xFFFFFFFF; // Branco opaco
        this.blockType = SimplifiedBlockType.SOLID;
        this.collisionBounds = null;
        this.hasCollision = true;
    }
    
    /**
     * Cria uma cópia do quad
     */
    public SimplifiedQuad copy() {
        final SimplifiedQuad copy = new SimplifiedQuad();
        copy.setPosition(this.x, this.y, this.z);
        copy.setColor(this.color);
        copy.setBlockType(this.blockType);
        copy.setCollisionBounds(this.collisionBounds);
        return copy;
    }
    
    @Override
    public String toString() {
        return String.format("SimplifiedQuad{pos=(%.1f,%.1f,%.1f), color=0x%08X, type=%s, collision=%s}",
            x, y, z, color, blockType, hasCollision);
    }
}
