/*
 * Turns block data into small binary packets and reads them back. Each packet has a one-byte
 * compression flag, then a body that, once decompressed, starts with a version byte and a type
 * byte, followed by fields for that type. Chunk packets read voxels from the chunk storage, skip
 * air, and pack each block into six bytes with chunk-relative x and z. Every create method passes
 * its bytes through compressIfBeneficial, and parsePacket reverses this with decompressIfNecessary
 * before choosing a parser by type byte. Per-player state records which chunks each registered
 * player has been sent, and atomic counters gather traffic figures for getStats.
 */
package com.dordato.forge.optimization.network;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.optimization.server.OptimizedChunkStorage;
import com.dordato.forge.optimization.server.VoxelData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.Logger;

/**
 * Minimal block data streaming protocol for efficient voxel data transmission.
 * 
 * This protocol minimizes bandwidth usage by sending only essential block information
 * (position, type, metadata).
 * 
 * Key optimizations:
 * - Compact binary format for voxel data
 * - GZIP compression for larger payloads
 */
public class MinimalBlockDataProtocol {
    
    private static final Logger LOGGER = DordatoMod.LOGGER;
    
    // Protocol constants
    private static final byte PROTOCOL_VERSION = 1;
    /**
     * Type codes are written as the second byte of the decoded body, matched by the switch in
     * parsePacket and returned by each PacketData subclass from getPacketType.
     */
    private static final byte PACKET_CHUNK_DATA = 1;
    private static final byte PACKET_BLOCK_UPDATE = 2;
    private static final byte PACKET_CHUNK_UNLOAD = 3;
    private static final byte PACKET_BULK_UPDATE = 4;
    
    // Compression settings
    private static final int COMPRESSION_THRESHOLD = 256; // Compress payloads of at least 256 bytes
    /**
     * Decompression stops with an IOException once output would pass this cap, so a small gzip
     * payload cannot grow into an unbounded buffer.
     */
    private static final int MAX_DECOMPRESSED_SIZE = 16 * 1024 * 1024; // Far above a full chunk's block data
    
    /**
     * Only createChunkDataPacket reads from this storage; the other packets are built from the
     * caller's arguments.
     */
    private final OptimizedChunkStorage chunkStorage;
    /**
     * Keyed by player id and held in a ConcurrentHashMap, so players can register, unregister and
     * be queried from different threads.
     */
    private final Map<Integer, ClientState> clientStates;
    
    // Statistics
    private final AtomicLong totalBytesSent;
    private final AtomicLong totalBytesReceived;
    private final AtomicLong totalPacketsSent;
    private final AtomicLong totalPacketsReceived;
    /**
     * Grows only when the gzip output, flag byte included, is shorter than the raw bytes, by the
     * difference between the two.
     */
    private final AtomicLong compressionSavings;
    
    public MinimalBlockDataProtocol(OptimizedChunkStorage chunkStorage) {
        this.chunkStorage = chunkStorage;
        this.clientStates = new ConcurrentHashMap<>();
        
        this.totalBytesSent = new AtomicLong(0);
        this.totalBytesReceived = new AtomicLong(0);
        this.totalPacketsSent = new AtomicLong(0);
        this.totalPacketsReceived = new AtomicLong(0);
        this.compressionSavings = new AtomicLong(0);
        
        LOGGER.info("MinimalBlockDataProtocol initialized");
    }
    
    /**
     * Register a client for protocol communication.
     */
    public void registerClient(int playerId) {
        // Registering an id that is already present replaces its state, which clears the set of
        // chunks known for that player.
        clientStates.put(playerId, new ClientState(playerId));
        LOGGER.debug("Registered client {} for block data streaming", playerId);
    }
    
    /**
     * Unregister a client from protocol communication.
     */
    public void unregisterClient(int playerId) {
        // Removing an unknown id does nothing, and in that case no log line is written.
        ClientState removed = clientStates.remove(playerId);
        if (removed != null) {
            LOGGER.debug("Unregistered client {} from block data streaming", playerId);
        }
    }
    
