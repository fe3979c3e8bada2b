package org.meltelin.artifact.resolver.deb.index.urls.gen;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.meltelin.artifact.resolver.deb.index.packages.config.DebBasedContainerImageEntry;
import org.meltelin.artifact.resolver.deb.repo.DebSourceType;
import org.meltelin.artifact.resolver.deb.repo.parser.deb822.Deb822Parser;
import org.meltelin.artifact.resolver.deb.repo.parser.deb822.Deb822StanzaContent;
import org.meltelin.artifact.resolver.deb.repo.parser.oneline.DotListLine;
import org.meltelin.artifact.resolver.deb.repo.parser.oneline.DotListParser;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.generic.utils.exception.DownloadFailedException;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.manager.execenv.basic.FileFetchEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.basic.FileFetchEnvironmentParameters;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;

/**
 * For Debian, searches for sources(.list) files and retrieves their contents
 * for the /etc/apt/sources.list.d/ directory and the
 * /etc/apt/sources.list file. (The old .list files are being replaced with new
 * multiline .sources files.) Additionally, detects the native architecture of
 * the container and, if it matches the wanted architectures, also runs apt to
 * compare its urls with the generated ones.
 */
@Slf4j
public class EnvBasedPackagesUrlsGenerator {

    /**
     * "all" is the Debian architecture name for architecture-independent packages. Its urls are
     * kept for every wanted set.
     */
    protected static final String ALL_ARCH_KEY = "all";

    protected final WebAccess webAccess;
    protected final Path downloadDir;
    protected final EnvironmentManager manager;
    /**
     * With find semantics, "$" still anchors the match to the end, so only urls ending in
     * Packages, Packages.gz or Packages.xz pass. Other compressions are not matched.
     */
    protected final Predicate<String> isPackagesLine =
            Pattern.compile(".*/Packages(\\.(gz|xz))?$").asPredicate();
    protected final Pattern whitespaceCharsOrTabPattern = Pattern.compile("[ \t]+");
    protected final Pattern replaceNonFilenameCharacters =
            Pattern.compile("[^a-zA-Z0-9_.\\-]");
    /**
     * Order is the preference, best first: xz, then gz, then uncompressed.
     * optimizeUrlSetsByExtension depends on this order.
     */
    protected final List<String> packagesUrlExtensionPreferences =
            Collections.unmodifiableList(
                    Arrays.asList(".xz", ".gz", ""));
    /**
     * The greedy ".*" binds the extension to the last "/Packages" in the url. The extension may be
     * empty.
     */
    protected Pattern variableExtensionPattern =
            Pattern.compile(".*/Packages(?<extension>.*)$");

    /**
     * webAccess is used for downloading potentially necessary release files.
     * downloadDir is the download directory for files.
     * manager is used to create environments which can run commands.
     * @param webAccess A configured webAccess used for downloading.
     * @param downloadDir The download directory.
     * @param manager The environment manager. May be null, but then no urls can be extracted from environments.
     */
    public EnvBasedPackagesUrlsGenerator(
            @NonNull WebAccess webAccess, @NonNull Path downloadDir, EnvironmentManager manager) {
        // Only extractUrlsFromEnvironment needs the manager; the Release download and parsing
        // methods work without it.
        this.webAccess = webAccess;
        this.downloadDir = downloadDir;
        this.manager = manager;
        if (manager == null) {
            log.warn("Class will not work properly: environment manager null.");
        }
    }

