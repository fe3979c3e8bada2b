/*
 * Turns an inventory artifact into deferred resolvers for its rpm binary and source packages, and
 * turns each download into enrichments. collectResolvers builds one reference from the PURL
 * attribute and another from the name, version and Release attributes; each valid one contributes
 * a binary and a source part resolver, so the result holds zero, two or four. The download runs
 * only when a part resolver calls its supplier, which delegates to the shared
 * RpmRepositoryAdapter. The enrichment callback then records version, id and path and merges
 * header metadata read from the downloaded rpm.
 */
package org.meltelin.artifact.resolver.rpm;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.ArtifactResolver;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.Enrichments;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.artifact.resolver.rpm.index.RpmIndexConfig;
import org.meltelin.core.inventory.processor.model.Artifact;

@Slf4j
public class RpmArtifactResolver implements ArtifactResolver {

    /**
     * One adapter, with its index and download location, serves every resolver this instance
     * creates.
     */
    private final RpmRepositoryAdapter repositoryAdapter;

    public RpmArtifactResolver(DownloadLocation downloadLocation, WebAccess webAccess, RpmIndexConfig rpmIndexConfig) {
        this.repositoryAdapter = new RpmRepositoryAdapter(downloadLocation, webAccess, rpmIndexConfig);
    }

    @Override
    public ArtifactPartResolvers collectResolvers(@NonNull Artifact artifact) {
        // PURL-based parts are added before name/version-based parts; when both references are
        // valid, the same package can be listed twice.
        List<ArtifactPartResolver> parts = new ArrayList<>();
        addArtifactResolverPartForPurl(parts, artifact);
        addArtifactResolverPartForNV(parts, artifact);
        return new ArtifactPartResolvers(parts);
    }

    private void addArtifactResolverPartForNV(Collection<ArtifactPartResolver> parts, Artifact artifact) {
        addPartResolvers(artifact, parts, new RpmArtifactReference(artifact));
    }

    private void addPartResolvers(Artifact artifact, Collection<ArtifactPartResolver> parts, RpmArtifactReference artifactReference) {
        if (artifactReference.isValid()) {
            // Both lambdas capture the same reference, so resolution and enrichment of a part use
            // the same coordinates.
            parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.BINARY_ARTIFACT,
                    () -> repositoryAdapter.resolveBinaryArtifact(artifactReference), 
                    (resolverResult, partType) -> enrich(artifactReference, resolverResult, partType)));
            parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.SOURCE_ARTIFACT,
                    () -> repositoryAdapter.resolveSourceArtifact(artifactReference), 
                    (resolverResult, partType) -> enrich(artifactReference, resolverResult, partType)
                    ));
        }
    }

    /**
     * Enrichments are copied into a throwaway Artifact so that Artifact.merge can combine them
     * with the rpm header attributes; every non-null attribute of the result is written back as a
     * typeless enrichment for the given part type.
     */
    private Enrichments createEnrichmentWithMergedArtifact(ArtifactPartType artifactPartType, Enrichments enrichments, Artifact enrichmentArtifact) {
        // create pseudo artifact and merge found extra artifact information
        // then transform back into enrichments object
        Artifact dummyArtifact = new Artifact();
        enrichments.get().forEach(dummyArtifact::set);
        dummyArtifact.merge(enrichmentArtifact);

        Enrichments.Mutable newEnrichments = Enrichments.create(artifactPartType);

        // Iterates over a copy of the attribute set rather than the artifact's own collection.
        new HashSet<>(dummyArtifact.getAttributes()).forEach(attribute -> {
            if (attribute != null) {
                newEnrichments.setTypelessEnrichment(attribute, dummyArtifact.get(attribute));
            }
        });

        return newEnrichments.freeze();
    }

    /**
     * Version and ID come from the reference: name bash and version 5.1-2 give ID bash-5.1-2,
     * whether or not a file was resolved.
     */
    private ResolvedArtifactPart enrich(RpmArtifactReference reference, ResolverResult resolverResult, ArtifactPartType partType) {
        Enrichments.Mutable enrichments = Enrichments.create(partType);
        enrichments.setTypelessEnrichment(Artifact.Attribute.VERSION, reference.getVersion());
        enrichments.setTypelessEnrichment(Artifact.Attribute.ID, reference.getName() + "-" + reference.getVersion());

        File resolvedFile = resolverResult.getResolvedFile();
        if (resolvedFile != null) {
            enrichments.setEnrichment("Path", resolvedFile.getAbsolutePath());
            try {
                // extract meta data from archive
                Artifact metadataArtifact = repositoryAdapter.extractMetaData(resolvedFile);
                Enrichments mergedSpecialEnrichments = createEnrichmentWithMergedArtifact(
                        partType,
                        enrichments.freeze(),
                        metadataArtifact);
                return new ResolvedArtifactPart(partType, mergedSpecialEnrichments, resolverResult);
            } catch (Exception e) {
                log.warn("Failed to enrich extra metadata for artifact [{}] from parsing file [{}].",
                        reference, resolvedFile);
            }
        }
        // Reached when no file was resolved or metadata handling failed; the part then carries
        // only version, ID and, if a file exists, Path.
        return new ResolvedArtifactPart(partType, enrichments.freeze(), resolverResult);
    }

    /**
     * A PURL of another type yields an invalid reference and adds nothing; a malformed PURL adds
     * nothing and appends a note to the artifact's Errors attribute, separated by a newline.
     */
    private void addArtifactResolverPartForPurl(Collection<ArtifactPartResolver> parts, Artifact artifact) {
        String purl = artifact.get("PURL");
        if (!StringUtils.isEmpty(purl)) {
            try {
                RpmArtifactReference artifactReference = new RpmArtifactReference(new PackageURL(purl));
                addPartResolvers(artifact, parts, artifactReference);
            } catch (MalformedPackageURLException e) {
                artifact.append("Errors", String.format("[PURL [%s] malformed.]",
                        purl), "\n");
            }
        }
    }
}
