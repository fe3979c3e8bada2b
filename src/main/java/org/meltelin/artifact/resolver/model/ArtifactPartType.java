package org.meltelin.artifact.resolver.model;

import lombok.Generated;

/**
 * Represents various types of parts an artifact will have within the artifact resolver.
 * <ul>
 *     <li>{@link #BINARY_ARTIFACT} represents the binary released and intended by the software producer</li>
 *     <li>{@link #SOURCE_ARTIFACT} represents the "code" entity released by the software producer
 *     (likely the {@link #BINARY_ARTIFACT}'s git repo)</li>
 *     <li>{@link #SOURCE_ARCHIVE} represents the source archive, manifesting {@link #SOURCE_ARTIFACT}</li>
 *     <li>{@link #DESCRIPTOR} the descriptor representing the {@link #BINARY_ARTIFACT}</li>
 * </ul>
 * Artifact types provide the ability to handle attributes e.g. using the prefix {@link #getAttributePrefix} (that is
 * {@code $ATTRIBUTENAME} becoming a context-specific {@code $PREFIX - $ATTRIBUTENAME}).
 */
public enum ArtifactPartType {

    BINARY_ARTIFACT("Binary Artifact"),
    SOURCE_ARTIFACT("Source Artifact"),
    SOURCE_ARCHIVE("Source Archive"),
    @Deprecated
    MANIFEST("Manifest"),
    DESCRIPTOR("Descriptor");

    private final String attributePrefix;

    ArtifactPartType(String attributePrefix) {
        this.attributePrefix = attributePrefix;
    }

    public String modulateAttributeInContext(String attribute) {
        return attributePrefix + " - " + attribute;
    }

    public String modulatePathAttribute() {
        return modulateAttributeInContext("Path");
    }

    @Generated
    public String getAttributePrefix() {
        return attributePrefix;
    }

}
