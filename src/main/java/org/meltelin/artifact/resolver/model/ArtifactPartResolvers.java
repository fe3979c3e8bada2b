package org.meltelin.artifact.resolver.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Generated;

public class ArtifactPartResolvers {

    private final List<ArtifactPartResolver> artifactPartResolvers;

    public ArtifactPartResolvers(List<ArtifactPartResolver> artifactPartResolvers) {
        this.artifactPartResolvers = Collections.unmodifiableList(new ArrayList<>(artifactPartResolvers));
    }

    public ArtifactPartResolvers(ArtifactPartResolver... artifactPartResolvers) {
        this(Arrays.asList(artifactPartResolvers));
    }

    @Generated
    public List<ArtifactPartResolver> getArtifactPartResolvers() {
        return artifactPartResolvers;
    }

}
