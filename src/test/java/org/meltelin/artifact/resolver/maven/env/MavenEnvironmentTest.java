/*
 * Checks that, with the environment manager and the Maven environment module enabled, an artifact
 * given only by Id, Group Id and Version is fetched by running Maven in an environment. The binary
 * and descriptor it yields must be byte-for-byte the copies in the local ~/.m2 repository.
 */
package org.meltelin.artifact.resolver.maven.env;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.support.KubernetesApi;
import org.meltelin.artifact.resolver.support.Resolving;
import org.meltelin.core.inventory.processor.model.Artifact;

import static org.junit.jupiter.api.Assertions.*;

class MavenEnvironmentTest {

    @TempDir
    File tempDir;

    /**
     * Runs this machine's mvn offline (settings uploaded through a subconfig), so the dependency plugin copies from
     * the local repository ~/.m2, which holds commons-io and the dependency plugin once the build has run.
     */
    @Test
    void environmentPartsCopyTheArtifactWithMaven() throws Exception {
        // Offline settings keep Maven away from every remote repository, so only the local
        // repository can supply the files.
        final Path settings = Files.writeString(tempDir.toPath().resolve("settings.xml"),
                "<settings><offline>true</offline></settings>");
        // The settings path is given through a named subconfig of the module, not through a
        // top-level setting.
        final String yaml = String.join("\n",
                "environmentManagerConfig:",
                "  enableEnvironmentManager: true",
                "mavenConfig:",
                "  mavenEnvironmentModuleConfig:",
                "    enabled: true",
                "    subconfigs:",
                "      - name: offline",
                "        settingsXmlPath: " + settings);
        final Artifact commonsIo = Resolving.artifact("Id=commons-io-2.20.0.jar;Group Id=commons-io;Version=2.20.0");

        // The API is open only while resolving; the assertions afterwards read files that were
        // already copied into downloads.
        try (KubernetesApi api = new KubernetesApi()) {
            Resolving.resolve(yaml, new File(tempDir, "downloads"), commonsIo);
        }

        // The expected bytes are read from the local repository that the offline Maven run copied
        // from.
        final Path localRepo = Path.of(System.getProperty("user.home"), ".m2/repository/commons-io/commons-io/2.20.0");
        assertArrayEquals(Files.readAllBytes(localRepo.resolve("commons-io-2.20.0.jar")),
                Files.readAllBytes(Path.of(commonsIo.get("Binary Artifact - Path"))), commonsIo.toString());
        assertArrayEquals(Files.readAllBytes(localRepo.resolve("commons-io-2.20.0.pom")),
                Files.readAllBytes(Path.of(commonsIo.get("Descriptor - Path"))));
    }
}
