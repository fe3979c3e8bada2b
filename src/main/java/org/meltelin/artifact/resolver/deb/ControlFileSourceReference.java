/*
 * Holds a Debian source reference's name and size, plus its checksums keyed by checksum type.
 * addChecksum both adds and removes entries, and the getters read the same map.
 */
package org.meltelin.artifact.resolver.deb;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

public class ControlFileSourceReference {

    @Getter
    private final String name;

    @Getter
    private final int size;

    private final Map<String, String> checksumTypeToChecksum = new HashMap<>();

    public ControlFileSourceReference(@NonNull String name, int size) {
        this.name = name;
        this.size = size;
    }

    public Collection<String> getChecksumTypes() {
        return Collections.unmodifiableCollection(checksumTypeToChecksum.keySet());
    }

    /**
     * Looks the type up exactly as given, so only lower-case types match entries stored through
     * addChecksum.
     */
    public String getChecksum(String type) {
        return checksumTypeToChecksum.get(type);
    }

    /**
     * Types are lower-cased with the English locale, so "SHA256" and "sha256" share one entry. A
     * null checksum removes the entry instead of storing null. Returns the previous checksum for
     * that type, or null if there was none.
     */
    public String addChecksum(@NonNull String type, String checksum) {
        if (checksum == null) {
            return checksumTypeToChecksum.remove(type.toLowerCase(Locale.ENGLISH));
        } else {
            return checksumTypeToChecksum.put(type.toLowerCase(Locale.ENGLISH), checksum);
        }
    }
}
