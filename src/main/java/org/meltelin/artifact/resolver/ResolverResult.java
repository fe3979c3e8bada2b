/*
 * Immutable outcome of a resolve step holding a resolved file and an error message, either
 * possibly null, created through the Lombok-generated builder.
 */
package org.meltelin.artifact.resolver;

import java.io.File;

import lombok.Builder;
import lombok.Getter;

public class ResolverResult {

    @Getter
    private final File resolvedFile;

    @Getter
    private final String errorMessage;

    @Builder
    public ResolverResult(File resolvedFile, String errorMessage) {
        this.resolvedFile = resolvedFile;
        this.errorMessage = errorMessage;
    }
}
