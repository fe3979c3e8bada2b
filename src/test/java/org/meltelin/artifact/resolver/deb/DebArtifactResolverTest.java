/*
 * Tests the Debian package resolver against a loopback HTTP server holding a pool, a gzipped ls-lR
 * listing beside it and Packages indexes. The helpers build a real .deb in memory, an ar archive
 * holding a gzipped control tar, and write it with its listing. They also place Launchpad source
 * files and their download markers in the download directory before resolving. The tests cover
 * where the source reference comes from, a binary fetched again once its marker has aged, a source
 * part failing its checksum, pregenerated URL lists written for another architecture, unset pool
 * dirs, and purls that yield no resolvers.
 */
package org.meltelin.artifact.resolver.deb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.deb.ubuntu.UbuntuLaunchpadAdapter;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.support.LoopbackServer;
import org.meltelin.artifact.resolver.support.Resolving;
import org.meltelin.core.inventory.processor.model.Artifact;

class DebArtifactResolverTest {

    /**
     * Pool path of the only .deb; serveDebAndPool writes it here and the listing names it under
     * ./pool/main/h/hello.
     */
    private static final String DEB_PATH = "/ubuntu/pool/main/h/hello/hello_2.10-2_amd64.deb";

    @TempDir
    Path tmp;

    @Test
    void binaryFromPoolIndexAndSourceRefFromPackagesIndex() throws IOException {
        // srv is what the server serves, while dl is where the resolver stores downloads and finds
        // the Launchpad sources placed there.
        final File srv = tmp.resolve("srv").toFile();
        final File dl = tmp.resolve("dl").toFile();
        final byte[] deb = serveDebAndPool(srv, "Package: hello\nVersion: 2.10-2\nArchitecture: amd64\n");
        // The index's second stanza, for another package, follows a blank line, which separates
        // stanzas.
        FileUtils.writeStringToFile(new File(srv, "dists/main/binary-amd64/Packages"),
                "Package: hello\nVersion: 2.10-2\nArchitecture: amd64\nSource: hello-src (2.10-1)\n\n"
                        + "Package: other\nVersion: 1\nArchitecture: amd64\n", UTF_8);
        // The source part can only come from these placed Launchpad files, since no served path
        // here holds them.
        placeLaunchpadSources(dl, "hello-src", "2.10-1", "amd64", false);

        try (LoopbackServer server = new LoopbackServer(srv)) {
            final Artifact artifact = Resolving.artifact("PURL=pkg:deb/ubuntu/hello@2.10-2?arch=amd64");
            // The pool URL ends in /ubuntu/pool, and the listing fetched is /ubuntu/ls-lR.gz
            // beside it.
            Resolving.resolve(yaml(server.url("/dists/main/binary-amd64/Packages"), server.url("/ubuntu/pool")),
                    dl, artifact);

            assertTrue(server.requests.contains("/ubuntu/ls-lR.gz"));
            assertTrue(server.requests.contains("/dists/main/binary-amd64/Packages"));
            final String binaryPath = artifact.get("Binary Artifact - Path");
            assertNotNull(binaryPath, artifact.toString());
            assertArrayEquals(deb, Files.readAllBytes(Path.of(binaryPath)));
            // the control file names no source: only the index entry leads to hello-src
            assertNotNull(artifact.get("Source Artifact - Path"), artifact.toString());

            // a binary deleted since a download of two days ago is fetched again
            Files.delete(Path.of(binaryPath));
            // The marker derived from the download path is back-dated by 2 * 24 * 3600 * 1000 ms,
            // which is 172,800,000 ms or two days.
            assertTrue(MarkerUtils.deriveMarkerFileFromDestination(new File(binaryPath))
                    .setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
            final Artifact again = Resolving.artifact("PURL=pkg:deb/ubuntu/hello@2.10-2?arch=amd64");
            Resolving.resolve(yaml(server.url("/dists/main/binary-amd64/Packages"), server.url("/ubuntu/pool")),
                    dl, again);
            // The same bytes come back in place of the deleted file, so the binary was downloaded
            // again from the pool.
            assertArrayEquals(deb, Files.readAllBytes(Path.of(again.get("Binary Artifact - Path"))));
        }
    }

    @Test
    void sourceRefFromControlFileWithoutIndexEntry() throws IOException {
        final File srv = tmp.resolve("srv").toFile();
        final File dl = tmp.resolve("dl").toFile();
        // This time the control file carries the Source field, and the gzipped index written next
        // holds only another package, so the source reference must come from the control file.
        serveDebAndPool(srv, "Package: hello\nVersion: 2.10-2\nArchitecture: amd64\nSource: hello-src (2.10-1)\n");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(
                Files.createDirectories(srv.toPath().resolve("dists")).resolve("Packages.gz")))) {
            out.write("Package: other\nVersion: 1\nArchitecture: amd64\n".getBytes(UTF_8));
        }
        placeLaunchpadSources(dl, "hello-src", "2.10-1", "amd64", false);

