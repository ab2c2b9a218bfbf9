/*
 * Holds a named set of shader preprocessor defines, built by chaining define calls that each
 * change this instance and return it. Boolean values are stored as 1 or 0, while ints, floats and
 * other objects are stored as given. getDefines, copy and copyWith each give the caller a new map,
 * so the stored map changes only through define. Equality and hashing use the name and every
 * key/value pair. The nested Common class holds shared preset instances built the same way.
 */
package com.dordato.forge.render.shader;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a specific variant of a shader with different defines and configurations
 */
public class ShaderVariant {
    
    /**
     * Keys are define names and values are their boxed values; a HashMap keeps no order, so
     * toString may list defines in any order.
     */
    private final Map<String, Object> defines;
    private final String name;
    
    public ShaderVariant(String name) {
        this.name = name;
        this.defines = new HashMap<>();
    }
    
    public ShaderVariant(String name, Map<String, Object> defines) {
        this.name = name;
        // Copies the caller's map so that later changes to it do not reach this variant; a null
        // map throws NullPointerException here.
        this.defines = new HashMap<>(defines);
    }
    
    /**
     * Add a preprocessor define
     */
    public ShaderVariant define(String key, Object value) {
        // put replaces any earlier value under the same key, so the last define call for a key
        // wins.
        defines.put(key, value);
        return this;
    }
    
    /**
     * Add a boolean define (0 or 1)
     */
    public ShaderVariant define(String key, boolean value) {
        // Stores an Integer, so define("USE_TEXTURE", true) holds 1 and equals a variant built
        // with define("USE_TEXTURE", 1).
        defines.put(key, value ? 1 : 0);
        return this;
    }
    
    /**
     * Add an integer define
     */
    public ShaderVariant define(String key, int value) {
        defines.put(key, value);
        return this;
    }
    
    /**
     * Add a float define
     */
    public ShaderVariant define(String key, float value) {
        // Stores a Float, and Float 1.0f never equals Integer 1, so float and int defines with the
        // same number make unequal variants.
        defines.put(key, value);
        return this;
    }
    
    /**
     * Get all defines as a map
     */
    public Map<String, Object> getDefines() {
        // Only the map is new; its value objects are shared with this variant.
        return new HashMap<>(defines);
    }
    
    /**
     * Get the name of this variant
     */
    public String getName() {
        return name;
    }
    
    /**
     * Check if this variant has a specific define
     */
    public boolean hasDefine(String key) {
        return defines.containsKey(key);
    }
    
    /**
     * Get the value of a define
     */
    public Object getDefine(String key) {
        // Returns null both for an absent key and for a key stored with a null value; hasDefine
        // tells the two apart.
        return defines.get(key);
    }
    
    /**
     * Create a copy of this variant
     */
    public ShaderVariant copy() {
        // Goes through the copying constructor, so the copy's map is independent of this one.
        return new ShaderVariant(name, defines);
    }
    
    /**
     * Create a variant with additional defines
     */
    public ShaderVariant copyWith(String key, Object value) {
        ShaderVariant copy = copy();
        // value is typed Object, so the Object overload runs and a Boolean stays a Boolean instead
        // of becoming 1 or 0.
        copy.define(key, value);
        return copy;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShaderVariant that = (ShaderVariant) o;
        // Comparing the maps compares every key and value with equals, so boxed types must match
        // as well as numbers.
        return Objects.equals(defines, that.defines) && Objects.equals(name, that.name);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(defines, name);
    }
    
    @Override
    public String toString() {
        return "ShaderVariant{name='" + name + "', defines=" + defines + "}";
    }
    
    /**
     * Common shader variants for different rendering contexts
     */
    public static class Common {
        // Basic variants
        public static final ShaderVariant BASIC = new ShaderVariant("basic");
        /**
         * define changes the instance it is called on, so calling it on a shared preset changes
         * that preset everywhere; copyWith leaves the preset as it was.
         */
        public static final ShaderVariant TEXTURED = new ShaderVariant("textured")
            .define("USE_TEXTURE", true);
        public static final ShaderVariant INSTANCED = new ShaderVariant("instanced")
            .define("USE_INSTANCING", true);
        
        // Animation variants
        public static final ShaderVariant ANIMATED = new ShaderVariant("animated")
            .define("USE_ANIMATION", true);
        
        public static final ShaderVariant TRANSPARENT = new ShaderVariant("transparent")
            .define("USE_TRANSPARENCY", true);
        public static final ShaderVariant EMISSIVE = new ShaderVariant("emissive")
            .define("USE_EMISSION", true);
        
        // Block variants
        public static final ShaderVariant BLOCK_BASIC = new ShaderVariant("block_basic")
            .define("BLOCK_SHADER", true);
        /**
         * Both chained calls act on the same new instance, giving it two defines, each stored as
         * 1.
         */
        public static final ShaderVariant BLOCK_ANIMATED = new ShaderVariant("block_animated")
            .define("BLOCK_SHADER", true)
            .define("USE_ANIMATION", true);
        public static final ShaderVariant BLOCK_TRANSPARENT = new ShaderVariant("block_transparent")
            .define("BLOCK_SHADER", true)
            .define("USE_TRANSPARENCY", true);
        
        // Entity variants
        public static final ShaderVariant ENTITY_BASIC = new ShaderVariant("entity_basic")
            .define("ENTITY_SHADER", true);
        public static final ShaderVariant ENTITY_SKINNED = new ShaderVariant("entity_skinned")
            .define("ENTITY_SHADER", true)
            .define("USE_SKINNING", true);
        public static final ShaderVariant ENTITY_GLOWING = new ShaderVariant("entity_glowing")
            .define("ENTITY_SHADER", true)
            .define("USE_GLOW", true);
        
        // Particle variants
        public static final ShaderVariant PARTICLE_BASIC = new ShaderVariant("particle_basic")
            .define("PARTICLE_SHADER", true);
        public static final ShaderVariant PARTICLE_BILLBOARD = new ShaderVariant("particle_billboard")
            .define("PARTICLE_SHADER", true)
            .define("USE_BILLBOARD", true);
        
        // UI variants
        public static final ShaderVariant UI_BASIC = new ShaderVariant("ui_basic")
            .define("UI_SHADER", true);
        public static final ShaderVariant UI_TEXTURED = new ShaderVariant("ui_textured")
            .define("UI_SHADER", true)
            .define("USE_TEXTURE", true);
    }
}
