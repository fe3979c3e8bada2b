package org.meltelin.artifact.resolver.support;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.ArtifactResolverManager;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * Test helper: joins config, download location and manager as the example program does and resolves artifacts.
 */
public class Resolving {

    /** Parses "Attribute=value;Attribute=value" into an artifact. */
    public static Artifact artifact(String spec) {
        final Artifact artifact = new Artifact();
        for (String pair : spec.split(";")) {
            final int eq = pair.indexOf('=');
            artifact.set(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return artifact;
    }

    /** Resolves the artifacts in place with a manager built from the YAML text. */
    public static void resolve(String yaml, File downloadDir, Artifact... artifacts) throws IOException {
        final ArtifactResolverManager manager = new ArtifactResolverManager(new DownloadLocation(downloadDir),
                new WebAccess(new ProxyConfig()), ArtifactResolverConfig.parseFromYaml(yaml));
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().addAll(List.of(artifacts));
        manager.resolveInventory(inventory);
    }
}
