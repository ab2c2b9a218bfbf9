// Stand-in for FML's ModInfo: one [[mods]] entry of a mods.toml.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    private final List<ModVersion> dependencies;

    public ModInfo(String modId, String displayName, String version, List<ModVersion> dependencies) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = new DefaultArtifactVersion(version);
        this.dependencies = dependencies;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public List<? extends IModInfo.ModVersion> getDependencies() {
        return dependencies;
    }

    @Override
    public String toString() {
        return modId + "@" + version;
    }

    public record ModVersion(String getModId, boolean isMandatory) implements IModInfo.ModVersion {
    }
}
