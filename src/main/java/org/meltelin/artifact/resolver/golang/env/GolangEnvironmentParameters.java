/*
 * Collects the Go toolchain settings used to run module resolution in an execution environment:
 * private and no-checksum glob patterns, module proxy, checksum database, VCS policy, container
 * VCS cache path and image identifier. A download proxy configuration is kept alongside them. All
 * values are read once in the constructor into final fields, and the base type learns the matching
 * environment class from getEnvironmentClass.
 */
package org.meltelin.artifact.resolver.golang.env;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.golang.GolangArtifactResolverConfig;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentParameters;

/**
 * Equality and hashing use only the fields declared here, not any state of the base type.
 */
@EqualsAndHashCode(callSuper = false)
@Slf4j
@ToString
public class GolangEnvironmentParameters extends EnvironmentParameters<GolangEnvironment> {
    @Getter
    private final ProxyConfig proxyConfig;
    @Getter
    private final String goPrivate;
    @Getter
    private final String goProxy;
    @Getter
    private final String goNoSumDb;
    @Getter
    private final String goSumDb;
    @Getter
    private final String goVcs;
    /**
     * This field has no Lombok getter; it is exposed through the getImageIdentifier override
     * below.
     */
    @NonNull
    private final String imageIdentifier;
    @NonNull
    @Getter
    private final String containerVcsCachePath;

    public GolangEnvironmentParameters(ProxyConfig proxyConfig, GolangArtifactResolverConfig config) {
        this.proxyConfig = proxyConfig;
        // A null config is replaced by a freshly built config, so every field takes that config's
        // default values.
        if(config == null) config = new GolangArtifactResolverConfig(); //default values

        this.goPrivate = config.getGoPrivateGlobPatterns();
        this.goProxy = config.getGoProxy();
        this.imageIdentifier = config.getGolangImageIdentifier();
        this.goNoSumDb = config.getGoNoSumDbGlobPatterns();
        this.goSumDb = config.getGoSumDb();
        this.goVcs = config.getGoVcs();
        this.containerVcsCachePath = config.getContainerVcsCachePath();
    }

    @Override
    @NonNull
    public String getImageIdentifier() {
        return imageIdentifier;
    }

    @Override
    public Class<GolangEnvironment> getEnvironmentClass() {
        return GolangEnvironment.class;
    }
}
