/*
 * Describes one resolved part of an artifact: its part type, frozen enrichments, accumulated error
 * text and a success flag. Instances come either straight from a ResolverResult, with success
 * meaning a file was resolved, or from the nested Builder. The Builder seeds a "Path" enrichment
 * and the initial error text from the ResolverResult, then takes further enrichments and messages
 * before build() freezes them into the immutable part. Builder mutators are synchronized, so one
 * builder can be filled from several threads before build().
 */
package org.meltelin.artifact.resolver.model;

import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.core.inventory.processor.model.Artifact;

@Slf4j
@ToString
@Getter
public class ResolvedArtifactPart {

    @NonNull
    private final ArtifactPartType artifactPartType;
    @NonNull
    private final Enrichments enrichments;

    private final String error;
    private final boolean success;

    /**
     * Takes the error as given, so it may be null; the Builder path always passes a string, empty
     * when no messages were added.
     */
    public ResolvedArtifactPart(@NonNull ArtifactPartType artifactPartType, @NonNull Enrichments enrichments, String error, boolean success) {
        this.artifactPartType = artifactPartType;
        this.enrichments = enrichments;
        this.error = error;
        this.success = success;

        log.trace("Created [{}].", this);
    }

    /**
     * Success is derived only from whether a file was resolved; a result with both a file and an
     * error message still counts as successful.
     */
    public ResolvedArtifactPart(@NonNull ArtifactPartType artifactPartType, @NonNull Enrichments enrichments, @NonNull ResolverResult resolverResult) {
        this(
                artifactPartType,
                enrichments,
                resolverResult.getErrorMessage(),
                resolverResult.getResolvedFile() != null
        );
    }

    /**
     * Builds a part carrying just the defaults from the result: the "Path" enrichment when a file
     * was resolved, plus any error message.
     */
    public static ResolvedArtifactPart simplePathEnrichment(ResolverResult resolverResult, ArtifactPartType partType) {
        return builderWithDefaults(resolverResult, partType).build();
    }

    public static Builder builderWithDefaults(ResolverResult resolverResult, ArtifactPartType partType) {
        return new Builder(partType, resolverResult);
    }

    @ToString
    public static class Builder {

        @NonNull
        private static final String NEWLINE = "\n";

        @NonNull
        private final ArtifactPartType partType;
        @NonNull
        private final Enrichments.Mutable enrichments;

        /**
         * Holds every error message as one newline-separated text; build() turns it into the
         * part's error string.
         */
        @NonNull
        private final StringBuffer errors = new StringBuffer();

        private boolean success;

        public Builder(@NonNull ArtifactPartType partType, boolean success) {
            this.partType = partType;
            this.enrichments = Enrichments.create(partType);
            this.success = success;
        }

        /**
         * Chains to the boolean constructor first so that enrichments exist before "Path" is set
         * from the resolved file's absolute path.
         */
        public Builder(@NonNull ArtifactPartType partType, @NonNull ResolverResult resolverResult) {
            this(partType, resolverResult.getResolvedFile() != null);

            if (resolverResult.getResolvedFile() != null) {
                enrichments.setEnrichment("Path", resolverResult.getResolvedFile().getAbsolutePath());
            }

            if (resolverResult.getErrorMessage() != null) {
                errors.append(resolverResult.getErrorMessage());
            }
        }

        public synchronized Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public synchronized Builder setEnrichment(@NonNull Artifact.Attribute attribute, String value) {
            enrichments.setEnrichment(attribute, value);
            return this;
        }

        public synchronized Builder setEnrichment(@NonNull String attribute, String value) {
            enrichments.setEnrichment(attribute, value);
            return this;
        }

        public synchronized Builder setTypelessEnrichment(@NonNull Artifact.Attribute attribute, String value) {
            enrichments.setTypelessEnrichment(attribute, value);
            return this;
        }

        public synchronized Builder setTypelessEnrichment(@NonNull String attribute, String value) {
            enrichments.setTypelessEnrichment(attribute, value);
            return this;
        }

        /**
         * Inserts a newline only when neither side already provides one, e.g. "a" plus "b" gives
         * "a\nb", and "a\n" plus "b" also gives "a\nb"; null messages are skipped.
         */
        public synchronized Builder appendErrorMessage(String additionalErrorMessages) {
            if (additionalErrorMessages == null) {
                log.trace("Ignoring addition of null error message.");
                return this;
            }
            if (!errors.toString().endsWith(NEWLINE) && !additionalErrorMessages.startsWith(NEWLINE)) {
                errors.append(NEWLINE).append(additionalErrorMessages);
            } else {
                errors.append(additionalErrorMessages);
            }
            return this;
        }

        public synchronized Builder setDefaultPathEnrichment(String path) {
            enrichments.setEnrichment("Path", path);
            return this;
        }

        /**
         * Not synchronized, unlike the mutators, and returns the result of freeze() on the same
         * mutable enrichments that build() uses.
         */
        public Enrichments getEnrichments() {
            return enrichments.freeze();
        }

        public synchronized ResolvedArtifactPart build() {
            return new ResolvedArtifactPart(
                    this.partType,
                    this.enrichments.freeze(),
                    this.errors.toString(),
                    this.success
            );
        }
    }
}
