package org.meltelin.artifact.resolver.support;

import io.fabric8.kubernetes.client.Config;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Test helper: the Kubernetes API stand-in on loopback (serves {@code stubs/kubernetes-api/version}) with the
 * Kubernetes client pointed at it until closed.
 */
public class KubernetesApi implements AutoCloseable {

    private final LoopbackServer server = new LoopbackServer(new File("stubs/kubernetes-api"));

    public KubernetesApi() throws IOException {
        System.setProperty(Config.KUBERNETES_MASTER_SYSTEM_PROPERTY, server.url("/"));
        System.setProperty(Config.KUBERNETES_AUTH_TRYKUBECONFIG_SYSTEM_PROPERTY, "false");
        System.setProperty(Config.KUBERNETES_AUTH_TRYSERVICEACCOUNT_SYSTEM_PROPERTY, "false");
    }

    public List<String> requests() {
        return server.requests;
    }

    /** Stops answering; the client stays pointed at the closed port. */
    public void stop() {
        server.close();
    }

    @Override
    public void close() {
        server.close();
        System.clearProperty(Config.KUBERNETES_MASTER_SYSTEM_PROPERTY);
        System.clearProperty(Config.KUBERNETES_AUTH_TRYKUBECONFIG_SYSTEM_PROPERTY);
        System.clearProperty(Config.KUBERNETES_AUTH_TRYSERVICEACCOUNT_SYSTEM_PROPERTY);
    }
}
