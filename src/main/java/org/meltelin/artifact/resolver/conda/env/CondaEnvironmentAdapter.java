package org.meltelin.artifact.resolver.conda.env;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.conda.ChannelGroupConfig;
import org.meltelin.artifact.resolver.conda.CondaPackageReference;
import org.meltelin.artifact.resolver.conda.SupportedPackageExtension;
import org.meltelin.artifact.resolver.conda.Utils;
import org.meltelin.artifact.resolver.conda.env.mamba.MicroMambaEnvironment;
import org.meltelin.artifact.resolver.conda.env.mamba.MicroMambaEnvironmentParameters;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.artifact.resolver.model.DownloadLocation;

/**
 * Resolves conda package references through a micromamba environment. Search results are cached on
 * disk per channel group and environment parameters, downloads go through marker handling, and
 * every download is checked against the search result's SHA-256.
 */
@Slf4j
public class CondaEnvironmentAdapter {

    /**
     * Key under which unreadable downloads are grouped while comparing content hashes. It is
     * removed before the results are counted.
     */
    private static final String HASH_ERROR_DUMMY = "ERROR WHILE CALCULATING HASH";

    @NonNull
    private final DownloadLocation downloadLocation;

    @NonNull
    private final WebAccess webAccess;
    @NonNull
    private final EnvironmentManager environmentManager;
    @NonNull
    private final ArtifactResolverConfig config;

    /**
     * 
     * @param downloadLocation non-null
     * @param webAccess non-null
     * @param environmentManager non-null
     * @param config non-null
     */
    public CondaEnvironmentAdapter(@NonNull DownloadLocation downloadLocation, @NonNull WebAccess webAccess, @NonNull EnvironmentManager environmentManager, @NonNull ArtifactResolverConfig config) {
        this.downloadLocation = downloadLocation;
        this.webAccess = webAccess;
        this.environmentManager = environmentManager;
        this.config = config;
    }

    /**
     * 
     * @param filename non-null
     * @param refForDebugLog only used for debug purposes; can be anything
     * @return the start of given, 'filename' up to and excluding the type from filename, or null if that can't be
     *         determined.
     */
    public static String getFilenameWithoutType(final String filename, final String refForDebugLog) {
        // Only bare file names are handled; anything with a path separator yields null.
        if (filename.contains("/")) return null;
        final SupportedPackageExtension extension = Utils.getPackageFileExtension(filename);
        // make sure we don't throw OutOfBoundsException and also don't return filename
        if (extension == null || filename.length() <= extension.toString().length()) {
            log.debug("Could not remove file extension from given [" + filename + "] of ref [" + refForDebugLog + "].");
            return null;
        }
        // The length check above ensures at least one character remains. For example, a
        // 20-character name with an 8-character extension yields its first 12 characters.
        return filename.substring(0, filename.length() - extension.toString().length());
    }

    /**
     * 
     * @param reference the requested reference
     * @param result the search result whose type did not match reference
     * @param destFileWithWrongType path to the existing file that was downloaded but was not of the correct type
     */
    protected static void markWrongFileTypeFailure(@NonNull final CondaPackageReference reference, @NonNull final Utils.MambaSearchResult result, @NonNull final Path destFileWithWrongType) {
        try {
            final String filenameWithoutExtension = getFilenameWithoutType(result.getFn(), reference.toString());
            if (filenameWithoutExtension == null) {
                log.debug("Marker handling (package wrong type found) failed for ref [" + reference + "] and found [" + result.getFn() + "].");
                return;
            }
            // The marker is a sibling of the downloaded file, named with the type the reference
            // asked for, so a later lookup for that type finds the failure.
            final Path failureMarkerWithTypeFromRef = destFileWithWrongType.getParent().resolve(
                    getFilenameWithoutType(result.getFn(), reference.toString())
                            + Utils.getNormalizedType(reference.getType()));
            // An existing file or marker at this path is left untouched.
            if (!Files.exists(failureMarkerWithTypeFromRef)) {
                MarkerUtils.markFailure(failureMarkerWithTypeFromRef.toFile(), reference.toString());
            }
        } catch (Exception e) {
            log.info("Dropping unexpected exception while doing marker handling (wrong package type). May slow down the process by causing excessive retries lateron.", e);
        }
    }

