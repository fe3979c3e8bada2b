package org.meltelin.artifact.resolver.manager;

import io.fabric8.kubernetes.client.Config;

import org.meltelin.artifact.resolver.manager.execenv.DownloadEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManagerConfig;

public class DownloadEnvironmentManager extends EnvironmentManager {
    public DownloadEnvironmentManager(EnvironmentManagerConfig environmentManagerConfig) {
        super(environmentManagerConfig);
    }

    /**
     * Returns a manager only when Kubernetes is reachable with the auto-detected client config;
     * otherwise returns null, so callers must check the result before use.
     */
    public static DownloadEnvironmentManager createIfAvailable(EnvironmentManagerConfig environmentManagerConfig) {
        // check for kubernetes access
        Config dummyConfig = Config.autoConfigure(null);
        // keep the number of retries low; this is only a connectivity check
        dummyConfig.setRequestRetryBackoffLimit(2);
        if (checkKubernetesAvailable(dummyConfig)) {
            return new DownloadEnvironmentManager(environmentManagerConfig);
        }

        // no execution environment available
        return null;
    }
}
