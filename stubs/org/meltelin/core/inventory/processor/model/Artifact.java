package org.meltelin.core.inventory.processor.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Replacement of the core library's artifact (not served by any registry): a map of attribute names to string
 * values, with the members this library calls.
 */
public class Artifact {

    /**
     * Well-known attributes and their keys.
     */
    public enum Attribute {
        ID("Id"),
        VERSION("Version"),
        COMPONENT("Component"),
        GROUPID("Group Id"),
        URL("URL"),
        ERRORS("Errors"),
        PURL("PURL"),
        HASH_SHA256("Hash (SHA-256)");

        private final String key;

        Attribute(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private static final String KEY_CHECKSUM = "Checksum";

    private static final String KEY_ROOT_PATHS = "Root Paths";

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public Artifact() {
    }

    /**
     * Creates an independent copy of the given artifact.
     */
    public Artifact(Artifact artifact) {
        attributes.putAll(artifact.attributes);
    }

    /**
     * Sets the attribute; a null value removes it.
     */
    public void set(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public String get(String key) {
        return attributes.get(key);
    }

    public String get(Attribute attribute) {
        return get(attribute.getKey());
    }

    public String get(String key, String defaultValue) {
        return attributes.getOrDefault(key, defaultValue);
    }

    /**
     * Appends the value to the attribute, joined by the separator; an absent or empty attribute takes the value.
     */
    public void append(String key, String value, String separator) {
        final String current = get(key);
        set(key, current == null || current.isEmpty() ? value : current + separator + value);
    }

    public void append(Attribute attribute, String value, String separator) {
        append(attribute.getKey(), value, separator);
    }

    /**
     * Fills the attributes this artifact lacks (or has empty) with the non-empty ones of the given artifact; present
     * values are never overwritten.
     */
    public void merge(Artifact artifact) {
        for (Map.Entry<String, String> entry : artifact.attributes.entrySet()) {
            final String current = get(entry.getKey());
            if ((current == null || current.isEmpty()) && !entry.getValue().isEmpty()) {
                set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * @return the names of the attributes present (a copy).
     */
    public Set<String> getAttributes() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(attributes.keySet()));
    }

    public void addRootPath(String path) {
        append(KEY_ROOT_PATHS, path, "\n");
    }

    public String getId() {
        return get(Attribute.ID);
    }

    public void setId(String id) {
        set(Attribute.ID.getKey(), id);
    }

    public String getComponent() {
        return get(Attribute.COMPONENT);
    }

    public void setComponent(String component) {
        set(Attribute.COMPONENT.getKey(), component);
    }

    public String getVersion() {
        return get(Attribute.VERSION);
    }

    public String getGroupId() {
        return get(Attribute.GROUPID);
    }

    public String getUrl() {
        return get(Attribute.URL);
    }

    public String getChecksum() {
        return get(KEY_CHECKSUM);
    }

    /**
     * A short qualifier for logs: the first of id, component and PURL that is set, with the version.
     */
    public String deriveQualifier() {
        String name = getId() != null ? getId() : getComponent() != null ? getComponent() : get(Attribute.PURL);
        return getVersion() == null ? name : name + "-" + getVersion();
    }

    /**
     * All attributes as {@code key=value} pairs joined by commas.
     */
    public String createStringRepresentation() {
        final StringBuilder sb = new StringBuilder();
        attributes.forEach((key, value) -> sb.append(sb.length() == 0 ? "" : ", ").append(key).append('=').append(value));
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Artifact{" + createStringRepresentation() + "}";
    }
}
