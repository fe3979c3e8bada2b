/*
 * Maps a package file name to the Ubuntu pool directory URLs that contain it, using the recursive
 * ls-lR.gz listing published beside the pool directory. On first use ensureInitialized() runs
 * init(). init() downloads the listing into a per-host cache with a 24-hour marker refresh,
 * streams the gunzipped text, and stores one Lucene document per directory holding its dirname and
 * its set of file names. getDirectoriesFromFilename() then queries the filenames field and
 * rebuilds absolute URLs from the matching dirnames. The Lucene index and the initialized flag are
 * shared state guarded by one lock.
 */
package org.meltelin.artifact.resolver.deb.index.pool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.index.lucene.SimpleLuceneIndex;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

@Slf4j
public class UbuntuPoolIndex {

    private final DownloadLocation downloadLocation;
    private final WebAccess webAccess;
    @Getter
    private final String ubuntuPoolDirUrl;
    private final String ubuntuPoolDirUrlWithoutLastPathElement;

    /**
     * Set only after init() returns normally, including when the download failed and no index was
     * built; ensureInitialized() synchronizes on this object.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Stays null until init() obtains a listing; ensureInitialized() turns a null value into an
     * IOException.
     */
    private SimpleLuceneIndex simpleLuceneIndex = null;

    private static final String KEY_DIRNAME = "dirname";
    private static final String KEY_FILENAMES = "filenames";
    /**
     * Cap on Lucene hits per filename lookup; getDirectoriesFromFilename() logs when a result
     * reaches it.
     */
    private static final int MAX_HITS = 64;

    /**
     * Accepts only a final dot followed by 1 to 16 ASCII letters, so ".gz" counts as an extension
     * but ".com/ubuntu/ls-lR" does not.
     */
    private final static Pattern fileExtensionPattern = Pattern.compile("\\.[a-zA-Z]{1,16}$");

    // this pattern means: in MULTILINE mode, match the begin of a line followed by a pattern that matches
    // up to a ":" at the end of a line (only '.:' or './*:' directories are relevant)
    private final static Pattern newDirectoryListingPattern = Pattern.compile("^(?=(\\./.*:$|\\.:$))", Pattern.MULTILINE);

    public UbuntuPoolIndex(@NonNull DownloadLocation downloadLocation, @NonNull WebAccess webAccess, @NonNull String ubuntuPoolDirUrl) {
        this.downloadLocation = downloadLocation;
        this.webAccess = webAccess;
        this.ubuntuPoolDirUrl = ubuntuPoolDirUrl;
        this.ubuntuPoolDirUrlWithoutLastPathElement = removeLastPathElement(ubuntuPoolDirUrl);
    }

    private static String removeLastPathElement(String urlPath) {
        final String noTrailingSlash = urlPath.replaceAll("/*$", "");
        final int index = noTrailingSlash.lastIndexOf("/");
        if (index <= 0) {
            log.debug("Can't create ubuntu pool index from url [{}].", urlPath);
        }
        return urlPath.substring(0, index);
    }

