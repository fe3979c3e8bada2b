/*
 * Downloads Ubuntu binary .deb packages from pool directories. The constructor builds one pool
 * index per configured directory. getBinaryFromPool derives the file name
 * (name_version-without-epoch_arch.deb) and a destination with a marker file. It then hands
 * MarkerUtils.attemptDownload a callback that tries the URLs from getPoolUrls in order, and wraps
 * the first file obtained via resolve. downloadBinaryDeb fetches one given URL into a location
 * derived from the ref and deletes the marker file afterwards.
 */
package org.meltelin.artifact.resolver.deb.ubuntu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.deb.DebArtifactReference;
import org.meltelin.artifact.resolver.deb.index.pool.UbuntuPoolIndex;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

@Slf4j
public class UbuntuPoolAdapter extends AbstractDownloadingAdapter {


    /**
     * May be null; both the constructor and getBinaryFromPool check for that before reading pool
     * directories.
     */
    private final UbuntuPoolAdapterConfig config;

    /**
     * Filled only in the constructor, in the order of the configured pool directories; getPoolUrls
     * queries the indices in this order.
     */
    @NonNull
    private final List<UbuntuPoolIndex> poolIndices = new ArrayList<>();

    public UbuntuPoolAdapter(DownloadLocation downloadLocation, WebAccess webAccess, UbuntuPoolAdapterConfig config) {
        super(downloadLocation, webAccess);
        this.config = config;
        // A null config or pool directory list leaves poolIndices empty, and getBinaryFromPool
        // then returns an empty result before any index is used.
        if (this.config != null && config.getPoolDirs() != null) {
            for (String poolDir : config.getPoolDirs()) {
                poolIndices.add(new UbuntuPoolIndex(downloadLocation, webAccess, poolDir));
            }
        }
    }

    /**
     * Names starting with "lib" keep four characters, e.g. "libssl3" gives "libs", while "curl"
     * gives "c"; an empty name, or exactly "lib", makes substring throw.
     */
    @NonNull
    protected String getPoolPrefix(DebArtifactReference binaryPackageRef) {
        final String packageName = binaryPackageRef.getName();
        if (packageName.startsWith("lib")) {
            return packageName.substring(0, 4);
        } else {
            return packageName.substring(0, 1);
        }
    }

    protected String getFilenameForBinaryPackage(@NonNull DebArtifactReference binaryPackageRef) {
        // Only the first colon counts, e.g. "foo" version "1:2.3-1" on amd64 becomes
        // "foo_2.3-1_amd64.deb"; without a colon the version is used whole.
        final int colonIndex = binaryPackageRef.getVersion().indexOf(':');
        final String versionWithoutEpoch;
        if (colonIndex == -1) {
            versionWithoutEpoch = binaryPackageRef.getVersion();
        } else {
            versionWithoutEpoch = binaryPackageRef.getVersion().substring(colonIndex + 1);
        }

        return binaryPackageRef.getName()
                + "_" + versionWithoutEpoch
                + "_" + binaryPackageRef.getArchitecture()
                + ".deb";
    }

    /**
     * URLs come in index order, then in the directory order each index returns; duplicates are
     * kept, and this order decides which download getBinaryFromPool tries first.
     */
    @NonNull
    protected List<String> getPoolUrls(@NonNull DebArtifactReference binaryPackageRef) {
        final String debFilename = getFilenameForBinaryPackage(binaryPackageRef);
        final List<String> urls = new ArrayList<>();

        // Search in each pool index for the target file on ubuntu's servers
        for (UbuntuPoolIndex index : poolIndices) {
            try {
                final List<String> pathsFromIndex = index.getDirectoriesFromFilename(debFilename);
                for (String path : pathsFromIndex) {
                    urls.add(path + "/" + getFilenameForBinaryPackage(binaryPackageRef));
                }
            } catch (Exception e) {
                // A failing index is skipped so the remaining indices are still searched.
                log.debug("Ignoring unexpected Exception while trying to use index of [{}] while resolving [{}].", index, binaryPackageRef, e);
            }
        }
        return urls;
    }

    protected File downloadBinaryDeb(@NonNull DebArtifactReference binaryPackageRef,
                                     @NonNull String downloadFilename,
                                     @NonNull String fileUrl) {
        // An invalid ref yields null without touching the file system.
        if (!binaryPackageRef.isValid()) {
            return null;
        }

        FileLocation fileLocation = binaryPackageRef.deriveFileLocation(downloadFilename);
        File file = deriveDownloadFile(fileLocation);
        // The marker is removed after the download whether it succeeded or not; a failed delete
        // only logs a warning.
        File markerFile = MarkerUtils.deriveMarkerFileFromDestination(file);

        // May be null on failure; that null is returned as is.
        final File downloaded = GenericUtils.downloadFile(getWebAccess(), fileUrl, file, binaryPackageRef.toString());

        // delete intermediate marker file
        if (markerFile.exists()) {
            if (!markerFile.delete()) {
                log.warn("Could not delete marker file for sub-download [{}] to file [{}]. May produce false negative.", fileUrl, file);
            }
        }

        return downloaded;
    }

    public @NonNull ResolverResult getBinaryFromPool(@NonNull DebArtifactReference binaryPackageRef, DebArtifactReference sourcePackageRef) {
        log.trace("Resolving source package [{}] for given [{}].", sourcePackageRef, binaryPackageRef);

        // Unconfigured yields a result with no message, while an invalid ref below carries one, so
        // callers can tell the two apart.
        if (config == null || config.getPoolDirs() == null || config.getPoolDirs().isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace("Not resolving [{}] because this resolver of class [{}] is not configured.",
                        binaryPackageRef, getClass().getSimpleName());
            }
            return new ResolverResult(null, null);
        }

        if (!binaryPackageRef.isValid()) {
            log.trace("Not resolving invalid package ref [{}].", binaryPackageRef);
            return new ResolverResult(null, "Not resolving due to invalid package ref.");
        }

        final String binaryDebFilename = getFilenameForBinaryPackage(binaryPackageRef);
        // The destination depends only on the ref and file name, so every URL tried writes to the
        // same file.
        final File destinationFile = deriveDownloadFile(binaryPackageRef.deriveFileLocation(binaryDebFilename));
        final File markerFile = MarkerUtils.deriveMarkerFileFromDestination(destinationFile);
        // Pool indices are queried only inside this callback, i.e. only when attemptDownload runs
        // it.
        File downloadedFile = MarkerUtils.attemptDownload(markerFile, binaryPackageRef.toString(), () -> {
            List<String> urls = getPoolUrls(binaryPackageRef);
            for (String url : urls) {
                final File downloaded = GenericUtils.downloadFile(getWebAccess(), url, destinationFile, binaryPackageRef.toString());
                // The first successful URL ends the search; the callback returns null if no URL
                // exists or all fail.
                if (downloaded != null) {
                    return downloaded;
                }
            }
            return null;
        });

        // A failure message is passed only when no file was obtained.
        return resolve(downloadedFile, downloadedFile == null
                ? "Pool adapter failed to download binary package from configured urls."
                : null);

    }

}
