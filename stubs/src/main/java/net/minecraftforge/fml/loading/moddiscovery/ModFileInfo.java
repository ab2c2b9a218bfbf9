// Stand-in for FML's ModFileInfo: one mod file (a jar or a classpath folder) with its mods.toml and the
// classes its scan found carrying @Mod or @Mod.EventBusSubscriber.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.forgespi.language.IModInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class ModFileInfo {
    /** A class annotated @Mod.EventBusSubscriber: its mod id, bus and sides. */
    public record Subscriber(String className, String modId, String bus, List<String> sides) {
    }

    private final Path root;
    private final ClassLoader classLoader;
    private final List<IModInfo> mods;
    private final Map<String, String> modClasses = new HashMap<>();
    private final List<Subscriber> subscribers = new ArrayList<>();

    public ModFileInfo(Path root, ClassLoader classLoader, List<IModInfo> mods) throws IOException {
        this.root = root;
        this.classLoader = classLoader;
        this.mods = mods;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    scan(new ClassReader(in));
                }
            }
        }
    }

    private void scan(ClassReader reader) {
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            modClasses.put((String) value, className);
                        }
                    };
                }
                if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) {
                    Map<String, Object> values = new HashMap<>();
                    List<String> sides = new ArrayList<>();
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            values.put(name, value);
                        }

                        @Override
                        public void visitEnum(String name, String desc, String value) {
                            values.put(name, value);
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String n, String desc, String value) {
                                    sides.add(value);
                                }
                            };
                        }

                        // An omitted value leaves sides empty, because class files hold no
                        // annotation defaults; Forge's subscriber handling falls back to CLIENT
                        // and DEDICATED_SERVER instead.
                        @Override
                        public void visitEnd() {
                            subscribers.add(new Subscriber(className, (String) values.getOrDefault("modid", ""),
                                    (String) values.getOrDefault("bus", "FORGE"), sides));
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public Path getRoot() {
        return root;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** The @Mod class of the mod id, or null. */
    public String getModClass(String modId) {
        return modClasses.get(modId);
    }

    public List<Subscriber> getSubscribers() {
        return subscribers;
    }
}
