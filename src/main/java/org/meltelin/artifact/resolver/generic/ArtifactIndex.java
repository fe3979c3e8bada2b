package org.meltelin.artifact.resolver.generic;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.maven.MavenArtifactReference;

/**
 * Maps artifact ids to references using the purl mapping of the {@link IndexConfig}.
 */
@Slf4j
public class ArtifactIndex {

    private final Map<String, MavenArtifactReference> idToReference = new HashMap<>();

    /**
     * @param config the index configuration; null (or no mapping) yields an index that maps nothing.
     */
    public ArtifactIndex(IndexConfig config) {
        if (config == null || config.getPurlMapping() == null) {
            return;
        }
        for (Map.Entry<String, String> entry : config.getPurlMapping().entrySet()) {
            try {
                idToReference.put(entry.getKey(), MavenArtifactReference.createFromPurl(new PackageURL(entry.getValue())));
            } catch (MalformedPackageURLException e) {
                log.warn("Ignoring mapping of [{}] to malformed purl [{}].", entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * @return the reference mapped to the artifact id (exact match), or null where there is no mapping.
     */
    public MavenArtifactReference map(String artifactId) {
        return artifactId == null ? null : idToReference.get(artifactId);
    }
}
