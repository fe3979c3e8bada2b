/*
 * Holds a mutable list of package-index download URL strings, starting empty, exposed through a
 * plain getter and setter.
 */
package org.meltelin.artifact.resolver.deb.index.packages.config;

import java.util.ArrayList;
import java.util.List;

public class DebIndexConfig {

    // store a list of deb url with packages file
    private List<String> packagesDownloadUrls = new ArrayList<>();

    /**
     * Returns the live list, so callers may add URLs to it directly.
     */
    public List<String> getPackagesDownloadUrls() {
        return packagesDownloadUrls;
    }

    /**
     * Stores the given reference as is, replacing the empty default.
     */
    public void setPackagesDownloadUrls(List<String> packagesDownloadUrls) {
        this.packagesDownloadUrls = packagesDownloadUrls;
    }
}
