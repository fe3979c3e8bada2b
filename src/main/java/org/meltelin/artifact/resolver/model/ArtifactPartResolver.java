package org.meltelin.artifact.resolver.model;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Generated;
import lombok.NonNull;

import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ArtifactPartResolver} accepts an ArtifactPartType and a function of type {@code () -> ResolverResult} to
 * process the resolver and exception logic in a controlled way.
 */
public class ArtifactPartResolver {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(ArtifactPartResolver.class);

    @NonNull
    private final Artifact artifact;

    @NonNull
    private final ArtifactPartType artifactPartType;

    @NonNull
    private final Supplier<ResolverResult> resolver;

    @NonNull
    private final Function<
            @NonNull ResolverResult, @NonNull ResolvedArtifactPart
            > enrichmentFunction;

    public ArtifactPartResolver(@NonNull Artifact artifact, @NonNull ArtifactPartType artifactPartType,
                                @NonNull Supplier<ResolverResult> resolver, @NonNull
            BiFunction<@NonNull ResolverResult, @NonNull ArtifactPartType, @NonNull ResolvedArtifactPart
                        > enrichmentFunction) {
        this(artifact, artifactPartType, resolver,
                resolverResult -> enrichmentFunction.apply(resolverResult, artifactPartType));
    }

    public ArtifactPartResolver(@NonNull Artifact artifact, @NonNull ArtifactPartType artifactPartType,
                                @NonNull Supplier<ResolverResult> resolver, @NonNull
                                Function<@NonNull ResolverResult, @NonNull ResolvedArtifactPart> enrichmentFunction) {
        this.artifact = artifact;
        this.artifactPartType = artifactPartType;
        this.resolver = resolver;
        this.enrichmentFunction = enrichmentFunction;
    }

    @NonNull
    public ResolvedArtifactPart run() {
        ResolverResult resolverResult;
        try {
            resolverResult = resolver.get();

            if (resolverResult == null) {
                // be defensive, handle maintenance errors
                return new ResolvedArtifactPart(
                        artifactPartType,
                        Enrichments.EMPTY,
                        "Unknown error (got null ResolverResult from resolver lambda).",
                        false
                );
            }

        } catch (Exception e) {
            log.trace("Exception while trying to resolve artifact.", e);
            resolverResult = new ResolverResult(null,
                    "Cannot resolve due to unexpected exception (" + e + ").");
        }
        // enrich, return
        return Objects.requireNonNull(
                enrichmentFunction.apply(resolverResult), "ResolvedArtifactPart must be non-null."
        );
    }

    @NonNull
    @Generated
    public Artifact getArtifact() {
        return artifact;
    }

    @NonNull
    @Generated
    public ArtifactPartType getArtifactPartType() {
        return artifactPartType;
    }

}
