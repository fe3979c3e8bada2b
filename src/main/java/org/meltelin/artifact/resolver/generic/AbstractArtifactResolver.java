package org.meltelin.artifact.resolver.generic;

import org.meltelin.artifact.resolver.ArtifactResolver;

/**
 * Common base of the artifact resolvers registered by the manager.
 */
public abstract class AbstractArtifactResolver implements ArtifactResolver {
}
