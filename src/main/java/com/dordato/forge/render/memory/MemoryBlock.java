package com.dordato.forge.render.memory;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Représente un bloc de mémoire allouée.
 */
public class MemoryBlock {
    private final ByteBuffer buffer;
    private final int size;
    private final long creationTime;
    private final AtomicBoolean inUse;
    private final AtomicLong lastAccessTime;

    public MemoryBlock(ByteBuffer buffer, int size, long creationTime) {
        this.buffer = buffer;
        this.size = size;
        this.creationTime = creationTime;
        this.inUse = new AtomicBoolean(false);
        this.lastAccessTime = new AtomicLong(System.nanoTime());
    }

    /**
     * Obtient le buffer de ce bloc
     * @return ByteBuffer alloué
     */
    public ByteBuffer getBuffer() {
        updateAccessTime();
        return buffer;
    }

    /**
     * Obtient la taille du bloc
     * @return Taille en bytes
     */
    public int getSize() {
        return size;
    }

    /**
     * Obtient le timestamp de création
     * @return Timestamp en nanosecondes
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Obtient le timestamp du dernier accès
     * @return Timestamp en nanosecondes
     */
    public long getLastAccessTime() {
        return lastAccessTime.get();
    }

    /**
     * Vérifie si le bloc est en cours d'utilisation
     * @return true si en cours d'utilisation
     */
    public boolean isInUse() {
        return inUse.get();
    }

    /**
     * Marque le bloc comme en cours d'utilisation
     */
    public void markInUse() {
        inUse.set(true);
        updateAccessTime();
    }

    /**
     * Marque le bloc comme libre
     */
    public void markFree() {
        inUse.set(false);
        updateAccessTime();
    }

    /**
     * Met à jour le timestamp du dernier accès
     */
    private void updateAccessTime() {
        lastAccessTime.set(System.nanoTime());
    }

    /**
     * Calcule l'âge du bloc en nanosecondes
     * @return Âge du bloc
     */
    public long getAge() {
        return System.nanoTime() - creationTime;
    }

    /**
     * Calcule le temps depuis le dernier accès en nanosecondes
     * @return Temps depuis le dernier accès
     */
    public long getTimeSinceLastAccess() {
        return System.nanoTime() - lastAccessTime.get();
    }

    @Override
    public String toString() {
        return String.format("MemoryBlock{size=%d, inUse=%s, age=%dms}", 
                size, inUse.get(), getAge() / 1_000_000);
    }
}
