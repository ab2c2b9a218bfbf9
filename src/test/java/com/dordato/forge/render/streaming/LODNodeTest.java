package com.dordato.forge.render.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * LODNode's level changes: each level above 0 halves the surface's quads along each side (a quarter of the
 * vertices), a repeated level is no change, levels outside 0..3 are refused, a cleaned-up node keeps its level.
 */
class LODNodeTest {

    private static LODNode nodeAtFullDetail() {
        ChunkData data = new ChunkData(2, -3);
        data.generateGeometry();
        LODNode node = new LODNode(2, -3, data);
        assertEquals(16 * 16 * 6, data.getVertexCount());
        assertEquals(data.getVertexCount(), node.getLODStats().vertexCount);
        return node;
    }

    private static void assertLevel(LODNode node, int level, int vertexCount, int changes) {
        LODNode.LODStats stats = node.getLODStats();
        assertEquals(level, node.currentLODLevel, stats.toString());
        assertEquals(level, stats.lodLevel, stats.toString());
        assertEquals(vertexCount, stats.vertexCount, stats.toString());
        assertEquals(changes, stats.lodChanges, stats.toString());
    }

    @Test
    void levelChangesRebuildTheMeshAndARepeatedLevelIsNoChange() {
        LODNode node = nodeAtFullDetail();

        node.updateLOD(1);
        assertLevel(node, 1, 8 * 8 * 6, 1);
        node.updateLOD(1);
        assertLevel(node, 1, 8 * 8 * 6, 1);
        node.updateLOD(3);
        assertLevel(node, 3, 2 * 2 * 6, 2);
        node.updateLOD(0);
        assertLevel(node, 0, 16 * 16 * 6, 3);
    }

    @Test
    void levelsOutsideTheRangeAreRefusedAndCleanedUpNodesKeepTheirLevel() {
        LODNode node = nodeAtFullDetail();
        node.updateLOD(2);

        assertThrows(IllegalArgumentException.class, () -> node.updateLOD(4));
        assertThrows(IllegalArgumentException.class, () -> node.updateLOD(-1));
        assertLevel(node, 2, 4 * 4 * 6, 1);

        node.cleanup();
        node.updateLOD(1);
        assertLevel(node, 2, 4 * 4 * 6, 1);
    }
}
