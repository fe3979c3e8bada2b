/*
 * Turns an inventory Artifact into resolvers for npm source archives. It builds one reference from
 * the artifact's PURL and one from its type, id and version, and registers a SOURCE_ARCHIVE
 * resolver for each valid reference. Each resolver defers the download to NpmRepositoryAdapter
 * until it is invoked, then enriches the result with the version and a rebuilt id.
 */
package org.meltelin.artifact.resolver.npm;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.ArtifactResolver;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.core.inventory.processor.model.Artifact;

public class NpmArtifactResolver implements ArtifactResolver {

    private NpmRepositoryAdapter repositoryAdapter;

    public NpmArtifactResolver(DownloadLocation downloadLocation, WebAccess webAccess) {
        this.repositoryAdapter = new NpmRepositoryAdapter(downloadLocation, webAccess);
    }

    @Override
    public ArtifactPartResolvers collectResolvers(@NonNull Artifact artifact) {
        // The PURL-based resolver is added before the name/version one; when both references are
        // valid, the artifact gets two SOURCE_ARCHIVE resolvers.
        final List<ArtifactPartResolver> parts = new ArrayList<>();

        addArtifactResolverPartForPurl(parts, artifact);

        addArtifactResolverPartForNV(parts, artifact);

        return new ArtifactPartResolvers(parts);
    }

    private void addArtifactResolverPartForNV(Collection<ArtifactPartResolver> parts, Artifact artifact) {
        addPartResolvers(artifact, parts, new NpmArtifactReference(artifact));
    }

    private void addPartResolvers(Artifact artifact, Collection<ArtifactPartResolver> parts, NpmArtifactReference reference) {
        // Invalid references (missing name or version) add nothing, so a non-npm artifact yields
        // an empty resolver list.
        if (reference.isValid()) {
            parts.add(new ArtifactPartResolver(
                    artifact,
                    ArtifactPartType.SOURCE_ARCHIVE,
                    () -> repositoryAdapter.resolveSourceArchive(reference),
                    (resolverResult, partType) -> enrich(reference, resolverResult, partType)
            ));
        }
    }

    private ResolvedArtifactPart enrich(NpmArtifactReference reference, ResolverResult resolverResult, ArtifactPartType partType) {
        final ResolvedArtifactPart.Builder resolvedPart = ResolvedArtifactPart.builderWithDefaults(resolverResult, partType);
        resolvedPart.setTypelessEnrichment(Artifact.Attribute.VERSION, reference.getVersion());
        if (StringUtils.isBlank(reference.getGroup())) {
            resolvedPart.setTypelessEnrichment(Artifact.Attribute.ID, reference.getName() + "-" + reference.getVersion());
        } else {
            resolvedPart.setTypelessEnrichment(Artifact.Attribute.ID, reference.getGroup() + "/" + reference.getName() + "-" + reference.getVersion());
        }
        return resolvedPart.build();
    }

    private void addArtifactResolverPartForPurl(Collection<ArtifactPartResolver> parts, Artifact artifact) {
        final String purl = artifact.get("PURL");

        if (!StringUtils.isEmpty(purl)) {
            try {
                NpmArtifactReference artifactReference = new NpmArtifactReference(new PackageURL(purl));
                addPartResolvers(artifact, parts, artifactReference);
            } catch (MalformedPackageURLException e) {
                // A malformed PURL is recorded on the artifact's "Errors" attribute instead of
                // failing; the name/version resolver is still attempted afterwards.
                artifact.append("Errors", String.format("[PURL [%s] malformed.]", purl), "\n");
            }
        }
    }
}
