/*
 * The setup builds a binary and a source rpm of hello 1.0-2.el9, indexes both in a gzipped
 * primary.xml that repomd.xml points to, and serves the repo folder over loopback. The YAML config
 * names that server as the repository base URL. Each test resolves one artifact into a dl folder
 * and then inspects its attributes and the server's request log. A new server is created per test
 * and closed in tearDown, so request logs never mix between tests.
 */
package org.meltelin.artifact.resolver.rpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.eclipse.packagedrone.utils.rpm.build.RpmBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.support.LoopbackServer;
import org.meltelin.artifact.resolver.support.Resolving;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Resolves rpms from a loopback yum repository holding a noarch binary rpm and its source rpm.
 */
class RpmArtifactResolverTest {

    @TempDir
    Path tmp;

    private LoopbackServer server;

    private String yaml;

    @BeforeEach
    void setUp() throws Exception {
        final Path packages = Files.createDirectories(tmp.resolve("repo/Packages"));
        // The binary's header names the source rpm. The purl test relies on that name to find the
        // source package.
        final String binary = buildRpm(packages, "noarch", "hello-1.0-2.el9.src.rpm");
        // Passing null leaves the source rpm's own header without a source-package name.
        final String source = buildRpm(packages, "src", null);

        // the source rpm sits in the same repository, as arch "src"
        final String primary = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<metadata xmlns=\"http://linux.duke.edu/metadata/common\" xmlns:rpm=\"http://linux.duke.edu/metadata/rpm\" packages=\"2\">\n"
                + entry("noarch", binary) + entry("src", source) + "</metadata>\n";
        Files.createDirectories(tmp.resolve("repo/repodata"));
        // The index is gzip-compressed, so the resolver has to unpack primary.xml.gz before
        // parsing it.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(tmp.resolve("repo/repodata/primary.xml.gz")))) {
            out.write(primary.getBytes(StandardCharsets.UTF_8));
        }
        Files.writeString(tmp.resolve("repo/repodata/repomd.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<repomd xmlns=\"http://linux.duke.edu/metadata/repo\">\n"
                + "  <data type=\"filelists\"><location href=\"repodata/filelists.xml.gz\"/></data>\n"
                + "  <data type=\"primary\"><location href=\"repodata/primary.xml.gz\"/></data>\n"
                + "</repomd>\n");

        server = new LoopbackServer(tmp.resolve("repo").toFile());
        yaml = "rpmIndexConfig:\n  repositoryBaseUrls:\n    - " + server.url("/") + "\n";
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    private static String buildRpm(Path dir, String arch, String sourcePackage) throws Exception {
        try (RpmBuilder builder = new RpmBuilder("hello", "1.0", "2.el9", arch, dir)) {
            builder.getInformation().setSummary("Hello " + arch);
            builder.getInformation().setVendor("Acme");
            builder.getInformation().setSourcePackage(sourcePackage);
            builder.build();
            // Only the file name chosen by RpmBuilder is returned, such as
            // hello-1.0-2.el9.noarch.rpm; entry() prefixes it with Packages/.
            return builder.getTargetFile().getFileName().toString();
        }
    }

    private static String entry(String arch, String file) {
        // Every entry carries epoch 0, ver 1.0 and rel 2.el9, so the two entries differ only in
        // arch and location.
        return "<package type=\"rpm\"><name>hello</name><arch>" + arch + "</arch>"
                + "<version epoch=\"0\" ver=\"1.0\" rel=\"2.el9\"/><location href=\"Packages/" + file + "\"/>"
                + "<format><rpm:provides><rpm:entry name=\"other\"/></rpm:provides></format></package>\n";
    }

    /**
     * Summary is expected to be "Hello noarch", so the header attributes must come from the binary
     * rpm rather than the source rpm. Errors must stay unset, and its value is used as the failure
     * message.
     */
    private void assertBinaryAndSource(Artifact artifact) {
        assertEquals("hello-1.0-2.el9.noarch.rpm", new File(artifact.get("Binary Artifact - Path")).getName(), artifact.toString());
        assertTrue(new File(artifact.get("Source Artifact - Path")).isFile(), artifact.toString());
        assertTrue(artifact.get("Source Artifact - Path").endsWith("hello-1.0-2.el9.src.rpm"));
        assertEquals("Hello noarch", artifact.get("Summary"));
        assertEquals("Acme", artifact.get("Vendor"));
        assertEquals("2.el9", artifact.get("Release"));
        assertEquals("hello-1.0-2.el9.src.rpm", artifact.get("Source Package"));
        assertNull(artifact.get("Errors"), artifact.get("Errors"));
    }

    @Test
    void purlWithoutArchResolvesNoarchBinaryThenSourceNamedInHeader() throws Exception {
        // With no arch qualifier, the only non-src candidate in the index is the noarch package.
        final Artifact artifact = Resolving.artifact("PURL=pkg:rpm/acme/hello@1.0-2.el9");
        Resolving.resolve(yaml, tmp.resolve("dl").toFile(), artifact);

        assertBinaryAndSource(artifact);
        assertEquals("hello-1.0-2.el9", artifact.get("Id"));
        // Version keeps the full purl version 1.0-2.el9, while Id is derived as
        // name-version-release.
        assertEquals("1.0-2.el9", artifact.get("Version"));
        assertTrue(server.requests.contains("/repodata/primary.xml.gz"));
    }

    @Test
    void attributesResolveBinaryAndSource() throws Exception {
        // The attribute form gives Version and Release separately, so Version stays 1.0, as
        // asserted below.
        final Artifact artifact = Resolving.artifact("Component=hello;Version=1.0;Release=2.el9");
        Resolving.resolve(yaml, tmp.resolve("dl").toFile(), artifact);

        assertBinaryAndSource(artifact);
        assertEquals("hello-1.0-2.el9", artifact.get("Id"));
        assertEquals("1.0", artifact.get("Version"));
    }

    @Test
    void packageMissingFromIndexEndsInErrors() throws Exception {
        // Version 9.9-1 is not in the index, so both the binary and the source lookup fail.
        final Artifact missing = Resolving.artifact("PURL=pkg:rpm/acme/hello@9.9-1?arch=x86_64");
        Resolving.resolve(yaml, tmp.resolve("dl").toFile(), missing);

        assertNull(missing.get("Binary Artifact - Path"));
        assertNull(missing.get("Source Artifact - Path"));
        final String errors = missing.get("Errors");
        // Each failed lookup leaves its own marker in Errors.
        assertTrue(errors.contains("(Binary Artifact:)") && errors.contains("(Source Artifact:)"), errors);
        // No .rpm download may be attempted once the index lookup has failed.
        assertTrue(server.requests.stream().noneMatch(path -> path.endsWith(".rpm")), server.requests.toString());
    }
}
