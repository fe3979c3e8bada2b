package org.meltelin.artifact.resolver.generic.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.meltelin.artifact.resolver.download.WebAccess;

@Slf4j
public class GenericUtils {
    /**
     * Delegates with a 24-hour window. A missing file reports lastModified 0, i.e. the epoch, so
     * it counts as not recently modified.
     */
    public static boolean isModifiedInLast24Hours(File file) {
        return isModifiedInLast(file, 24, ChronoUnit.HOURS);
    }

    /**
     * True while lastModified + time is still in the future. Example: modified at 10:00 with 24
     * hours gives true until 10:00 the next day.
     */
    public static boolean isModifiedInLast(File file, long time, TemporalUnit timeUnit) {
        final Instant referenceTimestamp = Instant.ofEpochMilli(file.lastModified());
        return referenceTimestamp.plus(time, timeUnit).isAfter(Instant.now());
    }

    /**
     * On each error response, truncates the given marker file.
     */
    public static Consumer<HttpResponse> getHttpResponseErrorConsumer_invalidateMarker(
            @NonNull File markerFile, String debugTag) {
        return httpResponse -> {
            log.trace("Got http response [{}] while resolving for ref [{}].", httpResponse, debugTag);
            MarkerUtils.markFailure(markerFile, debugTag);
        };
    }

    /**
     * Download an HTTP file safely. The file is first downloaded to a temporary location and then moved
     * with {@link Files#move(Path, Path, java.nio.file.CopyOption...)} into the desired location if the download
     * was completed successfully without an error.
     *
     * @param webAccess webAccess implementation
     * @param url       url to download
     * @param destinationFile destination file where the downloaded artifact should be moved to
     * @param reference debugging tag for logs
     * @param additionalCallback called with the http response in case the download fails
     * @return The destination file object; null if the download failed
     */
    public static File downloadFile(@NonNull WebAccess webAccess, @NonNull String url, @NonNull File destinationFile,
                                    @NonNull String reference, @NonNull Consumer<HttpResponse> additionalCallback) {
        // Both IOException catches only log. Every failure path ends in the null return.
        try {
            // create parent directories for the destination just in case if they are missing
            FileUtils.createParentDirectories(destinationFile);

            // this temp file will be used as a placeholder to which the file is initially downloaded
            //  if the download succeeds, Files.move() is used to move the file
            //  to the specified destination
            final Path tmpFile = Files.createTempFile(destinationFile.getParentFile().toPath(), "download-", ".part");

            // delete the temporary file in case of abnormal termination (in an optimistic way)
            final Thread deleteTmpFileThread = new Thread(() -> {
                // Runs only if the JVM shuts down while the download is in progress; the finally
                // block removes the hook otherwise.
                try {
                    Files.deleteIfExists(tmpFile);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            });

            // Registered only after the temp file exists, so the hook never refers to a file that
            // was not created.
            Runtime.getRuntime().addShutdownHook(deleteTmpFileThread);

            // The session is closed on every path, including the early return after the move.
            try (final WebAccess.WebSession session = webAccess.createSession()) {
                log.info("Downloading [{}] for [{}].", url, reference);
                // An empty result means the download failed. The failure callback logs first, then
                // forwards the response to the caller's consumer.
                final Optional<File> downloadedFile = session.downloadFile(url, tmpFile.toFile(), httpResponse -> {
                    log.info("Download failed for url [{}] to [{}] (actual destination [{}]) with [{}].", url, tmpFile,
                            destinationFile, httpResponse.getStatusLine());
                    additionalCallback.accept(httpResponse);
                });

                // On failure control falls through to the finally block, which deletes the partial
                // temp file, and null is returned.
                if (downloadedFile.isPresent()) {
                    log.trace("Moving temporary file [{}] to destination [{}].", tmpFile, destinationFile);

                    // move the downloaded file to the destination; use the REPLACE_EXISTING option
                    // just in case if it still exists for some reason
                    Files.move(tmpFile, destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    // The finally block still runs. After the move, deleteIfExists finds nothing
                    // to delete and only the hook removal matters.
                    return destinationFile;
                }
            } catch (IOException e) {
                log.warn("Failed to download url [{}] to dest [{}] for ref [{}] due to exception.",
                        url, destinationFile.toPath(), reference, e);
            } finally {
                // Catches Exception, so a failed cleanup replaces neither the return value nor an
                // exception already in flight. removeShutdownHook throws IllegalStateException
                // once shutdown has begun.
                try {
                    // remove the temporary file if it exists
                    Files.deleteIfExists(tmpFile);

                    // remove the shutdown hook that would delete the temp file
                    Runtime.getRuntime().removeShutdownHook(deleteTmpFileThread);
                } catch (Exception e) {
                    log.warn("Failed to delete temp file. Avoiding exception or return value suppression.", e);
                }
            }
        } catch (IOException e) {
            // Reached when the parent directories or the temp file cannot be created. No hook has
            // been registered at that point.
            log.warn("Unexpected exception while preparing download of [{}] for ref [{}].", url, reference, e);
        }

        // the download was not completed successfully
        return null;
    }

    /**
     * Same as the full overload with a no-op failure callback.
     */
    public static File downloadFile(@NonNull WebAccess webAccess, @NonNull String url, @NonNull File destinationFile,
                                    @NonNull String reference) {
        return downloadFile(webAccess, url, destinationFile, reference,
                // by default, do nothing on failure
                httpResponse -> {});
    }

    /**
     * Writes straight into the destination with no temp file. A marker with a recorded target, or
     * a recent attempt, skips the request entirely.
     */
    @Deprecated
    public static File downloadFile(@NonNull WebAccess webAccess, @NonNull String url, @NonNull File destination, @NonNull File markerFile, @NonNull String reference) {
        final MarkerQueryResult queryResult = MarkerUtils.queryMarker(markerFile, reference);
        if (queryResult.getFoundTarget() != null) {
            log.debug("Skipping successful download for ref [{}]: url [{}] to yield [{}]; marker gave [{}].",
                    reference, url, destination.getPath(), queryResult.getFoundTarget());
            return queryResult.getFoundTarget();
        }
        if (queryResult.isAttemptedRecently()) {
            log.info("Skipping failed download for ref [{}]: url [{}] for destination [{}] failed recently.",
                    reference, url, destination.getPath());
            return null;
        }

        // An empty marker with a fresh timestamp is written before downloading. If the process
        // stops mid-download, queryMarker reports a recent attempt for the next 24 hours.
        MarkerUtils.touchMarker(markerFile, reference);

        try (WebAccess.WebSession session = webAccess.createSession()) {
            log.info("Downloading [{}] for [{}].", url, reference);
            // The error consumer is built from markerFile, so a failed response truncates it.
            final Optional<File> downloadedFile = session.downloadFile(url, destination,
                    getHttpResponseErrorConsumer_invalidateMarker(markerFile, reference));
            if (downloadedFile.isPresent()) {
                // orElse(null) cannot yield null here because of the isPresent check.
                MarkerUtils.markSuccess(downloadedFile.orElse(null), markerFile, reference);
            }
            return downloadedFile.orElse(null);
        } catch (IOException e) {
            log.warn("Failed to download [{}] to [{}] for [{}] with [{}].", url, destination.getAbsolutePath(), reference,
                    ExceptionUtils.getStackTrace(e));
        }
        return null;
    }
}
