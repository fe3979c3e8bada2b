package org.meltelin.artifact.resolver.maven;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

/**
 * Decides whether a download may be retried, using the marker file and its ".failuremode" sibling
 * holding the last status code.
 */
@Slf4j
public class MavenRepositoryAdapterMarkerUtils {

    /**
     * Checks a marker file to determine whether it is sensible to retry based on the contents of the failure mode file.
     *
     * @param markerFile the marker file of the download
     * @param uri the uri to download from
     * @param targetPath the path of the download target
     * @param failureModeCodeToRetryDelay retry delay per recorded status code
     * @return false if download should be skipped.
     * @throws IOException In case the marker file cannot be read.
     */
    public static boolean shouldRetry(@NonNull File markerFile,
                                      String uri,
                                      String targetPath,
                                      @NonNull Map<Integer, Duration> failureModeCodeToRetryDelay) throws IOException {
        final String skipFailedDownloadFormatter = "Skipping failed download of [{}]. Recent attempt failed for file [{}].";

        // No marker means no attempt has been recorded.
        if (!markerFile.exists()) {
            // default case, retry
            log.debug("Retrying by default since marker does not exist.");
            return true;
        }

        final File failureModeInfoFile = new File(markerFile.getParentFile(), markerFile.getName() + ".failuremode");
        // Stays -1 when the failure mode file is missing, blank or unparsable.
        int retryCode = -1;

        try {
            if (failureModeInfoFile.exists()) {
                final String fmi = new String(Files.readAllBytes(failureModeInfoFile.toPath()), StandardCharsets.UTF_8).trim();
                if (StringUtils.isNotBlank(fmi)) {
                    retryCode = Integer.parseInt(fmi);
                }
            }
        } catch (Exception e) {
            // Read and parse errors are swallowed, leaving retryCode at -1.
            log.error("Exception while trying to read failure mode info [{}]: [{}].", failureModeInfoFile.toPath(), e);
        }

        Duration toWait;

        if (retryCode != -1) {
            toWait = failureModeCodeToRetryDelay.get(retryCode);
        } else {
            toWait = null;
        }

        // Both -1 and codes absent from the map, such as 200, use
        // MarkerUtils.hasRecentDownloadAttempt instead of a delay.
        if (toWait == null) {
            log.debug("Error code [{}] for marker [{}] not registered; reverting to old marker behaviour.",
                    retryCode, markerFile);
            if (MarkerUtils.hasRecentDownloadAttempt(markerFile)) {
                log.info(skipFailedDownloadFormatter, uri, targetPath);
                return false;
            }
            return true;
        }

        // the last modification time of the marker file is taken as the time of the last attempt
        final Instant lastModified = Files.getLastModifiedTime(markerFile.toPath()).toInstant();

        // Retry once now is at or after last attempt plus delay. For example, a 404 with the
        // marker touched on day 0 is retried from day 5 on.
        if (!Instant.now().isBefore(lastModified.plus(toWait))) {
            return true;
        }

        log.info("Skipping failed download of [{}]. Recent attempt failed for file [{}]. " +
                        "(Decided with code [{}], total duration [{}], last tried (marker modification time) [{}]).",
                uri, targetPath, retryCode, toWait, lastModified);
        return false;
    }

    public static File deriveMarkerFile(DownloadLocation downloadLocation, FileLocation fileLocation, String markerDiscriminator) {
        final File resourceDir = deriveResourceDir(downloadLocation, fileLocation);

        final File markerDir = new File(resourceDir, "MARKER");
        return new File(markerDir, "[" + markerDiscriminator.replaceAll("[/:]+", "_") + "]");
    }

    public static File deriveResourceDir(DownloadLocation downloadLocation, FileLocation fileLocation) {
        final File downloadDir = downloadLocation.deriveDownloadFolder(fileLocation.getEcosystem(), fileLocation.getDispatchName());

        return new File(downloadDir, "[" + fileLocation.getResourceQualifier() + "]");
    }

}
