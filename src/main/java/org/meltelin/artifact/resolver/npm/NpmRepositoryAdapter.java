/*
 * Downloads npm package tarballs from the public npm registry into the configured download
 * location and wraps the outcome as a ResolverResult. An existing local file is reused without any
 * network access. A marker file beside it lets a recent failed attempt suppress new downloads; the
 * marker is removed before each fresh attempt and handed to the download's error-response
 * handling.
 */
package org.meltelin.artifact.resolver.npm;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.model.DownloadLocation;

@Slf4j
public class NpmRepositoryAdapter extends AbstractDownloadingAdapter {

    public NpmRepositoryAdapter(DownloadLocation downloadLocation, WebAccess webAccess) {
        super(downloadLocation, webAccess);
    }

    /**
     * Any exception during download is logged and turned into null, so resolveSourceArchive still
     * returns a result instead of throwing.
     */
    private File downloadArtifact(NpmArtifactReference artifactReference, String urlPart) {
        try {
            final String repositoryUrl = "https://registry.npmjs.org/";
            return download(artifactReference, repositoryUrl, urlPart);
        } catch (Exception ex) {
            log.warn("Could not download [{}] for [{}].", urlPart, artifactReference, ex);
            return null;
        }
    }

    private File download(NpmArtifactReference artifactReference, String repositoryUrl, String urlPath) throws IOException {
        // The registry URL ends with a slash and deriveUrlPart never starts with one, so plain
        // concatenation forms a valid URI.
        String uri = repositoryUrl + urlPath;

        final FileLocation fileLocation = artifactReference.deriveFileLocation();
        final File file = deriveDownloadFile(fileLocation);
        final File markerFile = deriveMarkerFile(fileLocation, repositoryUrl);

        if (!file.exists()) {
            if (uri.startsWith("http")) {
                if (hasRecentFailedDownloadAttempt(markerFile)) {
                    log.info("Skipping download [{}]. Recent attempt failed: [{}]", uri, file.getAbsolutePath());
                    return null;
                }

                // Clearing the old marker before retrying means only the outcome of this attempt
                // decides whether later calls are skipped.
                removeMarker(markerFile);

                // try-with-resources closes the session even when the download throws; an empty
                // Optional becomes null, meaning nothing was resolved.
                try (WebAccess.WebSession session = getWebAccess().createSession()) {
                    log.info("Downloading: [{}]", uri);

                    final Optional<File> downloadFile = session.downloadFile(uri, file, manageMarkerErrorResponseConsumer(markerFile));
                    return downloadFile.orElse(null);
                }
            }
        } else {
            log.debug("Skipping download [{}]. File already exists: [{}]", uri, file.getAbsolutePath());
        }
        return file;
    }

    public ResolverResult resolveSourceArchive(NpmArtifactReference artifactReference) {
        final File file = downloadArtifact(artifactReference, artifactReference.deriveUrlPart());
        // A null file from a skipped or failed download is passed through to resolve along with a
        // null error message.
        return resolve(file, null);
    }

}
