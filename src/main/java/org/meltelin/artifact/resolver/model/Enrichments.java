package org.meltelin.artifact.resolver.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import lombok.Generated;
import lombok.NonNull;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents attributes meant to be processed by processor methods in charge of setting attributes to
 * ({@link org.meltelin.core.inventory.processor.model.Artifact}).
 * Thus, {@link Enrichments} usually should not be altered or changed once in possession of the state.
 */
public class Enrichments {

    public static final Enrichments EMPTY = new Enrichments(Collections.emptyMap());

    @NonNull
    private final Map<
            @NonNull String, @NonNull String
            > enrichments;

    private Enrichments(@NonNull Map<@NonNull String, @NonNull String> enrichments) {
        this.enrichments = Map.copyOf(enrichments);
    }

    @Override
    public String toString() {
        return "Enrichments{" + Arrays.toString(get().entrySet().toArray()) + "}";
    }

    public static class Mutable {

        @Generated
        private static final Logger log = LoggerFactory.getLogger(Mutable.class);

        @NonNull
        private final Hashtable<
                String, String
                > enrichments = new Hashtable<>();

        @NonNull
        private final ArtifactPartType artifactPartType;

        private Mutable(@NonNull ArtifactPartType artifactPartType) {
            this.artifactPartType = artifactPartType;
        }

        public void setEnrichment(@NonNull Artifact.Attribute attribute, String value) {
            if (shouldSkipNullValue(attribute.getKey(), value)) return;
            enrichments.put(
                    artifactPartType.modulateAttributeInContext(attribute.getKey()),
                    value
            );
        }

        public void setEnrichment(@NonNull String attribute, String value) {
            if (shouldSkipNullValue(attribute, value)) return;
            warnAboutExtraneousPrefix(attribute);
            enrichments.put(
                    artifactPartType.modulateAttributeInContext(attribute),
                    value
            );
        }

        private void warnAboutExtraneousPrefix(String attribute) {
            Arrays.stream(ArtifactPartType.values())
                    .filter(type -> attribute.startsWith(type.getAttributePrefix()))
                    .forEach(type ->
                            log.debug("Enrichment attribute [{}] suspicious: Starts with [{}]; part type key [{}] should be appended by this class!",
                                    attribute, type.getAttributePrefix(), artifactPartType.getAttributePrefix())
                    );
        }

        private boolean shouldSkipNullValue(@NonNull String attribute, String value) {
            if (value == null) {
                log.debug("Ignoring null enrichment for [{}]: Value was null.", attribute);
                return true;
            }
            return false;
        }

        /**
         * Sets a not-modulated (i.e. not dependent on the {@link ArtifactPartType}) enrichment. To set an enrichment
         * specific to the handled {@link ArtifactPartType} please use the preferred method using {@link Artifact.Attribute}.
         *
         * @param attribute Note that when using this method, the {@link ArtifactPartType#modulateAttributeInContext} method
         *                  is not automatically applied.
         * @param value The value of the attribute to be set in the context (that is, {@code attribute}) verbatim.
         */
        public void setTypelessEnrichment(@NonNull Artifact.Attribute attribute, String value) {
            if (shouldSkipNullValue(attribute.getKey(), value)) return;
            log.trace("Setting unsafe (typeless) enrichment of attribute [{}] to [{}].", attribute.getKey(), value);
            enrichments.put(
                    attribute.getKey(),
                    value
            );
        }

        /**
         * Sets a not-modulated (i.e. not dependent on an {@link ArtifactPartType}) enrichment. To set an enrichment
         * specific to the handled {@link ArtifactPartType} please use the preferred method using {@link Artifact.Attribute}.
         *
         * @param attribute Note that when using this method, the {@link ArtifactPartType#modulateAttributeInContext} method
         *                  is not automatically applied.
         * @param value The value of the attribute to be set in the context (that is, {@code attribute}) verbatim.
         */
        public void setTypelessEnrichment(@NonNull String attribute, String value) {
            if (shouldSkipNullValue(attribute, value)) return;
            warnAboutExtraneousPrefix(attribute);
            log.trace("Setting unsafe (typeless) enrichment of attribute string [{}] to [{}].", attribute, value);
            enrichments.put(attribute, value);
        }

        /**
         * Freezes the mutable state into a read-only {@link Enrichments} object. Note that this method
         * only creates a new container, it does not change the mutable state per se.
         *
         * @return A copy of the current enrichments, returned as a {@link Enrichments} object.
         */
        public Enrichments freeze() {
            return new Enrichments(enrichments);
        }

        /**
         * Returns a copy of the enrichments map.
         * To get the enrichments as {@link Enrichments}, use the {@link #freeze()} method.
         */
        public Map<String, String> getEnrichmentsMapClone() {
            return Map.copyOf(enrichments);
        }

    }

    @NonNull
    public Map<String, String> get() {
        return enrichments;
    }

    /**
     * Converts all enrichments to an {@link Artifact} for easier checking.
     */
    public Artifact asArtifact() {
        Artifact enrichmentsArtifact = new Artifact();
        for (Map.Entry<String, String> entry : enrichments.entrySet()) {
            enrichmentsArtifact.set(entry.getKey(), entry.getValue());
        }
        return enrichmentsArtifact;
    }

    public static Mutable create(ArtifactPartType artifactPartType) {
        return new Mutable(artifactPartType);
    }

}
