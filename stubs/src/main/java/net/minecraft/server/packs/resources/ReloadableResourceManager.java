// Stand-in for Minecraft 1.20.1's resource manager: serves assets/<namespace>/<path> from the class path (the mods' own resources),
// and a blank placeholder PNG where vanilla art (namespace minecraft) is asked for and missing.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    private static final String PLACEHOLDER = "net/minecraft/placeholder.png";

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ReloadableResourceManager.class.getClassLoader();
        }
        URL url = loader.getResource("assets/" + location.m_135827_() + "/" + location.m_135815_());
        if (url == null && location.m_135827_().equals("minecraft") && location.m_135815_().endsWith(".png")) {
            url = ReloadableResourceManager.class.getClassLoader().getResource(PLACEHOLDER);
        }
        URL found = url;
        return found == null ? Optional.empty() : Optional.of(new Resource(found::openStream));
    }
}
