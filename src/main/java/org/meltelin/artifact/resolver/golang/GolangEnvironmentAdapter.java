/*
 * Downloads the source archive of one Go module version to a per-module path under the download
 * folder. The module path and version become a file path, and any element that is not a portable
 * directory name, or that would lead outside the folder, makes the method return null. A supplier
 * given to MarkerUtils.attemptDownload then gets a Go environment and has it write the archive,
 * optionally with a local VCS clone cache.
 */
package org.meltelin.artifact.resolver.golang;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractAdapter;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.golang.env.GolangEnvironment;
import org.meltelin.artifact.resolver.golang.env.GolangEnvironmentParameters;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GolangEnvironmentAdapter extends AbstractAdapter {

    private static final Logger log = LoggerFactory.getLogger(GolangEnvironmentAdapter.class);

    private final DownloadLocation downloadLocation;
    private final WebAccess webAccess;
    private final EnvironmentManager environmentManager;
    private final ArtifactResolverConfig resolverConfig;

    public GolangEnvironmentAdapter(
            @NonNull DownloadLocation downloadLocation,
            @NonNull WebAccess webAccess,
            @NonNull EnvironmentManager environmentManager,
            @NonNull ArtifactResolverConfig resolverConfig
    ) {
        this.downloadLocation = downloadLocation;
        this.webAccess = webAccess;
        this.environmentManager = environmentManager;
        this.resolverConfig = resolverConfig;
    }

    public ResolverResult downloadSourceArchive(Artifact artifact, GolangModuleReference reference) {
        File downloadDirectory = downloadLocation.deriveDownloadFolder("golang", "go-mod-download");
        Path localVcsCacheDirectory;
        // Cloned repositories get their own download folder when caching is on; with caching off
        // the environment receives null.
        if (resolverConfig.getGolangArtifactResolverConfig().isUseVcsCache()) {
            localVcsCacheDirectory = downloadLocation.deriveDownloadFolder("golang", "go-vcs-cache-clones").toPath();
        } else {
            localVcsCacheDirectory = null;
        }

        String[] refPathSplit = reference.getPath().split("/");
        // An element is either one allowed character or several whose first and last are not dots,
        // so github.com passes while ., .. and .hidden do not.
        Pattern validPathElement = Pattern.compile("^([a-zA-Z0-9_~\\-]|[a-zA-Z0-9_~\\-][a-zA-Z0-9._~\\-]*[a-zA-Z0-9_~\\-])$");
        // Matches, ignoring case, whole elements that are Windows reserved device names such as
        // CON or com1, or that look like short names such as abc~1.txt; console passes because the
        // match must cover the whole element.
        Pattern invalidPathElement = Pattern.compile("^(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9]|[^.]*~[0-9]\\..*)$", Pattern.CASE_INSENSITIVE);

        Path outputPath = downloadDirectory.toPath();
        for (String piece : refPathSplit) {
            // Empty pieces from a leading, trailing or doubled slash also reject the whole
            // reference, so each accepted piece becomes one nested directory.
            if (!piece.isEmpty() && validPathElement.matcher(piece).matches() && !invalidPathElement.matcher(piece).matches()) {
                outputPath = outputPath.resolve(piece);
            } else {
                log.debug("Ignoring ref with invalid go path with invalid path element [{}].", reference.getPath());
                return null;
            }
        }

        // A null version skips this check and then fails the blank test below; a version such as
        // v1~2.0 is refused here.
        if (reference.getVersion() != null && invalidPathElement.matcher(reference.getVersion()).matches()) {
            log.debug("Ignoring ref with non-canonical go version unusable as path element [{}].",
                    reference.getVersion());
            return null;
        }

        if (StringUtils.isNotBlank(reference.getVersion())) {
            // For path github.com/foo/bar and version v1.2.3 the target is <download
            // folder>/github.com/foo/bar/@v/v1.2.3.zip.
            outputPath = outputPath.resolve("@v").resolve(reference.getVersion() + ".zip");
            Path basePath = downloadDirectory.toPath().toAbsolutePath().normalize();
            // The version is not held to the element pattern, so .. segments in it can climb out;
            // for path a and version ../../../x the normalized target lies above the download
            // folder and is refused.
            if (!outputPath.toAbsolutePath().normalize().startsWith(basePath)) {
                log.debug("Ignoring ref with go version unusable as path element [{}].",
                        reference.getVersion());
                return null;
            }
            File outputFile = outputPath.toFile();

            File markerFile = MarkerUtils.deriveMarkerFileFromDestination(outputFile);

            File actualOutputFile = MarkerUtils.attemptDownload(markerFile, reference.toString(), () -> {
                ConstructableEnvironment<?> execEnv;
                try {
                    // A failure to get the environment is rethrown as IllegalStateException, which
                    // leaves the supplier instead of becoming a null result like the failures
                    // below.
                    try {
                        execEnv = environmentManager.getEnvironment(new GolangEnvironmentParameters(
                                webAccess.getProxyConfig(),
                                resolverConfig.getGolangArtifactResolverConfig()
                        ));
                    } catch (Exception e) {
                        log.error("Could not get working environment.", e);
                        throw new IllegalStateException("Could not get working environment.", e);
                    }

                    if (!(execEnv instanceof GolangEnvironment)) {
                        log.error("Environment lookup for alpine returned object [{}] instead of an alpine env.",
                                execEnv.getClass().getName()
                        );
                        return null;
                    }

                    ((GolangEnvironment) execEnv).getSourceArchive(reference,
                            outputFile.toPath(), localVcsCacheDirectory
                    );
                } catch (EnvironmentOperationFailure e) {
                    // A failed archive operation yields null, so outputFile is returned only after
                    // getSourceArchive completes without throwing.
                    log.error("Could not load package source archive for ref [{}] and artifact [{}].",
                            reference, artifact, e);
                    return null;
                }
                return outputFile;
            });

            return new ResolverResult(actualOutputFile, null);
        }

        // A null or blank version ends here with null, because the target file name is built from
        // the version.
        log.debug("Expecting version, missing version in reference [{}] of artifact [{}]." +
                " Go modules don't support being versionless." +
                " The resolver doesn't support go 'packages'." +
                " This reference will not be resolved.", reference, artifact);
        return null;
    }

}
