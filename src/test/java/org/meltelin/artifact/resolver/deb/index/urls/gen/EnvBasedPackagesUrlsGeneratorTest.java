/*
 * Checks that the generator turns apt sources into Packages index URLs grouped by architecture. It
 * handles one-line .list entries and deb822 .sources stanzas, and reads each suite's Release file
 * from a loopback HTTP server that serves a temporary directory. Benders rewrite the host named in
 * the sources onto that server. The second test reads the list through an EnvironmentManager whose
 * sources-file lookup is overridden. It also checks that a rewrite whose output still matches its
 * pattern is applied only once.
 */
package org.meltelin.artifact.resolver.deb.index.urls.gen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManagerConfig;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.support.LoopbackServer;

import static org.junit.jupiter.api.Assertions.*;

class EnvBasedPackagesUrlsGeneratorTest {

    @TempDir
    File tempDir;

    @Test
    void listAndSourcesFilesGivePackagesUrlsOfWantedArchitecturesAndComponents() throws Exception {
        // The directory mirrors the dists/<suite> layout that the bent URI is asked for, and
        // Release is the only file served.
        final Path suiteDir = Files.createDirectories(tempDir.toPath().resolve("repo/debian/dists/bookworm"));
        // Several entries must stay out of the results: main/binary-amd64/Release is not a
        // Packages index, binary-arm64 counts only when arm64 is wanted, contrib counts only when
        // a source names it, and source/Sources.xz is in neither expected map.
        Files.writeString(suiteDir.resolve("Release"), String.join("\n",
                "Codename: bookworm",
                "Architectures: all amd64 arm64",
                "Components: main contrib",
                "SHA256:",
                " 01ab 10 main/binary-all/Packages",
                " 01ab 10 main/binary-amd64/Packages",
                " 01ab 10 main/binary-amd64/Packages.xz",
                " 01ab 10 main/binary-amd64/Release",
                " 01ab 10 main/binary-arm64/Packages.gz",
                " 01ab 10 contrib/binary-amd64/Packages",
                " 01ab 10 main/source/Sources.xz",
                ""));

        try (LoopbackServer server = new LoopbackServer(tempDir.toPath().resolve("repo").toFile())) {
            // the files name the public host; the bender turns it into the loopback server
            final LinkedHashMap<Pattern, String> benders = new LinkedHashMap<>();
            benders.put(Pattern.compile("^http://deb\\.debian\\.org"), server.url(""));
            final EnvBasedPackagesUrlsGenerator generator = new EnvBasedPackagesUrlsGenerator(
                    new WebAccess(new ProxyConfig()), tempDir.toPath().resolve("downloads"), null);
            final String suite = server.url("/debian/dists/bookworm");

            // The deb-src line adds nothing. Only main is named, so contrib drops out, and arm64
            // is absent because only amd64 is wanted. The "all" index comes in although "all" is
            // not in the wanted list.
            assertEquals(Map.of(
                            "all", Set.of(suite + "/main/binary-all/Packages"),
                            "amd64", Set.of(suite + "/main/binary-amd64/Packages", suite + "/main/binary-amd64/Packages.xz")),
                    generator.processDotListFileContent(String.join("\n",
                            "# comment",
                            "deb http://deb.debian.org/debian bookworm main",
                            "deb-src http://deb.debian.org/debian-src bookworm main"), List.of("amd64"), benders));

            // The stanza's own Architectures: arm64 narrows the wanted amd64 and arm64 to arm64,
            // so contrib/binary-amd64 is dropped although contrib is listed. The stanza with
            // Enabled: no contributes nothing.
            assertEquals(Map.of(
                            "all", Set.of(suite + "/main/binary-all/Packages"),
                            "arm64", Set.of(suite + "/main/binary-arm64/Packages.gz")),
                    generator.processDotSourcesFileContent(String.join("\n",
                            "Types: deb deb-src",
                            "URIs: http://deb.debian.org/debian",
                            "Suites: bookworm",
                            "Components: main contrib",
                            "Architectures: arm64",
                            "",
                            "Types: deb",
                            "URIs: http://deb.debian.org/disabled",
                            "Suites: bookworm",
                            "Components: main",
                            "Enabled: no",
                            ""), List.of("amd64", "arm64"), benders));

            // The request log shows that the deb-src URI and the disabled stanza were never
            // fetched at all, not just filtered out after download.
            assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("/debian-src") || r.startsWith("/disabled")),
                    server.requests.toString());
        }
    }

    @Test
    void environmentUrlsOfATabSeparatedListLineAreBentOnce() throws Exception {
        // Tabs separate the fields, so the list parser has to accept tabs as well as spaces.
        final Path list = Files.writeString(tempDir.toPath().resolve("sources.list"),
                "deb\thttp://deb.debian.org/debian\tbookworm\tmain\n");
        // The Release file lies at /proxy/deb.debian.org/debian/dists/bookworm, the path that one
        // rewrite of the source URL reaches.
        Files.writeString(Files.createDirectories(tempDir.toPath().resolve("repo/proxy/deb.debian.org/debian/dists/bookworm"))
                .resolve("Release"), "Architectures: all arm64\nSHA256:\n 01ab 10 main/binary-arm64/Packages.gz\n");
        final EnvironmentManager manager = new EnvironmentManager(new EnvironmentManagerConfig());
        try (LoopbackServer server = new LoopbackServer(tempDir.toPath().resolve("repo").toFile())) {
            // a prefix rewrite whose output still matches its pattern
            final LinkedHashMap<Pattern, String> benders = new LinkedHashMap<>();
            benders.put(Pattern.compile("^http://"), server.url("/proxy/"));
            // the environment runs on this machine: read the list written here
            final EnvBasedPackagesUrlsGenerator generator = new EnvBasedPackagesUrlsGenerator(
                    new WebAccess(new ProxyConfig()), tempDir.toPath().resolve("downloads"), manager) {
                // Returning the path written above replaces the list of sources files the
                // environment would otherwise report.
                @Override
                public List<String> getSourcesFilePaths(EnvironmentAccess access) {
                    return List.of(list.toString());
                }
            };

            // extractUrlsFromEnvironment returns a pair, and its right side holds the
            // architecture-to-URLs map compared here.
            assertEquals(Map.of("arm64", Set.of(server.url("/proxy/deb.debian.org/debian/dists/bookworm/main/binary-arm64/Packages.gz"))),
                    generator.extractUrlsFromEnvironment("debian:bookworm", List.of("arm64"), benders).getRight());
        } finally {
            // The manager is closed in finally so that its environments end even when an assertion
            // fails.
            manager.close();
        }
    }
}
