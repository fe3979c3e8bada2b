package org.meltelin.artifact.resolver;

import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * The manager asks every registered implementation for each artifact, so one that cannot handle it
 * returns an empty result, never null.
 */
public interface ArtifactResolver {

    /**
     * Inspects the artifact and returns a list of resolvers which are based on the specification contained in the
     * artifact.
     *
     * @param artifact The artifact inspected for available resolvers.
     * @return List of artifact resolvers. May be empty but never null.
     */
    ArtifactPartResolvers collectResolvers(Artifact artifact);

}
