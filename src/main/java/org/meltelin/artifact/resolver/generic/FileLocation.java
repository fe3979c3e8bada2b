package org.meltelin.artifact.resolver.generic;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Where a downloaded resource is kept below the download location: ecosystem, dispatch name (the download folder),
 * resource qualifier (a sub folder) and file name.
 */
@Getter
@Setter
@ToString
public class FileLocation {

    private String ecosystem;
    private String filename;
    private String dispatchName;
    private String resourceQualifier;

    /**
     * @return true when all four parts are non-blank.
     */
    public boolean isValid() {
        return StringUtils.isNoneBlank(ecosystem, filename, dispatchName, resourceQualifier);
    }
}
