package org.meltelin.artifact.resolver.generic;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration of the {@link ArtifactIndex} (YAML key {@code indexConfig}): maps artifact ids (exact match) to
 * purls.
 */
public class IndexConfig {

    /**
     * Artifact id (for example an observed file name) to purl, e.g. {@code pkg:maven/group/artifact@version}.
     */
    @Getter
    @Setter
    private Map<String, String> purlMapping;
}
