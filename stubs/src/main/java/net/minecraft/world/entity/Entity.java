// Stand-in for Minecraft 1.20.1's Entity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft, a new entity starts at the level's m_220360_ position instead of the origin.
 */
public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private volatile BlockPos position;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.position = level.m_220360_();
    }

    public UUID m_20148_() {
        return uuid;
    }

    public BlockPos m_20183_() {
        return position;
    }

    public void setPos(BlockPos position) {
        this.position = position;
    }

    public abstract Component m_7755_();

    public Level m_9236_() {
        return level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }
}
