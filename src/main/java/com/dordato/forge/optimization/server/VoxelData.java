package com.dordato.forge.optimization.server;

/**
 * Dados simplificados de um voxel/bloco
 */
public class VoxelData {
    
    // Posição empacotada em 48 bits (16 bits por coordenada)
    private final long packedPosition;
    
    // Tipo de bloco (16 bits = 65536 tipos possíveis)
    private final short blockTypeId;
    
    // Metadata
    private final byte metadata;
    
    // Cor flat
    private final int flatColor;
    
    public VoxelData(int x, int y, int z, short blockTypeId, byte metadata, int flatColor) {
        this.packedPosition = packPosition(x, y, z);
        this.blockTypeId = blockTypeId;
        this.metadata = metadata;
        this.flatColor = flatColor;
    }
    
    public VoxelData(int x, int y, int z, short blockTypeId) {
        this(x, y, z, blockTypeId, (byte) 0, getDefaultColor(blockTypeId));
    }
    
    /**
     * Only the low 16 bits of each coordinate are kept, so values from -32768 to 32767 round-trip
     * through the getters; x=40000 reads back as -25536.
     */
    private static long packPosition(int x, int y, int z) {
        // Converte coordenadas para unsigned (0-65535)
        final long ux = x & 0xFFFF;
        final long uy = y & 0xFFFF;
        final long uz = z & 0xFFFF;
        
        // Empacota: Y (bits 32-47) | Z (bits 16-31) | X (bits 0-15)
        return (uy << 32) | (uz << 16) | ux;
    }
    
    public int getX() {
        // The short cast restores the sign, so a stored 0xFFFF reads back as -1.
        return (short) (packedPosition & 0xFFFF);
    }
    
    public int getY() {
        return (short) ((packedPosition >> 32) & 0xFFFF);
    }
    
    public int getZ() {
        return (short) ((packedPosition >> 16) & 0xFFFF);
    }
    
    public long getPackedPosition() {
        return packedPosition;
    }
    
    public short getBlockTypeId() {
        return blockTypeId;
    }
    
    public short getBlockType() {
        return blockTypeId; // Delega para blockTypeId
    }
    
    public byte getMetadata() {
        return metadata;
    }
    
    /**
     * Reseta o objeto para reutilização
     */
    public VoxelData reset() {
        // Como é imutável, criamos um novo com valores padrão
        return new VoxelData(0, 0, 0, (short) 0, (byte) 0, 0);
    }
    
    public int getFlatColor() {
        return flatColor;
    }
    
    public boolean isAir() {
        return blockTypeId == 0;
    }
    
    public boolean isSolid() {
        // Any nonzero id outside 8 to 11 counts as solid, including glass (20), which is also
        // transparent.
        return blockTypeId != 0 && !isFluid();
    }
    
    public boolean isFluid() {
        // Ids 8 to 11 are the same ones getDefaultColor maps to the water and lava colours.
        return blockTypeId == 8 || blockTypeId == 9 || blockTypeId == 10 || blockTypeId == 11;
    }
    
    public boolean isTransparent() {
        return isAir() || isFluid() || isGlass();
    }
    
    public boolean isGlass() {
        return blockTypeId == 20; // Vidro
    }
    
    /**
     * Retorna o tamanho estimado em bytes deste voxel
     */
    public static int getMemoryUsage() {
        // Counts field widths only, matching the 15-byte serialized layout.
        return 8 + 2 + 1 + 4; // long + short + byte + int = 15 bytes
    }
    
    /**
     * Posiciona este voxel em uma nova posição (já que é imutável)
     */
    public VoxelData withPosition(int x, int y, int z) {
        return new VoxelData(x, y, z, blockTypeId, metadata, flatColor);
    }
    
    /**
     * Muda o metadata deste voxel (já que é imutável)
     */
    public VoxelData withMetadata(byte newMetadata) {
        // The getters return signed values, which packPosition masks back to the same 16 bits, so
        // the position is unchanged.
        return new VoxelData(getX(), getY(), getZ(), blockTypeId, newMetadata, flatColor);
    }
    
    /**
     * Muda a cor deste voxel (já que é imutável)
     */
    public VoxelData withColor(int newColor) {
        return new VoxelData(getX(), getY(), getZ(), blockTypeId, metadata, newColor);
    }
    
