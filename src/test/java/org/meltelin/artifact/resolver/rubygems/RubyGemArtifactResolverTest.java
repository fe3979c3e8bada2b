/*
 * Checks that a gem package URL whose file is already in the download folder is reported as the
 * source artifact, not as a source archive. The YAML config is empty.
 */
package org.meltelin.artifact.resolver.rubygems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.support.Resolving;
import org.meltelin.core.inventory.processor.model.Artifact;

class RubyGemArtifactResolverTest {

    @TempDir
    File dir;

    @Test
    void gemPurlResolvesGemAsSourceArtifact() throws Exception {
        // The path follows the same bracketed layout: first letter, first two letters, file name
        // and host, for example [r]/[ra] for rake.
        final File gem = new File(dir, "rubygems/[r]/[ra]/[rake-13.0.6.gem]/[rubygems.org]/rake-13.0.6.gem");
        Files.createDirectories(gem.getParentFile().toPath());
        Files.write(gem.toPath(), new byte[] {1});

        final Artifact artifact = Resolving.artifact("PURL=pkg:gem/rake@13.0.6;Id=rake-13.0.6.gem");
        Resolving.resolve("{}", dir, artifact);

        // The absolute path is expected.
        assertEquals(gem.getAbsolutePath(), artifact.get("Source Artifact - Path"));
    }
}
