package org.meltelin.artifact.resolver.generic.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.meltelin.artifact.resolver.download.WebAccess;

/**
 * Marker protocol: no marker means never attempted. An empty marker means an attempt, dated by its
 * modification time. A non-empty marker holds the UTF-8 absolute path of a previous output.
 */
@Slf4j
public class MarkerUtils {
    /**
     * Create the provided file as marker file. Ignoring failures written as warnings to the log.
     * @param markerFile Marker file to create.
     * @param debugTag Some reference for debugging.
     */
    public static void touchMarker(@NonNull File markerFile, String debugTag) {
        // Deleting first lets createNewFile succeed and reset the modification time. createNewFile
        // returns false for an existing file.
        if (markerFile.exists() && !markerFile.delete()) {
            log.warn("Could not delete existing marker [{}]. Wrong permissing? Ignoring.", markerFile);
        }

        // markerFile needs a parent path; getParentFile is null for a bare file name.
        if (!markerFile.getParentFile().exists() && !markerFile.getParentFile().mkdirs()) {
            log.warn("Could not find nor create marker directory [{}] (via mkdirs). Ignoring.", markerFile.getParentFile().getAbsolutePath());
        }

        try {
            // Failures here are only logged. This method never throws for IO problems.
            if (!markerFile.createNewFile()) {
                log.warn("Could not create new marker [{}] while resolving [{}]. Ignoring.", markerFile, debugTag);
            }
        } catch (IOException e) {
            log.warn("IOException while creating marker [{}] while resolving [{}]. Ignoring.", markerFile, debugTag);
        }
    }

    /**
     * Example: /dl/foo.jar maps to /dl/MARKER/[foo.jar]. A non-directory MARKER is only logged.
     */
    public static File deriveMarkerFileFromDestination(@NonNull File nonMarkerFile) {
        final File markerDir = new File(nonMarkerFile.getParentFile(), "MARKER");

        if (markerDir.exists() && !markerDir.isDirectory()) {
            log.error("Reserved marker directory at [{}] exists but isn't a directory. This will likely fail!", markerDir);
        }

        return new File(markerDir, "[" + nonMarkerFile.getName() + "]");
    }

    /**
     * Takes the target file, not a marker, and truncates the marker derived from it.
     */
    public static void invalidateMarkerFor(@NonNull File targetFile, String debugTag) {
        final File derivedMarker = deriveMarkerFileFromDestination(targetFile);
        markFailure(derivedMarker, debugTag);
    }

