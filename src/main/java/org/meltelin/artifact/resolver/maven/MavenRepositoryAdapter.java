/*
 * Resolves the pom, main binary or sources of a Maven artifact by trying each configured
 * repository base URL in turn and downloading into a local download location. Each attempt builds
 * the remote URI from the reference's directory and file name and returns an existing target file
 * at once. Otherwise it consults a marker file plus a sibling ".failuremode" file, which holds the
 * last HTTP status, to decide whether a new attempt is due. The response callback rewrites that
 * status after every attempt, and the status-to-delay table sets how long a recorded code blocks
 * retries.
 */
package org.meltelin.artifact.resolver.maven;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

/**
 * Consumes a maven artifact reference and resolves against a set of maven repositories.
 */
@Slf4j
public class MavenRepositoryAdapter extends AbstractDownloadingAdapter {

    /**
     * Waiting periods keyed by the status code stored in the failure mode file, shared by all
     * instances. A code without an entry, such as 200 or 500, makes shouldRetry fall back to the
     * marker's recent-attempt check. For example, a recorded 404 skips attempts until five days
     * after the marker was last modified.
     */
    protected final static Map<Integer, Duration> failureModeCodeToRetryDelay = new HashMap<>() {
        {
            // Written after a download that yielded a file while the callback never captured a
            // status line.
            put(0, Duration.ofMinutes(5)); // no status code reported
            put(401, Duration.ofDays(5)); // no access rights?
            put(402, Duration.ofDays(5)); // payment required?
            put(404, Duration.ofDays(5)); // not found

            // issues on the remote end
            put(502, Duration.ofDays(5));
            put(503, Duration.ofDays(3)); // unavailable?

            // A zero delay means an attempt recorded under this code is retried on the next call.
            put(Integer.MIN_VALUE, Duration.ofSeconds(0));
        }
    };

    private final MavenArtifactResolverConfig resolverConfig;

    /**
     * resolverConfig may be null; downloadArtifact then finds no repositories and returns null.
     */
    public MavenRepositoryAdapter(DownloadLocation downloadLocation, WebAccess webAccess, MavenArtifactResolverConfig resolverConfig) {
        super(downloadLocation, webAccess);
        this.resolverConfig = resolverConfig;
    }

    /**
     * The three public resolvers differ only in the classifier and type modifiers passed to
     * resolvePart.
     */
    public ResolverResult resolvePom(MavenArtifactReference mavenArtifactReference) {
        return resolvePart(mavenArtifactReference, "", "pom");
    }

    public ResolverResult resolveBinaryArtifact(MavenArtifactReference mavenArtifactReference) {
        return resolvePart(mavenArtifactReference, null, null);
    }

    public ResolverResult resolveSourceArtifact(MavenArtifactReference mavenArtifactReference) {
        return resolvePart(mavenArtifactReference, "sources", "jar");
    }

    /**
     * Never returns null: a missing or absent file becomes a result with a null first argument and
     * an explanatory message.
     */
    private @NonNull ResolverResult resolvePart(MavenArtifactReference artifactReference, String classifierModifier, String packagingModifier) {
        final MavenArtifactReference modulatedReference = artifactReference
                .newWithModulatedClassifier(classifierModifier)
                .newWithModulatedType(packagingModifier);

        log.debug("Modulated reference: [{}] from ([{}], [{}], [{}]).", modulatedReference, artifactReference, classifierModifier, packagingModifier);

        log.debug("Resolving [{}] as modulated [{}].", artifactReference, modulatedReference);

        final File file = downloadArtifact(modulatedReference);
        if (file != null && file.exists()) {
            return resolve(file);
        } else {
            return new ResolverResult(null, "File could not be downloaded.");
        }
    }

