/*
 * Checks how single lines of an abuild index are parsed into a map from an aports path to the
 * name-version strings it lists.
 */
package org.meltelin.artifact.resolver.alpine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AlpineUtilsTest {

    @Test
    void abuildIndexLineMapsPathToNameVersions() {
        final Map<String, List<String>> map = new HashMap<>();
        AlpineUtils.parseAbuildIndexLine(map,
                "/aports/main/musl musl-1.2.4-r2 musl-dev-1.2.4-r2  musl-dev-1.2.4-r2 odd-1 ");
        AlpineUtils.parseAbuildIndexLine(map, "   ");
        AlpineUtils.parseAbuildIndexLine(map, "/aports/main/empty");

        // The -r2 release suffixes are cut off and the duplicate musl-dev entry appears once.
        // odd-1, which has no -r release, is dropped, and neither the blank line nor the path-only
        // line adds a key.
        assertEquals(Map.of("/aports/main/musl", List.of("musl-1.2.4", "musl-dev-1.2.4")), map);
    }
}
