/*
 * Runs the resolver on an Alpine package with the environment manager turned on. It checks that
 * failing to get a working environment leaves no source archive path and is recorded as a single
 * error on the artifact.
 */
package org.meltelin.artifact.resolver.alpine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.meltelin.artifact.resolver.support.Resolving.artifact;
import static org.meltelin.artifact.resolver.support.Resolving.resolve;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.support.KubernetesApi;
import org.meltelin.core.inventory.processor.model.Artifact;

class AlpinePackageResolverTest {

    @TempDir
    File dir;

    @Test
    void failingAlpineEnvironmentEndsInThePartsError() throws Exception {
        // "apk" is missing on this machine
        try (KubernetesApi api = new KubernetesApi()) {
            final Artifact musl = artifact("Id=musl-1.2.4-r2;Version=1.2.4-r2;Type=package;Issue=Alpine Linux (3.18)");

            // The YAML only turns on the environment manager, and downloads go below the temporary
            // directory.
            resolve("environmentManagerConfig: {enableEnvironmentManager: true}\n", new File(dir, "downloads"), musl);

            assertNull(musl.get("Source Archive - Path"));
            // The error names the part in parentheses and wraps the exception's class and message,
            // so the whole text must match exactly.
            assertEquals("(Source Archive:) Cannot resolve due to unexpected exception "
                    + "(java.lang.IllegalStateException: Could not get working environment.).", musl.get("Errors"));
        }
    }
}
