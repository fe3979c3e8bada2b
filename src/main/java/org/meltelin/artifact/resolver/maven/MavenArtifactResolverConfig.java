/*
 * Holds the settings read by the Maven resolver: repository base URLs, central index settings and
 * environment module settings; a null index or module entry leaves that feature off.
 */
package org.meltelin.artifact.resolver.maven;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.meltelin.artifact.resolver.maven.env.MavenEnvironmentModuleConfig;
import org.meltelin.artifact.resolver.maven.index.MavenCentralIndexConfig;

public class MavenArtifactResolverConfig {

    @Setter
    @Getter
    private List<String> repositoryBaseUrls;

    @Setter
    @Getter
    private MavenCentralIndexConfig mavenCentralIndexConfig;

    @Setter
    @Getter
    private MavenEnvironmentModuleConfig mavenEnvironmentModuleConfig;
}