    /**
     * Rebuilds the Lucene index from scratch next to the downloaded listing and commits it.
     * Returns early, leaving simpleLuceneIndex null, when the download yields no file.
     */
    private void init() throws IOException {
        // the full recursive directory listing (ls-lR.gz) lies next to the pool directory
        final String lsFileUrl = removeLastPathElement(ubuntuPoolDirUrl) + "/ls-lR.gz";
        final URL parsedUrl;
        try {
            parsedUrl = new URL(lsFileUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        // The path depends only on the host and a SHA-256 of the listing URL, so every instance
        // for the same pool URL shares one cached file and one Lucene directory.
        final File destinationFile = new File(
                new File(downloadLocation.deriveDownloadFolder("ubuntu-pool-index", parsedUrl.getHost()),
                        "[" + parsedUrl.getHost() + "-" + urlToDownloadFilename(lsFileUrl) + "]"),
                urlToDownloadFilename(lsFileUrl)
        );
        final File markerFile = MarkerUtils.deriveMarkerFileFromDestination(destinationFile);
        // refresh destination file (note: this is best-case effort, either working sometimes or removing one likely
        // valid source of re-fresh data by deleting the available file, if the latter is the only thing working)
        if (markerFile.exists() && !GenericUtils.isModifiedInLast24Hours(markerFile)) {
            if (destinationFile.exists() && !destinationFile.delete()) {
                log.warn("Could not delete destination file [{}]; index may not refresh.", destinationFile);
            }
            if (!markerFile.delete()) {
                log.warn("Could not delete marker file [{}]; index may not refresh.", markerFile);
            }
        }
        final File downloaded = MarkerUtils.attemptDownload(markerFile,
                destinationFile.getName() + " of class " + getClass().getSimpleName() + ": " + ubuntuPoolDirUrl,
                () -> GenericUtils.downloadFile(webAccess, lsFileUrl, destinationFile,
                        getClass().getSimpleName() + ": " + ubuntuPoolDirUrl));
        if (downloaded == null) {
            log.debug("Index creation for pool [{}] aborting: listing download failed.", lsFileUrl);
            return;
        }

        final File luceneIndexLocation = new File(downloaded.getParentFile(), downloaded.getName() + "-lucene");
        // Cleared before parsing, because the index directory persists between runs and would
        // otherwise keep documents from an earlier listing.
        simpleLuceneIndex = new SimpleLuceneIndex(luceneIndexLocation);
        simpleLuceneIndex.clear();

        // parse listing
        Map<String, Collection<String>> entryMap = null;
        try (final InputStream inputStream = Files.newInputStream(downloaded.toPath());
            final InputStream decompressed = new GZIPInputStream(inputStream, 65536);
            final Reader intermediateReader = new InputStreamReader(decompressed, StandardCharsets.UTF_8);
            final BufferedReader reader = new BufferedReader(intermediateReader, 65536);
        ) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                line = line.trim();
                // A header such as "./pool/main/a/apt:" starts a new directory block; cutting off
                // the colon gives "./pool/main/a/apt" as the dirname.
                if (newDirectoryListingPattern.matcher(line).find()) {
                    if (entryMap != null) {
                        // when a new dir is found - the current one will be complete
                        simpleLuceneIndex.addEntry(entryMap);
                    }
                    entryMap = new HashMap<>();
                    final String lsDirname = line.substring(0, line.length() - 1);
                    entryMap.put(KEY_DIRNAME, Collections.singletonList(lsDirname));
                } else {
                    // Lines before the first header have no directory to belong to, so they are
                    // skipped.
                    if (entryMap == null) {
                        log.debug("Unable to associate line with directory: line [{}].", line);
                        continue;
                    }
                    final String[] lsOutputSplit = StringUtils.split(line);
                    // Only a two-token "total 1234" line is treated as the summary. Any other line
                    // contributes its last whitespace-separated token, e.g. "-rw-r--r-- 1 root
                    // root 512 apt_2.0.dsc" gives "apt_2.0.dsc".
                    if (StringUtils.equalsIgnoreCase("total", lsOutputSplit[0])
                            && lsOutputSplit.length == 2) {
                        // skip the "total" summary line
                        continue;
                    }
                    final String filename = lsOutputSplit[lsOutputSplit.length -1].trim();
                    if (StringUtils.isBlank(filename)) {
                        log.trace("Got empty filename trying to add line [{}].", line);
                        continue;
                    }
                    // A LinkedHashSet drops duplicate names within one directory while keeping
                    // listing order; a directory without files never gets a filenames key.
                    entryMap.computeIfAbsent(KEY_FILENAMES, (key) -> new LinkedHashSet<>()).add(filename);
                }
            }
        }
        // No following header flushes the last directory block, so it is added here before the
        // single commit.
        if (entryMap != null) {
            simpleLuceneIndex.addEntry(entryMap);
        }
        simpleLuceneIndex.commit();
    }

    /**
     * Concurrent callers block until the first one finishes. If init() throws, the flag stays
     * false and the next call retries; once the flag is set, a missing index raises IOException on
     * every call without a new download.
     */
    public void ensureInitialized() throws IOException {
        synchronized (initialized) {
            if (!initialized.get()) {
                log.debug("Initializing lazy index...");
                init();
                initialized.set(true);
            }
            if (simpleLuceneIndex == null) {
                throw new IOException("Index is not properly initialized: lucene index is not available.");
            }
        }
    }

    private static String urlToDownloadFilename(String url) {
        final String clean;
        final int lastDot = url.lastIndexOf('.');
        final String uncleanEnding = lastDot != -1 ? url.substring(lastDot) : "";


        final Matcher matched = fileExtensionPattern.matcher(uncleanEnding);
        clean = matched.find() ? uncleanEnding : "";

        return "sha256-" + DigestUtils.sha256Hex(url.getBytes(StandardCharsets.UTF_8)) + clean;
    }

    /**
     * Returns full pool directory URLs whose listing contains the filename, at most MAX_HITS of
     * them, or an empty list; directories outside "./pool/" are dropped.
     */
    public @NonNull List<String> getDirectoriesFromFilename(@NonNull String filename) throws IOException {

        ensureInitialized();

        final List<Document> foundDocuments = simpleLuceneIndex.lookupContains(KEY_FILENAMES, filename, MAX_HITS);

        if (foundDocuments.isEmpty()) {
            log.trace("Found no documents for filename [{}] in ubuntu pool index [{}].", filename, ubuntuPoolDirUrl);
            return Collections.emptyList();
        }
        if (foundDocuments.size() > 1) {
            log.debug("Got multiple hits for queried filename [{}].", filename);
        }
        // Reaching MAX_HITS means further matching directories may have been cut off.
        if (foundDocuments.size() >= MAX_HITS) {
            log.debug("Max hits reached while searching ubuntu pool index [{}] for name [{}]. Might lose matches!", ubuntuPoolDirUrl, filename);
        }
        return foundDocuments.stream().filter(Objects::nonNull)
                .map(doc -> doc.get(KEY_DIRNAME))
                .filter(dirInIndex -> dirInIndex.startsWith("./pool/"))
                // note: we're removing the last path segment of the pool dir url, as the ls output will have the listed
                //  'primary' directory name as part of the path
                .map(dirInIndex -> ubuntuPoolDirUrlWithoutLastPathElement + "/" + dirInIndex.replaceFirst("^\\./", ""))
                .collect(Collectors.toList());
    }

}
