package org.meltelin.artifact.resolver.maven.index;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.generic.utils.exception.DownloadFailedException;
import org.meltelin.artifact.resolver.maven.index.lucene.MavenIndexInitException;
import org.meltelin.artifact.resolver.maven.index.lucene.MavenLuceneIndex;
import org.meltelin.artifact.resolver.maven.index.lucene.MavenLuceneIndexer;
import org.meltelin.artifact.resolver.maven.index.timer.TimestampsMarkerHelper;
import org.meltelin.artifact.resolver.maven.index.timer.TimestampsMarkerWriter;
import org.meltelin.artifact.resolver.model.DownloadLocation;

/**
 * Base for the three data sources of the Maven Central index (remote gzip dump, local gzip dump,
 * local uncompressed dump). Each variant tags the Lucene index with the SHA-512 of its dump and
 * rebuilds only when that tag no longer matches.
 */
@Slf4j
public abstract class MavenCentralIndexInitHelper {

    /**
     * Creates a new index from any associated backing resource(s).
     *
     * @return Newly initialized index.
     * @throws MavenIndexInitException Any expected exception to occur due to problems with initialization.
     */
    @NonNull
    public abstract MavenLuceneIndex createNewIndex() throws MavenIndexInitException;

    /**
     * Buffer size used when reading input streams for hashing.
     */
    private static final int HASH_BUFFER_SIZE = 1024 * 1024;

    private static String computeSha512Hex(InputStream inputStream) throws IOException {
        final long hashStart = System.currentTimeMillis();

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Should never happen: Could not find valid algorithm.", e);
        }
        long contentSize = 0;
        byte[] buffer = new byte[HASH_BUFFER_SIZE];

        // read may return fewer bytes than the buffer holds, so only bytesRead bytes are digested
        // each round, until -1 marks end of stream.
        int bytesRead = inputStream.read(buffer, 0, HASH_BUFFER_SIZE);
        while (bytesRead != -1) {
            digest.update(buffer, 0, bytesRead);
            contentSize += bytesRead;
            bytesRead = inputStream.read(buffer, 0, HASH_BUFFER_SIZE);
        }

        String contentHash = Hex.encodeHexString(digest.digest());
        final long hashFinish = System.currentTimeMillis();
        final long durationMs = hashFinish - hashStart;

        // Throughput is only computed for non-empty input. For example, 64 MiB hashed in 500 ms is
        // logged as 128.00 MiB/s.
        if (contentSize != 0) {
            final double durationS = durationMs / 1000.0;
            final double contentSizeMiB = contentSize / (1024.0 * 1024.0);
            final double megabytesPerSecond = contentSizeMiB / durationS;

            log.debug("Hashed input [{}]MiB in [{}]ms (wall clock time) ([{}]MiB/s).",
                    contentSizeMiB,
                    durationMs,
                    String.format("%.2f", megabytesPerSecond));
        } else {
            log.debug("Hashed empty file in [{}]ms.", durationMs);
        }

