package org.meltelin.artifact.resolver.generic;

import java.io.File;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpResponse;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.maven.MavenRepositoryAdapterMarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

/**
 * Base of the adapters that download into the download location; derives file and marker paths from a
 * {@link FileLocation} and manages the failure markers.
 */
@Slf4j
@Getter
public abstract class AbstractDownloadingAdapter extends AbstractAdapter {

    private final DownloadLocation downloadLocation;

    private final WebAccess webAccess;

    protected AbstractDownloadingAdapter(DownloadLocation downloadLocation, WebAccess webAccess) {
        this.downloadLocation = downloadLocation;
        this.webAccess = webAccess;
    }

    /**
     * @return the download folder of ecosystem and dispatch name, with the resource qualifier as sub folder.
     */
    public File deriveResourceDir(FileLocation fileLocation) {
        return MavenRepositoryAdapterMarkerUtils.deriveResourceDir(downloadLocation, fileLocation);
    }

    public File deriveDownloadFile(FileLocation fileLocation) {
        return new File(deriveResourceDir(fileLocation), fileLocation.getFilename());
    }

    /**
     * @return the marker file {@code MARKER/[discriminator]} in the resource folder (/ and : become _).
     */
    public File deriveMarkerFile(FileLocation fileLocation, String discriminator) {
        return MavenRepositoryAdapterMarkerUtils.deriveMarkerFile(downloadLocation, fileLocation, discriminator);
    }

    /**
     * @return true when the marker records an attempt within the last 24 hours.
     */
    public boolean hasRecentFailedDownloadAttempt(File markerFile) {
        return MarkerUtils.hasRecentDownloadAttempt(markerFile);
    }

    public void removeMarker(File markerFile) {
        if (markerFile.exists() && !markerFile.delete()) {
            log.warn("Could not remove marker [{}].", markerFile);
        }
    }

    /**
     * @return a consumer that marks the marker as failed when handed an error response (or null).
     */
    public Consumer<HttpResponse> manageMarkerErrorResponseConsumer(File markerFile) {
        return httpResponse -> {
            log.debug("Marking failure in [{}] after response [{}].", markerFile,
                    httpResponse == null ? null : httpResponse.getStatusLine());
            MarkerUtils.markFailure(markerFile, markerFile.getName());
        };
    }
}
