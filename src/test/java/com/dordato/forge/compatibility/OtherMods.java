package com.dordato.forge.compatibility;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import traben.entity_texture_features.ETF;

/**
 * Test stand-ins for the mods Dordato fixes (Supplementaries Squared, Inventory HUD+, Entity Texture
 * Features), packed into a mod jar for the game directory's mods/ folder, and a java agent jar.
 */
public final class OtherMods {
    static final String MODS_TOML = """
            modLoader="javafml"
            loaderVersion="[47,)"
            license="test"
            [[mods]]
            modId="suppsquared"
            version="1.20-1.1.21"
            [[mods]]
            modId="inventoryhud"
            version="3.4.19"
            [[mods]]
            modId="entity_texture_features"
            version="5.2.2"
            """;

    /** Supplementaries Squared: registers two of its five candle holders. */
    @Mod("suppsquared")
    public static class SuppSquared {
        /**
         * Only gold and iron are registered. The other three of the five candle holders are left
         * for the compatibility fix's fallback path.
         */
        public SuppSquared() {
            ForgeRegistries.ITEMS.register(new ResourceLocation("suppsquared", "gold_candle_holder"), new Item(new Item.Properties()));
            ForgeRegistries.ITEMS.register(new ResourceLocation("suppsquared", "iron_candle_holder"), new Item(new Item.Properties()));
        }
    }

    /** Inventory HUD+: adds its key mappings on the client, one of them on E, the vanilla inventory key. */
    @Mod("inventoryhud")
    public static class InventoryHud {
        public InventoryHud() {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft != null) {
                // The array is grown by two so every existing mapping is kept. The toggle takes
                // 69, the same code as key.inventory, which creates the clash the fix must
                // resolve.
                KeyMapping[] keys = Arrays.copyOf(minecraft.f_91066_.f_92059_, minecraft.f_91066_.f_92059_.length + 2);
                keys[keys.length - 2] = new KeyMapping("key.inventoryhud.toggle", 69, "key.categories.inventoryhud");
                keys[keys.length - 1] = new KeyMapping("key.inventoryhud.potions", 80, "key.categories.inventoryhud");
                minecraft.f_91066_.f_92059_ = keys;
            }
        }
    }

    /** Writes the three mods as one mod jar. */
    public static void writeModJar(Path jar) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("META-INF/mods.toml"));
            out.write(MODS_TOML.getBytes(StandardCharsets.UTF_8));
            // Only these three class files are packed. getName() keeps the '$' of nested classes,
            // so each entry path matches the name the class loader looks up.
            for (Class<?> modClass : new Class<?>[] {SuppSquared.class, InventoryHud.class, ETF.class}) {
                String name = modClass.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                try (InputStream in = modClass.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo(out);
                }
            }
        }
    }

    /** Writes a jar whose manifest names Dordato's agent, as the built mod jar's does. */
    public static void writeAgentJar(Path jar) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The JVM reads Premain-Class for -javaagent. The jar contains only the manifest, so the
        // agent class itself must be loadable from the process's classpath.
        manifest.getMainAttributes().putValue("Premain-Class", DordatoAgent.class.getName());
        Files.createDirectories(jar.getParent());
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
    }
}