    /**
     * Mark a marker (unintuitive wording) as failed.
     * Creates parent directory and resets the file. Leaves an empty marker file behind.
     * @param markerFile Marker file to create.
     * @param debugTag Some reference for debugging.
     */
    public static void markFailure(@NonNull File markerFile, String debugTag) {
        try {
            if (!markerFile.getParentFile().exists() && !markerFile.getParentFile().mkdirs()) {
                log.error("Could not create parent dir for marker [{}] while resolving for ref [{}].", markerFile, debugTag);
                throw new IOException("Could not create marker's parent dir.");
            }

            if (markerFile.exists() && !Files.isRegularFile(markerFile.toPath())) {
                log.error("Marker file at [{}] was not a regular file while resolving for ref [{}].", markerFile, debugTag);
                throw new IOException("Could not write invalid marker to non-file.");
            }

            log.trace("Writing invalid marker to [{}] while resolving for ref [{}].", markerFile, debugTag);
            // TRUNCATE_EXISTING drops any success path, and the write refreshes the modification
            // time.
            Files.write(markerFile.toPath(), new byte[0], StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            log.error("Failed to truncate marker file at [{}] while resolving [{}].", markerFile, debugTag);
            throw new RuntimeException(e);
        }
    }

    /**
     * Mark the marker (unintuitive wording) as success. This is not a "restorable" marker. Hence, the marker
     * is expected to be valid while the target exists.
     *
     * @param relatedFile File that is related to this marker.
     * @param markerFile  Marker file to create.
     * @param debugTag    Some reference for debugging.
     */
    public static void markSuccess(@NonNull File relatedFile, @NonNull File markerFile, String debugTag) {
        try {
            // Resets the marker and ensures its directory before writing. If the write fails, the
            // empty marker is later read as a recent failed attempt.
            touchMarker(markerFile, debugTag);

            // An absolute path keeps the later read independent of the working directory.
            Files.write(markerFile.toPath(), relatedFile.toPath().toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("Could not write success to marker [{}] for ref [{}]. Future resolve may fail unexpectedly.", markerFile, debugTag);
        }
    }

    /**
     * Perform sanity checks that might indicate that an existing marker is invalid due to any weird mishaps
     * (e.g. permission error, newly empty file, new .. whatever that may come up with time
     * (e.g. wanna check the md5/sha1/whatever? go ahead!))
     *
     * For now, this checks exists and whether the file is > 0 bytes (nonempty).
     * @param fileToCheck The output file to sanity check.
     * @param correspondingMarker The corresponding marker file. Mainly for logging.
     * @param debugTag The debug tag. Mainly for logging.
     * @return True if the sanity checks passed.
     */
    public static boolean sanityCheckOutputExists(@NonNull File fileToCheck, File correspondingMarker, String debugTag) {
        try {
            // Exists is checked first. A zero-byte output counts as missing.
            if (!fileToCheck.exists() || !Files.isRegularFile(fileToCheck.toPath()) || (Files.size(fileToCheck.toPath()) <= 0)) {
                log.warn("Previous output file [{}] of marker [{}] for ref [{}] failed sanity checks.", fileToCheck, correspondingMarker, debugTag);
                return false;
            } else return true;
        } catch (IOException e) {
            log.trace("IOException while sanity checking existence of file [{}].", fileToCheck);
            return false;
        }
    }

    /**
     * Checks whether the marker is present. Returns a result object indicating the following:
     * If no - not a recent attempt but not instant result.
     * If the marker is there, we might have a valid result for the previous download.
     * @param markerFile To be used marker file.
     * @param debugTag Debug information in case of logs.
     * @return A marker query result object.
     */
    @NonNull
    public static MarkerQueryResult queryMarker(@NonNull File markerFile, String debugTag) {
        // No marker means no attempt recorded, so the caller may download now.
        if (!markerFile.exists()) {
            return new MarkerQueryResult(null, false);
        }

        long markerSize;
        try {
            markerSize = Files.size(markerFile.toPath());
        } catch (IOException e) {
            log.error("Error getting size of marker file [{}].", markerFile);
            // err on the side of "too many downloads are not (too) tedious"
            return new MarkerQueryResult(null, true);
        }

        if (markerSize > 0) {
            // it means the instant previously successfully downloaded.
            // if it really still exists, we do not launch a new download
            @NonNull File previousOutput;
            try (InputStream inputStream = Files.newInputStream(markerFile.toPath())) {
                // The whole content is the path, untrimmed. markSuccess writes it without a
                // trailing newline.
                previousOutput = new File(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                log.error("IOException reading output path from marker file [{}]. Try removing broken markers.", markerFile);
                return new MarkerQueryResult(null, true);
            }

            final boolean outputExists = sanityCheckOutputExists(previousOutput, markerFile, debugTag);
            if (!outputExists) {
                log.debug("Returning invalidated marker due to failed sanity checks.");
                // fails recently as hasRecentDownloadAttempt indicates whether we're "allowed" to try a re-download.
                // It is read before the invalidation, which may truncate markerFile itself and
                // refresh its timestamp.
                final boolean attemptedRecently = hasRecentDownloadAttempt(markerFile);
                invalidateMarkerFor(previousOutput, debugTag);
                return new MarkerQueryResult(null, attemptedRecently);
            } else {
                // we found a valid output
                return new MarkerQueryResult(previousOutput, true);
            }
        }

        log.trace("Marker file for [{}] exists.", debugTag);
        // An empty marker is a recent attempt only within 24 hours of its last modification.
        return new MarkerQueryResult(null, GenericUtils.isModifiedInLast24Hours(markerFile));
    }

    // TODO: we might want to do more in the text file (generations, whatever.)

    public static boolean hasRecentDownloadAttempt(@NonNull File markerFile) {
        return GenericUtils.isModifiedInLast24Hours(markerFile);
    }

    /**
     * Try to perform a download job for a marker.
     * Skips the download if the marker yields a valid target or a recent failed attempt.
     * @param markerFile The marker to use.
     * @param reference A debug tag for debugging.
     * @param downloadRunner The runnable that performs download (and returns its actual destination).
     * @return The resultant file (if download succeeded). Null if the download was skipped or failed.
     */
    public static File attemptDownload(@NonNull File markerFile, @NonNull String reference, @NonNull Supplier<File> downloadRunner) {
        // Order matters: a valid previous output wins over the 24-hour retry block.
        final MarkerQueryResult queryResult = queryMarker(markerFile, reference);
        if (queryResult.getFoundTarget() != null) {
            log.debug("Skipping successful download for ref [{}] with marker [{}]; marker gave [{}].", reference, markerFile.toPath(), queryResult.getFoundTarget());
            return queryResult.getFoundTarget();
        }

        if (queryResult.isAttemptedRecently()) {
            log.info("Skipping failed download for ref [{}] for marker [{}] failed recently.", reference, markerFile.toPath());
            return null;
        }

        // download
        final File downloaded = downloadRunner.get();

        // markFailure can throw RuntimeException here if the marker cannot be written.
        if (downloaded != null) {
            // mark success
            markSuccess(downloaded, markerFile, reference);
            return downloaded;
        } else {
            // mark failure (delete marker success-marks)
            log.error("Invalidating marker [{}] for ref [{}].", markerFile.toPath(), reference);
            markFailure(markerFile, reference);

            log.debug("Failed download for ref [{}] and marker [{}].", reference, markerFile);
            return null;
        }
    }

    /**
     * The marker is derived from the destination, and the runner uses the temp-file download,
     * which returns null on any failure.
     */
    public static File attemptDownload(WebAccess webAccess, String url, File destination, String debugTag) {
        return attemptDownload(deriveMarkerFileFromDestination(destination), debugTag, () -> GenericUtils.downloadFile(webAccess, url, destination, debugTag));
    }
}
