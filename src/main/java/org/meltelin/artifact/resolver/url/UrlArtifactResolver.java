/*
 * Turns the URL attributes of an artifact into lazy download resolvers, one for each part that has
 * a URL. collectResolvers hands each non-empty URL to addPartResolvers. That method wraps the URL
 * in a UrlArtifactReference and registers a supplier. The supplier calls the shared
 * UrlDownloadAdapter.
 */
package org.meltelin.artifact.resolver.url;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractArtifactResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.core.inventory.processor.model.Artifact;

public class UrlArtifactResolver extends AbstractArtifactResolver {

    /**
     * One adapter, built from the given download location and web access, serves every part
     * resolver this instance creates.
     */
    private final UrlDownloadAdapter urlDownloadAdapter;

    public UrlArtifactResolver(DownloadLocation downloadLocation, WebAccess webAccess) {
        urlDownloadAdapter = new UrlDownloadAdapter(downloadLocation, webAccess);
    }

    @Override
    public ArtifactPartResolvers collectResolvers(@NonNull Artifact artifact) {
        final List<ArtifactPartResolver> parts = new ArrayList<>();

        addUrlResources(parts, artifact);

        return new ArtifactPartResolvers(parts);
    }

    /**
     * The four attribute keys are read in a fixed order. The parts list is therefore ordered
     * binary artifact, source artifact, source archive, descriptor, and any part whose URL is
     * absent is left out.
     */
    private void addUrlResources(Collection<ArtifactPartResolver> parts, Artifact artifact) {
        final String binaryArtifactUrl = artifact.get("Binary Artifact - URL");
        final String sourceArtifactUrl = artifact.get("Source Artifact - URL");
        final String sourceArchiveUrl = artifact.get("Source Archive - URL");
        final String descriptorUrl = artifact.get("Descriptor - URL");
        addPartResolvers(parts, artifact, ArtifactPartType.BINARY_ARTIFACT, binaryArtifactUrl);
        addPartResolvers(parts, artifact, ArtifactPartType.SOURCE_ARTIFACT, sourceArtifactUrl);
        addPartResolvers(parts, artifact, ArtifactPartType.SOURCE_ARCHIVE, sourceArchiveUrl);
        addPartResolvers(parts, artifact, ArtifactPartType.DESCRIPTOR, descriptorUrl);
    }

    private void addPartResolvers(Collection<ArtifactPartResolver> parts, Artifact artifact, ArtifactPartType artifactPartType, String partUrl) {
        // A null or empty URL adds no resolver, so an artifact without URL attributes yields an
        // empty ArtifactPartResolvers.
        if (StringUtils.isNotEmpty(partUrl)) {
            UrlArtifactReference urlArtifactReference = new UrlArtifactReference(partUrl);

            parts.add(new ArtifactPartResolver(
                    artifact,
                    artifactPartType,
                    () -> urlDownloadAdapter.resolve(urlArtifactReference),
                    ResolvedArtifactPart::simplePathEnrichment)
            );
        }
    }
}
