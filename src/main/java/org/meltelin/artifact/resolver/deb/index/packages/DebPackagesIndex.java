/*
 * Builds a lazily initialized lookup index of Debian package entries, keyed by package name,
 * version and architecture. The first lookup runs init, which gathers Packages file URLs from
 * three sources in turn: the configured list, URLs generated per container image through the
 * environment manager, and pregenerated URL lists fetched from the web. Each URL is downloaded to
 * a cache path derived from a SHA-256 hash of the URL, then decompressed by its declared or
 * derived type and parsed. All entries are merged, sorted and grouped into the nested map. Later
 * lookups only read that map, because the initialized flag serializes the one-time init.
 */
package org.meltelin.artifact.resolver.deb.index.packages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.meltelin.artifact.resolver.deb.index.packages.config.DebBasedContainerImageEntry;
import org.meltelin.artifact.resolver.deb.index.packages.config.DebPackagesIndexConfig;
import org.meltelin.artifact.resolver.deb.index.packages.config.PackagesFileType;
import org.meltelin.artifact.resolver.deb.index.packages.parser.DebianPackagesEntry;
import org.meltelin.artifact.resolver.deb.index.urls.AePregeneratedListDownloader;
import org.meltelin.artifact.resolver.deb.index.urls.UrlGenRunResult;
import org.meltelin.artifact.resolver.deb.index.urls.gen.EnvBasedPackagesUrlsGenerator;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.generic.utils.exception.DownloadFailedException;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.artifact.resolver.model.DownloadLocation;

@Slf4j
public class DebPackagesIndex {

    private static final String ALL_ARCH_KEY = "all";

    /**
     * Matches a dot followed by 1 to 16 ASCII letters at the very end, so urlToFilename keeps
     * ".xz" from "Packages.xz" but drops ".org/dists/main/Packages" taken from a hostname dot,
     * since that contains slashes.
     */
    private static final Pattern fileExtensionPattern = Pattern.compile("\\.[a-zA-Z]{1,16}$");
    private final DownloadLocation downloadLocation;
    private final WebAccess webAccess;
    private final DebPackagesIndexConfig config;

    /**
     * Levels are name, then version, then architecture; the innermost collection is a TreeSet, so
     * entries equal under DebianPackagesEntry's compareTo collapse into one. It is written only
     * inside init and read by lookups afterwards.
     */
    @Getter
    private final Map<String, Map<String, Map<String, Collection<DebianPackagesEntry>>>> nameToVersionToArchitecture;
    private final EnvironmentManager environmentManager;
    /**
     * Records whether init has finished, and is also the monitor lookups synchronize on so that
     * init runs at most once at a time.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Insertion-ordered, thread-safe collection of error messages; createGeneratorMaybe adds one
     * when environment use is configured but no environment manager was supplied.
     */
    private final Set<String> errorsForAll = Collections.synchronizedSet(new LinkedHashSet<>());

    public DebPackagesIndex(
            DownloadLocation downloadLocation,
            WebAccess webAccess,
            DebPackagesIndexConfig cfg,
            EnvironmentManager environmentManager
    ) {
        this.nameToVersionToArchitecture = new HashMap<>();
        this.downloadLocation = downloadLocation;
        this.webAccess = webAccess;
        // A null config falls back to a default DebPackagesIndexConfig, so every later config
        // access can skip the null check.
        this.config = cfg == null ? new DebPackagesIndexConfig() : cfg;
        this.environmentManager = environmentManager;
    }

    /**
     * Attempts to derive the packages package type according to {@link PackagesFileType} based on
     * the ending of the given url.
     */
    private static @NonNull PackagesFileType deriveFileTypeFromUrlEnding(@NonNull String url) {
        // Only warns: the untrimmed url is still used, so trailing whitespace makes every endsWith
        // check below fail and the type falls back to RAW.
        if (!url.equals(url.trim())) {
            log.warn("The url [{}] is untrimmed. This may lead to errors.", url);
        }

        // Each suffix requires "Packages" as the last path segment, e.g.
        // ".../binary-amd64/Packages.gz" gives GZIP, while "Packages.bz2" or "Packages.gz?x=1"
        // ends in the raw fallback with a warning.
        if (url.endsWith("/Packages.gz")) {
            return PackagesFileType.GZIP;
        } else if (url.endsWith("/Packages.xz")) {
            return PackagesFileType.XZ;
        } else if (url.endsWith("/Packages")) {
            return PackagesFileType.RAW;
        } else {
            log.warn("Could not detect type of Packages file in [{}]. Assuming raw.", url);
            return PackagesFileType.RAW;
        }
    }

