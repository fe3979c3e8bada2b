package org.meltelin.artifact.resolver.alpine.bodge;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Explicit source downloads for a package name.
 */
@Getter
@Setter
public class ExplicitSourceDownload {
    
    /**
     * The package name these download references apply to.
     */
    private String pkgname;
    
    private List<CurlDownloadReference> downloadReferences;
    
}
