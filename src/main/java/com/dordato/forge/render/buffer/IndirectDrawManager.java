/*
 * Queues non-indexed and indexed triangle draw commands in two lists until flushDrawCommands
 * writes each list into the shared command buffer through a BufferWriter. It then binds the writer
 * and issues one OpenGL multi-draw indirect call per non-empty list, arrays before elements. A
 * list is cleared only after its draw call has been issued. setCommandBuffer must be called before
 * flushing; without a buffer, the queued commands stay pending and an error is logged.
 * drawIndirect and drawElementsIndirect bypass the queues and draw from a buffer the caller has
 * already filled.
 */
package com.dordato.forge.render.buffer;

import com.dordato.forge.DordatoMod;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL43;

public class IndirectDrawManager {

    /**
     * Commands for glMultiDrawArraysIndirect, kept in the order they were added, which is also the
     * order they are drawn.
     */
    private final List<DrawCommand> pendingCommands = new ArrayList<>();
    private final List<DrawElementsCommand> pendingElementsCommands = new ArrayList<>();

    /**
     * Destination of flushed commands; null until setCommandBuffer is called and again after
     * shutdown.
     */
    private PersistentBuffer commandBuffer;
    private int maxCommands = 1000;

    /**
     * Only logs; no GL state or buffer is created here, so the command buffer still has to be
     * supplied separately.
     */
    public void initialize() {
        DordatoMod.LOGGER.info("Initializing Indirect Draw Manager...");
        DordatoMod.LOGGER.info("Indirect Draw Manager initialized");
    }

    public void addDrawCommand(int vertexCount, int instanceCount, int firstVertex, int baseInstance) {
        pendingCommands.add(new DrawCommand(vertexCount, instanceCount, firstVertex, baseInstance));
    }

    public void addDrawElementsCommand(int indexCount, int instanceCount, int firstIndex,
                                       int baseVertex, int baseInstance) {
        pendingElementsCommands.add(new DrawElementsCommand(indexCount, instanceCount,
                firstIndex, baseVertex, baseInstance));
    }

    /**
     * The two kinds go through separate draw calls because they use different GL command layouts,
     * so the arrays batch is drawn before any indexed batch.
     */
    public void flushDrawCommands() {
        if (!pendingCommands.isEmpty()) {
            executeDrawArraysIndirect();
        }

        if (!pendingElementsCommands.isEmpty()) {
            executeDrawElementsIndirect();
        }
    }

    private void executeDrawArraysIndirect() {
        BufferWriter writer = writeDrawCommands();
        // A null writer means there is no command buffer; returning before clear keeps the
        // commands queued for a later flush.
        if (writer == null) {
            return;
        }

        writer.bind();

        // The stride is 0, so GL reads the commands as tightly packed (16 bytes each for arrays).
        // For example, if the writer wrote 48 bytes for three commands and the write offset is now
        // 148, GL reads from byte 100.
        GL43.glMultiDrawArraysIndirect(
                GL43.GL_TRIANGLES,
                commandBuffer.getWriteOffset() - writer.getBytesWritten(), // where the writer began
                pendingCommands.size(),
                0
        );

        writer.unbind();

        DordatoMod.LOGGER.debug("Executed {} draw arrays commands via multi-draw indirect",
                pendingCommands.size());

        // Clearing happens after the draw, so a later addDrawCommand starts a new batch.
        pendingCommands.clear();
    }

    private void executeDrawElementsIndirect() {
        BufferWriter writer = writeDrawElementsCommands();
        if (writer == null) {
            return;
        }

        writer.bind();

        // GL_UNSIGNED_INT makes GL read 32-bit indices from the bound element buffer. With stride
        // 0, commands are packed at 20 bytes each.
        GL43.glMultiDrawElementsIndirect(
                GL43.GL_TRIANGLES,
                GL43.GL_UNSIGNED_INT,
                commandBuffer.getWriteOffset() - writer.getBytesWritten(), // where the writer began
                pendingElementsCommands.size(),
                0
        );

        writer.unbind();

        DordatoMod.LOGGER.debug("Executed {} draw elements commands via multi-draw indirect",
                pendingElementsCommands.size());

        pendingElementsCommands.clear();
    }

    private BufferWriter writeDrawCommands() {
        if (commandBuffer == null) {
            DordatoMod.LOGGER.error("Command buffer not available for indirect drawing");
            return null;
        }

        BufferWriter writer = new BufferWriter(commandBuffer);
        for (DrawCommand cmd : pendingCommands) {
            // Arguments are passed in the field order of GL's arrays indirect command: count,
            // instanceCount, first, baseInstance.
            writer.writeDrawCommand(
                    cmd.vertexCount,
                    cmd.instanceCount,
                    cmd.firstVertex,
                    cmd.baseInstance
            );
        }
        return writer;
    }

