package com.dordato.forge.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.dordato.forge.GameHarness;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import traben.entity_texture_features.ETF;

/**
 * Covers the agent path on a dedicated server and the ETF rewrite that the agent applies.
 */
class JavaAgentTest {

    @Test
    void agentStartsBeforeFmlAndTheDedicatedServerRunsWithETFRewritten() throws Exception {
        // The agent run uses its own game directory, so its mods/ and jars are separate from the
        // client tests.
        Path gameDir = Path.of("agent-server").toAbsolutePath();
        OtherMods.writeModJar(gameDir.resolve("mods/other-mods.jar"));
        OtherMods.writeAgentJar(gameDir.resolve("dordato-agent.jar"));

        // The relative agent path only resolves if the process starts in gameDir, where
        // writeAgentJar put the jar. "stop\n" on stdin ends the server, so the exit code can be
        // checked.
        GameHarness.ProcessResult run = GameHarness.runProcess(gameDir, List.of("-javaagent:dordato-agent.jar"),
                "net.minecraft.server.Main", "stop\n");
        String out = run.output();

        assertEquals(0, run.exitCode(), out);
        assertTrue(out.contains("[Dordato] Java agent starting"), out);
        assertTrue(out.contains("[Dordato] Aggressive ModList replacement installed via agent"), out);
        assertTrue(out.contains("Successfully transformed ETF class"), out);
        assertTrue(out.contains("[ETF] read the mod list: 5 mods"), out);
        assertTrue(out.contains("ModList successfully available after pre-initialization"), out);
        assertTrue(out.contains("GL Optimizer common setup completed"), out);
        assertTrue(out.contains("All server-side optimization systems initialized successfully"), out);
        // client-only parts are skipped on the dedicated server
        assertFalse(out.contains("Client startup optimizer initialized"), out);
        assertFalse(out.contains("GL Optimizer client setup"), out);
    }

    @Test
    void transformerPointsEveryETFModListGetAtTheSafeWrapperAndTheClassStillVerifies() throws Exception {
        byte[] original;
        try (InputStream in = ETF.class.getResourceAsStream("ETF.class")) {
            original = in.readAllBytes();
        }
        // Only the class name and bytes are given. The loader, class and protection domain are
        // null.
        byte[] rewritten = new ETFBytecodeTransformer().transform(null, "traben/entity_texture_features/ETF", null, null, original);

        // This is the precondition: the unmodified class makes exactly one static call among these
        // names. Without it the rewrite assertion below would prove nothing.
        assertEquals(List.of("net/minecraftforge/fml/ModList.get"), staticCallsTo(original, "get", "safeGetModList"));
        assertEquals(List.of("com/dordato/forge/compatibility/SafeModListWrapper.safeGetModList"),
                staticCallsTo(rewritten, "get", "safeGetModList"));

        // The loader is child-first for ETF only. It defines the rewritten bytes under the real
        // name so the JVM verifies them, and resolves everything else, including
        // SafeModListWrapper, from the parent.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(ETF.class.getName()) ? defineClass(name, rewritten, 0, rewritten.length)
                        : super.loadClass(name, resolve);
            }
        };
        Class.forName(ETF.class.getName(), true, loader); // links and verifies the rewritten class
    }

    /**
     * Records owner.method for each INVOKESTATIC to one of the names, across all methods, in the
     * order they are visited. Other opcodes are ignored.
     */
    private static List<String> staticCallsTo(byte[] classFile, String... names) {
        List<String> calls = new ArrayList<>();
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String d, boolean itf) {
                        if (opcode == Opcodes.INVOKESTATIC && List.of(names).contains(method)) {
                            calls.add(owner + "." + method);
                        }
                    }
                };
            }
        }, 0);
        return calls;
    }
}
