package org.meltelin.artifact.resolver.maven.env;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One named way to run Maven in the environment (YAML list mavenEnvironmentModuleConfig.subconfigs). Files given by
 * path on this host are uploaded into the environment; unset values add no Maven option.
 */
@Data
@NoArgsConstructor
public class MvnExecutionConfig {

    /**
     * Names the subconfig; also the folder its files are uploaded to.
     */
    private String name;

    private String settingsXmlPath;

    private String globalSettingsXmlPath;

    private String trustStorePath;

    private String trustStoreType;

    @ToString.Exclude
    private String trustStorePassword;

    private String keyStorePath;

    private String keyStoreType;

    @ToString.Exclude
    private String keyStorePassword;

    public MvnExecutionConfig(String name) {
        this.name = name;
    }
}
