package org.meltelin.artifact.resolver.deb.index.packages.config;

/**
 * Helper enum to identify packages file.
 */
public enum PackagesFileType {
    /**
     * RAW is an uncompressed file; the other constants name the compression format.
     */
    RAW,
    GZIP,
    XZ
}
