package org.meltelin.core.inventory.processor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of the core library's inventory (not served by any registry): the list of artifacts to resolve.
 */
public class Inventory {

    private final List<Artifact> artifacts = new ArrayList<>();

    public List<Artifact> getArtifacts() {
        return artifacts;
    }
}
