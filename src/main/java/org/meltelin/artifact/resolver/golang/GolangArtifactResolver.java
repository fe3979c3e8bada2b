/*
 * Turns an artifact's package URL into at most one deferred source-archive download for a Go
 * module. addArtifactResolverPartForPurl reads the PURL attribute, keeps only purls of type
 * golang, wraps them in a GolangModuleReference and, if that reference is valid, registers a
 * SOURCE_ARCHIVE part whose supplier calls GolangEnvironmentAdapter.downloadSourceArchive. Nothing
 * is downloaded while resolvers are collected.
 */
package org.meltelin.artifact.resolver.golang;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.ArtifactResolver;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GolangArtifactResolver implements ArtifactResolver {

    private static final Logger log = LoggerFactory.getLogger(GolangArtifactResolver.class);

    private final DownloadLocation downloadLocation;
    private final WebAccess webAccess;
    private final GolangEnvironmentAdapter golangEnvironmentAdapter;

    public GolangArtifactResolver(
            DownloadLocation downloadLocation,
            WebAccess webAccess,
            EnvironmentManager environmentManager,
            ArtifactResolverConfig config
    ) {
        this.downloadLocation = downloadLocation;
        this.webAccess = webAccess;
        // The adapter is built once per resolver from the same download location and web access,
        // so every part this resolver creates downloads through one shared adapter.
        this.golangEnvironmentAdapter = new GolangEnvironmentAdapter(
                downloadLocation, webAccess, environmentManager, config
        );
    }

    @Override
    public ArtifactPartResolvers collectResolvers(Artifact artifact) {
        List<ArtifactPartResolver> parts = new ArrayList<>();
        addArtifactResolverPartForPurl(parts, artifact);
        return new ArtifactPartResolvers(parts);
    }

    /**
     * Public so callers can add Go parts to their own collection; nothing is added for a missing
     * or empty purl, a non-golang type or an invalid reference.
     */
    public void addArtifactResolverPartForPurl(
            Collection<ArtifactPartResolver> parts,
            Artifact artifact
    ) {
        String purlString = artifact.get(Artifact.Attribute.PURL);
        if (StringUtils.isEmpty(purlString)) {
            return;
        }

        try {
            PackageURL purl = new PackageURL(purlString);

            // Purls of any other type are skipped with only a trace log, leaving parts unchanged.
            if (!"golang".equals(purl.getType())) {
                if (log.isTraceEnabled()) {
                    log.trace("Rejecting purl [{}].", purlString);
                }
                return;
            }

            GolangModuleReference ref = new GolangModuleReference(purl);
            addPartResolvers(artifact, parts, ref);
        } catch (MalformedPackageURLException e) {
            // A malformed purl is recorded on the artifact instead of being thrown, by appending a
            // message to its Errors attribute.
            artifact.append("Errors", String.format("[PURL [%s] malformed.]", purlString), "\n");
        }
    }

    private void addPartResolvers(
            Artifact artifact, Collection<ArtifactPartResolver> parts, GolangModuleReference ref) {
        if (ref.isValid()) {
            // The download runs only when the part resolver calls the supplier; a resolved file
            // becomes the part's path enrichment.
            parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.SOURCE_ARCHIVE,
                    () -> golangEnvironmentAdapter.downloadSourceArchive(artifact, ref),
                    ResolvedArtifactPart::simplePathEnrichment
            ));
        }
    }

}
