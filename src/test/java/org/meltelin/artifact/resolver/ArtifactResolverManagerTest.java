/*
 * Tests the resolver manager end to end against a local HTTP server that serves files from a
 * temporary folder. The tests cover YAML config parsing, downloads of URL parts, memory of failed
 * downloads, directives, keyword filters, cleanup of stale values, the order of resolvers,
 * malformed purls, and proxy handling with timeouts. The strings passed to artifact are
 * semicolon-separated key=value pairs, and resolve runs them with a YAML config against the
 * downloads folder. serveFiles writes one file per part whose content is the part's name, so each
 * downloaded file can be checked by reading it back.
 */
package org.meltelin.artifact.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.meltelin.artifact.resolver.support.Resolving.artifact;
import static org.meltelin.artifact.resolver.support.Resolving.resolve;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.support.LoopbackServer;
import org.meltelin.core.inventory.processor.model.Artifact;

class ArtifactResolverManagerTest {

    /**
     * These are the part names as used in artifact keys such as "Binary Artifact - URL" and
     * "Binary Artifact - Path".
     */
    private static final List<String> PARTS = List.of("Binary Artifact", "Source Artifact", "Source Archive", "Descriptor");

    @TempDir
    File dir;

    private File served;

    private File downloads;

    @BeforeEach
    void serveFiles() throws IOException {
        served = new File(dir, "served");
        downloads = new File(dir, "downloads");
        for (String part : PARTS) {
            // Spaces become dashes, so the part Source Archive is served as
            // files/Source-Archive.bin with the content "Source Archive".
            final File file = new File(served, "files/" + part.replace(' ', '-') + ".bin");
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), part);
        }
    }

    private static String urlOf(LoopbackServer server, String part) {
        return server.url("/files/" + part.replace(' ', '-') + ".bin");
    }

    @Test
    void parsesConfigSectionsAndAnEmptyFile() throws IOException {
        final File yaml = new File(dir, "config.yaml");
        Files.writeString(yaml.toPath(), "filterConfig:\n  keywords: [internal]\n"
                + "mavenConfig:\n  repositoryBaseUrls: [\"http://127.0.0.1/repo\"]\n"
                + "environmentManagerConfig:\n  maxEnvironments: 2\n");
        final ArtifactResolverConfig config = ArtifactResolverConfig.parseFromYaml(yaml);
        assertEquals(List.of("internal"), config.getFilterConfig().getKeywords());
        assertEquals(List.of("http://127.0.0.1/repo"), config.getMavenConfig().getRepositoryBaseUrls());
        assertEquals(2, config.getEnvironmentManagerConfig().getMaxEnvironments());
        // Sections absent from the YAML come back as null.
        assertNull(config.getDebArtifactResolverConfig());

        final File empty = new File(dir, "empty.yaml");
        Files.writeString(empty.toPath(), "");
        final ArtifactResolverConfig emptyConfig = ArtifactResolverConfig.parseFromYaml(empty);
        assertNull(emptyConfig.getMavenConfig());
        assertNull(emptyConfig.getIndexConfig());
        assertNull(emptyConfig.getEnvironmentManagerConfig());
        assertNull(emptyConfig.getAlpinePackageResolverConfig());
        assertNull(emptyConfig.getRpmIndexConfig());
        assertNull(emptyConfig.getDebArtifactResolverConfig());
        assertNull(emptyConfig.getFilterConfig());
        // Unlike every other section checked, the Golang and Conda configs are non-null even for
        // an empty file.
        assertNotNull(emptyConfig.getGolangArtifactResolverConfig());
        assertNotNull(emptyConfig.getCondaArtifactResolverConfig());
    }

    @Test
    void downloadsEveryUrlPartAndRemembersAFailedOne() throws IOException {
        try (LoopbackServer server = new LoopbackServer(served)) {
            final StringBuilder spec = new StringBuilder("Component=demo");
            // Adds one "<part> - URL" entry per part after Component=demo, so a single artifact
            // asks for all four downloads.
            PARTS.forEach(part -> spec.append(';').append(part).append(" - URL=").append(urlOf(server, part)));
            final Artifact artifact = artifact(spec.toString());
            final String missingUrl = server.url("/files/missing.bin");
            final Artifact missing = artifact("Binary Artifact - URL=" + missingUrl);

            resolve("{}", downloads, artifact, missing);

            for (String part : PARTS) {
                final File file = new File(artifact.get(part + " - Path"));
                assertEquals(part, Files.readString(file.toPath()));
                // The sixth parent is the download root, so each file lies five folders below it,
                // as the npm tarball in the later test does.
                assertEquals(downloads.toPath(), file.toPath().getParent().getParent().getParent().getParent().getParent().getParent());
            }
            assertNull(artifact.get("Errors"));
            // The failed URL yields an error prefixed with its part name in parentheses.
            assertEquals("(Binary Artifact:) Download failed for url [" + missingUrl + "].", missing.get("Errors"));

            final int requests = server.requests.size();
            final Artifact again = artifact("Binary Artifact - URL=" + missingUrl);
            resolve("{}", downloads, again);
            // The request count is unchanged, so the second resolve call skipped the download
            // because of the earlier failure.
            assertEquals(requests, server.requests.size());
            assertEquals("(Binary Artifact:) Skipping download of url [" + missingUrl + "] as a recent attempt had failed.",
                    again.get("Errors"));
        }
    }

    @Test
    void directivesFiltersAndCleaningDecideWhatChanges() throws IOException {
        try (LoopbackServer server = new LoopbackServer(served)) {
            final String binaryUrl = urlOf(server, "Binary Artifact");
            final String missingUrl = server.url("/files/missing.bin");
            final Artifact skipped = artifact("Resolver Directive=SKIP;Binary Artifact - URL=" + binaryUrl);
            final Artifact filtered = artifact("Component=Internal-Lib;Binary Artifact - URL=" + binaryUrl);
            final Artifact stale = artifact("Binary Artifact - URL=" + binaryUrl + ";Binary Artifact - Path=/old"
                    + ";Source Archive - URL=" + missingUrl + ";Source Archive - Path=/old;Source Archive - Note=old");
            final Artifact kept = artifact("Resolver Directive=keep;Source Archive - Path=/old;Binary Artifact - URL=" + binaryUrl);

            // Only the keyword filter is configured; "internal" excludes the component
            // Internal-Lib, despite the differing case.
            resolve("filterConfig:\n  keywords: [internal]\n", downloads, skipped, filtered, stale, kept);

            assertNull(skipped.get("Binary Artifact - Path"));
            assertNull(filtered.get("Binary Artifact - Path"));
            // Exactly two requests were made: the skipped and filtered artifacts caused none, and
            // the binary was fetched once for stale and kept together.
            assertEquals(List.of("/files/Binary-Artifact.bin", "/files/missing.bin"), server.requests);

            assertEquals("Binary Artifact", Files.readString(new File(stale.get("Binary Artifact - Path")).toPath()));
            // The failed Source Archive part is cleaned, so its old Path and Note are removed
            // while its URL stays.
            assertNull(stale.get("Source Archive - Path"));
            assertNull(stale.get("Source Archive - Note"));
            assertEquals(missingUrl, stale.get("Source Archive - URL"));
            assertEquals("(Source Archive:) Download failed for url [" + missingUrl + "].", stale.get("Errors"));

            // With the directive keep, a Path that has no URL survives, and the binary is still
            // resolved to the same file as for stale.
            assertEquals("/old", kept.get("Source Archive - Path"));
            assertEquals(stale.get("Binary Artifact - Path"), kept.get("Binary Artifact - Path"));
        }
    }

    @Test
    void keepsTheFirstSuccessWithTheErrorsOfTheAttemptsBeforeIt() throws IOException {
        // npm's tarball is already in the download location; the URL resolver comes first and fails
        final File tarball = new File(downloads, "npm/[d]/[de]/[demo]/[demo-1.0.tgz]/demo-1.0.tgz");
        // The directory layout matches what the npm resolver looks for, so it can find the file
        // without any network access.
        Files.createDirectories(tarball.getParentFile().toPath());
        Files.writeString(tarball.toPath(), "npm");
        try (LoopbackServer server = new LoopbackServer(served)) {
            final String missingUrl = server.url("/files/missing.bin");
            final Artifact artifact = artifact("PURL=pkg:npm/demo@1.0;Source Archive - URL=" + missingUrl);

            resolve("{}", downloads, artifact);

            assertEquals(tarball.getAbsolutePath(), artifact.get("Source Archive - Path"));
            // Id is set from the successful resolution, while the error from the earlier failed
            // URL attempt stays.
            assertEquals("demo-1.0", artifact.get("Id"));
            assertEquals("(Source Archive:) Download failed for url [" + missingUrl + "].", artifact.get("Errors"));
        }
    }

    @Test
    void handsOnAMalformedPurlErrorOnceAndKeepsEarlierErrors() throws IOException {
        // %ZZ is not a valid percent escape, so parsing the purl fails, and "earlier" checks that
        // existing errors are kept.
        final Artifact artifact = artifact("Errors=earlier;PURL=pkg:npm/left%ZZpad@1.0.0");

        resolve("{}", downloads, artifact);

        // The malformed-purl message appears once, after the earlier text and a newline.
        assertEquals("earlier\n[PURL [pkg:npm/left%ZZpad@1.0.0] malformed.]", artifact.get("Errors"));
    }

    @Test
    void proxiedDownloadsOfferTheProxyUserToTheProxyAloneAndTimeOut() throws Exception {
        final List<String> authorizations = new CopyOnWriteArrayList<>();
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 picks a free port, and the cached thread pool lets the stalled exchange block
        // without holding up other requests.
        final HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", exchange -> {
            // Records each Authorization header, or the text "null" when the request has none.
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            if (exchange.getRequestURI().getPath().equals("/stall")) {
                try {
                    // /stall blocks until the finally block releases it, so that download has to
                    // end through its own timeout.
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"target\"");
            // Every request gets a 401 with a Basic challenge, which a client could answer by
            // sending credentials to the target.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        proxy.start();
        final ProxyConfig proxyConfig = new ProxyConfig();
        proxyConfig.setHost("127.0.0.1");
        proxyConfig.setPort(proxy.getAddress().getPort());
        proxyConfig.setUsername("proxy-user");
        proxyConfig.setPassword("proxy-password");
        final ArtifactResolverManager manager = new ArtifactResolverManager(new DownloadLocation(downloads),
                new WebAccess(proxyConfig), ArtifactResolverConfig.parseFromYaml("{}"));
        // the target host differs from the proxy host; the proxy answers for it
        final String target = "http://localhost:" + proxy.getAddress().getPort();
        final Artifact challenged = artifact("Binary Artifact - URL=" + target + "/challenge");
        final Artifact stalled = artifact("Binary Artifact - URL=" + target + "/stall");
        try {
            // 40 seconds bounds both calls, so the stalled download must time out well within
            // that.
            assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
                manager.resolveAndMergeAll(challenged);
                manager.resolveAndMergeAll(stalled);
            });
        } finally {
            // Released before stopping, so a handler thread still blocked can finish.
            release.countDown();
            proxy.stop(0);
        }

        // Exactly two requests came in, neither carrying Authorization, so the proxy credentials
        // were never sent in answer to the target's challenge and no retry followed.
        assertEquals(List.of("null", "null"), authorizations);
        // A timed-out download is reported with the same message as any other failed one.
        assertEquals("(Binary Artifact:) Download failed for url [" + target + "/stall].", stalled.get("Errors"));
    }
}