    /**
     * Create a chunk data packet with minimal block information.
     */
    public byte[] createChunkDataPacket(int playerId, int chunkX, int chunkZ) {
        try {
            // A player must be registered first; without state there is nowhere to record the sent
            // chunk, so null is returned before storage is touched.
            ClientState clientState = clientStates.get(playerId);
            if (clientState == null) {
                LOGGER.warn("Attempted to create chunk data packet for unregistered client {}", playerId);
                return null;
            }
            
            // Get chunk data from storage
            List<VoxelData> voxels = chunkStorage.getChunkVoxels(chunkX, chunkZ);
            List<MinimalBlockData> minimalBlocks = new ArrayList<>();
            
            // Convert to minimal block data
            for (VoxelData voxel : voxels) {
                // Air is left out entirely, so the receiver must treat any position missing from
                // the list as air.
                if (!voxel.isAir()) { // Only send non-air blocks
                    // Masking with 0xF keeps the low four bits, so world x = -3 becomes 13 and x =
                    // 18 becomes 2, which always fits the 4-bit fields packed later.
                    minimalBlocks.add(new MinimalBlockData(
                        voxel.getX() & 0xF, // Relative to chunk
                        voxel.getY(),
                        voxel.getZ() & 0xF, // Relative to chunk
                        voxel.getBlockType(),
                        voxel.getMetadata()
                    ));
                }
            }
            
            // Create packet
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // Header
            dos.writeByte(PROTOCOL_VERSION);
            dos.writeByte(PACKET_CHUNK_DATA);
            dos.writeInt(chunkX);
            dos.writeInt(chunkZ);
            // The count goes in before the blocks so the parser knows how many six-byte entries to
            // read; the header is 14 bytes.
            dos.writeInt(minimalBlocks.size());
            
            // Block data
            for (MinimalBlockData block : minimalBlocks) {
                writeMinimalBlockData(dos, block);
            }
            
            // Closing flushes the DataOutputStream so that toByteArray sees every byte written.
            dos.close();
            byte[] rawData = baos.toByteArray();
            
            // Compress if beneficial
            byte[] finalData = compressIfBeneficial(rawData);
            
            // Mark chunk as known to client
            clientState.addKnownChunk(chunkX, chunkZ);
            
            // Update statistics
            totalBytesSent.addAndGet(finalData.length);
            totalPacketsSent.incrementAndGet();
            
            return finalData;
            
        } catch (IOException e) {
            // Any IOException gives null, and the counters are not changed because they are
            // updated only after success.
            LOGGER.error("Failed to create chunk data packet for chunk ({}, {})", chunkX, chunkZ, e);
            return null;
        }
    }
    
    /**
     * Create a block update packet for a single block change.
     */
    public byte[] createBlockUpdatePacket(int x, int y, int z, short blockType, byte metadata) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // Header
            dos.writeByte(PROTOCOL_VERSION);
            // This body is 17 bytes, always under the compression threshold, so the result is
            // always 18 bytes with a zero flag.
            dos.writeByte(PACKET_BLOCK_UPDATE);
            dos.writeInt(x);
            dos.writeInt(y);
            dos.writeInt(z);
            dos.writeShort(blockType);
            dos.writeByte(metadata);
            
            dos.close();
            // Adds the compression flag expected by parsePacket
            byte[] data = compressIfBeneficial(baos.toByteArray());
            
            // Update statistics
            totalBytesSent.addAndGet(data.length);
            totalPacketsSent.incrementAndGet();
            
