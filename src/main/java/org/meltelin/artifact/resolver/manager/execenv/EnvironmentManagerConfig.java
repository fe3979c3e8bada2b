package org.meltelin.artifact.resolver.manager.execenv;

import lombok.Getter;
import lombok.Setter;

/**
 * Limits below 0 other than -1 are rejected like 0 when an environment is requested.
 */
@Setter
@Getter
public class EnvironmentManagerConfig {
    /**
     * Whether to enable exec env manager. Disabled by default.
     */
    private boolean enableEnvironmentManager = false;

    /**
     * Maximum number of kept exec envs. Set to 0 to ensure environment manager is disabled,
     * set to -1 to remove set size limit.
     */
    private int maxEnvironments = 8;


}
