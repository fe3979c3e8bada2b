/*
 * Takes a snapshot of the Maven module config together with the proxy settings when constructed,
 * copying both lists, so later edits to the config's lists do not alter these parameters. Equality
 * over all fields is what lets equal configs share one cached environment. getEnvironmentClass
 * names the environment type that these parameters describe.
 */
package org.meltelin.artifact.resolver.maven.env;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentParameters;

/**
 * Parameters of a {@link MavenEnvironment}, taken from the module config. Equality covers every field, so equal
 * configs share one cached environment.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public class MavenEnvironmentParameters extends EnvironmentParameters<MavenEnvironment> {

    /**
     * Null means the container gets no proxy environment variables.
     */
    private final ProxyConfig proxyConfig;

    @NonNull
    private final String imageIdentifier;

    private final List<String> containerCommand;

    private final long commandTimeoutSeconds;

    private final boolean useStrictChecksums;

    @NonNull
    private final List<MvnExecutionConfig> subconfigs;

    public MavenEnvironmentParameters(ProxyConfig proxyConfig, @NonNull MavenEnvironmentModuleConfig config) {
        this.proxyConfig = proxyConfig;
        this.imageIdentifier = config.getImageIdentifier();
        // The copy is wrapped as unmodifiable so the snapshot and its equality stay fixed; a null
        // command list stays null instead of failing.
        this.containerCommand = config.getContainerCommand() == null ? null
                : Collections.unmodifiableList(new ArrayList<>(config.getContainerCommand()));
        this.commandTimeoutSeconds = config.getCommandTimeoutSeconds();
        this.useStrictChecksums = config.isUseStrictChecksums();
        // Unlike the command list, a null subconfig list throws here, because copying null into an
        // ArrayList fails, so this @NonNull field never holds null.
        this.subconfigs = Collections.unmodifiableList(new ArrayList<>(config.getSubconfigs()));
    }

    @Override
    public Class<MavenEnvironment> getEnvironmentClass() {
        return MavenEnvironment.class;
    }
}
