// Stand-in for Minecraft 1.20.1's Level: a plain flat world computed on demand (stone below y=64, air above, build height -64..320).
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Every level reports the overworld key and a fixed spawn of (0, 64, 0), whereas Minecraft takes
 * both from the level's dimension and saved data.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(new ResourceLocation("minecraft", "dimension"),
            new ResourceLocation("minecraft", "overworld"));

    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private volatile long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }

    public long m_46467_() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    public ResourceKey<Level> m_46472_() {
        return OVERWORLD;
    }

    public BlockPos m_220360_() {
        return new BlockPos(0, 64, 0);
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** The chunks loaded so far. */
    public Iterable<LevelChunk> loadedChunks() {
        return chunks.values();
    }
}
