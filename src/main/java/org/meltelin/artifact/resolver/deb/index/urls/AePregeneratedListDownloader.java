/*
 * Fetches pregenerated URL lists for a container image and selects, for each wanted architecture,
 * a pair made of the arch=all list and an architecture-specific list. getPregenerated() derives a
 * locator from the image reference and fills it with each configured base URL. It hands those URLs
 * to downloadPregeneratedLists(), which refreshes a marker-guarded cache file and parses it into
 * holders. For each wanted arch, the overloaded getAllAndArchPair() methods first look for lists
 * matching the image digest, then fall back to native-architecture groupings. Arches without a
 * complete pair are left out of the returned map.
 */
package org.meltelin.artifact.resolver.deb.index.urls;

import com.google.cloud.tools.jib.api.ImageReference;
import com.google.cloud.tools.jib.api.InvalidImageReferenceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.deb.index.packages.config.DebBasedContainerImageEntry;
import org.meltelin.artifact.resolver.deb.index.packages.config.DebPackagesIndexConfig;
import org.meltelin.artifact.resolver.deb.index.urls.dir.PregeneratedListLocator;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

/**
 * Attempts to download pregenerated url lists from the configured base urls.
 */
@Slf4j
public class AePregeneratedListDownloader extends AbstractDownloadingAdapter {

    /**
     * Root under which each image's list is stored, at the path given by its
     * PregeneratedListLocator.
     */
    @Getter
    private final File downloadBaseDir;
    private final DebPackagesIndexConfig config;
    /**
     * Unmodifiable base URLs without trailing slashes, in config order; empty when none are
     * configured.
     */
    private final List<String> baseUrls;

    public AePregeneratedListDownloader(@NonNull DownloadLocation downloadLocation, @NonNull WebAccess webAccess, @NonNull DebPackagesIndexConfig config) {
        super(downloadLocation, webAccess);
        downloadBaseDir = getDownloadLocation().deriveDownloadFolder("deb", "index-pregenerated-packages-urls");
        this.config = config;
        this.baseUrls = getBaseUrlsWithoutTrailingSlashes(this.config);
    }

