/*
 * Turns an artifact's purl into at most one download task for its RubyGems gem, which is recorded
 * as the source artifact. collectResolvers parses the purl, and deriveSourceUrlReference builds
 * the download URL and the file name. The download adapter fetches the file only when the task
 * runs, and the result gets the simple path enrichment. A malformed purl produces no task and adds
 * an error line to the artifact instead.
 */
package org.meltelin.artifact.resolver.rubygems;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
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
 * RubyGems specific artifact resolver.
 * <p>
 * Supported attributes of an {@link Artifact}:
 * <ul>
 *     <li>{@link Artifact.Attribute#PURL} of type gem ({@code pkg:gem/<name>@<version>})</li>
 * </ul>
 * The gem is downloaded as source artifact (as a crate is); the naming format is {@code <name>-<version>.gem}.
 */
@Slf4j
public class RubyGemArtifactResolver extends AbstractArtifactResolver {

    private final UrlDownloadAdapter urlDownloadAdapter;

    public RubyGemArtifactResolver(DownloadLocation downloadLocation, WebAccess webAccess) {
        this.urlDownloadAdapter = new UrlDownloadAdapter(downloadLocation, webAccess);
    }

    @Override
    public ArtifactPartResolvers collectResolvers(@NonNull Artifact artifact) {
        // This list stays empty, which gives an empty resolver set, when the purl is absent,
        // malformed, not a gem purl, or lacks a name or version.
        final List<ArtifactPartResolver> parts = new ArrayList<>();

        final String purl = artifact.get(Artifact.Attribute.PURL);
        if (StringUtils.isNotEmpty(purl)) {
            try {
                final UrlArtifactReference artifactReference = deriveSourceUrlReference(new PackageURL(purl));
                // Null for purls of other types or without name or version.
                if (artifactReference != null) {
                    // The part type is SOURCE_ARTIFACT rather than SOURCE_ARCHIVE, and the lambda
                    // delays the network access until the resolver is executed.
                    parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.SOURCE_ARTIFACT,
                            () -> urlDownloadAdapter.resolve(artifactReference),
                            ResolvedArtifactPart::simplePathEnrichment));
                }
            } catch (MalformedPackageURLException e) {
                log.debug("Malformed purl [{}] of artifact [{}].", purl, artifact.deriveQualifier());
                // Appended with a newline separator, so earlier error text on the artifact is
                // kept.
                artifact.append("Errors", String.format("[PURL [%s] malformed.]", purl), "\n");
            }
        }

        return new ArtifactPartResolvers(parts);
    }

    private UrlArtifactReference deriveSourceUrlReference(PackageURL packageURL) {
        final String name = packageURL.getName();
        final String version = packageURL.getVersion();
        // The type check ignores case, so pkg:GEM/... is accepted as well.
        if (!"gem".equalsIgnoreCase(packageURL.getType()) || StringUtils.isEmpty(name) || StringUtils.isEmpty(version)) {
            return null;
        }

        final String filename = name + "-" + version + ".gem";
        return new UrlArtifactReference("https://rubygems.org/downloads/" + filename, filename, null, "rubygems");
    }
}
