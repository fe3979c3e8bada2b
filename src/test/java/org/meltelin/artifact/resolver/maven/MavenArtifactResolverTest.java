/*
 * Tests the Maven resolver end to end against a loopback server that holds one demo artifact (pom,
 * jar and sources jar) in repository layout. Each test builds YAML that points repositoryBaseUrls
 * at the server, resolves through Resolving, and checks the paths, hashes and POM metadata written
 * into the artifact's attributes. Coordinates come from a purl, from Id, Group Id and Version
 * attributes, from an index purl mapping, or from a Maven Central ndjson dump. Failures end up in
 * Errors, and the request log shows whether a later run asks again.
 */
package org.meltelin.artifact.resolver.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.support.LoopbackServer;
import org.meltelin.artifact.resolver.support.Resolving;
import org.meltelin.core.inventory.processor.model.Artifact;

class MavenArtifactResolverTest {

    /**
     * The POM carries a name, description, url and organization, so the metadata assertions have
     * values to find.
     */
    private static final String POM = "<project><modelVersion>4.0.0</modelVersion><groupId>org.example</groupId>"
            + "<artifactId>demo</artifactId><version>1.0</version><name>Demo</name><description>A demo</description>"
            + "<url>https://example.org/demo</url><organization><name>Example Org</name><url>https://example.org</url></organization></project>";

    @TempDir
    File tmp;

    private File repo;
    private File downloads;
    private LoopbackServer server;

    /**
     * Each test starts from a fresh repository written before the server starts serving repo as
     * its root.
     */
    @BeforeEach
    void setUp() throws IOException {
        repo = new File(tmp, "repo");
        downloads = new File(tmp, "downloads");
        write("org/example/demo/1.0/demo-1.0.pom", POM);
        write("org/example/demo/1.0/demo-1.0.jar", "demo jar");
        write("org/example/demo/1.0/demo-1.0-sources.jar", "demo sources");
        server = new LoopbackServer(repo);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    private void write(String path, String content) throws IOException {
        final File file = new File(repo, path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), content);
    }

    /**
     * The repository URL goes in as a one-element YAML list, and extra is appended unchanged.
     * Lines meant to nest under mavenConfig therefore need two leading spaces, while top-level
     * keys start at column zero.
     */
    private String yaml(String extra) {
        return "mavenConfig:\n  repositoryBaseUrls: ['" + server.url("/") + "']\n" + extra;
    }

    private Artifact resolve(String yaml, String spec) throws IOException {
        final Artifact artifact = Resolving.artifact(spec);
        Resolving.resolve(yaml, downloads, artifact);
        return artifact;
    }

    /**
     * This shared check requires all three parts to be downloaded with their exact content and no
     * error recorded.
     */
    private static void assertDemoParts(Artifact artifact) {
        assertEquals("demo jar", read(artifact.get("Binary Artifact - Path")));
        assertEquals("demo sources", read(artifact.get("Source Artifact - Path")));
        assertEquals(POM, read(artifact.get("Descriptor - Path")));
        assertNull(artifact.get("Errors"));
    }

    /**
     * A null or unreadable path turns into a string that fails the equality check with a readable
     * message instead of throwing.
     */
    private static String read(String path) {
        try {
            return Files.readString(new File(path).toPath());
        } catch (Exception e) {
            return "unreadable: " + path;
        }
    }

    @Test
    void resolvesPurlToPartsWithHashesAndPomMetadata() throws IOException {
        final Artifact artifact = resolve(yaml(""), "PURL=pkg:maven/org.example/demo@1.0");

        assertDemoParts(artifact);
        // The hash algorithm differs by part: SHA-256 for the binary and the descriptor, SHA-512
        // for the sources.
        assertEquals(DigestUtils.sha256Hex("demo jar"), artifact.get("Binary Artifact - Hash (SHA-256)"));
        assertEquals(DigestUtils.sha512Hex("demo sources"), artifact.get("Source Artifact - Hash (SHA-512)"));
        assertEquals(DigestUtils.sha256Hex(POM), artifact.get("Descriptor - Hash (SHA-256)"));
        assertEquals("org.example", artifact.getGroupId());
        assertEquals("1.0", artifact.getVersion());
        // Id becomes the jar file name, while Component takes the POM's name.
        assertEquals("demo-1.0.jar", artifact.getId());
        assertEquals("Demo", artifact.getComponent());
        assertEquals("https://example.org/demo", artifact.getUrl());
        assertEquals("A demo", artifact.get("Description"));
        assertEquals("Example Org", artifact.get("Organization"));
    }

    @Test
    void resolvesFromAttributesAndSetsPurlOnObservedHash() throws IOException {
        // No purl is given. The Id file name, group and version locate the files, and with a
        // SHA-256 that matches the jar the resolver records the purl.
        final Artifact artifact = resolve(yaml(""), "Id=demo-1.0.jar;Group Id=org.example;Version=1.0;Hash (SHA-256)="
                + DigestUtils.sha256Hex("demo jar"));

        assertDemoParts(artifact);
        assertEquals("pkg:maven/org.example/demo@1.0", artifact.get("PURL"));
    }

