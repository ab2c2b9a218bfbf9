// Stand-in for FML's FMLLoader: finds the mods as FML does, through every META-INF/mods.toml on the
// class path and every jar in the game directory's mods/ folder.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class FMLLoader {
    private static LoadingModList loadingModList;

    public static LoadingModList getLoadingModList() {
        return loadingModList;
    }

    /** Discovery: reads the mods.toml of every mod file and scans its classes. */
    public static LoadingModList discover(Path gameDir) throws IOException {
        ClassLoader appLoader = FMLLoader.class.getClassLoader();
        Set<Path> roots = new LinkedHashSet<>();
        for (URL url : Collections.list(appLoader.getResources("META-INF/mods.toml"))) {
            roots.add(rootOf(url));
        }
        List<URL> jarUrls = new ArrayList<>();
        List<Path> jars = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        Files.createDirectories(modsDir);
        try (Stream<Path> files = Files.list(modsDir)) {
            for (Path jar : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".jar")).sorted()::iterator) {
                jars.add(jar);
                jarUrls.add(jar.toUri().toURL());
            }
        }
        ClassLoader modLoader = jarUrls.isEmpty() ? appLoader
                : new URLClassLoader("mods", jarUrls.toArray(URL[]::new), appLoader);
        for (Path jar : jars) {
            Path root = FileSystems.newFileSystem(jar).getPath("/");
            if (Files.exists(root.resolve("META-INF/mods.toml")) && roots.stream().noneMatch(r -> sameJar(r, jar))) {
                roots.add(root);
            }
        }
        List<ModFileInfo> files = new ArrayList<>();
        for (Path root : roots) {
            String toml = Files.readString(root.resolve("META-INF/mods.toml"), StandardCharsets.UTF_8);
            files.add(new ModFileInfo(root, root.getFileSystem() == FileSystems.getDefault() ? appLoader : modLoader, parseMods(toml)));
        }
        Thread.currentThread().setContextClassLoader(modLoader);
        loadingModList = new LoadingModList(files);
        return loadingModList;
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                String spec = url.getPath();
                Path jar = Path.of(new URL(spec.substring(0, spec.indexOf("!/"))).toURI());
                return FileSystems.newFileSystem(jar).getPath("/");
            }
            return Path.of(url.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static boolean sameJar(Path root, Path jar) {
        return root.getFileSystem() != FileSystems.getDefault()
                && root.getFileSystem().toString().equals(jar.toAbsolutePath().toString());
    }

    /** Reads the [[mods]] and [[dependencies.id]] tables of a Forge 47 mods.toml. */
    static List<IModInfo> parseMods(String toml) {
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, List<ModInfo.ModVersion>> dependencies = new HashMap<>();
        Map<String, String> table = null;
        String dependencyOwner = null;
        // The file is read line by line, not parsed as TOML as Forge does, so multi-line '''
        // strings and trailing # comments are not understood.
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A single-bracket header such as [modproperties.x] is skipped, so its keys land in
            // the previous [[...]] table.
            if (line.startsWith("[[")) {
                table = new HashMap<>();
                String name = line.substring(2, line.indexOf("]]")).strip();
                if (name.equals("mods")) {
                    mods.add(table);
                    dependencyOwner = null;
                } else if (name.startsWith("dependencies.")) {
                    dependencyOwner = name.substring("dependencies.".length());
                    table.put("#owner", dependencyOwner);
                    dependencies.computeIfAbsent(dependencyOwner, k -> new ArrayList<>());
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (table == null || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).strip();
            // Only double quotes are stripped; a single-quoted value keeps its quotes.
            String value = line.substring(eq + 1).strip().replaceAll("^\"|\"$", "");
            table.put(key, value);
            if (dependencyOwner != null && table.containsKey("modId") && table.containsKey("mandatory")
                    && !table.containsKey("#added")) {
                table.put("#added", "");
                dependencies.get(dependencyOwner).add(new ModInfo.ModVersion(table.get("modId"),
                        Boolean.parseBoolean(table.get("mandatory"))));
            }
        }
        List<IModInfo> result = new ArrayList<>();
        for (Map<String, String> mod : mods) {
            String modId = mod.get("modId");
            result.add(new ModInfo(modId, mod.getOrDefault("displayName", modId), mod.getOrDefault("version", "0.0NONE"),
                    dependencies.getOrDefault(modId, List.of())));
        }
        return result;
    }
}