        try (LoopbackServer server = new LoopbackServer(srv)) {
            final Artifact artifact = Resolving.artifact("PURL=pkg:deb/ubuntu/hello@2.10-2?arch=amd64");
            Resolving.resolve(yaml(server.url("/dists/Packages.gz"), server.url("/ubuntu/pool")), dl, artifact);

            assertTrue(server.requests.contains("/dists/Packages.gz"));
            // read early for the control file, then reused for the binary part
            assertEquals(1, Collections.frequency(server.requests, DEB_PATH));
            assertNotNull(artifact.get("Binary Artifact - Path"), artifact.toString());
            assertNotNull(artifact.get("Source Artifact - Path"), artifact.toString());
        }
    }

    @Test
    void launchpadSourcesForArchSourcePurls() throws IOException {
        final File dl = tmp.resolve("dl").toFile();
        // One source package is placed intact and one with a debian part that fails its checksum.
        placeLaunchpadSources(dl, "hello-src", "2.10-1", "source", false);
        placeLaunchpadSources(dl, "broken", "1.0-1", "source", true);

        try (LoopbackServer server = new LoopbackServer(tmp.toFile())) {
            final Artifact good = Resolving.artifact("PURL=pkg:deb/ubuntu/hello-src@2.10-1?arch=source");
            final Artifact broken = Resolving.artifact("PURL=pkg:deb/ubuntu/broken@1.0-1?arch=source");
            // Nothing is written at /Packages and the pool list is empty, so any request made
            // would show in server.requests.
            Resolving.resolve(yaml(server.url("/Packages"), null), dl, good, broken);

            // arch=source names the source package itself: no index lookup, no pool configured
            assertTrue(server.requests.isEmpty(), server.requests.toString());
            assertNull(good.get("Binary Artifact - Path"));
            try (ZipFile zip = new ZipFile(good.get("Source Artifact - Path"))) {
                // The zip holds just the two parts the .dsc lists, not the .dsc itself, and the
                // orig name has lost the -1 revision.
                assertEquals(List.of("hello-src_2.10-1.debian.tar.xz", "hello-src_2.10.orig.tar.gz"),
                        zip.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList()));
                // The entry keeps the text that was placed, unchanged.
                assertEquals("debian", new String(zip.getInputStream(
                        zip.getEntry("hello-src_2.10-1.debian.tar.xz")).readAllBytes(), UTF_8));
            }

            // a part failing its checksum: no zip, and its download marker no longer vouches for it
            assertNull(broken.get("Source Artifact - Path"));
            assertTrue(broken.get("Errors").contains("Source Artifact"), broken.toString());
            assertNull(MarkerUtils.queryMarker(launchpadMarker(dl,
                    new DebArtifactReference("broken", "1.0-1", "source", DebArtifactReference.DebNamespace.UBUNTU),
                    "broken_1.0-1.debian.tar.xz"), "test").getFoundTarget());
        }
    }

    @Test
    void pregeneratedListOfAnotherNativeArchGivesTheWantedArchsUrls() throws IOException {
        final File srv = tmp.resolve("srv").toFile();
        // Only the lists file is written under srv, so the Packages URLs it names are requested
        // but not served.
        try (LoopbackServer server = new LoopbackServer(srv)) {
            // only an amd64 image generated the lists, for all, amd64 and (multiarch) arm64
            final String lists = Stream.of("all", "amd64", "arm64").map(arch -> "{\"originalImageName\":\"debian\","
                    + "\"pinnedRepresentativeImageName\":\"debian\",\"coveredTags\":[],\"dpkgNativeArch\":\"amd64\","
                    + "\"wantedArch\":\"" + arch + "\",\"resultingUrlList\":[\"" + server.url("/binary-" + arch + "/Packages")
                    + "\"]}").collect(Collectors.joining(","));
            // Under the base URL, lists/docker.io/library/debian.json.gz is where the resolver
            // finds the lists for debian:bookworm, as the arm64 request below shows.
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(Files.createDirectories(
                    srv.toPath().resolve("lists/docker.io/library")).resolve("debian.json.gz")))) {
                out.write(("{\"lists\":[" + lists + "]}").getBytes(UTF_8));
            }

            // The config asks for arm64 only, so only the arm64 entry's URL is requested, even
            // though the lists' native architecture is amd64.
            Resolving.resolve("debArtifactResolverConfig:\n  debIndexConfig:\n"
                    + "    pregeneratedUrlSetBaseUrls: [\"" + server.url("/lists/") + "\"]\n"
                    + "    imageEntriesForUrlDerivation: [{imageIdentifier: \"debian:bookworm\", wantedArchitectures: [arm64]}]\n",
                    tmp.resolve("dl").toFile(), Resolving.artifact("PURL=pkg:deb/ubuntu/hello@2.10-2?arch=arm64"));

            assertTrue(server.requests.contains("/binary-arm64/Packages"), server.requests.toString());
            assertFalse(server.requests.contains("/binary-amd64/Packages"), server.requests.toString());
        }
    }

    @Test
    void unsetPoolDirsLeaveThePoolUnconfigured() throws IOException {
        final File dl = tmp.resolve("dl").toFile();
        placeLaunchpadSources(dl, "hello-src", "2.10-1", "source", false);
        final Artifact artifact = Resolving.artifact("PURL=pkg:deb/ubuntu/hello-src@2.10-1?arch=source");
        // An empty poolDirs value is YAML null, and the source part still resolves from the placed
        // Launchpad files.
        Resolving.resolve("debArtifactResolverConfig:\n  ubuntuPoolAdapterConfig:\n    poolDirs:\n", dl, artifact);

        assertNull(artifact.get("Binary Artifact - Path"));
        assertNotNull(artifact.get("Source Artifact - Path"), artifact.toString());
    }

    @Test
    void debianInvalidAndMalformedPurlsYieldNoParts() {
        // Built with a default config and a null last argument; only collectResolvers is called on
        // it.
        final DebArtifactResolver resolver = new DebArtifactResolver(new DownloadLocation(tmp.toFile()),
                new WebAccess(new ProxyConfig()), new DebArtifactResolverConfig(), null);

        // A debian namespace, a missing arch qualifier and a type other than deb each give no part
        // resolvers and no error.
        for (String purl : List.of("pkg:deb/debian/curl@7.88.1-10?arch=amd64", "pkg:deb/ubuntu/hello@2.10-2",
                "pkg:npm/left-pad@1.3.0")) {
            final Artifact artifact = Resolving.artifact("PURL=" + purl);
            assertTrue(resolver.collectResolvers(artifact).getArtifactPartResolvers().isEmpty(), purl);
            assertNull(artifact.get("Errors"), purl);
        }

        // Without the pkg: scheme the purl cannot be parsed, which is recorded as a bracketed
        // error.
        final Artifact malformed = Resolving.artifact("PURL=deb/ubuntu/hello@2.10-2?arch=amd64");
        assertTrue(resolver.collectResolvers(malformed).getArtifactPartResolvers().isEmpty());
        assertEquals("[PURL [deb/ubuntu/hello@2.10-2?arch=amd64] malformed.]", malformed.get("Errors"));
    }

    /**
     * A null pool dir gives an empty poolDirs list rather than leaving the key out.
     */
    private static String yaml(String packagesUrl, String poolDir) {
        return "debArtifactResolverConfig:\n"
                + "  debIndexConfig:\n"
                + "    packagesDownloadUrls: [\"" + packagesUrl + "\"]\n"
                + "  ubuntuPoolAdapterConfig:\n"
                + "    poolDirs: [" + (poolDir == null ? "" : "\"" + poolDir + "\"") + "]\n";
    }

    /** Serves the .deb with the given control file in the pool and the ls-lR.gz listing beside the pool. */
    private static byte[] serveDebAndPool(File srv, String control) throws IOException {
        final byte[] deb = deb(control);
        FileUtils.writeByteArrayToFile(new File(srv, DEB_PATH), deb);
        // Follows the ls -lR form: a directory header ending in a colon, then a long-format line
        // whose size field is the .deb's length.
        final String listing = ".:\npool\n\n./pool/main/h/hello:\ntotal 4\n"
                + "-rw-r--r-- 1 root root " + deb.length + " Jan  1 00:00 hello_2.10-2_amd64.deb\n";
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(
                Files.createDirectories(srv.toPath().resolve("ubuntu")).resolve("ls-lR.gz")))) {
            out.write(listing.getBytes(UTF_8));
        }
        return deb;
    }

    /** A .deb: an ar archive of debian-binary and control.tar.gz holding ./control. */
    private static byte[] deb(String control) throws IOException {
        final ByteArrayOutputStream controlTarGz = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream it wraps, so controlTarGz is
        // complete before it is read below.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(controlTarGz))) {
            final byte[] bytes = control.getBytes(UTF_8);
            final TarArchiveEntry entry = new TarArchiveEntry("./control");
            // The size has to be set before putArchiveEntry, because the tar header carries it and
            // the bytes written must match it.
            entry.setSize(bytes.length);
            tar.putArchiveEntry(entry);
            tar.write(bytes);
            tar.closeArchiveEntry();
        }
        final ByteArrayOutputStream deb = new ByteArrayOutputStream();
        try (ArArchiveOutputStream ar = new ArArchiveOutputStream(deb)) {
            // debian-binary comes first and holds the format version 2.0.
            arMember(ar, "debian-binary", "2.0\n".getBytes(UTF_8));
            arMember(ar, "control.tar.gz", controlTarGz.toByteArray());
        }
        return deb.toByteArray();
    }

    private static void arMember(ArArchiveOutputStream ar, String name, byte[] bytes) throws IOException {
        // ar headers also carry the size, so it is given up front.
        ar.putArchiveEntry(new ArArchiveEntry(name, bytes.length));
        ar.write(bytes);
        ar.closeArchiveEntry();
    }

    /**
     * Launchpad's host is fixed in code: puts a .dsc and the two parts it lists into the download location with their
     * download markers, as an earlier run would have left them. A broken part does not match its checksum.
     */
    private static void placeLaunchpadSources(File dl, String name, String version, String arch, boolean broken)
            throws IOException {
        final DebArtifactReference ref = new DebArtifactReference(name, version, arch,
                DebArtifactReference.DebNamespace.UBUNTU);
        // The upstream version drops everything from the first hyphen, so 2.10-1 gives
        // hello-src_2.10.orig.tar.gz.
        final String orig = name + "_" + version.replaceAll("-.*", "") + ".orig.tar.gz";
        final String debian = name + "_" + version + ".debian.tar.xz";
        // Each part is listed with its sha256 and byte size: orig is 4 bytes and debian 6,
        // matching the text written below.
        final String dsc = "Format: 3.0 (quilt)\nSource: " + name + "\nVersion: " + version + "\nChecksums-Sha256:\n"
                + " " + DigestUtils.sha256Hex("orig") + " 4 " + orig + "\n"
                + " " + DigestUtils.sha256Hex("debian") + " 6 " + debian + "\n";
        placeLaunchpadFile(dl, ref, name + "_" + version + ".dsc", dsc);
        placeLaunchpadFile(dl, ref, orig, "orig");
        // A broken part holds tampered, whose hash and length differ from those listed for debian.
        placeLaunchpadFile(dl, ref, debian, broken ? "tampered" : "debian");
    }

    private static void placeLaunchpadFile(File dl, DebArtifactReference ref, String filename, String content)
            throws IOException {
        // The adapter's own path rule puts the file where the resolver looks for a Launchpad
        // download.
        final File file = new UbuntuLaunchpadAdapter(new DownloadLocation(dl), new WebAccess(new ProxyConfig()))
                .deriveDownloadFile(ref.deriveFileLocation(filename));
        FileUtils.writeStringToFile(file, content, UTF_8);
        MarkerUtils.markSuccess(file, launchpadMarker(dl, ref, filename), "test");
    }

    private static File launchpadMarker(File dl, DebArtifactReference ref, String filename) {
        final FileLocation location = ref.deriveFileLocation(filename);
        // The marker is named ubuntu_ plus the filename, and placing a file and checking the
        // broken part both derive it here.
        return new UbuntuLaunchpadAdapter(new DownloadLocation(dl), new WebAccess(new ProxyConfig()))
                .deriveMarkerFile(location, "ubuntu_" + filename);
    }
}