    /**
     * 
     * @param reference a CondaPackageReference that was resolved into the 'downloadedFile'
     * @param downloadedFile the result file
     * @return a new ResolverResult with 'downloadedFile' and postprocessing errors, or null result file if the 'downloadedFile' filename blank
     */
    protected ResolverResult getResultAndPostErrors(@NonNull final CondaPackageReference reference, @NonNull final File downloadedFile) {
        final String actualFilename = downloadedFile.getName();
        if (StringUtils.isBlank(actualFilename)) {
            log.warn("Should never happen: Resolving [" + reference + "] yielded blank filename [" + actualFilename + "]. No idea how to proceed. Returning resolve failure.");
            return new ResolverResult(null, "Package filename came back blank.");
        }

        final SupportedPackageExtension actualExtension = Utils.getPackageFileExtension(actualFilename);
        if (actualExtension == null) {
            log.info("Package of unknown file extension downloaded to [" + downloadedFile + "] from ref [" + reference + "]; Marker handling may fail, leading to future redownloads. Supported extensions are: ["
                    + Arrays.stream(SupportedPackageExtension.values()).map(SupportedPackageExtension::toString).collect(Collectors.joining("', '", "'", "'")) + "].");
            // The file is still returned as resolved, with the error text attached.
            return new ResolverResult(downloadedFile, "Unknown file extension");
        }


        // The expected name uses the actual extension, so only the name part, not the package
        // format, can cause a mismatch.
        final String expectedFilename = Utils.getCanonicalNameString(reference) + actualExtension;
        String error = null;
        if (!actualFilename.equals(expectedFilename)) {
            log.warn("Download yielded unexpected filename [" + actualFilename + "] in unexpected format (expected [" + expectedFilename + "])."
                    + "Marker handling may fail, leading to future redownloads.");
            error = "Unexpected filename may break marker handling";
        }

        return new ResolverResult(downloadedFile, error);
    }

    /**
     * 
     * @param downloadedFile the file to check
     * @param expectedSha256Hex the expected hash, as received from any {@link Utils.MambaSearchResult}'s {@link Utils.MambaSearchResult#getSha256()}.
     * @return true if file exists and its sha256 equals expectedSha256Hex, false otherwise
     */
    protected boolean fileMatchesExpectedSha256(@NonNull final File downloadedFile, @NonNull final String expectedSha256Hex) throws EnvironmentOperationFailure {
        // The whole file is read. I/O errors, including a missing file, raise
        // EnvironmentOperationFailure rather than returning false.
        try (final InputStream inputStream = Files.newInputStream(downloadedFile.toPath())) {
            final String actualHash = DigestUtils.sha256Hex(inputStream);
            log.trace("Computed hash is [" + actualHash + "], expected is [" + expectedSha256Hex + "].");
            // The comparison is case-sensitive against the lowercase hex produced by DigestUtils.
            return expectedSha256Hex.equals(actualHash);
        } catch (IOException e) {
            throw new EnvironmentOperationFailure("Integrity check failed.", e);
        }
    }

    /**
     * 
     * @param group the {@link ChannelGroupConfig} used to resolve some reference
     * @param environmentParameters the parameters of the environment used to resolve the given group's reference
     * @return if successful, a hash unique for these (group, params); if opening the stream fails, throws EnvironmentOperationFailure
     */
    private String getParameterHashForSearchResultCache(final ChannelGroupConfig group, final MicroMambaEnvironmentParameters environmentParameters) throws EnvironmentOperationFailure {
        // The key is a SHA-256 over the Java serialization of group and parameters. The bytes go
        // to a null sink, so only the digest is kept. Both objects must be serializable, otherwise
        // the resulting IOException becomes an EnvironmentOperationFailure. Any change to their
        // serialized form gives a new key and so a fresh cache directory.
        try (
            DigestOutputStream dos = new DigestOutputStream(NullOutputStream.INSTANCE, DigestUtils.getSha256Digest())
        ) {
            try (ObjectOutputStream oos = new ObjectOutputStream(dos)) {
                // block order is important to keep keys unique! (think of it as a tuple)
                oos.writeObject(group);
                oos.writeObject(environmentParameters);
            }
            // The digest is read only after the inner ObjectOutputStream is closed, because that
            // stream buffers block data and closing it pushes every byte through the digesting
            // stream. Reading it inside the inner block could hash an incomplete stream.
            return Hex.encodeHexString(dos.getMessageDigest().digest());
        } catch (IOException e) {
            log.warn("Resolver execution failed with unexpected exception.", e);
            throw new EnvironmentOperationFailure("Unexpected exception.", e);
        }
    }