    /**
     * @param config non-null package index generation config object
     * @return unmodifiable, possibly empty, list of adjusted (or not, if already so adjusted) url bases;
     * will not include any trailing slashes.
     */
    private List<String> getBaseUrlsWithoutTrailingSlashes(DebPackagesIndexConfig config) {
        if (config.getPregeneratedUrlSetBaseUrls() == null || config.getPregeneratedUrlSetBaseUrls().isEmpty()) {
            log.debug("Was handed [{}] list of sources for url lists from config [{}].",
                    config.getPregeneratedUrlSetBaseUrls() == null ? "null" : "empty",
                    config);
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(config.getPregeneratedUrlSetBaseUrls().stream()
                .map(baseUrl -> baseUrl.replaceAll("/+$", ""))
                .collect(Collectors.<String>toList()));
    }

    /**
     * Obtains url lists for the wanted architectures of the provided image entry; architectures for which no reliable
     * lists could be obtained are left out.
     * @param debBasedContainerImageEntry config entry for the image processed
     * @return map of available arch results for the wanted architecture list; value lists will contain two url lists:
     * the arch=all image list (same across all wanted arches), and the arch-specific one; if arch=all is unavailable,
     * key will not exist in map. Will not contain any other values/keys.
     * @throws IOException if downloading or reading the lists fails
     */
    public @NonNull Map<String, List<UrlGenRunResult>> getPregenerated(@NonNull DebBasedContainerImageEntry debBasedContainerImageEntry)
            throws IOException {
        // The locator determines both the local cache path and, for each base URL, the remote list
        // URL.
        final ImageReference imageReference = debBasedContainerImageEntry.getParsedImageReference();
        final PregeneratedListLocator listLocator = PregeneratedListLocator.create(imageReference);
        final Path downloadTargetPath = listLocator.asPath(downloadBaseDir.toPath());
        // - download lists
        // - if available, try to get the lists for wanted arches
        final List<PregeneratedListHolder> validHolders = downloadPregeneratedLists(
            getFilledUrlPatterns(listLocator), downloadTargetPath);
        // pack the results for downstream into a map
        final Map<String, List<UrlGenRunResult>> outputs = new HashMap<>();
        for (String wantedArch : debBasedContainerImageEntry.getWantedArchitectures()) {
            // digest is null when the reference carries none; digest matching is then skipped and
            // only the native-arch fallback is used.
            List<UrlGenRunResult> resultList = getAllAndArchPair(validHolders, wantedArch, imageReference.getDigest().orElse(null));
            // Fewer than two entries means no all/arch pair was found; such arches are left out of
            // the map instead of being mapped to partial results.
            if (resultList.size() < 2) {
                log.warn("Incomplete results for image [{}] and arch [{}].", debBasedContainerImageEntry, wantedArch);
                continue;
            }
            outputs.put(wantedArch, resultList);
        }
        return outputs;
    }

    private List<String> getFilledUrlPatterns(PregeneratedListLocator listLocator) {
        List<String> filledUrls = new ArrayList<>();
        // One filled URL per base URL, in config order; a failure for any base aborts the whole
        // lookup with IllegalStateException instead of skipping that base.
        for (String baseUrl : this.baseUrls) {
            try {
                filledUrls.add(listLocator.asUrlString(baseUrl));
            } catch (Exception e) {
                log.error("Error while filling url pattern [{}] with locator [{}].", baseUrl, listLocator, e);
                throw new IllegalStateException(e);
            }
        }
        return filledUrls;
    }

    /**
     * Only the first holder in iteration order is consulted, and its result is returned even when
     * empty; an empty holder collection yields an empty list.
     */
    private @NonNull List<UrlGenRunResult> getAllAndArchPair(@NonNull Iterable<PregeneratedListHolder> holders, @NonNull String wantedArch, String digest) {
        for (PregeneratedListHolder holder : holders) {
            return getAllAndArchPair(holder, wantedArch, digest);
        }
        return Collections.emptyList();
    }

    private @NonNull List<UrlGenRunResult> getAllAndArchPair(@NonNull PregeneratedListHolder holder, @NonNull String wantedArch, String digest) {
        // With a digest, lists whose original or pinned image name carries exactly that digest are
        // preferred; names that fail to parse or lack a digest never match.
        if (digest != null && !digest.isEmpty()) {
            Predicate<String> optionalRefDigestPredicate = refString -> {
                try {
                    ImageReference parsed = ImageReference.parse(refString);
                    return parsed.getDigest().orElse("").equals(digest);
                } catch (InvalidImageReferenceException e) {
                    return false;
                }
            };
            Map<String, List<UrlGenRunResult>> digestMatches = holder.getLists().stream()
                    .filter(r -> {
                        return optionalRefDigestPredicate.test(r.getOriginalImageName()) || optionalRefDigestPredicate.test(r.getPinnedRepresentativeImageName());
                    })
                    .collect(Collectors.groupingBy(UrlGenRunResult::getWantedArch));
            // groupingBy keys results by their wanted arch, so the pair is the first "all" list
            // and the first wantedArch list among the digest matches. If either is missing, the
            // native-arch fallback below runs.
            UrlGenRunResult allArchResult = digestMatches.getOrDefault("all", Collections.emptyList()).stream().findFirst().orElse(null);
            UrlGenRunResult wantedArchResult = digestMatches.getOrDefault(wantedArch, Collections.emptyList()).stream().findFirst().orElse(null);
            if (allArchResult != null && wantedArchResult != null) {
                ArrayList<UrlGenRunResult> results = new ArrayList<>();
                results.add(allArchResult);
                results.add(wantedArchResult);
                return results;
            }
        }

        // The fallback ignores the digest: UrlHolderIndex groups the holder's lists by native arch
        // and then by wanted arch.
        final UrlHolderIndex urlHolderIndex = new UrlHolderIndex(holder);
        final Deque<String> queue = new LinkedList<>(urlHolderIndex.getNativeToWantedToLists().keySet());
        // put wantedArch to front to avoid some hashmap-key semi-random output resolution effects
        if (queue.contains(wantedArch)) {
            queue.remove(wantedArch);
            queue.addFirst(wantedArch);
        }

        // try the wanted arch first, then the remaining native arches
        String tryingArch = null;
        // Each native arch is asked for its all/wantedArch pair. For example, with wantedArch
        // "arm64" and native keys amd64 and arm64, arm64 is tried first, and amd64 can still
        // supply an all/arm64 pair it generated if arm64 has none.
        while ((tryingArch = queue.poll()) != null) {
            List<UrlGenRunResult> nativeResults = getAllAndArchPair(urlHolderIndex.getNativeToWantedToLists()
                            .getOrDefault(tryingArch, Collections.emptyMap()),
                    wantedArch);
            if (nativeResults.size() == 2) {
                return nativeResults;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns a tuple of arch=all and requested arch lists for the provided parameters
     * @param wantedToResults arch value lists preassigned to their 'wanted' arch, for wanted arches for the given image
     *                        (see {@link UrlHolderIndex#getNativeToWantedToLists()}).
     * @param wantedArch the arch to provide lists for
     * @return mutable list of one entry for each arch=all and wantedArch lists, if available, or an empty list
     */
    private @NonNull List<UrlGenRunResult> getAllAndArchPair(@NonNull Map<String, List<UrlGenRunResult>> wantedToResults,
                                                             @NonNull String wantedArch) {

        // When an arch has several lists, only the first is used; the result always holds arch=all
        // first, then the requested arch.
        final List<UrlGenRunResult> allItem = wantedToResults.get("all");
        final List<UrlGenRunResult> wantedArchItem = wantedToResults.get(wantedArch);
        if (allItem != null && wantedArchItem != null) {
            final UrlGenRunResult allArchResult = allItem.stream().findFirst().orElse(null);
            final UrlGenRunResult wantedArchResult = wantedArchItem.stream().findFirst().orElse(null);
            if (allArchResult != null && wantedArchResult != null) {
                final ArrayList<UrlGenRunResult> results = new ArrayList<>();
                results.add(allArchResult);
                results.add(wantedArchResult);
                return results;
            } else {
                return Collections.emptyList();
            }
        } else {
            log.trace("Got null value trying to get an arch from results map. Can't make valid pair; returning empty.");
            return Collections.emptyList();
        }
    }

    /**
     * All filled URLs share one download target, so each iteration fetches into the same file and
     * parses whatever is there. The result holds one holder per URL for which that file exists
     * afterwards.
     */
    private List<PregeneratedListHolder> downloadPregeneratedLists(List<String> filledUrls, Path downloadTargetPath) throws IOException {
        // marker files avoid re-downloading lists that were already attempted
        final File intendedTargetPathMarker = MarkerUtils.deriveMarkerFileFromDestination(downloadTargetPath.toFile());
        final List<PregeneratedListHolder> validHolders = new ArrayList<>();
        for (String pregeneratedUrlsUrl : filledUrls) {
            // note: we only refresh once the marker is older than an hour to avoid spamming.
            if (Files.exists(intendedTargetPathMarker.toPath()) &&
                    Files.getLastModifiedTime(intendedTargetPathMarker.toPath())
                            .toInstant().isBefore(Instant.now().minus(1, ChronoUnit.HOURS))) {
                log.info("Trying to delete marker [{}] for cached url list download [{}]" +
                                " as outdated to force re-fetch.",
                        intendedTargetPathMarker, downloadTargetPath);
                // If deletion fails, the stale marker remains and the cached file may keep being
                // reused.
                if (!intendedTargetPathMarker.delete()) {
                    log.warn("Could not delete marker for outdated file. May reuse outdated data!");
                } else {
                    log.debug("Deleted marker [{}] for cached url list download [{}].",
                            intendedTargetPathMarker, downloadTargetPath);
                }
            }
            // downloaded is null when the attempt fails; any earlier file at the target is still
            // parsed below.
            final File downloaded = MarkerUtils.attemptDownload(getWebAccess(), pregeneratedUrlsUrl,
                    downloadTargetPath.toFile(), "url list from " + pregeneratedUrlsUrl);
            if (downloaded != null) {
                // toRealPath resolves symlinks and relative parts before comparing, and throws
                // IOException if either path does not exist.
                if (!downloaded.toPath().toRealPath().equals(downloadTargetPath.toRealPath())) {
                    log.warn("Downloaded to [{}] while intended target was [{}]. What happened?", downloaded, downloadTargetPath);
                }
            } else {
                log.warn("Failed to download up-to-date list from source [{}].", pregeneratedUrlsUrl);
            }
            // Existence, not download success, decides here: a failed refresh still yields a
            // holder from the previously cached list.
            if (Files.exists(downloadTargetPath)) {
                validHolders.add(PregeneratedListHolder.createFromDownloadable(downloadTargetPath));
            } else {
                log.warn("Missing any list for [{}]. Will simply be missing!", pregeneratedUrlsUrl);
            }
        }
        return validHolders;
    }

}
