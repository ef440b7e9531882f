// Stand-in for the NeoForge loader class net.neoforged.neoforgespi.language.IModInfo.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