    /**
     * Wraps plain URLs as map keys with a null type, so the main generateIndex derives each type
     * from the URL ending. The TreeMap drops duplicates and processes URLs in lexicographic order,
     * not in the insertion order init collected them in.
     */
    private void generateIndex(@NonNull Collection<String> packagesFileUrls) {
        final SortedMap<String, PackagesFileType> urlToDerivedType = new TreeMap<>();

        for (final String url : packagesFileUrls) {
            urlToDerivedType.put(url, null);
        }

        generateIndex(urlToDerivedType);
    }

    private InputStream getDecompressorStreamByType(
            @NonNull InputStream inputStream,
            @NonNull PackagesFileType fileType
    ) throws IOException {
        // The false flag tells the XZ and gzip streams from commons-compress to decode only the
        // first concatenated stream or member. Closing the returned stream also closes the given
        // inputStream.
        switch (fileType) {
            case XZ:
                return new XZCompressorInputStream(inputStream, false);
            case GZIP:
                return new GzipCompressorInputStream(inputStream, false);
            case RAW:
                // RAW does no decoding; the input is only buffered with 64 KiB.
                return new BufferedInputStream(inputStream, 65536);
            default:
                log.error("Reached default case with (unknown) enum value [{}] while trying to unpack.", fileType);
                throw new IllegalStateException("Could not unpack given file.");
        }
    }

