package org.meltelin.artifact.resolver.conda;

import lombok.AllArgsConstructor;

/**
 * Conda package file formats. {@link #toString()} gives the file extension with its leading dot; where
 * several extensions could match a file name, the first constant wins.
 */
@AllArgsConstructor
public enum SupportedPackageExtension {
    CONDA(".conda"),
    TAR_BZ2(".tar.bz2"),
    ;

    private final String extension;

    /**
     * Returns the extension with its dot, e.g. ".tar.bz2", not the constant name.
     */
    @Override
    public String toString() {
        return extension;
    }
}
