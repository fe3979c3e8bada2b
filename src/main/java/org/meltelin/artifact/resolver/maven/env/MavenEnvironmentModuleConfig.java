package org.meltelin.artifact.resolver.maven.env;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Config of the Maven environment resolvers (YAML mavenConfig.mavenEnvironmentModuleConfig). Disabled by default;
 * without subconfigs given, Maven runs with one subconfig "default" that sets no options.
 */
@Getter
@Setter
public class MavenEnvironmentModuleConfig {

    private boolean enabled = false;

    /**
     * Image of the container Maven runs in.
     */
    private String imageIdentifier = "docker.io/maven:latest";

    /**
     * Command keeping the container running (the image's own command, mvn, ends at once).
     */
    private List<String> containerCommand = new ArrayList<>(List.of("sleep", "infinity"));

    /**
     * Limit for each command run in the container, e.g. one Maven download.
     */
    private long commandTimeoutSeconds = 300;

    /**
     * Runs Maven with --strict-checksums: a download whose checksum does not match fails.
     */
    private boolean useStrictChecksums = true;

    /**
     * Tried in order; the first that resolves an artifact wins.
     */
    private List<MvnExecutionConfig> subconfigs = new ArrayList<>(List.of(new MvnExecutionConfig("default")));
}
