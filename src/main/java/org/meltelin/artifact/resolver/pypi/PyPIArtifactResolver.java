/*
 * Turns an artifact's purl into at most one download task for its PyPI source distribution.
 * collectResolvers parses the purl, and deriveSourceUrlReference builds the download URL and the
 * stored file name. The task runs later through the URL download adapter, and its result gets the
 * simple path enrichment. A malformed purl produces no task and adds an error line to the artifact
 * instead.
 */
package org.meltelin.artifact.resolver.pypi;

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
 * PyPI specific artifact resolver.
 * <p>
 * Supported attributes of an {@link Artifact}:
 * <ul>
 *     <li>{@link Artifact.Attribute#PURL} of type pypi ({@code pkg:pypi/<name>@<version>})</li>
 * </ul>
 * The source distribution is downloaded as source archive; the naming format is {@code <name>-<version>.tar.gz}.
 */
@Slf4j
public class PyPIArtifactResolver extends AbstractArtifactResolver {

    private final UrlDownloadAdapter urlDownloadAdapter;

    public PyPIArtifactResolver(DownloadLocation downloadLocation, WebAccess webAccess) {
        this.urlDownloadAdapter = new UrlDownloadAdapter(downloadLocation, webAccess);
    }

    @Override
    public ArtifactPartResolvers collectResolvers(@NonNull Artifact artifact) {
        // This list stays empty, which gives an empty resolver set, when the purl is absent,
        // malformed, of another type, or lacks a name or version.
        final List<ArtifactPartResolver> parts = new ArrayList<>();

        final String purl = artifact.get(Artifact.Attribute.PURL);
        if (StringUtils.isNotEmpty(purl)) {
            try {
                final UrlArtifactReference artifactReference = deriveSourceUrlReference(new PackageURL(purl));
                // Null for purls of other types or without name or version.
                if (artifactReference != null) {
                    // The lambda defers the download until the resolver is run, so collecting
                    // resolvers makes no request.
                    parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.SOURCE_ARCHIVE,
                            () -> urlDownloadAdapter.resolve(artifactReference),
                            ResolvedArtifactPart::simplePathEnrichment));
                }
            } catch (MalformedPackageURLException e) {
                log.debug("Malformed purl [{}] of artifact [{}].", purl, artifact.deriveQualifier());
                // Appended with a newline separator, so error text already on the artifact is kept
                // ahead of this line.
                artifact.append("Errors", String.format("[PURL [%s] malformed.]", purl), "\n");
            }
        }

        return new ArtifactPartResolvers(parts);
    }

    private UrlArtifactReference deriveSourceUrlReference(PackageURL packageURL) {
        final String name = packageURL.getName();
        final String version = packageURL.getVersion();
        // The type is compared ignoring case, and without both a name and a version no file name
        // can be built.
        if (!"pypi".equalsIgnoreCase(packageURL.getType()) || StringUtils.isEmpty(name) || StringUtils.isEmpty(version)) {
            return null;
        }

        return new UrlArtifactReference(
                String.format("https://files.pythonhosted.org/packages/source/%s/%s/%s-%s.tar.gz",
                        name.charAt(0), name, name, version),
                name + "-" + version + ".tar.gz",
                null, "pypi");
    }
}
