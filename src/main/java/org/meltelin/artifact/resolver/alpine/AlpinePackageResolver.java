/*
 * Resolves the source part of an artifact that describes an Alpine package. collectResolvers
 * builds an AlpinePackageReference from the artifact's attributes and asks the downloader adapter
 * for the source archive only when that reference is valid. The adapter is created once in the
 * constructor from the download location, web access, environment manager and resolver config.
 */
package org.meltelin.artifact.resolver.alpine;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.ArtifactResolver;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.core.inventory.processor.model.Artifact;

@Slf4j
public class AlpinePackageResolver implements ArtifactResolver {

    private final EnvironmentManager environmentManager;
    
    private final AlpineDownloaderAdapter alpineAdapter;

    public AlpinePackageResolver(@NonNull DownloadLocation downloadLocation, @NonNull WebAccess webAccess, @NonNull EnvironmentManager environmentManager, @NonNull ArtifactResolverConfig resolverConfig) {
        this.environmentManager = environmentManager;
        alpineAdapter = new AlpineDownloaderAdapter(downloadLocation, webAccess, environmentManager, resolverConfig);
    }

    @Override
    public ArtifactPartResolvers collectResolvers(@NonNull Artifact artifact) {
        final AlpinePackageReference reference = new AlpinePackageReference(artifact);
        List<ArtifactPartResolver> parts = new ArrayList<>();
        // A reference whose constructor rejected the artifact (wrong Type, missing Issue,
        // malformed id or version) keeps null fields and fails this check.
        if (reference.isValid()) {
            ArtifactPartResolver part = alpineAdapter.downloadSourceArchive(artifact, reference);
            if (part != null) {
                parts.add(part);
            }
        }
        // When nothing resolved, the result wraps an empty list rather than null.
        return new ArtifactPartResolvers(parts);
    }
}