    /**
     * Get paths for sources(.list) files that can be read.
     * Errors only on environment access/io/IO-likely related issues.
     * Currently returns just 'sources.list' file and files in
     * sources.list.d directory.
     * @param access An EnvironmentAccess that will be used to read the filesystem.
     * @return sources(.list) file paths.
     * @throws EnvironmentOperationFailure on basic communication issues with environment.
     */
    @NonNull
    public List<String> getSourcesFilePaths(
            @NonNull EnvironmentAccess access) throws EnvironmentOperationFailure {
        // Order of the result: sources.list first, then sources.list.d entries in shell glob
        // order.
        List<String> paths = new ArrayList<>();
        // probe whether /etc/apt/sources.list is readable
        try (
                KubernetesContainerCommandProcess process = (
                        access.executeCommand(
                                "cat", "/etc/apt/sources.list"))) {
            process.waitFor(30, TimeUnit.SECONDS);
            if (process.exitValue() == 0) {
                paths.add("/etc/apt/sources.list");
            } else {
                log.debug("No sources.list found. Not throwing: hoping pod contains other sources.");
            }
        } catch (Exception e) {
            // Any failure of this probe only leaves sources.list out, whereas the sources.list.d
            // probe below throws instead.
            log.warn("In container, '/etc/apt/sources.list' couldn't be " +
                    "probed (with cat). Shell issue?");
        }

        boolean shouldGetAdditional;
        // check whether sources.list.d exists
        try (KubernetesContainerCommandProcess process = (
                access.executeCommand("test", "-e", "/etc/apt/sources.list.d"))) {
            process.waitFor(30, TimeUnit.SECONDS);
            // "test -e" succeeds for any existing path, not only a directory.
            shouldGetAdditional = process.exitValue() == 0;
        } catch (IOException | InterruptedException e) {
            throw new EnvironmentOperationFailure(
                    "Unexpected exception while running command.", e);
        }
        if (shouldGetAdditional) {
            log.trace("Dir '/etc/apt/sources.list.d' exists. Processing.");
            // wildcard needs sh: print every path in the directory, separated by '\0'
            try (KubernetesContainerCommandProcess process = access.executeCommand(
                    "/usr/bin/sh", "-c",
                    "for file in /etc/apt/sources.list.d/* ;" +
                            " do printf '%s\\0' \"$file\"; done")) {
                log.trace("Launched command: [{}].", Arrays.toString(process.getCommand()));
                process.waitFor(30, TimeUnit.SECONDS);
                //noinspection IfStatementWithTooManyBranches
                if (process.exitValue() != 0) {
                    log.error("Process to get sources.list.d files from [{}]" +
                            " did not succeed. Exit value [{}].",
                            access.getUuid(),
                            process.exitValue());
                    log.error("Stderr of command that failed with exit value" +
                            " [{}]: [{}].", process.exitValue(),
                            new String(
                                    process.getAllStdErr(),
                                    StandardCharsets.UTF_8));
                    throw new EnvironmentOperationFailure(
                            "Bad exit value getting file paths of sources" +
                                    "(.list.d) files.");
                } else if (process.getAllStdOut().length > 0) {
                    String asString = new String(
                            process.getAllStdOut(),
                            StandardCharsets.UTF_8);
                    // StringUtils.split drops empty tokens, so the trailing separator after the
                    // last path adds no empty entry. Names with spaces or newlines stay whole. The
                    // shell glob does not list dot-files.
                    String[] additionalPaths =
                            StringUtils.split(asString,
                                    // '\0' is used by the command to separate paths
                                    '\0');

                    // an unexpanded wildcard means the directory is empty
                    if (additionalPaths.length == 1 && "/etc/apt/sources.list.d/*".equals(additionalPaths[0])) {
                        log.trace("No additional paths found in 'sources.list.d'.");
                    } else {
                        log.trace(
                                "Found additional paths: [{}].",
                                Arrays.toString(additionalPaths));
                        paths.addAll(Arrays.asList(additionalPaths));
                    }
                } else {
                    // even an empty directory should yield the unexpanded wildcard
                    log.error("No output from command to get additional sources paths.");
                }
                // Stderr output is only logged, even when the command succeeded.
                if (process.getAllStdErr().length > 0) {
                    String trimmedStderr = new String(
                            process.getAllStdErr(), StandardCharsets.UTF_8).trim();
                    log.warn("Process returned on stderr (trimmed): [{}].", trimmedStderr);
                }
            } catch (InterruptedException | IOException e) {
                throw new EnvironmentOperationFailure(
                        "Could not get urls due to command exec or parse exception.", e);
            }
        } else {
            log.debug("Could not detect '/etc/apt/sources.list.d'.");
        }
        return paths;
    }

    /**
     * Get native architecture of container through dpkg.
     */
    private String getContainerDpkgNativeArchitecture(
            @NonNull EnvironmentAccess access
    ) {
        try (
                KubernetesContainerCommandProcess process = access.executeCommand(
                        "dpkg", "--print-architecture")
        ) {
            process.waitFor(15, TimeUnit.SECONDS);
            if (process.exitValue() != 0) {
                // Null on a non-zero exit or an exception. The returned value may be empty, or
                // list-like when it contains commas.
                return null;
            }
            String output = new String(process.getAllStdOut(), StandardCharsets.UTF_8);
            String trimmed = output.trim();
            if (trimmed.isEmpty()) {
                log.debug("output from dpkg --print-architectures empty? why?");
            }
            if (trimmed.contains(",")) {
                log.warn("Single value expected but got list-like" +
                                " [{}] from 'dpkg --print-architecture'.",
                        output.trim());
            }
            return trimmed;
        } catch (IOException | InterruptedException e) {
            log.error("Failed to query architecture with dpkg by accessor [{}].",
                    access.getUuid(), e);
        }
        return null;
    }

    // replaces every character that is not safe in file names with '_'
    private String probablyGoodEnoughUrlToFilenameReplacer(String url) {
        return replaceNonFilenameCharacters.matcher(url).replaceAll("_");
    }

