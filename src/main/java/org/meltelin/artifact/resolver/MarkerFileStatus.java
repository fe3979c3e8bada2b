/*
 * Immutable value pairing a marker file with the file it refers to, plus two flags fixed at
 * construction: whether the marker indicates a skip and whether it is invalid.
 */
package org.meltelin.artifact.resolver;

import java.io.File;

import lombok.Getter;

public class MarkerFileStatus {

    @Getter
    private final File markerFile;

    @Getter
    private final File referencedFile;

    @Getter
    private final boolean indicateSkip;

    @Getter
    private final boolean invalidMarker;

    public MarkerFileStatus(File markerFile, File referencedFile, boolean indicateSkip, boolean invalidMarker) {
        this.markerFile = markerFile;
        this.referencedFile = referencedFile;
        this.indicateSkip = indicateSkip;
        this.invalidMarker = invalidMarker;
    }
}
