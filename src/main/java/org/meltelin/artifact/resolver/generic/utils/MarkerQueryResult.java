package org.meltelin.artifact.resolver.generic.utils;

import java.io.File;

import lombok.Getter;
import lombok.ToString;

/**
 * Result of queryMarker. A non-null foundTarget means reuse it; otherwise attemptedRecently
 * decides whether to skip a new attempt.
 */
@Getter
@ToString
public class MarkerQueryResult {
    private final File foundTarget;
    private final boolean attemptedRecently;

    /**
     * Create a marker query result.
     *
     * @param foundTarget       The found target. If `null`, that indicates that the consuming code may attempt to progress.
     *                          A non-null target must exist.
     * @param attemptedRecently This indicates whether an attempt was recently made according to a marker.
     */
    public MarkerQueryResult(File foundTarget, boolean attemptedRecently) {
        // Existence is checked only here, at construction. A non-existing target throws
        // IllegalStateException instead of being stored.
        if (foundTarget == null) {
            this.foundTarget = null;
        } else {
            if (!foundTarget.exists()) {
                throw new IllegalStateException("Given found target doesn't exist.");
            }
            this.foundTarget = foundTarget;
        }

        this.attemptedRecently = attemptedRecently;
    }
}