    /**
     * Downloads an Ubuntu/Debian distribution Release file (or, failing that,
     * the InRelease file) and parses it into deb822 stanzas.
     *
     * @param distDirUrl The url to the directory storing the distribution
     *                   (In)Release file(s), fully qualified
     *                   with the full path to one such dist folder.
     * @return The parsed stanzas of the downloaded Release / InRelease file.
     * @throws IOException           On IO error while reading the downloaded file.
     * @throws DownloadFailedException If neither the Release nor the InRelease
     *                               file could be downloaded.
     */
    public List<Deb822StanzaContent> downloadAndParseRelease(
            String distDirUrl
    ) throws IOException, DownloadFailedException {
        Path distDirDownloadPath =
                downloadDir.resolve(
                        probablyGoodEnoughUrlToFilenameReplacer(distDirUrl));

        // A directory that cannot be created is only logged, and the download below is still
        // attempted.
        if (!Files.isDirectory(distDirDownloadPath)) {
            try {
                Files.createDirectories(distDirDownloadPath);
            } catch (IOException e) {
                log.trace("Exception while creating download directories.",
                        e);
            }
            if (!Files.isDirectory(distDirDownloadPath)) {
                log.error("Could not create output directory [{}].",
                        distDirDownloadPath);
            }
        }

        String releaseFileUrl = distDirUrl + "/Release";
        File destination = distDirDownloadPath.resolve("Release").toFile();
        // A null result is treated as a failed download and triggers the InRelease fallback. A
        // failure on both leads to the exception below.
        File downloaded = MarkerUtils.attemptDownload(
                MarkerUtils.deriveMarkerFileFromDestination(destination),
                releaseFileUrl, () -> GenericUtils.downloadFile(
                        this.webAccess,
                        releaseFileUrl,
                        destination,
                        releaseFileUrl
                ));
        // fall back to the InRelease file
        if (downloaded == null) {
            String inReleaseFileUrl = distDirUrl + "/InRelease";
            File inReleaseDestination = distDirDownloadPath.resolve("InRelease").toFile();
            downloaded = MarkerUtils.attemptDownload(
                    MarkerUtils.deriveMarkerFileFromDestination(inReleaseDestination),
                    inReleaseFileUrl, () -> GenericUtils.downloadFile(
                            this.webAccess,
                            inReleaseFileUrl,
                            inReleaseDestination,
                            inReleaseFileUrl
                    ));
        }
        if (downloaded == null) {
            log.error("Failed to download InRelease file from" +
                    " [{}].", distDirUrl + "/[Release, InRelease]");
            throw new DownloadFailedException(
                    "Failed to download InRelease file. " +
                            "(See error log.)");
        }

        // addProvider returns -1 when a provider of that name is already installed. Repeated calls
        // therefore register it only once, and only the first call logs.
        if (Security.addProvider(new BouncyCastleProvider()) != -1) {
            log.debug("Added bouncycastle security provider.");
        }

        final List<Deb822StanzaContent> parsedRelease;
        try (InputStream inputStream =
                     Files.newInputStream(downloaded.toPath());
             BCPGInputStream stream = BCPGInputStream.wrap(inputStream)
        ) {
            parsedRelease = Deb822Parser.parse(stream);
        }
        // Only warns. All parsed stanzas are still returned, and callers read SHA256 and
        // Architectures from each of them.
        if (parsedRelease.size() != 1) {
            // the file should contain exactly one stanza
            log.warn("Unexpected content in (In)Release file: Expected" +
                            " exactly 1 stanza, parsed [{}] from [{}].",
                    parsedRelease.size(), distDirUrl);
        }
        return parsedRelease;
    }

    /**
     * Gets the SHA256 hash blocks, splits them into lines, filters out
     * non-Packages lines and takes their paths as reported in the release file,
     * prefixed with distDirUrl.
     *
     * @param parsedRelease The parsed contents of a distribution Release or
     *                      InRelease file.
     * @param distDirUrl    The base url of a distribution without component /
     *                      arch / Package specifiers.
     * @return A list of prefixed Packages file url candidates.
     */
    public List<String> getUrlCandidates(
            List<Deb822StanzaContent> parsedRelease,
            String distDirUrl
    ) throws IOException, DownloadFailedException {
        // Each SHA256 line reads "<hash> <size> <path>". After trimming, token 2 is the path
        // relative to the suite. Example: "<hash> 1234 main/binary-amd64/Packages.xz" becomes
        // distDirUrl + "/main/binary-amd64/Packages.xz". Only paths ending in Packages,
        // Packages.gz or Packages.xz survive the filter.
        return parsedRelease
                .stream()
                .map(deb822Stanza -> deb822Stanza.get("SHA256"))
                .flatMap(block -> Arrays.stream(block.split("\n")))
                .map(String::trim)
                .filter(isPackagesLine)
                .map(line -> whitespaceCharsOrTabPattern.split(line)[2])
                .map(urlPart -> distDirUrl + "/" + urlPart)
                .collect(Collectors.toList());
    }

