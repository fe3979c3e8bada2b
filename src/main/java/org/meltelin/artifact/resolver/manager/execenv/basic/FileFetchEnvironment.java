/*
 * Environment that starts the image named in its parameters with no environment variables and no
 * explicit command, for copying files out of the container. Access works exactly as in the base
 * class.
 */
package org.meltelin.artifact.resolver.manager.execenv.basic;

import io.fabric8.kubernetes.client.Config;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.core.container.control.kubernetesapi.NamespaceHandle;

/**
 * Environment for fetching files from a container.
 *
 */
@Slf4j
public class FileFetchEnvironment extends ConstructableEnvironment<FileFetchEnvironmentParameters>  {

    /**
     * The four-argument base constructor passes a null command on to the executor; executor setup
     * errors come back as EnvironmentInitializationFailure.
     */
    public FileFetchEnvironment(Config kubeconfig, @NonNull NamespaceHandle namespaceHandle, @NonNull FileFetchEnvironmentParameters params) throws EnvironmentInitializationFailure {
        super(kubeconfig, namespaceHandle, params, Collections.emptyList());
    }

    /**
     * The lock stays held until the returned access is closed.
     */
    @Override
    @NonNull
    public EnvironmentAccess getAccess(long timeout, @NonNull TimeUnit timeUnit) throws EnvironmentOperationFailure {
        // overriding this method only for documental purpose
        return super.getAccess(timeout, timeUnit);
    }

}
