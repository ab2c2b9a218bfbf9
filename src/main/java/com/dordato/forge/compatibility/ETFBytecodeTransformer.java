/*
 * Rewrites one class as it is loaded, so that every call to ModList.get() with that exact
 * descriptor goes to SafeModListWrapper.safeGetModList() instead. transform filters by internal
 * class name and parses the bytes into an ASM tree. It passes every method to transformMethod,
 * which edits the matching call instructions in place, then writes the tree back out. Other
 * classes get their original bytes back, and so does the target class when parsing or rewriting
 * throws.
 */
package com.dordato.forge.compatibility;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Bytecode transformer for ETF to replace direct ModList.get() calls with our SafeModListWrapper
 */
public class ETFBytecodeTransformer implements ClassFileTransformer {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ETFTransformer");
    
    /**
     * Class names use the JVM internal form with slashes, because the className argument and ASM
     * owner fields use that form and not dotted names.
     */
    private static final String ETF_CLASS_NAME = "traben/entity_texture_features/ETF";
    private static final String MODLIST_CLASS_NAME = "net/minecraftforge/fml/ModList";
    private static final String SAFE_WRAPPER_CLASS_NAME = "com/dordato/forge/compatibility/SafeModListWrapper";
    
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, 
                          ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        
        // Only an exact name match is rewritten; any other class is handed back as the same
        // buffer.
        if (!ETF_CLASS_NAME.equals(className)) {
            return classfileBuffer; // Not ETF, don't transform
        }
        
        LOGGER.info("Transforming ETF class to use safe ModList wrapper");
        
        try {
            // Parse the original class
            ClassReader classReader = new ClassReader(classfileBuffer);
            ClassNode classNode = new ClassNode();
            // Flag value 0 parses everything, so debug info and stack map frames are kept in the
            // tree and written back.
            classReader.accept(classNode, 0);
            
            // Transform all methods
            for (MethodNode method : classNode.methods) {
                transformMethod(method);
            }
            
            // Write the modified class
            ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            // COMPUTE_MAXS recomputes only max stack and locals, not frames. The replacement call
            // has the same descriptor and is static, so the stack shape at each instruction stays
            // the same and the existing frames still hold.
            classNode.accept(classWriter);
            
            LOGGER.info("Successfully transformed ETF class");
            return classWriter.toByteArray();
            
        } catch (Exception e) {
            LOGGER.error("Failed to transform ETF class: {}", e.getMessage());
            // Any exception falls back to the unmodified bytes, so the class still loads, just
            // without the rewrite.
            return classfileBuffer; // Return original on error
        }
    }
    
    private void transformMethod(MethodNode method) {
        InsnList instructions = method.instructions;
        
        // Look for ModList.get() calls and replace them
        for (AbstractInsnNode instruction : instructions.toArray()) {
            if (instruction instanceof MethodInsnNode) {
                MethodInsnNode methodCall = (MethodInsnNode) instruction;
                
                // Check if this is a call to ModList.get()
                if (MODLIST_CLASS_NAME.equals(methodCall.owner) && 
                    "get".equals(methodCall.name) && 
                    "()Lnet/minecraftforge/fml/ModList;".equals(methodCall.desc)) {
                    
                    LOGGER.debug("Replacing ModList.get() call in method: {}", method.name);
                    
                    // Replace with SafeModListWrapper.safeGetModList()
                    methodCall.owner = SAFE_WRAPPER_CLASS_NAME;
                    methodCall.name = "safeGetModList";
                    methodCall.desc = "()Lnet/minecraftforge/fml/ModList;";
                    // The opcode is forced to static so the rewritten call invokes the wrapper's
                    // static method whatever opcode the original instruction used.
                    methodCall.setOpcode(Opcodes.INVOKESTATIC);
                }
            }
        }
    }
    
    /**
     * Logs an installation request; the transformer is not registered here
     */
    public static void install() {
        try {
            LOGGER.info("ETF bytecode transformer installation requested");
        } catch (Exception e) {
            LOGGER.error("Failed to install ETF bytecode transformer: {}", e.getMessage());
        }
    }
}
