package org.meltelin.artifact.resolver.maven.index;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings for obtaining the index dump as a local gzip, a local json file or a remote gzip. The
 * download-failure flag starts as false.
 */
public class MavenCentralIndexConfig {

    /**
     * Path to the .gz database dump for the maven central index
     */
    @Getter
    @Setter
    private String ndjsonDumpGzipPath;

    /**
     * Path to the .json database dump for the maven central index
     */
    @Getter
    @Setter
    private String ndjsonDumpPath;

    /**
     * Url to the .gz database dump for the maven central index
     */
    @Getter
    @Setter
    private String ndjsonDumpGzipUrl;

    /**
     * Whether to continue if the download of the index dump failed.
     */
    @Getter
    @Setter
    private boolean continueIfDownloadFailed = false;

}