    private static int getDefaultColor(short blockTypeId) {
        // Cores padrão simplificadas por tipo de bloco
        switch (blockTypeId) {
            // Colours here are ARGB with alpha in the top byte. Air is fully transparent, glass
            // (20) is half transparent at 0x80, and everything else is opaque.
            case 0: return 0x00000000; // Ar (transparente)
            case 1: return 0xFF808080; // Cinza
            case 2: return 0xFF228B22; // Verde floresta
            case 3: return 0xFF8B4513; // Marrom
            case 4: return 0xFF696969; // Cinza escuro
            case 5: return 0xFFD2691E; // Marrom chocolate
            case 6: return 0xFF32CD32; // Verde lima
            case 7: return 0xFF2F4F4F; // Cinza ardósia escuro
            case 8: case 9: return 0xFF4169E1; // Água (azul)
            case 10: case 11: return 0xFFFF4500; // Lava (laranja avermelhado)
            case 12: return 0xFFF4A460; // Bege claro
            case 13: return 0xFF708090; // Cinza ardósia
            case 14: return 0xFFFFD700; // Dourado
            case 15: return 0xFFC0C0C0; // Cinza claro
            case 16: return 0xFF2F2F2F; // Cinza muito escuro
            case 17: return 0xFF8B4513; // Marrom
            case 18: return 0xFF228B22; // Verde floresta
            case 19: return 0xFFFFFF00; // Amarelo
            case 20: return 0x80FFFFFF; // Vidro (transparente)
            default: return 0xFFDDDDDD; // Padrão (cinza claro)
        }
    }
    
    /**
     * Serializa o voxel para armazenamento
     */
    public byte[] serialize() {
        // The layout is little-endian: bytes 0-7 hold the position, 8-9 the type, 10 the metadata
        // and 11-14 the colour. Bytes 6 and 7 are always zero because packing uses only 48 bits,
        // and type 0x0102 is written as 0x02, 0x01.
        final byte[] data = new byte[15]; // 8 + 2 + 1 + 4 = 15 bytes
        
        // Posição empacotada (8 bytes)
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) (packedPosition >> (i * 8));
        }
        
        // Block type ID (2 bytes)
        data[8] = (byte) (blockTypeId & 0xFF);
        data[9] = (byte) ((blockTypeId >> 8) & 0xFF);
        
        // Metadata (1 byte)
        data[10] = metadata;
        
        // Flat color (4 bytes)
        data[11] = (byte) (flatColor & 0xFF);
        data[12] = (byte) ((flatColor >> 8) & 0xFF);
        data[13] = (byte) ((flatColor >> 16) & 0xFF);
        data[14] = (byte) ((flatColor >> 24) & 0xFF);
        
        return data;
    }
    
    /**
     * Deserializa um voxel do armazenamento
     */
    public static VoxelData deserialize(byte[] data) {
        // Only the exact 15-byte layout written by serialize is accepted.
        if (data.length != 15) {
            throw new IllegalArgumentException("Invalid voxel data length: " + data.length);
        }
        
        // Posição empacotada
        long packedPos = 0;
        for (int i = 0; i < 8; i++) {
            packedPos |= ((long) (data[i] & 0xFF)) << (i * 8);
        }
        
        // Extrair coordenadas
        final int x = (int) (packedPos & 0xFFFF);
        // These come out unsigned, 0 to 65535, but the constructor masks them again. The packed
        // value and the signed getters therefore match what was serialized.
        final int y = (int) ((packedPos >> 32) & 0xFFFF);
        final int z = (int) ((packedPos >> 16) & 0xFFFF);
        
        // Block type ID
        final short blockType = (short) ((data[8] & 0xFF) | ((data[9] & 0xFF) << 8));
        
        // Metadata
        final byte metadata = data[10];
        
        // Flat color
        final int color = (data[11] & 0xFF) | ((data[12] & 0xFF) << 8) | 
                         ((data[13] & 0xFF) << 16) | ((data[14] & 0xFF) << 24);
        
        return new VoxelData(x, y, z, blockType, metadata, color);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        VoxelData other = (VoxelData) obj;
        return packedPosition == other.packedPosition &&
               blockTypeId == other.blockTypeId &&
               metadata == other.metadata &&
               flatColor == other.flatColor;
    }
    
    @Override
    public int hashCode() {
        // XOR of the per-field hashes, consistent with equals comparing all four fields.
        return Long.hashCode(packedPosition) ^ 
               Short.hashCode(blockTypeId) ^ 
               Byte.hashCode(metadata) ^ 
               Integer.hashCode(flatColor);
    }
    
    @Override
    public String toString() {
        return String.format("VoxelData{pos=(%d,%d,%d), type=%d, meta=%d, color=0x%08X}",
            getX(), getY(), getZ(), blockTypeId, metadata, flatColor);
    }
}
