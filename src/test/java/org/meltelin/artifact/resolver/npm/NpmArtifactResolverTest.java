/*
 * Checks the npm, PyPI, Cargo and RubyGems resolvers by planting one-byte files where each expects
 * a cached download, so resolution finds them without network. It then asserts which attribute
 * each artifact gets. The bracketed path segments hold the first letter, the first two letters,
 * then the name or file name, and for PyPI, Cargo and RubyGems also the registry host.
 */
package org.meltelin.artifact.resolver.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.support.Resolving;
import org.meltelin.core.inventory.processor.model.Artifact;

class NpmArtifactResolverTest {

    @TempDir
    File dir;

    /**
     * This creates the parent folders and writes a single byte; only the file's path matters to
     * the assertions.
     */
    private File plant(String path) throws IOException {
        final File file = new File(dir, path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), new byte[] {1});
        return file;
    }

    @Test
    void npmPurlOrNodeModuleResolvesTarballAsSourceArchive() throws Exception {
        // For the scoped @types/node, the buckets are [@] and [@t], and the name segment joins
        // scope and name with a dash as [@types-node].
        final File scoped = plant("npm/[@]/[@t]/[@types-node]/[@types-node-20.1.0.tgz]/node-20.1.0.tgz");
        final File plain = plant("npm/[l]/[le]/[left-pad]/[left-pad-1.3.0.tgz]/left-pad-1.3.0.tgz");

        final Artifact byPurl = Resolving.artifact("PURL=pkg:npm/%40types/node@20.1.0");
        // The nodejs-module type with an Id and Version resolves to the left-pad tarball without
        // any purl.
        final Artifact byId = Resolving.artifact("Type=nodejs-module;Id=left-pad-1.3.0;Version=1.3.0");
        Resolving.resolve("{}", dir, byPurl, byId);

        assertEquals(scoped.getAbsolutePath(), byPurl.get("Source Archive - Path"));
        // The purl also fills Id as scope/name-version and fills Version.
        assertEquals("@types/node-20.1.0", byPurl.get("Id"));
        assertEquals("20.1.0", byPurl.get("Version"));
        assertEquals(plain.getAbsolutePath(), byId.get("Source Archive - Path"));
    }

    /** Covers all four package resolvers (npm, PyPI, Cargo, RubyGems): they keep to their own ecosystem. */
    @Test
    void otherEcosystemsAndMalformedPurlsGetNoPart() throws Exception {
        // every ecosystem holds demo 1.0, so a part taken for the wrong ecosystem would resolve
        final File npm = plant("npm/[d]/[de]/[demo]/[demo-1.0.tgz]/demo-1.0.tgz");
        final File pypi = plant("pypi/[d]/[de]/[demo-1.0.tar.gz]/[files.pythonhosted.org]/demo-1.0.tar.gz");
        final File crate = plant("cargo/[d]/[de]/[demo-1.0-crate.tar.gz]/[crates.io]/demo-1.0-crate.tar.gz");
        final File gem = plant("rubygems/[d]/[de]/[demo-1.0.gem]/[rubygems.org]/demo-1.0.gem");

        final Artifact asPypi = Resolving.artifact("PURL=pkg:pypi/demo@1.0");
        final Artifact asGem = Resolving.artifact("PURL=pkg:gem/demo@1.0");
        // A generic purl with a plain Id and Version must get no part and no error from any of the
        // four resolvers.
        final Artifact asGeneric = Resolving.artifact("PURL=pkg:generic/demo@1.0;Id=demo-1.0;Version=1.0");
        // A Cargo Source Id naming a registry other than the crates.io index leaves the crate
        // unresolved.
        final Artifact otherRegistry = Resolving.artifact("Id=demo-1.0;Version=1.0;"
                + "Cargo Source Id=registry+https://example.org/index");
        // the malformed purl stops neither npm's id-based part nor the later Cargo resolver
        final Artifact malformed = Resolving.artifact("PURL=pkg:demo;Type=nodejs-module;Id=demo-1.0;Version=1.0;"
                + "Cargo Source Id=registry+https://github.com/rust-lang/crates.io-index");
        Resolving.resolve("{}", dir, asPypi, asGem, asGeneric, otherRegistry, malformed);

        // PyPI yields only a Source Archive and RubyGems only a Source Artifact, each in its own
        // attribute.
        assertEquals(pypi.getAbsolutePath(), asPypi.get("Source Archive - Path"));
        assertNull(asPypi.get("Source Artifact - Path"));
        assertEquals(gem.getAbsolutePath(), asGem.get("Source Artifact - Path"));
        assertNull(asGem.get("Source Archive - Path"));
        for (Artifact none : new Artifact[] {asGeneric, otherRegistry}) {
            assertNull(none.get("Source Archive - Path"));
            assertNull(none.get("Source Artifact - Path"));
            assertNull(none.get("Errors"));
        }
        // The malformed artifact still gets npm's tarball through Type and Id, and the crate as
        // its Source Artifact through the crates.io index Source Id.
        assertEquals(npm.getAbsolutePath(), malformed.get("Source Archive - Path"));
        assertEquals(crate.getAbsolutePath(), malformed.get("Source Artifact - Path"));
    }
}
