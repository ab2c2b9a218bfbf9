package com.dordato.forge.render.async;

import java.util.ArrayList;
import java.util.List;

public class MeshAttributes {

    private final List<Attribute> attributes = new ArrayList<>();
    private int stride = 0;

    /**
     * Add an attribute to the mesh layout
     * @param type Attribute type
     * @param components Number of components (e.g., 3 for vec3, 2 for vec2)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addAttribute(AttributeType type, int components) {
        attributes.add(new Attribute(type, components, stride));
        stride += components;
        return this;
    }

    /**
     * Add position attribute (3 components)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addPosition() {
        return addAttribute(AttributeType.POSITION, 3);
    }

    /**
     * Add normal attribute (3 components)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addNormal() {
        return addAttribute(AttributeType.NORMAL, 3);
    }

    /**
     * Add texture coordinate attribute (2 components)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addTexCoord() {
        return addAttribute(AttributeType.TEX_COORD, 2);
    }

    /**
     * Add color attribute (4 components)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addColor() {
        return addAttribute(AttributeType.COLOR, 4);
    }

    /**
     * Add tangent attribute (3 components)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addTangent() {
        return addAttribute(AttributeType.TANGENT, 3);
    }

    /**
     * Add bitangent attribute (3 components)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addBitangent() {
        return addAttribute(AttributeType.BITANGENT, 3);
    }

    /**
     * Add bone indices attribute (4 components for up to 4 bones)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addBoneIndices() {
        return addAttribute(AttributeType.BONE_INDICES, 4);
    }

    /**
     * Add bone weights attribute (4 components)
     * @return This MeshAttributes for method chaining
     */
    public MeshAttributes addBoneWeights() {
        return addAttribute(AttributeType.BONE_WEIGHTS, 4);
    }

    /**
     * Check if attribute exists
     * @param type Attribute type to check
     * @return True if attribute exists
     */
    public boolean hasAttribute(AttributeType type) {
        return attributes.stream().anyMatch(attr -> attr.type == type);
    }

    /**
     * Get attribute by type
     * @param type Attribute type
     * @return Attribute or null if not found
     */
    public Attribute getAttribute(AttributeType type) {
        return attributes.stream()
                .filter(attr -> attr.type == type)
                .findFirst()
                .orElse(null);
    }

    /**
     * Get all attributes
     * @return List of attributes
     */
    public List<Attribute> getAttributes() {
        return new ArrayList<>(attributes);
    }

    /**
     * Get total stride in floats
     * @return Stride in floats (4 bytes per float)
     */
    public int getStride() {
        return stride;
    }

    /**
     * Get stride in bytes (OpenGL)
     * @return Stride in bytes
     */
    public int getVertexSize() {
        return stride * 4; // 4 bytes per float
    }

    /**
     * Check if has position attribute
     * @return True if has position
     */
    public boolean hasPositions() {
        return hasAttribute(AttributeType.POSITION);
    }

    /**
     * Check if has normal attribute
     * @return True if has normals
     */
    public boolean hasNormals() {
        return hasAttribute(AttributeType.NORMAL);
    }

    /**
     * Check if has texture coordinate attribute
     * @return True if has texture coordinates
     */
    public boolean hasTexCoords() {
        return hasAttribute(AttributeType.TEX_COORD);
    }

    /**
     * Check if has color attribute
     * @return True if has colors
     */
    public boolean hasColors() {
        return hasAttribute(AttributeType.COLOR);
    }

    /**
     * Check if has tangent attribute
     * @return True if has tangents
     */
    public boolean hasTangents() {
        return hasAttribute(AttributeType.TANGENT);
    }

    /**
     * Check if has bone data (indices and weights)
     * @return True if has bone data
     */
    public boolean hasBoneData() {
        return hasAttribute(AttributeType.BONE_INDICES) && hasAttribute(AttributeType.BONE_WEIGHTS);
    }