    @Test
    void mapsArtifactIdThroughIndexConfig() throws IOException {
        // purlMapping is keyed by artifact Id, so demo.jar maps to the demo 1.0 purl.
        final String yaml = yaml("indexConfig:\n  purlMapping:\n    demo.jar: pkg:maven/org.example/demo@1.0\n");

        assertDemoParts(resolve(yaml, "Id=demo.jar"));

        // the artifact's own version wins over the mapped one
        resolve(yaml, "Id=demo.jar;Version=2.0");
        // A request for the 2.0 pom shows that the artifact's Version replaced the mapped 1.0.
        assertTrue(server.requests.contains("/org/example/demo/2.0/demo-2.0.pom"));
    }

    @Test
    void derivesCoordinatesFromCentralIndex() throws IOException {
        write("org/other/twin/1.0/twin-1.0.jar", "twin jar");
        // The .md5 file holds a checksum followed by a file name, as md5sum prints it. Only the
        // org.other twin has a jar and checksum on the server.
        write("org/other/twin/1.0/twin-1.0.jar.md5", DigestUtils.md5Hex("twin jar") + "  twin-1.0.jar\n");
        final File dump = new File(repo, "dump.ndjson.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(dump))) {
            // There are three index entries. demo is unique, but twin appears under both org.other
            // and org.third, so an Id alone cannot pick a group.
            out.write(("{\"u\":[\"org.example|demo|1.0|NA|jar\"]}\n{\"u\":[\"org.other|twin|1.0|NA|jar\"]}\n"
                    + "{\"u\":[\"org.third|twin|1.0|NA|jar\"]}\n").getBytes(StandardCharsets.UTF_8));
        }
        // The .sha512 file next to the dump lets the resolver verify the downloaded index.
        write("dump.ndjson.gz.sha512", DigestUtils.sha512Hex(Files.readAllBytes(dump.toPath())) + "\n");
        // Two leading spaces nest mavenCentralIndexConfig under mavenConfig.
        final String yaml = yaml("  mavenCentralIndexConfig:\n    ndjsonDumpGzipUrl: " + server.url("/dump.ndjson.gz") + "\n");

        final Artifact unique = Resolving.artifact("Id=demo-1.0.jar");
        final Artifact ambiguous = Resolving.artifact("Id=twin-1.0.jar");
        final Artifact checked = Resolving.artifact("Id=twin-1.0.jar;Checksum=" + DigestUtils.md5Hex("twin jar"));
        Resolving.resolve(yaml, downloads, unique, ambiguous, checked);

        assertDemoParts(unique);
        assertEquals("org.example", unique.getGroupId());

        // Ambiguity is reported for each part separately and leaves no path set.
        assertTrue(ambiguous.get("Errors").contains("(Binary Artifact:) Ambiguous derivation result"), ambiguous.get("Errors"));
        assertTrue(ambiguous.get("Errors").contains("(Source Artifact:) Ambiguous derivation result"), ambiguous.get("Errors"));
        assertNull(ambiguous.get("Binary Artifact - Path"));

        assertEquals("twin jar", read(checked.get("Binary Artifact - Path")));
        // With a checksum given, the resolver reads each candidate's .md5 and downloads only the
        // matching jar; org.third's jar is never requested.
        assertTrue(server.requests.contains("/org/third/twin/1.0/twin-1.0.jar.md5"));
        assertFalse(server.requests.contains("/org/third/twin/1.0/twin-1.0.jar"));

        // a second run reuses the downloaded index; a failed index download is not retried within the hour
        assertDemoParts(resolve(yaml, "Id=demo-1.0.jar"));
        final String missing = yaml("  mavenCentralIndexConfig:\n    ndjsonDumpGzipUrl: " + server.url("/none.gz") + "\n");
        Resolving.resolve(missing, new File(tmp, "other"), Resolving.artifact("Id=demo-1.0.jar"));
        Resolving.resolve(missing, new File(tmp, "other"), Resolving.artifact("Id=demo-1.0.jar"));
        // There are two .sha512 requests: one for the first download of the dump and one for the
        // first try at the missing one. The reuse and the repeat add none.
        assertEquals(2, server.requests.stream().filter(r -> r.endsWith(".sha512")).count());
    }

    @Test
    void centralIndexSkipsEntriesOfFewerThanFiveParts() throws IOException {
        // The second entry has only four pipe-separated parts and is skipped, so demo stays
        // unique. ndjsonDumpPath is read from disk, with no download.
        write("dump.ndjson", "{\"u\":[\"org.example|demo|1.0|NA|jar\"]}\n{\"u\":[\"org.bad|demo|1.0|NA\"]}\n");
        final String yaml = yaml("  mavenCentralIndexConfig:\n    ndjsonDumpPath: " + new File(repo, "dump.ndjson") + "\n");

        assertDemoParts(resolve(yaml, "Id=demo-1.0.jar"));
    }

    @Test
    void missingArtifactEndsInErrorsAndIsNotAskedAgain() throws IOException {
        // Version 9.9 does not exist on the server, so all three parts fail.
        final Artifact artifact = resolve(yaml(""), "PURL=pkg:maven/org.example/demo@9.9");

        final String errors = artifact.get("Errors");
        assertTrue(errors.contains("(Descriptor:) File could not be downloaded."), errors);
        assertTrue(errors.contains("(Binary Artifact:) File could not be downloaded."), errors);
        assertTrue(errors.contains("(Source Artifact:) File could not be downloaded."), errors);
        assertNull(artifact.get("Binary Artifact - Path"));

        // The unchanged request count shows that the second run fetched nothing and relied on the
        // failures recorded by the first.
        final int requests = server.requests.size();
        resolve(yaml(""), "PURL=pkg:maven/org.example/demo@9.9");
        assertEquals(requests, server.requests.size());
    }
}
