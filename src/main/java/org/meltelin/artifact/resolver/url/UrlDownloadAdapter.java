/*
 * Downloads one URL artifact into its derived file location. A local file that is already there is
 * reused. A marker file records failed attempts. resolve is the entry point: it delegates to
 * download and turns any exception into an error result through the base class.
 */
package org.meltelin.artifact.resolver.url;

import java.io.File;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

@Slf4j
public class UrlDownloadAdapter extends AbstractDownloadingAdapter {

    public UrlDownloadAdapter(DownloadLocation downloadLocation, WebAccess webAccess) {
        super(downloadLocation, webAccess);
    }

    @NonNull
    private ResolverResult download(UrlArtifactReference artifactReference, String url) {

        // The file path and the marker path both come from the same FileLocation. The marker is
        // keyed by the download file name, which includes the encoded query.
        final FileLocation fileLocation = artifactReference.deriveFileLocation();
        final File file = deriveDownloadFile(fileLocation);
        final File markerFile = deriveMarkerFile(fileLocation, fileLocation.getFilename());

        // An existing file is returned with no network access, whatever the URL scheme is.
        if (!file.exists()) {
            // The prefix test accepts both "http" and "https" URLs. Any other scheme goes to the
            // else branch.
            if (url.startsWith("http")) {
                // A recent failed attempt recorded in the marker stops a retry, and no file is
                // returned.
                if (hasRecentFailedDownloadAttempt(markerFile)) {
                    log.info("Skipping download [{}]. Recent attempt failed for [{}].", url, file.getAbsolutePath());
                    return new ResolverResult(null,
                            "Skipping download of url [" + url + "] as a recent attempt had failed.");
                }

                // Clears the old marker before a fresh attempt. The error consumer built from the
                // same marker file is passed to the download.
                removeMarker(markerFile);

                final File downloadedFile = GenericUtils.downloadFile(
                        getWebAccess(), url, file,
                        "generic url-based download", manageMarkerErrorResponseConsumer(markerFile));

                // A null from downloadFile is reported as a failure with no file.
                if (downloadedFile == null) {
                    return new ResolverResult(null, "Download failed for url [" + url + "].");
                }

                return new ResolverResult(downloadedFile, null);
            } else {
                log.debug("Not trying download as url [{}] didn't start with http.", url);
                // The file is returned even though it does not exist, and the message carries the
                // reason.
                return new ResolverResult(file,
                        "Not trying download as url [" + url + "] doesn't start with http.");
            }
        }

        log.debug("Skipping download [{}]. File already exists at [{}].", url, file.getAbsolutePath());
        return new ResolverResult(file, null);
    }

    /**
     * Catches every exception, including IllegalStateException from a malformed URL, so callers
     * get a ResolverResult instead of a thrown error.
     */
    public ResolverResult resolve(UrlArtifactReference artifactReference) {
        try {
            return download(artifactReference, artifactReference.getUrl());
        } catch (Exception e) {
            log.debug("Failed to download [{}] due to exception.", artifactReference, e);
            return resolveWithError(artifactReference, e);
        }
    }
}