    /**
     * Get offset of position attribute in floats
     * @return Position offset or -1 if not found
     */
    public int getPositionOffset() {
        Attribute attr = getAttribute(AttributeType.POSITION);
        return attr != null ? attr.offset : -1;
    }

    /**
     * Get offset of normal attribute in floats
     * @return Normal offset or -1 if not found
     */
    public int getNormalOffset() {
        Attribute attr = getAttribute(AttributeType.NORMAL);
        return attr != null ? attr.offset : -1;
    }

    /**
     * Get offset of texture coordinate attribute in floats
     * @return Texture coordinate offset or -1 if not found
     */
    public int getTexCoordOffset() {
        Attribute attr = getAttribute(AttributeType.TEX_COORD);
        return attr != null ? attr.offset : -1;
    }

    /**
     * Get offset of color attribute in floats
     * @return Color offset or -1 if not found
     */
    public int getColorOffset() {
        Attribute attr = getAttribute(AttributeType.COLOR);
        return attr != null ? attr.offset : -1;
    }

    /**
     * Create a copy of this MeshAttributes
     * @return Copy
     */
    public MeshAttributes copy() {
        MeshAttributes copy = new MeshAttributes();
        for (Attribute attr : attributes) {
            copy.addAttribute(attr.type, attr.components);
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MeshAttributes{stride=").append(stride).append(", attributes=[");
        for (int i = 0; i < attributes.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(attributes.get(i));
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Attribute definition
     */
    public static class Attribute {
        public final AttributeType type;
        public final int components;
        public final int offset; // Offset in floats

        public Attribute(AttributeType type, int components, int offset) {
            this.type = type;
            this.components = components;
            this.offset = offset;
        }

        @Override
        public String toString() {
            return String.format("%s(%d)@%d", type, components, offset);
        }
    }

    /**
     * Attribute types
     */
    public enum AttributeType {
        POSITION("position"),
        NORMAL("normal"),
        TEX_COORD("texCoord"),
        COLOR("color"),
        TANGENT("tangent"),
        BITANGENT("bitangent"),
        BONE_INDICES("boneIndices"),
        BONE_WEIGHTS("boneWeights");

        private final String name;

        AttributeType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Common mesh attribute configurations
     */
    public static class Common {

        /**
         * Position only (3 floats)
         */
        public static final MeshAttributes POSITION = new MeshAttributes()
                .addPosition();

        /**
         * Position + Texture coordinates (5 floats)
         */
        public static final MeshAttributes POSITION_TEX = new MeshAttributes()
                .addPosition()
                .addTexCoord();

        /**
         * Position + Normal + Texture coordinates (8 floats)
         */
        public static final MeshAttributes POSITION_NORMAL_TEX = new MeshAttributes()
                .addPosition()
                .addNormal()
                .addTexCoord();

        /**
         * Position + Normal + Texture coordinates + Color (12 floats)
         */
        public static final MeshAttributes POSITION_NORMAL_TEX_COLOR = new MeshAttributes()
                .addPosition()
                .addNormal()
                .addTexCoord()
                .addColor();

        /**
         * Full vertex: Position + Normal + TexCoord + Color + Tangent + Bitangent (18 floats)
         */
        public static final MeshAttributes FULL_TANGENT = new MeshAttributes()
                .addPosition()
                .addNormal()
                .addTexCoord()
                .addColor()
                .addTangent()
                .addBitangent();

        /**
         * Skinned mesh: Position + Normal + TexCoord + BoneIndices + BoneWeights (16 floats)
         */
        public static final MeshAttributes SKINNED = new MeshAttributes()
                .addPosition()
                .addNormal()
                .addTexCoord()
                .addBoneIndices()
                .addBoneWeights();

        /**
         * Full skinned mesh with tangents (22 floats)
         */
        public static final MeshAttributes SKINNED_TANGENT = new MeshAttributes()
                .addPosition()
                .addNormal()
                .addTexCoord()
                .addTangent()
                .addBitangent()
                .addBoneIndices()
                .addBoneWeights();
    }
}
