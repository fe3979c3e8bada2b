/*
 * Finds rpm packages in an rpm index, downloads them into the download location and reads their
 * header metadata. resolveBinaryArtifact looks a reference up by name, filters by version and
 * architecture, downloads the first matching URL and wraps the file in a ResolverResult.
 * resolveSourceArtifact first resolves the binary, reads its source package tag and resolves that
 * as a second reference. Downloads are skipped when the target file already exists or when a
 * marker file records a recent failed attempt for the same URL. RpmArtifactResolver also calls
 * extractMetaData to enrich resolved parts.
 */
package org.meltelin.artifact.resolver.rpm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.packagedrone.utils.rpm.RpmTag;
import org.eclipse.packagedrone.utils.rpm.parse.RpmInputStream;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.rpm.index.RpmIndex;
import org.meltelin.artifact.resolver.rpm.index.RpmIndexConfig;
import org.meltelin.artifact.resolver.rpm.index.RpmIndexPackageData;
import org.meltelin.core.inventory.processor.model.Artifact;

@Slf4j
public class RpmRepositoryAdapter extends AbstractDownloadingAdapter {

    private final RpmIndex rpmIndex;

    public RpmRepositoryAdapter(DownloadLocation downloadLocation, WebAccess webAccess, RpmIndexConfig rpmIndexConfig) {
        super(downloadLocation, webAccess);
        this.rpmIndex = new RpmIndex(rpmIndexConfig);
    }

