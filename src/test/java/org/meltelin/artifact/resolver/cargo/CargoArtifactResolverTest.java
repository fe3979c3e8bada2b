/*
 * Checks that a crate whose Cargo source id is the crates.io index resolves to a crate file
 * already present under the download directory. The file's absolute path becomes the source
 * artifact path.
 */
package org.meltelin.artifact.resolver.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.support.Resolving;
import org.meltelin.core.inventory.processor.model.Artifact;

class CargoArtifactResolverTest {

    @TempDir
    File dir;

    @Test
    void cratesIoCrateResolvesAsSourceArtifact() throws Exception {
        // The bracketed directories form the layout in which the resolver finds the crate, and the
        // one-byte content only has to exist.
        final File crate = new File(dir,
                "cargo/[s]/[se]/[serde-1.0.0-crate.tar.gz]/[crates.io]/serde-1.0.0-crate.tar.gz");
        Files.createDirectories(crate.getParentFile().toPath());
        Files.write(crate.toPath(), new byte[] {1});

        final Artifact artifact = Resolving.artifact("Id=serde-1.0.0;Version=1.0.0;"
                + "Cargo Source Id=registry+https://github.com/rust-lang/crates.io-index");
        // The configuration is an empty YAML map.
        Resolving.resolve("{}", dir, artifact);

        assertEquals(crate.getAbsolutePath(), artifact.get("Source Artifact - Path"));
    }
}
