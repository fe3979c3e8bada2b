/*
 * Lists kinds of binary enrichment; toString returns the attribute key ("URL"), not the constant
 * name.
 */
package org.meltelin.artifact.resolver.conda;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum BinaryEnrichmentType {
    URL_FROM_REPODATA_RECORD_JSON("URL"),
    ;

    private final String attribute;
    @Override
    public String toString() {
        return attribute;
    }
}
