/*
 * Resolves a Maven reference to a local file by running the download inside an execution
 * environment obtained from the environment manager. A file already present at the target path is
 * returned at once. Otherwise a marker file decides whether a new attempt is allowed after earlier
 * failures. The subconfigs are then tried in order until one succeeds, and the marker is touched
 * when none of them succeeds.
 */
package org.meltelin.artifact.resolver.maven.env;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.artifact.resolver.maven.MavenArtifactReference;
import org.meltelin.artifact.resolver.maven.MavenRepositoryAdapterMarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

@Slf4j
public class MavenEnvironmentAdapter extends AbstractDownloadingAdapter {
    private final EnvironmentManager environmentManager;
    private final MavenEnvironmentModuleConfig adapterConfig;

    public MavenEnvironmentAdapter(
            @NonNull DownloadLocation downloadLocation,
            @NonNull WebAccess webAccess,
            @NonNull EnvironmentManager environmentManager,
            @NonNull MavenEnvironmentModuleConfig adapterConfig) {
        super(downloadLocation, webAccess);
        this.environmentManager = environmentManager;
        this.adapterConfig = adapterConfig;
    }

    /**
     * The result carries either the target file or a failure message, never both.
     */
    public @NonNull ResolverResult downloadArtifact(MavenArtifactReference ref) {
        FileLocation fileLocation = ref.deriveFileLocation("maven");
        // The same reference always gives the same string, which is used both to derive the marker
        // path and in the retry check.
        String dummyUri = "dummy-uri-" + ref;
        File targetFile = deriveDownloadFile(fileLocation);
        File markerFile = deriveMarkerFile(fileLocation, dummyUri);

        log.info("Resolving [{}].", ref);

        // An existing file short-circuits everything, including the marker check.
        if (targetFile.exists()) {
            log.debug("Returning existing [{}] for ref [{}].", targetFile, ref);
            return new ResolverResult(targetFile, null);
        }

        // handle validity markers
        try {
            // An IOException while reading the marker is only logged, and resolution continues as
            // if a retry were allowed.
            boolean shouldRetry = MavenRepositoryAdapterMarkerUtils.shouldRetry(
                    markerFile, dummyUri, targetFile.getPath(), Collections.emptyMap());
            if (!shouldRetry) {
                log.debug("Not retrying [{}] according to marker logic.", ref);
                return new ResolverResult(null, "Marker prevented resolver retry");
            }
        } catch (IOException e) {
            log.warn("IOException in handling marker [{}] for ref [{}].",  markerFile.getAbsolutePath() , ref, e);
        }

        try {
            // An environment is requested for each subconfig with parameters built from the web
            // access proxy config and the adapter config. The first successful download returns;
            // an operation failure moves on to the next subconfig.
            for (MvnExecutionConfig subconfig : adapterConfig.getSubconfigs()) {
                try {
                    environmentManager.getEnvironment(new MavenEnvironmentParameters(getWebAccess().getProxyConfig(), adapterConfig))
                            // FIXME: migrate proxy?
                            .downloadArtifact(ref, targetFile, subconfig);
                    return new ResolverResult(targetFile, null);
                } catch (EnvironmentOperationFailure e) {
                    if (log.isTraceEnabled()) {
                        log.trace("Could not resolve [{}] with subconfig [{}].", ref, subconfig, e);
                    }
                }
            }

            // if all configs fail, touch marker
            MarkerUtils.touchMarker(markerFile, ref.toString());
            // Reached when every subconfig failed or none was configured. In that case the marker
            // is touched before this line so later calls can be turned away.
            log.debug("Failed to resolve ref [{}].", ref);
            return new ResolverResult(null, "Subconfigs could not resolve the given reference");
        } catch (EnvironmentInitializationFailure e) {
            // An initialization failure stops the remaining subconfigs and does not touch the
            // marker, so the next call tries again.
            log.debug("Resolving [{}] threw exception.", ref, e);
            return new ResolverResult(null, "Environment resolver failed with exception");
        }
    }
}
