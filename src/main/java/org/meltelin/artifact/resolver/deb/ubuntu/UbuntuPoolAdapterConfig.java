/*
 * Configured pool directories, one pool index each; starts as an empty list.
 */
package org.meltelin.artifact.resolver.deb.ubuntu;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class UbuntuPoolAdapterConfig {

    @Getter
    @Setter
    private List<String> poolDirs = new ArrayList<>();

}
