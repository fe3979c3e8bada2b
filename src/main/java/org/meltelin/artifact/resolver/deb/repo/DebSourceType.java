/*
 * Maps each APT source kind to its config keyword, "deb" or "deb-src", and back again.
 */
package org.meltelin.artifact.resolver.deb.repo;

import lombok.NonNull;

public enum DebSourceType {
    BINARY("deb"),
    SOURCE("deb-src"),
    ;

    public final String nameInConfig;

    DebSourceType(@NonNull String nameInConfig) {
        this.nameInConfig = nameInConfig;
    }

    @Override
    public String toString() {
        return nameInConfig;
    }

    /**
     * Uses an exact, case-sensitive match against toString, so an unknown keyword such as "DEB"
     * yields null rather than an exception.
     */
    public static DebSourceType getByNameInConfig(@NonNull String name) {
        for (DebSourceType value : values()) {
            if (name.equals(value.toString())) return value;
        }
        return null;
    }

}
