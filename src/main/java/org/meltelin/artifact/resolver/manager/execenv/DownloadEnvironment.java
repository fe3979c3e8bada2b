package org.meltelin.artifact.resolver.manager.execenv;

import java.nio.file.Path;

import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;

/**
 * Interface which declares operations a {@link StableExecutionEnvironment} must be capable of doing in order to be
 * usable with a downloading implementation.
 *
 * @param <REF_TYPE> the source URI type determining how to locate the source
 */
public interface DownloadEnvironment<REF_TYPE> extends StableExecutionEnvironment {

    /**
     * Download the source archive for the given reference to the given directory.
     *
     * @param reference the identifier of the source archive used to determine the download source and type
     * @param targetDirectory the directory to which to write the source archive
     * @param resolverConfig the resolver configuration
     *
     * @throws EnvironmentOperationFailure if the operation fails
     */
    void getSourceArchive(REF_TYPE reference, Path targetDirectory, ArtifactResolverConfig resolverConfig)
            throws EnvironmentOperationFailure;
}
