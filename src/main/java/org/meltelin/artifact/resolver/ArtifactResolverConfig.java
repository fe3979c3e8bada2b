/*
 * Builds the resolver configuration from YAML: the file overload passes its text to the string
 * overload, which wraps it in a reader for the overload that binds it with a Jackson mapper over a
 * YAML factory. Sub-configurations stay null unless the YAML names them, except the Golang and
 * Conda ones, which start as default instances. ArtifactResolverManager builds its resolvers from
 * these fields, so a missing RPM or Deb section leaves that resolver out.
 */
package org.meltelin.artifact.resolver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.alpine.AlpinePackageResolverConfig;
import org.meltelin.artifact.resolver.conda.CondaArtifactResolverConfig;
import org.meltelin.artifact.resolver.deb.DebArtifactResolverConfig;
import org.meltelin.artifact.resolver.generic.IndexConfig;
import org.meltelin.artifact.resolver.golang.GolangArtifactResolverConfig;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManagerConfig;
import org.meltelin.artifact.resolver.maven.MavenArtifactResolverConfig;
import org.meltelin.artifact.resolver.rpm.index.RpmIndexConfig;
import org.meltelin.core.util.FileUtils;

@Slf4j
public class ArtifactResolverConfig {

    @Getter
    @Setter
    private MavenArtifactResolverConfig mavenConfig;

    @Getter
    @Setter
    private IndexConfig indexConfig;

    @Getter
    @Setter
    private EnvironmentManagerConfig environmentManagerConfig;

    @Getter
    @Setter
    private AlpinePackageResolverConfig alpinePackageResolverConfig;

    @Getter
    @Setter
    private RpmIndexConfig rpmIndexConfig;

    @Getter
    @Setter
    private DebArtifactResolverConfig debArtifactResolverConfig;

    @Getter
    @Setter
    private FilterConfig filterConfig;

    /**
     * Starts as a default instance, so it is non-null when the YAML has no key for it.
     */
    @Getter
    @Setter
    private GolangArtifactResolverConfig golangArtifactResolverConfig = new GolangArtifactResolverConfig();

    /**
     * Same default-when-absent rule, built through the Conda config's builder with no values set.
     */
    @Getter
    @Setter
    private CondaArtifactResolverConfig condaArtifactResolverConfig = CondaArtifactResolverConfig.builder().build();
    
    /**
     * Null or zero-length content returns a config with only the defaults set and never reaches
     * the mapper; whitespace-only content is not empty and is parsed.
     */
    public static ArtifactResolverConfig parseFromYaml(File file) throws IOException {
        log.trace("Reading config file content from [{}] to string.", file);
        String configContent = FileUtils.readFileToString(file, "UTF-8");

        if (StringUtils.isEmpty(configContent)) {
            return new ArtifactResolverConfig();
        } else {
            log.trace("Creating ArtifactResolverConfig from content of file [{}].", file);
            return parseFromYaml(configContent);
        }
    }

    public static ArtifactResolverConfig parseFromYaml(String configurationString) throws IOException {

        try (Reader reader = new StringReader(configurationString)) {
            return parseFromYaml(reader);
        }
    }

    /**
     * A new mapper is built per call; top-level keys bind to this class's property names such as
     * mavenConfig, and with Jackson's defaults an unknown key makes the read throw.
     */
    public static ArtifactResolverConfig parseFromYaml(Reader reader) throws IOException {
        final YAMLFactory yamlFactory = new YAMLFactory();
        final ObjectMapper mapper = new ObjectMapper(yamlFactory);

        return mapper.readValue(reader, ArtifactResolverConfig.class);
    }

}
