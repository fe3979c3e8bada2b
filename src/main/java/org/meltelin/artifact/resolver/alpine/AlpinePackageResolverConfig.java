package org.meltelin.artifact.resolver.alpine;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.meltelin.artifact.resolver.alpine.bodge.CurlDownloadReference;

/**
 * Keyed by package name. Each value lists the download references to assemble for that package.
 */
@Getter
@Setter
public class AlpinePackageResolverConfig {

    /**
     * Map to provide references (URLs) for downloads per package name.
     * @see CurlDownloadReference
     */
    private Map<String, List<CurlDownloadReference>> explicitSourceDownloads;

}
