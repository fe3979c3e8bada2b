/*
 * Maps an artifact's package URL to at most one binary-artifact part resolver.
 * collectPurlResolvers reads the PURL attribute, parses it with the packageurl library and turns
 * it into a CondaPackageReference. A blank, malformed or invalid value ends the path with an empty
 * list. Otherwise the single resolver defers the work to
 * CondaEnvironmentAdapter.resolveBinaryPackage. The constructor builds that adapter once from its
 * four arguments.
 */
package org.meltelin.artifact.resolver.conda;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.ArtifactResolver;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.conda.env.CondaEnvironmentAdapter;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Conda specific implementation of the {@link ArtifactResolver} interface.
 * <p>
 * Supported attributes of an {@link Artifact}:
 * <ul>
 *     <li>{@link Artifact.Attribute#PURL}</li>
 * </ul>
 */
@Slf4j
public class CondaArtifactResolver implements ArtifactResolver {

    private final CondaEnvironmentAdapter condaEnvironmentAdapter;

    public CondaArtifactResolver(
        DownloadLocation downloadLocation,
        WebAccess webAccess,
        EnvironmentManager environmentManager,
        ArtifactResolverConfig config
    ) {
        this.condaEnvironmentAdapter = new CondaEnvironmentAdapter(
                downloadLocation, webAccess, environmentManager, config
        );
    }

    @Override
    public ArtifactPartResolvers collectResolvers(Artifact artifact) {
        return new ArtifactPartResolvers(collectPurlResolvers(artifact));
    }

    /**
     * Protected so subclasses can reuse or replace the lookup; callers get an immutable empty list
     * on rejection but a mutable list on success.
     */
    protected List<ArtifactPartResolver> collectPurlResolvers(Artifact artifact) {
        final String purlString = artifact.get(Artifact.Attribute.PURL);
        // Blank covers a missing attribute (null), the empty string and whitespace only.
        if (StringUtils.isBlank(purlString)) {
            return Collections.emptyList();
        }

        PackageURL purl;
        try {
            purl = new PackageURL(purlString);
        } catch (MalformedPackageURLException e) {
            // Rejections are logged at trace level only, so they pass silently at normal log
            // levels.
            log.trace("Rejecting artifact [{}] due to invalid purl [{}].", purlString, e);
            return Collections.emptyList();
        }

        final CondaPackageReference ref = CondaPackageReference.createFromPurl(purl);
        // An invalid reference is logged and dropped rather than failing the whole collection.
        if (!ref.isValid()) {
            log.trace("Rejecting purl [{}] that created an invalid ref [{}].", purl, ref);
            return Collections.emptyList();
        }

        final List<ArtifactPartResolver> resolvers = new ArrayList<>();
        // The supplier captures the validated reference; resolving the binary package happens only
        // when this part resolver is invoked.
        resolvers.add(new ArtifactPartResolver(
            artifact,
            ArtifactPartType.BINARY_ARTIFACT,
            () -> condaEnvironmentAdapter.resolveBinaryPackage(ref),
            ResolvedArtifactPart::simplePathEnrichment
        ));

        return resolvers;
    }
}
