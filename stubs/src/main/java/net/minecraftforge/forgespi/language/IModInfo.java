// Stand-in for Forge SPI's IModInfo: what a mod's mods.toml declares.
package net.minecraftforge.forgespi.language;

import java.util.List;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    List<? extends ModVersion> getDependencies();

    interface ModVersion {
        String getModId();

        boolean isMandatory();
    }
}