    private boolean isSearchResultStale(final Path searchResultCacheEntry) {
        try {
            // Stale when older than the validity period. For example, with 24 hours, an entry
            // written 25 hours ago is stale.
            return Files.getLastModifiedTime(searchResultCacheEntry).toInstant().isBefore(
                    Instant.now().minus(config.getCondaArtifactResolverConfig().getSearchCacheValidityPeriodHours(), ChronoUnit.HOURS));
        } catch (final IOException e) {
            log.debug("Error trying to get validity of search result at [" + searchResultCacheEntry + "].");
            // jumping to the conservative side: if we don't know whether we can use the cache, trash it and rebuild (probably we can't read anyway)
            return true;
        }
    }

    /**
     * Tries, failing gracefully: If anything fails, or the actual result was just not yet
     * cached, returns null instead.
     * 
     * @param absoluteRef reference whose search cached result we are trying to retrieve if it exists
     * @param channelGroup channelgroup of absoluteRef
     * @param environmentParameters same parameters the resolver is configured with
     * @return a MambaSearchResult in case of a cache hit, null in cas of miss
     */
    private Utils.MambaSearchResult tryGetCached(@NonNull final CondaPackageReference.AbsoluteReference absoluteRef,
                                   @NonNull final ChannelGroupConfig channelGroup, @NonNull final MicroMambaEnvironmentParameters environmentParameters) {
        Path cachePath = null;
        try {
            cachePath = getCachedSearchResultPath(absoluteRef, channelGroup, environmentParameters);
            if (cachePath != null && Files.exists(cachePath)) {
                // Stale entries are deleted so the caller repopulates the cache with a fresh
                // search.
                if (isSearchResultStale(cachePath)) {
                    log.debug("Deleting stale search result at [" + cachePath + "].");
                    Files.delete(cachePath);
                    return null;
                }
                log.debug("Using cached search result at [" + cachePath + "] for [" + absoluteRef + "] and [" + channelGroup + "].");
                final byte[] bytes = Files.readAllBytes(cachePath);
                // A zero-length entry is the failure marker written by getSearchResult. Returning
                // null makes the caller run the search again rather than reuse the failure.
                if (bytes.length < 1) {
                    log.debug("Marker at [" + cachePath + "] signals failure (file content is size 0).");
                    return null;
                }
                return Utils.parseInfoFromMambaSearchJsonWithSingleResult(bytes, StandardCharsets.UTF_8);
            } else {
                log.trace("No search result present at [" + cachePath + "].");
            }
        } catch (Exception e) {
            log.debug("Exception while trying to set up search cache retrieval. Returning failure.", e);
            if (cachePath != null) {
                try {
                    log.debug("Trying to delete invalid entry [" + cachePath + "].");
                    Files.delete(cachePath);
                }
                catch (final IOException e2) {
                    log.debug("Failed to delete invalid cache path [" + cachePath + "].", e2);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Tries to serve up a search result from cache; Caches it upon cache miss; propagates any EnvironmentOperationFailure
     * after writing an invalid marker.
     * 
     * @param execEnv the environment to query
     * @param absoluteRef reference to query it for
     * @param channelGroup channel group of absoluteRef used to configure execEnv
     * @param environmentParameters environment parameters used to configure execEnv
     * @return the mamba search result
     * @throws EnvironmentOperationFailure if search query fails, after dropping an invalid marker
     */
    @NonNull
    private Utils.MambaSearchResult getSearchResult(final MicroMambaEnvironment execEnv, final CondaPackageReference.AbsoluteReference absoluteRef, final ChannelGroupConfig channelGroup, final MicroMambaEnvironmentParameters environmentParameters) throws EnvironmentOperationFailure {
        Utils.MambaSearchResult result = tryGetCached(absoluteRef, channelGroup, environmentParameters);
        // cache missed
        if (result == null) {
            // The path is computed again here, which means the parameter hash is recomputed too.
            final Path cachedSearchResultPath = getCachedSearchResultPath(absoluteRef, channelGroup, environmentParameters);
            if (cachedSearchResultPath != null) {
                try {
                    // If this fails, the cache write below fails as well and is only logged.
                    Files.createDirectories(cachedSearchResultPath.getParent());
                } catch (IOException e) {
                    log.debug("Failed to create directories for search marker [" + cachedSearchResultPath + "].");
                }
            }

            try {
                result = execEnv.getMambaSearchResult(absoluteRef, channelGroup);
            }
            catch (final EnvironmentOperationFailure e) {
                if (cachedSearchResultPath != null) {
                    try {
                        // An empty file marks the failed search, matching the zero-length check in
                        // tryGetCached. The original exception is still rethrown below.
                        Files.createFile(cachedSearchResultPath);
                    } catch (final IOException ex) {
                        log.debug("Failed to write invalid marker with exception.", e);
                    }
                }
                else {
                    log.debug("Failed to write fail search marker for [" + absoluteRef + "]. Path derivation failed and gave null.");
                }
                throw e;
            }

            try {
                if (cachedSearchResultPath != null) {
                    try (final OutputStream outputStream = Files.newOutputStream(cachedSearchResultPath);
                         final WritableByteChannel byteChannel = Channels.newChannel(outputStream)) {
                        // The raw search output is stored so tryGetCached can parse it with the
                        // same JSON parser.
                        byteChannel.write(result.getStdout());
                    }
                    log.trace("Successfully write marker for search result of [" + absoluteRef + "] to [" + cachedSearchResultPath + "].");
                }
                else {
                    log.debug("Failed to write cache for [" + absoluteRef + "] because path derivation failed and gave null.");
                }
            } catch (final IOException e) {
                // A failed cache write does not fail resolution, because the search result is
                // already in hand.
                log.debug("Failed to write cache with exception.", e);
            }

        }
        return result;
    }

    /**
     * @param absoluteRef a valid reference that uniquely identifies a binary package, including its exact channel, subdir, version, etc.
     * @param channelGroup
     * @return a ResolverResult with the downloaded binary package if successful, with a null resolved file otherwise
     */
    @NonNull
    protected ResolverResult resolveBinaryPackage(@NonNull final CondaPackageReference.AbsoluteReference absoluteRef, final ChannelGroupConfig channelGroup) {
        if (!absoluteRef.isValid()) {
            log.trace("Given ref [" + absoluteRef + "] invalid.");
            return new ResolverResult(null, "Derived reference invalid");
        }

        try {
            final MicroMambaEnvironmentParameters environmentParameters
                    = new MicroMambaEnvironmentParameters(webAccess.getProxyConfig(), config.getCondaArtifactResolverConfig(), channelGroup.getEnvironmentConfig());

            final MicroMambaEnvironment execEnv;
            try {
                execEnv = environmentManager.getEnvironment(environmentParameters);
            }
            catch (Exception e) {
                log.error("Could not get working environment.", e);
                throw new EnvironmentInitializationFailure("Could not get working environment.", e);
            }

            // This check depends on the configuration, e.g. which channels are allowed.
            if (!execEnv.isReferenceUsable(absoluteRef, channelGroup)) {
                log.trace("Reference unusable with environment; Channel in ref [" + absoluteRef + "] probably disallowed.");
                return new ResolverResult(null, "Reference failed config-dependent validity check");
            }

            final Utils.MambaSearchResult result = getSearchResult(execEnv, absoluteRef, channelGroup, environmentParameters);

            // The target is derived before the type check because markWrongFileTypeFailure places
            // its marker next to this path.
            final File target = getLocalDestination(result).toFile();
            final File marker = MarkerUtils.deriveMarkerFileFromDestination(target);
            // The lowercased file name is compared with the type as given, so the type only
            // matches when written in lowercase. A null type accepts any file.
            if (absoluteRef.getType() != null && !result.getFn().toLowerCase(Locale.US).endsWith(absoluteRef.getType())) {
                log.trace("Rejecting search result [" + result + "]: None of correct type [" + absoluteRef.getType() + "]");
                markWrongFileTypeFailure(absoluteRef, result, target.toPath());
                return new ResolverResult(null, "Could not find package of correct type [" + absoluteRef.getType() + "].");
            }

            final File actualOutputFile;
            try {
                actualOutputFile = MarkerUtils.attemptDownload(marker, absoluteRef.toString(), () -> GenericUtils.downloadFile(webAccess, result.getUrl(), target, absoluteRef.toString()));
            } catch (Exception e) {
                MarkerUtils.markFailure(marker, absoluteRef.toString());
                throw e;
            }
            if (actualOutputFile == null) {
                log.debug("Download for ref [" + absoluteRef + "] returned null file.");
                MarkerUtils.markFailure(marker, absoluteRef.toString());
                return new ResolverResult(null, "Download returned null file.");
            }

            // A mismatch leaves a failure marker and removes the file. An unreadable file instead
            // throws EnvironmentOperationFailure, which is handled by the outer catch.
            if (!fileMatchesExpectedSha256(actualOutputFile, result.getSha256())) {
                log.debug("Integrity check failed after downloading [" + absoluteRef + "] to [" + actualOutputFile + "]. Deleting invalid result.");
                MarkerUtils.markFailure(marker, absoluteRef.toString());
                try {
                    Files.deleteIfExists(actualOutputFile.toPath());
                }
                catch (IOException e) {
                    log.warn("Unexpected IOException while deleting invalid downloaded file [" + actualOutputFile + "].", e);
                }
                return new ResolverResult(null, "Downloaded file was invalid");
            }

            return getResultAndPostErrors(absoluteRef, actualOutputFile);
        } catch (EnvironmentOperationFailure | EnvironmentInitializationFailure e) {
            log.debug("Could not download package for ref [" + absoluteRef + "]. No marker mechanism in place for this.", e);
            if (e.getMessage() != null) {
                return new ResolverResult(null, "Resolver failed with exception (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
            }
            else {
                return new ResolverResult(null, "Binary package download failed with exception (" + e.getClass().getSimpleName() + ").");
            }
        }
    }

    /**
     * 
     * @param reference non-null, valid reference
     * @return if successful (exactly one result in all matching channelgroups with same content hash), a ResolverResult with a
     *         non-null resolvedFile
     */
    @NonNull
    public ResolverResult resolveBinaryPackage(@NonNull final CondaPackageReference reference) {
        if (!reference.isValid()) {
            log.trace("Stopping: reference [" + reference + "] is invalid.");
            return new ResolverResult(null, "Reference not valid for resolution.");
        }

        // Absolute channel URLs match groups directly; relative channels are expanded through
        // group aliases below.
        final boolean originallyAbsolute = Utils.isChannelAbsoluteUrl(reference.getChannel());

        final @NonNull List<ChannelGroupConfig> matchingGroups;

        if (originallyAbsolute) {
            matchingGroups = Utils.matchGroupsAgainstAbsoluteReference(
                    config.getCondaArtifactResolverConfig().getChannelGroups(),
                    CondaPackageReference.AbsoluteReference.from(reference)
                );
        }
        else {
            matchingGroups = Utils.matchGroupsAgainstRelativeReference(
                    config.getCondaArtifactResolverConfig().getChannelGroups(),
                    reference
            );
        }

        if (matchingGroups.isEmpty()) {
            log.debug("No configured channel group matches ref [" + reference + "].");
            return new ResolverResult(null, "No matching channel group in resolver config");
        }

        final List<@NonNull ResolverResult> results = new ArrayList<>();
        if (originallyAbsolute) {
            final CondaPackageReference.AbsoluteReference absoluteReference = CondaPackageReference.AbsoluteReference.from(reference);
            for (final ChannelGroupConfig matchingGroup : matchingGroups) {
                results.add(resolveBinaryPackage(absoluteReference, matchingGroup));
            }
        }
        else {
            for (final ChannelGroupConfig matchingGroup : matchingGroups) {
                // A relative reference is tried once per alias of each matching group. The channel
                // is prefixed with the alias, e.g. alias "a" and channel "b" give "a/b".
                for (final String alias : matchingGroup.getAliases()) {
                    final CondaPackageReference.AbsoluteReference absoluteReference = CondaPackageReference.AbsoluteReference.from(reference,
                            String.join("/", alias, reference.getChannel()));
                    results.add(resolveBinaryPackage(absoluteReference, matchingGroup));
                }
            }
        }

        if (results.isEmpty()) {
            log.trace("No results for ref [" + reference + "].");
        }

        // if we got multiple successful results for single ref, make sure they are equal
        // xxx: when refactoring the wrapper within the adapter and resolver some time, consider what multiple results of the same content mean for marker handling
        final ConcurrentMap<String, List<ResolverResult>> hashToResults = results.stream().filter(
                result -> result.getResolvedFile() != null
        ).collect(Collectors.toConcurrentMap(
                        result -> {
                            log.trace("Starting hash calculation over file [" + result.getResolvedFile() + "].");
                            try (final InputStream is = Files.newInputStream(result.getResolvedFile().toPath())) {
                                return DigestUtils.sha256Hex(is);
                            } catch (IOException e) {
                                // unreadable files are grouped under a dummy key that is removed afterwards
                                log.warn("File unexpectedly does not exist: [" + result.getResolvedFile().toPath() + "] from result [" + result + "] while resolving [" + reference + "].");
                                return HASH_ERROR_DUMMY;

                            }
                        }, result -> new ArrayList<>(Collections.singletonList(result)),
                        (l1, l2)
                                -> {l1.addAll(l2); return l1;}
                )
        );
        // Unreadable files are dropped here so they neither count as a second distinct content nor
        // become the returned result.
        hashToResults.remove(HASH_ERROR_DUMMY);
        // Success needs exactly one distinct content hash among readable downloads. When nothing
        // was downloaded, the map is empty and the method also ends below with the
        // differing-content message.
        if (hashToResults.size() == 1) {
            File resultFile = null;
            // if all are the same file, this will likely make it clear enough:
            final Set<String> errors = new HashSet<>();
            // Files with equal hashes may sit at different paths, since the destination is derived
            // from each download URL. The first one is returned. The assert is only evaluated when
            // assertions are enabled.
            for (final ResolverResult foundResult : hashToResults.values().stream().findFirst().orElseGet(Collections::emptyList)) {
                if (resultFile == null) {
                    resultFile = foundResult.getResolvedFile();
                }
                else {
                    assert resultFile.equals(foundResult.getResolvedFile());
                }
                if (foundResult.getErrorMessage() != null) {
                    errors.add(foundResult.getErrorMessage());
                }
            }
            // The set collapses identical messages, so the joined order is not defined.
            return new ResolverResult(resultFile, String.join(", ", errors));
        }

        // this will probably result in only ugly error messages, so the consuming code should rather do singular channelgroup runs with overridden, single group
        log.info("Resolver got ambiguous results while resolving [" + reference + "] with groups [" + Arrays.toString(matchingGroups.toArray()) + "].");
        return new ResolverResult(null, "Resolver got multiple results with differing file content");
    }

    /**
     * Leading slashes must go, because Path.resolve with an absolute segment would discard the
     * base directory. For example, a URL path "/a/b.conda" becomes "a/b.conda" and stays under the
     * download folder.
     */
    private String trimSlashes(final String input) {
        return StringUtils.strip(input, "/");
    }

    /**
     * Layout is download folder/[ae-search-cache-dir]/conf-<hash>/<channel>/<subdir>/<canonical
     * name>. Any exception yields null, and callers then skip caching.
     */
    private Path getCachedSearchResultPath(@NonNull final CondaPackageReference.AbsoluteReference absoluteReference, @NonNull final ChannelGroupConfig groupConfig, @NonNull final MicroMambaEnvironmentParameters environmentParameters) {
        final Path downloadLocationDir = downloadLocation.deriveDownloadFolder("conda", "search-cache-dir").toPath();
        try {
            return downloadLocationDir.resolve("[ae-search-cache-dir]").resolve("conf-" + getParameterHashForSearchResultCache(groupConfig, environmentParameters)).resolve(
                    trimSlashes(absoluteReference.getChannel())).resolve(trimSlashes(absoluteReference.getSubdir())).resolve(Utils.getCanonicalNameString(absoluteReference)
            );
        }
        catch (Exception e) {
            log.debug("Exception while forming cache path, returning null.", e);
            return null;
        }
    }

    /**
     * 
     * @param result a search result with a parseable URL
     * @return the path into the local download directory that 'result' is suggested to be downloaded into.
     *    Path will NOT have a trailing slash.
     * @throws EnvironmentOperationFailure if the URL in result could not be parsed
     */
    @NonNull
    private Path getLocalDestination(@NonNull final Utils.MambaSearchResult result) throws EnvironmentOperationFailure {
        // use package filename and download URL to construct a new local path
        final Path downloadLocationDir = downloadLocation.deriveDownloadFolder("conda", result.getFn()).toPath();

        final URL parsedUrl;
        try {
            parsedUrl = new URL(result.getUrl());
        } catch (MalformedURLException e) {
            throw new EnvironmentOperationFailure("Can't parse url from search result required to determine download path (and, later, download).", e);
        }
        return downloadLocationDir
            .resolve(trimSlashes(parsedUrl.getProtocol()))
            .resolve(trimSlashes(parsedUrl.getHost() + "_" + (parsedUrl.getPort() == -1 ? parsedUrl.getDefaultPort() : parsedUrl.getPort())))
            .resolve(trimSlashes(parsedUrl.getPath()));
    }


}
