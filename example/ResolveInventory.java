/*
 * Reads a resolver configuration from the YAML file in the first argument, builds one artifact per
 * remaining argument from its semicolon-separated Attribute=value pairs, resolves the whole
 * inventory with a manager downloading into the second argument's folder, then prints each
 * artifact's attributes after a "---" separator.
 */
import java.io.File;

import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.ArtifactResolverManager;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * Example: resolves the artifacts given on the command line and prints their attributes.
 * Usage: ResolveInventory CONFIG.yaml DOWNLOAD_DIR "Attribute=value;Attribute=value" ...
 */
public class ResolveInventory {

    public static void main(String[] args) throws Exception {
        final ArtifactResolverConfig config = ArtifactResolverConfig.parseFromYaml(new File(args[0]));
        // A new ProxyConfig has no host and port -1, so it names no proxy.
        final ArtifactResolverManager manager = new ArtifactResolverManager(new DownloadLocation(new File(args[1])),
                new WebAccess(new ProxyConfig()), config);

        final Inventory inventory = new Inventory();
        for (int i = 2; i < args.length; i++) {
            final Artifact artifact = new Artifact();
            for (String pair : args[i].split(";")) {
                final int eq = pair.indexOf('=');
                // Splits at the first '=', so "Version=1.0=a" gives key Version and value "1.0=a";
                // a pair without '=' makes substring throw.
                artifact.set(pair.substring(0, eq), pair.substring(eq + 1));
            }
            inventory.getArtifacts().add(artifact);
        }

        manager.resolveInventory(inventory);

        for (Artifact artifact : inventory.getArtifacts()) {
            System.out.println("---");
            for (String attribute : artifact.getAttributes()) {
                System.out.println(attribute + ": " + artifact.get(attribute));
            }
        }
    }
}
