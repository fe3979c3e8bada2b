/*
 * Turns a Cargo artifact into at most one source-artifact part resolver. collectResolvers parses
 * the artifact into a CargoArtifactReference, which is valid only when both id and "Cargo Source
 * Id" are set. It then asks that reference for a crates.io download reference, which is null for
 * any other registry source id. The resolver it adds downloads nothing itself: its supplier calls
 * the shared UrlDownloadAdapter only when invoked.
 */
package org.meltelin.artifact.resolver.cargo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import lombok.NonNull;

import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractArtifactResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.artifact.resolver.url.UrlArtifactReference;
import org.meltelin.artifact.resolver.url.UrlDownloadAdapter;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Cargo specific artifact resolver.
 * <p>
 * Supported attributes of an {@link Artifact}:
 * <ul>
 *     <li>id</li>
 *     <li>version</li>
 *     <li>Cargo Source Id</li>
 *     <li>SOURCE_ARTIFACT-{@link Artifact.Attribute#HASH_SHA256}</li>
 * </ul>
 * The naming format is {@code <name>-<version>-crate.tar.gz}.
 */
public class CargoArtifactResolver extends AbstractArtifactResolver {

    /**
     * Built once in the constructor and shared by every resolver this instance creates.
     */
    private final UrlDownloadAdapter urlDownloadAdapter;

    public CargoArtifactResolver(DownloadLocation downloadLocation, WebAccess webAccess) {
        this.urlDownloadAdapter = new UrlDownloadAdapter(downloadLocation, webAccess);
    }

    @Override
    public ArtifactPartResolvers collectResolvers(@NonNull Artifact artifact) {
        // Insertion order is kept, and a part resolver equal to one already added is not added
        // twice.
        LinkedHashSet<ArtifactPartResolver> parts = new LinkedHashSet<>();
        addPartResolvers(parts, artifact);
        return new ArtifactPartResolvers(new ArrayList<>(parts));
    }

    private void addPartResolvers(Collection<ArtifactPartResolver> parts, Artifact artifact) {
        addPartResolvers(parts, artifact, ArtifactPartType.SOURCE_ARTIFACT);
    }

    private void addPartResolvers(Collection<ArtifactPartResolver> parts, Artifact artifact, ArtifactPartType artifactPartType) {
        CargoArtifactReference cargoArtifactReference = new CargoArtifactReference(artifact);

        if (cargoArtifactReference.isValid()) {
            // Example: id "serde-1.0.100" with version "1.0.100" gives name "serde" and file
            // "serde-1.0.100-crate.tar.gz".
            final UrlArtifactReference artifactReference = cargoArtifactReference.deriveSourceUrlReference();

            if (artifactReference != null) {
                // The lambda captures the final reference so the download runs only when the part
                // is resolved, not when it is collected.
                parts.add(new ArtifactPartResolver(artifact, artifactPartType,
                        () -> urlDownloadAdapter.resolve(artifactReference),
                        ResolvedArtifactPart::simplePathEnrichment));
            }
        }
    }
}