    /**
     * Writes the decompressed content of toUnpack to destination, creating or truncating it, and
     * returns destination; any IOException is rethrown unchecked.
     */
    private File decompressByType(
            @NonNull File toUnpack,
            @NonNull File destination,
            @NonNull PackagesFileType fileType
    ) {
        try (OutputStream outputStream = Files.newOutputStream(
                destination.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
        )) {
            try (
                    InputStream inputStream = Files.newInputStream(toUnpack.toPath());
                    InputStream decompressor = getDecompressorStreamByType(inputStream, fileType)
            ) {
                IOUtils.copy(decompressor, outputStream, 65536);
            }

            return destination;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return a unique filename from the given url
     */
    private String urlToFilename(String url) {
        // Example: ".../main/binary-amd64/Packages.xz" keeps ".xz" and becomes "sha256-" plus 64
        // hex digits plus ".xz". The same URL always yields the same name, so repeated runs target
        // the same cached file.
        final int lastDot = url.lastIndexOf('.');
        final String uncleanEnding = lastDot != -1 ? url.substring(lastDot) : "";
        final String clean = fileExtensionPattern.matcher(uncleanEnding).find() ? uncleanEnding : "";
        return "sha256-" + DigestUtils.sha256Hex(url.getBytes(StandardCharsets.UTF_8)) + clean;
    }

    private @NonNull File downloadIndex(@NonNull String url) throws DownloadFailedException {
        try {
            URL parsedUrl = new URL(url);
            // Path is the download folder for "deb-index" and the URL's host, then a subfolder
            // "[host-filename]", then the hashed filename itself, so each URL gets its own
            // directory.
            File destinationFile = new File(
                    new File(
                            downloadLocation.deriveDownloadFolder("deb-index", parsedUrl.getHost()),
                            "[" + parsedUrl.getHost() + "-" + urlToFilename(url) + "]"
                    ), urlToFilename(url)
            );

            File downloaded = MarkerUtils.attemptDownload(
                    webAccess,
                    url,
                    destinationFile,
                    getClass().getSimpleName() + ": " + destinationFile.getName()
            );

            // A null result from MarkerUtils.attemptDownload is the only failure signal; it is
            // turned into DownloadFailedException so the caller can skip this URL.
            if (downloaded == null) {
                log.error("Could not download url [{}] to [{}].", url, destinationFile);
                throw new DownloadFailedException();
            }

            return downloaded;
        } catch (MalformedURLException e) {
            log.error("Got malformed URL while trying to download index from [{}].", url);
            // Unlike a failed download, which only drops that URL, a malformed URL escapes as an
            // unchecked exception and aborts the whole index generation.
            throw new IllegalArgumentException("Can't download index files from url: ", e);
        }
    }

    /**
     * @param packagesFileUrlsToType A map, mapping each of the urls to a file type to be used in the parsing step.
     *                               If there is no known type for a url (or with unknown type is desired), map to {@code null}.
     *                               In this case, the type will be derived from the url ends.
     */
    private void generateIndex(@NonNull SortedMap<String, PackagesFileType> packagesFileUrlsToType) {
        // Holds only URLs whose download succeeded, keyed in the same sorted order as the input
        // map.
        final TreeMap<String, File> urlToPackagesFile = new TreeMap<>();

        for (Map.Entry<String, PackagesFileType> entry : packagesFileUrlsToType.entrySet()) {
            String url = entry.getKey();

            final File downloadedPackagesFile;
            try {
                downloadedPackagesFile = downloadIndex(url);
            } catch (DownloadFailedException e) {
                log.warn("Failed to download [{}], will be excluded from index.", url);
                // The URL is left out of urlToPackagesFile, so the parsing stage below never sees
                // it.
                continue;
            }

            urlToPackagesFile.put(url, downloadedPackagesFile);
        }

        // evaluate each downloaded file to the results list
        // collect all entries to a list of lists of entries
        final List<DebianPackagesEntry> collectedEntries = urlToPackagesFile.entrySet().stream()
                .map(fileEntry -> {
                    final String packagesUrl = fileEntry.getKey();
                    final File downloaded = fileEntry.getValue();

                    // An explicitly given type wins; only a null mapping falls back to guessing
                    // from the URL ending.
                    PackagesFileType fileType = packagesFileUrlsToType.get(packagesUrl);
                    if (fileType == null) {
                        fileType = deriveFileTypeFromUrlEnding(packagesUrl);
                    }

                    log.debug("Reading index from file [{}] of url [{}].", downloaded, packagesUrl);

                    final List<DebianPackagesEntry> entries;
                    // open the file, load packages file entries through the parser
                    try (
                            InputStream inputStream = Files.newInputStream(downloaded.toPath());
                            InputStream decompressor = getDecompressorStreamByType(inputStream, fileType)
                    ) {
                        // A read or decompression error becomes a RuntimeException, which ends the
                        // stream and leaves the index unpopulated.
                        entries = DebianPackagesEntry.getValidEntries(decompressor, downloaded.getPath());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                    if (entries.isEmpty()) {
                        log.warn("Pointless empty index content from [{}] at [{}]", packagesUrl, downloaded);
                    }

                    return entries;
                })
                // accumulate into a list of all entries
                .collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll);

        // as we combine input entries from multiple packages files, the result needs to be sorted
        Collections.sort(collectedEntries);

        // populate the index data structure
        for (DebianPackagesEntry entry : collectedEntries) {
            // Entries were sorted before this loop, so each innermost TreeSet is filled in
            // ascending order, and equal duplicates coming from different Packages files are kept
            // once.
            final String name = entry.getPackageName();
            final String version = entry.getVersion();
            final String architecture = entry.getArchitecture();

            nameToVersionToArchitecture
                    .computeIfAbsent(name, ignore -> new HashMap<>())
                    .computeIfAbsent(version, ignore -> new HashMap<>())
                    .computeIfAbsent(architecture, ignore -> new TreeSet<>())
                    .add(entry);
        }
    }

    /**
     * Returns a generator only when environment use is configured and an environment manager
     * exists; otherwise it returns null, which makes init skip environment-based derivation for
     * every image entry.
     */
    protected EnvBasedPackagesUrlsGenerator createGeneratorMaybe() {
        if (config.isUseEnvironment()) {
            if (this.environmentManager != null) {
                return new EnvBasedPackagesUrlsGenerator(webAccess,
                        downloadLocation.deriveDownloadFolder(
                                "deb-index.url-generator", "download_cache"
                        ).toPath(),
                        this.environmentManager
                );
            } else {
                errorsForAll.add(
                        getClass().getSimpleName()
                                + ": Configured to use env for url derivation but env manager unavailable"
                );
                log.warn("Configured to use env for url derivation but env manager unavailable!");
            }
        }

        return null;
    }

    /**
     * Returns null when the web fetcher is disabled, which makes init skip the pregenerated-list
     * fallback.
     */
    protected AePregeneratedListDownloader createDownloaderMaybe() {
        if (config.isUseWebFetcher()) {
            return new AePregeneratedListDownloader(downloadLocation, webAccess, config);
        }

        return null;
    }

    /**
     * Not synchronized itself; lookupNameVersionArch calls it while holding the initialized
     * monitor. URLs are gathered in a LinkedHashSet, so a URL found by several sources is
     * downloaded once.
     */
    protected void init() {
        log.debug("Initializing lazy index...");

        final LinkedHashSet<String> urls = new LinkedHashSet<>();

        // A null URL list in the config is treated as empty instead of failing.
        if (config.getPackagesDownloadUrls() != null) {
            urls.addAll(config.getPackagesDownloadUrls());
        }

        // derive urls
        // attempt by 1) env usage or 2) downloading pregenerated url lists
        if (config.getImageEntriesForUrlDerivation() != null && !config.getImageEntriesForUrlDerivation().isEmpty()) {
            EnvBasedPackagesUrlsGenerator urlsGenerator = createGeneratorMaybe();
            AePregeneratedListDownloader urlsDownloader = createDownloaderMaybe();

            for (DebBasedContainerImageEntry imageEntry : config.getImageEntriesForUrlDerivation()) {
                // Only the right element of the returned pair, the grouped URLs, is used; all
                // groups are flattened into the shared URL set.
                if (urlsGenerator != null) {
                    try {
                        final Pair<String, ? extends Map<String, LinkedHashSet<String>>> resultFromEnv =
                                urlsGenerator.extractUrlsFromEnvironment(
                                        imageEntry.getImageIdentifier(),
                                        imageEntry.getWantedArchitectures(),
                                        imageEntry.getBendUrlsCompiled()
                                );

                        final Map<String, LinkedHashSet<String>> generatedUrls = resultFromEnv.getRight();

                        // add all those urls
                        generatedUrls.values().stream()
                                .flatMap(Collection::stream)
                                .forEach(urls::add);

                        // success: skip other attempts on this identifier
                        continue;
                    } catch (EnvironmentOperationFailure e) {
                        // The failure is only logged; execution then falls through to the
                        // pregenerated-list downloader for the same image entry.
                        log.error(
                                "Failed to derive urls for identifier [{}].",
                                imageEntry.getImageIdentifier(),
                                e
                        );
                    }
                }

                // only if web fetcher active and url list not populated:
                if (urlsDownloader != null) {
                    // Reached when no generator exists or environment derivation failed for this
                    // image entry.
                    try {
                        final List<String> urlList = assembleUrlListFromPregenerationResults(
                                imageEntry, urlsDownloader, urls);
                        // Duplicates from the downloaded lists are removed here by the
                        // LinkedHashSet.
                        urls.addAll(urlList);
                    } catch (IOException e) {
                        log.warn(
                                "Failed to download urls for identifier [{}]. Completeness of output data will suffer.",
                                imageEntry.getImageIdentifier(), e);
                    }
                }
            }
        } else {
            log.debug("No imageIdentifiersForUrlDerivation (list empty). Won't derive additional urls.");
        }

        // The flag is set only after generateIndex returns, so if it throws the flag stays false
        // and the next lookup runs init again.
        generateIndex(urls);
        initialized.set(true);
    }

    /**
     * Flattens every variant's run results into a single list of URLs; duplicates are kept at this
     * point and only removed when the caller adds them to its set.
     */
    private static List<String> assembleUrlListFromPregenerationResults(
            DebBasedContainerImageEntry imageEntry,
            AePregeneratedListDownloader urlsDownloader,
            LinkedHashSet<String> urls
    ) throws IOException {
        final @NonNull Map<String, List<UrlGenRunResult>> resultsFromDownload =
                urlsDownloader.getPregenerated(imageEntry);

        // assemble list of urls from each variant
        return resultsFromDownload.values().stream()
                .flatMap(Collection::stream)
                .flatMap(urlGenRunResult -> urlGenRunResult.getResultingUrlList().stream())
                .collect(Collectors.toList());
    }

    /**
     * Returns the first entry in the TreeSet's natural order for the exact name, version and
     * architecture, or null when any key level is missing.
     */
    public DebianPackagesEntry lookupNameVersionArch(
            @NonNull String name,
            @NonNull String version,
            @NonNull String arch
    ) {
        // Locking on the flag object makes concurrent first callers wait until one init finishes,
        // so none of them reads a half-filled map.
        synchronized (initialized) {
            if (!initialized.get()) {
                init();
            }
        }

        // Each getOrDefault supplies an empty fallback, so a missing name or version gives an
        // empty result instead of a NullPointerException.
        Collection<DebianPackagesEntry> result = nameToVersionToArchitecture
                .getOrDefault(name, new HashMap<>())
                .getOrDefault(version, new HashMap<>())
                .getOrDefault(arch, Collections.emptySet());

        // More than one entry can remain only when entries share the triple but differ under
        // compareTo; the smallest one is returned.
        if (result.size() > 1) {
            log.warn("More than one result on lookup [{}], [{}], [{}]. Using first.", name, version, arch);
        }

        return result.stream().findFirst().orElse(null);
    }

}
