/*
 * Groups a holder's run results into a two-level map, first by dpkg native architecture and then
 * by wanted architecture.
 */
package org.meltelin.artifact.resolver.deb.index.urls;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class UrlHolderIndex {
    @NonNull
    private final Map<@NonNull String /* dpkg native arch */, Map<@NonNull String /* wanted arch */, List<UrlGenRunResult>>> nativeToWantedToLists;

    public UrlHolderIndex(final PregeneratedListHolder holder) {
        // Each inner list keeps holder order. For example, a result with native "amd64" and wanted
        // "i386" is found under get("amd64").get("i386"), and absent pairs have no key at all.
        this.nativeToWantedToLists = holder.getLists().stream()
                .collect(Collectors.groupingBy(UrlGenRunResult::getDpkgNativeArch, Collectors.groupingBy(UrlGenRunResult::getWantedArch)));
    }
}