    protected List<String> getSupportedArchitectures(
            List<Deb822StanzaContent> parsedRelease) {
        // Values are kept exactly as written, so the comparison against wanted names is
        // case-sensitive, unlike in prefilterUrls.
        return parsedRelease
                .stream()
                .map(stanza -> stanza.get("Architectures"))
                .flatMap(
                        textValue -> Arrays.stream(
                                whitespaceCharsOrTabPattern.split(textValue)))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    protected void logUnsupportedArchitecturesError(
            @NonNull Collection<String> wantedArchitectures,
            @NonNull List<Deb822StanzaContent> parsedRelease,
            @NonNull String urlToSuite) {
        // Sorted for a stable log message. A wanted architecture missing from the Release file's
        // Architectures field only logs and never stops processing.
        Set<String> unsupported = new TreeSet<>(wantedArchitectures);
        getSupportedArchitectures(parsedRelease)
                .forEach(unsupported::remove);
        if (!unsupported.isEmpty()) {
            log.error("Repo of suite [{}] does not support wanted" +
                            " architectures [{}]. Those architectures' urls" +
                            " will very likely be incomplete or" +
                            " incorrect! Carrying on.", urlToSuite,
                    unsupported);
        }
    }

    protected SortedMap<String, List<String>> prefilterUrls(
            String urlToSuite, List<String> components,
            List<Deb822StanzaContent> parsedRelease,
            List<String> wantedArchitectures
    ) throws DownloadFailedException, IOException {
        // Keys keep the case found in the url, while matching lowercases both sides. Because "all"
        // is always added to the wanted set, that set is never empty and every candidate is
        // checked against it. Null wanted entries are dropped.
        SortedMap<String, List<String>> archToUrls = new TreeMap<>();
        // make all lowercase
        // note: debian is case-sensitive; if a repo configures an architecture with
        // higher-case characters and this is a problem, this will have to be resolved
        Set<@NonNull String> wantedArchitecturesSet =
                Stream.concat(
                                Stream.of("all"),
                                wantedArchitectures.stream())
                        .filter(Objects::nonNull)
                        .map(s -> s.toLowerCase(Locale.ENGLISH))
                        .collect(Collectors.toSet());

        // only keep binary Packages urls of the requested components
        for (String component : components) {
            String urlToComponent = urlToSuite + "/" + component;

            Pattern componentMatchesUrlPattern =
                    Pattern.compile(
                            "^" + Pattern.quote(urlToComponent) + "/binary-" +
                                    "(?<arch>[^/\n]{1,256})/Packages" +
                                    "(\\.(gz|xz))?/*$");
            for (String urlCandidate : getUrlCandidates(parsedRelease, urlToSuite)) {
                String onlyArchitecture = null;
                Matcher urlCandidateMatcher =
                        componentMatchesUrlPattern.matcher(urlCandidate);
                if (!urlCandidateMatcher.matches()) {
                    if (log.isTraceEnabled()) {
                        log.trace("Skipping candidate not in expected format:" +
                                " [{}]. vs pattern [{}]", urlCandidate,
                                componentMatchesUrlPattern.pattern());
                    }
                    continue;
                }
                try {
                    onlyArchitecture = urlCandidateMatcher.group("arch");
                } catch (IllegalStateException e) {
                    if (log.isTraceEnabled()) {
                        log.trace("Failing with IllegalStateException.", e);
                    }
                }
                // The pattern admits spaces, so a whitespace-only architecture is still possible
                // and is dropped here.
                if (StringUtils.isBlank(onlyArchitecture)) {
                    log.debug("Unexpected: Dropping blank architecture" +
                                    " from url [{}] (url format error?).",
                            urlCandidate);
                    continue;
                }

                // do check wanted
                if (!wantedArchitecturesSet.isEmpty() &&
                        !wantedArchitecturesSet.contains(
                                onlyArchitecture.toLowerCase(Locale.ENGLISH))) {
                    if (log.isTraceEnabled()) {
                        log.trace("Ignoring unwanted arch's [{}] url" +
                                " candidate [{}].", onlyArchitecture,
                                urlCandidate);
                    }
                    continue;
                }

                if (log.isTraceEnabled()) {
                    log.trace("Adding to arch [{}] url candidate [{}].",
                            onlyArchitecture, urlCandidate);
                }
                // Several compression variants of one Packages file can be collected here. They
                // are reduced to one later by optimizeUrlSetsByExtension.
                archToUrls.computeIfAbsent(onlyArchitecture,
                        k -> new ArrayList<>()).add(urlCandidate);
            }
        }
        return archToUrls;
    }

    protected SortedMap<String, List<String>> processRepo(
            String urlToSuite, List<String> wantedArchitectures, List<String> components
    ) throws DownloadFailedException, IOException {
        List<Deb822StanzaContent> parsedRelease =
                downloadAndParseRelease(urlToSuite);

        logUnsupportedArchitecturesError(wantedArchitectures, parsedRelease, urlToSuite);

        return prefilterUrls(
                urlToSuite, components,
                parsedRelease,
                wantedArchitectures
        );
    }

    /**
     * Take an already parsed .list file and process all not type-SOURCE
     * repositories in it.
     * @param parsed parsed .list file content.
     * @param wantedArchitectures Wanted architecture names.
     * @param urlBenders Map&lt;Pattern, String&gt;, a LinkedHashMap of regex matches
     *                   and replacements to modify URLs.
     * @return arch -> urls map as described at {@link
     *         EnvBasedPackagesUrlsGenerator#processDotListFileContent(
     *         String, List, LinkedHashMap)}.
     * @throws IOException    Thrown on IO error.
     * @throws DownloadFailedException Thrown on (In)Release download failure.
     */
    protected Map<String, LinkedHashSet<String>> processDotListFileContent(
            @NonNull List<DotListLine> parsed,
            List<String> wantedArchitectures, LinkedHashMap<Pattern, String> urlBenders
    ) throws IOException, DownloadFailedException {
        // Architectures keep first-seen order, and the sets drop urls repeated across lines.
        Map<String, LinkedHashSet<String>> urls = new LinkedHashMap<>();
        for (DotListLine line : parsed) {
            if (DebSourceType.SOURCE.equals(line.getType())) {
                log.trace("Skipping line [{}] since it's of type [{}].",
                        line, line.getType());
                continue;
            }
            // the suite is located below "dists" of the configured uri
            String urlToSuite = new StringJoiner("/", line.getUri(), "")
                    .add("dists")
                    .add(line.getSuite())
                    .toString();

            // A suite url bent to blank drops the whole line.
            urlToSuite = applyUrlBenders(urlToSuite, urlBenders);

            if (StringUtils.isBlank(urlToSuite)) {
                log.debug("Line url [{}] removed by being blank after" +
                        " application of bend patterns.", line.getUri());
                continue;
            }

            processRepo(urlToSuite, wantedArchitectures, line.getComponents())
                    .forEach((key, value) -> urls.computeIfAbsent(key, k -> new LinkedHashSet<>())
                            .addAll(value));
        }
        if (log.isTraceEnabled()) {
            // writeValueAsString throws JsonProcessingException, which is an IOException, so it
            // leaves through this method's throws clause.
            log.trace("Urls map: [{}]", new ObjectMapper().writerWithDefaultPrettyPrinter()
                    .writeValueAsString(urls));
        }
        return urls;
    }


    /**
     * Take an in-memory .list content file and process all not type-SOURCE
     * listed repositories in it.
     * @param fileContent contents of a .list file.
     * @param wantedArchitectures Wanted architecture names.
     * @param urlBenders Map&lt;Pattern, String&gt;, a LinkedHashMap of regex matches and replacements to modify URLs.
     * @return URL generator result as Map&lt;String, LinkedHashSet&lt;String&gt;&gt;, a Map of architectures to respective LinkedHashSet of URLs, both in insertion order.
     * @throws IOException    Thrown on IO error.
     * @throws DownloadFailedException Thrown on (In)Release download failure.
     */
    @NonNull
    public Map<String, LinkedHashSet<String>> processDotListFileContent(
            @NonNull String fileContent,
            List<String> wantedArchitectures, LinkedHashMap<Pattern, String> urlBenders
    ) throws IOException, DownloadFailedException {
        return processDotListFileContent(DotListParser.parse(fileContent), wantedArchitectures, urlBenders);
    }


    /**
     * Take an in-memory deb822 .sources file content and process all enabled
     * stanzas of binary type in it.
     */
    public Map<String, LinkedHashSet<String>> processDotSourcesFileContent(
            String fileContent,
            List<String> wantedArchitectures,
            LinkedHashMap<Pattern, String> urlBenders
    ) throws DownloadFailedException, IOException {
        // Sorted by architecture name, unlike the .list overload, which keeps first-seen order.
        SortedMap<String, LinkedHashSet<String>> archToUrls = new TreeMap<>();
        List<Deb822StanzaContent> dotSourcesStanzas =
                Deb822Parser.parseString(fileContent);
        for (Deb822StanzaContent dotSourcesStanza : dotSourcesStanzas) {
            // Matching is exact and case-sensitive. "no" is the only value that skips a stanza, so
            // a missing field or any other value, such as "Yes", counts as enabled.
            switch (dotSourcesStanza.getOrDefault("Enabled", "yes")) {
                case "yes":
                    break;
                case "no":
                    log.trace("Disabled stanza won't be used: [{}].", dotSourcesStanza);
                    continue;
                default:
                    log.debug("Invalid value [{}] for \"Enabled\" field" +
                                    " in debian deb822 sources config." +
                                    " Defaulting to yes.",
                            dotSourcesStanza.get("Enabled"));
                    log.trace("Invalid value [{}] for \"Enabled\" field" +
                                    " in debian deb822 sources config [{}]." +
                                    " Defaulting to yes.",
                            dotSourcesStanza.get("Enabled"),
                            fileContent);
            }

            String typesString =
                    dotSourcesStanza.getOrDefault("Types", "");
            if (typesString == null) {
                log.error("Types was null for stanza [{}].", dotSourcesStanza);
                continue;
            }
            String[] typesStringSplit =
                    // trim leading blank from field definition line
                    whitespaceCharsOrTabPattern.split(typesString.trim());
            DebSourceType[] types = Arrays
                    .stream(typesStringSplit)
                    .map(DebSourceType::getByNameInConfig)
                    .toArray(DebSourceType[]::new);
            if (log.isTraceEnabled()) {
                log.trace("Got types [{}] from typesString [{}].",
                        Arrays.toString(types), typesString);
            }

            // only stanzas of binary type provide Packages files
            if (Arrays
                    .stream(types)
                    .noneMatch(DebSourceType.BINARY::equals)) {
                log.trace("No binaries in repo; Skipping entry [{}].",
                        dotSourcesStanza);
                continue;
            }

            // In .sources stanzas the benders act on each base URI, before "dists/<suite>" is
            // appended. In .list files they act on the full suite url, so one pattern sees
            // different input depending on the file kind. Fields are split on spaces, tabs and
            // newlines because deb822 values may span lines.
            List<String> uris = Arrays
                    .stream(dotSourcesStanza
                            .getOrDefault("URIs", "")
                            .split("[ \t\n]+"))
                    .filter(StringUtils::isNotBlank)
                    .map(uri -> applyUrlBenders(uri, urlBenders))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());

            List<String> suites = Arrays
                    .stream(dotSourcesStanza
                            .getOrDefault("Suites", "")
                            .split("[ \t\n]+"))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());

            // With no Components field no url can match in prefilterUrls, so such a stanza
            // contributes nothing.
            List<String> components =
                    Arrays
                            .stream(
                                    dotSourcesStanza
                                            .getOrDefault("Components", "")
                                            .split("[ \t\n]+"))
                            .filter(StringUtils::isNotBlank)
                            .collect(Collectors.toList());

            // An empty Architectures field keeps every wanted architecture. Otherwise only the
            // listed ones, compared exactly, plus "all" are kept.
            Set<String> specifiedArchitectures =
                    Arrays
                            .stream(
                                    dotSourcesStanza
                                            .getOrDefault("Architectures", "")
                                            .split("[ \t\n]+"))
                            .filter(StringUtils::isNotBlank)
                            .collect(Collectors.toCollection(LinkedHashSet::new));

            LinkedHashSet<String> urlsToSuite = uris
                    .stream()
                    .flatMap(uri -> suites.stream().map(suite -> {
                        String dists =
                                uri +
                                        (uri.endsWith("/") ? "" : "/") +
                                        "dists";
                        return dists + "/" + suite;
                    }))
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            for (String urlToSuite : urlsToSuite) {
                List<Deb822StanzaContent> parsedRelease = downloadAndParseRelease(urlToSuite);

                logUnsupportedArchitecturesError(wantedArchitectures, parsedRelease, urlToSuite);

                SortedMap<String, List<String>> repoArchToUrls =
                        processRepo(urlToSuite, wantedArchitectures, components);

                // keep "all" and the architectures specified in the stanza (all if none are specified)
                repoArchToUrls
                        .entrySet().stream()
                        .filter(e -> {
                            boolean filterVal = "all".equals(e.getKey()) ||
                                    specifiedArchitectures.isEmpty() ||
                                    specifiedArchitectures.contains(e.getKey());
                            if (!filterVal) {
                                log.trace("Removing architecture [{}] from map.", e);
                            }
                            return filterVal;
                        })
                        .forEach(
                                e -> archToUrls
                                        .computeIfAbsent(e.getKey(),
                                                k -> new LinkedHashSet<>())
                                        .addAll(e.getValue()));
            }
        }