    private BufferWriter writeDrawElementsCommands() {
        if (commandBuffer == null) {
            DordatoMod.LOGGER.error("Command buffer not available for indirect drawing");
            return null;
        }

        BufferWriter writer = new BufferWriter(commandBuffer);
        for (DrawElementsCommand cmd : pendingElementsCommands) {
            // Arguments follow GL's elements indirect command order: count, instanceCount,
            // firstIndex, baseVertex, baseInstance.
            writer.writeDrawIndexedCommand(
                    cmd.indexCount,
                    cmd.instanceCount,
                    cmd.firstIndex,
                    cmd.baseVertex,
                    cmd.baseInstance
            );
        }
        return writer;
    }

    /**
     * Draws drawCount packed commands starting at byte 0 of a caller-filled buffer, leaving the
     * pending queues untouched.
     */
    public void drawIndirect(PersistentBuffer indirectBuffer, int drawCount) {
        indirectBuffer.bind();

        GL43.glMultiDrawArraysIndirect(
                GL43.GL_TRIANGLES,
                0,
                drawCount,
                0
        );

        indirectBuffer.unbind();

        DordatoMod.LOGGER.debug("Executed {} indirect draw commands", drawCount);
    }

    /**
     * Indexed counterpart of drawIndirect: commands are read from byte 0 and indices as 32-bit
     * values.
     */
    public void drawElementsIndirect(PersistentBuffer indirectBuffer, int drawCount) {
        indirectBuffer.bind();

        GL43.glMultiDrawElementsIndirect(
                GL43.GL_TRIANGLES,
                GL43.GL_UNSIGNED_INT,
                0,
                drawCount,
                0
        );

        indirectBuffer.unbind();

        DordatoMod.LOGGER.debug("Executed {} indirect draw elements commands", drawCount);
    }

    /**
     * Replaces the buffer used by later flushes; passing null makes those flushes log an error and
     * keep their commands pending.
     */
    public void setCommandBuffer(PersistentBuffer buffer) {
        this.commandBuffer = buffer;
    }

    /**
     * Takes a snapshot of the queue sizes; the total is the sum of the two, e.g. 3 arrays and 2
     * elements commands give 5.
     */
    public IndirectStats getStats() {
        return new IndirectStats(
                pendingCommands.size(),
                pendingElementsCommands.size(),
                pendingCommands.size() + pendingElementsCommands.size()
        );
    }

    public boolean hasPendingCommands() {
        return !pendingCommands.isEmpty() || !pendingElementsCommands.isEmpty();
    }

    /**
     * Discards queued commands without drawing them.
     */
    public void clearPendingCommands() {
        pendingCommands.clear();
        pendingElementsCommands.clear();
    }

    /**
     * Pending commands are dropped before the buffer reference, so nothing is left waiting for a
     * buffer that is gone.
     */
    public void shutdown() {
        DordatoMod.LOGGER.info("Shutting down Indirect Draw Manager...");
        clearPendingCommands();
        commandBuffer = null;
        DordatoMod.LOGGER.info("Indirect Draw Manager shut down");
    }

    /**
     * Immutable record of one queued non-indexed draw, copied into the command buffer at flush.
     */
    private static class DrawCommand {
        public final int vertexCount;
        public final int instanceCount;
        public final int firstVertex;
        public final int baseInstance;

        public DrawCommand(int vertexCount, int instanceCount, int firstVertex, int baseInstance) {
            this.vertexCount = vertexCount;
            this.instanceCount = instanceCount;
            this.firstVertex = firstVertex;
            this.baseInstance = baseInstance;
        }
    }

    /**
     * Immutable record of one queued indexed draw; baseVertex is added to each index fetched.
     */
    private static class DrawElementsCommand {
        public final int indexCount;
        public final int instanceCount;
        public final int firstIndex;
        public final int baseVertex;
        public final int baseInstance;

        public DrawElementsCommand(int indexCount, int instanceCount, int firstIndex,
                                   int baseVertex, int baseInstance) {
            this.indexCount = indexCount;
            this.instanceCount = instanceCount;
            this.firstIndex = firstIndex;
            this.baseVertex = baseVertex;
            this.baseInstance = baseInstance;
        }
    }

    /**
     * Read-only counts returned by getStats, taken at the moment of the call.
     */
    public static class IndirectStats {
        public final int pendingDrawCommands;
        public final int pendingElementsCommands;
        public final int totalPendingCommands;

        public IndirectStats(int pendingDrawCommands, int pendingElementsCommands, int totalPendingCommands) {
            this.pendingDrawCommands = pendingDrawCommands;
            this.pendingElementsCommands = pendingElementsCommands;
            this.totalPendingCommands = totalPendingCommands;
        }

        @Override
        public String toString() {
            return String.format("IndirectStats{drawCommands=%d, elementsCommands=%d, total=%d}",
                    pendingDrawCommands, pendingElementsCommands, totalPendingCommands);
        }
    }
}
