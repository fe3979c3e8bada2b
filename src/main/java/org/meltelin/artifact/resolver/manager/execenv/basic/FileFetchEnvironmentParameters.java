/*
 * Lombok @Data supplies the getter, equals, hashCode, toString and constructor that the abstract
 * base requires; a null image identifier is rejected.
 */
package org.meltelin.artifact.resolver.manager.execenv.basic;

import lombok.Data;
import lombok.NonNull;

import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentParameters;

@Data
public class FileFetchEnvironmentParameters extends EnvironmentParameters<FileFetchEnvironment> {
    @NonNull
    private final String imageIdentifier;

    @Override
    public Class<FileFetchEnvironment> getEnvironmentClass() {
        return FileFetchEnvironment.class;
    }
}
