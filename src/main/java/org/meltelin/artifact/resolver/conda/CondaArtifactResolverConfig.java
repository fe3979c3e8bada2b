package org.meltelin.artifact.resolver.conda;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.jackson.Jacksonized;

/**
 * Conda resolver settings (YAML key {@code condaArtifactResolverConfig}): the channel groups to resolve
 * against, how long search results stay cached, and which package names and versions may be searched for.
 */
@Data
@Builder(toBuilder = true)
@Jacksonized
@AllArgsConstructor
public class CondaArtifactResolverConfig {

    @Builder.Default
    @NonNull
    private List<ChannelGroupConfig> channelGroups = new ArrayList<>();

    /**
     * Cached search results older than this are searched again.
     */
    @Builder.Default
    private long searchCacheValidityPeriodHours = 24;

    /**
     * Whole package name must match; the first character may not start an option.
     */
    @Builder.Default
    @NonNull
    private String acceptedPackageNameRegex = "[A-Za-z0-9_][A-Za-z0-9_.\\-]*";

    /**
     * Whole version must match; excludes the operators and wildcards of a match spec.
     */
    @Builder.Default
    @NonNull
    private String acceptedPackageVersionRegex = "[A-Za-z0-9_][A-Za-z0-9_.+!]*";
}