    /**
     * Returns null when the index has no package of that name, version and architecture, when the
     * chosen package has no URL, or when any exception occurs; the reference's own architecture
     * wins over defaultArch.
     */
    private File downloadArtifact(RpmArtifactReference reference, String defaultArch) {
        try {
            Set<RpmIndexPackageData> packageSet = rpmIndex.queryPackageData(reference.getName());

            String archOrSource = reference.getArchOrSource() == null ? defaultArch : reference.getArchOrSource();
            Set<RpmIndexPackageData> filteredSet = RpmIndexPackageData.filter(packageSet, reference.getVersion(), archOrSource);

            // Only the first entry of the filtered set, in the set's iteration order, is tried;
            // other matches are never downloaded.
            Optional<RpmIndexPackageData> first = filteredSet.stream().findFirst();
            if (!first.isPresent()) {
                return null;
            }

            Set<String> urls = rpmIndex.getRpmUrl(first.get());
            Optional<String> firstUrl = urls.stream().findFirst();
            if (!firstUrl.isPresent()) {
                return null;
            }

            return download(reference, first.get(), firstUrl.get());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The directory comes from the reference's name and version and the file name from the index
     * entry, so an existing file at that path counts as already downloaded.
     */
    private File download(RpmArtifactReference reference, RpmIndexPackageData rpmPackageData, String uri)
            throws IOException {
        final FileLocation fileLocation = reference.deriveFileLocation();

        File file = new File(deriveResourceDir(fileLocation), rpmPackageData.toFilename());

        // The marker file is derived from the location and the URI and records failed download
        // attempts for that URI.
        File markerFile = deriveMarkerFile(fileLocation, uri);

        if (!file.exists()) {
            // Only URIs beginning with http are fetched; for other URIs the path is returned
            // unchanged.
            if (uri.startsWith("http")) {
                if (hasRecentFailedDownloadAttempt(markerFile)) {
                    log.info("Skipping download [{}]. Recent attempt failed:" + file.getAbsolutePath(), uri);
                    return null;
                } else {
                    // Clears an older marker before retrying; the marker file is then handed to
                    // the error-response consumer of this download.
                    removeMarker(markerFile);

                    GenericUtils.downloadFile(getWebAccess(), uri, file, "download for " + reference, manageMarkerErrorResponseConsumer(markerFile));
                }
            }
        } else {
            log.debug("Skipping download [{}]. File already exists: " + file.getAbsolutePath(), uri);
        }
        return file;
    }

    /**
     * With no arch on the reference this tries x86_64, then noarch, so a noarch-only package fails
     * the first lookup and resolves on the second; with an arch set, both attempts filter on that
     * arch.
     */
    public ResolverResult resolveBinaryArtifact(RpmArtifactReference artifactReference) {
        File resolveFile = downloadArtifact(artifactReference, "x86_64");
        if (resolveFile == null) {
            resolveFile = downloadArtifact(artifactReference, "noarch");
        }
        return resolve(resolveFile);
    }

    /**
     * Returns null when the binary, its metadata or a non-blank source package tag is missing; the
     * source reference keeps vendor, distro and epoch from the binary reference.
     */
    public ResolverResult resolveSourceArtifact(RpmArtifactReference artifactReference) {
        ResolverResult resolverResult = resolveBinaryArtifact(artifactReference);
        if (resolverResult != null) {
            Artifact artifact = extractMetaData(resolverResult.getResolvedFile());
            if (artifact != null) {
                String sourcePackage = artifact.get("Source Package");
                if (StringUtils.isNotBlank(sourcePackage)) {
                    // The tag value is parsed into name, version, release and arch-or-source;
                    // version and release are rejoined as version-release, the same shape the
                    // Artifact-based reference builds.
                    RpmIndexPackageData rpmIndexPackageData = new RpmIndexPackageData(sourcePackage);
                    RpmArtifactReference sourceRef = new RpmArtifactReference(
                            rpmIndexPackageData.getName(),
                            rpmIndexPackageData.getVersion() + "-" + rpmIndexPackageData.getRelease(),
                            artifactReference.getVendor(),
                            rpmIndexPackageData.getArchOrSource(),
                            artifactReference.getDistro(),
                            artifactReference.getEpoch()
                    );
                    // The parsed arch-or-source is passed as the default too, so source packages
                    // get no x86_64 or noarch fallback.
                    return resolve(downloadArtifact(sourceRef, sourceRef.getArchOrSource()));
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null or missing file, a symbolic link, or an I/O error while reading;
     * otherwise returns an Artifact with id and root path from the file plus the header tags.
     */
    protected Artifact extractMetaData(File file) {
        if (file != null && file.exists()) {
            try {
                if (Files.isSymbolicLink(file.toPath())) {
                    return null;
                }
                Artifact artifact = new Artifact();
                artifact.setId(file.getName());
                artifact.addRootPath(file.getAbsolutePath());
                try (RpmInputStream in = new RpmInputStream(new FileInputStream(file))) {
                    // Summary and changelog authors are string arrays joined with newlines;
                    // changelog authors are set only when that tag is present.
                    String[] summary = (String[]) in.getPayloadHeader().getTag(RpmTag.SUMMARY);
                    artifact.set("Summary", Arrays.stream(summary).collect(Collectors.joining("\n")));
                    artifact.setComponent((String) in.getPayloadHeader().getTag(RpmTag.NAME));
                    artifact.set("Vendor", (String) in.getPayloadHeader().getTag(RpmTag.VENDOR));
                    artifact.set("Version", (String) in.getPayloadHeader().getTag(RpmTag.VERSION));
                    artifact.set("Release", (String) in.getPayloadHeader().getTag(RpmTag.RELEASE));
                    // resolveSourceArtifact reads this tag to locate the source rpm.
                    artifact.set("Source Package", (String) in.getPayloadHeader().getTag(RpmTag.SOURCE_PACKAGE));
                    artifact.set("Build Host", (String) in.getPayloadHeader().getTag(RpmTag.BUILDHOST));
                    artifact.set("Specified Package License", (String) in.getPayloadHeader().getTag(RpmTag.LICENSE));
                    String[] changeLogAuthors = (String[]) in.getPayloadHeader().getTag(RpmTag.CHANGELOG_AUTHOR);
                    if (changeLogAuthors != null) {
                        artifact.set("Changelog Authors", Arrays.stream(changeLogAuthors).collect(Collectors.joining("\n")));
                    }
                }
                return artifact;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

}
