package org.meltelin.core.container.control.kubernetesapi;

import io.fabric8.kubernetes.client.Config;

import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Plain stand-in for Kubernetes (replacement of the core library's class): the "namespace" is only a
 * generated name; nothing is created on or deleted from a cluster.
 */
@Slf4j
public class NamespaceHandle implements AutoCloseable {

    @Getter
    private final String name;

    public NamespaceHandle(Config kubeconfig) {
        this.name = "artifact-resolver-" + UUID.randomUUID().toString().substring(0, 8);
        log.debug("Stand-in namespace [{}] (no cluster; commands run on this machine).", name);
    }

    @Override
    public void close() {
        log.debug("Stand-in namespace [{}] closed.", name);
    }
}
