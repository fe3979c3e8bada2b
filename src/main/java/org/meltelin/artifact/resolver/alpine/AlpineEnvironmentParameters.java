/*
 * Holds the settings an AlpineEnvironment is built from; Lombok generates the accessors, equality
 * and a constructor taking the proxy config and aports tag.
 */
package org.meltelin.artifact.resolver.alpine;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentParameters;

@Data
@EqualsAndHashCode(callSuper = false)
public class AlpineEnvironmentParameters extends EnvironmentParameters<AlpineEnvironment> {

    @NonNull
    private final String  registryPrefix = "docker.io";
    @NonNull
    private final String imageBaseName = "alpine";
    @NonNull
    private final String imageVersion = "latest";

    /**
     * May be null, and then the container gets no proxy variables.
     */
    private final ProxyConfig proxyConfig;

    /**
     * Used as the aports clone branch; a warning is logged when it differs from "v" plus a
     * reference's Alpine version.
     */
    @NonNull
    private final String alpineSourcesTag;

    @Override
    public Class<AlpineEnvironment> getEnvironmentClass() {
        return AlpineEnvironment.class;
    }

    @Override
    public String getImageIdentifier() {
        return "docker.io/alpine:latest";
    }
}