        return contentHash.trim();
    }

    private static String computeSha512Hex(File toHash) throws IOException {
        // A missing file is hashed as empty input instead of failing, so it yields the digest of
        // zero bytes. That digest will not match a published dump hash, which makes a missing
        // local dump look outdated and triggers a download.
        try (InputStream inputStream = toHash.exists() ? Files.newInputStream(toHash.toPath()) : InputStream.nullInputStream()) {
            return computeSha512Hex(inputStream);
        }
    }

    private static String computeSha512HexWithConvenientRethrow(File toHash) throws MavenIndexInitException {
        // Rethrows IOException as MavenIndexInitException.
        try {
            return computeSha512Hex(toHash);
        } catch (IOException e) {
            log.warn("Failed to compute sha512 digest of [{}].", toHash);
            throw new MavenIndexInitException("Failed to compute sha512 digest.", e);
        }
    }

    /**
     * Obtains {@link MavenLuceneIndex} from existing metadata in the provided directory.
     *
     * @param mavenLuceneIndexDir Non-null directory expected to exist.
     * @return MavenLuceneIndex based on the provided directory.
     */
    protected static MavenLuceneIndex getIndexFromExistingDir(File mavenLuceneIndexDir) throws MavenIndexInitException {
        try {
            MavenLuceneIndex mavenLuceneIndex = new MavenLuceneIndex(
                    mavenLuceneIndexDir,
                    MavenLuceneIndex.defaultAnalyzerSupplier.get()
            );
            // Run a test query to error early on corrupted / non-readable index.
            mavenLuceneIndex.runQuery(new TermQuery(new Term("dummy", "query")), 1);
            return mavenLuceneIndex;
        } catch (IOException e) {
            // Opening or querying the index can throw an IOException.
            //  As this can not be expected to be handled, remap to specialized checked exception.
            throw new MavenIndexInitException("Initializer got exception when trying to access index dir.", e);
        }
    }

    /**
     * Selects the data source. An uncompressed path must be the only source set. Otherwise a gzip
     * URL takes precedence, and a gzip path given along with it only changes where the download is
     * stored. A gzip path alone means a local gzip dump. Every variant uses the same index dir.
     */
    static MavenCentralIndexInitHelper create(MavenCentralIndexConfig config,
                                              WebAccess webAccess,
                                              DownloadLocation downloadLocation) {
        File luceneIndexDir = downloadLocation.deriveDownloadFolder(
                "maven-repo-index", "index");

        if (config.getNdjsonDumpPath() == null) {
            // Index has to be built from *.gz file, then
            if (config.getNdjsonDumpGzipUrl() != null) {
                // Explicit gzip *.ndjson dump via HTTP.
                File defaultGzipDownloadFile = new File(
                        downloadLocation.deriveDownloadFolder(
                                "maven-repo-index",
                                "dumps"),
                        "downloaded-index-dump.ndjson.gz"
                );

                return new RemoteDataSourceInitHelper(
                        webAccess,
                        config.getNdjsonDumpGzipUrl(),
                        config.getNdjsonDumpGzipPath() == null ? defaultGzipDownloadFile :
                                new File(config.getNdjsonDumpGzipPath()),
                        luceneIndexDir,
                        config.isContinueIfDownloadFailed()
                );
            } else if (config.getNdjsonDumpGzipPath() != null) {
                // Explicit local gzip *.ndjson dump.
                return new LocalGzippedDataSourceInitHelper(
                        new File(config.getNdjsonDumpGzipPath()),
                        luceneIndexDir
                );
            } else {
                // configUnacceptable throws itself; the throw here only tells the compiler this
                // branch ends.
                throw configUnacceptable(config);
            }
        } else {
            // Index will be built from uncompressed *.ndjson file, then.
            if (config.getNdjsonDumpGzipUrl() != null || config.getNdjsonDumpGzipPath() != null) {
                throw configUnacceptable(config);
            }

            // Sanity checks passed; we have clean alternative for indexing: uncompressed file.
            return new LocalUncompressedDataSourceInitHelper(
                    new File(config.getNdjsonDumpPath()),
                    luceneIndexDir
            );
        }
    }

    /**
     * Verifies after a build or reuse that the index tag equals the dump hash. A mismatch right
     * after a build means the dump changed or the indexer tagged something else.
     */
    protected static void ensureHashEqual(File luceneIndexDir, String localDumpFileHash) throws MavenIndexInitException {
        if (!MavenLuceneIndex.isIndexMadeFrom(luceneIndexDir, localDumpFileHash)) {
            log.error("Local dump file hash [{}] does not match index at [{}].", localDumpFileHash, luceneIndexDir);
            log.error("Not correlated: correlation check failed immediately after index build. Did file just change?");

            throw new MavenIndexInitException("Sanity check failure: Index tag mismatch (unrelated to our dump file).");
        }
    }

    @RequiredArgsConstructor
    private static final class LocalGzippedDataSourceInitHelper extends MavenCentralIndexInitHelper {
        @NonNull
        private final File gzippedDumpFile;
        @NonNull
        private final File luceneIndexDir;

        @Override
        @NonNull
        public MavenLuceneIndex createNewIndex() throws MavenIndexInitException {
            // Hashes the dump once here and hands it on, so the overload does not compute it
            // again.
            return createNewIndex(computeSha512HexWithConvenientRethrow(gzippedDumpFile));
        }

        /**
         * Builds a new lucene index from a local gzipped `ndjson` dump file at a specified path.
         *
         * @param precomputedLocalDumpFileHash Hash to correlate index makeup with, or null to compute it here.
         *                                     Should be the hash of the local gzip file
         *                                     specified by {@link #gzippedDumpFile}.
         * @return A new index based on the provided local folder, with the given hash.
         */
        @NonNull
        public synchronized MavenLuceneIndex createNewIndex(String precomputedLocalDumpFileHash) throws MavenIndexInitException {
            log.debug("Initializing Maven Central Index from compressed [{}] to index dir [{}]...",
                    gzippedDumpFile, luceneIndexDir);

            @NonNull String localDumpFileHash;
            // Null means the caller has no precomputed hash, so the gzip file is hashed here.
            if (precomputedLocalDumpFileHash == null) {
                // Caution: Is in blocking-IO. TODO: Is that wanted here? Caller context? More performance config?
                // Computes sha512 checksum of provided file. TODO: Make debug logging of this op?
                localDumpFileHash = computeSha512HexWithConvenientRethrow(gzippedDumpFile);
            } else {
                localDumpFileHash = precomputedLocalDumpFileHash;
            }

            try {
                return _createNewIndex(localDumpFileHash);
            } catch (IOException e) {
                // The IOException comes from clearing or preparing the index directory and is
                // remapped to the checked init exception.
                throw new MavenIndexInitException("Is index directory not writable?", e);
            }

        }

        @NonNull
        private synchronized MavenLuceneIndex _createNewIndex(@NonNull String localDumpFileHash)
                throws MavenIndexInitException, IOException {
            // Rebuilds only when the index was not tagged with this exact dump hash. An equal tag
            // reuses the existing directory untouched.
            if (!MavenLuceneIndex.isIndexMadeFrom(luceneIndexDir, localDumpFileHash)) {
                // Index dir not prepared, or at least not prepared using our current dump file.
                log.info("Existing index not made from dump with hash [{}].", localDumpFileHash);
                // Clear out old index files in dir, if existent.
                if (luceneIndexDir.exists()) {
                    // The whole directory is removed so files of an older index cannot mix with
                    // the new one.
                    FileUtils.deleteDirectory(luceneIndexDir);
                }
                // Write new index to dir.

                // Done inside try-with-resources to ensure indexer is closed even if index can not be generated.
                try (MavenLuceneIndexer luceneIndexer = new MavenLuceneIndexer(
                        luceneIndexDir, MavenLuceneIndex.defaultAnalyzerSupplier.get()
                )) {
                    luceneIndexer.prepareFromGzippedNdjsonDump(gzippedDumpFile);
                } catch (Exception e) {
                    throw new MavenIndexInitException("Exception while writing index.", e);
                }
            } else {
                // Our index dir was already prepared with the stated hash, then.
                log.debug("Index needn't be updated: hash [{}] matches.", localDumpFileHash);
            }

            // We'll assume that indexer was consistent and indeed wrote from a dump with the given hash,
            // so from our provided gzip file.
            // Check to indicate bugs early on.
            ensureHashEqual(luceneIndexDir, localDumpFileHash);

            return getIndexFromExistingDir(luceneIndexDir);
        }
    }

    /**
     * Builds the index from a plain NDJSON dump. The dump file is only read, never moved or
     * deleted.
     */
    static final class LocalUncompressedDataSourceInitHelper extends MavenCentralIndexInitHelper {
        @NonNull
        private final File ndjsonDumpFile;
        @NonNull
        private final File luceneIndexDir;

        public LocalUncompressedDataSourceInitHelper(@NonNull File ndjsonDumpFile, @NonNull File luceneIndexDir) {
            this.ndjsonDumpFile = ndjsonDumpFile;
            this.luceneIndexDir = luceneIndexDir;
        }

        /**
         * Does <b>not</b> take ownership of the provided {@link File ndjsonDumpFile} argument;
         * caller must remove as required (or at all).
         *
         * @return Index built from the provided NDJSON dump file.
         */
        @Override
        @NonNull
        public synchronized MavenLuceneIndex createNewIndex() throws MavenIndexInitException {
            log.info("Initializing Maven Central Index from uncompressed [{}] to index dir [{}]...",
                    ndjsonDumpFile, luceneIndexDir);

            String localDumpFileHash = computeSha512HexWithConvenientRethrow(ndjsonDumpFile);

            // Rebuilds only when the existing index was not tagged with this dump's hash.
            if (!MavenLuceneIndex.isIndexMadeFrom(luceneIndexDir, localDumpFileHash)) {
                try (MavenLuceneIndexer luceneIndexer = new MavenLuceneIndexer(
                        luceneIndexDir, MavenLuceneIndex.defaultAnalyzerSupplier.get()
                )) {
                    luceneIndexer.prepareFromNdjsonDump(ndjsonDumpFile);
                } catch (Exception e) {
                    throw new MavenIndexInitException("Exception while reading dump file to index.", e);
                }
            }

            // Check to indicate bugs early on.
            ensureHashEqual(luceneIndexDir, localDumpFileHash);
            return getIndexFromExistingDir(luceneIndexDir);
        }
    }

    /**
     * Keeps a local copy of a remote gzip dump current by comparing it with the published .sha512
     * hash. Downloads are rate-limited through timestamp markers, and indexing is delegated to a
     * LocalGzippedDataSourceInitHelper on the download destination.
     */
    static final class RemoteDataSourceInitHelper extends MavenCentralIndexInitHelper {
        private final LocalGzippedDataSourceInitHelper postDownloadInitializer;

        private final WebAccess webAccess;
        private final String url;
        private final File downloadDestination;
        private final boolean continueIfDownloadFailed;

        /**
         * @param downloadDestination       File to download the gzipped dump file to. Note that the file, when
         *                                  preexisting and outdated, will be replaced.
         * @param luceneIndexDestination    Directory for target lucene index; old index will be removed.
         * @param continueIfDownloadFailed Whether index building should continue with possibly cached old data
         *                                 when the update of the resource fails; if not set, index building
         *                                 fails immediately on update failure.
         */
        public RemoteDataSourceInitHelper(@NonNull WebAccess webAccess,
                                          @NonNull String url,
                                          @NonNull File downloadDestination,
                                          @NonNull File luceneIndexDestination,
                                          boolean continueIfDownloadFailed) {
            // Set config - throw precondition exceptions
            if (StringUtils.isBlank(url)) {
                // A blank URL is rejected at construction, before any download could be tried.
                log.error("Given url is blank: [{}].", url);
                throw new IllegalArgumentException("Set url is blank.");
            }

            this.webAccess = webAccess;
            this.url = url;
            this.downloadDestination = downloadDestination;
            this.continueIfDownloadFailed = continueIfDownloadFailed;
            // Reads the same file the download writes to, so offline and online paths index the
            // same location.
            this.postDownloadInitializer = new LocalGzippedDataSourceInitHelper(
                    downloadDestination, luceneIndexDestination
            );
        }

        @NonNull
        private String downloadRemotePrecomputedSha512(String ndjsonDumpGzipUrl) throws DownloadFailedException {
            // The checksum is fetched from a sibling resource: "<url>" becomes "<url>.sha512".
            String sha512Uri = ndjsonDumpGzipUrl + ".sha512";
            String remoteHash;
            try (WebAccess.WebSession session = webAccess.createSession()) {
                // Access to not-found or inaccessible file yields no hash.
                Optional<String> r = session.downloadToUtf8String(sha512Uri, response -> {
                    log.error("Could not get .sha512 file from intended download server [{}]. HTTP status: [{}]",
                            sha512Uri,
                            response.getStatusLine().getStatusCode());
                });
                // Trimmed so a trailing newline in the checksum file does not break the
                // comparison. An empty Optional becomes null and is rejected below.
                remoteHash = r.map(String::trim).orElse(null);
            } catch (IOException e) {
                log.warn("Unexpected IOException while downloading .sha512 file.");
                throw new DownloadFailedException("Unexpected exception while downloading .sha512 file.", e);
            }
            // Raised as DownloadFailedException so tryInitOnline can fall back to offline mode
            // when so configured.
            if (remoteHash == null) {
                log.warn("Remote hash at [{}] was not available. Are we offline?", ndjsonDumpGzipUrl + ".sha512");
                throw new DownloadFailedException("Failed to download .sha512 file (no file returned by download).");
            }
            return remoteHash;
        }

        private String runDownloadToTempFile(String ndjsonDumpGzipUrl,
                                             File tmpFile,
                                             String remoteHash) throws IOException, DownloadFailedException, MavenIndexInitException {
            String debugRef = "maven central index download to [" + tmpFile.toPath() + "]";

            // Pass over to ordinary downloader. Saves to temp file.
            File downloaded = GenericUtils.downloadFile(this.webAccess,
                    ndjsonDumpGzipUrl,
                    tmpFile,
                    debugRef
            );

            if (downloaded == null) {
                log.warn("Could not download index dump from [{}].", ndjsonDumpGzipUrl);
                throw new DownloadFailedException("Failed to download new dump "
                        + "(download returned null file).");
            }

            // Only logged; hashing and the later move continue with the returned file.
            if (!Files.isSameFile(downloaded.toPath(), tmpFile.toPath())) {
                // Not sure whether 'GenericUtils.downloadFile' works as documented, double-check.
                log.error("File might not have been downloaded to the expected location!");
            }

            log.debug("Rehashing downloaded index dump to verify download integrity.");
            // Becomes a DownloadFailedException in the caller, like any other IOException of this
            // step.
            if (!Files.isRegularFile(downloaded.toPath())) {
                throw new IOException("Expected dump download to point to a regular file.");
            }
            String calculatedHash = computeSha512HexWithConvenientRethrow(downloaded);
            // Case-insensitive because the Hex encoder emits lowercase digits, while the remote
            // .sha512 text is compared as published.
            if (!Strings.CI.equals(calculatedHash, remoteHash)) {
                log.error("Download to [{}] failed to pass checksum integrity check. "
                        + "Did file get change / get deleted right as we were downloading?", tmpFile.toPath());
                throw new DownloadFailedException("Integrity check failed: downloaded file has bad digest.");
            }
            return calculatedHash;
        }

        @NonNull
        private String _ensureLocalDumpUpdated(@NonNull File downloadDestination, @NonNull String ndjsonDumpGzipUrl)
                throws DownloadFailedException, MavenIndexInitException {
            // Check that the local dump is up to date before lucene rebuild.

            @NonNull String remoteHash = downloadRemotePrecomputedSha512(ndjsonDumpGzipUrl);

            // * Calculate the hash of the possibly updated file in blocking mode.
            @NonNull String computedDigestOfLocalDumpFile = computeSha512HexWithConvenientRethrow(downloadDestination);

            // Should we replace our old dump file with the downloaded one?
            if (Strings.CI.equals(computedDigestOfLocalDumpFile, remoteHash)) {
                // Not outdated - no need to redownload.
                log.debug("Not redownloading dump as hash [{}] equals remote '*.sha512' file.",
                        computedDigestOfLocalDumpFile);
                // The local dump already matches the remote hash; this hash is the one the index
                // must be tagged with.
                return computedDigestOfLocalDumpFile;
            }

            // Dump is outdated. We need to download it.
            log.info("Local index dump is outdated in favour of remote with hash [{}]. Downloading.", remoteHash);
            File tmpFile;
            try {
                // Downloads into a separate temp file so the current dump at the destination stays
                // usable until the new one has been verified.
                tmpFile = Files.createTempFile(
                        // Please label anything we work on as "index dump" so we can find it easier as crash junk.
                        "maven-central-index-dump",
                        ".part"
                ).toFile();
            } catch (IOException e) {
                throw new DownloadFailedException(e);
            }

            try {
                String calculatedHash;
                try {
                    calculatedHash = runDownloadToTempFile(ndjsonDumpGzipUrl, tmpFile, remoteHash);
                } catch (IOException e) {
                    throw new DownloadFailedException("Could not download to temporary file.", e);
                }

                // Move contents of downloaded to downloadDestination
                log.debug("Moving downloaded file from [{}] to [{}].", tmpFile, downloadDestination);

                Files.createDirectories(downloadDestination.getParentFile().toPath());

                // Only a download whose digest matched the remote hash reaches this point, so the
                // destination is replaced by verified content only. When the temp dir is on
                // another file store, Files.move may copy and then delete rather than rename.
                Files.move(
                        tmpFile.toPath(),
                        downloadDestination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );

                return calculatedHash;
            } catch (Exception e) {
                throw new DownloadFailedException("Unexpected exception while downloading dump.", e);
            } finally {
                // After a successful move the temp file no longer exists, so this only removes
                // leftovers from a failed or unverified download.
                if (tmpFile.exists()) {
                    // Garbage. Remove.
                    try {
                        FileUtils.delete(tmpFile);
                    } catch (IOException e) {
                        log.error("Could not delete garbage temporary file at [{}].", tmpFile);
                    }
                }
            }
        }

        @NonNull
        private String ensureLocalDumpUpdated(@NonNull File downloadDestination, @NonNull String ndjsonDumpGzipUrl)
                throws DownloadFailedException, MavenIndexInitException {
            try {
                return _ensureLocalDumpUpdated(downloadDestination, ndjsonDumpGzipUrl);
            } catch (Exception e) {
                // Keeps the two checked types as they are and wraps anything else, so callers see
                // only these two.
                if (e instanceof DownloadFailedException || e instanceof MavenIndexInitException) {
                    throw e;
                }
                throw new DownloadFailedException(e);
            }
        }

        /**
         * The attempt is recorded before downloading and success only once the dump matches the
         * remote hash. A later failure while building the index does not revoke that success mark.
         */
        private MavenLuceneIndex tryInitOnline(@NonNull TimestampsMarkerWriter markerWriter) throws MavenIndexInitException {
            log.info("Initializing Maven Central Index from remote index (online mode).");
            try {
                // TODO: Give us some chance to complain if rewriting index owned by another host?
                markerWriter.updateLastAttempt();
                String hash = ensureLocalDumpUpdated(downloadDestination, url);
                markerWriter.updateLastSuccess();
                // Passes the hash already computed for the dump so the gzip initializer does not
                // hash the file a second time.
                return postDownloadInitializer.createNewIndex(hash);
            } catch (MavenIndexInitException e) {
                throw e; // Rethrow fast.
            } catch (Exception e) {
                if (continueIfDownloadFailed) {
                    log.warn("Continuing in offline mode after an index update failed.");
                    log.trace("Continuing in offline mode after an index update failed.", e);
                    // Offline mode rehashes whatever dump file is at the download destination and
                    // rebuilds the index only if the tag differs.
                    return tryInitOffline();
                }
                throw new MavenIndexInitException("Update failed; Not configured to continue on update failure.");
            }
        }

        @NonNull
        private MavenLuceneIndex tryInitOffline() throws MavenIndexInitException {
            log.info("Initializing Maven Central Index from remote index (offline mode, may reuse old data).");
            return postDownloadInitializer.createNewIndex();
        }

        /**
         * Derives the expected marker path for this remote data source.
         *
         * @return Path for the {@link TimestampsMarkerHelper}.
         */
        public Path deriveMarkerPath() {
            // Nests timestamps in a sibling folder of the downloaded dump.
            return downloadDestination.toPath()
                    .resolveSibling("TIMESTAMPS") // In parent folder
                    .resolve("[" + downloadDestination.getName() + "]");
            // So for example:
            // .../dumps/
            // ├── downloaded-index-dump.ndjson.gz
            // └── TIMESTAMPS/
            //     └── [downloaded-index-dump.ndjson.gz]/
        }

        /**
         * Creates the index from remote data source.
         * <p>
         * Will record the last attempt and successful attempt timestamp and tries to abort early if an
         * attempt is too recent. Tracks in 'deriveMarkerPath()' folder.
         *
         * @return Newly generated index.
         */
        @Override
        @NonNull
        public synchronized MavenLuceneIndex createNewIndex() throws MavenIndexInitException {
            // The download will be rate-limited based on these timestamps.
            TimestampsMarkerHelper markerHelper = new TimestampsMarkerHelper(deriveMarkerPath(),
                    Duration.ofHours(1),
                    Duration.ofHours(12)
            );

            // Invalidate success for missing file
            invalidateSuccessTimestampIfDumpIsMissing(markerHelper, downloadDestination.toPath());

            // Whether to go online is decided from the attempt and success timestamps kept under
            // deriveMarkerPath(). Without a recorded success, offline mode has no dump to fall
            // back on.
            if (markerHelper.shouldReattemptNow()) {
                return tryInitOnline(markerHelper.getWriter());
            } else if (markerHelper.hasSuccess()) {
                // Try init offline with local cache.
                return tryInitOffline();
            } else {
                throw new MavenIndexInitException("No successful resource download to work with.");
            }
        }

        private void invalidateSuccessTimestampIfDumpIsMissing(TimestampsMarkerHelper markerHelper,
                                                               Path expectedOutputFile) {
            // Must run before shouldReattemptNow and hasSuccess are consulted, so a deleted dump
            // cannot be mistaken for a usable cached download.
            if (!Files.exists(expectedOutputFile)) {
                log.debug("Ensuring previous success timestamp is invalidated since the dump is missing at [{}].",
                        expectedOutputFile);
                markerHelper.invalidateSuccess();
            }
        }
    }

    /**
     * Always throws; the return type lets call sites write "throw configUnacceptable(...)" so
     * branches end cleanly.
     */
    private static IllegalArgumentException configUnacceptable(@NonNull MavenCentralIndexConfig config) {
        log.error("Bad combination of gzip url, gzip path, uncompressed path source were set.");
        log.error("Unable to determine data source from ambiguous config: [{}].", config);
        throw new IllegalArgumentException("Bad configuration: Either multiple or no data sources were set.");
    }

}
