/*
 * Settings for the Debian resolver: the index and pool adapter configs it hands to its helpers,
 * and whether source lookup may fall back.
 */
package org.meltelin.artifact.resolver.deb;

import lombok.Getter;
import lombok.Setter;

import org.meltelin.artifact.resolver.deb.index.packages.config.DebPackagesIndexConfig;
import org.meltelin.artifact.resolver.deb.ubuntu.UbuntuPoolAdapterConfig;

@Getter
@Setter
public class DebArtifactResolverConfig {

    private DebPackagesIndexConfig debIndexConfig;

    private UbuntuPoolAdapterConfig ubuntuPoolAdapterConfig;

    /**
     * If true and no source ref can be derived, the binary package ref itself is used to fetch
     * sources from Launchpad.
     */
    private boolean desperateSourceResolve = false;

}
