package org.meltelin.artifact.resolver.rpm.index;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Names the yum/dnf repositories (binary and source) whose {@code repodata/repomd.xml} makes up the
 * {@link RpmIndex}. Earlier repositories come first in the URLs of a package.
 */
@Getter
@Setter
public class RpmIndexConfig {

    /**
     * Repository base URLs, i.e. the folders holding {@code repodata/}.
     */
    private List<String> repositoryBaseUrls = new ArrayList<>();

}
