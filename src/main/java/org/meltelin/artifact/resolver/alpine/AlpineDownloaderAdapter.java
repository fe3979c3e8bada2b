/*
 * Fetches Alpine package source archives through an execution environment and records each attempt
 * in a per-package marker file. downloadSourceArchive wraps a deferred call to resolve in an
 * ArtifactPartResolver. resolve asks handleMarkerFile whether to skip, reuse the existing download
 * or fetch again. Before a fetch the marker is recreated empty, and writeMarkerFile stores the
 * output file's absolute path in it only after the environment has written the archive. A marker
 * that stays empty or names a missing file therefore reflects an attempt that did not finish.
 */
package org.meltelin.artifact.resolver.alpine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.MarkerFileStatus;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.core.inventory.processor.model.Artifact;

@Slf4j
public class AlpineDownloaderAdapter extends AbstractDownloadingAdapter {

    /**
     * Source of execution environments; resolve requests one for each download attempt and needs
     * an AlpineEnvironment back.
     */
    private final EnvironmentManager environmentManager;
    /**
     * Passed unchanged to AlpineEnvironment.getSourceArchive on every fetch.
     */
    private final ArtifactResolverConfig resolverConfig;

    public AlpineDownloaderAdapter(@NonNull DownloadLocation downloadLocation,
                                   @NonNull WebAccess webAccess,
                                   @NonNull EnvironmentManager environmentManager,
                                   @NonNull ArtifactResolverConfig resolverConfig) {
        super(downloadLocation, webAccess);
        this.environmentManager = environmentManager;
        this.resolverConfig = resolverConfig;
    }

    /**
     * Builds the environment parameters from the web access proxy settings and the Alpine version
     * prefixed with "v", so version 3.18 asks for environment "v3.18". Nothing is downloaded here;
     * resolve runs only when the returned resolver invokes its supplier.
     */
    public ArtifactPartResolver downloadSourceArchive(Artifact artifact, @NonNull AlpinePackageReference reference) {
        AlpineEnvironmentParameters params = new AlpineEnvironmentParameters(getWebAccess().getProxyConfig(),
                "v" + reference.getAlpineVersion());
        return new ArtifactPartResolver(artifact, ArtifactPartType.SOURCE_ARCHIVE, () -> resolve(params, reference), ResolvedArtifactPart::simplePathEnrichment);
    }

    /**
     * Returns null when a recent failed attempt is to be skipped or the environment is not an
     * Alpine one. Otherwise it returns the superclass result for the output file, carrying an
     * error message only when the environment operation failed.
     */
    public ResolverResult resolve(AlpineEnvironmentParameters environmentParameters, AlpinePackageReference reference) {
        final FileLocation fileLocation = reference.deriveFileLocation();
        final File outputFile = deriveDownloadFile(fileLocation);
        final MarkerFileStatus markerFileStatus = handleMarkerFile(fileLocation, reference);
        if (markerFileStatus.isIndicateSkip()) {
            return null;
        }
        // An existing output file is reused as long as the marker was not judged invalid, even
        // when no marker exists yet.
        if (!markerFileStatus.isInvalidMarker() && outputFile.exists()) {
            return resolve(outputFile, null);
        }

        log.trace("Attempting download for reference [{}].", reference);
        File markerFile = markerFileStatus.getMarkerFile();

        // delete existing invalid marker
        if (markerFile.exists() && !markerFile.delete()) {
            log.warn("Could not delete existing marker [{}]. Ignoring.", markerFile);
        }

        // create dir if does not exist
        File markerParentFile = markerFile.getParentFile();
        if (!markerParentFile.exists() && !markerParentFile.mkdirs()) {
            log.warn("Could neither find nor create marker directory [{}]. Ignoring.", markerParentFile.getAbsolutePath());
        }

        // create new marker file
        try {
            // The fresh marker stays empty until the download succeeds. Failures to delete, place
            // or create it are only logged, and the download still goes ahead.
            if (!markerFile.createNewFile()) {
                log.warn("Could not create new marker [{}] for reference [{}]. Ignoring.", markerFile, reference);
            }
        } catch (IOException e) {
            log.warn("Could not create marker [{}] for reference [{}]. Ignoring.", markerFile, reference);
        }

        // try to get package
        String errorMessage = null;
        try {
            ConstructableEnvironment<?> execEnv;
            try {
                // An initialization failure escapes as an IllegalStateException, which the
                // EnvironmentOperationFailure handler below does not catch, so it reaches the
                // caller and the marker stays empty.
                execEnv = environmentManager.getEnvironment(environmentParameters);
            } catch (EnvironmentInitializationFailure e) {
                throw new IllegalStateException("Could not get working environment.", e);
            }
            // Any other environment type ends the attempt with null and leaves the empty marker in
            // place.
            if (!(execEnv instanceof AlpineEnvironment)) {
                log.error("Environment lookup for alpine returned object [{}] instead of an alpine env.",
                        execEnv.getClass().getName());
                return null;
            }
            // differing parameters are only logged; the environment is used anyway
            if (!execEnv.getParams().equals(environmentParameters)) {
                log.error("Differing params: [{}] and [{}].", execEnv.getParams(), environmentParameters);
            }

            ((AlpineEnvironment) execEnv).getSourceArchive(reference, outputFile.toPath(), resolverConfig);

            // Runs only after getSourceArchive returned normally, so a failed operation leaves the
            // marker empty.
            writeMarkerFile(reference, markerFile, outputFile);
        } catch (EnvironmentOperationFailure e) {
            errorMessage = "Could not load package source archive.";
            log.error("Operation on package [{}] failed.", reference, e);
            log.error(ExceptionUtils.getStackTrace(e));
        }

        // Reached after a successful fetch with a null message, or after an operation failure with
        // the message set.
        return resolve(outputFile, errorMessage);
    }

