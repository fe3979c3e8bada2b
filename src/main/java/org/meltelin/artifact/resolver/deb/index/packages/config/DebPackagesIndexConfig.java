package org.meltelin.artifact.resolver.deb.index.packages.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Convenience DTO class for config options needed across a task based on apt based packages index type resource.
 *
 */
@Getter
@Setter
public class DebPackagesIndexConfig {
    /**
     * Both lists start out non-null and empty; the setters accept any replacement, including null.
     */
    private List<DebBasedContainerImageEntry> imageEntriesForUrlDerivation = new ArrayList<>();
    private List<String> packagesDownloadUrls = new ArrayList<>();

    private boolean useWebFetcher = true;
    private boolean useEnvironment = false;

    /**
     * The initializer calls the factory, so each config owns its own mutable list rather than
     * sharing one.
     */
    private List<String> pregeneratedUrlSetBaseUrls = createPregeneratedUrlSetBaseUrlsDefault();

    /**
     * @return a new instance of default base URLs for the download. May be an empty list but not null.
     */
    public List<String> createPregeneratedUrlSetBaseUrlsDefault() {
        List<String> defaultBaseUrls = new ArrayList<>();
        defaultBaseUrls.add("https://downloads.example/mirror/resolver-deb-index-pregenerated-packages-urls");

        return defaultBaseUrls;
    }
}