            return data;
            
        } catch (IOException e) {
            LOGGER.error("Failed to create block update packet for position ({}, {}, {})", x, y, z, e);
            return null;
        }
    }
    
    /**
     * Create a bulk block update packet for multiple block changes.
     */
    public byte[] createBulkUpdatePacket(List<BlockUpdate> updates) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // Header
            dos.writeByte(PROTOCOL_VERSION);
            dos.writeByte(PACKET_BULK_UPDATE);
            // Each update takes 15 bytes after a 6-byte header, so 16 updates give 246 bytes and
            // are sent plain, while 17 give 261 and gzip is tried.
            dos.writeInt(updates.size());
            
            // Update data
            for (BlockUpdate update : updates) {
                dos.writeInt(update.x);
                dos.writeInt(update.y);
                dos.writeInt(update.z);
                dos.writeShort(update.blockType);
                dos.writeByte(update.metadata);
            }
            
            dos.close();
            byte[] rawData = baos.toByteArray();
            
            // Compress if beneficial
            byte[] finalData = compressIfBeneficial(rawData);
            
            // Update statistics
            totalBytesSent.addAndGet(finalData.length);
            totalPacketsSent.incrementAndGet();
            
            return finalData;
            
        } catch (IOException e) {
            LOGGER.error("Failed to create bulk update packet", e);
            return null;
        }
    }
    
    /**
     * Create a chunk unload packet.
     */
    public byte[] createChunkUnloadPacket(int chunkX, int chunkZ) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // Header
            dos.writeByte(PROTOCOL_VERSION);
            // The body is 10 bytes, so this packet always goes out as 11 bytes, flag included and
            // uncompressed.
            dos.writeByte(PACKET_CHUNK_UNLOAD);
            dos.writeInt(chunkX);
            dos.writeInt(chunkZ);
            
            dos.close();
            // Adds the compression flag expected by parsePacket
            byte[] data = compressIfBeneficial(baos.toByteArray());
            
            // Update statistics
            totalBytesSent.addAndGet(data.length);
            totalPacketsSent.incrementAndGet();
            
            return data;
            
        } catch (IOException e) {
            LOGGER.error("Failed to create chunk unload packet for chunk ({}, {})", chunkX, chunkZ, e);
            return null;
        }
    }
    
    /**
     * Parse an incoming protocol packet.
     */
    public PacketData parsePacket(byte[] data) {
        try {
            // Received bytes and packets are counted before any checks, so packets later rejected
            // for version, type or read errors still count.
            totalBytesReceived.addAndGet(data.length);
            totalPacketsReceived.incrementAndGet();
            
            // Decompress if necessary
            byte[] decompressedData = decompressIfNecessary(data);
            
            ByteArrayInputStream bais = new ByteArrayInputStream(decompressedData);
            DataInputStream dis = new DataInputStream(bais);
            
            // Read header
            byte version = dis.readByte();
            // The version is checked after decompression because it sits inside the possibly
            // compressed body, not beside the flag.
            if (version != PROTOCOL_VERSION) {
                LOGGER.warn("Received packet with unsupported version: {}", version);
                return null;
            }
            
            byte packetType = dis.readByte();
            
            switch (packetType) {
                case PACKET_CHUNK_DATA:
                    return parseChunkDataPacket(dis);
                    
                case PACKET_BLOCK_UPDATE:
                    return parseBlockUpdatePacket(dis);
                    
                case PACKET_CHUNK_UNLOAD:
                    return parseChunkUnloadPacket(dis);
                    
                case PACKET_BULK_UPDATE:
                    return parseBulkUpdatePacket(dis);
                    
                default:
                    LOGGER.warn("Received packet with unknown type: {}", packetType);
                    return null;
            }
            
        } catch (IOException e) {
            // Truncated input also ends here, since DataInputStream throws EOFException, a
            // subclass of IOException, when a read runs past the end.
            LOGGER.error("Failed to parse packet", e);
            return null;
        }
    }
    
    /**
     * Parse a chunk data packet.
     */
    private ChunkDataPacket parseChunkDataPacket(DataInputStream dis) throws IOException {
        int chunkX = dis.readInt();
        int chunkZ = dis.readInt();
        // The count is trusted as given, so the loop reads exactly that many entries or fails with
        // EOFException if the bytes run out.
        int blockCount = dis.readInt();
        
        List<MinimalBlockData> blocks = new ArrayList<>();
        for (int i = 0; i < blockCount; i++) {
            blocks.add(readMinimalBlockData(dis));
        }
        
        return new ChunkDataPacket(chunkX, chunkZ, blocks);
    }
    
    /**
     * Parse a block update packet.
     */
    private BlockUpdatePacket parseBlockUpdatePacket(DataInputStream dis) throws IOException {
        int x = dis.readInt();
        int y = dis.readInt();
        int z = dis.readInt();
        short blockType = dis.readShort();
        byte metadata = dis.readByte();
        
        return new BlockUpdatePacket(x, y, z, blockType, metadata);
    }
    
    /**
     * Parse a bulk update packet.
     */
    private BulkUpdatePacket parseBulkUpdatePacket(DataInputStream dis) throws IOException {
        // Entries follow in the order the writer produced them: three ints, a short and a byte, 15
        // bytes in all.
        int updateCount = dis.readInt();
        
        List<BlockUpdate> updates = new ArrayList<>();
        for (int i = 0; i < updateCount; i++) {
            int x = dis.readInt();
            int y = dis.readInt();
            int z = dis.readInt();
            short blockType = dis.readShort();
            byte metadata = dis.readByte();
            
            updates.add(new BlockUpdate(x, y, z, blockType, metadata));
        }
        
        return new BulkUpdatePacket(updates);
    }
    
    /**
     * Parse a chunk unload packet.
     */
    private ChunkUnloadPacket parseChunkUnloadPacket(DataInputStream dis) throws IOException {
        int chunkX = dis.readInt();
        int chunkZ = dis.readInt();
        
        return new ChunkUnloadPacket(chunkX, chunkZ);
    }
    
    /**
     * Write minimal block data to output stream.
     */
    private void writeMinimalBlockData(DataOutputStream dos, MinimalBlockData block) throws IOException {
        // Pack coordinates into single byte (4 bits each for chunk-relative x,z)
        byte packedCoords = (byte) ((block.x << 4) | block.z);
        // For x = 12 and z = 3 the packed byte is 0xC3; x and z must already be within 0 to 15, or
        // their bits would overlap.
        dos.writeByte(packedCoords);
        // y is written as a 16-bit value, so only the low 16 bits of the int reach the stream.
        dos.writeShort(block.y);
        dos.writeShort(block.blockType);
        dos.writeByte(block.metadata);
    }
    
    /**
     * Read minimal block data from input stream.
     */
    private MinimalBlockData readMinimalBlockData(DataInputStream dis) throws IOException {
        byte packedCoords = dis.readByte();
        // The byte is signed, so 0xC3 reads as -61 and the shift fills with ones; masking with 0xF
        // then recovers 12.
        int x = (packedCoords >> 4) & 0xF;
        int z = packedCoords & 0xF;
        short y = dis.readShort();
        short blockType = dis.readShort();
        byte metadata = dis.readByte();
        
        return new MinimalBlockData(x, y, z, blockType, metadata);
    }
    
    /**
     * Compress data if it's beneficial to do so.
     */
    private byte[] compressIfBeneficial(byte[] data) {
        // Small payloads skip gzip because its header and trailer alone would often outweigh any
        // savings.
        if (data.length < COMPRESSION_THRESHOLD) {
            // Return uncompressed with flag
            byte[] uncompressed = new byte[data.length + 1];
            uncompressed[0] = 0; // 0 = uncompressed
            System.arraycopy(data, 0, uncompressed, 1, data.length);
            return uncompressed;
        }
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Write compression flag
            baos.write(1); // 1 = compressed
            
            // Compress data
            GZIPOutputStream gzos = new GZIPOutputStream(baos);
            gzos.write(data);
            // Closing the gzip stream writes its trailer; reading the array before this would give
            // an incomplete stream.
            gzos.close();
            
            byte[] compressed = baos.toByteArray();
            
            // Only use compressed version if it's actually smaller
            if (compressed.length < data.length) {
                compressionSavings.addAndGet(data.length - compressed.length);
                return compressed;
            } else {
                // Create uncompressed packet with flag
                byte[] uncompressed = new byte[data.length + 1];
                uncompressed[0] = 0; // 0 = uncompressed
                System.arraycopy(data, 0, uncompressed, 1, data.length);
                return uncompressed;
            }
            
        } catch (IOException e) {
            LOGGER.error("Failed to compress data", e);
            // Return uncompressed with flag
            byte[] uncompressed = new byte[data.length + 1];
            uncompressed[0] = 0; // 0 = uncompressed
            System.arraycopy(data, 0, uncompressed, 1, data.length);
            return uncompressed;
        }
    }
    
    /**
     * Decompress data if it's compressed.
     */
    private byte[] decompressIfNecessary(byte[] data) {
        if (data.length == 0) {
            return data;
        }
        
        byte compressionFlag = data[0];
        // The first byte is taken as the flag and the rest copied, so every packet from the create
        // methods loses exactly its prefix here.
        byte[] actualData = new byte[data.length - 1];
        System.arraycopy(data, 1, actualData, 0, actualData.length);
        
        // Only a zero flag means plain data; any other flag value is handed to gzip.
        if (compressionFlag == 0) {
            // Uncompressed
            return actualData;
        }
        
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(actualData);
            GZIPInputStream gzis = new GZIPInputStream(bais);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gzis.read(buffer)) != -1) {
                // The check runs before each write, so the buffer never holds more than
                // MAX_DECOMPRESSED_SIZE bytes.
                if (baos.size() + len > MAX_DECOMPRESSED_SIZE) {
                    throw new IOException("Decompressed packet exceeds " + MAX_DECOMPRESSED_SIZE + " bytes");
                }
                baos.write(buffer, 0, len);
            }
            gzis.close();
            
            return baos.toByteArray();
            
        } catch (IOException e) {
            LOGGER.error("Failed to decompress data", e);
            // On failure the bytes after the flag are returned still compressed, and parsePacket
            // then reads them as a header.
            return actualData; // Return without the flag byte if decompression fails
        }
    }
    
    /**
     * Check if a client knows about a specific chunk.
     */
    public boolean clientKnowsChunk(int playerId, int chunkX, int chunkZ) {
        ClientState clientState = clientStates.get(playerId);
        // An unregistered player is reported as knowing no chunks rather than causing an error.
        return clientState != null && clientState.knowsChunk(chunkX, chunkZ);
    }
    
    /**
     * Mark a chunk as unloaded for a client.
     */
    public void markChunkUnloadedForClient(int playerId, int chunkX, int chunkZ) {
        ClientState clientState = clientStates.get(playerId);
        if (clientState != null) {
            // Only the known-chunk record changes; no unload packet is built here, so callers pair
            // this with createChunkUnloadPacket as needed.
            clientState.removeKnownChunk(chunkX, chunkZ);
        }
    }
    
    /**
     * Get protocol statistics.
     */
    public ProtocolStats getStats() {
        // Each counter is read on its own, so under concurrent traffic the values may come from
        // slightly different moments.
        return new ProtocolStats(
            totalPacketsSent.get(),
            totalPacketsReceived.get(),
            totalBytesSent.get(),
            totalBytesReceived.get(),
            compressionSavings.get(),
            clientStates.size()
        );
    }
    
    /**
     * Log the number of active clients.
     */
    public void performCleanup() {
        LOGGER.debug("Protocol cleanup - {} active clients", clientStates.size());
    }
    
    // Data classes
    
    private static class ClientState {
        private final int playerId;
        /**
         * The value is the time of the latest add for that chunk; presence of the key is what
         * knowsChunk tests.
         */
        private final Map<Long, Long> knownChunks; // chunk key -> timestamp
        
        public ClientState(int playerId) {
            this.playerId = playerId;
            this.knownChunks = new ConcurrentHashMap<>();
        }
        
        public void addKnownChunk(int chunkX, int chunkZ) {
            // Masking z stops a negative z from sign-extending over x's upper 32 bits, so x = 1, z
            // = -1 gives 0x00000001FFFFFFFF, distinct from x = -1.
            long chunkKey = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
            knownChunks.put(chunkKey, System.currentTimeMillis());
        }
        
        public void removeKnownChunk(int chunkX, int chunkZ) {
            long chunkKey = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
            knownChunks.remove(chunkKey);
        }
        
        public boolean knowsChunk(int chunkX, int chunkZ) {
            long chunkKey = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
            return knownChunks.containsKey(chunkKey);
        }
    }
    
    /**
     * Coordinates are chunk-relative for x and z, in the range 0 to 15, while y is whatever the
     * writer passed after its 16-bit round trip.
     */
    public static class MinimalBlockData {
        public final int x, y, z;
        public final short blockType;
        public final byte metadata;
        
        public MinimalBlockData(int x, int y, int z, short blockType, byte metadata) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockType = blockType;
            this.metadata = metadata;
        }
    }
    
    /**
     * Unlike MinimalBlockData, these coordinates are full ints and travel unpacked, 15 bytes per
     * entry.
     */
    public static class BlockUpdate {
        public final int x, y, z;
        public final short blockType;
        public final byte metadata;
        
        public BlockUpdate(int x, int y, int z, short blockType, byte metadata) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockType = blockType;
            this.metadata = metadata;
        }
    }
    
    // Packet data classes
    
    public static abstract class PacketData {
        /**
         * Lets a receiver branch on the same type codes used on the wire, without instanceof
         * checks.
         */
        public abstract byte getPacketType();
    }
    
    public static class ChunkDataPacket extends PacketData {
        public final int chunkX, chunkZ;
        /**
         * Holds only non-air blocks, in the order the storage returned them.
         */
        public final List<MinimalBlockData> blocks;
        
        public ChunkDataPacket(int chunkX, int chunkZ, List<MinimalBlockData> blocks) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.blocks = blocks;
        }
        
        @Override
        public byte getPacketType() { return PACKET_CHUNK_DATA; }
    }
    
    public static class BlockUpdatePacket extends PacketData {
        public final int x, y, z;
        public final short blockType;
        public final byte metadata;
        
        public BlockUpdatePacket(int x, int y, int z, short blockType, byte metadata) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockType = blockType;
            this.metadata = metadata;
        }
        
        @Override
        public byte getPacketType() { return PACKET_BLOCK_UPDATE; }
    }
    
    public static class BulkUpdatePacket extends PacketData {
        public final List<BlockUpdate> updates;
        
        public BulkUpdatePacket(List<BlockUpdate> updates) {
            this.updates = updates;
        }
        
        @Override
        public byte getPacketType() { return PACKET_BULK_UPDATE; }
    }
    
    public static class ChunkUnloadPacket extends PacketData {
        public final int chunkX, chunkZ;
        
        public ChunkUnloadPacket(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
        
        @Override
        public byte getPacketType() { return PACKET_CHUNK_UNLOAD; }
    }
    
    public static class ProtocolStats {
        public final long packetsSent;
        public final long packetsReceived;
        public final long bytesSent;
        public final long bytesReceived;
        public final long compressionSavings;
        public final int activeClients;
        
        public ProtocolStats(long packetsSent, long packetsReceived, long bytesSent, long bytesReceived,
                           long compressionSavings, int activeClients) {
            this.packetsSent = packetsSent;
            this.packetsReceived = packetsReceived;
            this.bytesSent = bytesSent;
            this.bytesReceived = bytesReceived;
            this.compressionSavings = compressionSavings;
            this.activeClients = activeClients;
        }
        
        public double getCompressionRatio() {
            // Gives the share of bytes saved out of what would have been sent without gzip; 600
            // bytes sent and 400 saved give 0.4, printed as 40.0%.
            return compressionSavings > 0 ? (double) compressionSavings / (bytesSent + compressionSavings) : 0.0;
        }
        
        @Override
        public String toString() {
            // The ratio is scaled by 100 here, so the percent sign applies to a value between 0
            // and 100.
            return String.format("ProtocolStats{sent=%d packets (%d bytes), received=%d packets (%d bytes), " +
                               "compression=%.1f%%, clients=%d}",
                               packetsSent, bytesSent, packetsReceived, bytesReceived,
                               getCompressionRatio() * 100, activeClients);
        }
    }
}