    /**
     * Stores the absolute path of the downloaded file as the marker's UTF-8 content, which
     * handleMarkerFile later reads back; a write error is only logged.
     */
    private static void writeMarkerFile(AlpinePackageReference reference, File markerFile, File outputFile) {
        try {
            Files.write(markerFile.toPath(), outputFile.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("Could not write to marker [{}] for ref [{}].", markerFile, reference);
        }
    }

    /**
     * Names the marker pkgname-pkgver-pkgrel, so zlib, 1.2.13 and 0 give zlib-1.2.13-0. An empty
     * or unreadable marker yields an invalid status that forces a new download, as does one naming
     * a path that is not a regular non-empty file. A marker naming a usable file yields a status
     * carrying that file. A non-empty marker whose file is missing leads to a skip while the
     * failed attempt counts as recent, and to a retry otherwise, as a missing marker does.
     */
    private MarkerFileStatus handleMarkerFile(FileLocation fileLocation, AlpinePackageReference reference) {
        File markerFile = deriveMarkerFile(fileLocation, reference.getPkgname() + "-" +
                reference.getPkgver() + "-" + reference.getPkgrel());
        if (markerFile.exists()) {
            // marker file exists; we check the referenced file
            log.trace("Marker file for [{}] exists.", reference);

            // check whether the marker is empty
            try {
                final long markerSize = Files.size(markerFile.toPath());
                if (markerSize <= 0) {
                    return new MarkerFileStatus(markerFile, null, false, true);
                }
            } catch (IOException e) {
                log.warn("Error getting size of marker file [{}].", markerFile);
                return new MarkerFileStatus(markerFile, null, false, true);
            }

            // try to read and use marker
            try (InputStream inputStream = Files.newInputStream(markerFile.toPath())) {
                final String pathFromMarker = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

                // The whole marker content is taken as the path, so any extra character, such as a
                // trailing newline, becomes part of the path.
                File referencedFile = new File(pathFromMarker);
                if (referencedFile.exists()) {
                    if (!Files.isRegularFile(referencedFile.toPath()) ||
                            Files.size(referencedFile.toPath()) <= 0) {
                        log.warn("Previous referenced file [{}] by marker [{}] for package [{}] failed the sanity " +
                                        "checks.", referencedFile, markerFile, reference);
                        return new MarkerFileStatus(markerFile, null, false, true);
                    }
                    if (referencedFile.exists()) {
                        return new MarkerFileStatus(markerFile, referencedFile, false, false);
                    }
                }
            } catch (IOException e) {
                log.error("Unable to read output path from marker file [{}].", markerFile);
                return new MarkerFileStatus(markerFile, null, false, true);
            }

            // referenced file does not exist; check whether the failed attempt is recent
            if (hasRecentFailedDownloadAttempt(markerFile)) {
                log.info("Skipping failed download [{}]. Recent attempt failed for package: [{}].",
                        reference, reference);
                return new MarkerFileStatus(markerFile, null, true, false);
            }
        }

        // otherwise, we try again
        return new MarkerFileStatus(markerFile, null, false, false);
    }
}