    /**
     * Repositories are tried in list order and the first non-null file wins. A null from download
     * means the retry policy skipped that repository or nothing was downloaded. An IOException
     * from any repository ends the loop as an UncheckedIOException, so later repositories are not
     * tried. The result is null if the config or its list is null or empty.
     */
    public File downloadArtifact(MavenArtifactReference artifactRef) {
        if (resolverConfig != null && resolverConfig.getRepositoryBaseUrls() != null) {
            for (String repositoryBaseUrl : resolverConfig.getRepositoryBaseUrls()) {
                try {
                    final File download = download(artifactRef, repositoryBaseUrl);
                    if (download == null) continue;
                    return download;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return null;
    }

    /**
     * Checks a marker file to determine whether it is sensible to retry based on the contents of the failure mode file.
     *
     * @param markerFile the marker file of the download
     * @param uri the uri to download from
     * @param targetPath the path of the download target
     * @return false if download should be skipped.
     * @throws IOException In case the marker file cannot be read.
     */
    public boolean shouldRetry(@NonNull File markerFile, String uri, @NonNull String targetPath) throws IOException {
        return MavenRepositoryAdapterMarkerUtils.shouldRetry(markerFile, uri, targetPath, failureModeCodeToRetryDelay);
    }

    /**
     * Returns the target file, a freshly downloaded file, or null when the retry policy says to
     * wait.
     */
    private File download(@NonNull MavenArtifactReference artifactRef, String repositoryBaseUrl) throws IOException {
        String mavenDirectory = artifactRef.deriveMavenDirectory();
        String filename = artifactRef.deriveFileName();

        final FileLocation fileLocation = artifactRef.deriveFileLocation("maven");
        final String uri = repositoryBaseUrl + mavenDirectory + "/" + filename;

        // The target depends only on the reference, while the marker also depends on the uri. Each
        // repository therefore keeps its own marker and failure mode record, but a file fetched
        // from any repository satisfies all of them.
        final File targetFile = deriveDownloadFile(fileLocation);
        final File markerFile = deriveMarkerFile(fileLocation, uri);

        // Must match the name that MavenRepositoryAdapterMarkerUtils.shouldRetry reads, or
        // recorded codes are never seen.
        final File failureModeInfoFile = new File(markerFile.getParentFile(), markerFile.getName() + ".failuremode");

        if (!targetFile.exists()) {
            if (!shouldRetry(markerFile, uri, targetFile.getPath())) {
                log.trace("Determined we should not retry with shouldRetry.");
                return null;
            }

            // Runs only after the retry check passed, so the old marker no longer influences this
            // attempt.
            removeMarker(markerFile);

            log.info("Downloading: [{}]", uri);

            // A mutable holder is needed because the lambda can only capture effectively final
            // locals; it stays 0 if no status line arrives.
            final AtomicInteger statusCode = new AtomicInteger(0);

            // The inherited marker handling runs first for every response, including a null one.
            final File downloadFile = GenericUtils.downloadFile(getWebAccess(), uri, targetFile, artifactRef.toString(), httpResponse -> {
                manageMarkerErrorResponseConsumer(markerFile).accept(httpResponse);

                if (httpResponse == null) {
                    log.info("HttpResponse null. returning.");
                    return;
                }

                if (httpResponse.getStatusLine() != null) {
                    // write failure,  even in case of success

                    try {
                        // Set before the file write, so a failed write still leaves the code for
                        // the check below.
                        statusCode.set(httpResponse.getStatusLine().getStatusCode());

                        // persist the outcome
                        Files.createDirectories(failureModeInfoFile.getParentFile().toPath());
                        // Success codes such as 200 are written too; they have no delay entry, so
                        // later checks use the plain marker rule.
                        Files.writeString(failureModeInfoFile.toPath(),
                                httpResponse.getStatusLine().getStatusCode() + "\n", StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        log.warn("Could not write to failure mode info file [{}].", failureModeInfoFile);
                    }
                } else {
                    log.info("Status line was null; could not deal with http response.");
                }
            });

            // only touch the marker if no status code was reported
            if (downloadFile != null && statusCode.get() == 0) {
                // also update the marker
                MarkerUtils.touchMarker(markerFile, artifactRef.toString());

                // Reached only when a file came back with no status captured; the "0" entry then
                // limits retries to one every five minutes.
                Files.createDirectories(failureModeInfoFile.getParentFile().toPath());

                Files.writeString(failureModeInfoFile.toPath(),
                        "0" + "\n", StandardCharsets.UTF_8);
            }

            return downloadFile;
        }

        log.debug("Skipping successful download of [{}] for existing file [{}].", uri, targetFile.getPath());
        // No network call, marker check or failure mode update happens for an existing file.
        return targetFile;
    }

}
