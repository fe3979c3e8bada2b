package org.meltelin.artifact.resolver.alpine;

import static java.util.Arrays.copyOfRange;
import static org.apache.commons.lang3.StringUtils.isBlank;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods to process alpine package identifiers. The naming convention and format is applicable to Alpine
 * Linux packages.
 */
@Slf4j
public class AlpineUtils {
    
    /**
     * Parses a line of an abuild shipped INDEX file, consisting of a path followed by space-separated raw package
     * names.
     *
     * @param mutablePathToNameVer      Map from path to the package names parsed from the line.
     * @param line                      Line of INDEX file of above style. The string after the last "-" of a word will be cut,
     *                                  e.g. libunistring-doc-5.2-r4 will be read as libunistring-doc-5.2.
     */
    public static void parseAbuildIndexLine(Map<String, List<String>> mutablePathToNameVer, String line) {
        // A blank line leaves the map unchanged.
        if (isBlank(line)) return;
        final String[] lineSplit = line.split(" ");
        // first part is the path
        final String path = lineSplit[0];
        // A line holding only a path adds no entry.
        if (lineSplit.length < 2) return;
        // Duplicate names are dropped, and first-seen order is kept.
        Set<String> names = new LinkedHashSet<>();
        final String[] rawPkgnames = copyOfRange(lineSplit, 1, lineSplit.length);
        for (String rawName : rawPkgnames) {
            // Repeated spaces produce empty tokens, which are skipped.
            if (isBlank(rawName)) continue;
            final String[] nameSplit = rawName.split("-");
            // At least three dash-separated parts are needed, so "foo-1.0" is rejected.
            if (nameSplit.length <= 2) {
                log.warn("raw pkgname [{}] couldn't be parsed: not in name-(name-)-ver-rel.apk format.", rawName);
                continue;
            }
            // "libunistring-doc-5.2-r4" splits into four parts, and joining the first three gives
            // "libunistring-doc-5.2".
            String name = StringUtils.join(nameSplit, "-", 0, nameSplit.length - 1);
            names.add(name);
        }
        // This replaces any earlier entry for the same path. It may store an empty list.
        mutablePathToNameVer.put(path, new ArrayList<>(names));
    }
    
}