        return archToUrls;
    }

    /**
     * Parses Packages file urls from apt update --print-uris.
     * @param access with apt updated; requires internet and apt.
     * @return Parsed Packages url lines returned on stdout from the command
     * @throws EnvironmentOperationFailure When command fails to properly execute or lines are not formatted as expected,
     *                                     or when the supplied access fails
     */
    @NonNull
    public List<String> getUrlsPrintedByApt(
            EnvironmentAccess access) throws EnvironmentOperationFailure {
        try (
                KubernetesContainerCommandProcess process = access.executeCommand(
                        "apt", "update", "--print-uris")
        ) {
            process.waitFor(30, TimeUnit.SECONDS);
            if (process.exitValue() != 0) {
                log.error("Failed to get urls with 'apt update --print-uris': process gave non-zero exit value.");
                throw new EnvironmentOperationFailure("Could not get urls: non-zero exit value.");
            }
            String output = new String(process.getAllStdOut(), StandardCharsets.UTF_8);
            // lines are expected to start with a single-quoted url; lines with an
            // unterminated quote are mapped to null and cause a failure below
            List<String> urlsTmp = Arrays.stream(output.split("\n"))
                    .filter(StringUtils::isNotBlank)
                    .map(line -> {
                        String trimmed = line.trim();
                        // apt prints each url single-quoted, followed by further fields, so the
                        // text between the quotes is the url.
                        if (trimmed.startsWith("\'")) {
                            int secondQuote = trimmed.indexOf('\'', 1);
                            // no closing quote: unparseable line
                            if (secondQuote == -1) {
                                return null;
                            }
                            return trimmed.substring(1, secondQuote);
                        } else {
                            log.debug("Unlikely: non-single quoted url from 'apt update --print-uris' in line [{}].", trimmed);
                            // An unquoted line is taken up to its first space.
                            return trimmed.split(" ", 2)[0];
                        }
                    })
                    .filter(url -> url == null || isPackagesLine.test(url))
                    .collect(Collectors.toList());
            if (urlsTmp.stream().anyMatch(Objects::isNull)) {
                throw new EnvironmentOperationFailure("Failed to parse one or more url lines from command.");
            }
            return urlsTmp;
        } catch (IOException | InterruptedException e) {
            log.error("Failed to get urls with 'apt update --print-uris' by accessor [{}].",
                    access.getUuid(), e);
            throw new EnvironmentOperationFailure("Could not get urls due to exception.", e);
        }
    }

    /**
     * Attempt to get urls through the (Debian-specific) apt command. Only done when the native architecture
     * equals the wanted architectures; otherwise logs a warning for known mismatches.
     * Returning empty optional is an expected scenario / does not constitute an error.
     * @param imageIdentifier imageIdentifier for logging.
     * @param access Container access
     * @param wantedArchitectures List of wanted architecture names
     * @param nativeArchitecture as queried from container. May be blank or null.
     * @return An optional of url list from the container (ex. 'apt update --print-uris').
     */
    protected Optional<List<String>> checkMatchAndGetAptUrlsOrWarnOnKnownArchitectureMismatch(
            String imageIdentifier, EnvironmentAccess access, List<String> wantedArchitectures, String nativeArchitecture
    ) throws EnvironmentOperationFailure
    {
        if (StringUtils.isNotBlank(nativeArchitecture)) {
            Set<String> nativeArchSet = Collections.singleton(nativeArchitecture);
            // Duplicates collapse in the set, so apt is asked only when the wanted list holds
            // exactly the native architecture. Native "amd64" with wanted ["amd64", "amd64"]
            // matches; with ["amd64", "arm64"] it does not.
            Set<String> wantedArchSet = new TreeSet<>(wantedArchitectures);
            if (nativeArchSet.equals(wantedArchSet)) {
                return Optional.of(getUrlsPrintedByApt(access));
            } else if (imageIdentifier.contains("ubuntu") && wantedArchitectures.stream().anyMatch(s -> s.startsWith("arm")) && !wantedArchitectures.stream().allMatch(s -> s.startsWith("arm"))) {
                // explicitly warn on this common mismatch scenario
                log.warn("Can't get all arm* urls from amd64 image. Frequent discrepancies in base urls." +
                        "See also https://discourse.ubuntu.com/t/http-404-when-attempting-to-fetch-arm64-packages-on-24-04-1/53243" +
                        " . For possible fixes, run a separate extraction with an arm-capable instance of kubernetes, such as a VM, or configure manually from known urls (as always, this is ideally extracted from the actual runtime of wherever associated inventory data was taken from, but alternatively from a VM or other ARM device with the same distribution).");
            }
            // Also logged after the Ubuntu arm warning, since that branch does not return.
            log.info("Url derivation container: native architecture(s) [{}] not subset of wanted [{}]." +
                    " If there are architecture-specific repositories, results are probably inaccurate in respective distributions." +
                    " Debian might be fine for the more common architectures.", Arrays.toString(nativeArchSet.toArray()), Arrays.toString(wantedArchSet.toArray()));
        } else {
            log.warn("Could not determine native architecture of container used for url derivation. Continuing.");
        }
        return Optional.empty();
    }

    /**
     * Loops repository urls through the bending matchers sequentially.
     * @param url The url as string.
     * @param benders Map of compiled Pattern matches and Replacements.
     * @return The given url as the output of sequential application of the patterns. If benders was empty, then the original url is returned.
     */
    @NonNull
    protected String applyUrlBenders(String url, Map<Pattern, String> benders) {
        // Benders apply in map iteration order, so each pattern sees the previous one's output. An
        // empty map returns the url unchanged.
        for (Map.Entry<Pattern, String> e : benders.entrySet()) {
            log.trace("Url pre-bend: [{}]", url);
            // Matcher.replaceAll treats "$n" in the replacement as a group reference, so a literal
            // '$' or '\' must be escaped.
            url = e.getKey().matcher(url).replaceAll(e.getValue());
            log.trace("- [{}], [{}]", e.getKey().pattern(), e.getValue());
            log.trace("Url post-bend: [{}]", url);
        }
        return url;
    }

    /**
     * Runs container and returns arch to urls for .list and .sources repos.
     * @param entry The full deb config file entry for the translated image.
     * @return The return value of extractUrlsFromEnvironment
     */
    public Pair<String, SortedMap<String, LinkedHashSet<String>>> extractUrlsFromEnvironment(
            @NonNull DebBasedContainerImageEntry entry)
            throws EnvironmentOperationFailure
    {
        return extractUrlsFromEnvironment(entry.
                getImageIdentifier(), entry.
                getWantedArchitectures(), entry
                .getBendUrlsCompiled());
    }

    /**
     * Runs container and returns arch to urls for .list and .sources repos.
     * @param imageIdentifier                   The image to be run
     * @param wantedArchitectures List of strings representing arch names
     *                            (amd64, arm64,...). Urls are only returned
     *                            for these architectures and for 'all'.
     * @param urlBenders Map&lt;Pattern, String&gt;, a LinkedHashMap of regex matches and replacements to modify URLs.
     * @return Pair of the native architecture of the container and SortedMap&lt;String, LinkedHashSet&lt;String&gt;&gt;, a SortedMap (natural key order) of architectures to respective LinkedHashSet (insertion order) of URLs corresponding to the arch.
     * @throws EnvironmentOperationFailure       On derivation failure
     */
    @NonNull
    public Pair<String, SortedMap<String, LinkedHashSet<String>>> extractUrlsFromEnvironment(
            @NonNull String imageIdentifier,
            @NonNull List<String> wantedArchitectures, LinkedHashMap<Pattern, String> urlBenders
    ) throws EnvironmentOperationFailure {

        if (manager == null) {
            throw new EnvironmentOperationFailure(
                    "Environment manager null: can't run derivation.");
        }
        FileFetchEnvironment env;
        try {
            ConstructableEnvironment<?> constructedEnvironment = manager
                    .getEnvironment(
                            new FileFetchEnvironmentParameters(imageIdentifier));
            // Only a FileFetchEnvironment provides the access used below, so any other type aborts
            // the extraction.
            if (!(constructedEnvironment instanceof FileFetchEnvironment)) {
                log.error("Got wrong class [{}] instead of expected class" +
                                " type [{}].",
                        constructedEnvironment.getClass().getName(),
                        FileFetchEnvironment.class.getName());
                throw new EnvironmentOperationFailure(
                        "Got wrong class of environment from" +
                                " getEnvironment.");
            }
            env = (FileFetchEnvironment) constructedEnvironment;
        } catch (EnvironmentInitializationFailure e) {
            throw new EnvironmentOperationFailure(
                    "Could not derive urls: Environment initialization" +
                            " failure.", e);
        }
        log.trace("Using env with params [{}] for given image identifier" +
                        " [{}].",
                env.getParams(), imageIdentifier);

        @NonNull SortedMap<String, LinkedHashSet<String>> archToUrls = new TreeMap<>();
        String dpkgNativeArch;
        Optional<List<String>> urlsPrintedByApt;

            // All container commands must run inside this block, because the access is closed at
            // its end.
            try (EnvironmentAccess access = env.getAccess()) {
            dpkgNativeArch = getContainerDpkgNativeArchitecture(access);
            // Apt's urls are bent with the same benders as the generated urls, so both are in the
            // same form when compared below.
            urlsPrintedByApt = checkMatchAndGetAptUrlsOrWarnOnKnownArchitectureMismatch(
                    imageIdentifier,
                    access,
                    wantedArchitectures,
                    dpkgNativeArch)
                    .map(
                            urlList -> urlList
                                    .stream()
                                    .map(url -> //noinspection OverlyChainedMethodCall
                                            applyUrlBenders(url, urlBenders))
                                    .filter(StringUtils::isNotBlank)
                                    .collect(Collectors.toList())
                    );

            for (String path : getSourcesFilePaths(access)) {
                log.trace("Trying to read from container: [{}].", path);
                try (InputStream configFileStream = access.readFile(path)) {
                    String configContent =
                            IOUtils.toString(
                                    configFileStream, StandardCharsets.UTF_8);
                    @NonNull
                    Map<String, LinkedHashSet<String>> archToUrlsTmp;
                    // Only files ending in ".sources" are read from sources.list.d, and ".list"
                    // files there are skipped. The ".list" branch below is therefore reached only
                    // by /etc/apt/sources.list.
                    if (path.startsWith("/etc/apt/sources.list.d/")
                            && !path.endsWith(".sources")) {
                        log.debug("Ignoring path in sources.list.d [{}]" +
                                " since it does not end with '.sources'.", path);
                        continue;
                    } else if (path.endsWith(".sources")){
                        archToUrlsTmp = processDotSourcesFileContent(
                                configContent, wantedArchitectures, urlBenders);
                    } else if (path.endsWith(".list")) {
                        archToUrlsTmp = processDotListFileContent(
                                configContent, wantedArchitectures, urlBenders);
                    } else {
                        log.warn("Ignoring source / sources list file with" +
                                " invalid location and extension [{}].", path);
                        archToUrlsTmp = Collections.emptyMap();
                    }
                    // Benders were already applied to the suite url (.list) or to each base uri
                    // (.sources), so they are not applied again here. A blank url is dropped.
                    archToUrlsTmp.forEach(
                            (k, v) -> archToUrls
                                    // merge non-blank urls into the set of the architecture
                                    .computeIfAbsent(k, ignore -> new LinkedHashSet<>())
                                    .addAll(
                                            v
                                                    .stream()
                                                    .filter(StringUtils::isNotBlank)
                                                    .collect(Collectors.toCollection(LinkedHashSet::new))
                                    )
                    );
                } catch (IOException |
                         DownloadFailedException e) {
                    // The first unreadable file or failed Release download aborts the whole
                    // extraction.
                    throw new EnvironmentOperationFailure(
                            "Failed to download required files.", e);
                }
            }
        }

        // log urls listed by apt that are missing from the generated urls
        if (urlsPrintedByApt.isPresent()) {
            // This comparison only logs and never changes the result. It runs before
            // optimizeUrlSetsByExtension, so apt urls are checked against every extension variant
            // listed in the Release files, not only the preferred one.
            @NonNull List<String> urlsNotFound = urlsPrintedByApt.map(
                    urlList -> urlList
                            .stream()
                            .map(urlPrintedByApt -> archToUrls.values().stream()
                                    .filter(Objects::nonNull)
                                    .noneMatch(
                                            generatedUrlSet -> generatedUrlSet.contains(urlPrintedByApt)
                                    ) ? urlPrintedByApt : null
                            )
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList())
            )
            .orElse(new ArrayList<>());
            if (!urlsNotFound.isEmpty()) {
                log.debug("Following apt output urls not found in generated urls: [{}] (out of [{}]).",
                        urlsNotFound,
                        archToUrls.values().stream().flatMap(Collection::stream).collect(Collectors.toList())
                );
            }
        }

        // Mutates the map in place, after the apt comparison.
        optimizeUrlSetsByExtension(archToUrls);

        // The native architecture may be null or empty when dpkg failed.
        return Pair.of(dpkgNativeArch, archToUrls);
    }

    /**
     * Remove any lesser-priority Packages urls from set (if present!).
     * Preference order is given by packagesUrlExtensionPreferences.
     * @param archToUrls The arch -&gt; url map to "_optimize_".
     */
    private void optimizeUrlSetsByExtension(SortedMap<String, LinkedHashSet<String>> archToUrls) {
        for (Map.Entry<String, LinkedHashSet<String>> entry : archToUrls.entrySet()) {
            LinkedHashSet<String> optimizedUrlSet = new LinkedHashSet<>();
            for (String url : entry.getValue()) {
                Matcher extensionMatcher = variableExtensionPattern.matcher(url);
                if (!extensionMatcher.matches()) {
                    log.debug("Extension matcher could not match potentially invalid url" +
                                    " [{}]. Adding directly.",
                            url);
                    optimizedUrlSet.add(url);
                    continue;
                }
                // the extension group may be empty
                String foundExtension;
                try {
                    // group(1) is the named "extension" group because it is the only capturing
                    // group in variableExtensionPattern. Adding a group before it would change
                    // what this returns.
                    foundExtension = extensionMatcher.group(1);
                } catch (IllegalStateException e) {
                    log.debug("Matcher group failed with Exception. Adding" +
                            " suspect url [{}] directly,", url, e);
                    optimizedUrlSet.add(url);
                    continue;
                }

                // Example: ".../Packages.gz" has extension ".gz" and yields the base
                // ".../Packages".
                String extensionless = url.
                        substring(0, url.length() - foundExtension.length());
                // most-preferred first
                List<String> reextended = packagesUrlExtensionPreferences
                        .stream().map(extension -> extensionless + extension)
                        .collect(Collectors.toList());
                // Variants are tried from most to least preferred. If a better variant is already
                // kept, nothing is added. Otherwise the first variant present in the original set
                // wins. Example: {".../Packages", ".../Packages.xz"} becomes {".../Packages.xz"}.
                // A url whose own extension is not in the preference list is not carried over
                // unless one of its variants is in the set.
                for (String protoUrl : reextended) {
                    if (optimizedUrlSet.contains(protoUrl)) {
                        log.trace("Url set already contained [{}].", protoUrl);
                        break;
                    }
                    if (entry.getValue().contains(protoUrl)) {
                        log.trace("Adding optimal url [{}] while removing" +
                                " non-optimal [{}].", protoUrl, reextended);
                        // Removing every variant before adding the winner keeps at most one url
                        // per base path. The winner moves to the end of the insertion order.
                        reextended.forEach(optimizedUrlSet::remove);
                        optimizedUrlSet.add(protoUrl);
                        break;
                    }
                    log.trace("Fallthrough of url [{}].", protoUrl);
                }
            }
            // Replacing a value through a TreeMap entry during iteration is not a structural
            // change, so the iteration stays valid.
            entry.setValue(optimizedUrlSet);
        }
    }
}
