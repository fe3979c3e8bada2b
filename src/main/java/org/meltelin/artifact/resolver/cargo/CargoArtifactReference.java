package org.meltelin.artifact.resolver.cargo;

import lombok.Generated;

import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.url.UrlArtifactReference;
import org.meltelin.core.inventory.processor.model.Artifact;

public class CargoArtifactReference {
    // all values are expected to be set
    private String name;
    private String version;
    private String sha256Hash;

    private String sourceId;

    public CargoArtifactReference(Artifact artifact) {
        String id = artifact.getId();
        String cargoSourceId = artifact.get("Cargo Source Id");

        if (id != null && cargoSourceId != null) {
            this.version = artifact.getVersion();
            // crate name consists of id minus postfixed version string with preceding dash
            int versionIndex = id.lastIndexOf("-" + version);
            this.name = id.substring(0, versionIndex == -1 ? id.length() : versionIndex);

            this.sha256Hash = artifact.get(
                    ArtifactPartType.SOURCE_ARTIFACT.name() + "-" + Artifact.Attribute.HASH_SHA256);
            this.sourceId = cargoSourceId;
        }
    }

    /**
     * Derives the source URL reference from this artifact reference.
     *
     * @return the source URL reference, or {@code null} if not applicable.
     */
    public UrlArtifactReference deriveSourceUrlReference() {
        if (sourceId != null && !sourceId.equals("registry+https://github.com/rust-lang/crates.io-index")) {
            return null;
        }

        return new UrlArtifactReference(
                String.format("https://crates.io/api/v1/crates/%s/%s/download", name, version),
                name + "-" + version + "-crate.tar.gz",
                sha256Hash, "cargo");
    }

    public boolean isValid() {
        return sourceId != null;
    }

    @Generated
    public String getName() {
        return name;
    }

    @Generated
    public String getVersion() {
        return version;
    }

    @Generated
    public String getSha256Hash() {
        return sha256Hash;
    }

    @Generated
    public String getSourceId() {
        return sourceId;
    }

}
