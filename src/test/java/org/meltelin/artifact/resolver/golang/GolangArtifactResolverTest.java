/*
 * Checks Go module resolution. A golang purl makes the resolver run go mod download through the
 * environment manager while KubernetesApi is open, and a failed download leaves an empty marker
 * file instead of a Source Archive path. A reference without a version is not downloaded.
 */
package org.meltelin.artifact.resolver.golang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.meltelin.artifact.resolver.support.Resolving.artifact;
import static org.meltelin.artifact.resolver.support.Resolving.resolve;

import com.github.packageurl.PackageURL;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManagerConfig;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.support.KubernetesApi;
import org.meltelin.core.inventory.processor.model.Artifact;

class GolangArtifactResolverTest {

    @TempDir
    File dir;

    @Test
    void golangPurlRunsGoModDownloadAndAFailureIsMarked() throws Exception {
        // The API stays open for the whole resolve call, because enableEnvironmentManager needs a
        // Kubernetes API to reach.
        try (KubernetesApi api = new KubernetesApi()) {
            final Artifact module = artifact("PURL=pkg:golang/example.com/nothere@v1.0.0");

            // With goProxy 'off' and useVcsCache false, the module example.com/nothere has nowhere
            // to come from, so the download fails.
            resolve("environmentManagerConfig: {enableEnvironmentManager: true}\n"
                    + "golangArtifactResolverConfig: {goProxy: 'off', useVcsCache: false}\n",
                    new File(dir, "downloads"), module);

            assertNull(module.get("Source Archive - Path"));
            // The marker sits in the bracketed download layout under a MARKER folder, and its zero
            // length is what records the failure.
            final File marker = new File(dir,
                    "downloads/golang/[g]/[go]/[go-mod-download]/example.com/nothere/@v/MARKER/[v1.0.0.zip]");
            assertEquals(0, Files.size(marker.toPath()));
        }
    }

    @Test
    void versionlessReferenceIsNotDownloaded() throws Exception {
        final GolangEnvironmentAdapter adapter = new GolangEnvironmentAdapter(new DownloadLocation(dir),
                new WebAccess(new ProxyConfig()), new EnvironmentManager(new EnvironmentManagerConfig()),
                ArtifactResolverConfig.parseFromYaml("golangArtifactResolverConfig: {useVcsCache: false}\n"));
        // With no @version the reference has a null version, and downloadSourceArchive returns
        // null for it.
        assertNull(adapter.downloadSourceArchive(new Artifact(),
                new GolangModuleReference(new PackageURL("pkg:golang/example.com/mod"))));
    }
}
