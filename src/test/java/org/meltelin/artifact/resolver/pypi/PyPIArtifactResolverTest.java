/*
 * Checks that a PyPI package URL whose file is already in the download folder is reported as the
 * source archive. The YAML config is empty, and the test checks only the resulting path attribute.
 */
package org.meltelin.artifact.resolver.pypi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.support.Resolving;
import org.meltelin.core.inventory.processor.model.Artifact;

class PyPIArtifactResolverTest {

    @TempDir
    File dir;

    @Test
    void pypiPurlResolvesSdistAsSourceArchive() throws Exception {
        // The cache path is built from bracketed segments: first letter, first two letters, file
        // name and host, for example [r]/[re] for requests.
        final File sdist = new File(dir,
                "pypi/[r]/[re]/[requests-2.31.0.tar.gz]/[files.pythonhosted.org]/requests-2.31.0.tar.gz");
        Files.createDirectories(sdist.getParentFile().toPath());
        // One byte is enough, since only the file's existence and path are checked.
        Files.write(sdist.toPath(), new byte[] {1});

        final Artifact artifact = Resolving.artifact("PURL=pkg:pypi/requests@2.31.0;Id=requests-2.31.0.tar.gz");
        Resolving.resolve("{}", dir, artifact);

        assertEquals(sdist.getAbsolutePath(), artifact.get("Source Archive - Path"));
    }
}
